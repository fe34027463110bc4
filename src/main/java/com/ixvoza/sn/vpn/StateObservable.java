/*
 * An observer registry with a change mark. A producer calls setChanged and then one notify method,
 * which clears the mark and calls the matching ChangeListener callback on each registered
 * listener. A notify call without a preceding setChanged delivers nothing, and only the first
 * notify after each setChanged is delivered.
 */
package com.ixvoza.sn.vpn;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the observer pattern to communicate state changes.
 */
public class StateObservable {

    /**
     * Listeners are kept in insertion order without duplicates, so they are called in the order
     * they were added.
     */
    private List<ChangeListener> observers = new ArrayList<>();

    private boolean changed = false;

    /**
     * If this object has changed, as indicated by the {@link #hasChanged()} method, clears the
     * changed mark and returns a snapshot of the observers.
     *
     * @return a snapshot of the observers, or null if nothing has changed
     */
    private ChangeListener[] takeChangedObservers() {
        synchronized (this) {
            if (!hasChanged()) {
                return null;
            }
            clearChanged();
            // The snapshot is taken under the lock, and callbacks run outside it. Listeners can
            // therefore add or remove observers while being notified, and such changes take effect
            // from the next notification.
            ChangeListener[] arrayLocal = new ChangeListener[observers.size()];
            return observers.toArray(arrayLocal);
        }
    }

    protected void clearChanged() {
        changed = false;
    }

    protected void notifyError(int errorCode) {
        ChangeListener[] arrayLocal = takeChangedObservers();
        if (arrayLocal != null) {
            for (ChangeListener listener : arrayLocal) {
                listener.onError(this, errorCode);
            }
        }
    }

    public void addObserver(ChangeListener observer) {
        // Null is rejected, and an already registered observer is not added again, so it is never
        // called twice for one notification.
        if (observer == null) {
            throw new NullPointerException("observer == null");
        }
        synchronized (this) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    protected void notifyResult(Object result) {
        ChangeListener[] arrayLocal = takeChangedObservers();
        if (arrayLocal != null) {
            for (ChangeListener listener : arrayLocal) {
                listener.onResult(this, result);
            }
        }
    }

    public synchronized void removeObserver(ChangeListener observer) {
        observers.remove(observer);
    }

    public boolean hasChanged() {
        return changed;
    }

    protected void notifyCleared() {
        ChangeListener[] arrayLocal = takeChangedObservers();
        if (arrayLocal != null) {
            for (ChangeListener listener : arrayLocal) {
                listener.onCleared(this);
            }
        }
    }

    protected void notifyReady() {
        ChangeListener[] arrayLocal = takeChangedObservers();
        if (arrayLocal != null) {
            for (ChangeListener listener : arrayLocal) {
                listener.onReady(this);
            }
        }
    }

    protected void setChanged() {
        changed = true;
    }
}
