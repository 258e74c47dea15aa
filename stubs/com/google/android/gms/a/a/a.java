// Stand-in for the advertising-id client of Google Play services, under the obfuscated names its
// caller uses: hands out one random advertising id per process.
package com.google.android.gms.a.a;

import android.content.Context;

import java.util.UUID;

public class a {
    private static final String ID = UUID.randomUUID().toString();

    public static a_2 a(Context context) {
        return new a_2(ID);
    }

    public static final class a_2 {
        private final String id;

        a_2(String id) {
            this.id = id;
        }

        public String a() {
            return id;
        }
    }
}
