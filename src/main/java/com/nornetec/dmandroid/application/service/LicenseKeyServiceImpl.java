/*
 * Keeps one licence key state per process and shares it between threads. register passes the key
 * to the licence manager, replaces the state and notifies listeners. The getters read the current
 * state, and the licence type is asked of the manager on each call. The volatile state and the
 * copy-on-write listener list let other threads read and subscribe while register runs.
 */
package com.nornetec.dmandroid.application.service;

import android.content.Context;

import com.nornetec.arielle.license.LicenseManagerFactory;
import com.nornetec.dmandroid.application.model.licensekey.LicenseKey;
import com.nornetec.dmandroid.application.model.licensekey.LicenseKeyState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Licence key service of the settings pages, over the licence manager of the process: a key is
 * registered there. The manager verifies no key (see LicenseManager), so the state keeps the
 * invalid key and the licence type follows what the manager's licence allows.
 */
public class LicenseKeyServiceImpl implements LicenseKeyService {

    private static LicenseKeyServiceImpl theInstance;

    /**
     * Copy-on-write: the notification loop walks a snapshot, so a listener added during
     * notification is not visited in that round.
     */
    private final List<LicenseKeyListener> listeners = new CopyOnWriteArrayList<LicenseKeyListener>();
    /**
     * Volatile, so each getter sees the newest state. Two getters called one after the other can
     * still see different states if register runs between them.
     */
    private volatile LicenseKeyState state = new LicenseKeyState();

    /**
     * Synchronized, so concurrent first calls create only one instance. The context argument is
     * not used.
     */
    public static synchronized LicenseKeyServiceImpl getInstance(Context context) {
        if (theInstance == null) {
            theInstance = new LicenseKeyServiceImpl();
        }
        return theInstance;
    }

    @Override
    public LicenseKeyState register(String key) {
        LicenseManagerFactory.getLicenseManager().registerLicenseKey(key);
        // The new state is built without the key passed in, so what it reports comes from its own
        // construction.
        state = new LicenseKeyState();
        // Listeners run on the caller's thread, in the order they were added, and get the same
        // object that register returns.
        for (LicenseKeyListener listener : listeners) {
            listener.onKeyStatusChanged(state);
        }
        return state;
    }

    @Override
    public LicenseKeyState getState() {
        return state;
    }

    @Override
    public boolean isValidKey() {
        return state.isValid();
    }

    @Override
    public String getWatermark() {
        return state.getWatermark();
    }

    @Override
    public String getKeyString() {
        return state.getKey().getKeyString();
    }

    @Override
    public LicenseKey getKey() {
        return state.getKey();
    }

    /**
     * BDP is the licence that allows no network use.
     */
    @Override
    public LicenseType getLicenseType() {
        // Asked on every call and not cached, so the answer follows whatever licence the manager
        // holds at that moment.
        return LicenseManagerFactory.getLicenseManager().getLicenseInfo().isNetworkUseAllowed()
                ? LicenseType.CONSUMER : LicenseType.BDP;
    }

    @Override
    public void addLicenseKeyStateListener(LicenseKeyListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice.
        listeners.add(listener);
    }
}
