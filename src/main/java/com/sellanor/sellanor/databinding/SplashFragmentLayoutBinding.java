/*
 * Binds the splash screen layout to typed fields: inflate builds the view tree, and bind looks up
 * the progress indicator and the logo by id. The root FrameLayout serves both as getRoot and as
 * splashContainer.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.sellanor.R;

public final class SplashFragmentLayoutBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final ProgressBar initProgressIndicator;
    @NonNull
    public final ImageView logoImg;
    @NonNull
    public final FrameLayout splashContainer;

    private SplashFragmentLayoutBinding(@NonNull FrameLayout rootView, @NonNull ProgressBar initProgressIndicator, @NonNull ImageView logoImg, @NonNull FrameLayout splashContainer) {
        this.rootView = rootView;
        this.initProgressIndicator = initProgressIndicator;
        this.logoImg = logoImg;
        this.splashContainer = splashContainer;
    }

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public FrameLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static SplashFragmentLayoutBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    @NonNull
    public static SplashFragmentLayoutBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches the view; attaching here means bind always receives the
        // layout's own root, and attachToParent therefore requires a non-null parent.
        View root = layoutInflater.inflate(R.layout.splash_fragment_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SplashFragmentLayoutBinding bind(@NonNull View view) {
        // Id of the view being looked up, reported if it is missing
        int missingId = R.id.initProgressIndicator;
        ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(view, R.id.initProgressIndicator);
        if (progressBar != null) {
            missingId = R.id.logo_img;
            ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, R.id.logo_img);
            if (imageView != null) {
                // The root itself is the splash container, so rootView and splashContainer refer
                // to the same view; a root that is not a FrameLayout fails here with a
                // ClassCastException.
                FrameLayout frameLayout = (FrameLayout) view;
                return new SplashFragmentLayoutBinding((FrameLayout) view, progressBar, imageView, frameLayout);
            }
        }
        // Reached when either child is absent; the message names the first id not found, for
        // example the logo id when only the progress bar exists.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
    }
}
