/*
 * Base fragment mirroring ParentActivity. onCreate prepares a Volley queue, the shared ImageLoader
 * with the same display options, the preference files and a loading-dialog helper, and onDestroy
 * stops the queue. It adds a shopping-cart preference file, a date format for folder names, paging
 * fields, and showBigImage for opening a list of images in a preview screen. Because init calls
 * getActivity, it relies on the fragment being attached when onCreate runs.
 */
package com.oblalin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ParentFragment extends Fragment {

    public SharedPreferences settingPreferences;// 设置变量
    public SharedPreferences loginPreferences;// 登录变量
    public SharedPreferences locationPreferences;// 最近一次定位信息
    /**
     * Opened only by fragments; ParentActivity has no field for this file.
     */
    public SharedPreferences carPreferences;// 购物车变量
    public SharedPreferences userPreferences;// 用户信息变量
    public SharedPreferences notificationPreferences;// 通知变量
    public SharedPreferences valuesPreferences;// 界面数值记录变量
    /**
     * The pattern yyyyMMddHHmmssSSS gives a 17-digit string in the default time zone: 4 digits for
     * the year, 2 each for month, day, hour, minute and second, and 3 for milliseconds, so such
     * strings sort in time order.
     */
    public SimpleDateFormat folderDateFormat;// 文件夹时间格式
    public int screenWidth = 0;// 屏幕宽度（像素）
    public int screenHeight = 0;// 屏幕高度（像素）
    public NetUtil netUtil;// 网络请求工具
    public LoadingDialog loadingDialog;// 加载进度对话框
    public DisplayImageOptions options;// ImageLoader的Option变量
    public ImageLoader imageLoader;// ImageLoader单例对象
    public AnimateFirstDisplayListener displayListener;// 图片淡入动画
    public RequestQueue requestQueue;// Volley请求单例
    /**
     * Public paging state starting at page 0 with 10 items per page; nothing in this class changes
     * it.
     */
    public int pagenum = 0;
    public int pagesize = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        // Uses the activity as context, where ParentActivity uses the application context.
        netUtil = new NetUtil(getActivity());
        loadingDialog = new LoadingDialog(true);
        imageLoader = ImageLoader.getInstance();
        // Same singleton as ParentActivity; only the first init call configures it.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_bg)
                .showImageForEmptyUri(R.drawable.default_bg)
                .showImageOnFail(R.drawable.default_bg).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer()).build();
        displayListener = new AnimateFirstDisplayListener();

        carPreferences = getActivity().getSharedPreferences("preference_car",
                Context.MODE_PRIVATE);
        userPreferences = getActivity().getSharedPreferences("preferences_user",
                Context.MODE_PRIVATE);
        locationPreferences = getActivity().getSharedPreferences(
                "preferences_location", Context.MODE_PRIVATE);
        loginPreferences = getActivity().getSharedPreferences(
                "preferences_login", Context.MODE_PRIVATE);
        settingPreferences = getActivity().getSharedPreferences(
                "preferences_setting", Context.MODE_PRIVATE);
        notificationPreferences = getActivity().getSharedPreferences(
                "preferences_notification", Context.MODE_PRIVATE);
        valuesPreferences = getActivity().getSharedPreferences(
                "preferences_values", Context.MODE_PRIVATE);
        folderDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // Each fragment gets its own queue tied to its own lifecycle, and it is stopped in
        // onDestroy even if the activity lives on.
        requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.start();
    }

    @Override
    public void onDestroy() {
        // 页面销毁时停止请求队列，结束其分发线程
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * 显示加载框
     */
    protected void showTextLoading(String messageString) {
        if (loadingDialog.isAdded()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new LoadingDialog(messageString, true);
        if (!loadingDialog.isAdded()) {
            // getFragmentManager returns the host activity's manager, so the dialog is added there
            // rather than as a child of this fragment.
            loadingDialog.show(getFragmentManager(), null);
        }
    }

    protected void showTextLoadingUncancelable(String messageString) {
        if (loadingDialog.isAdded()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new LoadingDialog(messageString, false);
        // Not cancellable; only hideLoading closes it.
        if (!loadingDialog.isAdded()) {
            loadingDialog.show(getFragmentManager(), null);
        }
    }

    protected void showLoading() {
        if (loadingDialog.isAdded()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new LoadingDialog(true);
        if (!loadingDialog.isAdded()) {
            loadingDialog.show(getFragmentManager(), null);
        }
    }

    protected void showLoadingUncancelable() {
        if (loadingDialog.isAdded()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new LoadingDialog(false);
        if (!loadingDialog.isAdded()) {
            loadingDialog.show(getFragmentManager(), null);
        }
    }

    /**
     * 隐藏加载框
     */
    protected void hideLoading() {
        // Does nothing if the current dialog is not showing.
        if (loadingDialog.isAdded()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 跳转到ContainerActivity容器
     *
     * @param fragmentName
     * @param title
     */
    protected void jump(String fragmentName, String title) {
        // Same extra keys as ParentActivity.jump, so either base class can open the same container
        // screen.
        Intent intent = new Intent(getActivity(), ContainerActivity.class);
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
        Intent intent = new Intent(getActivity(), UserCenterActivity.class);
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
        // Needs an attached fragment; before attach or after detach getActivity returns null and
        // this throws.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
    }

    /**
     * 图片淡入动画
     */
    public static class AnimateFirstDisplayListener extends
            SimpleImageLoadingListener {

        /**
         * A separate static list from ParentActivity's, shared by all fragment listeners of this
         * class.
         */
        static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        AnimateFirstDisplayListener() {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                // The cast assumes the listener is only used for ImageView targets.
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // The first display of a URI fades in over 1000 ms; later displays show at
                    // once.
                    FadeInBitmapDisplayer.animate(imageView, 1000);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    protected void showBigImage(List<String> imageUrls, int clickedImagePosition) {
        Intent bigImageShowIntent = new Intent(getActivity(), ImagePreviewActivity.class);
        // The list is cast to ArrayList, so any other List type, such as one from Arrays.asList,
        // throws ClassCastException. position is the clicked image's index in imageUrls, for
        // example 2 for the third URL.
        bigImageShowIntent.putStringArrayListExtra("imageUrls", (ArrayList<String>) imageUrls);
        bigImageShowIntent.putExtra("position", clickedImagePosition);
        startActivity(bigImageShowIntent);
    }

}
