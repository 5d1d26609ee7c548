/*
 * Supplies the three onboarding pages to the pager. Each OnboardingVideoFragment is created on
 * first request with its position in the arguments and cached in fragments for later calls.
 */
package com.galnevik.sellanor.gui.onboarding;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class OnboardingVideoAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments = new ArrayList<>();

    public OnboardingVideoAdapter(@NonNull FragmentManager fm, int behavior) {
        super(fm, behavior);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // A cache miss throws IndexOutOfBoundsException, which is the path that creates the page.
        // For example, the first getItem(0) on the empty list builds page 0 and stores it at index
        // 0, and later calls for 0 return that same instance.
        try{
            return fragments.get(position);
        }catch (IndexOutOfBoundsException e){
            Fragment fr = new OnboardingVideoFragment();
            Bundle b = new Bundle();
            b.putInt(OnboardingVideoFragment.PAGE_POSITION_KEY, position);
            fr.setArguments(b);
            fragments.add(position,fr);

            return fr;
        }
    }

    // Pages are kept alive; destruction is only logged
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Log.d("dddd", "item = " + object.toString());
    }

    @Override
    public int getCount() {
        // Fixed page count; OnboardingFragment compares currentPage with it to end onboarding.
        return 3;
    }

}
