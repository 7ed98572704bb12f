// Stand-in for Firebase (not served by any registry here): small and in-memory.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Documents of one collection (or of every collection with an id), filtered, ordered, limited. */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String path;
    private final boolean group;
    private final List<Object[]> filters = new ArrayList<>();
    private final List<Object[]> orders = new ArrayList<>();
    private long limit = -1;

    Query(FirebaseFirestore db, String path, boolean group) {
        this.db = db;
        this.path = path;
        this.group = group;
    }

    private Query with(Object[] filter, Object[] order, long newLimit) {
        Query q = new Query(db, path, group);
        q.filters.addAll(filters);
        q.orders.addAll(orders);
        if (filter != null) q.filters.add(filter);
        if (order != null) q.orders.add(order);
        q.limit = newLimit;
        return q;
    }

    public Query whereEqualTo(String field, Object value) {
        return with(new Object[]{field, Mapper.copy(value)}, null, limit);
    }

    public Query orderBy(String field, Direction direction) {
        return with(null, new Object[]{field, direction}, limit);
    }

    /**
     * Zero and negative limits are accepted here, negative meaning none; Firestore throws
     * IllegalArgumentException for a limit that is not positive.
     */
    public Query limit(long limit) {
        return with(null, null, limit);
    }

    public Task<QuerySnapshot> get() {
        synchronized (db) {
            return FirebaseFirestore.later(new QuerySnapshot(run()), null);
        }
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.listen(this, listener);
    }

    /** The matching documents now; the caller holds the database's lock. */
    List<QueryDocumentSnapshot> run() {
        List<QueryDocumentSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : db.docs.entrySet()) {
            String docPath = e.getKey();
            String parent = docPath.substring(0, docPath.lastIndexOf('/'));
            if (group ? !(parent.equals(path) || parent.endsWith("/" + path)) : !parent.equals(path)) continue;
            if (matches(e.getValue())) {
                out.add(new QueryDocumentSnapshot(new DocumentReference(db, docPath), Mapper.copy(e.getValue())));
            }
        }
        Comparator<QueryDocumentSnapshot> order = (a, b) -> 0;
        for (Object[] o : orders) {
            Comparator<QueryDocumentSnapshot> c = (a, b) -> Mapper.compare(a.get((String) o[0]), b.get((String) o[0]));
            order = order.thenComparing(o[1] == Direction.DESCENDING ? c.reversed() : c);
        }
        // Ties keep path order, ascending even under a descending sort; Firestore breaks ties by
        // document name in the last orderBy direction.
        out.sort(order);
        return limit >= 0 && out.size() > limit ? new ArrayList<>(out.subList(0, (int) limit)) : out;
    }

    private boolean matches(Map<String, Object> data) {
        for (Object[] f : filters) {
            Object v = data.get((String) f[0]);
            boolean equal = v instanceof Number && f[1] instanceof Number
                    ? Mapper.compare(v, f[1]) == 0 : Objects.equals(v, f[1]);
            if (!data.containsKey((String) f[0]) || !equal) return false;
        }
        for (Object[] o : orders) {
            if (!data.containsKey((String) o[0])) return false;
        }
        return true;
    }
}
