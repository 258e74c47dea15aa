// Stand-in for the maker's reflection library: an int field bound by RefClass.load.
package com.heytap.reflect;

import java.lang.reflect.Field;

public class RefInt {
    private final Field field;

    RefInt(Field field) {
        this.field = field;
        field.setAccessible(true);
    }

    public void set(Object obj, int value) {
        try {
            field.setInt(RefClass.receiver(field.getDeclaringClass(), obj), value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot write " + field, e);
        }
    }
}
