/*
 * Passes system call-state events to registered PhoneStateCallback objects. The lazily created
 * singleton registers one PhoneStateListener for LISTEN_CALL_STATE with the TelephonyManager. Each
 * onCallStateChanged goes to every registered callback, and the state decides whether onRinging,
 * onIdle or onOffhook is called. release unregisters the listener, clears the fields and clears
 * the singleton, so release may be called only once on an instance.
 */
package com.rentalia.yingyuword.utils;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

public class PhoneStateManager {
    private static PhoneStateManager instance;

    private TelephonyManager telephonyManager;
    private PhoneCallListener phoneListener;
    private List<PhoneStateCallback> listeners = new ArrayList<>();

    private PhoneStateManager(Context context) {
        // The application context is used so the static singleton does not hold on to an Activity.
        Context appContext = context.getApplicationContext();
        telephonyManager = (TelephonyManager) appContext
                .getSystemService(Context.TELEPHONY_SERVICE);

        phoneListener = new PhoneCallListener();
        telephonyManager
                .listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static PhoneStateManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PhoneStateManager.class) {
                if (instance == null) {
                    instance = new PhoneStateManager(context);
                }
            }
        }

        return instance;
    }


    public void addListener(PhoneStateCallback listener) {
        // A callback that is already registered, by equals, is not added again, so it fires once
        // per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PhoneStateCallback listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    private void notifyListeners(int phoneState, String phoneNumber) {
        for (PhoneStateCallback listener : listeners) {
            // Any state other than these three is ignored.
            switch (phoneState) {
                case TelephonyManager.CALL_STATE_RINGING:
                    listener.onRinging(phoneNumber);
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    listener.onIdle(phoneNumber);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    listener.onOffhook(phoneNumber);
                    break;
            }
        }
    }

    /**
     * Stops listening and drops the cached instance, so the next getInstance starts a new manager.
     */
    public void release() {
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        phoneListener = null;
        telephonyManager = null;
        instance = null;
    }

    /**
     * 电话状态监听器
     */
    private class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int phoneState, String phoneNumber) {
            notifyListeners(phoneState, phoneNumber);
        }
    }

    public interface PhoneStateCallback {
        void onRinging(String phoneNumber);
        void onIdle(String phoneNumber);
        void onOffhook(String phoneNumber);
    }
}
