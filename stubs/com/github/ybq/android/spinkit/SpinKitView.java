// Stand-in for the loading indicator library's SpinKitView (com.github.ybq Android-SpinKit, not
// served): a ProgressBar that paints its Sprite in the set colour.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class SpinKitView extends ProgressBar {
    private int mColor;

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        mColor = color;
        Drawable d = getIndeterminateDrawable();
        if (d instanceof Sprite) ((Sprite) d).setColor(color);
    }

    /**
     * This stub takes any Drawable; the library throws for one that is not a Sprite.
     */
    @Override
    public void setIndeterminateDrawable(Drawable d) {
        // The caller sets the colour before the sprite, so the sprite takes the stored colour.
        if (d instanceof Sprite) ((Sprite) d).setColor(mColor);
        super.setIndeterminateDrawable(d);
    }
}
