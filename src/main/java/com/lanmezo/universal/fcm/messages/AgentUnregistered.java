/*
 * Push payload parsed by Moshi that carries an authorization token. relatesTo() is true only when
 * the agent and the token are both non-null and the token equals agent.token().
 */
package com.lanmezo.universal.fcm.messages;

import android.text.TextUtils;

import com.lanmezo.universal.agent.Agent;
import com.squareup.moshi.Json;

public class AgentUnregistered {
    public static final String KEY = "agent-unregistered";

    @Json(name = "authorization-token")
    private String token;

    public boolean relatesTo(Agent agent) {
        return agent != null
                && token != null
                && TextUtils.equals(token, agent.token());
    }

    public String token() {
        return token;
    }
}
