package com.onesignal.user.subscriptions;

/** Stand-in for the OneSignal SDK's push subscription observer. */
public interface IPushSubscriptionObserver {
    void onPushSubscriptionChange(PushSubscriptionChangedState state);
}
