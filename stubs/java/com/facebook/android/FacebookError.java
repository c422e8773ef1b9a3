/* Stand-in for the Facebook SDK (com.facebook.android), a sign-in and sharing service that can't be reached here. */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
