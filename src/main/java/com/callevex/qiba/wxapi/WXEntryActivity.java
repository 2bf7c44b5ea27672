package com.callevex.qiba.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 微信回调处理Activity
 */
public class WXEntryActivity extends WXCallbackActivity {

}
