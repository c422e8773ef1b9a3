/*
 * Shows the "about" section of stored contents under a fixed title.
 */
package com.talrevo.android.nectar;

public class AboutActivity extends ContentsActivity {

    public AboutActivity() {
        this.mTitle = "Chi Siamo";
        this.mSection = "about";
    }
}
