package pt.pelnonex.move_me3;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Click listener holding the views it needs. Each click is passed unchanged to
 * fragment.resetPlanRouteLayout with the same arguments.
 */
public final class MapsFragmentClickListener implements View.OnClickListener {
  public final MapsFragment fragment;

  public final RelativeLayout firstLayout;

  public final RelativeLayout secondLayout;

  public final RelativeLayout thirdLayout;

  public final LinearLayout container;

  public final BottomSheetBehavior sheetBehavior;

  public final View anchorView;

  public MapsFragmentClickListener(MapsFragment fragment, RelativeLayout firstLayout,
      RelativeLayout secondLayout, RelativeLayout thirdLayout, LinearLayout container,
      BottomSheetBehavior sheetBehavior, View anchorView) {
    this.fragment = fragment;
    this.firstLayout = firstLayout;
    this.secondLayout = secondLayout;
    this.thirdLayout = thirdLayout;
    this.container = container;
    this.sheetBehavior = sheetBehavior;
    this.anchorView = anchorView;
  }

  @Override
  public void onClick(View view) {
    fragment.resetPlanRouteLayout(firstLayout, secondLayout, thirdLayout, container,
      sheetBehavior, anchorView, view);
  }
}
