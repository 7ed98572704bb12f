// Stand-in for Firebase (not served by any registry here): small and in-memory.
package com.google.firebase.firestore;

import java.util.Map;

/** A document of a query result: it always exists, so toObject is never null. */
public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(DocumentReference ref, Map<String, Object> data) {
        super(ref, data);
    }
}
