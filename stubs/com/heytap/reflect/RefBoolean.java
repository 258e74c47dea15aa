// Stand-in for the maker's reflection library: a boolean field bound by RefClass.load.
package com.heytap.reflect;

import java.lang.reflect.Field;

public class RefBoolean {
    private final Field field;

    RefBoolean(Field field) {
        this.field = field;
        field.setAccessible(true);
    }

    public boolean get(Object obj) {
        try {
            return field.getBoolean(RefClass.receiver(field.getDeclaringClass(), obj));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read " + field, e);
        }
    }

    public void set(Object obj, boolean value) {
        try {
            field.setBoolean(RefClass.receiver(field.getDeclaringClass(), obj), value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot write " + field, e);
        }
    }
}
