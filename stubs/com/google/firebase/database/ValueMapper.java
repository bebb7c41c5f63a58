// Stand-in helper (not part of Firebase): turns app values into the in-memory data tree and back into the app's models.
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A tree is null, String, Boolean, Long, Double or a LinkedHashMap of child trees (lists are kept as "0","1"... keys). */
public final class ValueMapper {
    private ValueMapper() {}

    /** Keys in the database's order: integer keys by value first, then the others as text. */
    public static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long x = intKey(a), y = intKey(b);
        if (x != null && y != null) return Long.compare(x, y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    static Long intKey(String key) {
        if (key.isEmpty() || key.length() > 10 || !key.matches("-?[0-9]+") || (key.length() > 1 && key.startsWith("0"))) return null;
        long v = Long.parseLong(key);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? v : null;
    }

    public static Object toTree(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Character || o instanceof Enum) return o instanceof Enum ? ((Enum<?>) o).name() : o.toString();
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0e15 ? (Object) (long) d : (Object) d;
        }
        if (o instanceof Number) return ((Number) o).longValue();
        Map<String, Object> out = new LinkedHashMap<>();
        if (o instanceof Map) {
            // Keys of any type are turned into text with String.valueOf. Firebase throws a
            // DatabaseException for maps whose keys are not Strings.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) put(out, String.valueOf(e.getKey()), toTree(e.getValue()));
        } else if (o instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) o) put(out, String.valueOf(i++), toTree(item));
        } else if (o.getClass().isArray()) {
            // Arrays are stored here like lists, with keys "0", "1" and so on. Firebase refuses to
            // serialize arrays, throws a DatabaseException and asks for Lists instead.
            for (int i = 0; i < Array.getLength(o); i++) put(out, String.valueOf(i), toTree(Array.get(o, i)));
        } else {
            // A bean with no readable public field or getter gives null here, so writing it
            // removes the location. Firebase throws a DatabaseException when a class has no
            // properties to serialize.
            beanToTree(o, out);
        }
        return out.isEmpty() ? null : out;
    }

    private static void put(Map<String, Object> out, String key, Object tree) {
        if (tree != null) out.put(key, tree);
    }

    private static void beanToTree(Object bean, Map<String, Object> out) {
        for (Field f : bean.getClass().getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                try { put(out, f.getName(), toTree(f.get(bean))); } catch (IllegalAccessException ignored) { }
            }
        }
        for (Method m : bean.getClass().getMethods()) {
            String name = m.getName();
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class) continue;
            String prop = name.startsWith("get") && name.length() > 3 ? name.substring(3)
                    : name.startsWith("is") && name.length() > 2 && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class) ? name.substring(2) : null;
            if (prop == null || m.getReturnType() == void.class || name.equals("getClass")) continue;
            prop = Character.toLowerCase(prop.charAt(0)) + prop.substring(1);
            try { put(out, prop, toTree(m.invoke(bean))); } catch (ReflectiveOperationException ignored) { }
        }
    }

    /** A copy of the tree as the app reads it with getValue(): maps, lists for array-like maps, Long, Double, String, Boolean. */
    public static Object plain(Object tree) {
        if (!(tree instanceof Map)) return tree;
        Map<?, ?> map = (Map<?, ?>) tree;
        long max = -1;
        boolean arrayLike = true;
        for (Object k : map.keySet()) {
            Long i = intKey((String) k);
            if (i == null || i < 0) { arrayLike = false; break; }
            max = Math.max(max, i);
        }
        if (arrayLike && max < 2L * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(plain(map.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) out.put((String) e.getKey(), plain(e.getValue()));
        return out;
    }

    /** A deep copy of a tree. */
    @SuppressWarnings("unchecked")
    public static Object copy(Object tree) {
        if (!(tree instanceof Map)) return tree;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) tree).entrySet()) out.put(e.getKey(), copy(e.getValue()));
        return out;
    }

    @SuppressWarnings("unchecked")
    public static <T> T convert(Object tree, Class<T> type) {
        return (T) convertType(tree, type);
    }

    static Object convertType(Object tree, Type type) {
        Class<?> raw = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
        if (tree == null) {
            if (raw == boolean.class) return false;
            if (raw.isPrimitive()) return convertNumber(0L, raw);
            return null;
        }
        if (raw == Object.class) return plain(tree);
        if (raw == String.class) {
            if (tree instanceof String) return tree;
            throw fail(tree, raw);
        }
        if (raw == Boolean.class || raw == boolean.class) {
            if (tree instanceof Boolean) return tree;
            throw fail(tree, raw);
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            if (tree instanceof Number) return convertNumber((Number) tree, raw);
            throw fail(tree, raw);
        }
        if (raw.isEnum()) {
            for (Object c : raw.getEnumConstants()) if (((Enum<?>) c).name().equals(tree)) return c;
            throw fail(tree, raw);
        }
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        if (Map.class.isAssignableFrom(raw)) {
            if (!(tree instanceof Map)) throw fail(tree, raw);
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) tree).entrySet())
                out.put((String) e.getKey(), args.length == 2 ? convertType(e.getValue(), args[1]) : plain(e.getValue()));
            return out;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Object list = plain(tree);
            if (!(list instanceof List)) throw fail(tree, raw);
            List<Object> out = new ArrayList<>();
            for (Object item : (List<?>) list) out.add(args.length == 1 ? convertType(toTree(item), args[0]) : item);
            return out;
        }
        if (!(tree instanceof Map)) throw fail(tree, raw);
        return treeToBean((Map<?, ?>) tree, raw);
    }

    private static Object convertNumber(Number n, Class<?> raw) {
        if (raw == Integer.class || raw == int.class) return n.intValue();
        if (raw == Long.class || raw == long.class) return n.longValue();
        if (raw == Double.class || raw == double.class) return n.doubleValue();
        if (raw == Float.class || raw == float.class) return n.floatValue();
        if (raw == Short.class || raw == short.class) return n.shortValue();
        if (raw == Byte.class || raw == byte.class) return n.byteValue();
        return n;
    }

    private static DatabaseException fail(Object tree, Class<?> raw) {
        return new DatabaseException("Failed to convert value of type " + tree.getClass().getName() + " to " + raw.getName());
    }

    private static Object treeToBean(Map<?, ?> tree, Class<?> type) {
        Object bean;
        try {
            Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            bean = c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + type.getName() + " does not define a no-argument constructor.");
        }
        for (Map.Entry<?, ?> e : tree.entrySet()) {
            String prop = (String) e.getKey();
            if (prop.isEmpty()) continue;
            String setter = "set" + Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
            Method method = null;
            for (Method m : type.getMethods()) {
                if (m.getName().equals(setter) && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())) { method = m; break; }
            }
            try {
                if (method != null) {
                    method.invoke(bean, convertType(e.getValue(), method.getGenericParameterTypes()[0]));
                    continue;
                }
                // findField also returns private and protected fields, which are opened with
                // setAccessible and filled. Firebase fills only public fields and public setters,
                // and leaves non-public fields unset.
                Field field = findField(type, prop);
                if (field != null) {
                    field.setAccessible(true);
                    field.set(bean, convertType(e.getValue(), field.getGenericType()));
                }
            } catch (ReflectiveOperationException ex) {
                throw new DatabaseException("Could not set property " + prop + " of " + type.getName() + ": " + ex);
            }
        }
        return bean;
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) return f;
            } catch (NoSuchFieldException ignored) { }
        }
        return null;
    }
}
