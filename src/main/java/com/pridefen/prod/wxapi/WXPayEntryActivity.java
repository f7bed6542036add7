/*
 * Inherits all behaviour from AbsWXPayCallbackActivity; the class body adds nothing.
 */
package com.pridefen.prod.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity
{
}
