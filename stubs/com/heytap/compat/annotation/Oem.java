// Stand-in for the maker's compat SDK: marks a member that only the maker's framework serves.
package com.heytap.compat.annotation;

import java.lang.annotation.Documented;

@Documented
public @interface Oem {
}
