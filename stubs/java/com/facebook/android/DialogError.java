/* Stand-in for the Facebook SDK (com.facebook.android), a sign-in and sharing service that can't be reached here. */
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
