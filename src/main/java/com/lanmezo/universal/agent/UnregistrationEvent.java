package com.lanmezo.universal.agent;

/**
 * Posted when the stored agent is removed.
 */
public final class UnregistrationEvent {
    private final Agent agent;

    UnregistrationEvent(Agent agent) {
        this.agent = agent;
    }
}
