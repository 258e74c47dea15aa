// Stand-in for the maker's reflection library: a method bound by RefClass.load.
package com.heytap.reflect;

import java.lang.reflect.Method;

public class RefMethod<T> {
    private final Method method;

    RefMethod(Method method) {
        this.method = method;
        method.setAccessible(true);
    }

    @SuppressWarnings("unchecked")
    public T call(Object receiver, Object... args) {
        try {
            return (T) method.invoke(RefClass.receiver(method.getDeclaringClass(), receiver), args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call " + method, e);
        }
    }
}
