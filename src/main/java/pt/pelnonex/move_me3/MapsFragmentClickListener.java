/*
 * Adapts MapsFragment.resetPlanRouteLayout to View.OnClickListener, so one listener attached to a
 * view can replay a fixed set of layout references. The references are final public fields set in
 * the constructor, so they must still be the live views when clicks arrive. The listener adds no
 * logic of its own.
 */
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

  public final RelativeLayout reloadPlanRouteLayout;

  public final RelativeLayout selectPlanRouteLayout;

  public final RelativeLayout planRouteLayout;

  public final LinearLayout centerLocationLayout;

  public final BottomSheetBehavior sheetBehavior;

  public final View rootView;

  /**
   * Arguments are stored as given, with no null checks.
   */
  public MapsFragmentClickListener(MapsFragment fragment, RelativeLayout reloadPlanRouteLayout,
      RelativeLayout selectPlanRouteLayout, RelativeLayout planRouteLayout, LinearLayout centerLocationLayout,
      BottomSheetBehavior sheetBehavior, View rootView) {
    this.fragment = fragment;
    this.reloadPlanRouteLayout = reloadPlanRouteLayout;
    this.selectPlanRouteLayout = selectPlanRouteLayout;
    this.planRouteLayout = planRouteLayout;
    this.centerLocationLayout = centerLocationLayout;
    this.sheetBehavior = sheetBehavior;
    this.rootView = rootView;
  }

  @Override
  public void onClick(View view) {
    fragment.resetPlanRouteLayout(reloadPlanRouteLayout, selectPlanRouteLayout, planRouteLayout, centerLocationLayout,
      sheetBehavior, rootView, view);
  }
}
