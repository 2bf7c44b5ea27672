/*
 * Shows a static screen whose text is the app name from resources, a space, "v" and
 * BuildConfig.VERSION_NAME; its title bar items do nothing when tapped.
 */
package com.callevex.qiba;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class About extends TitleBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		setTitleBarTitle("关 于");
		showLeftBar(true);
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.app_name) + " v" + BuildConfig.VERSION_NAME);
	}

	@Override
	protected void onTitleBarItemClicked(View v) {
	}
}
