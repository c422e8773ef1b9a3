/*
 * Stand-in for the Facebook SDK (com.facebook.android), a sign-in and sharing service that can't be reached here:
 * authorize signs in a local user, and dialog records the post it publishes; each answers its listener as the SDK does.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Facebook {
	/** The posts published through dialog, oldest first. */
	public static final List<Bundle> POSTS = new ArrayList<Bundle>();

	private final String mAppId;
	private String mAccessToken;

	public Facebook(String appId, int icon) {
		mAppId = appId;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public void authorize(Activity activity, DialogListener listener) {
		mAccessToken = mAppId + "-local-user";
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		// Signs in at once with a made-up token and no login screen, unlike the SDK, which shows
		// one first.
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (mAccessToken == null) {
			listener.onError(new DialogError(action + ": not signed in"));
			return;
		}
		Bundle post = new Bundle(parameters);
		post.putString("action", action);
		POSTS.add(post);
		Bundle values = new Bundle();
		values.putString("post_id", "post-" + POSTS.size());
		listener.onComplete(values);
	}
}
