/*
 * Stand-in for the WeChat pay callback Activity, which is not rebuilt here: no payment is made, so
 * it answers unpaid (RESULT_CANCELED) and finishes as soon as the WeChat SDK opens it.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
