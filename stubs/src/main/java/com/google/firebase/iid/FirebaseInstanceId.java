// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID). This install's id and token are
// made once and kept in the app's SharedPreferences, as the registration service would keep them.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    private static synchronized String kept(String key, String made) {
        SharedPreferences prefs;
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            prefs = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        } catch (Exception e) {
            throw new IllegalStateException("No application", e);
        }
        String value = prefs.getString(key, null);
        if (value == null) {
            value = made;
            prefs.edit().putString(key, value).apply();
        }
        return value;
    }

    public String getId() {
        return kept("id", UUID.randomUUID().toString().replace("-", "").substring(0, 22));
    }

    /**
     * A made-up token comes back at once with no server call, whereas the real getToken can return
     * null until registration finishes.
     */
    public String getToken() {
        return kept("token", getId() + ":APA91b" + UUID.randomUUID().toString().replace("-", ""));
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String id = getId(), token = getToken();
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
