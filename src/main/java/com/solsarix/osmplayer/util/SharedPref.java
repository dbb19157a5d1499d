/*
 * Stores app settings in one private SharedPreferences file through typed getter and setter pairs,
 * each bound to its own key. Getters return a fixed default when their key is unset. Setters use
 * apply(), so a read after a set in the same process sees the new value while the disk write may
 * still be pending. setThemeWithToolBar reads the night-mode flag and theme number back to pick a
 * style for a Context, and the style applies only to views inflated after that call.
 */
package com.solsarix.osmplayer.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.solsarix.osmplayer.R;

public class SharedPref {
    /**
     * Every pair shares this one file, so key strings must stay distinct. Renaming a key leaves
     * values saved under the old name unread.
     */
    private SharedPreferences mySharedPref;

    public SharedPref(Context context) {
        this.mySharedPref = context.getSharedPreferences("filename", Context.MODE_PRIVATE);
    }

    /**
     * Boxed arguments are unboxed for the put call, so passing null throws NullPointerException;
     * this holds for every setter here.
     */
    public void setNightModeState(Boolean state) {
        mySharedPref.edit().putBoolean("NightMode", state).apply();
    }

    public Boolean loadNightModeState() {
        return mySharedPref.getBoolean("NightMode", false);
    }

    public void setHideInfo(Boolean state) {
        mySharedPref.edit().putBoolean("HideInfo", state).apply();
    }

    public boolean hideInfo() {
        return mySharedPref.getBoolean("HideInfo", false);
    }

    public void setColumn(Integer state) {
        mySharedPref.edit().putInt("ColumnNo", state).apply();
    }

    public Integer loadColumn() {
        // Returns 3 until a column count is saved.
        return mySharedPref.getInt("ColumnNo", 3);
    }

    public void setColumnChange(Boolean state) {
        mySharedPref.edit().putBoolean("ColumnChange", state).apply();
    }

    public boolean loadColumnChange() {
        return mySharedPref.getBoolean("ColumnChange", false);
    }

    public void setAdStatus(Integer state) {
        // Stored under the generic key "intValue", so anything else writing that key to this file
        // shares the same slot.
        mySharedPref.edit().putInt("intValue", state).apply();
    }

    public Integer getAdStatus() {
        return mySharedPref.getInt("intValue", 0);
    }

    public void setTime(Long state) {
        mySharedPref.edit().putLong("serverTime", state).apply();
    }

    public Long getTime() {
        return mySharedPref.getLong("serverTime", 0);
    }

    public void setIntDisplayTime(Long state) {
        mySharedPref.edit().putLong("intDisplayTime", state).apply();
    }

    public Long getIntDisplayTime() {
        return mySharedPref.getLong("intDisplayTime", 0);
    }

    public void setClickedTime(Long state) {
        mySharedPref.edit().putLong("clickedTime", state).apply();
    }

    public Long getClickedTime() {
        return mySharedPref.getLong("clickedTime", 0);
    }

    public void setUpdatedStatus(Boolean state) {
        mySharedPref.edit().putBoolean("isUpdated", state).apply();
    }

    public boolean getUpdatedStatus() {
        // Unlike most flags here, this reads true until something stores false.
        return mySharedPref.getBoolean("isUpdated", true);
    }

    public void setClickStatus(Boolean state) {
        mySharedPref.edit().putBoolean("isClicked", state).apply();
    }

    public boolean getClickStatus() {
        return mySharedPref.getBoolean("isClicked", false);
    }

    public void setTheme(Integer state) {
        mySharedPref.edit().putInt("Theme", state).apply();
    }

    public Integer loadTheme() {
        // Returns 4 until a theme is saved, which setThemeWithToolBar maps to GalleyTheme4.
        return mySharedPref.getInt("Theme", 4);
    }

    public void setRemovedFromFavorites(Boolean state) {
        mySharedPref.edit().putBoolean("isRemovdFrmFavort", state).apply();
    }

    public boolean isRemovedFromFavorites() {
        return mySharedPref.getBoolean("isRemovdFrmFavort", false);
    }

    public void setThemeWithToolBar(Context context) {
        // Night mode overrides the theme number. Numbers 1 to 7 pick their matching style, and any
        // other value, including 8 or a negative number, falls to GalleyTheme8.
        if (loadNightModeState())
            context.setTheme(R.style.DarkGalleryTheme);
        else {
            // Each comparison calls loadTheme again, so every branch reads the preference anew.
            if (loadTheme() == 1)
                context.setTheme(R.style.GalleyTheme1);
            else if (loadTheme() == 2)
                context.setTheme(R.style.GalleyTheme2);
            else if (loadTheme() == 3)
                context.setTheme(R.style.GalleyTheme3);
            else if (loadTheme() == 4)
                context.setTheme(R.style.GalleyTheme4);
            else if (loadTheme() == 5)
                context.setTheme(R.style.GalleyTheme5);
            else if (loadTheme() == 6)
                context.setTheme(R.style.GalleyTheme6);
            else if (loadTheme() == 7)
                context.setTheme(R.style.GalleyTheme7);
            else
                context.setTheme(R.style.GalleyTheme8);
        }

    }


    public boolean getEqualizerStatus() {
        return mySharedPref.getBoolean("isEqualizerOn", false);
    }

    public void setEqualizerStatus(Boolean state) {
        mySharedPref.edit().putBoolean("isEqualizerOn", state).apply();
    }

    public Integer getProgress(short key) {
        // Each short gets its own key, e.g. key 2 reads "ProgressBar2". Returns -1 when nothing is
        // saved under that key.
        return mySharedPref.getInt("ProgressBar" + key, -1);
    }

    public void setProgress(short key, Integer state) {
        // Uses the same key scheme as getProgress, so a value written for a given short is read
        // back by getProgress with that short.
        mySharedPref.edit().putInt("ProgressBar" + key, state).apply();
    }

    public Integer getPosition() {
        return mySharedPref.getInt("EqualizerPos", 0);
    }

    public void setPosition(Integer state) {
        mySharedPref.edit().putInt("EqualizerPos", state).apply();
    }

    public Integer getRepeatStatus() {
        return mySharedPref.getInt("repeatStatus", 2);
    }

    public void setRepeatStatus(Integer state) {
        mySharedPref.edit().putInt("repeatStatus", state).apply();
    }

    public Integer getBrightness() {
        return mySharedPref.getInt("brightness", 7);
    }

    public void setBrightness(Integer state) {
        mySharedPref.edit().putInt("brightness", state).apply();
    }

    public boolean getNxtVideoStatus() {
        return mySharedPref.getBoolean("isNxtVideoPresent", false);
    }

    public void setNxtVideoStatus(Boolean state) {
        mySharedPref.edit().putBoolean("isNxtVideoPresent", state).apply();
    }

    public Integer getNightValue() {
        return mySharedPref.getInt("nightValue", 116);
    }

    public void setNightValue(Integer state) {

        mySharedPref.edit().putInt("nightValue", state).apply();
    }

    public Integer getVboostValue() {
        return mySharedPref.getInt("VboostValue", -2);
    }

    public void setVboostValue(Integer state) {
        mySharedPref.edit().putInt("VboostValue", state).apply();
    }

    public boolean getVboostStatus() {
        // Reads true until a false value is stored.
        return mySharedPref.getBoolean("isVolumeBoostSupported", true);
    }

    public void setVboostStatus(Boolean state) {
        mySharedPref.edit().putBoolean("isVolumeBoostSupported", state).apply();
    }

    public Integer getTrackIndex() {
        // Returns 1 until a track index is saved.
        return mySharedPref.getInt("TrackIndex", 1);
    }

    public void setTrackIndex(Integer state) {
        mySharedPref.edit().putInt("TrackIndex", state).apply();
    }

    public Integer getLoopValue() {
        return mySharedPref.getInt("PlayerLoopValue", 1);
    }

    public void setLoopValue(Integer state) {
        mySharedPref.edit().putInt("PlayerLoopValue", state).apply();
    }
}
