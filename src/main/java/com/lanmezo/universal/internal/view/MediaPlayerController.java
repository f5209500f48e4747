package com.lanmezo.universal.internal.view;

/**
 * The playback of a shared video, as the player bar drives it (times in milliseconds).
 */
public interface MediaPlayerController {

    boolean isPlaying();

    void pause();

    void resume();

    void startSeek();

    void seekTo(int position);

    int getCurrentPosition();

    int getDuration();
}
