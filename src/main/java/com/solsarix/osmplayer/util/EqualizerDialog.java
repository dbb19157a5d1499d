/*
 * Applies and edits audio effects for one playback session through static state. primer() creates
 * an Equalizer and a BassBoost for a session id, showDialog() builds the equalizer popup on top of
 * them, and equalize() reapplies the saved settings with no UI. Seek bar indexes 0 to 4 drive
 * equalizer bands and index 5 drives bass strength. SharedPref keeps each index's progress, the
 * chosen preset position and the on/off state, so both paths restore the same values.
 * volumeBoost() separately keeps one LoudnessEnhancer per session, and onDestroy() releases the
 * effects so the next call builds fresh ones.
 */
package com.solsarix.osmplayer.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.solsarix.osmplayer.R;

public class EqualizerDialog {
    /**
     * Preset buttons for positions 0 to 10 (Custom, then the presets). They are bound by position
     * in showDialog() and mapped back to buttons in changeBack(), so both orders must stay the
     * same.
     */
    private static TextView customBtn, normalBtn, classicalBtn, danceBtn, flatBtn, folkBtn, heavyMetalBtn, hipHopBtn, jazzBtn, popBtn, rockBtn;

    private static HorizontalScrollView presetScroll;
    private static Equalizer mEqualizer;
    /**
     * Fixed loop count for showDialog() and equalize(): indexes 0 to 4 are equalizer bands and
     * index 5 is the bass seek bar, so the device's own band count is not read.
     */
    private static short numberOfFrequencyBands = 6;
    /**
     * Holds the five band seek bars so that a preset click can move them to the preset's levels.
     */
    private static SeekBar[] bandSeekBars = new SeekBar[5];
    private static int themeColor = Color.parseColor("#898F6F");
    private static BassBoost bassBoost;
    /**
     * BassBoost strength, set as seek bar progress times 10; it is -1 until first set from
     * SharedPref.
     */
    private static short bassStrength = -1;
    private static SharedPref sharedPref;
    /**
     * Session id that the current Equalizer and BassBoost belong to; it is reset to 0 on release
     * so that primer() rebuilds them.
     */
    private static int sesId = 0;
    /**
     * Position of the highlighted preset button, kept so the next selection can reset that
     * button's background.
     */
    private static int selectedPos = 0;
    /**
     * Session of the current LoudnessEnhancer and the last value passed to volumeBoost(); -1 makes
     * the next call apply its gain.
     */
    private static int loudId = 0, prevLoudValue = -1;
    private static LoudnessEnhancer loudnessEnhancer = null;
    private static SwitchCompat equalizerSwitch;
    /**
     * Both start true and are set false when effect creation throws. showDialog() and equalize()
     * check isEqualizerSupported, and the bass calls check isBassSupported.
     */
    private static boolean isEqualizerSupported = true;
    private static boolean isBassSupported = true;

    /**
     * Calls primer() first so mEqualizer exists before any band range is read. isVboostOn is
     * captured when the dialog opens and is used only when the switch is turned off.
     */
    public static void showDialog(final int sessionId, final Context context, final boolean isVboostOn) {
        primer(sessionId,context);
        if (isEqualizerSupported) {
            final Dialog mDialog = new Dialog(context);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setCancelable(true); //comment to disable dialog on touch outside

            mDialog.setContentView(R.layout.equalizer_popup);
            equalizerSwitch = mDialog.findViewById(R.id.equalizer_switch);
            final TextView blockerFrame = mDialog.findViewById(R.id.frame);
            final TextView switchState = mDialog.findViewById(R.id.switch_state);

            // Restores the saved on/off state into the switch, the label, the blocker frame
            // (hidden when on) and both effects. This runs before the listener is attached, so
            // this setChecked does not fire it.
            if (sharedPref.getEqualizerStatus()) {
                equalizerSwitch.setChecked(true);// switch to the state
                blockerFrame.setVisibility(View.GONE);
                switchState.setText("ON");
                if (isBassSupported)bassBoost.setEnabled(true);
                mEqualizer.setEnabled(true);
            } else {
                if (isBassSupported)bassBoost.setEnabled(false);
                equalizerSwitch.setChecked(false);
                blockerFrame.setVisibility(View.VISIBLE);
                switchState.setText("OFF");
                mEqualizer.setEnabled(false);
            }
            equalizerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    //Changing the state of Equalizer as a response of Switch state change,either Off or On
                    if (isChecked) {
                        blockerFrame.setVisibility(View.GONE);
                        switchState.setText("ON");
                        if (isBassSupported)bassBoost.setEnabled(true);
                        mEqualizer.setEnabled(true);
                        sharedPref.setEqualizerStatus(true);// switch to the state
                    } else {
                        // When the boost was on as the dialog opened, turning the equalizer off
                        // also ends the loudness enhancer and stores a boost value of 0.
                        if (isVboostOn) {
                            EndLoudnessEnhancer();
                            sharedPref.setVboostValue(0);
                        }
                        blockerFrame.setVisibility(View.VISIBLE);
                        switchState.setText("OFF");
                        if (isBassSupported)bassBoost.setEnabled(false);
                        mEqualizer.setEnabled(false);
                        sharedPref.setEqualizerStatus(false);// switch to the state
                    }
                }
            });

            //Converting the current bass strength to the range of the bass seekbar
            short bassProgress = (short) (bassStrength * 100 / 1000);
            // Band levels are in millibels. Each band seek bar runs from 0 to upper minus lower,
            // with progress = level - lower; for a range of -1500 to 1500 the max is 3000 and a
            // level of 0 shows as 1500.
            final short lowerEqualizerBandLevel = mEqualizer.getBandLevelRange()[0];
            final short upperEqualizerBandLevel = mEqualizer.getBandLevelRange()[1];

            //initializing Seekbars and Textviews and configuring its colour to theme

            //Assigning Ids to seekbars and textViews corresponding to different frequencies
            for (short i = 0; i < numberOfFrequencyBands; i++) {
                // Each pass picks the layout views for index i. The bass index gets a new TextView
                // that is never added to the layout.
                final SeekBar seekBar;
                TextView textView;
                if (i == 0) {
                    seekBar = mDialog.findViewById(R.id.seekBar1);
                    textView = mDialog.findViewById(R.id.textView1);
                } else if (i == 1) {
                    seekBar = mDialog.findViewById(R.id.seekBar2);
                    textView = mDialog.findViewById(R.id.textView2);
                } else if (i == 2) {
                    seekBar = mDialog.findViewById(R.id.seekBar3);
                    textView = mDialog.findViewById(R.id.textView3);
                } else if (i == 3) {
                    seekBar = mDialog.findViewById(R.id.seekBar4);
                    textView = mDialog.findViewById(R.id.textView4);
                } else if (i == 4) {
                    seekBar = mDialog.findViewById(R.id.seekBar5);
                    textView = mDialog.findViewById(R.id.textView5);
                } else if (i == 5) {
                    seekBar = mDialog.findViewById(R.id.bass_seek);
                    // bassProgress is bassStrength / 10 in integer math: 500 gives 50, and the
                    // initial -1 gives 0. It is overwritten below from SharedPref before the
                    // listener is attached.
                    seekBar.setProgress(bassProgress);
                    textView = new TextView(context);
                } else {
                    seekBar = new SeekBar(context);
                    textView = new TextView(context);
                }

                // Only band indexes enter this branch; the bass bar's max and colours are not set
                // here.
                if (i < 5) {
                    //configuring its colour to theme colour
                    bandSeekBars[i] = seekBar;
                    seekBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(themeColor, PorterDuff.Mode.SRC_IN));
                    seekBar.getThumb().setColorFilter(new PorterDuffColorFilter(themeColor, PorterDuff.Mode.SRC_IN));
                    //saving seekbars id of each frequency ranges for further check
                    seekBar.setId(i);
                    // The seek bar's view id was just set to its band index. The max spans the
                    // whole level range, so progress 0 is the lowest level.
                    seekBar.setMax(upperEqualizerBandLevel - lowerEqualizerBandLevel);
                    // getCenterFreq() returns milliHertz, so dividing by 1000 gives Hz: 60000
                    // becomes "60Hz".
                    textView.setText((mEqualizer.getCenterFreq(i) / 1000) + "Hz");
                    textView.setTextColor(Color.WHITE);
                    textView.setGravity(Gravity.CENTER);

                    //configuring seekbars (basically finding progress) as per theme data saved in sharedPreferences
                    //Otherwise seekbars will be configured as per band levels

                    if (sharedPref.getProgress(i) != -1) {
                        //If there is config. in sharedPref
                        seekBar.setProgress(sharedPref.getProgress(i));
                        //if Any Pre-set is not seleced in sharedPref
                        if (sharedPref.getPosition()==0)mEqualizer.setBandLevel(i, (short) (lowerEqualizerBandLevel + sharedPref.getProgress(i)));
                    } else {
                        //If there is no config.in sharedPref
                        seekBar.setProgress(mEqualizer.getBandLevel(i) - lowerEqualizerBandLevel);
                        // With no saved progress, the device's current level is shown and saved,
                        // so equalize() later has a value for this band. Saved progress is pushed
                        // to the equalizer only when the saved position is Custom (0), because a
                        // preset sets its own levels.
                        sharedPref.setProgress(i, mEqualizer.getBandLevel(i) - lowerEqualizerBandLevel);
                    }

                } else {
                    //If there is config. in sharedPref
                    if (sharedPref.getProgress(i) != -1) {
                        // Saved bass progress is scaled by 10 into strength: progress 50 gives
                        // 500.
                        bassStrength = (short) (sharedPref.getProgress(i) * 10);
                        seekBar.setProgress(sharedPref.getProgress(i));
                    }//If there is no config.in sharedPref
                    else {
                        bassStrength = 0;
                        seekBar.setProgress(0);
                    }
                    // Errors from setStrength are swallowed so the dialog still opens.
                    try {
                        if (isBassSupported)bassBoost.setStrength(bassStrength);
                    }catch (Exception e){}

                }

                // Copy of i for the listener, since an anonymous class may only capture
                // effectively final locals.
                final int finalI = i;
                //changing progress levels(basically band levels), whenever seekbar's progress changes
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // This also fires for programmatic setProgress() calls, such as a preset
                        // click moving the band bars, so those values are saved and sent to the
                        // equalizer here as well.
                        sharedPref.setProgress((short) finalI, progress);

                        //Changing Band Levels
                        if (finalI < 5) {
                            // Turns progress back into millibels: progress 1500 with a lower limit
                            // of -1500 sets 0.
                            mEqualizer.setBandLevel((short) finalI, (short) (progress + lowerEqualizerBandLevel));
                        } else {
                            // Bass progress 30 becomes strength 300.
                            bassStrength = (short) (progress * 10);
                            try {
                                if (isBassSupported)bassBoost.setStrength(bassStrength);
                            }catch (Exception e){}
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Touching a band bar switches the selection to Custom (position 0), saves
                        // it, scrolls Custom into view and moves the highlight. Touching the bass
                        // bar leaves the preset alone.
                        if (finalI < 5) {
                            sharedPref.setPosition(0);
                            presetScroll.requestChildFocus(customBtn, customBtn);
                            changeBack(selectedPos);
                            customBtn.setBackgroundResource(R.drawable.equalize_btn_on);
                            selectedPos = 0;
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
            }


            //Defining ThemeButtons
            presetScroll = mDialog.findViewById(R.id.scroll);
            // These are found after the seek bar listeners are set; the listeners read them only
            // when touched, and by then they are assigned.
            customBtn = mDialog.findViewById(R.id.custom);
            normalBtn = mDialog.findViewById(R.id.normal);
            classicalBtn = mDialog.findViewById(R.id.classical);
            danceBtn = mDialog.findViewById(R.id.dance);
            flatBtn = mDialog.findViewById(R.id.flat);
            folkBtn = mDialog.findViewById(R.id.folk);
            heavyMetalBtn = mDialog.findViewById(R.id.heavy_metal);
            hipHopBtn = mDialog.findViewById(R.id.hip_hop);
            jazzBtn = mDialog.findViewById(R.id.jazz);
            popBtn = mDialog.findViewById(R.id.pop);
            rockBtn = mDialog.findViewById(R.id.rock);

            //ClickListeners for theme presets
            onBtnClick(customBtn, 0);
            onBtnClick(normalBtn, 1);
            onBtnClick(classicalBtn, 2);
            onBtnClick(danceBtn, 3);
            onBtnClick(flatBtn, 4);
            onBtnClick(folkBtn, 5);
            onBtnClick(heavyMetalBtn, 6);
            onBtnClick(hipHopBtn, 7);
            onBtnClick(jazzBtn, 8);
            onBtnClick(popBtn, 9);
            onBtnClick(rockBtn, 10);
            mDialog.show();//Displaying dialog
        } else
            Toast.makeText(context, "Equalizer not supported!!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Marks the button selected if it matches the saved preset, then wires its click. Needs
     * presetScroll found first.
     */
    private static void onBtnClick(final TextView btn, final int position) {
        if (sharedPref.getPosition() == position) {
            presetScroll.requestChildFocus(btn, btn);
            btn.setBackgroundResource(R.drawable.equalize_btn_on);
            selectedPos = position;
        }

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (position != 0) {
                        // Button positions 1..10 map to equalizer presets 0..9. Position 0 is
                        // Custom and keeps the user's band levels. A preset the device lacks
                        // throws here, before the button is marked and the position saved.
                        mEqualizer.usePreset((short) (position - 1));
                        // The equalizer now holds the preset's levels, so each band bar is moved
                        // to its level minus the lower limit.
                        short lowerEqualizerBandLevel = mEqualizer.getBandLevelRange()[0];
                        for (short i = 0; i < 5; i++) {
                            bandSeekBars[i].setProgress(mEqualizer.getBandLevel(i) - lowerEqualizerBandLevel);
                        }
                    }
                    // The old highlight is cleared before the new one is set, so reselecting the
                    // same button leaves it highlighted.
                    changeBack(selectedPos);
                    btn.setBackgroundResource(R.drawable.equalize_btn_on);
                    selectedPos = position;
                    sharedPref.setPosition(position);
                }catch (Exception e){}
            }
        });
    }

    /**
     * Resets the background of the button at pos to off; any pos outside 0 to 9 falls through to
     * the Rock button.
     */
    private static void changeBack(int pos) {
        TextView tView;
        if (pos == 0) {
            tView = customBtn;
        } else if (pos == 1) {
            tView = normalBtn;
        } else if (pos == 2) {
            tView = classicalBtn;
        } else if (pos == 3) {
            tView = danceBtn;
        } else if (pos == 4) {
            tView = flatBtn;
        } else if (pos == 5) {
            tView = folkBtn;
        } else if (pos == 6) {
            tView = heavyMetalBtn;
        } else if (pos == 7) {
            tView = hipHopBtn;
        } else if (pos == 8) {
            tView = jazzBtn;
        } else if (pos == 9) {
            tView = popBtn;
        } else {
            tView = rockBtn;
        }
        tView.setBackgroundResource(R.drawable.equalize_btn_off);
    }


    /**
     * Reapplies saved settings to the session without showing the dialog. Both effects are
     * enabled, Custom band levels are set from saved progress, bass strength comes from index 5,
     * and a saved preset then replaces the band levels.
     */
    public static void equalize(int sessionId,Context context) {
        primer(sessionId,context);
        if (isEqualizerSupported) {
            final short lowerEqualizerBandLevel = mEqualizer.getBandLevelRange()[0];//returns lower limit of band levels
            mEqualizer.setEnabled(true);
            if (isBassSupported)bassBoost.setEnabled(true);
            for (short i = 0; i < numberOfFrequencyBands; i++) {
                if (i < 5) {
                    // Saved progress plus the lower limit gives millibels, the inverse of the
                    // dialog's mapping.
                    if (sharedPref.getPosition()==0)mEqualizer.setBandLevel(i, (short) (sharedPref.getProgress(i) + lowerEqualizerBandLevel));
                } else {
                    if (sharedPref.getProgress(i) != -1) {
                        bassStrength = (short) (sharedPref.getProgress(i) * 10);
                    } else {
                        bassStrength = 0;
                    }
                    try {
                        if (isBassSupported)bassBoost.setStrength(bassStrength);
                    }catch (Exception e){}
                }
            }
            // Saved position p selects preset p - 1, matching the button mapping.
            if (sharedPref.getPosition()!=0)mEqualizer.usePreset((short) (sharedPref.getPosition() - 1));
        } else {
            Toast.makeText(context, "Equalizer not supported!!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Effects are static and bound to one audio session. They are rebuilt only when the session id
     * changes or after onDestroy, and the old ones are released first. sharedPref is refreshed on
     * every call. Once creation fails, isEqualizerSupported stays false, since nothing sets it back
     * to true.
     */
    private static void primer(int sessionId,Context context){
        if (mEqualizer != null && sesId != sessionId) releaseEqualizer();
        sharedPref = new SharedPref(context);

        if (sesId != sessionId) {
            // Broadcasts the close of effect control for this session before the app attaches its
            // own effects.
            unbindSystemEqualizer(context, sessionId);
            // sesId is set before creation, so a failed creation is not retried for the same
            // session.
            sesId = sessionId;
            try {
                mEqualizer = new Equalizer(0, sessionId);
            }catch (Exception e){
                isEqualizerSupported = false;
            }
            try {
                if (isEqualizerSupported) {
                    bassBoost = new BassBoost(0, sessionId);
                    //Enabling bass Booster
                    BassBoost.Settings bSettings = bassBoost.getProperties();
                    // Settings are copied through their string form and given strength 10;
                    // showDialog() and equalize() later set the saved strength.
                    BassBoost.Settings tempBSettings = new BassBoost.Settings(bSettings.toString());
                    tempBSettings.strength = 10;
                    bassBoost.setProperties(tempBSettings);
                }
            }catch (Exception e ){
                isBassSupported = false;
            }
        }
    }

    /**
     * LoudnessEnhancer needs API 19 (KitKat), so older devices do nothing. An enhancer is built
     * once per session, and gain is sent only when value differs from the last one.
     */
    public static void volumeBoost(int sessionId, int value, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (loudnessEnhancer != null && loudId != sessionId) {
                EndLoudnessEnhancer();
                prevLoudValue = -1;
            }

            if (loudId != sessionId) {
                unbindSystemEqualizer(context, sessionId);
                try {
                    // loudId is set before construction. If construction throws, the same session
                    // is not retried, and the gain step is skipped while loudnessEnhancer is null.
                    loudId = sessionId;
                    loudnessEnhancer = new LoudnessEnhancer(sessionId);
                    loudnessEnhancer.setEnabled(true);
                } catch (Exception e) {
                    sharedPref = new SharedPref(context);
                    // A failed enhancer records the boost as off in SharedPref.
                    sharedPref.setVboostStatus(false);
                }
            }
            try {
                if (loudnessEnhancer != null && prevLoudValue != value) {
                    prevLoudValue = value;
                    // Target gain is in millibels: value 50 gives 400 mB, which is 4 dB.
                    loudnessEnhancer.setTargetGain(value * 8);
                }
            } catch (Exception e) { }
        }
    }

    public static void onDestroy(){
        releaseEqualizer();
        // The enhancer only exists on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)EndLoudnessEnhancer();
    }

    private static void releaseEqualizer() {
        try {
            // sesId is cleared first, as loudId is below, so the next primer() builds new effects.
            sesId = 0;
            mEqualizer.release();
            bassBoost.release();
            mEqualizer = null;
            bassBoost = null;
        }catch (Exception e){}
    }

    /**
     * loudId and the last gain are cleared first, so even if release() throws, the next
     * volumeBoost() call builds a new enhancer and sets its gain.
     */
    public static void EndLoudnessEnhancer(){
       try {
            loudId = 0;
            prevLoudValue = -1;
            loudnessEnhancer.release();
            loudnessEnhancer = null;
        }catch (Exception e){}
    }

    /**
     * Sends ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION with this session and package; any failure
     * to send is ignored.
     */
    private static void unbindSystemEqualizer(Context context, int sessionId) {
        try {
            Intent intent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId);
            intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
            context.sendBroadcast(intent);
        }catch (Exception e){}
    }
}
