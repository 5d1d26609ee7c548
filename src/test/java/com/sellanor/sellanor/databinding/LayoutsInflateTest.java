package com.sellanor.sellanor.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.sellanor.sellanor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/**
 * Inflates every layout that has a binding class through that class's inflate(LayoutInflater), so
 * a bound view that is missing or of the wrong type fails the test. A plain Application keeps the
 * app's own start-up out of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutsInflateTest {

    @Test
    public void everyBindingInflates() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        int bindings = 0;
        for (Field layout : R.layout.class.getFields()) {
            Class<?> binding;
            try {
                binding = Class.forName(getClass().getPackage().getName() + "." + className(layout.getName()));
            } catch (ClassNotFoundException e) {
                continue; // inflated without a binding (dialog_our_app, our_app_item)
            }
            try {
                assertNotNull(layout.getName(), binding.getMethod("inflate", LayoutInflater.class).invoke(null, inflater));
            } catch (InvocationTargetException e) {
                throw new AssertionError(layout.getName() + ": " + e.getCause(), e.getCause());
            }
            bindings++;
        }
        assertEquals("layouts with a binding class", 31, bindings);
    }

    /** fragment_main -> FragmentMainBinding */
    private static String className(String layout) {
        StringBuilder sb = new StringBuilder();
        for (String part : layout.split("_")) {
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.append("Binding").toString();
    }
}
