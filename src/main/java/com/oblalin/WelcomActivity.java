/*
 * Splash screen that decides, after a two-second delay, where the app starts. A logged-out user is
 * marked as a consumer and sent to HomeActivity. A logged-in user with no network also goes
 * straight there. With network, matchMac checks the device identifier against the account, then
 * getUserInfo refreshes the cached user before HomeActivity opens. A rejected or failed match
 * sends the user to login instead, and every path finishes this activity so it does not stay on
 * the back stack.
 */
package com.oblalin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.oblalin.home.HomeActivity;
import com.oblalin.user.UserLogin;
import com.oblalin.user.UserModel;
import com.smartown.oblalin.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * welcome page for the mobile
 */
public class WelcomActivity extends ParentActivity {
    Intent i;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcom);
        Handler mHandler = new Handler();
        // Keeps the welcome layout visible for 2000 ms before routing; the handler is created in
        // onCreate, so the routing runs on the main thread.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loginPreferences.getBoolean("login", false)) {
                    UserModel.getInstance().init(getApplicationContext());
                    // Clears the consumer flag only in storage; Values.isConsumerType in memory is
                    // left unchanged on this path.
                    valuesPreferences.edit().putBoolean("isConsumerType", false).commit();
                    if (netUtil.isConnected()) {
                        matchMac();
                    } else {
                        startActivity(new Intent(WelcomActivity.this, HomeActivity.class));
                        finish();
                    }
                } else {
                    // Sets the flag both in memory and in storage, so it still holds after
                    // RecoveryValues reloads it.
                    Values.isConsumerType = true;
                    valuesPreferences.edit().putBoolean("isConsumerType", true).commit();
                    startActivity(new Intent(WelcomActivity.this, HomeActivity.class));
                    finish();
                }
            }

        }, 2000);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // JPush is notified of each resume and pause to match this activity's lifecycle.
        JPushInterface.onResume(getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(getApplicationContext());
    }

    private void matchMac() {
        Map<String, String> param = new HashMap<String, String>();
        param.put("id", UserModel.getInstance().getUserId());
        // The value from WifiUtils.getIMEI is sent under "mac"; the server's success flag decides
        // whether the saved login is still accepted for this device.
        param.put("mac", WifiUtils.getIMEI(this));
        NormalPostRequest postRequest = new NormalPostRequest(Constants.URL_MatchMAC,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // A missing "success" key counts as rejection, as do a parse error or
                            // a network error below; every one of these leads to the login screen.
                            if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                                getUserInfo();
                            } else {
                                jump(UserLogin.class.getName(), "登录");
                                finish();
                            }
                        } catch (JSONException e) {
                            jump(UserLogin.class.getName(), "登录");
                            finish();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                jump(UserLogin.class.getName(), "登录");
                finish();
            }
        }, param);
        requestQueue.add(postRequest);
    }

    private void getUserInfo() {
        Map<String, String> param = new HashMap<String, String>();
        param.put("account", UserModel.getInstance().getUserAccount());
        NormalPostRequest postRequest = new NormalPostRequest(Constants.URL_USER_INFO,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            JSONArray array = jsonObject.getJSONArray("rows");
                            if (array.length() > 0) {
                                // Only the first row is saved, as its raw JSON text under
                                // "user_info", and the singleton is re-initialised to read it; an
                                // empty array keeps the previously cached user.
                                userPreferences.edit().putString("user_info", array.getJSONObject(0).toString()).commit();
                                UserModel.getInstance().init(getApplicationContext());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // HomeActivity opens whether or not the refresh succeeded, because
                        // matchMac has already accepted the login.
                        startActivity(new Intent(WelcomActivity.this, HomeActivity.class));
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                startActivity(new Intent(WelcomActivity.this, HomeActivity.class));
                finish();
            }
        }, param);
        requestQueue.add(postRequest);
    }
}
