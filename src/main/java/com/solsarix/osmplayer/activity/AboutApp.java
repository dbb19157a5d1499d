/*
 * Shows the about screen under the user's chosen theme. The app name comes from the application
 * label and the version from the package info. Both the toolbar's up arrow and the back key leave
 * with the same left-to-right slide that ThemeSelector uses.
 */
package com.solsarix.osmplayer.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsarix.osmplayer.R;
import com.solsarix.osmplayer.util.ActivityAnimation;
import com.solsarix.osmplayer.util.SharedPref;

/** About screen: the app's name and version, both read from the package. */
public class AboutApp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or the inflated views
        // and the toolbar would not take its colors.
        new SharedPref(this).setThemeWithToolBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        setTitle(R.string.about_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ((TextView) findViewById(R.id.about_app_name))
                .setText(getApplicationInfo().loadLabel(getPackageManager()));
        // If the package lookup fails, version stays empty and the label shows the format string
        // with an empty value.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        ((TextView) findViewById(R.id.about_app_version)).setText(getString(R.string.about_version, version));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Sending the up arrow through onBackPressed means both ways out run the exit
            // animation.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityAnimation.leftToRightAnimation(this);
    }
}
