package com.smartown.oblalin.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Ping++ payment screen, which can't be had here: there is no payment service,
 * so the charge in "com.pingplusplus.android.PaymentActivity.CHARGE" is never paid, and every
 * request is answered RESULT_OK with "pay_result" = "fail".
 */
public class WXPayEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("pay_result", "fail");
        setResult(RESULT_OK, data);
        finish();
    }
}
