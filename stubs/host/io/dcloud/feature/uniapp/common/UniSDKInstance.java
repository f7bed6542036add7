/*
 * Stand-in for the uni-app host's page instance: it only hands modules the page's Context, which
 * is the page's Activity.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {

    private final Context mContext;

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
