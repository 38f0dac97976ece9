package com.obtazo.android.audiocore;

/**
 * Resource identifiers of this module
 */
public final class R {
	private R() {

	}

	public static final class string {
		private string() {

		}

		/**
		 * Application name
		 */
		public static final int app_name = 0x7f100026;
	}
}
