/*
 * Play/pause button and seek bar over a media player, shown and hidden with fades. A
 * MediaPlayerController must be set before use, since clicks, seeks and refreshes call it. While
 * the bar is shown, message 1 on PlaybackHandler refreshes the button and a 0–1000 progress scale,
 * then reschedules itself. Hiding or dragging the seek bar stops that loop, and show() or the end
 * of a drag starts it again.
 */
package com.lanmezo.universal.internal.view;

import android.animation.Animator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatImageView;

import com.lanmezo.universal.R;

import java.lang.ref.WeakReference;

public class VideoPlayerBar extends LinearLayout {
    public static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator(1.5f);
    public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(1.5f);

    /**
     * onShown runs at the end of every show() call.
     */
    public interface VisibilityListener {
        void onShown();
    }

    private AppCompatImageView playPauseButton;

    private SeekBar progressBar;
    private PlaybackHandler handler;

    private MediaPlayerController mediaController;
    private boolean shown;
    /**
     * True while the user drags the seek bar; it freezes progress updates and blocks hide().
     */
    private boolean seeking;
    private VisibilityListener callback;

    public VideoPlayerBar(Context context) {
        super(context);
        initViews();
    }
    public VideoPlayerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    public VideoPlayerBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void setCallback(VisibilityListener callback) {
        this.callback = callback;
    }

    public void setMediaPlayerController(MediaPlayerController mediaController) {
        this.mediaController = mediaController;
    }

    /**
     * The button is activated when the player is not playing, so it is refreshed after each
     * toggle.
     */
    private void togglePlayPause() {
        if (mediaController.isPlaying()) mediaController.pause();
        else mediaController.resume();
        updatePlayButton();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.universal_view_video_player_bar, this, true);
        playPauseButton = findViewById(R.id.universal_video_player_play_pause);
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
                show();
            }
        });
        progressBar = findViewById(R.id.universal_video_player_progress);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                // Maps the 0..1000 bar back to a position: duration 120000 at progress 250 gives
                // 30000. The long cast keeps the product from overflowing int; 3,600,000 × 1000 is
                // above 2^31.
                mediaController.seekTo((int) ((long) mediaController.getDuration() * progress / (long)1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
                show();
                mediaController.startSeek();
                // Stops the refresh loop so ticks do not move the bar during the drag;
                // onStopTrackingTouch restarts it.
                handler.removeMessages(1);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                updateProgress();
                updatePlayButton();
                show();
                handler.sendEmptyMessage(1);
            }
        });

        // In the layout editor no handler is created.
        if (isInEditMode()) return;

        handler = new PlaybackHandler(this);
    }

    private void updatePlayButton() {
        playPauseButton.setActivated(!mediaController.isPlaying());
    }

    /**
     * Returns the current position, or 0 when there is no controller or a seek is in progress. A
     * duration of 0 or less leaves the bar at 0. Position 30000 of 120000 gives progress 250.
     */
    private int updateProgress() {
        if (mediaController == null || seeking) return 0;

        int position = mediaController.getCurrentPosition();
        int duration = mediaController.getDuration();
        if (duration > 0) {
            long pos = 1000L * position / duration;
            progressBar.setProgress((int) pos);
        } else {
            progressBar.setProgress(0);
        }

        return position;
    }

    public boolean isShowing() {
        return shown;
    }

    /**
     * Progress is read only on the change from hidden to shown. Every call refreshes the button
     * and sends message 1 to restart the loop.
     */
    public void show() {
        if (!shown) {
            updateProgress();
            shown = true;
        }
        updatePlayButton();
        handler.sendEmptyMessage(1);
        // Clearing the listener keeps a fade-out listener from setting GONE at the end of this
        // fade-in.
        animate()
                .setListener(null)
                .alpha(1f)
                .setInterpolator(decelerateInterpolator)
                .start();
        setVisibility(VISIBLE);
        if (callback != null) callback.onShown();
    }

    public void hide() {
        // Does nothing while already hidden or while seeking.
        if (!shown || seeking) return;

        handler.removeMessages(1);
        shown = false;
        animate()
                .alpha(0)
                .setInterpolator(accelerateInterpolator)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) { }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Visibility changes only after the fade ends, so the bar stays laid out
                        // while it fades.
                        setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {}

                    @Override
                    public void onAnimationRepeat(Animator animator) {}
                })
                .start();
    }

    /**
     * Holds the bar weakly so queued messages do not keep a discarded bar alive.
     */
    private static class PlaybackHandler extends Handler {
        private final WeakReference<VideoPlayerBar> barRef;

        public PlaybackHandler(VideoPlayerBar bar) {
            barRef = new WeakReference<>(bar);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 1) return;
            // Drops any other queued tick, since show() and onStopTrackingTouch can send message 1
            // while one is pending.
            removeMessages(1);

            VideoPlayerBar bar = barRef.get();
            if (bar == null) return;
            bar.updatePlayButton();
            int pos = bar.updateProgress();
            // The loop ends here while seeking or hidden.
            if (bar.seeking || !bar.shown) return;

            msg = obtainMessage(1);
            // While playing, the delay is 1000 minus the position's remainder mod 1000, so at
            // 12345 it is 655 and ticks follow whole thousands of the position. When not playing
            // it is a full 1000.
            sendMessageDelayed(msg, 1000 - (bar.mediaController.isPlaying() ? pos % 1000 : 0));
        }
    }
}
