package com.lanmezo.universal.consent;

/**
 * Posted each time a consent is accepted or refused.
 */
public final class ConsentResultEvent {
    private final Consent consent;

    ConsentResultEvent(Consent consent) {
        this.consent = consent;
    }

    public Consent consent() {
        return consent;
    }
}
