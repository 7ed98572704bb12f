// Stand-in for Firebase (not served by any registry here): small and in-memory.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Converts between caller values (maps, model objects) and stored values, as Firestore does. */
final class Mapper {
    private Mapper() {}

    /** The top-level fields of a write: deep copies, with FieldValues kept to resolve against the old value. */
    static Map<String, Object> fields(Object data) {
        Map<?, ?> source = data instanceof Map ? (Map<?, ?>) data : toMap(data);
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : source.entrySet()) {
            Object v = e.getValue();
            out.put(String.valueOf(e.getKey()), v instanceof FieldValue ? v : copy(v));
        }
        return out;
    }

    /** A deep copy in stored form: whole numbers as Long, Float as Double, model objects as maps. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T value) {
        Object v = value;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return (T) (Long) ((Number) v).longValue();
        if (v instanceof Float) return (T) (Double) ((Float) v).doubleValue();
        // A FieldValue nested in a map or list resolves at once against no old value, so a nested
        // increment stores only its step; Firestore applies it to the stored value and rejects
        // FieldValues inside arrays.
        if (v instanceof FieldValue) return (T) ((FieldValue) v).resolve(null);
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put(String.valueOf(e.getKey()), copy(e.getValue()));
            return (T) out;
        }
        if (v instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object o : (Collection<?>) v) out.add(copy(o));
            return (T) out;
        }
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Timestamp) return value;
        return (T) toMap(v);
    }

    /** A model object's non-static, non-transient fields by name (a @DocumentId field is not stored). */
    private static Map<String, Object> toMap(Object model) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Field f : fieldsOf(model.getClass())) {
            if (f.isAnnotationPresent(DocumentId.class)) continue;
            try {
                out.put(f.getName(), copy(f.get(model)));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return out;
    }

    private static List<Field> fieldsOf(Class<?> cls) {
        List<Field> out = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // All declared fields, private ones too, are read and written directly; Firestore
                // maps public fields and getter/setter properties and honours @Exclude and
                // @PropertyName.
                if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || f.isSynthetic()) continue;
                f.setAccessible(true);
                out.add(f);
            }
        }
        return out;
    }

    /**
     * A new model object (no-arg constructor) with its fields filled by name from the data; a Boolean
     * field `isX` also reads key `x`; a @DocumentId field gets the document id.
     */
    static <T> T toObject(Map<String, Object> data, Class<T> cls, String id) {
        try {
            Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            T obj = constructor.newInstance();
            for (Field f : fieldsOf(cls)) {
                String key = f.getName();
                if (f.isAnnotationPresent(DocumentId.class)) {
                    f.set(obj, id);
                    continue;
                }
                boolean bool = f.getType() == boolean.class || f.getType() == Boolean.class;
                if (bool && !data.containsKey(key) && key.length() > 2 && key.startsWith("is")) {
                    key = Character.toLowerCase(key.charAt(2)) + key.substring(3);
                }
                Object v = convert(data.get(key), f.getGenericType());
                if (data.containsKey(key) && (v != null || !f.getType().isPrimitive())) f.set(obj, v);
            }
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + cls.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object v, Type type) {
        if (type instanceof WildcardType) type = ((WildcardType) type).getUpperBounds()[0];
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        Type rawType = args != null ? ((ParameterizedType) type).getRawType() : type;
        Class<?> raw = rawType instanceof Class ? (Class<?>) rawType : Object.class;
        if (v instanceof Number) {
            Number n = (Number) v;
            // Out-of-range numbers wrap silently here; Firestore throws when a value does not fit
            // a 32-bit int field.
            if (raw == int.class || raw == Integer.class) return n.intValue();
            if (raw == long.class || raw == Long.class) return n.longValue();
            if (raw == double.class || raw == Double.class) return n.doubleValue();
            if (raw == float.class || raw == Float.class) return n.floatValue();
        } else if (v instanceof Map) {
            if (Map.class.isAssignableFrom(raw)) {
                Map<String, Object> out = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    out.put(String.valueOf(e.getKey()), convert(e.getValue(), args != null ? args[1] : Object.class));
                }
                return out;
            }
            if (raw != Object.class && !raw.getName().startsWith("java.")) {
                return toObject((Map<String, Object>) v, raw, null);
            }
        } else if (v instanceof List && Collection.class.isAssignableFrom(raw)) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) v) out.add(convert(o, args != null ? args[0] : Object.class));
            return out;
        }
        return v;
    }

    /** Firestore's order across types: null, booleans, numbers, timestamps, strings, others. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        // NaN sorts after every number here; Firestore puts NaN before all other numbers.
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable) return ((Comparable) a).compareTo(b);
        // Lists, maps and other values all compare equal here; Firestore orders them among
        // themselves.
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        return 5;
    }
}
