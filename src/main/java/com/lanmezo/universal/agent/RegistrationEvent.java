package com.lanmezo.universal.agent;

/**
 * Posted when an agent has registered.
 */
public final class RegistrationEvent {
    private final Agent agent;

    RegistrationEvent(Agent agent) {
        this.agent = agent;
    }
}
