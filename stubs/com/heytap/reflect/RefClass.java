// Stand-in for the maker's reflection library: binds the static Ref* fields of a mapping class to
// the members of the same name in a real class.
package com.heytap.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class RefClass {
    /** Per class of the maker, the part of each host object that the host's class cannot hold. */
    private static final Map<Class<?>, Map<Object, Object>> PARTS = new HashMap<>();

    /**
     * Binds each static Ref* field of the mapping class to the member of the real class with the
     * field's name (a RefMethod: with its MethodName). A field whose member the real class does
     * not declare keeps the binding it had.
     */
    public static Class<?> load(Class<?> mappingClass, Class<?> realClass) {
        for (Field field : mappingClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Object ref = bind(field, realClass);
                if (ref != null) {
                    field.setAccessible(true);
                    field.set(null, ref);
                }
            } catch (ReflectiveOperationException notDeclared) {
                // The real class lacks this member.
            }
        }
        return realClass;
    }

    private static Object bind(Field field, Class<?> realClass)
            throws ReflectiveOperationException {
        Class<?> type = field.getType();
        if (type == RefMethod.class) {
            MethodName name = field.getAnnotation(MethodName.class);
            return new RefMethod<>(name == null ? realClass.getDeclaredMethod(field.getName())
                    : realClass.getDeclaredMethod(name.name(), name.params()));
        }
        if (type == RefBoolean.class) {
            return new RefBoolean(realClass.getDeclaredField(field.getName()));
        }
        if (type == RefInt.class) {
            return new RefInt(realClass.getDeclaredField(field.getName()));
        }
        if (type == RefObject.class) {
            return new RefObject<>(realClass.getDeclaredField(field.getName()));
        }
        return null;
    }

    /**
     * The object that holds a member of the given class for obj. On the maker's framework the
     * host's classes extend the maker's, so that is obj itself; the host here keeps its own
     * classes, so an object that is not an instance gets its part of the maker's class, made on
     * first use and kept while the object lives.
     */
    static synchronized Object receiver(Class<?> declaringClass, Object obj)
            throws ReflectiveOperationException {
        if (obj == null || declaringClass.isInstance(obj)) {
            return obj;
        }
        Map<Object, Object> parts = PARTS.computeIfAbsent(declaringClass, c -> new WeakHashMap<>());
        Object part = parts.get(obj);
        if (part == null) {
            Constructor<?> constructor = declaringClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            part = constructor.newInstance();
            parts.put(obj, part);
        }
        return part;
    }
}
