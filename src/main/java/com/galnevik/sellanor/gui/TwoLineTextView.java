/*
 * Shows text whose first line uses the normal style and whose later lines use a secondary text
 * appearance read from the secondaryLineAppearance attribute. Each constructor ends in init, which
 * reads the attribute and then sets the current text again so the span is applied. The overridden
 * setText adds the span only when an appearance is set and the text contains a newline.
 */
package com.galnevik.sellanor.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sellanor.sellanor.R;

public final class TwoLineTextView extends FixedTextView {
	
	private static final int DEFAULT_SECONDARY_LINE_APPEARANCE = 0;

	/**
	 * 0 means no secondary appearance, and setText then passes text through unchanged.
	 */
	private int mSecondaryAppearance = DEFAULT_SECONDARY_LINE_APPEARANCE;

	public TwoLineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Default style resource used when neither the XML nor the theme attribute supplies a
		// value.
		init(context, attrs, defStyle, R.style.Nup_Widget_TwoLineTextViewStyle);
	}
	
	public TwoLineTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs, defStyleAttr, defStyleRes);
	}
	
	public TwoLineTextView(Context context) {
		this(context, null);
	}
	
	public TwoLineTextView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.twoLineTextViewStyle);
	}
	
	private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TwoLineTextView, defStyle, defStyleRes);
		try {
			// If the lookup throws, the field keeps 0 and spans stay off.
			mSecondaryAppearance = a.getResourceId(R.styleable.TwoLineTextView_secondaryLineAppearance, DEFAULT_SECONDARY_LINE_APPEARANCE);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} finally {
			a.recycle();
		}
		// Text set during the super constructor was handled before the appearance was known, so it
		// is applied again now.
		setText(getText(), TextView.BufferType.NORMAL);
	}
	
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		if (text != null && mSecondaryAppearance != DEFAULT_SECONDARY_LINE_APPEARANCE) {
			// For example, with "Title", a newline and "Sub", the newline sits at 5 and the span
			// covers 6 to 9.
			int lineSplitter = text.toString().indexOf("\n");
			if (lineSplitter != -1) {
				SpannableStringBuilder spannable = new SpannableStringBuilder(text);
				// Everything after the first line break gets the secondary appearance
				spannable.setSpan(new TextAppearanceSpan(getContext(), mSecondaryAppearance), lineSplitter + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The SPANNABLE buffer type keeps the span on the text passed to the superclass.
				super.setText(spannable, BufferType.SPANNABLE);
			} else {
				super.setText(text, type);
			}
		} else {
			super.setText(text, type);
		}
	}
}
