package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.midanex.sdk.VideoProducer;

/**
 * A video file played as the call's video producer (the call then shares media instead of the
 * camera).
 */
public class MyVideoProducerPlayerView extends FrameLayout implements VideoProducer {

    public MyVideoProducerPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
