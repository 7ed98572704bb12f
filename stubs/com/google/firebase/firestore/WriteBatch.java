// Stand-in for Firebase (not served by any registry here): small and in-memory.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/** Writes that apply together on commit(). */
public class WriteBatch {
    private final FirebaseFirestore db;
    private final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore db) {
        this.db = db;
    }

    public WriteBatch set(DocumentReference documentRef, Object data) {
        writes.add(new FirebaseFirestore.Write(documentRef, FirebaseFirestore.Write.SET, data));
        return this;
    }

    public Task<Void> commit() {
        return FirebaseFirestore.later(null, db.commit(writes));
    }
}
