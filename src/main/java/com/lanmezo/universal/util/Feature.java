package com.lanmezo.universal.util;

import android.content.Context;

import com.lanmezo.universal.R;

/**
 * The SDK's optional parts. Each is on unless the host app sets its bool resource to false.
 */
public enum Feature {
    AGENT(R.bool.universal_feature_agent),
    AGENT_NOTIFICATIONS(R.bool.universal_feature_agent_notifications),
    LOADING_ACTIVITY(R.bool.universal_feature_loading_activity),
    MEDIA_EXPORT(R.bool.universal_feature_media_export);

    private final int resource;

    Feature(int resource) {
        this.resource = resource;
    }

    public boolean isEnabled(Context context) {
        return context.getResources().getBoolean(resource);
    }
}
