/*
 * Hosts the onboarding pager and logs an analytics event for each slide shown. On the last step it
 * records that onboarding was seen and hands over to SplashActivity. currentPage is shared by
 * swipes, through onPageSelected, and by showNextPage, which child pages call from their next
 * button. The button writes pref_is_onboarding_shown when it reaches the last page and again when
 * pressed there, and then openMain is called.
 */
package com.galnevik.sellanor.gui.onboarding;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sellanor.sellanor.R;
import com.galnevik.sellanor.gui.SplashActivity;

public class OnboardingFragment extends Fragment {

    private final String TAG = OnboardingFragment.class.getSimpleName();

    private OnboardingViewPager videoPager;
    /**
     * Kept while only the view is rebuilt, so the pager reopens on the last page reached.
     */
    private int currentPage = 0;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());

        videoPager = view.findViewById(R.id.video_pager);

        // Only the visible page is resumed, so each child's onResume, which fades in its title and
        // button, runs when that page becomes current.
        OnboardingVideoAdapter adapter = new OnboardingVideoAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        videoPager.setAdapter(adapter);
        videoPager.setCurrentItem(currentPage, true);
        videoPager.setPagingEnabled(true);

        videoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                // Positions are zero-based and events one-based, so position 2 logs
                // onboarding_slide_3.
                mFirebaseAnalytics.logEvent("onboarding_slide_" + (position + 1), null);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The listener is added after setCurrentItem, so the first slide gets no onPageSelected
        // and its event is logged here.
        mFirebaseAnalytics.logEvent("onboarding_slide_" + "1", null);
    }

    public void showNextPage() {
        currentPage++;
        // With three pages, pressing next on page 2 makes currentPage 3, which equals the count,
        // so onboarding ends instead of moving the pager; the host must be SplashActivity.
        if (currentPage == videoPager.getAdapter().getCount()) {
            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putBoolean("pref_is_onboarding_shown", true).apply();
            ((SplashActivity)getActivity()).openMain();
        } else {
            // Reaching the last page by the button already marks onboarding as shown, so leaving
            // the app there does not repeat it; swiping to that page does not write the flag.
            if(currentPage == videoPager.getAdapter().getCount() - 1 ) {
                SharedPreferences.Editor sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit();
                sharedPrefs.putBoolean("pref_is_onboarding_shown", true);
                sharedPrefs.apply();

                // Read back only to log the stored value.
                boolean isStored = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("pref_is_onboarding_shown", false);
                Log.d(TAG, String.valueOf(isStored));
            }

            videoPager.setCurrentItem(currentPage, true);
        }
    }
}
