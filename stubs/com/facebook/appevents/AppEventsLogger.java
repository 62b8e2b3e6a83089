// Plain stand-in for the Facebook SDK's AppEventsLogger (a sign-in and social service, not rebuilt): it keeps the events
// it logged, in order, so that a test can read them; a purchase is the event "fb_mobile_purchase" with its amount as
// value and its currency as the parameter "fb_currency", as Facebook logs it.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    public static final String EVENT_NAME_PURCHASED = "fb_mobile_purchase";
    public static final String EVENT_PARAM_CURRENCY = "fb_currency";

    private static final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /** The events logged so far, oldest first. */
    public static List<Event> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    public static void clearLoggedEvents() {
        events.clear();
    }

    public void logEvent(String eventName) {
        events.add(new Event(eventName, null, new Bundle()));
    }

    public void logEvent(String eventName, Bundle parameters) {
        events.add(new Event(eventName, null, parameters != null ? new Bundle(parameters) : new Bundle()));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        logPurchase(purchaseAmount, currency, null);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Bundle bundle = parameters != null ? new Bundle(parameters) : new Bundle();
        bundle.putString(EVENT_PARAM_CURRENCY, currency.getCurrencyCode());
        events.add(new Event(EVENT_NAME_PURCHASED, purchaseAmount.doubleValue(), bundle));
    }

    public static final class Event {
        public final String name;
        public final Double valueToSum;
        public final Bundle parameters;

        Event(String name, Double valueToSum, Bundle parameters) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.parameters = parameters;
        }

        @Override
        public String toString() {
            return "{Event name:" + name + " valueToSum:" + valueToSum + " parameters:" + parameters + "}";
        }
    }
}
