/*
 * Base activity that owns one HomeFragment and forwards work to it. The fragment is created in
 * onPostCreate from the launching intent and kept across recreation through the saved-state bundle
 * under HomeFragment.TAG. New intents and load requests are passed to it. Subclasses implement the
 * HomeFragment.Callbacks methods, through which the fragment reports init, received data, loader
 * results and completion.
 */
package com.galnevik.sellanor.gui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galnevik.sellanor.Utils;

public abstract class BaseActivity extends AppCompatActivity implements HomeFragment.Callbacks {

    @SuppressWarnings("unused")
    private static final String TAG = BaseActivity.class.getCanonicalName();

    @SuppressWarnings("unused")
    private static final int TEST_CONFIG_CHANGES = -1;

    /**
     * Null before onPostCreate or onRestoreInstanceState has run, and again after onDestroy.
     */
    private HomeFragment mHomeFragment = null;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // onRestoreInstanceState runs before onPostCreate, so a fragment restored from saved state
        // is kept rather than replaced by a fresh one.
        if(this.mHomeFragment == null) {
            this.mHomeFragment = HomeFragment.newInstance(
                    this.getFragmentManager(),
                    this.getIntent()
            );
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Replaces the field with the fragment instance recorded by onSaveInstanceState for this
        // key.
        this.mHomeFragment = (HomeFragment) this.getFragmentManager().getFragment(
                savedInstanceState,
                HomeFragment.TAG
        );
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores a reference to the fragment under HomeFragment.TAG so onRestoreInstanceState can
        // look up the same instance after recreation.
        this.getFragmentManager().putFragment(
                outState,
                HomeFragment.TAG,
                this.mHomeFragment
        );

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {

        if(this.mHomeFragment != null) {
            this.mHomeFragment = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // No null check here, unlike load: this relies on onPostCreate or onRestoreInstanceState
        // having set the fragment before a new intent arrives.
        this.mHomeFragment.onNewIntent(
                intent
        );
    }

    protected final void load(
            final String action,
            final String[] projection,
            final String selection,
            final String[] selectionArgs,
            final String sortOrder
    ) {
        // When no fragment exists, such as after onDestroy, the request is dropped without any
        // callback.
        if(null != this.mHomeFragment) {

            // load pass-thru
            this.mHomeFragment.load(
                    action,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder
            );
        }
    }

    /**
     * May return null before onPostCreate or after onDestroy.
     */
    public final HomeFragment getHomeFragment() {
        return this.mHomeFragment;
    }

    protected final void openMeOnGooglePlay() {
        Utils.openMeOnGooglePlay(this);
    }

    // HomeFragment.Callbacks interface

    @Override
    public abstract void onReceive(
            final String action,
            final Bundle extras
    );

    @Override
    public abstract void onInit(
            final String action,
            final Bundle extras
    );

    @Override
    public abstract void onDone();

    @Override
    public abstract void onLoadFinished(
            final String action,
            final Cursor resultant
    );

    @Override
    public abstract void onLoaderReset(
            final String action
    );
}
