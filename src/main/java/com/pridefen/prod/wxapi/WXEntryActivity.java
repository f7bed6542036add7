/*
 * Inherits all behaviour from AbsWXCallbackActivity; the class body adds nothing.
 */
package com.pridefen.prod.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity
{
}
