package com.galnevik.sellanor.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sellanor.sellanor.R;

/**
 * Shows the logo and a progress indicator while SplashActivity decides where to go. The routing
 * itself stays in the activity, which replaces this fragment.
 */
public class SplashFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.splash_fragment_layout, container, false);
    }
}
