package com.onesignal;

import com.onesignal.user.subscriptions.PushSubscription;

/**
 * Stand-in for the OneSignal SDK (not served here). The install has one user with one push
 * subscription; see PushSubscription for how its id is assigned. Kotlin callers use both
 * {@code OneSignal.user} (the static field) and {@code OneSignal.getUser()}.
 */
public final class OneSignal {
    public static final User user = new User();

    private OneSignal() {}

    public static User getUser() {
        return user;
    }

    public static final class User {
        private final PushSubscription pushSubscription = new PushSubscription();

        public PushSubscription getPushSubscription() {
            return pushSubscription;
        }
    }
}
