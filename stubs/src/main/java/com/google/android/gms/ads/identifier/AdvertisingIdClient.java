// Stand-in for com.google.android.gms.ads.identifier.AdvertisingIdClient (Google Play services), not the real SDK:
// the advertising id is a random UUID made on first use and kept in this installation's shared preferences.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {

    public static final class Info {

        private final String id;

        private Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static synchronized Info getAdvertisingIdInfo(Context context) {
        final SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("advertisingIdStandIn", Context.MODE_PRIVATE);
        String id = preferences.getString("advertisingId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("advertisingId", id).commit();
        }
        return new Info(id);
    }
}
