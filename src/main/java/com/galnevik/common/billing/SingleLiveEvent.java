package com.galnevik.common.billing;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.HashMap;
import java.util.Map;

/**
 * A LiveData for one-off events: each observer gets each value set after it started observing
 * once, and never a value from before, so an event does not replay on re-subscription or
 * rotation.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {

    /**
     * The caller's observer to the wrapper registered for it. Main thread only, like LiveData.
     */
    private final Map<Observer<? super T>, PendingObserver> wrappers = new HashMap<>();

    @MainThread
    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
        PendingObserver wrapper = new PendingObserver(observer);
        wrappers.put(observer, wrapper);
        super.observe(owner, wrapper);
    }

    /**
     * Accepts the caller's own observer. LiveData itself passes the wrapper when the owner is
     * destroyed.
     */
    @MainThread
    @Override
    public void removeObserver(@NonNull Observer<? super T> observer) {
        PendingObserver wrapper = wrappers.remove(observer);
        if (wrapper == null) {
            wrappers.values().remove(observer);
        }
        super.removeObserver(wrapper != null ? wrapper : observer);
    }

    /**
     * postValue also ends up here, on the main thread.
     */
    @MainThread
    @Override
    public void setValue(T value) {
        for (PendingObserver wrapper : wrappers.values()) {
            wrapper.pending = true;
        }
        super.setValue(value);
    }

    private class PendingObserver implements Observer<T> {
        private final Observer<? super T> observer;
        private boolean pending;

        PendingObserver(Observer<? super T> observer) {
            this.observer = observer;
        }

        @Override
        public void onChanged(T t) {
            if (pending) {
                pending = false;
                observer.onChanged(t);
            }
        }
    }
}
