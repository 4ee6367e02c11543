package com.calmetec.androidtv;

import com.pritatec.event.NeedLoginEvent;
import com.pritatec.event.UpdateEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/** Records the sign-in events posted on the default bus while registered. */
public class Events {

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
}
