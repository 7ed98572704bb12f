// Stand-in for Firebase (not served by any registry here): small and in-memory.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
