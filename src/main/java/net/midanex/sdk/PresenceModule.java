package net.midanex.sdk;

/**
 * The connected user's presence, as seen by the others.
 */
public class PresenceModule {

	PresenceModule() {
	}

	/**
	 * Publishes the given presence state
	 */
	public void set(int state) {
		Jni.nSetPresence(state);
	}
}
