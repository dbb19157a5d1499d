/*
 * Parses caption text into cues once per load, then polls the MediaPlayer on the view's own
 * message queue. Every change of player, source or attachment goes through restartUpdates. That
 * method removes any pending tick and clears the text before posting a new one, so at most one
 * update loop runs. Detaching removes the pending tick. The loop also ends when the player throws
 * IllegalStateException. Load results go to the optional listener.
 */
package com.solsarix.osmplayer.player.subtitle;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A TextView that shows SubRip or WebVTT captions in time with a MediaPlayer. While it is attached,
 * has a player and has cues, it reads the player's position every UPDATE_INTERVAL ms and shows the
 * text of the cues that cover it, and nothing between cues.
 */
public class CaptionsView extends TextView {

    /**
     * At 50 ms the player is read at most 20 times a second, so a cue shorter than 50 ms may never
     * be shown.
     */
    private static final int UPDATE_INTERVAL = 50;
    private MediaPlayer player;
    private List<Cue> cues = new ArrayList<>();
    private CaptionsViewLoadListener loadListener;
    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            int pos;
            try {
                pos = player.getCurrentPosition();
            } catch (IllegalStateException released) {
                // Returning without reposting ends the loop; only restartUpdates starts it again.
                return;
            }
            StringBuilder text = new StringBuilder();
            // Overlapping cues are joined in file order. Example: "A" from 1000 to 3000 and "B"
            // from 2000 to 4000 show "A\nB" at 2500. At 3000 only "B" shows, because end is
            // exclusive.
            for (Cue cue : cues) {
                if (cue.start <= pos && pos < cue.end) {
                    if (text.length() > 0) text.append('\n');
                    text.append(cue.text);
                }
            }
            // Setting the same text again would lay the view out on every tick.
            if (!text.toString().equals(getText().toString())) setText(text);
            // The tick is reposted at the end, so the interval is counted after each tick's work.
            postDelayed(this, UPDATE_INTERVAL);
        }
    };

    public enum CMime {SUBRIP, WEBVTT}

    public interface CaptionsViewLoadListener {
        void onCaptionLoadSuccess();

        void onCaptionLoadFailed(Exception error);
    }

    /**
     * One caption: its text is shown from start (inclusive) to end (exclusive), in ms.
     */
    public static class Cue {
        public final long start, end;
        public final String text;

        Cue(long start, long end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }

    public CaptionsView(Context context) {
        super(context);
    }

    public CaptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CaptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCaptionsViewLoadListener(CaptionsViewLoadListener listener) {
        loadListener = listener;
    }

    public void setPlayer(MediaPlayer player) {
        this.player = player;
        restartUpdates();
    }

    /**
     * Loads captions from a content or file Uri (a Uri without scheme is a file path). A null Uri
     * clears the captions.
     */
    public void setCaptionsSource(Uri uri, CMime mime) {
        if (uri == null) {
            // With no cues, restartUpdates clears the text and posts no tick.
            cues = new ArrayList<>();
            restartUpdates();
        } else load(uri, 0, mime);
    }

    public void setCaptionsSource(int rawRes, CMime mime) {
        load(null, rawRes, mime);
    }

    /**
     * Replaces the cues with those read from uri, or from rawRes when uri is null, and tells the
     * listener. A source that cannot be read or parsed leaves no captions.
     */
    private void load(Uri uri, int rawRes, CMime mime) {
        Exception error = null;
        // Raw resource, plain file path or content Uri. try-with-resources closes whichever stream
        // was opened, on success and on failure.
        try (InputStream in = uri == null ? getResources().openRawResource(rawRes)
                : uri.getScheme() == null ? new FileInputStream(uri.getPath())
                : getContext().getContentResolver().openInputStream(uri)) {
            cues = parse(in, mime);
        } catch (Exception e) {
            // On any failure the earlier cues are dropped as well.
            cues = new ArrayList<>();
            error = e;
        }
        // Updates restart before the listener is told, so the listener already sees the new cues
        // in effect.
        restartUpdates();
        if (loadListener == null) return;
        if (error == null) loadListener.onCaptionLoadSuccess();
        else loadListener.onCaptionLoadFailed(error);
    }

    /**
     * Reads the cues of a SubRip or WebVTT text in file order. Each cue is a block of lines ended
     * by a blank line: lines before its "start --> end" line (index, cue id, header) are skipped,
     * the lines after it are its text. Times are "HH:MM:SS,mmm" (SubRip) or "[HH:]MM:SS.mmm"
     * (WebVTT); cue settings after the end time are ignored. WEBVTT text must start with "WEBVTT".
     *
     * @throws IOException           if the text cannot be read or a WebVTT header is missing
     * @throws RuntimeException      if a time line cannot be read
     */
    public static List<Cue> parse(InputStream in, CMime mime) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        List<Cue> cues = new ArrayList<>();
        String line = reader.readLine();
        // This strips a byte order mark that the UTF-8 reader left on the first line, so the
        // "WEBVTT" check and later lines match.
        if (line != null && line.startsWith("\uFEFF")) line = line.substring(1);
        if (mime == CMime.WEBVTT && (line == null || !line.startsWith("WEBVTT")))
            throw new IOException("Not a WebVTT file");
        // start = -1 means no cue is open. Lines read in that state, such as a SubRip index or the
        // "WEBVTT" header, are skipped unless they contain "-->".
        long start = -1, end = 0;
        StringBuilder text = new StringBuilder();
        // The first line, already read, is handled by the loop like any other line.
        for (; ; line = reader.readLine()) {
            // A blank line or the end of input closes the open cue. A file without a final blank
            // line still keeps its last cue, and a time line with no text makes a cue with empty
            // text.
            if (line == null || line.trim().isEmpty()) {
                if (start >= 0) cues.add(new Cue(start, end, text.toString()));
                start = -1;
                text.setLength(0);
                if (line == null) return cues;
            } else if (start >= 0) {
                if (text.length() > 0) text.append('\n');
                text.append(line);
            } else if (line.contains("-->")) {
                String[] times = line.split("-->");
                start = parseTime(times[0]);
                // Only the first token after "-->" is the end time. Example: " 00:00:04.000
                // line:0" gives 4000 and drops the settings.
                end = parseTime(times[1].trim().split("\\s+")[0]);
            }
        }
    }

    /**
     * "01:02:03,500", "01:02:03.500" and "02:03.500" give 3723500, 3723500 and 123500.
     */
    private static long parseTime(String time) {
        // Turning the comma into a dot gives both formats one shape. Example: "01:02:03,500"
        // becomes ["01","02","03.500"], whose last part gives 3500. Then 2 × 60000 and 1 × 3600000
        // are added, for 3723500.
        String[] parts = time.trim().replace(',', '.').split(":");
        // Rounding keeps fractions such as 3.5 × 1000 from being cut short by double error.
        long ms = Math.round(Double.parseDouble(parts[parts.length - 1]) * 1000);
        long unit = 60000;
        for (int i = parts.length - 2; i >= 0; i--, unit *= 60)
            ms += Long.parseLong(parts[i]) * unit;
        return ms;
    }

    private void restartUpdates() {
        removeCallbacks(updater);
        setText("");
        // Before the view is attached nothing is posted; onAttachedToWindow calls this again and
        // starts the loop.
        if (player != null && !cues.isEmpty() && isAttachedToWindow()) post(updater);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartUpdates();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(updater);
        super.onDetachedFromWindow();
    }
}
