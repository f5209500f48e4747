package com.lanmezo.universal.internal.model;

import android.content.Context;
import android.util.Base64;

import com.lanmezo.universal.internal.helpers.DeviceInfo;
import com.lanmezo.universal.model.Session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a guest tells the agent about itself when a call is set up: its device, its reference and
 * its uid, as JSON (info) or as that JSON in URL-safe Base64 (encode).
 */
public class AcdInfo {

    private final Context context;
    private final Session session;

    public AcdInfo(Context context, Session session) {
        this.context = context;
        this.session = session;
    }

    public String info() {
        try {
            return new JSONObject()
                    .put("device", new JSONObject(new DeviceInfo(context).toJson()))
                    .put("reference", session.reference())
                    .put("uid", session.uid())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String encode() {
        return Base64.encodeToString(info().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
