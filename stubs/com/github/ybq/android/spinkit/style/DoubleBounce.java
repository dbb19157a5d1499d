// Stand-in for the DoubleBounce style of the loading indicator library (com.github.ybq
// Android-SpinKit, not served): one plain solid oval in the set colour.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class DoubleBounce extends Sprite {
    @Override
    public void draw(Canvas canvas) {
        // Draws a still oval; the library animates two circles.
        canvas.drawOval(new RectF(getBounds()), paint);
    }
}
