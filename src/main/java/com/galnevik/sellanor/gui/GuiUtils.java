/*
 * Helpers for views and maps. makeOpaque gives a view the window background colour and a listener
 * that consumes every touch, and makeTranslucent removes only that listener. getKeysByValue does a
 * reverse lookup using equalsCompat.
 */
package com.galnevik.sellanor.gui;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.sellanor.sellanor.R;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class GuiUtils {

	private static final int DEFAULT_BACKGROUND_RESOURCE = R.color.nup_bg_window;
	private static final View.OnTouchListener TOUCH_LISTENER = new OpaqueTouchListener();
	
	public static final void makeOpaque(View v) {
		if (v == null) {
			return;
		}
		v.setBackgroundResource(DEFAULT_BACKGROUND_RESOURCE);
		v.setOnTouchListener(TOUCH_LISTENER);
	}
	
	public static final void makeTranslucent(View v) {
		if (v == null) {
			return;
		}
		v.setOnTouchListener(null);
	}
	
	
	public static <T,E> Set<T> getKeysByValue(Map<T, E> map, E value) {
		// Scans every entry. For example, {a=1, b=2, c=1} with value 1 gives {a, c}, and no match
		// gives an empty set.
		Set<T> keys = new HashSet<T>();
		for (Map.Entry<T, E> entry : map.entrySet()) {
			if (equalsCompat(value, entry.getValue())) {
				keys.add(entry.getKey());
			}
		}
		return keys;
	}
	
	public static final boolean equalsCompat(Object obj1, Object obj2) {
		// Objects.equals exists from API 19; both branches give the same result, including true
		// for two nulls.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return equalsKitKat(obj1, obj2);
		} else {
			return equalsBase(obj1, obj2);
		}
	}	
	
	private static final boolean equalsKitKat(Object obj1, Object obj2) {
		return Objects.equals(obj1, obj2);
	}
	
	private static final boolean equalsBase(Object obj1, Object obj2) {
		return (obj1 == null) ? obj2 == null : obj1.equals(obj2);
	}	
	
	private static class OpaqueTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true consumes the event, so it does not fall through to views underneath.
			return true;
		}	
	}
}
