/*
 * Shows two parts of one string on the same line. setText cuts the text at the first "|", lets the
 * normal text view draw the part before it, and keeps the rest to draw itself with opposite
 * alignment. A BoringLayout for that rest is rebuilt after text, measure and gravity changes, and
 * onDraw paints it over the normal text after clipping and shifting the canvas. Background reads
 * and writes go through a TintableHelper once it exists.
 */
package com.galnevik.sellanor.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.galnevik.sellanor.widgets.common.TintableHelper;

public final class TwoAlignTextView extends AppCompatTextView implements TintableHelper.Callback {
    private static final String TAG = "TwoAlignTextView";
    private static final String SPLITTER = "|";
    /**
     * Text after the first splitter, or empty when there is none; this is what mOppositeLayout
     * draws.
     */
    private CharSequence mText;
    /**
     * Single-line layout for mText. It is null whenever mText is not boring.
     */
    private BoringLayout mOppositeLayout;
    /**
     * Null during the superclass constructor, so background calls made then take the plain View
     * path.
     */
    private TintableHelper mTintableHelper = null;

    public TwoAlignTextView(Context context) {
        super(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.setOutlineProvider(new TintableHelper.TintableOutlineProvider(this));
        }
        // Paddings are read after the superclass constructor has applied attributes and any
        // background, and are given to the helper.
        Rect paddings = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        mTintableHelper = new TintableHelper(this, paddings);
    }

    public TwoAlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.setOutlineProvider(new TintableHelper.TintableOutlineProvider(this));
        }
        Rect paddings = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        mTintableHelper = new TintableHelper(this, paddings);
    }

    public TwoAlignTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.setOutlineProvider(new TintableHelper.TintableOutlineProvider(this));
        }
        Rect paddings = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        mTintableHelper = new TintableHelper(this, paddings);
    }

    // Text after the splitter is drawn separately with the opposite alignment.
    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text != null) {
            // Only the first "|" splits and is dropped: "Plan|Pro|X" shows "Plan", and mText
            // becomes "Pro|X".
            int indexOfSplitter = text.toString().indexOf(SPLITTER);
            if (indexOfSplitter != -1) {
                super.setText(text.subSequence(0, indexOfSplitter), type);
                mText = text.subSequence(indexOfSplitter + 1, text.length());
            } else {
                super.setText(text, type);
                mText = "";
            }
        } else {
            super.setText(null, type);
            mText = "";
        }
        invalidateOppositeLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Rebuilt after measuring because the layout width comes from getMeasuredWidth, which is 0
        // before the first measure.
        invalidateOppositeLayout();
    }

    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);
        invalidateOppositeLayout();
    }

    private void invalidateOppositeLayout() {
        try {
            // Guards calls from onMeasure or setGravity that arrive before setText has stored a
            // value.
            if(mText == null){
                mText = "";
            }
            Log.d(TAG, "invalidateOppositeLayout: " + mText);
            TextPaint paint = getPaint();
            if (paint == null) {
                return;
            }

            // Null when the text does not fit a single simple line. The existing mOppositeLayout
            // is then dropped.
            BoringLayout.Metrics fullTextMetrics = BoringLayout.isBoring(mText, paint);
            if (fullTextMetrics == null) {
                mOppositeLayout = null;
                return;
            }

            // Uses the full measured width, paddings included; onDraw's shift by the right
            // compound padding pulls the right-aligned text back inside.
            int availableWidth = getMeasuredWidth();
            final Layout.Alignment opposite = Layout.Alignment.ALIGN_OPPOSITE;
            float lineSpacingMulti = getLineSpacingMultiplier();
            float lineSpacingExtra = getLineSpacingExtra();

            // An existing layout is reused through replaceOrMake. Passing false leaves out extra
            // font padding.
            mOppositeLayout = mOppositeLayout == null ? BoringLayout.make(mText, paint, availableWidth,
                    opposite, lineSpacingMulti, lineSpacingExtra, fullTextMetrics, false) :
                    mOppositeLayout.replaceOrMake(mText, paint, availableWidth, opposite,
                            lineSpacingMulti, lineSpacingExtra, fullTextMetrics, false);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mOppositeLayout == null) {
            return;
        }

        // save and restore keep the clip and translation from prepareCanvas away from anything
        // drawn later.
        canvas.save();
        final int layoutHeight = mOppositeLayout.getHeight();

        prepareCanvas(canvas, layoutHeight);

        mOppositeLayout.draw(canvas);
        canvas.restore();
    }

    private void prepareCanvas(Canvas canvas, int layoutHeight) {
        final int compoundPaddingLeft = getCompoundPaddingLeft();
        final int compoundPaddingRight = getCompoundPaddingRight();
        final int compoundPaddingTop = getCompoundPaddingTop();
        final int compoundPaddingBottom = getCompoundPaddingBottom();
        final int extendedPaddingTop = getExtendedPaddingTop();
        final int extendedPaddingBottom = getExtendedPaddingBottom();

        final int scrollX = getScrollX();
        final int scrollY = getScrollY();
        // tw is the right edge of the text area in view coordinates; th is the height between the
        // top and bottom compound paddings.
        final int tw = getRight() - getLeft() - compoundPaddingRight;
        final int th = getBottom() - getTop() - compoundPaddingBottom - compoundPaddingTop;
        // At this scroll the layout's bottom meets the text area's bottom, and then the clip does
        // not cut away the bottom padding.
        final int bottomScroll = layoutHeight - th;

        float fromLeft = compoundPaddingLeft + scrollX;
        float fromTop = (scrollY == 0) ? 0 : (extendedPaddingTop + scrollY);
        float toRight = tw + scrollX;
        float toBottom = getBottom() - getTop() + scrollY - (scrollY == bottomScroll ? 0 : extendedPaddingBottom);

        final float shadowRadius = getShadowRadius();
        // A shadow widens the clip on each side it reaches. Example: radius 4 and dx 2 give left
        // -2 and right +6.
        if (shadowRadius != 0) {
            final float shadowDx = getShadowDx();
            final float shadowDy = getShadowDy();

            fromLeft += Math.min(0, shadowDx - shadowRadius);
            toRight += Math.max(0, shadowDx + shadowRadius);

            fromTop += Math.min(0, shadowDy - shadowRadius);
            toBottom += Math.max(0, shadowDy + shadowRadius);
        }

        final int gravity = getGravity();
        final boolean hasNonTopGravity = (gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.TOP;
        final int verticalOffset = hasNonTopGravity ? getVerticalOffset(gravity, layoutHeight, extendedPaddingTop, extendedPaddingBottom) : 0;

        canvas.clipRect(fromLeft, fromTop, toRight, toBottom);
        // Only the right padding is used horizontally; the left compound padding does not shift
        // the layout.
        canvas.translate(-compoundPaddingRight, verticalOffset);
    }

    /**
     * Offsets come from getMeasuredHeight, not the text area height; a layout taller than the
     * space leaves the offset at 0.
     */
    private int getVerticalOffset(int gravity, int layoutHeight, int extendedPaddingTop, int extendedPaddingBottom) {
        int verticalOffset = 0;
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.BOTTOM:
                // Example: height 100, paddings 10 and 10, layout height 40 gives 90, so the
                // offset is 50.
                int extraSpace = getMeasuredHeight() - extendedPaddingBottom;
                if (layoutHeight < extraSpace) {
                    verticalOffset = extraSpace - layoutHeight;
                }
                break;

            case Gravity.TOP:
                break;

            default:
                // Example: height 100, paddings 10 top and 20 bottom, layout 40 give align 90 and
                // difference 50, halved to 25.
                int align = getMeasuredHeight() + extendedPaddingTop - extendedPaddingBottom;
                if (layoutHeight < align) {
                    verticalOffset = align - layoutHeight;
                }
                verticalOffset = Math.round(verticalOffset / 2.0f);
                break;
        }

        return verticalOffset;
    }

    @Override public final Drawable getBackground() {
        // Until the helper exists, reads go to the plain View background.
        return mTintableHelper != null ? mTintableHelper.getDrawable() : super.getBackground();
    }

    @Override public final void setBackground(Drawable background) {
        if (mTintableHelper != null) {
            mTintableHelper.setDrawable(background);
        } else {
            super.setBackground(background);
        }
    }

    @SuppressWarnings("deprecation") @Override public void setBackgroundDrawable(Drawable background) {
        // Paddings are saved and restored because a drawable with its own padding can replace the
        // view's padding when set.
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        super.setBackgroundDrawable(background);
        setPadding(left, top, right, bottom);
    }

    @Override protected final void drawableStateChanged() {
        super.drawableStateChanged();
        if (mTintableHelper != null) {
            if (mTintableHelper.onStateChanged()) {
                invalidate();
            }
        }
    }

    @Override public boolean performClick() {
        // The finally block notifies the helper after the return value is computed, even if a
        // click listener throws.
        try {
            return super.performClick();
        } finally {
            if (mTintableHelper != null) {
                mTintableHelper.performClick();
            }
        }
    }

    @Override
    public final void setSuper(Drawable background) {
        super.setBackground(background);
    }

    @Override
    public final Drawable getSuper() {
        return super.getBackground();
    }
}
