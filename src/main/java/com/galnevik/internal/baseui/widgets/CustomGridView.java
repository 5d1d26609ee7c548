/*
 * A GridView whose every constructor resolves styled attributes against the customGridViewStyle
 * theme attribute and the Widget_CustomGridView style, then hands them to init, which obtains the
 * attribute set and recycles it.
 */
package com.galnevik.internal.baseui.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.GridView;

import com.galnevik.internal.baseui.R;

public final class CustomGridView extends GridView {

  private static final String TAG = "CustomGridView";

  public CustomGridView(Context context) {
    this(context, null);
  }

  public CustomGridView(Context context, @Nullable AttributeSet attrs) {
    // Falls back to the theme's customGridViewStyle attribute so inflated views pick up themed
    // defaults.
    this(context, attrs, R.attr.customGridViewStyle);
  }

  public CustomGridView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // The three-argument path supplies Widget_CustomGridView as the default style resource; the
    // four-argument constructor takes it from the caller instead.
    init(context, attrs, defStyleAttr, R.style.Widget_CustomGridView);
  }

  /**
   * Only usable on API 21 and later, where the four-argument GridView constructor exists.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public CustomGridView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                        int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context, attrs, defStyleAttr, defStyleRes);
  }

  private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable
        .CustomGridView, defStyleAttr, defStyleRes);
    // The TypedArray must be recycled after use; no attribute values are read from it here.
    a.recycle();
  }
}
