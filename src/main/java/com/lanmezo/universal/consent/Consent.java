/*
 * Holds the texts of a consent prompt, built through the nested Builder: title, message, terms
 * label and link, and the two button labels. It also holds a mutable status that starts as
 * PENDING. accept() and refuse() set that status and post a ConsentResultEvent carrying this
 * instance on the Rtcc bus, so listeners read the outcome from the event's consent. A repeated
 * decision is logged as a warning but is still applied and posted again.
 */
package com.lanmezo.universal.consent;

import com.lanmezo.universal.Universal;

import net.midanex.sdk.Rtcc;

public final class Consent {
    private final int id;
    private final String title;
    private final String message;
    private final String termsLabel;
    private final String termsUrl;
    private final String positiveButton;
    private final String negativeButton;

    /**
     * Changed only inside the synchronized accept() and refuse(); status() and the is* checks read
     * it without taking the lock.
     */
    private Status status = Status.PENDING;

    /**
     * A call after a decision is not blocked. For example, refuse() then accept() logs a warning,
     * switches to ACCEPTED and posts a second event.
     */
    public synchronized void accept() {
        if (status != Status.PENDING) Universal.logger().w("Consent already accepted or refused!");
        status = Status.ACCEPTED;
        // The status is set before posting, so a listener that runs during post() already sees
        // isAccepted() return true.
        Rtcc.instance().bus().post(new ConsentResultEvent(this));
    }

    public int id() {
        return id;
    }

    public boolean isAccepted() {
        return status == Status.ACCEPTED;
    }

    public boolean isPending() {
        return status == Status.PENDING;
    }

    public boolean isRefused() {
        return status == Status.REFUSED;
    }

    public String message() {
        return message;
    }

    public String negativeButton() {
        return negativeButton;
    }

    public String positiveButton() {
        return positiveButton;
    }

    public synchronized void refuse() {
        // Same handling as accept(): a second decision only adds a warning, then overwrites the
        // status and posts again.
        if (status != Status.PENDING) Universal.logger().w("Consent already accepted or refused!");
        status = Status.REFUSED;
        Rtcc.instance().bus().post(new ConsentResultEvent(this));
    }

    public Status status() {
        return status;
    }

    public String termsLabel() {
        return termsLabel;
    }

    public String termsUrl() {
        return termsUrl;
    }

    public String title() {
        return title;
    }

    @Override
    public String toString() {
        return "Consent{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", positiveButton='" + positiveButton + '\'' +
                ", negativeButton='" + negativeButton + '\'' +
                ", termsLabel='" + termsLabel + '\'' +
                ", termsUrl='" + termsUrl + '\'' +
                ", status=" + status +
                '}';
    }

    /**
     * Private, so instances come from Builder.build(). Any text whose setter was not called stays
     * null.
     */
    private Consent(
            int id,
            String title,
            String message,
            String termsLabel,
            String termsUrl,
            String positiveButton,
            String negativeButton
    ) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.termsLabel = termsLabel;
        this.termsUrl = termsUrl;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
    }

    public enum Status {
        PENDING,
        ACCEPTED,
        REFUSED,
    }

    /**
     * Only the id is required. Each setter returns the same builder for chaining, and every
     * build() call creates a separate Consent in PENDING state.
     */
    public static final class Builder {
        private final int id;
        private String title;
        private String message;
        private String termsLabel;
        private String termsUrl;
        private String positiveButton;
        private String negativeButton;

        public Builder(int id) {
            this.id = id;
        }

        public Consent build() {
            // No field is validated; unset texts pass through as null.
            return new Consent(id, title, message, termsLabel, termsUrl, positiveButton, negativeButton);
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder negativeButton(String calltoaction) {
            this.negativeButton = calltoaction;
            return this;
        }

        public Builder positiveButton(String calltoaction) {
            this.positiveButton = calltoaction;
            return this;
        }

        public Builder termsLabel(String label) {
            this.termsLabel = label;
            return this;
        }

        public Builder termsUrl(String url) {
            this.termsUrl = url;
            return this;
        }

        @SuppressWarnings("WeakerAccess")
        public Builder title(String title) {
            this.title = title;
            return this;
        }
    }
}
