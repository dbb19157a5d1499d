/*
 * Plays a local video file in a draggable overlay window that floats above other apps, with
 * play/pause, seek, repeat, resize, close and return-to-full-screen controls. An intent with
 * action "action.startforeground" carries the file path, start position, base size and flags, and
 * onStartCommand builds the window and its listeners. Once the window's surface exists,
 * surfaceCreated makes the MediaPlayer, whose prepared callback schedules mediaRunnable to seek,
 * start, request audio focus and show the controls. Two main-thread handlers do the timing:
 * toggleHandler hides the controls two seconds after the last interaction, and timerHandler ticks
 * the progress text once a second. Audio-focus changes and the audio-becoming-noisy broadcast
 * pause or resume that same player, and onDestroy undoes the setup, including the companion
 * DummyNotification service.
 */
package com.solsarix.osmplayer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solsarix.osmplayer.R;
import com.solsarix.osmplayer.activity.MainActivity;
import com.solsarix.osmplayer.player.utility.Util;
import com.solsarix.osmplayer.util.EqualizerDialog;
import com.solsarix.osmplayer.util.SharedPref;

import java.io.File;

/**
 * The service is only started, never bound, and it is its own audio-focus listener and surface
 * callback, so both callbacks act on the single mediaPlayer field.
 */
public class FloatingVideoView extends Service implements AudioManager.OnAudioFocusChangeListener, SurfaceHolder.Callback {

    private WindowManager mWindowManager;
    private View mFloatingView;
    /**
     * isControlShown tracks the tap toggle. isInterrupted marks a pause caused by focus loss, so
     * only that pause is resumed on regain. isKilled marks an exit through the close button.
     * isAudioFocusOn becomes false after a permanent focus loss, so the next play tap asks for
     * focus again.
     */
    private boolean is1080pVideo = false, isControlShown = true, isFromOtherApp,
            isInterrupted = false, isKilled = false, isAudioFocusOn = true;
    private RelativeLayout mRelativeLayout;
    private Button playButton;
    private ImageButton forward, backward, repeat, minusBtn, plusBtn, closeButton, fullScreen;
    private Intent dummyNotif;
    private MediaPlayer mediaPlayer;
    private SharedPreferences prefs;
    private SurfaceHolder surfaceHolder;
    private String videoPath;
    private SharedPref sharedPref;
    /**
     * The timers are kept apart so that the constant clearing of toggleHandler on each tap never
     * cancels the progress ticker or the delayed start on timerHandler.
     */
    private final Handler timerHandler = new Handler(), toggleHandler = new Handler();
    private TextView progress, duration, forwardText, backText;
    /**
     * vidPos and videoCount are only carried from the start intent back to MainActivity. position
     * is the playback offset in milliseconds that mediaRunnable seeks to.
     */
    private Integer vidPos = 0;
    private int position;
    private AudioManager mAudioManager;
    /**
     * scaleFactor moves in 0.1 steps between 0.6 and 1.0. The window is videoWidth × videoHeight
     * times that factor, so a 640 × 360 base at 0.8 gives 512 × 288.
     */
    private float scaleFactor, videoHeight, videoWidth;
    private int videoCount;
    private Runnable toggleRunnable, textRunnable, mediaRunnable;
    /**
     * Reposts itself every 1000 ms while a player exists. Clearing timerHandler in onDestroy or on
     * a restart is what ends the loop.
     */
    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                progress.setText(Util.getDurationString(mediaPlayer.getCurrentPosition(), false));
                timerHandler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Pauses only if the player is actually playing, and does not set isInterrupted, so regaining
     * audio focus will not resume it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
                    && (mediaPlayer != null) && (mediaPlayer.isPlaying()))
                pauseVideo();
        }
    };

    /**
     * Returning null means clients cannot bind; the service is driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Any action other than the two handled here falls through and does nothing but return the
        // start mode.
        if (intent.getAction() != null && intent.getAction().equals("action.startforeground")) {
            sharedPref = new SharedPref(this);
            // The same intent object is reused in onDestroy with the stop action, so the companion
            // service gets a matching start and stop pair.
            dummyNotif = new Intent(this, DummyNotification.class);
            dummyNotif.setAction("action.floatstartforeground");
            startService(dummyNotif);
            final IntentFilter filter = new IntentFilter();
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            registerReceiver(receiver, filter);
            videoPath = intent.getStringExtra("audioPath");
            vidPos = intent.getIntExtra("position", 0);
            videoCount = intent.getIntExtra("count", 0);
            isFromOtherApp = intent.getBooleanExtra("isFromOtherApp", false);
            // The extra named "Duration" is the resume offset in milliseconds, not the clip
            // length.
            position = intent.getIntExtra("Duration", 0);
            videoWidth = intent.getFloatExtra("Width", 0);
            videoHeight = intent.getFloatExtra("Height", 0);
            is1080pVideo = intent.getBooleanExtra("is1080p", false);
            WindowManager.LayoutParams params;
            // An overlay window type is needed to draw over other apps, and Android O and later
            // accept only TYPE_APPLICATION_OVERLAY. FLAG_NOT_FOCUSABLE lets key input pass to the
            // app underneath, and the screen stays on while the window is shown.
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);

            // With TOP|LEFT gravity, x and y are absolute offsets from the top-left corner, which
            // the drag handler changes directly. The window first appears 100 px down.
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = 0;
            params.y = 100;
            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            // A second start while a window is already up tears down the old player, focus
            // request, timers and view before building new ones. prefs is loaded only on the first
            // start and reused after that. mAudioManager stays null until mediaRunnable first
            // runs, and the empty catch absorbs the resulting failure.
            if (mFloatingView != null) {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                try {
                    mAudioManager.abandonAudioFocus(this);
                } catch (Exception ignored) {
                }
                timerHandler.removeCallbacksAndMessages(null);
                toggleHandler.removeCallbacksAndMessages(null);

                mWindowManager.removeView(mFloatingView);
            } else prefs = PreferenceManager.getDefaultSharedPreferences(this);

            mFloatingView = LayoutInflater.from(this).inflate(R.layout.floating_video_view, null);

            // The last chosen size is read back under "ScaleFact", so each window reopens at the
            // size the user left it.
            scaleFactor = prefs.getFloat("ScaleFact", 1.0f);

            mRelativeLayout = mFloatingView.findViewById(R.id.relative_lyt);
            mRelativeLayout.getLayoutParams().width = Math.round(videoWidth * scaleFactor);
            mRelativeLayout.getLayoutParams().height = Math.round(videoHeight * scaleFactor);
            final SurfaceView surfaceView = mFloatingView.findViewById(R.id.surf_view);
            // The view is added before the surface callback is registered. surfaceCreated is still
            // reached, because the surface is made later, when the window is laid out.
            mWindowManager.addView(mFloatingView, params);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
            closeButton = mFloatingView.findViewById(R.id.close_btn);
            playButton = mFloatingView.findViewById(R.id.play_btn);
            fullScreen = mFloatingView.findViewById(R.id.full_view);
            plusBtn = mFloatingView.findViewById(R.id.plus);
            minusBtn = mFloatingView.findViewById(R.id.minus);
            forward = mFloatingView.findViewById(R.id.forward);
            repeat = mFloatingView.findViewById(R.id.repeat);
            backward = mFloatingView.findViewById(R.id.backward);
            forwardText = mFloatingView.findViewById(R.id.forward_text);
            backText = mFloatingView.findViewById(R.id.back_text);
            duration = mFloatingView.findViewById(R.id.duration);
            progress = mFloatingView.findViewById(R.id.progress);

            // These are exact float comparisons. They match because the resize handlers store only
            // the clamped values 0.6f and 1.0f or a value rounded to one decimal.
            if (scaleFactor == 0.6f) minusBtn.setVisibility(View.GONE);
            if (scaleFactor == 1.0f) plusBtn.setVisibility(View.GONE);
            plusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap grows the size by 0.1. Reaching 1.0 clamps to exactly 1.0f, so the
                    // equality tests in showControls hold, and brings back the seek and repeat
                    // buttons, which are shown only at full size.
                    scaleFactor = scaleFactor + .1f;
                    if (scaleFactor >= 1.0f) {
                        plusBtn.setVisibility(View.GONE);
                        forward.setVisibility(View.VISIBLE);
                        backward.setVisibility(View.VISIBLE);
                        repeat.setVisibility(View.VISIBLE);
                        scaleFactor = 1.0f;
                    } else minusBtn.setVisibility(View.VISIBLE);
                    if (scaleFactor >= 0.7f) {
                        duration.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.VISIBLE);
                    }
                    prefs.edit().putFloat("ScaleFact", scaleFactor).apply();
                    mRelativeLayout.getLayoutParams().width = Math.round(videoWidth * scaleFactor);
                    mRelativeLayout.getLayoutParams().height = Math.round(videoHeight * scaleFactor);
                    // params is the same object given to addView, so updateViewLayout applies the
                    // new size without moving the window.
                    mWindowManager.updateViewLayout(mFloatingView, params);
                    toggleHandler.removeCallbacksAndMessages(null);
                    toggleHandler.postDelayed(toggleRunnable, 2000);
                }
            });
            minusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The result is rounded to one decimal so repeated steps cannot drift. For
                    // example, 0.7 − 0.1 gives Math.round(6.0) / 10 = 0.6, which then hits the
                    // clamp and the exact 0.6f test that hides the time labels.
                    scaleFactor = Math.round((scaleFactor - .1f) * 10) / 10f;
                    if (scaleFactor <= 0.6f) {
                        minusBtn.setVisibility(View.GONE);
                        scaleFactor = 0.6f;
                    } else plusBtn.setVisibility(View.VISIBLE);
                    if (scaleFactor == 0.6f) {
                        duration.setVisibility(View.GONE);
                        progress.setVisibility(View.GONE);
                    }
                    prefs.edit().putFloat("ScaleFact", scaleFactor).apply();
                    // Any size below 1.0 hides seek and repeat, and a single shrink always lands
                    // below 1.0.
                    backward.setVisibility(View.GONE);
                    forward.setVisibility(View.GONE);
                    repeat.setVisibility(View.GONE);
                    mRelativeLayout.getLayoutParams().width = Math.round(videoWidth * scaleFactor);
                    mRelativeLayout.getLayoutParams().height = Math.round(videoHeight * scaleFactor);
                    mWindowManager.updateViewLayout(mFloatingView, params);
                    toggleHandler.removeCallbacksAndMessages(null);
                    toggleHandler.postDelayed(toggleRunnable, 2000);
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Marks a user close so onDestroy also shuts down the equalizer; the
                    // full-screen exit leaves it alone.
                    isKilled = true;
                    stopSelf();
                }
            });
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int id = view.getId();
                    if (id == R.id.play_btn) {
                        // After a permanent focus loss the focus was given up, so it is requested
                        // again before playback resumes.
                        if (!isAudioFocusOn) startAudioFocus();

                        if (mediaPlayer.isPlaying()) pauseVideo();
                        else playVideo();

                        toggleHandler.removeCallbacksAndMessages(null);
                        toggleHandler.postDelayed(toggleRunnable, 2000);

                    }
                }
            });
            fullScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mediaPlayer != null) {
                        // The current offset replaces the start offset, so the activity picks up
                        // at the frame where the window stopped.
                        position = mediaPlayer.getCurrentPosition();
                    }
                    final Intent videoIntent = new Intent(FloatingVideoView.this, MainActivity.class);
                    videoIntent.putExtra("AudioPath", videoPath);
                    // The key "duration" carries the playback offset, and "position" passes vidPos
                    // through unchanged.
                    videoIntent.putExtra("duration", position);
                    videoIntent.putExtra("position", vidPos);
                    videoIntent.putExtra("count", videoCount);
                    videoIntent.putExtra("isFromOtherApp", isFromOtherApp);
                    // NEW_TASK is needed to start an activity from a service context. stopSelf
                    // then removes the window and releases this player in onDestroy.
                    videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(videoIntent);
                    stopSelf();
                }
            });

            forward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mediaPlayer != null) {
                        // Jumps 10 s ahead, for example from 65,000 ms to 75,000 ms. The "+10"
                        // label disappears after 1 s and the controls after 2 s.
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 10000);
                        toggleHandler.removeCallbacksAndMessages(null);
                        toggleHandler.postDelayed(toggleRunnable, 2000);
                        backText.setVisibility(View.GONE);
                        forwardText.setVisibility(View.VISIBLE);
                        // This is posted after the clear, so the label timer survives. A new tap
                        // within the second cancels it and restarts it.
                        toggleHandler.postDelayed(textRunnable, 1000);
                    }
                }
            });

            backward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mediaPlayer != null) {
                        // Jumps 10 s back. It swaps the visible label from forward to back, then
                        // follows the same 1 s label and 2 s control timers as forward.
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 10000);
                        toggleHandler.removeCallbacksAndMessages(null);
                        toggleHandler.postDelayed(toggleRunnable, 2000);
                        forwardText.setVisibility(View.GONE);
                        backText.setVisibility(View.VISIBLE);
                        toggleHandler.postDelayed(textRunnable, 1000);
                    }
                }
            });

            repeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleHandler.removeCallbacksAndMessages(null);
                    toggleHandler.postDelayed(toggleRunnable, 2000);
                    // Looping is stored only on the player, and the completion listener reads it,
                    // so a looping clip never shows the play icon at its end.
                    if (mediaPlayer.isLooping()) {
                        Toast.makeText(FloatingVideoView.this, "Repeat OFF", Toast.LENGTH_LONG).show();
                        mediaPlayer.setLooping(false);
                        repeat.setImageResource(R.drawable.float_repeat_off);
                    } else {
                        Toast.makeText(FloatingVideoView.this, "Repeat ON", Toast.LENGTH_LONG).show();
                        mediaPlayer.setLooping(true);
                        repeat.setImageResource(R.drawable.float_repeat_on);
                    }
                }
            });

            mFloatingView.findViewById(R.id.root_container).setOnTouchListener(new View.OnTouchListener() {

                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:

                            // The down event records where the window and the finger started.
                            // Later moves use offsets from these, not from the previous move
                            // event, so the window cannot drift.
                            initialX = params.x;
                            initialY = params.y;

                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            return true;

                        case MotionEvent.ACTION_UP:
                            final int deltaX = (int) (event.getRawX() - initialTouchX);
                            final int deltaY = (int) (event.getRawY() - initialTouchY);
                            // only a tap (hardly any movement) toggles the controls
                            if (Math.abs(deltaX) < 10 && Math.abs(deltaY) < 10) {
                                if (isControlShown)
                                    hideControls();
                                else
                                    showControls();
                                toggleHandler.removeCallbacksAndMessages(null);
                                toggleHandler.postDelayed(toggleRunnable, 2000);
                                isControlShown = !isControlShown;
                            }
                            return true;

                        case MotionEvent.ACTION_MOVE:

                            // The window follows the finger by the raw screen delta. A press at
                            // (300, 500) on a window at (0, 100) that moves to (350, 520) puts the
                            // window at (50, 120).
                            params.x = initialX + (int) (event.getRawX() - initialTouchX);
                            params.y = initialY + (int) (event.getRawY() - initialTouchY);

                            // Controls are hidden while the window is dragged. An up event after a
                            // real drag (10 px or more) does not show them again.
                            hideControls();

                            mWindowManager.updateViewLayout(mFloatingView, params);
                            return true;
                    }
                    return false;
                }
            });

            // Sets the flag as well as hiding, so the next tap shows the controls instead of
            // hiding them again.
            toggleRunnable = new Runnable() {
                @Override
                public void run() {
                    isControlShown = false;
                    hideControls();
                }
            };

            textRunnable = new Runnable() {
                @Override
                public void run() {
                    forwardText.setVisibility(View.GONE);
                    backText.setVisibility(View.GONE);
                }
            };
            mediaRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // An exception from selecting the saved track index is swallowed, so
                        // playback still starts on the default track.
                        mediaPlayer.selectTrack(sharedPref.getTrackIndex());
                    } catch (Exception ignored) {
                    }
                    // Seeks to the start offset, or to the offset saved in surfaceCreated when the
                    // surface was recreated.
                    mediaPlayer.seekTo(position);
                    mediaPlayer.start();
                    // The total time is written once with a trailing separator, and the updater
                    // rewrites only the progress text beside it.
                    duration.setText(Util.getDurationString(mediaPlayer.getDuration(), false) + "  /  ");
                    showControls();
                    timerHandler.post(updater);
                    toggleHandler.removeCallbacksAndMessages(null);
                    toggleHandler.postDelayed(toggleRunnable, 2000);

                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // When a non-looping clip ends, the play icon and the controls come
                            // back and stay until the next tap or timer.
                            if (!mediaPlayer.isLooping()) {
                                playButton.setBackgroundResource(R.drawable.svg_float_play);
                                isControlShown = true;
                                showControls();
                            }
                        }
                    });
                    // The audio manager is obtained only here, so focus is first requested when
                    // playback actually starts.
                    mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    startAudioFocus();
                }
            };
        } else if (intent.getAction() != null && intent.getAction().equals("action.stopforeground")) stopSelf();

        // After being killed, the system does not restart the service; a new window needs a fresh
        // intent carrying all the extras.
        return START_NOT_STICKY;
    }

    public void startAudioFocus() {
        try {
            if (mAudioManager != null) {
                // The result of the request is not checked, so the flag turns true whether or not
                // focus was granted, and also when there is no manager yet.
                mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            isAudioFocusOn = true;
        } catch (Exception ignored) {
        }
    }

    private void showControls() {
        closeButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        fullScreen.setVisibility(View.VISIBLE);
        // Each button appears only where it still has an effect: minus above 0.6, plus below 1.0,
        // time labels from 0.7, and seek and repeat only at exactly 1.0.
        if (scaleFactor > 0.6f) minusBtn.setVisibility(View.VISIBLE);
        if (scaleFactor >= 0.7f) {
            duration.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
        }
        if (scaleFactor < 1.0f) plusBtn.setVisibility(View.VISIBLE);
        if (scaleFactor == 1.0f) {
            forward.setVisibility(View.VISIBLE);
            backward.setVisibility(View.VISIBLE);
            repeat.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Everything is hidden, including the seek labels, so a pending textRunnable has nothing left
     * to do.
     */
    private void hideControls() {
        closeButton.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        fullScreen.setVisibility(View.GONE);
        plusBtn.setVisibility(View.GONE);
        minusBtn.setVisibility(View.GONE);
        forward.setVisibility(View.GONE);
        backward.setVisibility(View.GONE);
        repeat.setVisibility(View.GONE);
        duration.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        forwardText.setVisibility(View.GONE);
        backText.setVisibility(View.GONE);
    }

    private void pauseVideo() {
        // These two methods assume a live player and only swap the icon. The caller decides
        // whether play or pause applies.
        mediaPlayer.pause();
        playButton.setBackgroundResource(R.drawable.svg_float_play);
    }

    private void playVideo() {
        mediaPlayer.start();
        playButton.setBackgroundResource(R.drawable.svg_float_pause);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (mediaPlayer != null) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Restores full volume after a duck to 0.1.
                    mediaPlayer.setVolume(1.0f, 1.0f); // Turn it up!
                    // Playback resumes only if a focus loss caused the pause, not if the user
                    // paused.
                    if (!mediaPlayer.isPlaying() && isInterrupted) {
                        playVideo();
                        isInterrupted = false;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // After a permanent loss, focus is given up at once, and a later play tap
                    // requests it again through startAudioFocus.
                    isAudioFocusOn = false;
                    if (mediaPlayer.isPlaying()) {
                        pauseVideo();
                        isInterrupted = true;
                    }
                    mAudioManager.abandonAudioFocus(this);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // A transient loss pauses and marks the pause, so the matching gain resumes
                    // playback.
                    if (mediaPlayer.isPlaying()) {
                        pauseVideo();
                        isInterrupted = true;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // The player is ducked to 10% volume while playing instead of paused.
                    if (mediaPlayer.isPlaying()) mediaPlayer.setVolume(0.1f, 0.1f);
                    break;
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A surface made again (e.g. after the screen was off) gets a new player: the old one is
        // released here, and the new one starts where it stood.
        if (mediaPlayer != null) {
            position = mediaPlayer.getCurrentPosition();
            mediaPlayer.release();
        }
        mediaPlayer = MediaPlayer.create(FloatingVideoView.this, Uri.fromFile(new File(videoPath)));
        // A video that cannot be opened closes the window.
        if (mediaPlayer == null) {
            stopSelf();
            return;
        }
        if (mediaPlayer != null) {
            // Audio effects attach to the session of this exact player, so they are reapplied
            // every time a new player is made.
            final int audioSessionId = mediaPlayer.getAudioSessionId();
            if (sharedPref.getEqualizerStatus()) {
                EqualizerDialog.equalize(audioSessionId, this);
            }
            // The stored boost is applied at twice its value and then set to −1, so it is used
            // only once. A stored 5 gives level 10, and a recreated surface skips it because −1 is
            // not above 0.
            final int vboostValue = sharedPref.getVboostValue();
            if (vboostValue > 0) {
                EqualizerDialog.volumeBoost(audioSessionId, (vboostValue * 2), this);
                sharedPref.setVboostValue(-1);
            }
        }
        try {
            // A failure to set the stream type is ignored and playback continues.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (Exception ignored) {
        }
        // The new player draws onto this window's surface; surfaceHolder is replaced on each
        // start.
        mediaPlayer.setDisplay(surfaceHolder);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Playback does not start here but in mediaRunnable, after 1100 ms when the
                // "is1080p" extra was true and 500 ms otherwise. It is posted on timerHandler, which
                // taps leave alone; only a new start or onDestroy drops it.
                timerHandler.postDelayed(mediaRunnable, is1080pVideo ? 1100L : 500L);
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void onDestroy() {
        // These calls share one try block, so an exception in an earlier call skips the later
        // ones. The service also always sends the companion its stop action.
        try {
            unregisterReceiver(receiver);
            dummyNotif.setAction("action.floatstopforeground");
            startService(dummyNotif);
            mAudioManager.abandonAudioFocus(this);
        } catch (Exception ignored) {
        }
        // Both timers are cleared before the release, so neither the progress ticker nor a pending
        // mediaRunnable can touch a released player.
        timerHandler.removeCallbacksAndMessages(null);
        toggleHandler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The equalizer is torn down only for a close-button exit with the equalizer enabled.
        if (isKilled && sharedPref.getEqualizerStatus()) {
            EqualizerDialog.onDestroy();
        }
        // The window is removed last. It is null only if no start with the start action ever
        // reached this instance.
        if (mFloatingView != null) mWindowManager.removeView(mFloatingView);
        super.onDestroy();
    }
}
