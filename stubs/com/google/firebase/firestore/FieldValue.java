// Stand-in for Firebase (not served by any registry here): small and in-memory.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

/** A value worked out when the write applies: the time then, or the old number plus a step. */
public final class FieldValue {
    private final Number step;

    private FieldValue(Number step) {
        this.step = step;
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(null);
    }

    public static FieldValue increment(long l) {
        return new FieldValue(l);
    }

    Object resolve(Object old) {
        if (step == null) return Timestamp.now();
        if (!(old instanceof Number)) return step;
        if (old instanceof Long && step instanceof Long) return (Long) old + (Long) step;
        return ((Number) old).doubleValue() + step.doubleValue();
    }
}
