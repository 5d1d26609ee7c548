/*
 * Inflates a fixed layout through view binding and holds the binding until onDestroy clears it.
 */
package com.galnevik.sellanor.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.sellanor.sellanor.databinding.FragmentWaitPurchaseRegistrationBinding;

public class WaitPurchaseRegistration extends Fragment {

    private FragmentWaitPurchaseRegistrationBinding binding;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // attachToParent is false because the fragment manager adds the returned root to container
        // itself.
        binding = FragmentWaitPurchaseRegistrationBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the reference so the inflated views are no longer held once the fragment is
        // destroyed.
        binding = null;
    }

}
