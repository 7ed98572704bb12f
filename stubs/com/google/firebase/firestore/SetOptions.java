// Stand-in for Firebase (not served by any registry here): small and in-memory.
package com.google.firebase.firestore;

/** Only merge(): set() then keeps the fields it does not name. */
public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {}

    public static SetOptions merge() {
        return MERGE;
    }
}
