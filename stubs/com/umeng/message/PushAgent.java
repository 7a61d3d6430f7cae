// Plain stand-in for Umeng push's PushAgent. The served SDK (com.umeng.umsdk:push 6.0.1) does not
// load under Robolectric: the JVM's verifier rejects its classes (no stack map frames), and it needs
// Umeng's push servers. Nothing registers here, so the device token stays empty, as the SDK's is
// until registration succeeds.
package com.umeng.message;

import android.content.Context;

public final class PushAgent {
    private static PushAgent instance;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) instance = new PushAgent();
        return instance;
    }

    /** Marks an app start for push statistics; with no push server there is nothing to send. */
    public void onAppStart() {
    }

    public String getRegistrationId() {
        return "";
    }
}
