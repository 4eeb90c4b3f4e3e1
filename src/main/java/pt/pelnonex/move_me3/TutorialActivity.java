/*
 * Plays tutorial videos in one embedded YouTube player that opens and closes under the topic
 * buttons. Each button sends its video id and its own view id to switchVideo: pressing the open
 * topic again collapses the player to zero height and pauses it, and another topic expands it and
 * loads that video. A fullscreen listener moves the player's fullscreen view into a separate
 * container and records the state, which the back callback reads to leave fullscreen before it
 * finishes the activity. The player reference is captured once ready, and the view is released in
 * onDestroy.
 */
package pt.pelnonex.move_me3;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerUtils;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class TutorialActivity extends AppCompatActivity {

    /**
     * View id of the button whose video is open; 0 when none is.
     */
    private int currentVideo = 0;
    private boolean isPlayerOpen = false;
    private boolean isFullscreen = false;
    private YouTubePlayerView youTubePlayerView;
    /**
     * Null until onReady runs, so each use is null-checked.
     */
    private YouTubePlayer youTubePlayer;
    /**
     * Enabled from creation, so it handles every back press: while fullscreen it leaves
     * fullscreen, otherwise it closes the screen.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            Log.d("TutorialActivity", "handleOnBackPressed: " + isFullscreen);
            if (isFullscreen) {
                if (youTubePlayer != null) {
                    youTubePlayer.toggleFullscreen();
                }
            } else {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // Tied to this activity's lifecycle, so the dispatcher drops it when the activity is
        // destroyed.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        ImageView backButton = findViewById(R.id.tutorial_back_button);
        backButton.setOnClickListener(v -> finish());

        youTubePlayerView = findViewById(R.id.youtube_player_view);
        FrameLayout fullscreenContainer = findViewById(R.id.full_screen_container);

        initializeYoutubePlayer(youTubePlayerView, fullscreenContainer);

        // Each button's view id is both the key switchVideo compares with currentVideo and the
        // toggle marker.
        findViewById(R.id.tutorial_login).setOnClickListener(v -> switchVideo(youTubePlayerView, "h_Fqf6HHDU4", R.id.tutorial_login));
        findViewById(R.id.tutorial_signup).setOnClickListener(v -> switchVideo(youTubePlayerView, "4B-P4EdNYco", R.id.tutorial_signup));
        findViewById(R.id.tutorial_recover).setOnClickListener(v -> switchVideo(youTubePlayerView, "_2L7KVOpGbc", R.id.tutorial_recover));
        findViewById(R.id.tutorial_reset).setOnClickListener(v -> switchVideo(youTubePlayerView, "8u6xVfB0myc", R.id.tutorial_reset));
        findViewById(R.id.tutorial_delete).setOnClickListener(v -> switchVideo(youTubePlayerView, "cUgDC10zNsY", R.id.tutorial_delete));

        findViewById(R.id.tutorial_view_ticket).setOnClickListener(v -> switchVideo(youTubePlayerView, "OMRnhUP-I8Y", R.id.tutorial_view_ticket));
        findViewById(R.id.tutorial_buy_ticket).setOnClickListener(v -> switchVideo(youTubePlayerView, "wyDwKUmskAQ", R.id.tutorial_buy_ticket));
        findViewById(R.id.tutorial_view_payment).setOnClickListener(v -> switchVideo(youTubePlayerView, "QMCqwARLHME", R.id.tutorial_view_payment));
        findViewById(R.id.tutorial_view_trip).setOnClickListener(v -> switchVideo(youTubePlayerView, "J7XSSgED02M", R.id.tutorial_view_trip));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (youTubePlayerView != null) {
            youTubePlayerView.release();
        }
    }

    private void initializeYoutubePlayer(YouTubePlayerView youTubePlayerView, FrameLayout fullscreenContainer) {
        // Value 1 turns on the player controls and the fullscreen button.
        IFramePlayerOptions playerOptions = new IFramePlayerOptions.Builder()
                .controls(1)
                .fullscreen(1)
                .build();

        youTubePlayerView.addFullscreenListener(new FullscreenListener() {
            @Override
            public void onEnterFullscreen(View fullScreenView, Function0<Unit> exitFullScreen) {
                isFullscreen = true;
                youTubePlayerView.setVisibility(View.GONE);
                fullscreenContainer.setVisibility(View.VISIBLE);
                // The library supplies the fullscreen view; it is shown in the container while the
                // normal player view is hidden.
                fullscreenContainer.addView(fullScreenView);
            }

            @Override
            public void onExitFullscreen() {
                isFullscreen = false;
                // Clearing the container keeps a later fullscreen entry from adding a second view.
                fullscreenContainer.removeAllViews();
                fullscreenContainer.setVisibility(View.GONE);
                youTubePlayerView.setVisibility(View.VISIBLE);
            }
        });

        youTubePlayerView.initialize(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                super.onReady(youTubePlayer);
                Log.d("TutorialActivity", "onReady: ");
                TutorialActivity.this.youTubePlayer = youTubePlayer;
            }
        }, true, playerOptions);

        // Lets the player view follow the activity's lifecycle events.
        getLifecycle().addObserver(youTubePlayerView);
    }

    private void openOrLoadPlayer(YouTubePlayerView youTubePlayerView, String videoId) {
        if (!isPlayerOpen) {
            // Expands the player from its collapsed height to wrap content on the first open after
            // a close.
            ViewGroup.LayoutParams params = youTubePlayerView.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            youTubePlayerView.setLayoutParams(params);
            isPlayerOpen = true;
        }

        youTubePlayerView.getYouTubePlayerWhenReady(youTubePlayer -> {
            // The ready callback can run after closePlayer, so nothing is loaded once the player
            // has been closed.
            if (!isPlayerOpen)
                return;

            // Plays the video from 0 seconds when the lifecycle allows it and only cues it
            // otherwise.
            YouTubePlayerUtils.loadOrCueVideo(youTubePlayer, getLifecycle(), videoId, 0.0f);
        });
    }

    private void closePlayer(YouTubePlayerView youTubePlayerView) {
        isPlayerOpen = false;

        ViewGroup.LayoutParams params = youTubePlayerView.getLayoutParams();
        // Height 0 hides the player but keeps it initialized for the next video.
        params.height = 0;
        youTubePlayerView.setLayoutParams(params);

        if (youTubePlayer != null) {
            youTubePlayer.pause();
        }
    }

    private void switchVideo(YouTubePlayerView youTubePlayerView, String videoId, int buttonId) {
        // Pressing the button of the open video closes the player; any other button opens it with
        // the new video.
        if (currentVideo == buttonId) {
            currentVideo = 0;
            closePlayer(youTubePlayerView);
        } else {
            currentVideo = buttonId;
            openOrLoadPlayer(youTubePlayerView, videoId);
        }
    }
}
