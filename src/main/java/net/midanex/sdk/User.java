/*
 * Each user is made in two steps. A static factory opens a typed builder holding the app id and
 * one credential (uid, token or pin), and the shared setters fill the display name, hap and
 * extras. The package-private build() then creates the user, whose constructor copies every
 * builder field at that moment, so later setter calls leave a built user unchanged. External and
 * six-digit users add an optional suffix. A user's status starts NOT_REGISTERED and is read
 * through status().
 */
package net.midanex.sdk;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A user to connect with {@link Rtcc#connect(Builder)}, made by one of the builders: external
 * (application's own uid), internal (token) or six digits (pin code). Its fields are read by the
 * native side when connecting.
 */
public abstract class User {

	public enum Status {
		NOT_REGISTERED,
		REGISTERED
	}

	@NonNull
	final String appId;

	@Nullable
	final String displayName;

	@Nullable
	final String hap;

	@NonNull
	final Bundle extras;

	@NonNull
	Status status = Status.NOT_REGISTERED;

	User(@NonNull Builder<?, ?> builder) {
		this.appId = builder.appId;
		this.displayName = builder.displayName;
		this.hap = builder.hap;
		// Copies the bundle rather than sharing it, so editing the builder's extras() after
		// build() does not change this user.
		this.extras = new Bundle(builder.extras);
	}

	@NonNull
	public Status status() {
		return status;
	}

	/**
	 * Each factory fixes the app id and the credential when the builder is created; display name,
	 * hap and suffix stay null until their setters run.
	 */
	@NonNull
	public static External.Builder external(@NonNull String appId, @NonNull String uid) {
		return new External.Builder(appId, uid);
	}

	@NonNull
	public static Internal.Builder internal(@NonNull String appId, @NonNull String token) {
		return new Internal.Builder(appId, token);
	}

	@NonNull
	public static SixDigits.Builder sixDigits(@NonNull String appId, @NonNull String pin) {
		return new SixDigits.Builder(appId, pin);
	}

	/**
	 * B is the concrete builder's own type, so the shared setters' unchecked (B) casts return it
	 * and a chain can still reach subclass methods such as suffix(). The casts hold because each
	 * subclass passes itself as B.
	 */
	@SuppressWarnings("unchecked")
	public abstract static class Builder<B extends Builder<B, U>, U extends User> {

		@NonNull
		final String appId;

		@Nullable
		String displayName;

		@Nullable
		String hap;

		@NonNull
		final Bundle extras = new Bundle();

		Builder(@NonNull String appId) {
			this.appId = appId;
		}

		@NonNull
		public B displayName(@Nullable String displayName) {
			this.displayName = displayName;
			return (B) this;
		}

		/**
		 * Extra values passed to the native side, edited in place
		 */
		@NonNull
		public Bundle extras() {
			return extras;
		}

		@NonNull
		public B hap(@Nullable String hap) {
			this.hap = hap;
			return (B) this;
		}

		/**
		 * Package-private, so code outside this package cannot build a user from a builder itself.
		 */
		@NonNull
		abstract U build();
	}

	public static class External extends User {

		@NonNull
		final String uid;

		@Nullable
		private final String suffix;

		/**
		 * Sets the common fields through super, then the uid and the suffix, which stays null when
		 * suffix() was never called on the builder.
		 */
		External(@NonNull Builder builder) {
			super(builder);
			this.uid = builder.uid;
			this.suffix = builder.suffix;
		}

		@Nullable
		public String suffix() {
			return suffix;
		}

		/**
		 * The user's identity: uid, suffix and display name
		 */
		@NonNull
		@Override
		public String toString() {
			return "External{uid='" + uid + "', suffix='" + suffix + "', displayName='" + displayName + "'}";
		}

		public static class Builder extends User.Builder<Builder, External> {

			@NonNull
			final String uid;

			@Nullable
			String suffix;

			Builder(@NonNull String appId, @NonNull String uid) {
				super(appId);
				this.uid = uid;
			}

			@NonNull
			public Builder suffix(@Nullable String suffix) {
				this.suffix = suffix;
				return this;
			}

			@NonNull
			@Override
			External build() {
				return new External(this);
			}
		}
	}

	public static class Internal extends User {

		@NonNull
		final String token;

		Internal(@NonNull Builder builder) {
			super(builder);
			this.token = builder.token;
		}

		/**
		 * The user's identity: its display name (the token is a secret)
		 */
		@NonNull
		@Override
		public String toString() {
			return "Internal{displayName='" + displayName + "'}";
		}

		public static class Builder extends User.Builder<Builder, Internal> {

			@NonNull
			final String token;

			Builder(@NonNull String appId, @NonNull String token) {
				super(appId);
				this.token = token;
			}

			@NonNull
			@Override
			Internal build() {
				return new Internal(this);
			}
		}
	}

	public static class SixDigits extends User {

		@NonNull
		final String pin;

		@Nullable
		final String suffix;

		SixDigits(@NonNull Builder builder) {
			super(builder);
			this.pin = builder.pin;
			this.suffix = builder.suffix;
		}

		/**
		 * The user's identity: pin code, suffix and display name
		 */
		@NonNull
		@Override
		public String toString() {
			return "SixDigits{pin='" + pin + "', suffix='" + suffix + "', displayName='" + displayName + "'}";
		}

		public static class Builder extends User.Builder<Builder, SixDigits> {

			@NonNull
			final String pin;

			@Nullable
			String suffix;

			Builder(@NonNull String appId, @NonNull String pin) {
				super(appId);
				this.pin = pin;
			}

			@NonNull
			public Builder suffix(@Nullable String suffix) {
				this.suffix = suffix;
				return this;
			}

			@NonNull
			@Override
			SixDigits build() {
				return new SixDigits(this);
			}
		}
	}
}
