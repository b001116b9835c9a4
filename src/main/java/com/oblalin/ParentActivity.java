/*
 * Base activity that gives each subclass its own network helper, image loading setup, six private
 * preference files and a loading-dialog helper. All of these are ready once a subclass's call to
 * super.onCreate returns. The show* methods replace the single loadingDialog field with a fresh
 * instance, and hideLoading dismisses whichever one is current, so only the latest dialog is
 * tracked. The jump helpers start other screens with string extras, and the Volley queue created
 * in init is stopped in onDestroy. ParentFragment repeats the same setup for fragments.
 */
package com.oblalin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.oblalin.user.UserCenterActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.smartown.oblalin.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 泛化Activity，继承自ActionBarActivity，添加Volley和ImageLoader缓存
 */

public class ParentActivity extends ActionBarActivity {

    /**
     * The preference files are opened by name with MODE_PRIVATE; ParentFragment opens the same
     * names, so values written from an activity are seen by fragments and the reverse.
     */
    public SharedPreferences settingPreferences;// 设置变量
    public SharedPreferences loginPreferences;// 登录变量
    public SharedPreferences notificationPreferences;// 通知变量
    public SharedPreferences userPreferences;// 用户信息变量
    public SharedPreferences locationPreferences;// 最近一次定位信息
    public SharedPreferences valuesPreferences;// 界面数值记录变量

    /**
     * Both stay 0 until measureScreen is called.
     */
    public int screenWidth = 0;// 屏幕宽度（像素）
    public int screenHeight = 0;// 屏幕高度（像素）

    /**
     * Replaced by each show* call, so a reference to an older instance goes stale; hideLoading
     * only affects the one stored here.
     */
    public LoadingDialog loadingDialog;// 加载进度对话框

    public DisplayImageOptions options;// ImageLoader的Option变量
    public ImageLoader imageLoader;// ImageLoader单例对象

    public AnimateFirstDisplayListener displayListener;// 图片淡入动画

    public NetUtil netUtil;// 网络请求工具
    public RequestQueue requestQueue;// Volley请求单例

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        netUtil = new NetUtil(getApplicationContext());
        loadingDialog = new LoadingDialog(true);
        imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, so every activity and fragment calls init on
        // the same instance; Universal Image Loader keeps the first configuration and ignores
        // later init calls.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        // One placeholder image covers the loading, empty-URI and failure cases; images are cached
        // in memory and on disk, and EXIF orientation is honoured when decoding.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_bg)
                .showImageForEmptyUri(R.drawable.default_bg).showImageOnFail(R.drawable.default_bg)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer()).build();
        displayListener = new AnimateFirstDisplayListener();

        userPreferences = getSharedPreferences("preferences_user", Context.MODE_PRIVATE);
        locationPreferences = getSharedPreferences("preferences_location", Context.MODE_PRIVATE);
        loginPreferences = getSharedPreferences("preferences_login", Context.MODE_PRIVATE);
        settingPreferences = getSharedPreferences("preferences_setting", Context.MODE_PRIVATE);
        notificationPreferences = getSharedPreferences("preferences_notification", Context.MODE_PRIVATE);
        valuesPreferences = getSharedPreferences("preferences_values", Context.MODE_PRIVATE);

        // A separate queue per activity instance, with its own dispatcher threads; onDestroy stops
        // it.
        requestQueue = Volley.newRequestQueue(this);
        requestQueue.start();
    }

    @Override
    protected void onDestroy() {
        // 页面销毁时停止请求队列，结束其分发线程
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * 跳转到ContainerActivity容器
     *
     * @param fragmentName
     * @param title
     */
    protected void jump(String fragmentName, String title) {
        // The extra keys are fragment and title, the same ones ParentFragment.jump uses.
        Intent intent = new Intent(this, ContainerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("fragment", fragmentName);
        bundle.putString("title", title);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 跳转到UserCenterActivity容器
     *
     * @param userAccount 对象用户账号
     */
    protected void jumpToUserCenter(String userAccount) {
        Intent intent = new Intent(this, UserCenterActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("account", userAccount);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 获得屏幕大小
     */
    protected void measureScreen() {
        DisplayMetrics dm = new DisplayMetrics();
        // Pixel size of the default display in the current orientation, so the two values swap
        // after rotation if measureScreen is called again.
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
    }

    /**
     * 显示加载框
     */
    protected void showTextLoading(String messageString) {
        // Any dialog still showing is dismissed first; the new instance has not been added yet, so
        // the check below passes and it is shown with a null tag.
        if (loadingDialog.isAdded()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new LoadingDialog(messageString, true);
        if (!loadingDialog.isAdded()) {
            loadingDialog.show(getSupportFragmentManager(), null);
        }
    }

    protected void showTextLoadingUncancelable(String messageString) {
        if (loadingDialog.isAdded()) {
            loadingDialog.dismiss();
        }
        // Same as showTextLoading, but back or an outside touch cannot cancel it, so hideLoading
        // must be called to close it.
        loadingDialog = new LoadingDialog(messageString, false);
        if (!loadingDialog.isAdded()) {
            loadingDialog.show(getSupportFragmentManager(), null);
        }
    }

    protected void showLoading() {
        if (loadingDialog.isAdded()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new LoadingDialog(true);
        if (!loadingDialog.isAdded()) {
            loadingDialog.show(getSupportFragmentManager(), null);
        }
    }

    protected void showLoadingUncancelable() {
        if (loadingDialog.isAdded()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new LoadingDialog(false);
        if (!loadingDialog.isAdded()) {
            loadingDialog.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * 隐藏加载框
     */
    protected void hideLoading() {
        // Does nothing when the current dialog is not showing, so it can be called after a failed
        // or repeated request.
        if (loadingDialog.isAdded()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 冒泡提到推送
     *
     * @param userId 被提到的用户
     * @throws JSONException
     */
    private void pushMaopaoNotification(String userId) throws JSONException {
        // Builds a nested JSON object: platform is all, audience.tag is a one-element array
        // holding userId, and notification.android carries builder_id 3, an alert text and
        // extras.type 0.
        JSONObject json = new JSONObject();
        JSONObject audience = new JSONObject();
        JSONArray child = new JSONArray();
        child.put(userId);
        audience.put("tag", child);
        JSONObject notification = new JSONObject();
        JSONObject androidnotification = new JSONObject();
        androidnotification.put("builder_id", 3);
        androidnotification.put("alert", "有人在冒泡里提到你，快去看看吧！");
        JSONObject extras = new JSONObject();
        extras.put("type", 0);
        androidnotification.put("extras", extras);
        notification.put("android", androidnotification);
        json.put("platform", "all");
        json.put("audience", audience);
        json.put("notification", notification);
    }

    /**
     * 每天一逗提到推送
     *
     * @param userId 被提到的用户
     * @throws JSONException
     */
    private void pushDouNotification(String userId) throws JSONException {
        // Same shape as pushMaopaoNotification, differing only in the alert text and extras.type
        // 1.
        JSONObject json = new JSONObject();
        JSONObject audience = new JSONObject();
        JSONArray child = new JSONArray();
        child.put(userId);
        audience.put("tag", child);
        JSONObject notification = new JSONObject();
        JSONObject androidnotification = new JSONObject();
        androidnotification.put("builder_id", 3);
        androidnotification.put("alert", "有人在每天一逗里提到你，快去看看吧！");
        JSONObject extras = new JSONObject();
        extras.put("type", 1);
        androidnotification.put("extras", extras);
        notification.put("android", androidnotification);
        json.put("platform", "all");
        json.put("audience", audience);
        json.put("notification", notification);
    }

    /**
     * 图片淡入动画
     */
    public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so it outlives any one activity and is shared by every listener of this class;
         * ParentFragment keeps its own list, so one URI can fade in once in each.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        AnimateFirstDisplayListener() {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap is ignored; the view is cast to ImageView, so the listener must only
            // be attached to image views.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // The first completed load of a URI fades in over 1000 ms and is recorded;
                    // later loads of that URI appear without the fade.
                    FadeInBitmapDisplayer.animate(imageView, 1000);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

}
