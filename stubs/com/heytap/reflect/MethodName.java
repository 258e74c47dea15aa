// Stand-in for the maker's reflection library: the name and parameter types of the method a
// RefMethod field binds to.
package com.heytap.reflect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MethodName {
    String name();

    Class<?>[] params() default {};
}
