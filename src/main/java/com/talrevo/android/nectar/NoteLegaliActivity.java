/*
 * Configures ContentsActivity with the title "Note legali" and the section "legal".
 */
package com.talrevo.android.nectar;

public class NoteLegaliActivity extends ContentsActivity {
	public NoteLegaliActivity() {
		mTitle = "Note legali";
		mSection = "legal";
	}
}
