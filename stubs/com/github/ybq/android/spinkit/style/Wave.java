// Stand-in for the Wave style of the loading indicator library (com.github.ybq
// Android-SpinKit, not served): one plain solid rectangle in the set colour.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class Wave extends Sprite {
    @Override
    public void draw(Canvas canvas) {
        // Draws a still rectangle; the library animates five bars.
        canvas.drawRect(getBounds(), paint);
    }
}
