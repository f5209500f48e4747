package com.lanmezo.universal.fcm.messages;

/**
 * Push message "test": the answer to an agent's notification test, shown like a ping.
 */
public class Test extends Ping {
}
