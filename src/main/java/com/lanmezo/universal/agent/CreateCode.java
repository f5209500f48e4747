/*
 * Describes a request to create a pincode for a usecase, built through the static factories email,
 * sms and url. Each factory fixes the media and recipient. The builder then adds optional fields,
 * and build copies them into an immutable CreateCode.
 */
package com.lanmezo.universal.agent;

public class CreateCode {

    public enum Media {

        SMS, EMAIL, URL;
    }

    /**
     * The constructor is package-private, so code outside the package gets a builder only through
     * the factories.
     */
    public static class Builder {
        String countryCode;
        final String recipient;
        String reference;
        final Media media;
        final Usecase usecase;

        Builder(Media media, Usecase usecase, String recipient) {
            this.media = media;
            this.usecase = usecase;
            this.recipient = recipient;
        }

        public CreateCode build() {
            return new CreateCode(this.media, this.usecase, this.reference, this.recipient, this.countryCode);
        }

        public Builder reference(String reference) {
            this.reference = reference;
            return this;
        }
    }

    /**
     * Only SMS requests can carry a countryCode. reference is overridden to return SmsBuilder, so
     * countryCode can still be chained after it, as in sms(u, phone).reference(r).countryCode(c).
     */
    public static class SmsBuilder extends Builder {

        SmsBuilder(Usecase usecase, String recipient) {
            super(Media.SMS, usecase, recipient);
        }

        public SmsBuilder countryCode(String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        @Override
        public SmsBuilder reference(String reference) {
            super.reference(reference);
            return this;
        }
    }

    /**
     * countryCode has no getter; it is read directly within the package.
     */
    final String countryCode;
    final String recipient;
    final String reference;
    final Media media;
    final Usecase usecase;

    private CreateCode(Media media, Usecase usecase, String reference, String recipient, String countryCode) {
        this.media = media;
        this.usecase = usecase;
        this.recipient = recipient;
        this.countryCode = countryCode;
        this.reference = reference;
    }

    public static Builder email(Usecase usecase, String recipient) {
        return new Builder(Media.EMAIL, usecase, recipient);
    }

    public static SmsBuilder sms(Usecase usecase, String phone) {
        return new SmsBuilder(usecase, phone);
    }

    /**
     * URL codes have no recipient, so it is passed as null.
     */
    public static Builder url(Usecase usecase) {
        return new Builder(Media.URL, usecase, null);
    }

    public Media media() {
        return media;
    }

    public String recipient() {
        return recipient;
    }

    public String reference() {
        return reference;
    }

    public Usecase usecase() {
        return usecase;
    }
}
