// Stand-in for Firebase (not served by any registry here): small and in-memory.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * One in-memory database per process. Documents are kept by full path ("users/u1",
 * "game_cards/g/upcoming_matches/m"); a collection is every document whose parent path it is.
 * Writes apply at once; their Tasks, and snapshot listeners, complete on the main thread later.
 */
public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    /** Test-only stand-in support (not Firebase API): empties the database and drops its listeners. */
    public static void resetForTests() {
        synchronized (INSTANCE) {
            INSTANCE.docs.clear();
            for (Registration r : INSTANCE.registrations) r.removed = true;
            INSTANCE.registrations.clear();
        }
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public DocumentReference document(String path) {
        return new DocumentReference(this, path);
    }

    public Query collectionGroup(String collectionId) {
        return new Query(this, collectionId, true);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /** Runs the function now; its writes apply together when it returns, or not at all if it throws. */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> function) {
        Transaction transaction = new Transaction(this);
        TResult result = null;
        Exception error;
        synchronized (this) {
            try {
                result = function.apply(transaction);
                error = commit(transaction.writes);
            } catch (Exception e) {
                error = e;
            }
        }
        return later(result, error);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** A Task that completes on the main thread after the caller has returned. */
    static <T> Task<T> later(T result, Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> {
            if (error != null) source.setException(error);
            else source.setResult(result);
        });
        return source.getTask();
    }

    synchronized DocumentSnapshot read(String path) {
        Map<String, Object> data = docs.get(path);
        return new DocumentSnapshot(new DocumentReference(this, path), data == null ? null : Mapper.copy(data));
    }

    Task<Void> write(Write w) {
        List<Write> writes = new ArrayList<>();
        writes.add(w);
        return later(null, commit(writes));
    }

    /** Applies every write or none (an update of a missing document fails them all), then tells listeners. */
    synchronized Exception commit(List<Write> writes) {
        Map<String, Map<String, Object>> staged = new HashMap<>();
        for (Write w : writes) {
            Map<String, Object> old = staged.containsKey(w.path) ? staged.get(w.path) : docs.get(w.path);
            if (w.kind == Write.UPDATE && old == null) {
                return new FirebaseFirestoreException("No document to update: " + w.path,
                        FirebaseFirestoreException.Code.NOT_FOUND);
            }
            staged.put(w.path, w.applyTo(old));
        }
        for (Map.Entry<String, Map<String, Object>> e : staged.entrySet()) {
            if (e.getValue() == null) docs.remove(e.getKey());
            else docs.put(e.getKey(), e.getValue());
        }
        for (Registration r : registrations) r.refresh(false);
        return null;
    }

    synchronized ListenerRegistration listen(Object target, EventListener<?> listener) {
        Registration r = new Registration(target, listener);
        registrations.add(r);
        r.refresh(true);
        return r;
    }

    /** A snapshot listener: gets the current result when added and whenever a write changes it. */
    private final class Registration implements ListenerRegistration {
        final Object target;
        final EventListener<Object> listener;
        Object last;
        volatile boolean removed;

        @SuppressWarnings("unchecked")
        Registration(Object target, EventListener<?> listener) {
            this.target = target;
            this.listener = (EventListener<Object>) listener;
        }

        void refresh(boolean first) {
            Object now = target instanceof DocumentReference
                    ? read(((DocumentReference) target).getPath())
                    : new QuerySnapshot(((Query) target).run());
            if (!first && Objects.equals(now, last)) return;
            last = now;
            post(() -> {
                if (!removed) listener.onEvent(now, null);
            });
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (FirebaseFirestore.this) {
                registrations.remove(this);
            }
        }
    }

    /** One write of a document: its fields are copied when the write is made. */
    static final class Write {
        static final int SET = 0, MERGE = 1, UPDATE = 2, DELETE = 3;
        final String path;
        final int kind;
        final Map<String, Object> fields;

        Write(DocumentReference ref, int kind, Object data) {
            this.path = ref.getPath();
            this.kind = kind;
            this.fields = data == null ? null : Mapper.fields(data);
        }

        Map<String, Object> applyTo(Map<String, Object> old) {
            if (kind == DELETE) return null;
            Map<String, Object> out = kind == SET || old == null ? new LinkedHashMap<>() : new LinkedHashMap<>(old);
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                Object v = e.getValue();
                out.put(e.getKey(), v instanceof FieldValue ? ((FieldValue) v).resolve(out.get(e.getKey())) : v);
            }
            return out;
        }
    }
}
