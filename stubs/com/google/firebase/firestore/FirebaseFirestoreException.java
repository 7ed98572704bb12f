// Stand-in for Firebase (not served by any registry here): small and in-memory.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    public enum Code { ABORTED, NOT_FOUND }

    public FirebaseFirestoreException(String detailMessage, Code code) {
        super(detailMessage);
    }
}
