/*
 * Stand-in for ActivityResultBus of the library com.inthecheesefactory.thecheeselibrary, which no
 * registry serves: an Otto Bus whose queued events are posted on the main looper.
 */
package com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class ActivityResultBus extends Bus {

    private static final ActivityResultBus INSTANCE = new ActivityResultBus();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static ActivityResultBus getInstance() {
        return INSTANCE;
    }

    public void postQueue(final Object event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                post(event);
            }
        });
    }
}
