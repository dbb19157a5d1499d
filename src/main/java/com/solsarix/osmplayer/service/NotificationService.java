/*
 * Plays the audio of a video file in a foreground service and shows playback controls in a
 * notification. An "action.startforeground" intent builds the MediaPlayer from the path, seek
 * position, speed and list index in its extras, then starts playback and shows the notification.
 * Each notification button sends a PendingIntent back to this service with its own action: play or
 * pause, cycling the repeat mode, stepping through the list, closing, or reopening the video in
 * MainActivity. The player, the list index, the repeat mode in SharedPref and the completion and
 * interruption flags are shared by these handlers, the audio focus callback and the noisy-output
 * receiver. sharedPref, audioManager and the receiver are set up only by the first start action,
 * so the other actions expect it to have run.
 */
package com.solsarix.osmplayer.service;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RemoteViews;

import com.solsarix.osmplayer.R;
import com.solsarix.osmplayer.activity.MainActivity;
import com.solsarix.osmplayer.database.QueryClass;
import com.solsarix.osmplayer.player.utility.Util;
import com.solsarix.osmplayer.util.EqualizerDialog;
import com.solsarix.osmplayer.util.SharedPref;

import java.io.File;

public class NotificationService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Notification last built by showNotification; startForeground replaces it on each refresh.
     */
    private Notification status;
    private MediaPlayer mediaPlayer;
    private String audioPath;
    /**
     * Millisecond offset to seek to at start; the resume action overwrites it with the current
     * playback position.
     */
    private int position;
    private float speed;
    private AudioManager audioManager;
    private SharedPref sharedPref;
    /**
     * isKilled is set only by the close button so that onDestroy also tears down the equalizer.
     * isInterrupted marks a pause caused by losing audio focus. isCompleted marks a track that
     * ended while repeat was off.
     */
    private  Boolean isKilled=false,isInterrupted=false,isCompleted;
    /**
     * Cleared on permanent focus loss so that the next play tap requests focus again.
     */
    private Boolean isAudioFocusOn=true;
    /**
     * Index of the current file in the list that dbQuery reads paths from. It ranges from 0 to
     * videoCount - 1.
     */
    private Integer vidPos=0;
    private int videoCount;
    private QueryClass dbQuery;
    /**
     * When true, list navigation is turned off and the previous and next icons are left unchanged.
     */
    private Boolean isFromOtherApp;

    /**
     * Started-only service: returning null refuses binding, so control arrives only through start
     * intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.getAction() != null) {
            if (intent.getAction().equals("action.startforeground")) {
                // A second start while a player exists stops and releases the old one. The
                // receiver, prefs and focus request from the first start are reused, so the
                // receiver is never registered twice.
                if(mediaPlayer!=null){
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    stopForeground(true);
                } else{
                    sharedPref=new SharedPref(this);
                    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    startAudioFocus();
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                    registerReceiver(receiver,intentFilter);
                }
                audioPath = intent.getStringExtra("audioPath");
                // Despite its key, "Duration" carries the start offset in milliseconds, while
                // "position" is the list index.
                position = intent.getIntExtra("Duration", 0);
                speed = intent.getFloatExtra("Speed", 1);
                vidPos = intent.getIntExtra("position", 0);
                videoCount=intent.getIntExtra("count", 0);
                isFromOtherApp=intent.getBooleanExtra("isFromOtherApp", false);
                dbQuery=new QueryClass(NotificationService.this);
                mediaPlayer = MediaPlayer.create(NotificationService.this, Uri.fromFile(new File(audioPath)));
                // A file that cannot be opened ends the service.
                if(mediaPlayer==null){
                    killIt();
                    return START_NOT_STICKY;
                }
                int audioSessionId=mediaPlayer.getAudioSessionId();
                // Effects are attached to this player's audio session. A stored boost of 5 is
                // applied as 10, and -1 is then saved so videoJump knows to end the loudness
                // enhancer.
                if(sharedPref.getEqualizerStatus()){
                    EqualizerDialog.equalize(audioSessionId, NotificationService.this);
                }
                if(sharedPref.getVboostValue()>0){
                    EqualizerDialog.volumeBoost(audioSessionId, sharedPref.getVboostValue()*2,this);
                    sharedPref.setVboostValue(-1);
                }
                isCompleted =false;
                try{
                    // Selects the stored track index. Any failure is ignored and the player keeps
                    // its default track.
                    mediaPlayer.selectTrack(sharedPref.getTrackIndex());
                }catch (Exception e){
                }
                mediaPlayer.seekTo(position);
                // Playback speed can only be set on API 23 and above; below that the speed extra
                // has no effect.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
                }
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        mp.setLooping(sharedPref.getRepeatStatus()==1);// loop only when repeat-one is on
                        showNotification();
                    }
                });

            } else if (intent.getAction().equals("action.play")) {

                // Toggles between play and pause. Focus is requested again first if it was given
                // up on a permanent loss.
                if(mediaPlayer!=null){
                    if(!isAudioFocusOn){
                        startAudioFocus();
                    }
                    isCompleted =false;
                    if(mediaPlayer.isPlaying()){
                        pauseState();
                    } else{
                        playState();
                    }
                } else{
                    killIt();
                }

            } else if (intent.getAction().equals("action.repeat")) {
                if(mediaPlayer!=null){
                    // Cycles the repeat mode 0 → 1 → 2 → 0. Mode 1 loops the current file, and
                    // mode 2 advances through the list when a file completes. Going from 2 to 0
                    // leaves looping alone because mode 2 already turned it off.
                    if(sharedPref.getRepeatStatus()==0){
                        sharedPref.setRepeatStatus(1);
                        mediaPlayer.setLooping(true);
                    } else if(sharedPref.getRepeatStatus()==1){
                        sharedPref.setRepeatStatus(2);
                        mediaPlayer.setLooping(false);
                    } else{
                        sharedPref.setRepeatStatus(0);
                    }
                    showNotification();
                } else{
                    killIt();
                }

            } else if (intent.getAction().equals("action.jumpForward")) {
                videoJump(true);
            } else if (intent.getAction().equals("action.jumpBackward")) {
                videoJump(false);
            } else if (intent.getAction().equals("action.stopforeground")) {
                // Releases the player, gives up focus and ends the service. isKilled stays false,
                // so the equalizer is not torn down in onDestroy.
                if(mediaPlayer!=null){
                    if(mediaPlayer.isPlaying()){
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                }
                audioManager.abandonAudioFocus(this);
                killIt();

            } else if (intent.getAction().equals("action.closeforeground")) {
                // Unlike the stop action, this makes onDestroy also tear down the equalizer when
                // it is enabled.
                isKilled=true;
                if(mediaPlayer!=null){
                    if(mediaPlayer.isPlaying()){
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                }
                killIt();
            } else if (intent.getAction().equals("action.videoresume")) {
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                // While the screen is locked the tap does nothing and playback goes on. Otherwise
                // the position is read before release so the video reopens where the audio
                // stopped.
                if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                    if(mediaPlayer!=null){
                        position=mediaPlayer.getCurrentPosition();
                        if(mediaPlayer.isPlaying()){
                            mediaPlayer.stop();
                        }
                        mediaPlayer.release();
                        Intent videoIntent = new Intent(NotificationService.this, MainActivity.class);
                        // MainActivity receives the same values under keys "AudioPath" and
                        // "duration", which differ from the keys this service reads.
                        videoIntent.putExtra("AudioPath",audioPath);
                        videoIntent.putExtra("duration",position);
                        videoIntent.putExtra("position",vidPos);
                        videoIntent.putExtra("count",videoCount);
                        videoIntent.putExtra("isFromOtherApp",isFromOtherApp);
                        videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(videoIntent);
                    }
                    killIt();
                }
            }
        }

        return START_NOT_STICKY;
    }

    private void showNotification() {
        // Builds a compact view and an expanded view. Both are rebuilt from the current state on
        // every refresh instead of being updated in place.
        RemoteViews views = new RemoteViews(getPackageName(),
                R.layout.notification_bar);
        RemoteViews bigViews = new RemoteViews(getPackageName(),
                R.layout.notification_bar_expanded);

        views.setViewVisibility(R.id.status_bar_icon, View.VISIBLE);
        views.setViewVisibility(R.id.status_bar_album_art, View.GONE);

        PendingIntent playIntent;

        PendingIntent repeatIntent;


        // All PendingIntents use request code 0. They stay distinct only because each Intent
        // carries a different action.
        Intent closeIntent = new Intent(this, NotificationService.class);
        closeIntent.setAction("action.closeforeground");
        PendingIntent closePendingIntent = PendingIntent.getService(this, 0, closeIntent, 0);

        Intent resumeIntent = new Intent(this, NotificationService.class);
        resumeIntent.setAction("action.videoresume");
        PendingIntent resumePendingIntent = PendingIntent.getService(this, 0, resumeIntent, 0);

        // For next && previous
        Intent forwardIntent = new Intent(this, NotificationService.class);
        forwardIntent.setAction("action.jumpForward");
        PendingIntent jumpForwardIntent = PendingIntent.getService(this, 0, forwardIntent, 0);

        Intent backwardIntent = new Intent(this, NotificationService.class);
        backwardIntent.setAction("action.jumpBackward");
        PendingIntent jumpBackwardIntent = PendingIntent.getService(this, 0, backwardIntent, 0);

        playIntent = PendingIntent.getService(this, 0,
                new Intent(this, NotificationService.class)
                        .setAction("action.play"), 0);


        repeatIntent = PendingIntent.getService(this, 0,
                new Intent(this, NotificationService.class)
                        .setAction("action.repeat"), 0);
        views.setOnClickPendingIntent(R.id.status_bar_play,
                playIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_play,
                playIntent);

        views.setOnClickPendingIntent(R.id.status_bar_repeat,
                repeatIntent);
        bigViews.setOnClickPendingIntent(R.id.repeat_btn,
                repeatIntent);


        views.setOnClickPendingIntent(R.id.close_Btn_note, closePendingIntent);
        bigViews.setOnClickPendingIntent(R.id.close_Btn_note, closePendingIntent);

        // Handle next && previous
        bigViews.setOnClickPendingIntent(R.id.forward_btn, jumpForwardIntent);
        bigViews.setOnClickPendingIntent(R.id.backward_btn, jumpBackwardIntent);

        views.setOnClickPendingIntent(R.id.status_bar_icon,
                resumePendingIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_album_art,
                resumePendingIntent);

        // Uses a micro video thumbnail of the current file as artwork and the file name as the
        // title.
        Bitmap audioIcon = ThumbnailUtils.createVideoThumbnail(audioPath, MediaStore.Video.Thumbnails.MICRO_KIND);
        String audioName = new File(audioPath).getName();

        views.setImageViewBitmap(R.id.status_bar_icon,
                audioIcon);
        bigViews.setImageViewBitmap(R.id.status_bar_album_art,
                audioIcon);

        views.setTextViewText(R.id.status_bar_track_name,
                audioName);
        bigViews.setTextViewText(R.id.track_name,
                audioName);

        views.setTextViewText(R.id.status_bar_artist_name, "Osm Player");

        bigViews.setTextViewText(R.id.duration, Util.getDurationString(mediaPlayer.getDuration(), false));

        // The play button shows the pause icon while playing and the play icon otherwise, so every
        // play or pause must be followed by a refresh.
        if (mediaPlayer.isPlaying()) {
            views.setImageViewResource(R.id.status_bar_play,
                    R.drawable.pause_icon);
            bigViews.setImageViewResource(R.id.status_bar_play,
                    R.drawable.pause_icon);
        } else {
            views.setImageViewResource(R.id.status_bar_play,
                    R.drawable.play_icon);
            bigViews.setImageViewResource(R.id.status_bar_play,
                    R.drawable.play_icon);
        }

        // Repeat icon mirrors the mode: 0 off, 1 repeat one, anything else loop through the list.
        if (sharedPref.getRepeatStatus()==0) {
            views.setImageViewResource(R.id.status_bar_repeat,
                    R.drawable.repeat_off_icon);
            bigViews.setImageViewResource(R.id.repeat_btn,
                    R.drawable.repeat_off_icon);
        } else if(sharedPref.getRepeatStatus()==1){
            views.setImageViewResource(R.id.status_bar_repeat,
                    R.drawable.repeat_on_icon);
            bigViews.setImageViewResource(R.id.repeat_btn,
                    R.drawable.repeat_on_icon);
        } else {
            views.setImageViewResource(R.id.status_bar_repeat,
                    R.drawable.loop_all_icn);
            bigViews.setImageViewResource(R.id.repeat_btn,
                    R.drawable.loop_all_icn);
        }

        // dim previous / next buttons at the ends of the list
        if(!isFromOtherApp){
            // With videoCount 5, vidPos 0 dims the previous button and vidPos 4 dims the next
            // button. These are the same bounds that videoJump enforces.
            bigViews.setImageViewResource(R.id.backward_btn,
                    vidPos==0?R.drawable.backward_btn_off:R.drawable.play_previous_icn);

            bigViews.setImageViewResource(R.id.forward_btn,
                    vidPos == videoCount - 1? R.drawable.forward_btn_off:R.drawable.play_next_icn);
        }

        // On API 26 and above, channel "101" is created on every refresh with sound and vibration
        // off, so refreshes stay silent. Creating a channel whose id already exists does not make
        // a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel mChannel;
            mChannel = new NotificationChannel("101", "Audio Controls",
                    NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription("Needed to Control audio player");
            mChannel.setSound(null, null);
            mChannel.setVibrationPattern(null);
            if (mNotificationManager != null) {
                mNotificationManager
                        .createNotificationChannel(mChannel);
            }
            status = new Notification.Builder(this, "101").build();
        } else {
            status = new Notification.Builder(this).build();
        }
        status.contentView = views;
        status.bigContentView = bigViews;

        // Ongoing flag keeps the notification from being swiped away. Foreground id 101 means each
        // call replaces the same notification.
        status.flags = Notification.FLAG_ONGOING_EVENT;
        status.icon = R.drawable.audio_icn;
        startForeground(101, status);
        // what to do once the current audio has finished
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // when repeat is off
                if(sharedPref.getRepeatStatus()==0){
                    isCompleted =true;
                    // update foreground notification icon
                    showNotification();
                } else if(sharedPref.getRepeatStatus()==2){
                    // In mode 2 the next file plays unless this is the last one or the list is
                    // off; then the notification is only refreshed.
                    if(!isFromOtherApp && vidPos!=videoCount-1){
                        videoJump(true);
                    } else{
                        showNotification();
                    }
                }
            }
        });
    }

    public void videoJump(boolean isForward){
        // check boundaries
        if(!isFromOtherApp && ((isForward && vidPos<videoCount-1) || (!isForward && vidPos>0))){
            if(mediaPlayer!=null){
                // Track index 1 is saved as the preference for later starts and selected on the
                // current player before the reset.
                sharedPref.setTrackIndex(1);
                try{
                    mediaPlayer.selectTrack(1);
                }catch (Exception e){
                }
                // -1 means a boost was applied at start. The enhancer is ended once, and -2
                // prevents doing it again on later jumps.
                if(sharedPref.getVboostValue()==-1){
                    EqualizerDialog.EndLoudnessEnhancer();
                    sharedPref.setVboostValue(-2);
                }
                vidPos=isForward?vidPos+1:vidPos-1;
                // reset returns the same player object to its idle state so a new data source can
                // be set without creating another player.
                mediaPlayer.reset();
                try{
                    // Looks up the next path by index, then prepares asynchronously. onPrepared
                    // later applies looping for mode 1, starts playback and refreshes the
                    // notification.
                    audioPath=dbQuery.getVideoPath(vidPos);
                    mediaPlayer.setDataSource(NotificationService.this, Uri.fromFile(new File(audioPath)));
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.setLooping(sharedPref.getRepeatStatus()==1);
                            mp.start();
                            showNotification();

                        }
                    });
                } catch (Exception e){
                    killIt();// when this exception is occurring we should end this service else it has to show controls in notification bar which will act to nothing
                }
            } else{
                // With no player there is nothing to advance, so the service ends.
                killIt();
            }
        }
    }
    // audio focus registering
    public void startAudioFocus() {
        // isAudioFocusOn is set whether or not the request is granted, and exceptions are
        // swallowed.
        try{
            if (audioManager != null) {
                audioManager.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
            }
            isAudioFocusOn=true;
        } catch (Exception e){
        }
    }
    // kill foreground service
    public void killIt() {
        // Removes the notification and stops the service, which leads to onDestroy.
        stopForeground(true);
        stopSelf();
    }

    // on audio focus change media player
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Callbacks that arrive after the player is gone are ignored.
        if(mediaPlayer!=null){
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Full volume is restored after ducking. Playback resumes only if it was
                    // paused by a focus loss, not by the user.
                    mediaPlayer.setVolume(1, 1);
                    // Resume interrupted media player
                    if(!mediaPlayer.isPlaying() && isInterrupted){
                        playState();
                        isInterrupted=false;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Lost focus for an unbounded amount of time: pause playback and give up focus
                    isAudioFocusOn=false;
                    // The isCompleted guard keeps a finished track from being marked interrupted
                    // and restarted when focus returns.
                    if (mediaPlayer.isPlaying() && !isCompleted) {
                        pauseState();
                        isInterrupted=true;
                    }
                    // Focus is given up for good, so a later play tap must request it again.
                    audioManager.abandonAudioFocus(NotificationService.this);
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Lost focus for a short time: pause playback until focus returns
                    if (mediaPlayer.isPlaying() && !isCompleted) {
                        // Focus request is kept here, so AUDIOFOCUS_GAIN will resume the player.
                        pauseState();
                        isInterrupted=true;
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Lost focus for a short time, but it's ok to keep playing
                    // at an attenuated level
                    if (mediaPlayer.isPlaying() && !isCompleted) mediaPlayer.setVolume(0.1f, 0.1f);
                    break;
            }
        }
    }


    /**
     * Pauses, then refreshes so the play button shows the play icon.
     */
    private void pauseState(){
        mediaPlayer.pause();
        showNotification();
    }

    /**
     * Starts, then refreshes so the play button shows the pause icon.
     */
    private void playState(){
        mediaPlayer.start();
        showNotification();
    }

    // pauses playback when audio output becomes noisy (e.g. headphones unplugged)
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action != null) {
                if(action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
                    // This pause does not set isInterrupted, so regaining focus will not restart
                    // playback.
                    if(mediaPlayer!=null && mediaPlayer.isPlaying()) pauseState();
                }
            }

        }
    };
    @Override
    public void onDestroy() {
        try {
            // All teardown shares one try block: an exception, such as unregistering a receiver
            // that was never registered, skips the remaining steps.
            unregisterReceiver(receiver);//unregister BroadcastReceiver to avoid leakage
            audioManager.abandonAudioFocus(this);
            // Equalizer teardown happens only after a close-button exit with the equalizer
            // enabled.
            if(isKilled){
                if(sharedPref.getEqualizerStatus()){
                    EqualizerDialog.onDestroy();
                }
            }
        } catch (Exception e){
        }
        super.onDestroy();
    }

}
