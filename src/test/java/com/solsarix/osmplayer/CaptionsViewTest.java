/*
 * Drives caption display through a real MainActivity player and also checks the cue parser
 * directly. The playback test writes a zero-filled video and a two-cue SubRip file and attaches
 * the captions with a load listener. It then advances the main looper in steps and reads the
 * caption TextView at each odd second. After that it swaps in an unreadable file to show the old
 * cues stop applying. The parsing test feeds strings through CaptionsView.parse with a mime type
 * and compares each Cue's start and end in milliseconds and its text.
 */
package com.solsarix.osmplayer;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.solsarix.osmplayer.activity.MainActivity;
import com.solsarix.osmplayer.player.VideoPlayer;
import com.solsarix.osmplayer.player.subtitle.CaptionsView;
import com.solsarix.osmplayer.player.subtitle.CaptionsView.CMime;
import com.solsarix.osmplayer.player.subtitle.CaptionsView.Cue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.solsarix.osmplayer.MainActivityTest.open;
import static com.solsarix.osmplayer.MainActivityTest.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Captions shown in time with playback, and the SubRip and WebVTT cue rules. */
@RunWith(RobolectricTestRunner.class)
public class CaptionsViewTest {
    /**
     * A fresh folder for each test holds the video and caption files and is removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static List<Cue> parse(String text, CMime mime) throws IOException {
        return CaptionsView.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), mime);
    }

    /**
     * Cue times are compared as milliseconds, and the text with any inner line breaks as plain
     * newlines.
     */
    private static void assertCue(Cue cue, long start, long end, String text) {
        assertEquals(start, cue.start);
        assertEquals(end, cue.end);
        assertEquals(text, cue.text);
    }

    @Test
    public void subRipCaptionsFollowPlayback() throws Exception {
        File movies = tmp.newFolder("Movies");
        // The folder goes to Host.install, and the player later opens the clip by its path extra.
        Host.install(movies, true);
        File video = new File(movies, "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[20000]);
        }
        File srt = tmp.newFile("clip.srt");
        // Cue 1 covers 2–4 s and cue 2 covers 6–8 s with a two-line text, so the gaps before,
        // between and after them should show nothing.
        Files.write(srt.toPath(), ("1\n00:00:02,000 --> 00:00:04,000\nHello\n\n"
                + "2\n00:00:06,000 --> 00:00:08,000\nTwo\nlines\n").getBytes(StandardCharsets.UTF_8));
        ActivityController<MainActivity> screen = open(new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("path", video.getPath()));
        VideoPlayer player = player(screen);
        List<String> events = new ArrayList<>();
        // Records load outcomes in order, so the end of the test can check that exactly one
        // success came before one failure.
        player.setCaptionLoadListener(new CaptionsView.CaptionsViewLoadListener() {
            @Override
            public void onCaptionLoadSuccess() {
                events.add("loaded");
            }

            @Override
            public void onCaptionLoadFailed(Exception error) {
                events.add("failed");
            }
        });
        player.setCaptions(Uri.fromFile(srt), CMime.SUBRIP);
        // Playback starts from zero, so the looper steps below land on known positions.
        player.seekTo(0);
        TextView box = screen.get().findViewById(R.id.subs_box);

        // the text at 1 s, 3 s, 5 s, 7 s and 9 s of the video
        String[] expected = {"", "Hello", "", "Two\nlines", ""};
        for (int i = 0; i < expected.length; i++) {
            // The first step moves 1 s and each later one 2 s, landing at 1, 3, 5, 7 and 9 s: 3 s
            // falls in cue 1, 7 s in cue 2, and the rest outside both.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(i == 0 ? 1 : 2));
            // The message carries the player's position, so a timing drift shows which step
            // failed.
            assertEquals("at " + player.getCurrentPosition(), expected[i], box.getText().toString());
        }
        // a file that cannot be read leaves no captions
        player.setCaptions(Uri.fromFile(new File(tmp.getRoot(), "missing.srt")), CMime.SUBRIP);
        // 2.5 s lies inside the old cue 1, so an empty box shows the earlier cues no longer apply
        // after a failed load.
        player.seekTo(2500);
        // 200 ms of looper time lets the failed load and the caption update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("", box.getText().toString());
        assertEquals(List.of("loaded", "failed"), events);
    }

    @Test
    public void cueParsing() throws Exception {
        // SubRip: index lines skipped, hours, a byte-order mark, CRLF, multi-line text, last cue
        // without a blank line after it
        List<Cue> srt = parse("\uFEFF1\r\n01:02:03,500 --> 01:02:05,250\r\nFirst\r\nline two\r\n\r\n"
                + "2\n00:00:00,000 --> 00:00:01,000\nLast", CMime.SUBRIP);
        // The CRLF line ends, the byte-order mark and the numeric index lines must add no cues,
        // and the last cue still counts without a blank line after it.
        assertEquals(2, srt.size());
        // 01:02:03,500 is 3600000 + 2·60000 + 3000 + 500 = 3723500 ms, and 01:02:05,250 is 3725250
        // ms; the two text lines are joined with \n, not \r\n.
        assertCue(srt.get(0), 3723500, 3725250, "First\nline two");
        assertCue(srt.get(1), 0, 1000, "Last");

        // WebVTT: header with a title, a note, a cue id, minutes only, cue settings
        List<Cue> vtt = parse("WEBVTT - title\n\nNOTE a comment\n\nintro\n"
                + "00:01.000 --> 00:02.500 align:start position:10%\n<i>Hi</i>\n\n"
                + "01:00:00.000 --> 01:00:01.000\nLate\n", CMime.WEBVTT);
        // The title on the header line, the NOTE block and the cue id line "intro" are all
        // skipped, leaving two cues.
        assertEquals(2, vtt.size());
        // 00:01.000 has no hours field and reads as 1000 ms; the settings after the end time are
        // dropped, while the tag inside the text is kept.
        assertCue(vtt.get(0), 1000, 2500, "<i>Hi</i>");
        assertCue(vtt.get(1), 3600000, 3601000, "Late");

        // Without the WEBVTT header the parse must throw an IOException whose message names
        // WebVTT.
        try {
            parse("00:01.000 --> 00:02.000\nNo header\n", CMime.WEBVTT);
            fail("a WebVTT text without its header was read");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("WebVTT"));
        }
        // Empty input gives an empty list rather than an error.
        assertTrue(parse("", CMime.SUBRIP).isEmpty());
    }
}
