/*
 * A TextView that can stop layout requests between lockLayout and unlockLayout, and can paint a
 * drawable over its text. The foreground drawable's bounds follow the view size, and its state
 * follows the view's drawable state. Both lock flags are kept across instance-state save and
 * restore through SavedState.
 */
package com.galnevik.sellanor.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class FixedTextView extends TextView {

	private Drawable mForegroundDrawable = null;
	
	private boolean blockLayout = false;
	private boolean firstBlock = false;
	
	
	public FixedTextView(Context context) {
		super(context);
	}

	public FixedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FixedTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void requestLayout() {
		// Both flags must be set. firstBlock is raised only by unlockLayout, and only when a text
		// layout already exists. So the first lock after construction still lets requests through:
		// lock, then unlock once laid out, then lock again, and only then are requests skipped.
		if (firstBlock && blockLayout) {
			// skip layout request
			return;
		}
		super.requestLayout();
	}
	
	public final void lockLayout() {
		blockLayout = true;
	}
	
	public final void unlockLayout() {
		blockLayout = false;
		// getLayout returns null until the text has been laid out, and in that case later locks
		// have no effect.
		firstBlock = (super.getLayout() != null);
	}
	
	public final void setForegroundDrawable(Drawable drawable) {
		mForegroundDrawable = drawable;
		if (drawable != null) {
			// Before the first measure the width and height are 0, which gives empty bounds;
			// onSizeChanged corrects them later.
			drawable.setBounds(0, 0, getWidth(), getHeight());
		}
		invalidate();
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (mForegroundDrawable != null) {
			mForegroundDrawable.setState(getDrawableState());
			invalidate();
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mForegroundDrawable != null) {
			// The foreground covers the whole view. Its bounds follow every size change.
			mForegroundDrawable.setBounds(0, 0, w, h);
		}
	}	
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing after the text puts the foreground on top of it.
		super.onDraw(canvas);
		if (mForegroundDrawable != null) {
			mForegroundDrawable.draw(canvas);
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable state = super.onSaveInstanceState();
		SavedState savedState = new SavedState(state);
		savedState.setBlockLayout(blockLayout);
		savedState.setFirstBlock(firstBlock);
		return savedState;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Expects the SavedState produced by onSaveInstanceState; any other Parcelable type throws
		// ClassCastException here.
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		blockLayout = savedState.isBlockLayout();
		firstBlock = savedState.isFirstBlock();
	}
	
	protected final Drawable getForegroundDrawable() {
		return mForegroundDrawable;
	}

	public static final class SavedState extends View.BaseSavedState {

		/**
		 * The Parcelable contract looks up this static field by the name CREATOR to rebuild
		 * instances from a Parcel.
		 */
		public static final Creator CREATOR = new Creator();

		private boolean blockLayout = false;
		private boolean firstBlock = false;
	
		public SavedState(Parcelable parcelable) {
			super(parcelable);
		}

		public SavedState(Parcel source) {
			super(source);
			// Reads the flags in the order and count that writeToParcel writes them: blockLayout
			// first, then firstBlock.
			boolean[] data = new boolean[2];
			source.readBooleanArray(data);
			blockLayout = data[0];
			firstBlock = data[1];
		}
		
		final boolean isBlockLayout() {
			return blockLayout;
		}

		final void setBlockLayout(boolean blockLayout) {
			this.blockLayout = blockLayout;
		}

		final boolean isFirstBlock() {
			return firstBlock;
		}

		final void setFirstBlock(boolean firstBlock) {
			this.firstBlock = firstBlock;
		}	
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeBooleanArray(new boolean[] { blockLayout, firstBlock});
		}
		
		
	    private static final class Creator implements Parcelable.Creator<SavedState> {

	        @Override
	        public SavedState createFromParcel(Parcel source) {
	            return new SavedState(source);
	        }

	        @Override
	        public SavedState[] newArray(int size) {
	            return new SavedState[size];
	        }
	    }
	}	
}
