/*
 * EventBus subscriber for the tests. listen() registers a new instance on the default bus, and the
 * bus calls the onEvent overload matching each posted event's type. Each overload appends a fixed
 * label to posted, so the list keeps delivery order. Nothing here unregisters the instance, so it
 * keeps recording for as long as the bus holds it.
 */
package com.calmetec.androidtv;

import com.pritatec.event.BroadcastEventPosition;
import com.pritatec.event.NeedLoginEvent;
import com.pritatec.event.ReloadReplayAdapterEvent;
import com.pritatec.event.UpdateEvent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

import java.util.ArrayList;
import java.util.List;

/** Records the sign-in, reload and position events posted on the default bus while registered, and failed handlers. */
public class Events {

    /**
     * Labels in the order the bus delivered them.
     */
    public final List<String> posted = new ArrayList<>();

    public static Events listen() {
        Events events = new Events();
        EventBus.getDefault().register(events);
        return events;
    }

    public void onEvent(NeedLoginEvent pEvent) {
        posted.add("NeedLogin");
    }

    public void onEvent(UpdateEvent pEvent) {
        posted.add("Update");
    }

    public void onEvent(ReloadReplayAdapterEvent pEvent) {
        posted.add("Reload");
    }

    public void onEvent(BroadcastEventPosition pEvent) {
        posted.add("Position");
    }

    public void onEvent(SubscriberExceptionEvent pEvent) {
        // The bus posts a SubscriberExceptionEvent when another subscriber's handler throws. The
        // label includes that throwable's toString.
        posted.add("Failed: " + pEvent.throwable);
    }
}
