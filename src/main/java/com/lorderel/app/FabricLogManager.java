/*
 * Sends app-open, sign-up and purchase events to Firebase Analytics through one FirebaseAnalytics
 * instance, created on first use, that each log method fetches through getFirebaseAnalytics. Each
 * method builds a Bundle of parameters and logs only when that instance is non-null.
 */
package com.lorderel.app;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FabricLogManager {

    public static final String EVENT_APP_OPEN = "App open";
    public static final String ITEM_NAME_NEW_RENTAL = "NEW_RENTAL";
    public static final String ITEM_NAME_ACTIVATE_CLUB_PLAN = "ACTIVATE_CLUB_PLAN";

    private static FirebaseAnalytics firebaseAnalytics;

    public static void logAppOpen() {
        if (getFirebaseAnalytics() != null) {
            Bundle params = new Bundle();
            getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.APP_OPEN, params);
        }
    }

    public static void logRegistration(boolean success) {
        if (getFirebaseAnalytics() != null) {
            Bundle params = new Bundle();
            // Sign-ups are always tagged with the method Android_App; success carries the outcome.
            params.putString("method", "Android_App");
            params.putBoolean("success", success);
            getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SIGN_UP, params);
        }
    }

    public static void logPurchase(String itemName, String price, boolean success) {
        // Drops HTML tags, then keeps only digits and dots, so "$9.99" or a checkout label such as
        // "...<font color=#940000> <b> $9.99 <b></font>" becomes "9.99". This runs before the
        // analytics check, so price must be non-null even when nothing is logged.
        price = price.replaceAll("<[^>]*>", "").replaceAll("[^\\d.]", "");
        if (getFirebaseAnalytics() != null) {
            Bundle params = new Bundle();
            params.putString("currency", "USD");
            params.putString("item", itemName);
            params.putString("price", price);
            params.putBoolean("success", success);
            getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.PURCHASE, params);
        }
    }

    /**
     * Creates the instance on first use from the application context; later calls reuse the static
     * field, so ABNApplication.getContext() is read only until the instance exists.
     */
    private static FirebaseAnalytics getFirebaseAnalytics() {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(ABNApplication.getContext());
        }
        return firebaseAnalytics;
    }
}
