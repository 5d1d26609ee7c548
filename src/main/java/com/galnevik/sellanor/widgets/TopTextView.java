/*
 * A text view that moves its own bounds down by half its height each time it is laid out, keeping
 * the height unchanged.
 */
package com.galnevik.sellanor.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public final class TopTextView extends AppCompatTextView {
    private static final String TAG = "TopTextView";

    public TopTextView(Context context) {
        super(context);
    }

    public TopTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void layout(int left, int top, int right, int bottom) {
        // Shift the view down by half of its height
        int halfHeight = Math.round(((float)bottom - (float)top) * 0.5F);
        // Example: top 20 and bottom 60 give height 40 and a half of 20, so the view is placed
        // from 40 to 80. An odd height such as 41 rounds 20.5 up to 21.
        super.layout(left, top + halfHeight, right, bottom + halfHeight);
    }
}
