/*
 * A ContentsActivity whose constructor sets the title to "Privacy" and the section to "privacy".
 */
package com.talrevo.android.nectar;

public class PrivacyActivity extends ContentsActivity {

    public PrivacyActivity() {
        mTitle = "Privacy";
        mSection = "privacy";
    }
}
