/*
 * Starts the app on a real folder of videos without asserting anything. The folder comes from
 * -Dvideos, or the working directory if the property is unset. The folders screen is laid out at
 * 1080 by 2340 pixels, and each folder tile's texts are printed on one line joined by ": ". The
 * whole window is then drawn into a bitmap and saved as a PNG at -Dshot, or target/osmplayer.png
 * if unset.
 */
package com.solsarix.osmplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solsarix.osmplayer.activity.VideoFolders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/** Starts the app as a user would (no test): mvn test -Dtest=StartApp -Dvideos=DIR -Dshot=FILE.png */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.install(new File(System.getProperty("videos", ".")), true);
        // ARGB_8888 takes 4 bytes a pixel, so the buffer below holds 1080 * 2340 * 4 = 10,108,800
        // bytes.
        Bitmap shot = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
        // the native graphics runtime looks its buffer classes up on first use: that must be this
        // thread, as from an image loader's thread it finds none and aborts the process
        shot.copyPixelsToBuffer(ByteBuffer.allocate(shot.getByteCount()));
        VideoFolders folders = Robolectric.buildActivity(VideoFolders.class).setup().get();
        Host.settle();
        View root = folders.getWindow().getDecorView();
        // Measuring exactly at the bitmap's size and laying out from 0,0 makes the drawing fill
        // the whole bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2340);
        GridView grid = folders.findViewById(R.id.galleryFolderGridView);
        ListAdapter tiles = grid.getAdapter();
        // The null check covers a grid that has no adapter after setup.
        for (int i = 0; tiles != null && i < tiles.getCount(); i++) {
            System.out.println(String.join(": ", textsOf(tiles.getView(i, null, grid), new ArrayList<>())));
        }
        root.draw(new Canvas(shot));
        File file = new File(System.getProperty("shot", "target/osmplayer.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /**
     * Collects texts depth-first in child order, appending into the list it is passed and
     * returning that same list.
     */
    private static ArrayList<String> textsOf(View view, ArrayList<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            textsOf(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }
}
