/*
 * Lets the user pick one of eight themes or switch night mode. The choice is stored in SharedPref
 * and the screen is recreated so it redraws under the new setting. A loop wires the tiles, pairing
 * TILES[i] with THEMES[i] and theme number i + 1, so both arrays must keep the same length and
 * order. Leaving always reports RESULT_OK to the caller.
 */
package com.solsarix.osmplayer.activity;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.solsarix.osmplayer.R;
import com.solsarix.osmplayer.util.ActivityAnimation;
import com.solsarix.osmplayer.util.SharedPref;

/**
 * Theme settings: eight themes (SharedPref.setTheme 1..8) and night mode. A change recreates this
 * screen; VideoFolders recreates itself on return (request 201) when either differs.
 */
public class ThemeSelector extends AppCompatActivity {
    /**
     * TILES[i] and THEMES[i] both describe theme i + 1; for example, index 0 is theme 1.
     */
    private static final int[] TILES = {R.id.theme1, R.id.theme2, R.id.theme3, R.id.theme4,
            R.id.theme5, R.id.theme6, R.id.theme7, R.id.theme8};
    private static final int[] THEMES = {R.style.GalleyTheme1, R.style.GalleyTheme2,
            R.style.GalleyTheme3, R.style.GalleyTheme4, R.style.GalleyTheme5, R.style.GalleyTheme6,
            R.style.GalleyTheme7, R.style.GalleyTheme8};
    private SharedPref sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // As on the other screens, the theme is applied before super.onCreate and setContentView.
        sharedPref = new SharedPref(this);
        sharedPref.setThemeWithToolBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_selector);
        setTitle(R.string.theme_selector_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        for (int i = 0; i < TILES.length; i++) {
            // A final copy is needed for the anonymous listener, since i itself changes.
            final int theme = i + 1;
            View tile = findViewById(TILES[i]);
            // Each tile shows its theme's colorPrimary.
            TypedArray a = getTheme().obtainStyledAttributes(THEMES[i], new int[]{R.attr.colorPrimary});
            tile.setBackgroundColor(a.getColor(0, 0));
            // The TypedArray must be recycled after use.
            a.recycle();
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the current theme does nothing and avoids a needless recreate.
                    if (sharedPref.loadTheme() != theme) {
                        sharedPref.setTheme(theme);
                        recreate();
                    }
                }
            });
        }
        SwitchCompat nightSwitch = findViewById(R.id.night_mode_switch);
        // The checked state is set before the listener is attached. Setting it afterwards would
        // fire the listener and recreate on every start, looping.
        nightSwitch.setChecked(sharedPref.loadNightModeState());
        nightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPref.setNightModeState(isChecked);
                recreate();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, or it would not
        // reach the caller.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
        ActivityAnimation.leftToRightAnimation(this);
    }
}
