// Stand-in for Firebase (not served by any registry here): small and in-memory.
package com.google.firebase.firestore;

import java.util.Map;
import java.util.Objects;

/** A document as read: its data is a copy (null when the document does not exist). */
public class DocumentSnapshot {
    private final DocumentReference ref;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference ref, Map<String, Object> data) {
        this.ref = ref;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return ref.getId();
    }

    public Map<String, Object> getData() {
        return data == null ? null : Mapper.copy(data);
    }

    public Object get(String field) {
        // A dotted field such as "a.b" is read as one top-level key here; Firestore reads the
        // nested field.
        return data == null ? null : data.get(field);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Long getLong(String field) {
        Number n = (Number) get(field);
        return n == null ? null : n.longValue();
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : Mapper.toObject(data, valueType, getId());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentSnapshot && ((DocumentSnapshot) o).ref.getPath().equals(ref.getPath())
                && Objects.equals(((DocumentSnapshot) o).data, data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ref.getPath(), data);
    }
}
