/*
 * Shows the about screen, filling the about_version TextView from the about_version_format string
 * resource with the current version as text.
 */
package com.zenvavo.laurene.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;
import com.zenvavo.laurene.util.Helper;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        TextView versionView = findViewById(R.id.about_version);
        versionView.setText(getString(R.string.about_version_format, Helper.getCurrentVersion().toString()));
    }
}
