// Stand-in for Firebase (not served by any registry here): small and in-memory.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    String getPath() {
        return path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(db, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.later(db.read(path), null);
    }

    public Task<Void> set(Object data) {
        return db.write(new FirebaseFirestore.Write(this, FirebaseFirestore.Write.SET, data));
    }

    /**
     * The options are ignored and every call merges; Firestore's SetOptions.mergeFields would
     * touch only the named fields.
     */
    public Task<Void> set(Object data, SetOptions options) {
        return db.write(new FirebaseFirestore.Write(this, FirebaseFirestore.Write.MERGE, data));
    }

    /** Fails (NOT_FOUND) when the document does not exist. */
    public Task<Void> update(Map<String, Object> data) {
        // Keys are stored as written, so "a.b" is one top-level field; Firestore updates the
        // nested field.
        return db.write(new FirebaseFirestore.Write(this, FirebaseFirestore.Write.UPDATE, data));
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return update(pairs(field, value, moreFieldsAndValues));
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return db.listen(this, listener);
    }

    static Map<String, Object> pairs(String field, Object value, Object... more) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        // An odd extra argument is dropped here; Firestore throws IllegalArgumentException.
        for (int i = 0; i + 1 < more.length; i += 2) data.put((String) more[i], more[i + 1]);
        return data;
    }
}
