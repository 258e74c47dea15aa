// Stand-in for the maker's compat SDK: thrown by a compat call the running platform cannot serve.
package com.heytap.compat.utils.util;

public class UnSupportedApiVersionException extends Exception {
    public UnSupportedApiVersionException() {
    }

    public UnSupportedApiVersionException(String message) {
        super(message);
    }
}
