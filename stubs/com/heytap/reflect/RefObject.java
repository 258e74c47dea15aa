// Stand-in for the maker's reflection library: an object field bound by RefClass.load.
package com.heytap.reflect;

import java.lang.reflect.Field;

public class RefObject<T> {
    private final Field field;

    RefObject(Field field) {
        this.field = field;
        field.setAccessible(true);
    }

    @SuppressWarnings("unchecked")
    public T get(Object obj) {
        try {
            return (T) field.get(RefClass.receiver(field.getDeclaringClass(), obj));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read " + field, e);
        }
    }

    public void set(Object obj, T value) {
        try {
            field.set(RefClass.receiver(field.getDeclaringClass(), obj), value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot write " + field, e);
        }
    }
}
