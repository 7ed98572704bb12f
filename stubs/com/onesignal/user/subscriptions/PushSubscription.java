package com.onesignal.user.subscriptions;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the OneSignal push subscription. Like the service, it has no id ("") until the
 * install is registered; registration starts when the id is first read while still empty and
 * completes on the main thread, after the read returns: the subscription then gets a random
 * UUID and every observer is told of the change.
 */
public final class PushSubscription {
    private final List<IPushSubscriptionObserver> observers = new CopyOnWriteArrayList<>();
    private volatile String id = "";

    public String getId() {
        if (id.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(this::register);
        }
        return id;
    }

    public void addObserver(IPushSubscriptionObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(IPushSubscriptionObserver observer) {
        observers.remove(observer);
    }

    /** For tests: the subscription loses its id, so the next read registers a new one and observers are told. */
    public void resetForTests() {
        id = "";
    }

    private void register() {
        if (!id.isEmpty()) return;
        id = UUID.randomUUID().toString();
        PushSubscriptionChangedState state = new PushSubscriptionChangedState(id);
        for (IPushSubscriptionObserver observer : observers) {
            observer.onPushSubscriptionChange(state);
        }
    }
}
