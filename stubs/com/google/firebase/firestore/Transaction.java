// Stand-in for Firebase (not served by any registry here): small and in-memory.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

/** Reads see the database as it is; writes wait and apply together when the function returns. */
public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore db;
    final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    Transaction(FirebaseFirestore db) {
        this.db = db;
    }

    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        return db.read(documentRef.getPath());
    }

    public Transaction set(DocumentReference documentRef, Object data) {
        writes.add(new FirebaseFirestore.Write(documentRef, FirebaseFirestore.Write.SET, data));
        return this;
    }

    public Transaction update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        Object data = DocumentReference.pairs(field, value, moreFieldsAndValues);
        writes.add(new FirebaseFirestore.Write(documentRef, FirebaseFirestore.Write.UPDATE, data));
        return this;
    }

    public Transaction delete(DocumentReference documentRef) {
        writes.add(new FirebaseFirestore.Write(documentRef, FirebaseFirestore.Write.DELETE, null));
        return this;
    }
}
