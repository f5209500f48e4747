package com.lanmezo.universal.internal.messaging;

/**
 * Messages the parties of a call exchange.
 */
public final class Message {

    /** A chat message's text. */
    public static final class ChatContent {
        private final String text;

        public ChatContent(String text) {
            this.text = text;
        }

        public String text() {
            return text;
        }
    }

    private Message() {}
}
