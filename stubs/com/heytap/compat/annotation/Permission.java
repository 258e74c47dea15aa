// Stand-in for the maker's compat SDK: names the authorisation a compat call needs.
package com.heytap.compat.annotation;

import java.lang.annotation.Documented;

@Documented
public @interface Permission {
    String authStr();

    String type();
}
