package com.lanmezo.universal.consent;

/**
 * Asks the app (or the loading screen) to show a consent and answer it with accept() or refuse().
 */
public final class ConsentRequestEvent {
    private final Consent consent;

    public ConsentRequestEvent(Consent consent) {
        this.consent = consent;
    }

    public Consent consent() {
        return consent;
    }
}
