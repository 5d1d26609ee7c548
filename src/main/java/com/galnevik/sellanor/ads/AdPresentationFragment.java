package com.galnevik.sellanor.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.sellanor.sellanor.R;
import com.galnevik.sellanor.Application;
import com.galnevik.sellanor.gui.NetworkServicesViewModel;
import com.galnevik.sellanor.gui.SplashActivity;
import com.galnevik.sellanor.gui.SplashActivityViewModel;

/**
 * Waits for the prefetched app-open ad, shows it, and then routes as its arguments say:
 * show_onboarding, else launch_main, else it closes the splash. A load that ends without an ad, or
 * that is still running when the wait runs out, routes the same way without an ad.
 */
public class AdPresentationFragment extends Fragment {
    private static final String TAG = "AdPresentation";
    /**
     * The wait in ms when NetworkServicesViewModel.timeOut is -1 (not a first start).
     */
    private static final int DEFAULT_TIME_OUT = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeOutTask = this::stopWaiting;
    private SplashActivityViewModel splashViewModel;
    private boolean waiting = true;
    private boolean routePending = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ad_presentation_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both view models already exist in SplashActivity's store, so these are its instances,
        // including the timeOut it set.
        splashViewModel = new ViewModelProvider(requireActivity()).get(SplashActivityViewModel.class);
        NetworkServicesViewModel networkServicesViewModel =
                new ViewModelProvider(requireActivity()).get(NetworkServicesViewModel.class);
        int timeOut = networkServicesViewModel.timeOut != -1 ? networkServicesViewModel.timeOut : DEFAULT_TIME_OUT;
        handler.postDelayed(timeOutTask, timeOut);

        AdPrefetcher adPrefetcher = Application.getAdPrefetcher().get();
        adPrefetcher.getLoading().observe(getViewLifecycleOwner(), loading -> {
            if (!waiting || loading) return;
            waiting = false;
            handler.removeCallbacks(timeOutTask);
            if (adPrefetcher.isAdAvailable()) {
                saveTimeOut();
                adPrefetcher.show(requireActivity(), this::goNext);
            } else {
                goNext();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (routePending) {
            routePending = false;
            route();
        }
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(timeOutTask);
        super.onDestroyView();
    }

    private void stopWaiting() {
        Log.i(TAG, "no ad in time");
        waiting = false;
        goNext();
    }

    /**
     * Application.isTimeRunOut reads this, in ms, to leave the next ten minutes without an ad.
     */
    private void saveTimeOut() {
        SharedPreferences settings = requireContext().getSharedPreferences("store", Context.MODE_PRIVATE);
        settings.edit().putLong("time_out", System.currentTimeMillis()).apply();
    }

    /**
     * The ad can close before the splash is started again, and the splash drops fragments that
     * arrive before then, so routing waits for this fragment to resume.
     */
    private void goNext() {
        if (isResumed()) route();
        else routePending = true;
    }

    private void route() {
        Activity activity = requireActivity();
        Bundle args = requireArguments();
        if (args.getBoolean("show_onboarding")) {
            splashViewModel.getShowOnboarding().postValue(true);
        } else if (args.getBoolean("launch_main")) {
            ((SplashActivity) activity).openMain();
        } else {
            activity.finish();
        }
    }
}
