/*
 * Plays a MediaPlayer stream into a TextureView and draws its own overlay of controls, gesture
 * feedback and status text on top. onFinishInflate builds the player and every child view.
 * prepare() does nothing until a source, a surface and an unprepared player all exist, so it is
 * retried from onFinishInflate, setSource and onSurfaceTextureAvailable. onPrepared then starts
 * playback, and a 100 ms Handler loop refreshes the labels and seek bar. Touches on a full-size
 * click frame go to ZoomOnTouchListeners, which sorts them into taps, double taps, seek swipes,
 * volume or brightness swipes, and pinch zoom or pan. Zoom, pan and adjustAspectRatio all write
 * one shared Matrix, while brightness, night overlay, loop mode, audio track and volume boost are
 * kept in SharedPref.
 */
package com.solsarix.osmplayer.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.sprite.Sprite;
import com.github.ybq.android.spinkit.style.ChasingDots;
import com.github.ybq.android.spinkit.style.Circle;
import com.github.ybq.android.spinkit.style.CubeGrid;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.github.ybq.android.spinkit.style.FadingCircle;
import com.github.ybq.android.spinkit.style.Pulse;
import com.github.ybq.android.spinkit.style.RotatingCircle;
import com.github.ybq.android.spinkit.style.RotatingPlane;
import com.github.ybq.android.spinkit.style.ThreeBounce;
import com.github.ybq.android.spinkit.style.WanderingCubes;
import com.github.ybq.android.spinkit.style.Wave;
import com.solsarix.osmplayer.R;
import com.solsarix.osmplayer.player.subtitle.CaptionsView;
import com.solsarix.osmplayer.player.utility.EmptyCallback;
import com.solsarix.osmplayer.player.utility.Util;
import com.solsarix.osmplayer.util.EqualizerDialog;
import com.solsarix.osmplayer.util.SharedPref;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A class that might function as a controller for a MediaPlayer, and also uses a TextureView for playing.
 */
public class VideoPlayer extends RelativeLayout implements IUserMethods, TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {


    /**
     * Loading-style codes for setLoadingStyle and the vp_loadingStyle attribute. Each code picks
     * one SpinKit sprite, and any value outside 0..10 falls back to ThreeBounce.
     */
    public static final int DOUBLE_BOUNCE = 0;
    public static final int ROTATING_PLANE = 1;
    public static final int WAVE = 2;
    public static final int WANDERING_CUBES = 3;
    public static final int PULSE = 4;
    public static final int CHASING_DOTS = 5;
    public static final int THREE_BOUNCE = 6;
    public static final int CIRCLE = 7;
    public static final int CUBE_GRID = 8;
    public static final int FADING_CIRCLE = 9;
    public static final int ROTATING_CIRCLE = 10;
    /**
     * These codes reuse the numbers of other groups: PLAY_BUTTON, STABLE and NONE are all 0. A
     * value only has meaning inside its own group.
     */
    public static final int PLAY_BUTTON = 0;
    public static final int PAUSE_BUTTON = 1;
    public static final int RESTART_BUTTON = 2;
    /**
     * Swipe directions stored in direction. In onMove, RIGHT and LEFT drive seek scrolling, while
     * UP and DOWN change volume or brightness.
     */
    public static final int LEFT = 2;
    public static final int RIGHT = 1;
    public static final int STABLE = 0;
    public static final int UP = 4;
    public static final int DOWN = 3;
    /**
     * Touch modes stored in mode. DRAG is set when the first finger goes down, ZOOM when a second
     * finger lands or a pinch begins, and NONE when the last finger lifts.
     */
    public static final int NONE = 0;
    public static final int DRAG = 1;
    public static final int ZOOM = 2;
    /**
     * Tint for the track and thumb of the night-mode seek bar.
     */
    private static int themeColor = Color.parseColor("#C0C516");
    /**
     * style2toggler steps expandStyle2, snackBarHandler auto-hides the restart bar, and
     * singleClickHandler holds the delayed single tap that a quick second tap cancels.
     */
    private final Handler style2toggler = new Handler();
    private final Handler snackBarHandler = new Handler();
    private final Handler singleClickHandler = new Handler();
    /**
     * The one transform shared by adjustAspectRatio, the pinch scaler and the pan code. The touch
     * listener pushes it to the TextureView after every event.
     */
    private Matrix matrix = new Matrix();
    private float[] matrixValues;
    private PointF last = new PointF();
    private PointF start = new PointF();
    private ScaleGestureDetector mScaleDetector;
    private Context context;
    private ImageView capturedView;
    private ImageButton aspectRatioBtn, nightModeBtn, screenRotBtn, repeatBtn, videoFloatBtn, audioOnlyBtn, screenShotBtn, equalizeBtn;
    private SeekBar nightSeek;
    private LinearLayout snackBarLayout, speedLyt, nightSeekLayout;
    private TextView nightTxt, restartBtn, speedTxt;
    private ImageView playNext, playPause, playPrevious;
    private ImageView spdIncrsBtn, spdReduceBtn;
    private HorizontalScrollView horizScroll;
    private View nightView;
    private long clickTime = 0;
    /**
     * Field initializers run after the RelativeLayout constructor returns, so getContext() already
     * gives the view's context here.
     */
    private SharedPref sharedPref = new SharedPref(getContext());
    private List<String> audioTrackLabels = new ArrayList<>();
    /**
     * aspectRatioNumber indexes the six modes of adjustAspectRatio (0 to 5). xoff and yoff are its
     * centering offsets. sessionId is the last audio session handed to the equalizer, so prepare
     * re-applies the equalizer only when the session changes.
     */
    private int aspectRatioNumber = 0, xoff = 0, yoff = 0, sessionId = 0; // for Volume boost
    /**
     * maxBrightness is the number of brightness steps, and window brightness is step / 16, so step
     * 8 gives 0.5. The prev* fields start at -1 and hold the last applied value, so onMove acts
     * only when a value actually changes.
     */
    private int maxBrightness = 16, expandCount = 0, prevBoostValue = -1, prevVolume = -1, prevBrightness = -1;
    private boolean isSeekScroll, mLoop, mShowTotalDuration = true, mAutoPlay = true, isFingerOnSeek, isNoNextVideo, isNoPrevVideo, isRotationLocked, isNightMdON, isLandScape, isDefaultPos = true, isLeftHandHold, mSwipeEnabled, isStyle2Expanded, isFromOurGallery, mBottomProgressBarVisibility, isAspectChanged, isZoomedView, mControlsDisabled, mHideControlsOnPlay, mShowToolbar = true, isONzooming;
    /**
     * saveScale is the current zoom, kept in [minScale, maxScale] = [1, 5]. origWidth/origHeight
     * are the fitted video size from adjustAspectRatio, and scaleWidth/scaleHeight the zoomed
     * size. right/bottom are how far the zoomed video may pan, and zoomXoff/zoomYoff the last pan
     * step. A finalTime of -1 means there is no seek target for onAfterMove.
     */
    private float diff = 0.0f, diffTime = -1, finalTime = -1, currentPosition, minScale = 1f, maxScale = 5f, saveScale = 1f, scaleHeight, scaleWidth, right, bottom, origWidth, origHeight, zoomXoff = 0f, zoomYoff = 0f, speedValue;

    /**
     * The annotation belongs to the declaration, so it covers mode and direction as well as
     * mLoadingStyle.
     */
    @LoadingStyle
    private int mLoadingStyle = CHASING_DOTS, mode = NONE, direction = STABLE;
    private Runnable expandStyle2, snackBarRunnable, singleClickRunnable;
    private long touchDownTime = 0;

    /**
     * The two texture sizes hold the width and height from the latest surface callback and serve
     * as the view size for gestures and layout. initialGesture is 0 while undecided, 1 for a
     * horizontal swipe and 2 for a vertical one.
     */
    private int mInitialTextureWidth, mInitialTextureHeight, initialGesture;
    /**
     * nTimes counts onMove calls during a swipe, for the seek throttle and for skipping the first
     * value; ScaleListener reuses it as a first-scale flag. bTimes records whether the boost
     * overlay is already shown.
     */
    private int nTimes, bTimes;
    private float initialX, initialY, decidedX, decidedY;
    /**
     * startVolume is the stream volume a vertical swipe starts from. finalVolume may go above
     * maxVolume, up to four times it, while volume boost is active.
     */
    private int startVolume, finalVolume, maxVolume, finalBrightness;
    private float diffVolume, diffBrightness;
    /**
     * An mInitialPosition of -1 means no start position; a positive value is applied once after
     * the first auto-played preparation. mHideControlsDuration is in milliseconds.
     */
    private int mInitialPosition = -1, mHideControlsDuration = 4000, mSubViewTextColor, mSubViewTextSize;
    private View mProgressFrame, mControlsFrame, mClickFrame, mToolbarFrame; // mProgressFrame = loading circle
    private SpinKitView mProgressBar; // SpinKitView
    private ImageView mImageView;
    private LinearLayout actionLayout;
    private TextView mPositionTextView, boostTitle, boostValue;
    private Drawable mPlayDrawable;
    private Drawable mPauseDrawable;
    private Drawable mRestartDrawable;
    private MediaPlayer mPlayer;
    private Uri mSource;
    private SeekBar mSeeker;
    private TextureView mTextureView;
    private Surface mSurface;
    private boolean mIsPrepared, mSurfaceAvailable, mWasPlaying;
    private VideoCallback mCallback;
    private VideoProgressCallback mProgressCallback;
    private AudioManager am;
    private TextView mLabelPosition;
    private TextView mLabelDuration;
    private CaptionsView mSubView;
    private ProgressBar mBottomProgressBar;
    private Toolbar mToolbar;
    private TextView toolbarTitle;
    private String mTitle;
    private Window mWindow;
    private Handler mHandler;
    private Map<String, String> headers;
    private View mContainerView;
    /**
     * Posted by extendControlShow and by onPrepared, so the controls fade out after the delay
     * unless the post is removed first.
     */
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };
    /**
     * Posted 2 s after the aspect-mode label appears. It clears the overlay and brings the play
     * buttons back only if playback is paused, since during playback they stay hidden.
     */
    private Runnable hideAspTxtRunnable = new Runnable() {
        @Override
        public void run() {
            actionLayout.setVisibility(GONE);
            mPositionTextView.setVisibility(GONE);
            if (!isPlaying())
                showPlayPauseBtnSets();
        }
    };
    /**
     * Refresh loop for the time labels, seek bar and progress callback. It stops itself once the
     * handler is gone, the player is released or unprepared, or the views were cleared on detach.
     */
    private final Runnable mUpdateCounters = new Runnable() {
        @Override
        public void run() {
            if (mHandler == null || !mIsPrepared || mSeeker == null || mPlayer == null)
                return;
            long pos = mPlayer.getCurrentPosition();
            long dur = mPlayer.getDuration();
            // Clamping keeps the position label and seek bar from passing the end. In
            // remaining-time mode, dur 90000 with pos 30000 shows 60000 ms left.
            if (pos > dur) pos = dur;
            mLabelPosition.setText(Util.getDurationString(pos, false));
            if (mShowTotalDuration)
                mLabelDuration.setText(Util.getDurationString(dur, false));
            else mLabelDuration.setText(Util.getDurationString(dur - pos, true));
            int posInt = (int) pos;
            int durInt = (int) dur;
            // The seek bar works in milliseconds, so a user drag in onProgressChanged can go
            // straight to seekTo.
            mSeeker.setProgress(posInt);
            mSeeker.setMax(durInt);
            if (mProgressCallback != null) {
                mProgressCallback.onVideoProgressUpdate(posInt, durInt);
            }
            // Reposting keeps the loop going. pause, stop, release and onCompletion remove it, and
            // release also nulls the handler.
            if (mHandler != null) {
                mHandler.postDelayed(this, UPDATE_INTERVAL);
            }
        }
    };
    private static final String BETTER_VIDEO_PLAYER_BRIGHTNESS = "BETTER_VIDEO_PLAYER_BRIGHTNESS";

    private static final int UPDATE_INTERVAL = 100;

    public VideoPlayer(Context context) {
        super(context);
        this.context = context;
        init(context, null);
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context, attrs);
    }

    public VideoPlayer(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        this.context = context;
        init(context, attrs);
    }

    /**
     * Reads the layout attributes when present. If reading throws, the stack trace is printed and
     * the values already read stay in place.
     */
    private void init(Context context, AttributeSet attrs) {
        setBackgroundColor(Color.BLACK);
        this.context = context;
        if (attrs != null) {
            // Attributes are read through R.styleable. Any exception is printed and the defaults set
            // above remain, and the array is always recycled.
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.VideoPlayer, 0, 0);
            try {
                String source = typedArray.getString(R.styleable.VideoPlayer_vp_source);
                if (source != null && !source.trim().isEmpty())
                    mSource = Uri.parse(source);
                String title = typedArray.getString(R.styleable.VideoPlayer_vp_title);
                if (title != null && !title.trim().isEmpty())
                    mTitle = title;

                // With attributes present, the loading style defaults to DOUBLE_BOUNCE. The
                // CHASING_DOTS field default applies only when the view is built without
                // attributes.
                mLoadingStyle = typedArray.getInt(R.styleable.VideoPlayer_vp_loadingStyle, DOUBLE_BOUNCE);
                mHideControlsDuration = typedArray.getInteger(R.styleable.VideoPlayer_vp_hideControlsDuration, mHideControlsDuration);
                mHideControlsOnPlay = typedArray.getBoolean(R.styleable.VideoPlayer_vp_hideControlsOnPlay, false);
                mAutoPlay = typedArray.getBoolean(R.styleable.VideoPlayer_vp_autoPlay, true);
                mLoop = typedArray.getBoolean(R.styleable.VideoPlayer_vp_loop, false);
                mShowTotalDuration = typedArray.getBoolean(R.styleable.VideoPlayer_vp_showTotalDuration, true);
                mBottomProgressBarVisibility = typedArray.getBoolean(R.styleable.VideoPlayer_vp_showBottomProgressBar, false);
                mSwipeEnabled = typedArray.getBoolean(R.styleable.VideoPlayer_vp_swipeGestures, false);
                mShowToolbar = typedArray.getBoolean(R.styleable.VideoPlayer_vp_showToolbar, true);
                mControlsDisabled = typedArray.getBoolean(R.styleable.VideoPlayer_vp_disableControls, false);
                mSubViewTextSize = typedArray.getDimensionPixelSize(R.styleable.VideoPlayer_vp_captionSize, getResources().getDimensionPixelSize(R.dimen.subtitle_size));
                mSubViewTextColor = typedArray.getColor(R.styleable.VideoPlayer_vp_captionColor, ContextCompat.getColor(context, R.color.subtitle_color));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                typedArray.recycle();
            }
        } else {
            // Without attributes, only the caption size and color need resources; every other
            // field keeps its initializer.
            mSubViewTextSize = getResources().getDimensionPixelSize(R.dimen.subtitle_size);
            mSubViewTextColor = ContextCompat.getColor(context, R.color.subtitle_color);
        }
        // A no-op callback lets the rest of the class call mCallback without null checks until
        // setCallback replaces it.
        mCallback = new EmptyCallback();
    }

    @Override
    public void setSource(Uri source) {
        mSource = source;
        if (mPlayer != null) {
            prepare();
        }
    }

    /**
     * Set source with headers
     *
     * @param headers: Headers to use with setDataSource
     */
    @Override
    public void setSource(Uri uri, Map<String, String> headers) {
        // The headers are kept and passed to setDataSource on every later prepare, for any scheme.
        this.headers = headers;
        setSource(uri);
    }

    @Override
    public void setCallback(VideoCallback callback) {
        mCallback = callback;
    }

    @Override
    public void setCaptionLoadListener(CaptionsView.CaptionsViewLoadListener listener) {
        mSubView.setCaptionsViewLoadListener(listener);
    }

    @Override
    public void setProgressCallback(VideoProgressCallback callback) {
        mProgressCallback = callback;
    }

    public void setToolbarTitle(String text) {
        toolbarTitle.setText(text);
    }

    /**
     * When the player is paused, it is paused again right after the speed change, so it stays
     * paused.
     */
    public void changeVideoPlayBack(float val) {
        if (!mPlayer.isPlaying()) {
            setPlayBackSpeed(val);
            mPlayer.pause();
        } else {
            setPlayBackSpeed(val);
        }
    }

    /**
     * The label shows speedValue rather than val, so callers set speedValue first, as the speed
     * buttons do. If applying the params throws, a toast is shown and the label keeps its old
     * text.
     */
    public void setPlayBackSpeed(float val) {
        try {
            mPlayer.setPlaybackParams(mPlayer.getPlaybackParams().setSpeed(val));
            speedTxt.setText(String.format("%.02f", speedValue) + " x");
        } catch (Exception allExceptions) {
            Toast.makeText(context, "Error while changing Speed, Try again!!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Restarts the auto-hide countdown. With the default 4000 ms, each interaction pushes the
     * fade-out 4 s into the future.
     */
    public void extendControlShow() {
        if (mHandler != null) {
            mHandler.removeCallbacks(hideControlsRunnable);
            mHandler.postDelayed(hideControlsRunnable, mHideControlsDuration);
        }
    }

    public void dontHideControls() {
        if (mHandler != null) {
            mHandler.removeCallbacks(hideControlsRunnable);
        }
    }

    public void disableToolbar() {
        mShowToolbar = false;
    }

    public void enableToolbar() {
        mShowToolbar = true;
    }

    /**
     * isZoomedView ends up opposite to the flag. onZooming(false) makes adjustAspectRatio only
     * re-apply the last pan step to the current matrix. onZooming(true) makes it rebuild the
     * matrix, which resets saveScale to 1, and also skips the rotation unlock because isONzooming
     * is true.
     */
    public void onZooming(boolean action) {
        isONzooming = action;
        // isZoomedView is always the opposite of isONzooming after this call.
        isZoomedView = !isONzooming;
        adjustAspectRatio(mInitialTextureWidth, mInitialTextureHeight, mPlayer.getVideoWidth(), mPlayer.getVideoHeight());
    }

    public void onNoPrevVideo() {
        playPrevious.setVisibility(GONE);
        isNoPrevVideo = true;
    }

    public void onNoNextVideo() {
        playNext.setVisibility(GONE);
        isNoNextVideo = true;
    }

    public void fromOurGallery(boolean fromOurGallery) {
        isFromOurGallery = fromOurGallery;
    }

    public void hidePlayPauseBtnSets() {
        playPause.setVisibility(GONE);
        playNext.setVisibility(GONE);
        playPrevious.setVisibility(GONE);
    }

    /**
     * The next and previous buttons return only for gallery playback and only if onNoNextVideo or
     * onNoPrevVideo has not flagged them.
     */
    public void showPlayPauseBtnSets() {
        playPause.setVisibility(VISIBLE);
        if (isFromOurGallery) {
            if (!isNoNextVideo) playNext.setVisibility(VISIBLE);
            if (!isNoPrevVideo) playPrevious.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setHideControlsOnPlay(boolean hide) {
        mHideControlsOnPlay = hide;
    }

    @Override
    public void setAutoPlay(boolean autoplay) {
        mAutoPlay = autoplay;
    }

    @Override
    public void enableSwipeGestures() {
        mSwipeEnabled = true;
    }

    @Override
    public void enableSwipeGestures(Window window) {
        mSwipeEnabled = true;
        mWindow = window;
        try {
            WindowManager.LayoutParams mLayoutParams = mWindow.getAttributes();
            mLayoutParams.screenBrightness = sharedPref.getBrightness() / (float) maxBrightness;
            mWindow.setAttributes(mLayoutParams);
        } catch (Exception ignored) {
            // brightness is left unchanged if it can't be applied
        }
    }

    @Override
    public void disableSwipeGestures() {
        mSwipeEnabled = false;
    }

    @Override
    public void showToolbar() {
        mShowToolbar = true;
    }

    @Override
    public void hideToolbar() {
        mShowToolbar = false;
        hideToolbarWithAnimation();
    }

    @Override
    public void setInitialPosition(int position) {
        mInitialPosition = position;
    }

    /**
     * Returns early until a surface, a source and a player exist and the player is unprepared.
     * prepareAsync finishes in onPrepared, or in onError on failure. Setup errors go through
     * throwError, so they reach the callback.
     */
    private void prepare() {
        if (!mSurfaceAvailable || mSource == null || mPlayer == null || mIsPrepared)
            return;
        try {
            hideControls();
            mCallback.onPreparing(this);
            mPlayer.setSurface(mSurface);
            String scheme = mSource.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme))
                mPlayer.setDataSource(getContext(), mSource, headers);
            else mPlayer.setDataSource(getContext(), mSource, headers);
            mPlayer.prepareAsync();

            // The equalizer is re-applied only when it is enabled in preferences and the audio
            // session differs from the last one used.
            if (sharedPref.getEqualizerStatus() && mPlayer.getAudioSessionId() != sessionId) {
                sessionId = mPlayer.getAudioSessionId();
                EqualizerDialog.equalize(sessionId, getContext());
            }
        } catch (IOException e) {
            throwError(e);
        }
        // These run even when setDataSource threw. startVolume is the baseline for the next volume
        // swipe.
        maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        startVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Guarded by mSeeker because onDetachedFromWindow nulls the views. Disabled labels are dimmed
     * to 40 % opacity.
     */
    private void setControlsEnabled(boolean enabled) {
        if (mSeeker != null) {
            mSeeker.setEnabled(enabled);
            mLabelPosition.setEnabled(enabled);
            mLabelPosition.setAlpha(enabled ? 1f : 0.4f);
            mClickFrame.setEnabled(enabled);
        }
    }

    @Override
    public void showControls() {
        mCallback.onToggleControls(this, true);
        if (mControlsDisabled || isControlsShown()) return;
        if (mSeeker == null) return;

        mSeeker.setEnabled(true);
        showViews();

        mControlsFrame.animate().cancel();
        mControlsFrame.setAlpha(0f);
        mControlsFrame.setVisibility(VISIBLE);
        mControlsFrame.animate().alpha(1f).translationY(0).setListener(null).setInterpolator(new DecelerateInterpolator()).start();
        // subview showing animation start
        final View parent = (View) mSubView.getParent();
        parent.animate().cancel();
        parent.setTranslationY(mControlsFrame.getHeight());
        parent.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).start();
        // subview showing animation end

        if (mShowToolbar) {
            mToolbarFrame.setBackgroundResource(R.drawable.topbar_bg);
            mToolbarFrame.animate().cancel();
            mToolbarFrame.setAlpha(0f);
            mToolbarFrame.setVisibility(VISIBLE);
            mToolbarFrame.animate().alpha(1f).setListener(null).setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    @Override
    public void hideControls() {
        if (mControlsDisabled) return;
        if (!isControlsShown() || mSeeker == null || isFingerOnSeek)
            return;
        mCallback.onToggleControls(this, false);
        mSeeker.setEnabled(false);
        hideViews();

        mControlsFrame.animate().cancel();
        mControlsFrame.setAlpha(1f);
        mControlsFrame.setTranslationY(0);
        mControlsFrame.setVisibility(VISIBLE);
        mControlsFrame.animate()
                .alpha(0f)
                .translationY(mControlsFrame.getHeight())
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (mControlsFrame != null)
                            mControlsFrame.setVisibility(GONE);
                    }
                }).start();

        // subview hiding animation start
        final View parent = (View) mSubView.getParent();
        parent.animate().cancel();
        parent.animate()
                .translationY(mControlsFrame.getHeight())
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        parent.setTranslationY(0);
                    }
                }).start();
        // subview hiding animation end

        hideToolbarWithAnimation();
    }

    /**
     * Acts only while the toolbar is visible. It fades the toolbar out and marks it GONE when the
     * fade ends, unless the frame was nulled on detach.
     */
    private void hideToolbarWithAnimation() {
        if (mToolbarFrame.getVisibility() == VISIBLE) {
            mToolbarFrame.animate().cancel();
            mToolbarFrame.setAlpha(1f);
            mToolbarFrame.setVisibility(VISIBLE);
            mToolbarFrame.animate()
                    .alpha(0f).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mToolbarFrame != null)
                        mToolbarFrame.setVisibility(GONE);
                }
            }).start();
        }
    }

    @Override
    public boolean isControlsShown() {
        // Visibility is judged by alpha, not by visibility flags. Halfway through a fade the
        // answer flips, so a tap during a fade-in counts as hidden.
        return !mControlsDisabled && mControlsFrame != null && mControlsFrame.getAlpha() > 0.5f;
    }

    @Override
    public void toggleControls() {
        if (!mControlsDisabled) {
            if (isControlsShown()) {
                hideControls();
            } else if (nightSeekLayout.getVisibility() == VISIBLE)
                nightSeekLayout.setVisibility(GONE);
            else if (speedLyt.getVisibility() == VISIBLE)
                speedLyt.setVisibility(GONE);
            else {
                extendControlShow();
                showControls();
            }
        }
    }

    @Override
    public void setBottomProgressBarVisibility(boolean visible) {
        mBottomProgressBarVisibility = visible;
    }

    @Override
    public void setHideControlsDuration(int dur) {
        mHideControlsDuration = dur;
    }

    @Override
    public int getHideControlsDuration() {
        return mHideControlsDuration;
    }

    @Override
    public void enableControls() {
        mControlsDisabled = false;
        mClickFrame.setClickable(true);
        mClickFrame.setOnTouchListener(new ZoomOnTouchListeners());
    }

    @Override
    public void disableControls() {
        mControlsDisabled = true;
        mControlsFrame.setVisibility(GONE);
        hidePlayPauseBtnSets();
        mToolbarFrame.setVisibility(GONE);
        mClickFrame.setOnTouchListener(null);
        mClickFrame.setClickable(false);
    }

    @Override
    public boolean isPrepared() {
        return mPlayer != null && mIsPrepared;
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    @Override
    public int getCurrentPosition() {
        return mPlayer == null ? -1 : mPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mPlayer == null ? -1 : mPlayer.getDuration();
    }

    public float getSpeed() {
        return speedValue;
    }

    @Override
    public void start() {
        if (mPlayer != null) {
            playPause.setImageResource(R.drawable.ic_pause);
            mPlayer.start();
            mCallback.onStarted(this);
            if (mHandler == null) mHandler = new Handler();
            mHandler.post(mUpdateCounters);
        }
    }

    @Override
    public void seekTo(int pos) {
        if (mPlayer != null) {
            mPlayer.seekTo(pos);
        }
    }

    @Override
    public void setVolume(float left, float right) {
        if (mPlayer != null || mIsPrepared)
            mPlayer.setVolume(left, right);
    }

    @Override
    public void pause() {
        if (mPlayer != null || isPlaying()) {
            playPause.setImageResource(R.drawable.ic_play);
            mPlayer.pause();
            mCallback.onPaused(this);
            if (mHandler != null) {
                mHandler.removeCallbacks(hideControlsRunnable);
                mHandler.removeCallbacks(mUpdateCounters);
            }
        }
    }

    @Override
    public void stop() {
        if (mPlayer != null) {
            try {
                mPlayer.stop();
            } catch (Throwable ignored) {
            }
            if (mHandler != null) {
                mHandler.removeCallbacks(hideControlsRunnable);
                mHandler.removeCallbacks(mUpdateCounters);
                playPause.setImageResource(R.drawable.ic_play);
            }
        }
    }

    @Override
    public void reset() {
        if (mPlayer != null) {
            mIsPrepared = false;
            mPlayer.reset();
        }
    }

    @Override
    public void release() {
        mIsPrepared = false;
        if (mPlayer != null) {
            try {
                mPlayer.release();
            } catch (Throwable ignored) {
            }
            mPlayer = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateCounters);
            mHandler = null;
        }
    }

    @Override
    public void setCaptions(Uri source, CaptionsView.CMime type) {
        mSubView.setCaptionsSource(source, type);
    }

    @Override
    public void setCaptions(int res, CaptionsView.CMime type) {
        mSubView.setCaptionsSource(res, type);
    }

    @Override
    public void removeCaptions() {
        // Passing nulls for both the source and the type is how captions are cleared.
        setCaptions(null, null);
    }

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }

    @Override
    public void setButtonDrawable(int buttonId, Drawable drawable) {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mInitialTextureWidth = width;
        mInitialTextureHeight = height;
        mSurfaceAvailable = true;
        mSurface = new Surface(surfaceTexture);
        if (mIsPrepared) mPlayer.setSurface(mSurface);
        else prepare();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        mInitialTextureWidth = width;
        mInitialTextureHeight = height;
        hideControls();

        if (!isPlaying() && mIsPrepared) {
            mPlayer.setVolume(0.0F, 0.0F);
            mPlayer.start();
            mPlayer.pause();
            playPause.setImageResource(R.drawable.ic_play);
            mPlayer.setVolume(1.0F, 1.0F);
        }


        adjustAspectRatio(width, height, mPlayer.getVideoWidth(), mPlayer.getVideoHeight());
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        mSurfaceAvailable = false;
        mSurface = null;
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // A boosted volume left over from a swipe is ended and clamped to maxVolume before the
            // new video plays.
            if (finalVolume > maxVolume) {
                EqualizerDialog.EndLoudnessEnhancer();
                finalVolume = maxVolume;
            }
        }
        mPlayer.setOnVideoSizeChangedListener(this);
        sessionId = mPlayer.getAudioSessionId();
        mProgressBar.setVisibility(INVISIBLE);
        mIsPrepared = true;
        if (mCallback != null) mCallback.onPrepared(this);
        mLabelPosition.setText(Util.getDurationString(0, false));
        mLabelDuration.setText(Util.getDurationString(mediaPlayer.getDuration(), false));
        mSeeker.setProgress(0);
        mSeeker.setMax(mediaPlayer.getDuration());
        setControlsEnabled(true);
        if (mAutoPlay) {
            // The controls are shown, then hidden 500 ms later when hide-on-play is set and
            // controls are enabled.
            if (!mControlsDisabled && mHideControlsOnPlay)
                mHandler.postDelayed(hideControlsRunnable, 500);
            start();
            showControls();
            // The start position is used once and then cleared to -1, so later preparations start
            // from zero.
            if (mInitialPosition > 0) {
                seekTo(mInitialPosition);
                mInitialPosition = -1;
            }
        } else {
            mPlayer.start();
            mPlayer.pause();
        }
        try {
            // Applies the saved audio track index. A failure leaves the player's current track.
            mPlayer.selectTrack(sharedPref.getTrackIndex());
        } catch (Exception allExceptions) {
            // the saved track may not exist in this video
        }
        // Only the speed field and label go back to 1.00 here. The player's playback params are
        // not touched.
        speedValue = 1;
        speedTxt.setText(String.format("%.02f", speedValue) + " x");
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        if (mCallback != null)
            mCallback.onBuffering(percent);
        if (mSeeker != null) {
            if (percent == 100) mSeeker.setSecondaryProgress(0);
            else {
                int sec = (int) (mSeeker.getMax() * (percent / 100f));
                mSeeker.setSecondaryProgress(sec);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mSeeker.getProgress() == 50) return;
        if (mHandler != null) mHandler.removeCallbacks(mUpdateCounters);
        int dur = mSeeker.getMax();
        mSeeker.setProgress(dur);
        if (!mLoop) {
            if (sharedPref.getLoopValue() == 3 || playNext.getVisibility() == GONE)
                playPause.setImageResource(R.drawable.ic_play);
            if (!isONzooming)
                showControls();
        } else {
            start();
        }
        if (mCallback != null) {
            mCallback.onCompletion(this);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int w, int h) {
        adjustAspectRatio(mInitialTextureWidth, mInitialTextureHeight, w, h);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String errorTxt = "Preparation/playback error (" + what + "): ";
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                errorTxt += "Not valid for progressive playback";
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                errorTxt += "Server died";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                errorTxt += "Timed out";
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            default:
                errorTxt += "Unknown error";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                errorTxt += "Unsupported";
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                errorTxt += "I/O error";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                errorTxt += "Malformed";
                break;
        }
        if (what == -38) return false;
        throwError(new Exception(errorTxt));
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setKeepScreenOn(true);
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        // init MediaPlayer
        mHandler = new Handler();
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // init TextureView
        View textureLayout = mInflater.inflate(R.layout.include_surface, this, false);
        addView(textureLayout);
        mTextureView = textureLayout.findViewById(R.id.textureview);
        mTextureView.setSurfaceTextureListener(this);
        nightView = textureLayout.findViewById(R.id.night_view);
        // The night overlay's alpha comes straight from the saved night value.
        nightView.getBackground().setAlpha(sharedPref.getNightValue());
        // init progress circle
        mProgressFrame = mInflater.inflate(R.layout.include_progress, this, false);
        mProgressBar = mProgressFrame.findViewById(R.id.spin_kit);
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        mProgressBar.setColor(typedValue.data);

        setLoadingStyle(mLoadingStyle);
        mPositionTextView = mProgressFrame.findViewById(R.id.position_textview);
        mPositionTextView.setShadowLayer(3, 3, 3, Color.BLACK);

        mImageView = mProgressFrame.findViewById(R.id.action_image);
        actionLayout = mProgressFrame.findViewById(R.id.action_layout);
        addView(mProgressFrame);
        boostTitle = mProgressFrame.findViewById(R.id.boost_title);
        boostValue = mProgressFrame.findViewById(R.id.boost_text);
        // use FrameLayout icon to toggle controls visibility
        mClickFrame = new FrameLayout(getContext());
        addView(mClickFrame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((FrameLayout) mClickFrame).setForeground(Util.resolveDrawable(getContext(), R.attr.selectableItemBackground));

        // inflate custom layout containing playback controls
        mContainerView = mInflater.inflate(R.layout.container_view, this, false);
        LayoutParams mContainerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mContainerParams.addRule(RelativeLayout.CENTER_VERTICAL);
        mContainerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(mContainerView, mContainerParams);

        // retrieve references to controls
        snackBarLayout = mContainerView.findViewById(R.id.snack_bar_layout);
        restartBtn = snackBarLayout.findViewById(R.id.restart_btn);
        restartBtn.setOnClickListener(this);
        mControlsFrame = mContainerView.findViewById(R.id.seeek_controls);
        mSeeker = mControlsFrame.findViewById(R.id.seeker);
        mSeeker.setOnSeekBarChangeListener(this);
        mLabelPosition = mControlsFrame.findViewById(R.id.position);
        mLabelPosition.setText(Util.getDurationString(0, false));
        mLabelDuration = mControlsFrame.findViewById(R.id.duration);
        mLabelDuration.setText(Util.getDurationString(0, true));
        mLabelDuration.setOnClickListener(this);
        mToolbarFrame = mContainerView.findViewById(R.id.toolbar);
        mToolbar = mToolbarFrame.findViewById(R.id.toolbar);
        toolbarTitle = mToolbarFrame.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(mTitle);
        mToolbarFrame.setVisibility(mShowToolbar ? VISIBLE : GONE);
        playPause = mContainerView.findViewById(R.id.play_pause);
        playPause.setOnClickListener(this);
        playNext = mContainerView.findViewById(R.id.play_next);
        playNext.setOnClickListener(this);
        playPrevious = mContainerView.findViewById(R.id.play_prev);
        playPrevious.setOnClickListener(this);

        nightSeekLayout = mContainerView.findViewById(R.id.seek_wrapper);
        nightTxt = nightSeekLayout.findViewById(R.id.night_txt);
        nightSeek = nightSeekLayout.findViewById(R.id.night_seek);
        // The multiplier inverts the slider listener's mapping, since 0.9433962 × 106 ≈ 100. A
        // saved alpha of 103 gives (53 × 0.943) truncated to 49, shown as 49 %.
        nightSeek.setProgress((int) ((sharedPref.getNightValue() - 50) * 0.9433962f));
        nightTxt.setText(nightSeek.getProgress() + " %");
        // below to set seekbar color theme
        nightSeek.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(themeColor, PorterDuff.Mode.SRC_IN));
        nightSeek.getThumb().setColorFilter(new PorterDuffColorFilter(themeColor, PorterDuff.Mode.SRC_IN));
        nightSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Drawable background = nightView.getBackground();
                // Maps progress to overlay alpha with integer division: progress 50 gives 5300 /
                // 100 + 50 = 103. Progress 0 gives 50, so the overlay never fully clears.
                int value = (int) (progress * 106 / 100 + 50f);
                background.setAlpha(value);
                sharedPref.setNightValue(value);
                nightTxt.setText(nightSeek.getProgress() + " %");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        speedLyt = mContainerView.findViewById(R.id.spd_lyt);
        speedTxt = speedLyt.findViewById(R.id.spd_txt);
        spdIncrsBtn = speedLyt.findViewById(R.id.posi_btn);
        spdIncrsBtn.setOnClickListener(this);
        spdReduceBtn = speedLyt.findViewById(R.id.nega_btn);
        spdReduceBtn.setOnClickListener(this);
        capturedView = mContainerView.findViewById(R.id.captured_image);

        // horizScroll
        horizScroll = mContainerView.findViewById(R.id.scrollView);
        horizScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                extendControlShow();
                return false;
            }
        });

        aspectRatioBtn = horizScroll.findViewById(R.id.aspect_ratio);
        aspectRatioBtn.setOnClickListener(this);
        screenShotBtn = horizScroll.findViewById(R.id.screen_shot);
        screenShotBtn.setOnClickListener(this);
        audioOnlyBtn = horizScroll.findViewById(R.id.audio_only);
        audioOnlyBtn.setOnClickListener(this);
        videoFloatBtn = horizScroll.findViewById(R.id.video_float);
        videoFloatBtn.setOnClickListener(this);
        equalizeBtn = horizScroll.findViewById(R.id.equalizer);
        equalizeBtn.setOnClickListener(this);
        screenRotBtn = horizScroll.findViewById(R.id.screen_rotn);
        screenRotBtn.setOnClickListener(this);
        repeatBtn = horizScroll.findViewById(R.id.repeat);
        // Loop values: 1 is auto-play next (blue), 2 is repeat one (on, and sets mLoop), and 3 is
        // repeat off.
        if (sharedPref.getLoopValue() == 1) repeatBtn.setBackgroundResource(R.drawable.circ_bg_blue);
        else if (sharedPref.getLoopValue() == 2) {
            mLoop = true;
            repeatBtn.setBackgroundResource(R.drawable.circ_bg_on);
        } else repeatBtn.setBackgroundResource(R.drawable.circ_bg_off);
        repeatBtn.setOnClickListener(this);
        nightModeBtn = horizScroll.findViewById(R.id.night_mode_toggler);
        nightModeBtn.setOnClickListener(this);

        // init Subtitle View
        View subTitleLayout = mInflater.inflate(R.layout.include_subtitle, this, false);
        LayoutParams subParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        subParams.addRule(ABOVE, R.id.include_relativelayout);
        subParams.alignWithParent = true;
        mSubView = subTitleLayout.findViewById(R.id.subs_box);
        mSubView.setPlayer(mPlayer);
        mSubView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSubViewTextSize);
        mSubView.setTextColor(mSubViewTextColor);
        addView(subTitleLayout, subParams);

        if (mControlsDisabled) {
            disableControls();
        } else {
            enableControls();
        }
        setBottomProgressBarVisibility(mBottomProgressBarVisibility);
        setControlsEnabled(false);
        // Posted by slideUp 2 s after the restart bar appears, so the bar leaves on its own unless
        // a tap or a restart removes it first.
        snackBarRunnable = new Runnable() {
            @Override
            public void run() {
                slideDown();
            }
        };
        // reveals the extra buttons one by one, ordered by the hand holding the device
        expandStyle2 = new Runnable() {
            @Override
            public void run() {
                // Each step reveals one button and posts the next 30 ms later. A left hold reveals
                // screenshot, audio-only, float, equalizer, rotation, repeat; a right hold reveals
                // them in reverse. The last step scrolls the row to its anchor button and resets
                // the counter to 0.
                if (expandCount == 0) {
                    if (isLeftHandHold) screenShotBtn.setVisibility(VISIBLE);
                    else repeatBtn.setVisibility(VISIBLE);
                    expandCount++;
                    style2toggler.postDelayed(expandStyle2, 30);
                } else if (expandCount == 1) {
                    if (isLeftHandHold) audioOnlyBtn.setVisibility(VISIBLE);
                    else screenRotBtn.setVisibility(VISIBLE);
                    expandCount++;
                    style2toggler.postDelayed(expandStyle2, 30);
                } else if (expandCount == 2) {
                    if (isLeftHandHold) videoFloatBtn.setVisibility(VISIBLE);
                    else {
                        equalizeBtn.setBackgroundResource(!sharedPref.getEqualizerStatus() ? R.drawable.circ_bg_off : R.drawable.circ_bg_on);
                        equalizeBtn.setVisibility(VISIBLE);
                    }
                    expandCount++;
                    style2toggler.postDelayed(expandStyle2, 30);
                } else if (expandCount == 3) {
                    if (isLeftHandHold) {
                        equalizeBtn.setBackgroundResource(!sharedPref.getEqualizerStatus() ? R.drawable.circ_bg_off : R.drawable.circ_bg_on);
                        equalizeBtn.setVisibility(VISIBLE);
                    } else videoFloatBtn.setVisibility(VISIBLE);
                    expandCount++;
                    style2toggler.postDelayed(expandStyle2, 30);
                } else if (expandCount == 4) {
                    if (isLeftHandHold) screenRotBtn.setVisibility(VISIBLE);
                    else audioOnlyBtn.setVisibility(VISIBLE);
                    expandCount++;
                    style2toggler.postDelayed(expandStyle2, 30);
                } else if (expandCount == 5) {
                    if (isLeftHandHold) {
                        repeatBtn.setVisibility(VISIBLE);
                        horizScroll.requestChildFocus(aspectRatioBtn, aspectRatioBtn);
                    } else {
                        screenShotBtn.setVisibility(VISIBLE);
                        horizScroll.requestChildFocus(nightModeBtn, nightModeBtn);
                    }
                    isStyle2Expanded = true;
                    expandCount = 0;
                }
            }
        };
        // initial preparation
        prepare();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.duration) {
            extendControlShow();
            mShowTotalDuration = !mShowTotalDuration;
        } else if (view.getId() == R.id.position) {

        } else if (view.getId() == R.id.play_pause) {
            extendControlShow();
            if (mPlayer.isPlaying()) {
                mCallback.onPauseBtnClick(this, true);
                pause();
            } else start();
        } else if (view.getId() == R.id.play_next) {
            extendControlShow();
            onNxtClick();
            mCallback.onPlayNextClick(this);
        } else if (view.getId() == R.id.play_prev) {
            extendControlShow();
            // Moving to another video resets the saved audio track to index 1, re-enables the next
            // button and rebuilds the fit in default Fill mode.
            sharedPref.setTrackIndex(1);
            mCallback.onPlayPrevClick(this);
            playNext.setVisibility(VISIBLE);
            isNoNextVideo = false;
            isZoomedView = false;
            aspectRatioNumber = 0;
            adjustAspectRatio(mInitialTextureWidth, mInitialTextureHeight, mPlayer.getVideoWidth(), mPlayer.getVideoHeight());
        } else if (view.getId() == R.id.repeat) {
            extendControlShow();
            // Cycles the saved loop value 1 → 2 → 3 → 1 and updates mLoop, the button background
            // and a toast to match.
            sharedPref.setLoopValue(sharedPref.getLoopValue() == 3 ? 1 : sharedPref.getLoopValue() + 1);
            if (sharedPref.getLoopValue() == 1) {
                mLoop = false;
                repeatBtn.setBackgroundResource(R.drawable.circ_bg_blue);
                Toast.makeText(context, "Auto Play Next", Toast.LENGTH_SHORT).show();
            } else if (sharedPref.getLoopValue() == 2) {
                mLoop = true;
                repeatBtn.setBackgroundResource(R.drawable.circ_bg_on);
                Toast.makeText(context, "Repeat ON", Toast.LENGTH_SHORT).show();
            } else {
                mLoop = false;
                repeatBtn.setBackgroundResource(R.drawable.circ_bg_off);
                Toast.makeText(context, "Repeat OFF", Toast.LENGTH_SHORT).show();
            }
        } else if (view.getId() == R.id.aspect_ratio) {
            extendControlShow();
            isZoomedView = false;
            isAspectChanged = true;
            // Cycles modes 0 to 5 and wraps back to 0. isAspectChanged makes adjustAspectRatio
            // flash the mode name for 2 s.
            aspectRatioNumber++;
            if (aspectRatioNumber == 6)
                aspectRatioNumber = 0;
            adjustAspectRatio(mInitialTextureWidth, mInitialTextureHeight, mPlayer.getVideoWidth(), mPlayer.getVideoHeight());
        } else if (view.getId() == R.id.video_float) {
            mCallback.onVFloatBtnClick(this, true);
        } else if (view.getId() == R.id.screen_shot) {
            extendControlShow();
            Toast.makeText(getContext(), saveScreenshot(mTextureView) ? "Screenshot taken" : "Failed to Save!!", Toast.LENGTH_SHORT).show();
        } else if (view.getId() == R.id.audio_only) {
            mCallback.onAudioOnlyBtnClick(this, true);
        } else if (view.getId() == R.id.equalizer) {
            if (mPlayer != null) {
                sessionId = mPlayer.getAudioSessionId();
                // The last argument tells the dialog whether a swipe has boosted volume past the
                // stream maximum.
                EqualizerDialog.showDialog(sessionId, getContext(), finalVolume > maxVolume);
            }
        } else if (view.getId() == R.id.screen_rotn) {
            extendControlShow();
            isZoomedView = false;
            isRotationLocked = !isRotationLocked;
            if (isRotationLocked) {
                screenRotBtn.setBackgroundResource(R.drawable.circ_bg_on);
                mCallback.onRotLockBtnClick(this, true);
            } else {
                screenRotBtn.setBackgroundResource(R.drawable.circ_bg_off);
                mCallback.onRotLockBtnClick(this, false);
            }
            Toast.makeText(context, isRotationLocked ? "AutoRotation OFF" : "AutoRotation ON", Toast.LENGTH_SHORT).show();
        } else if (view.getId() == R.id.night_mode_toggler) {
            extendControlShow();
            // The first tap only expands the extra button row. Later taps toggle night mode until
            // hideViews collapses the row again. Turning night mode on hides the controls and
            // opens the night slider.
            if (!isStyle2Expanded) {
                isStyle2Expanded = true;
                style2toggler.postDelayed(expandStyle2, 0);
                nightModeBtn.setImageResource(R.drawable.night_mode_on);
                nightModeBtn.setBackgroundResource(!isNightMdON ? R.drawable.circ_bg_off : R.drawable.circ_bg_on);
            } else {
                isNightMdON = !isNightMdON;
                if (!isNightMdON) {
                    nightModeBtn.setBackgroundResource(R.drawable.circ_bg_off);
                    nightView.setVisibility(GONE);
                } else {
                    hideControls();
                    nightModeBtn.setBackgroundResource(R.drawable.circ_bg_on);
                    nightView.setVisibility(VISIBLE);
                    nightSeekLayout.setVisibility(VISIBLE);
                }
                Toast.makeText(context, isNightMdON ? "Night Mode ON" : "Night Mode OFF", Toast.LENGTH_SHORT).show();
            }
        } else if (view.getId() == R.id.restart_btn) {
            // Removing pending snack-bar posts stops the auto slideDown from running a second time
            // after this manual one.
            snackBarHandler.removeCallbacksAndMessages(null);
            seekTo(0);
            slideDown();
            Toast.makeText(context, "Video Restarted", Toast.LENGTH_SHORT).show();
        } else if (view.getId() == R.id.posi_btn) {
            // Steps of 0.05 keep the speed between 0.25 and 2.00. The check comes before the step,
            // so from 1.95 one tap reaches 2.00 and the next does nothing.
            if (speedValue < 2f) {
                speedValue = getProperFloatValue(speedValue + .05f);
                changeVideoPlayBack(speedValue);
            }
        } else if (view.getId() == R.id.nega_btn) {
            if (speedValue > .25) {
                speedValue = getProperFloatValue(speedValue - .05f);
                changeVideoPlayBack(speedValue);
            }
        }
    }

    public void slideUp() {
        // Slides the restart bar up from its own height over 500 ms. setFillAfter keeps it in
        // place after the animation, and it slides down after 2 s.
        snackBarHandler.removeCallbacksAndMessages(null);
        snackBarLayout.setVisibility(VISIBLE);
        restartBtn.setVisibility(VISIBLE);
        TranslateAnimation mTranslateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, snackBarLayout.getHeight(), Animation.ABSOLUTE, 0);
        mTranslateAnimation.setDuration(500);
        mTranslateAnimation.setFillAfter(true);
        snackBarLayout.startAnimation(mTranslateAnimation);
        snackBarHandler.postDelayed(snackBarRunnable, 2000);
    }

    public void slideDown() {
        // Only the restart button is set GONE. The bar layout stays visible and rests off its
        // place because of setFillAfter.
        TranslateAnimation mTranslateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, snackBarLayout.getHeight());
        mTranslateAnimation.setDuration(500);
        mTranslateAnimation.setFillAfter(true);
        snackBarLayout.startAnimation(mTranslateAnimation);
        restartBtn.setVisibility(GONE);
    }

    public void hideViews() {
        // Resetting isStyle2Expanded means the next tap on the night toggler expands the row again
        // instead of toggling night mode.
        hidePlayPauseBtnSets();
        isStyle2Expanded = false;
        horizScroll.setVisibility(GONE);
        screenShotBtn.setVisibility(GONE);
        audioOnlyBtn.setVisibility(GONE);
        videoFloatBtn.setVisibility(GONE);
        equalizeBtn.setVisibility(GONE);
        screenRotBtn.setVisibility(GONE);
        repeatBtn.setVisibility(GONE);
    }

    public void showViews() {
        showPlayPauseBtnSets();
        // While the row is collapsed, the toggler shows the expand icon; after expansion it shows
        // the night-mode icon.
        nightModeBtn.setImageResource(R.drawable.switch_position);
        horizScroll.setVisibility(VISIBLE);
    }

    /**
     * Anchors the button row to the side of the hand that tapped, above the seek controls. The -16
     * bottom margin is in pixels and pulls the row down onto the controls.
     */
    public void positionButtonRow() {
        RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int linearPos = (isLeftHandHold ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT);
        linearLayoutParams.addRule(linearPos);
        linearLayoutParams.addRule(RelativeLayout.ABOVE, R.id.seeek_controls);
        linearLayoutParams.setMargins(0, 0, 0, -16);
        horizScroll.setLayoutParams(linearLayoutParams);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            seekTo(progress);
            mPositionTextView.setText(Util.getDurationString(progress, false));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isFingerOnSeek = true;
        mWasPlaying = isPlaying();
        if (mWasPlaying) mPlayer.pause();
        hidePlayPauseBtnSets();
        actionLayout.setVisibility(VISIBLE);
        mPositionTextView.setVisibility(VISIBLE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isFingerOnSeek = false;
        if (mWasPlaying) mPlayer.start();
        else showPlayPauseBtnSets();

        actionLayout.setVisibility(GONE);
        mPositionTextView.setVisibility(GONE);
        extendControlShow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
        mSeeker = null;
        mLabelPosition = null;
        mLabelDuration = null;
        mControlsFrame = null;
        mClickFrame = null;
        mProgressFrame = null;
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateCounters);
            mHandler = null;
        }
    }

    private static void LOG(String message, Object... args) {
        if (args != null && args.length > 0)
            message = String.format(message, args);
    }

    private void adjustAspectRatio(int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
        // While isZoomedView is set, the fit is not rebuilt: the last pan step is post-translated
        // onto the current matrix, keeping the zoom.
        if (isZoomedView) {
            // to handle Horizontal and vertical pan while the video is zoomed
            matrix.postTranslate(zoomXoff, zoomYoff);
            mTextureView.setTransform(matrix);
            return;
        }

        // Mode 0 is Fill and mode 1 is Default; both use the video's own height/width. Modes 2 to
        // 5 force 16:9, 2:1, 19:9 or 5:3, turned to match portrait or landscape video. Any other
        // number resets to 0.
        double aspectRatio = (double) videoHeight / videoWidth;
        String modeLabel = "  Fill  ";
        if (aspectRatioNumber == 1) {
            aspectRatio = (double) videoHeight / (double) videoWidth;
            modeLabel = "Default";
        } else if (aspectRatioNumber == 2) {
            aspectRatio = videoHeight > videoWidth ? (double) 16 / (double) 9 : (double) 9 / (double) 16;
            modeLabel = " 16 : 9 ";
        } else if (aspectRatioNumber == 3) {
            aspectRatio = videoHeight > videoWidth ? (double) 2 / (double) 1 : (double) 1 / (double) 2;
            modeLabel = " 18 : 9 ";
        } else if (aspectRatioNumber == 4) {
            aspectRatio = videoHeight > videoWidth ? (double) 19 / (double) 9 : (double) 9 / (double) 19;
            modeLabel = " 19 : 9 ";
        } else if (aspectRatioNumber == 5) {
            aspectRatio = videoHeight > videoWidth ? (double) 5 / (double) 3 : (double) 3 / (double) 5;
            modeLabel = " 5 : 3 ";
        } else {
            aspectRatio = (double) videoHeight / (double) videoWidth;
            aspectRatioNumber = 0;
        }

        // A mode change from the button shows the mode name in the overlay for 2 s and hides the
        // play buttons meanwhile.
        if (isAspectChanged) {
            mPositionTextView.setText(modeLabel);
            actionLayout.setVisibility(VISIBLE);
            mPositionTextView.setVisibility(VISIBLE);
            hidePlayPauseBtnSets();
            mHandler.removeCallbacks(hideAspTxtRunnable);
            mHandler.postDelayed(hideAspTxtRunnable, 2000);
            isAspectChanged = false;
        }

        // to handle reset of auto rotation during zoom
        if (isRotationLocked && !isONzooming) {
            mCallback.onRotLockBtnClick(this, false);
            isRotationLocked = false;
            screenRotBtn.setBackgroundResource(R.drawable.circ_bg_off);
        }

        isLandScape = viewWidth > viewHeight;

        int newWidth, newHeight;
        // Fill matches the side that the video's orientation shares with the view and may crop;
        // other modes letterbox. For a 1080x1920 view and 1080x1440 video, Fill gives 1440x1920
        // with xoff -180, while Default gives 1080x1440 with yoff 240.
        if (!isLandScape) {
            if ((aspectRatioNumber == 0) && (videoHeight > videoWidth)) {
                newHeight = viewHeight;
                newWidth = (int) (newHeight / aspectRatio);
            } else {
                newWidth = viewWidth;
                newHeight = (int) (newWidth * aspectRatio);
            }
        } else {
            if ((aspectRatioNumber == 0) && (videoWidth > videoHeight)) {
                newWidth = viewWidth;
                newHeight = (int) (newWidth * aspectRatio);
            } else {
                newHeight = viewHeight;
                newWidth = (int) (newHeight / aspectRatio);
            }
        }

        // Offsets center the fitted frame; a negative offset means Fill is cropping that axis.
        xoff = (viewWidth - newWidth) / 2;
        yoff = (viewHeight - newHeight) / 2;
        origWidth = newWidth;
        origHeight = newHeight;
        saveScale = 1f;
        // setScale replaces all matrix values, so any earlier zoom or pan is discarded. Scale is
        // relative to view size because TextureView first stretches the content to the full view.
        mTextureView.getTransform(matrix);
        matrix.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
        matrix.postTranslate(xoff, yoff);
        mTextureView.setTransform(matrix);
        mCallback.onZoom(VideoPlayer.this, false);

        // size of the floating video view
        float viewFloatWidth, viewFloatHeight;
        // The floating size uses the current mode's ratio. A landscape video takes the shorter
        // view side as width, so a 1920x1080 view with 16:9 gives 1080x607.5. A portrait video
        // gets 3/5 of that side, so width 1080 at ratio 1.778 gives 648x1152.
        if (videoWidth > (videoHeight)) {
            if (viewWidth > viewHeight) {
                viewFloatWidth = viewHeight;
                viewFloatHeight = (float) (viewHeight * aspectRatio);
            } else {
                viewFloatWidth = viewWidth;
                viewFloatHeight = (float) (viewWidth * aspectRatio);
            }
        } else {
            if (viewWidth > viewHeight) {
                viewFloatWidth = viewHeight * ((float) 3 / 5);
                viewFloatHeight = (float) (viewHeight * aspectRatio * ((float) 3 / 5));
            } else {
                viewFloatWidth = viewWidth * ((float) 3 / 5);
                viewFloatHeight = (float) (viewWidth * aspectRatio * ((float) 3 / 5));
            }
        }
        // lets the video activity size the floating video and its views
        mCallback.videoSize(this, viewFloatWidth, viewFloatHeight, viewWidth, viewHeight, videoWidth);
    }

    private void throwError(Exception e) {
        // Without a callback the error is rethrown unchecked; otherwise the callback decides what
        // happens.
        if (mCallback == null) throw new RuntimeException(e);
        else mCallback.onError(this, e);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ButtonType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface LoadingStyle {
    }


    @Override
    public void setLoop(boolean loop) {
        mLoop = loop;
    }

    @Override
    public void setLoadingStyle(int loadingStyle) {
        Sprite sprite;
        switch (loadingStyle) {
            case DOUBLE_BOUNCE:
                sprite = new DoubleBounce();
                break;
            case ROTATING_PLANE:
                sprite = new RotatingPlane();
                break;
            case WAVE:
                sprite = new Wave();
                break;
            case WANDERING_CUBES:
                sprite = new WanderingCubes();
                break;
            case PULSE:
                sprite = new Pulse();
                break;
            case CHASING_DOTS:
                sprite = new ChasingDots();
                break;
            case THREE_BOUNCE:
                sprite = new ThreeBounce();
                break;
            case CIRCLE:
                sprite = new Circle();
                break;
            case CUBE_GRID:
                sprite = new CubeGrid();
                break;
            case FADING_CIRCLE:
                sprite = new FadingCircle();
                break;
            case ROTATING_CIRCLE:
                sprite = new RotatingCircle();
                break;
            default:
                sprite = new ThreeBounce();
        }
        mProgressBar.setIndeterminateDrawable(sprite);
    }

    public boolean saveScreenshot(TextureView textureView) {
        // Names the file by the current second, so two shots taken within one second write to the
        // same path.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String currentTime = sdf.format(System.currentTimeMillis());
        Bitmap bitmap = textureView.getBitmap();
        String mPath = Environment.getExternalStorageDirectory().toString() + "/OsmShots/";
        File file = new File(mPath);
        if (!file.exists())
            file.mkdirs();   //Create directory if doesn't exist
        mPath = mPath + currentTime + ".jpg";
        file = new File(mPath);
        OutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
            // The grabbed frame has the view's size and is rescaled to the video's own resolution
            // before JPEG encoding at quality 100.
            bitmap = Bitmap.createScaledBitmap(bitmap, mPlayer.getVideoWidth(), mPlayer.getVideoHeight(), false);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            // The new file is handed to the media scanner: by broadcast on KitKat and later, and
            // through MediaScannerConnection before that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + mPath)));
            else {
                MediaScannerConnection.scanFile(getContext(), new String[]{file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            }
            // A preview sized to the texture runs the shrink_fade animation and is hidden after
            // 500 ms.
            capturedView.getLayoutParams().height = mInitialTextureHeight;
            capturedView.getLayoutParams().width = mInitialTextureWidth;
            capturedView.setImageBitmap(bitmap);
            capturedView.setVisibility(VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    capturedView.setVisibility(GONE);
                }
            }, 500);
            Animation shrinkAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shrink_fade);
            capturedView.startAnimation(shrinkAnimation);
        } catch (Exception e) {
            // Any failure closes the stream if it was opened and reports false, which the caller
            // shows as "Failed to Save!!".
            try {
                if (fOut != null) fOut.close();
            } catch (IOException ignored) {
            }
            return false;
        }
        return true;
    }

    public void setAudioTrack() {
        // Playback pauses while the dialog is open. Either a choice or a dismissal cancels the
        // dialog, and the cancel listener restarts playback.
        mPlayer.pause();
        MediaPlayer.TrackInfo[] trackInfo = mPlayer.getTrackInfo();
        this.audioTrackLabels.clear();
        // Labels use the track's index among all tracks, and audioTracks keeps that index for each
        // row. The dialog's checked row is the row of the saved index.
        final List<Integer> audioTracks = new ArrayList<>();
        for (int i = 0; i < trackInfo.length; i++)
            if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                this.audioTrackLabels.add("Audio Track #" + i + " (" + trackInfo[i].getLanguage() + ")");
                audioTracks.add(i);
            }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Set audio track");
        // The checked row comes from the saved index. With tracks [video, audio, audio],
        // audioTracks is [1, 2] and a saved 2 checks row 1. A saved index that is not an audio
        // track gives -1, so no row is checked.
        builder.setSingleChoiceItems(this.audioTrackLabels.toArray(new String[this.audioTrackLabels.size()]), audioTracks.indexOf(this.sharedPref.getTrackIndex()), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The track of row "which" is selected and its index saved, matching the
                    // checked row above.
                    VideoPlayer.this.mPlayer.selectTrack(audioTracks.get(which));
                } catch (Exception ignored) {
                }
                sharedPref.setTrackIndex(audioTracks.get(which));
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                start();
            }
        });
        alert.show();
    }

    public void showSpeedLyt() {
        // Controls are hidden first, so the next tap closes the speed panel through
        // toggleControls.
        hideControls();
        speedLyt.setVisibility(VISIBLE);
    }

    public void onNxtClick() {
        // Like the previous button, this resets the saved track to index 1, re-enables the
        // previous button and refits in Fill mode for the new video.
        sharedPref.setTrackIndex(1);
        playPrevious.setVisibility(VISIBLE);
        isNoPrevVideo = false;
        isZoomedView = false;
        aspectRatioNumber = 0;
        adjustAspectRatio(mInitialTextureWidth, mInitialTextureHeight, mPlayer.getVideoWidth(), mPlayer.getVideoHeight());
    }

    // rounds to two decimals
    private float getProperFloatValue(float value) {
        // Adding 0.005 before truncating absorbs float drift. 1.0 + 0.05 gives about 1.0499999;
        // plus 0.005 and times 100 gives 105.49, truncated to 105, so the result is 1.05.
        float hundredths = (int) ((value + 0.005f) * 100f);
        return hundredths / 100;
    }

    /**
     * Pinch handling. It works on the shared matrix and saveScale and keeps the zoomed frame from
     * drifting off-screen as it shrinks.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mode = ZOOM;
            if (isControlsShown()) {

                singleClickHandler.removeCallbacksAndMessages(null);
                hideControls();
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is trimmed so saveScale lands exactly on a bound. From 4.5 with factor
            // 1.2, 5.4 is capped at 5 and the factor becomes 5 / 4.5 ≈ 1.111.
            float mScaleFactor = detector.getScaleFactor();
            float origScale = saveScale;
            saveScale *= mScaleFactor;
            if (saveScale > maxScale) {
                saveScale = maxScale;
                mScaleFactor = maxScale / origScale;
            } else if (saveScale < minScale) {
                saveScale = minScale;
                mScaleFactor = minScale / origScale;
            }
            // Shows the zoom as a percentage of the range: saveScale 3 gives (3 - 1) × 100 / 4 =
            // 50 %. The overlay opens only on the first scale after showZoomText resets nTimes.
            mPositionTextView.setText(Math.round((saveScale - 1) * 100 / (maxScale - 1)) + " %");
            if (nTimes == 0) {
                nTimes++;
                actionLayout.setVisibility(VISIBLE);
                mPositionTextView.setVisibility(VISIBLE);
            }

            // scaleWidth and scaleHeight were set by the touch listener on the previous move
            // event, so these pan limits trail the current scale by one step.
            right = scaleWidth - getWidth();
            bottom = scaleHeight - getHeight();
            // While either zoomed side still fits inside the view, scaling is centered on the
            // view. When shrinking, translation is pulled back within bounds on one axis only.
            if (origWidth * saveScale <= getWidth() || origHeight * saveScale <= getHeight()) {
                matrix.postScale(mScaleFactor, mScaleFactor, getWidth() / 2, getHeight() / 2);
                if (mScaleFactor < 1) {
                    matrix.getValues(matrixValues);
                    float x = matrixValues[Matrix.MTRANS_X];
                    float y = matrixValues[Matrix.MTRANS_Y];
                    if (Math.round(origWidth * saveScale) < getWidth()) {
                        if (y < -bottom)
                            matrix.postTranslate(0, -(y + bottom));
                        else if (y > 0)
                            matrix.postTranslate(0, -y);
                    } else {
                        if (x < -right)
                            matrix.postTranslate(-(x + right), 0);
                        else if (x > 0)
                            matrix.postTranslate(-x, 0);
                    }
                }
            } else {
                // Once both sides overflow the view, scaling follows the pinch focus. When
                // shrinking, both axes are clamped so no gap opens at an edge.
                matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
                if (mScaleFactor < 1) {
                    matrix.getValues(matrixValues);
                    float x = matrixValues[Matrix.MTRANS_X];
                    float y = matrixValues[Matrix.MTRANS_Y];
                    if (x < -right)
                        matrix.postTranslate(-(x + right), 0);
                    else if (x > 0)
                        matrix.postTranslate(-x, 0);
                    if (y < -bottom)
                        matrix.postTranslate(0, -(y + bottom));
                    else if (y > 0)
                        matrix.postTranslate(0, -y);
                }
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }
    }

    /**
     * The touch handler for the click frame. It feeds the scale detector, then classifies the
     * gesture from the finger path, and at the end applies the shared matrix to the texture.
     */
    private class ZoomOnTouchListeners implements OnTouchListener {

        public ZoomOnTouchListeners() {
            // The value buffer and detector live in the outer class, so each enableControls call
            // replaces them.
            matrixValues = new float[9];
            mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The detector runs first, so onScale has already updated saveScale before the
            // ACTION_MOVE code below reads it.
            mScaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Records where and when the touch began. Tap timing, tap side, hand detection
                    // and gesture thresholds all measure from here.
                    touchDownTime = System.currentTimeMillis();
                    initialX = event.getX();
                    initialY = event.getY();
                    initialGesture = 0;
                    last.set(initialX, initialY);
                    start.set(last);
                    mode = DRAG;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger switches to ZOOM mode, and the ACTION_MOVE code below then
                    // treats moves as zoom or pan.
                    last.set(event.getX(), event.getY());
                    start.set(last);
                    showZoomText();
                    mode = ZOOM;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A gesture is chosen once the finger moves more than 100 px from the
                    // touch-down point. X is tested first, so a diagonal past 100 px on both axes
                    // becomes a seek swipe.
                    if (mode != ZOOM && !isONzooming) {
                        float deltaX = initialGesture == 0 ? event.getX() - initialX : event.getX() - decidedX;
                        float deltaY = initialGesture == 0 ? event.getY() - initialY : event.getY() - decidedY;
                        if (initialGesture == 0 && Math.abs(deltaX) > 100) {
                            hideControls();
                            initialGesture = 1;
                            decidedX = event.getX();
                            decidedY = event.getY();
                            direction = deltaX > 0 ? RIGHT : LEFT;
                            onBeforeMove();
                        } else if (initialGesture == 0 && Math.abs(deltaY) > 100) {
                            hideControls();
                            initialGesture = 2;
                            decidedX = event.getX();
                            decidedY = event.getY();
                            direction = deltaY > 0 ? DOWN : UP;
                            onBeforeMove();
                        }

                        // After the decision, deltas are measured from the point where it was
                        // made, so the first 100 px never count toward the seek or level change.
                        if (initialGesture == 1) {
                            if (deltaX > 0) {
                                direction = RIGHT;
                                diff = deltaX;
                            } else {
                                direction = LEFT;
                                diff = -deltaX;
                            }
                            onMove();
                        } else if (initialGesture == 2) {
                            if (deltaY > 0) {
                                direction = DOWN;
                                diff = deltaY;
                            } else {
                                direction = UP;
                                diff = -deltaY;
                            }
                            onMove();
                        }
                    }
                    // panning of the zoomed video
                    else {
                        // Any move during a pinch, or after one, sets isONzooming. Only onZooming
                        // resets it, so a single finger then pans instead of swiping.
                        isONzooming = true;
                        scaleWidth = Math.round(origWidth * saveScale);
                        scaleHeight = Math.round(origHeight * saveScale);
                        if (mode != ZOOM) {
                            matrix.getValues(matrixValues);
                            float x = matrixValues[Matrix.MTRANS_X];
                            float y = matrixValues[Matrix.MTRANS_Y];
                            PointF curr = new PointF(event.getX(), event.getY());
                            float deltaX = curr.x - last.x;
                            float deltaY = curr.y - last.y;
                            boolean moveX = false, moveY = false;
                            // Panning is allowed only along axes where the zoomed video overflows
                            // the view. If neither axis overflows, the raw step is applied without
                            // clamping.
                            if (scaleWidth >= getWidth()) {
                                if (scaleHeight < getHeight())
                                    deltaY = 0;
                                else
                                    moveY = true;
                                moveX = true;
                            } else if (scaleHeight >= getHeight()) {
                                deltaX = 0;
                                moveY = true;
                            }
                            // Translation is kept within [-extent, 0] on each axis. With right 400
                            // and x at -350, a -100 drag is cut to -50, leaving x at -400.
                            if (moveY) {
                                if (deltaY + y > 0)
                                    deltaY = -y;
                                else if (deltaY + y < -bottom)
                                    deltaY = -(y + bottom);
                            }
                            if (moveX) {
                                if (deltaX + x > 0)
                                    deltaX = -x;
                                else if (deltaX + x < -right)
                                    deltaX = -(x + right);
                            }
                            // The last pan step is kept so adjustAspectRatio can apply it to the
                            // matrix through the onZooming(false) path.
                            zoomXoff = deltaX;
                            zoomYoff = deltaY;
                            matrix.postTranslate(deltaX, deltaY);
                            last.set(curr.x, curr.y);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A touch shorter than 150 ms with no gesture and no zoom counts as a tap.
                    mode = NONE;
                    if (initialGesture == 0 && !isONzooming && System.currentTimeMillis() - touchDownTime < 150)
                        performClick();
                        // a zoomed video locks auto rotation
                    else if (initialGesture == 0 && isONzooming) {
                        mCallback.onZoom(VideoPlayer.this, true);
                        isRotationLocked = true;
                        mCallback.onRotLockBtnClick(VideoPlayer.this, true);
                        screenRotBtn.setBackgroundResource(R.drawable.circ_bg_on);
                    }
                    else if (initialGesture > 0)
                        onAfterMove(); // finishes a swipe gesture
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting one finger of a pinch hides the zoom percentage overlay.
                    actionLayout.setVisibility(GONE);
                    mPositionTextView.setVisibility(GONE);
                    break;
            }
            // Every event re-applies the matrix, so changes from onScale and panning appear at
            // once.
            mTextureView.setTransform(matrix);
            mTextureView.invalidate();
            return true;
        }

        public void showZoomText() {
            // Clearing nTimes lets the next onScale open the percentage overlay.
            if (isControlsShown())
                hideControls();
            nTimes = 0;
        }

        public void performClick() {
            // A tap at least 250 ms after the previous one waits 250 ms as a possible single tap.
            // A tap sooner than that cancels the waiting one and acts as a double tap.
            if ((System.currentTimeMillis() - clickTime) >= 250) {
                clickTime = System.currentTimeMillis();
                singleClickRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (restartBtn.getVisibility() == VISIBLE) {
                            snackBarHandler.removeCallbacksAndMessages(null);
                            slideDown();
                        }
                        toggleControls();
                        // The hand is judged from the tap's side: x below half the width means a
                        // left-hand hold, and the button row moves to that side.
                        isLeftHandHold = !(initialX >= (mInitialTextureWidth / 2));
                        positionButtonRow();
                    }
                };
                singleClickHandler.postDelayed(singleClickRunnable, 250);
            // below double click action method
            } else {
                clickTime = System.currentTimeMillis();
                singleClickHandler.removeCallbacksAndMessages(null);
                // Double-tap zones are thirds of the width. On a 1080 px view, x ≤ 360 reports a
                // left double click, x ≥ 720 a right one, and the middle toggles play and pause
                // and then shows the controls.
                if (initialX <= mInitialTextureWidth / 3)
                    mCallback.onDoubleClick(false);
                else if (initialX < mInitialTextureWidth * 2 / 3) {
                    if (isPlaying()){
                            pause();
                            Toast.makeText(context, "Video Paused", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        extendControlShow();
                        start();
                    }
                    showControls();
                } else
                    mCallback.onDoubleClick(true);
            }
        }

        public void onBeforeMove() {
            // Runs once when a swipe is decided, and only with swipe gestures enabled. Horizontal
            // swipes pause playback and remember the start position; both cases reset the step
            // counters.
            if (!mSwipeEnabled)
                return;
            nTimes = 0;
            bTimes = 0;
            if (direction == LEFT || direction == RIGHT) {
                isSeekScroll = true;
                mWasPlaying = isPlaying();
                mPlayer.pause();
                currentPosition = mPlayer.getCurrentPosition();
                actionLayout.setVisibility(VISIBLE);
                mPositionTextView.setVisibility(VISIBLE);
            } else
                isSeekScroll = false;
        }

        public void onMove() {
            // Turns the swipe distance into a seek, a volume change or a brightness change. Each
            // starts from values captured at the start of the swipe, so the distance is absolute,
            // not incremental.
            if (!mSwipeEnabled)
                return;
            if (direction == LEFT || direction == RIGHT) {
                int duration = mPlayer.getDuration();
                // For videos up to 6 s, the full width spans the whole video. Longer videos span
                // 120 s per width in the top half and 60 s in the bottom half. On a 1080 px view,
                // 270 px in the bottom half gives 15000 ms.
                if (duration <= 6000) {
                    diffTime = duration * diff / mInitialTextureWidth;   //time difference needed to increase or decrease
                } else if (initialY <= mInitialTextureHeight / 2) {
                    diffTime = 120000 * diff / mInitialTextureWidth;
                } else if (initialY > mInitialTextureHeight / 2) {
                    diffTime = 60000 * diff / mInitialTextureWidth;
                }

                if (direction == LEFT) {
                    diffTime = diffTime * -1;
                }

                // The target is clamped to [0, duration], and diffTime is recomputed so the label
                // shows the jump actually possible.
                finalTime = currentPosition + diffTime;
                if (finalTime < 0)
                    finalTime = 0;
                else if (finalTime > mPlayer.getDuration())
                    finalTime = mPlayer.getDuration();
                diffTime = finalTime - currentPosition;

                mPositionTextView.setText(Util.getDurationString((long) finalTime, false) + " [" + (direction == LEFT ? "-" : "+") + Util.getDurationString((long) Math.abs(diffTime), false) + "]");
                nTimes++;
                if (nTimes >= 15) { // to avoid repeated media player seekTo request incase of long press repeating events
                    seekTo((int) finalTime);
                    nTimes = 0;
                }
                // The seek bar follows every move, even though the player only seeks on every
                // fifteenth move and in onAfterMove.
                mSeeker.setProgress((int) finalTime);
            } else {
                finalTime = -1;
                // The right half, or any vertical swipe when no window was given, changes volume.
                // Half the texture height spans the full range: with max 15 on a 1080 px view, 270
                // px up gives 7.5, truncated to +7.
                if (initialX >= (mInitialTextureWidth / 2) || mWindow == null) {
                    diffVolume = (maxVolume * diff) / (mInitialTextureHeight / 2f);
                    if (direction == DOWN)
                        diffVolume = -diffVolume;
                    // A stored boost value of 0 is turned into -2, and this swipe starts from
                    // maximum volume.
                    if (sharedPref.getVboostValue() == 0) {
                        sharedPref.setVboostValue(-2);
                        startVolume = maxVolume;
                    }
                    finalVolume = startVolume + (int) diffVolume;
                    // With boost enabled, volume past the stream maximum drives the loudness
                    // enhancer instead of the stream, capped at four times the maximum. The first
                    // value of a swipe is only recorded.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && finalVolume > maxVolume && sharedPref.getVboostStatus()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (finalVolume <= maxVolume * 4 || finalVolume > maxVolume * 4)) {
                            if (finalVolume > maxVolume * 4) {
                                prevBoostValue = finalVolume;
                                finalVolume = maxVolume * 4;
                            }
                            if (finalVolume != prevBoostValue) {
                                prevBoostValue = finalVolume;
                                if (nTimes > 0) {
                                    EqualizerDialog.volumeBoost(sessionId, finalVolume * 2, getContext());
                                    // The overlay shows the maximum volume plus a third of the
                                    // excess. With max 15 and finalVolume 30, that is " + 5", and
                                    // the enhancer receives 60.
                                    int boostPerVolUnit = (int) ((float) (finalVolume - maxVolume) / 3);
                                    if (boostPerVolUnit > 0) {
                                        mImageView.setBackgroundResource(R.drawable.volume);
                                        mPositionTextView.setText(String.format(getResources().getString(R.string.volume), maxVolume));
                                        boostValue.setText(" + " + boostPerVolUnit);
                                        if (bTimes == 0) {
                                            bTimes++;
                                            prevVolume = - 1;
                                            actionLayout.setVisibility(VISIBLE);
                                            mPositionTextView.setVisibility(VISIBLE);
                                            mImageView.setVisibility(VISIBLE);
                                            boostTitle.setVisibility(VISIBLE);
                                            boostValue.setVisibility(VISIBLE);
                                        }
                                    }
                                }
                                nTimes++;
                            }
                        }
                    } else {
                        // Without boost, the volume is clamped to [0, max]. The out-of-range value
                        // goes into prevVolume, so the clamped value always differs and gets
                        // applied.
                        if (finalVolume < 0) {
                            prevVolume = finalVolume;
                            finalVolume = 0;
                        } else if (finalVolume > maxVolume) {
                            prevVolume = finalVolume;
                            finalVolume = maxVolume;
                        }

                        // Dropping back out of the boost range ends the enhancer and hides the
                        // boost labels once. Resetting prevBoostValue to 0 keeps this from
                        // repeating.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && prevBoostValue > 0) {
                            bTimes = 0;
                            prevBoostValue =  0;
                            EqualizerDialog.EndLoudnessEnhancer();
                            boostTitle.setVisibility(GONE);
                            boostValue.setVisibility(GONE);
                        }
                        // The stream volume changes only when the value changes. The first
                        // distinct value of a swipe just bumps nTimes, and from the second on it
                        // is applied. The icon switches at 0 and at 7.
                        if (finalVolume != prevVolume) {
                            prevVolume = finalVolume;
                            if (nTimes > 0) {
                                mPositionTextView.setText(String.format(getResources().getString(R.string.volume), finalVolume));
                                if (finalVolume == 0)
                                    mImageView.setBackgroundResource(R.drawable.mute);
                                else if (finalVolume <= 7)
                                    mImageView.setBackgroundResource(R.drawable.less_volume);
                                else
                                    mImageView.setBackgroundResource(R.drawable.volume);
                                if (nTimes == 1) {
                                    actionLayout.setVisibility(VISIBLE);
                                    mPositionTextView.setVisibility(VISIBLE);
                                    mImageView.setVisibility(VISIBLE);
                                }
                                am.setStreamVolume(AudioManager.STREAM_MUSIC, finalVolume, 0);
                            }
                            nTimes++;
                        }
                    }
                } else if (initialX < (mInitialTextureWidth / 2)) {
                    // Brightness steps add to the saved step and are clamped to 1..16. With saved
                    // 8 on a 1080 px view, 135 px up adds 16 × 135 / 540 = 4, giving step 12 and
                    // window brightness 0.75.
                    diffBrightness = maxBrightness * diff / (mInitialTextureHeight / 2f);
                    if (direction == DOWN)
                        diffBrightness = -diffBrightness;
                    finalBrightness = sharedPref.getBrightness() + (int) diffBrightness;
                    if (finalBrightness < 1) {
                        prevBrightness = finalBrightness;
                        finalBrightness = 1;
                    } else if (finalBrightness > maxBrightness) {
                        prevBrightness = finalBrightness;
                        finalBrightness = maxBrightness;
                    }
                    if (finalBrightness != prevBrightness) {
                        prevBrightness = finalBrightness;
                        if (nTimes > 0) {
                            // The label shows the step minus one, so the user sees 0 to 15.
                            mPositionTextView.setText(String.format(getResources().getString(R.string.brightness), finalBrightness - 1));
                            mImageView.setBackgroundResource(finalBrightness <= 7 ? R.drawable.brightness_less : R.drawable.brightness_high);
                            if (nTimes == 1) {
                                actionLayout.setVisibility(VISIBLE);
                                mPositionTextView.setVisibility(VISIBLE);
                                mImageView.setVisibility(VISIBLE);
                            }
                            WindowManager.LayoutParams mLayoutParams = mWindow.getAttributes();
                            mLayoutParams.screenBrightness = finalBrightness / (float) maxBrightness;
                            mWindow.setAttributes(mLayoutParams);
                        }
                        nTimes++;
                    }

                }
            }
        }

        /**
         * Commits the swipe's result. Brightness or volume is saved only for vertical swipes with
         * a window set; the next volume swipe starts from the new level, and the boost level is
         * stored or -2.
         */
        public void onAfterMove() {
            //setting needed settings back after move got completed.
            if (initialX < (mInitialTextureWidth / 2) && mWindow != null && !isSeekScroll)
                sharedPref.setBrightness(finalBrightness);
            else if (initialX >= (mInitialTextureWidth / 2) && mWindow != null && !isSeekScroll) {
                startVolume = finalVolume;
                sharedPref.setVboostValue(finalVolume > maxVolume && sharedPref.getVboostStatus() ? finalVolume : -2);
            }

            // A pending seek target is applied, and playback resumes if it was playing before the
            // swipe. finalTime stays -1 after vertical swipes, so they never seek.
            if ((finalTime >= 0) && mSwipeEnabled) {
                seekTo((int) finalTime);
                if (mWasPlaying)
                    mPlayer.start();
            }

            // If playback is paused when the gesture ends, the controls are shown. All overlay
            // parts are cleared, and the boost tracker is reset for the next swipe.
            if (!isPlaying()) {
                showControls();
            }
            actionLayout.setVisibility(GONE);
            mPositionTextView.setVisibility(GONE);
            mImageView.setVisibility(GONE);
            boostTitle.setVisibility(GONE);
            boostValue.setVisibility(GONE);
            prevBoostValue = 0 ;
        }
    }
}
