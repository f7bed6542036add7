/*
 * Stand-in for the WeChat sign-in callback Activity, which is not rebuilt here: it finishes as
 * soon as the WeChat SDK opens it.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
