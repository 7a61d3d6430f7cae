// Stand-in for Umeng share's UMShareAPI (Umeng share is not served). Shares go straight to the
// platform's app, so there is no session to keep and release() has nothing to free.
package com.umeng.socialize;

import android.content.Context;

public final class UMShareAPI {
    private static final UMShareAPI INSTANCE = new UMShareAPI();

    private UMShareAPI() {
    }

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    public void release() {
    }
}
