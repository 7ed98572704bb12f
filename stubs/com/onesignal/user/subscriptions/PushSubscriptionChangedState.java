package com.onesignal.user.subscriptions;

/** Stand-in for the OneSignal SDK's change event: {@code state.current.id} is the new id. */
public final class PushSubscriptionChangedState {
    private final State current;

    PushSubscriptionChangedState(String currentId) {
        current = new State(currentId);
    }

    public State getCurrent() {
        return current;
    }

    public static final class State {
        private final String id;

        State(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
