/*
 * Sends analytics to both Firebase Analytics and the app-events logger, but only when enabled.
 * Debug logging happens whether or not sending is enabled. As an interceptor, it reports a screen
 * view each time an activity resumes. Named events, with an optional bundle, and purchases go out
 * through the public methods.
 */
package com.jaldario.hangman.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.log.AndroidLogger;

import java.math.BigDecimal;
import java.util.Currency;

public final class HangmanAnalyticsSender implements ActivityController.Interceptor {

	private final AppEventsLogger appEventsLogger;

	private final AndroidLogger log = new AndroidLogger(HangmanAnalyticsSender.class);

	/**
	 * Fixed at construction; when false, the calls below only write debug logs.
	 */
	private final boolean isEnabled;

	public HangmanAnalyticsSender(Context context, boolean isEnabled) {
		this.isEnabled = isEnabled;
		appEventsLogger = AppEventsLogger.newLogger(context);
	}

	@Override
	public void onLifeCycleEvent(Activity activity, Object androidObject, InterceptorEvent event) {
		// Only events whose androidObject is null are handled here.
		if (androidObject == null) {
			if (event == InterceptorEvent.onResume) {
				seendScreen(activity);
			}
		}
	}

	public void logEvent(Context context, String eventName) {
		logEvent(context, eventName, null);
	}

	public void logEvent(Context context, String eventName, Bundle bundle) {
		if (log.isDebugEnabled()) {
			log.debug("Sending the event with name '" + eventName + "'");
		}
		if (isEnabled) {
			FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
			appEventsLogger.logEvent(eventName, bundle);
		}
	}

	/**
	 * Purchases go only to the app-events logger, not to Firebase. Currency.getInstance throws
	 * IllegalArgumentException for a code that is not ISO 4217.
	 */
	public void logPurchase(double price, String currencyCode) {
		if (log.isDebugEnabled()) {
			log.debug("Sending a purchase with amount '" + price + "' and currency '" + currencyCode + "'");
		}
		if (isEnabled) {
			appEventsLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currencyCode));
		}
	}

	private void seendScreen(Activity activity) {
		if (log.isDebugEnabled()) {
			log.debug("Sending the screen '" + activity.getClass().getSimpleName() + "'");
		}
		if (isEnabled) {
			// Null screen name and class override make Firebase name the screen from the activity
			// itself. The same simple class name is also sent as an app event.
			FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, null, null);
			appEventsLogger.logEvent(activity.getClass().getSimpleName());
		}
	}

}
