/*
 * Shows the product held in Values.goodDetail: a square image pager with previous and next arrows,
 * product texts, and add-to-cart and buy buttons. onCreate runs init before any view exists, so
 * goodsModel and the indicator array are ready when onCreateView calls findViews. findViews then
 * calls initViews to fill and wire the views. Cart and buy actions first check
 * Values.isConsumerType, and when it is true they open the login screen instead. Both buttons post
 * the user id and product id to Constants.URL_SHOPPING_CAR_ADD on an AsyncTask; add only toasts
 * the server message, while buy opens the cart.
 */
package com.oblalin.goods;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.oblalin.discover.Car;
import com.oblalin.order.ConfirmOrder;
import com.oblalin.order.OrderProductModel;
import com.oblalin.user.UserLogin;
import com.oblalin.user.UserModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.smartown.oblalin.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodDetail extends ParentFragment {

    FrameLayout imagesBack;
    ViewPager imagePager;
    LayoutInflater inflater;
    TextView nameText, stockText, saleCountText, endTimeText, detailText,
            priceText;
    TextView addButton, buyButton;
    ImageView lastImage, nextImage;
    /**
     * Index of the page shown in imagePager, kept in step by setImagePosition and by the later
     * page-change listener and read by the arrow buttons.
     */
    int imagePosition = 0;
    ImageAdapter imageAdapter;
    /**
     * Taken from Values.goodDetail in init; every view and request in this fragment reads it.
     */
    GoodsModel goodsModel;
    int price;
    JSONObject object;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept so ImageAdapter.instantiateItem can inflate pages later.
        this.inflater = inflater;
        View v = inflater.inflate(R.layout.fragment_goods_detail, null);

        findViews(v);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.product_detail, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the cart item acts. A true Values.isConsumerType is treated as not logged in, so a
        // login prompt toast is shown and UserLogin opens instead of the cart.
        if (item.getItemId() == R.id.detail_car) {
            if (Values.isConsumerType) {
                Toast.makeText(getActivity(), "请登录", Toast.LENGTH_SHORT).show();
                jump(UserLogin.class.getName(), "登录");
            } else {
                jump(Car.class.getName(), "购物车");
            }
        }
        // True is returned for every item, so any menu selection counts as handled here.
        return true;
    }

    private void init() {
        new RecoveryValues(getActivity());
        // Runs before initViews, which reads screenWidth to size the pager.
        measureScreen();
        // goodsModel and its image list must be non-null here, since the indicator array is sized
        // from that list; an empty list gives a zero-length array.
        goodsModel = Values.goodDetail;
        indexs = new ImageView[goodsModel.getImageUrls().size()];
    }

    private void findViews(View v) {
        imagePager = (ViewPager) v.findViewById(R.id.good_detail_images);
        nameText = (TextView) v.findViewById(R.id.good_detail_name);
        stockText = (TextView) v.findViewById(R.id.good_detail_stock);
        saleCountText = (TextView) v.findViewById(R.id.good_detail_sale_count);
        endTimeText = (TextView) v.findViewById(R.id.good_detail_endtime);
        detailText = (TextView) v.findViewById(R.id.good_detail_detail);
        priceText = (TextView) v.findViewById(R.id.good_detail_price);
        addButton = (TextView) v.findViewById(R.id.good_detail_add);
        buyButton = (TextView) v.findViewById(R.id.good_detail_buy);
        imagesBack = (FrameLayout) v.findViewById(R.id.images_back);
        lastImage = (ImageView) v.findViewById(R.id.images_detail_images_last);
        nextImage = (ImageView) v.findViewById(R.id.images_detail_images_next);

        initViews();
    }

    private void initViews() {
        // Width and height are both screenWidth, making the pager a square as wide as the screen.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                screenWidth, screenWidth);
        imagePager.setLayoutParams(layoutParams);
        nameText.setText(goodsModel.getGoodName());
        detailText.setText(goodsModel.getGoodDetail());
        saleCountText.setText("已售：" + goodsModel.getGoodSaleCount() + "件");
        priceText.setText(getString(R.string.RMB) + goodsModel.getGoodPrice());
        endTimeText.setText("下架时间：" + goodsModel.getDownSaleTime());
        stockText.setText("库存：" + goodsModel.getGoodStock() + "件");
        // With no images no adapter is created and the image area is hidden, so imageAdapter stays
        // null.
        if (goodsModel.getImageUrls().size() > 0) {
            imageAdapter = new ImageAdapter(goodsModel.getImageUrls());
            imagePager.setAdapter(imageAdapter);
        } else {
            imagesBack.setVisibility(View.GONE);
        }

        addButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Values.isConsumerType) {
                    Toast.makeText(getActivity(), "请登录", Toast.LENGTH_SHORT)
                            .show();
                    jump(UserLogin.class.getName(), "登录");
                } else {
                    new AddToCar().execute();
                }
            }
        });
        buyButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Values.isConsumerType) {
                    Toast.makeText(getActivity(), "请登录", Toast.LENGTH_SHORT)
                            .show();
                    jump(UserLogin.class.getName(), "登录");
                } else {
                    // AddToCar2 sends the same cart request as the add button and then opens the
                    // cart screen.
                    new AddToCar2().execute();
                }
            }
        });
        imagePager.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                setImageBackground(arg0);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        lastImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Wraps around: with three images, going back from page 0 selects page 2.
                if (imageAdapter.getCount() > 0) {
                    if (imagePosition == 0) {
                        setImagePosition(imageAdapter.getCount() - 1);
                    } else {
                        setImagePosition(imagePosition - 1);
                    }
                }
            }
        });

        nextImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (imageAdapter.getCount() > 0) {
                    // Wraps around: with three images, going forward from page 2 returns to page
                    // 0.
                    if (imagePosition == imageAdapter.getCount() - 1) {
                        setImagePosition(0);
                    } else {
                        setImagePosition(imagePosition + 1);
                    }
                }
            }
        });
        // Tracks swipes so the arrow buttons step from the page the user actually sees.
        imagePager.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                imagePosition = arg0;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    private void setImagePosition(int position) {
        // Stored before the animated scroll; onPageSelected then sets the same value again.
        imagePosition = position;
        imagePager.setCurrentItem(position, true);
    }

    /**
     * One entry per product image, sized in init. setImageBackground gives the entry at
     * selectItems the focused drawable and every other entry the unfocused one.
     */
    private ImageView[] indexs;

    private void setImageBackground(int selectItems) {
        for (int i = 0; i < indexs.length; i++) {
            if (i == selectItems) {
                indexs[i].setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                indexs[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
            }
        }
    }

    /**
     * Adds goodsModel to the current user's cart and toasts the server's msg field; showLoading
     * and hideLoading bracket the request.
     */
    class AddToCar extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            showLoading();

        }

        @Override
        protected String doInBackground(Void... params) {
            // Two form fields are sent, user from UserModel and goods from goodsModel; the string
            // from netUtil.requestData goes to onPostExecute.
            List<NameValuePair> values = new ArrayList<NameValuePair>();
            values.add(new BasicNameValuePair("user", UserModel.getInstance()
                    .getUserId()));
            values.add(new BasicNameValuePair("goods", goodsModel.getGoodId()));
            String json = netUtil.requestData(
                    Constants.URL_SHOPPING_CAR_ADD, values);

            return json;
        }

        @Override
        protected void onPostExecute(String result) {
            // Loading is hidden before the detach check, so it is cleared even when the fragment
            // has left its activity.
            hideLoading();
            // The fragment may have been detached while the request ran, and a toast needs an
            // attached activity.
            if (getActivity() == null) {
                return;
            }
            // An empty response is ignored; otherwise the msg text is shown whether success is
            // true or false.
            if (result.length() > 0) {
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.getBoolean("success")) {
                        Toast.makeText(getActivity(),
                                object.getString("msg"), Toast.LENGTH_SHORT)
                                .show();

                    } else {
                        Toast.makeText(getActivity(),
                                object.getString("msg"), Toast.LENGTH_SHORT)
                                .show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the same request as AddToCar but shows no loading indicator. The cart screen opens on
     * success, or on a failure whose msg equals 已添加购物车 (already in cart).
     */
    class AddToCar2 extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {
            List<NameValuePair> values = new ArrayList<NameValuePair>();
            values.add(new BasicNameValuePair("user", UserModel.getInstance()
                    .getUserId()));
            Log.e("goods", "account:" + UserModel.getInstance()
                    .getUserId());
            values.add(new BasicNameValuePair("goods", goodsModel.getGoodId()));
            Log.e("goods", "account:" + goodsModel.getGoodId());
            String json = netUtil.requestData(
                    Constants.URL_SHOPPING_CAR_ADD, values);

            return json;
        }

        @Override
        protected void onPostExecute(String result) {
            if (getActivity() == null) {
                return;
            }
            if (result.length() > 0) {
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.getBoolean("success")) {
                        jump(Car.class.getName(), "购物车");

                    } else {

                        // Any other failure message is dropped without feedback.
                        if (object.getString("msg").equals("已添加购物车")) {
                            jump(Car.class.getName(), "购物车");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Wraps goodsModel in a one-item OrderProductModel list, stores it in
     * Values.orderProductModels and opens ConfirmOrder, behind the same login check as the
     * buttons.
     */
    private void buy() {
        if (Values.isConsumerType) {
            Toast.makeText(getActivity(), "请登录", Toast.LENGTH_SHORT).show();
            jump(UserLogin.class.getName(), "登录");
        } else {
            OrderProductModel orderProductModel = new OrderProductModel(
                    goodsModel);
            List<OrderProductModel> listOrderProductModels = new ArrayList<OrderProductModel>();
            listOrderProductModels.add(orderProductModel);
            Values.orderProductModels = listOrderProductModels;
            jump(ConfirmOrder.class.getName(), "确认订单");
        }
    }

    /**
     * Pager adapter over the image URLs. Each page is inflated from adapter_viewpager and loaded
     * through ImageLoader with a spinner, and a tap on it opens showBigImage at that page's index.
     */
    class ImageAdapter extends PagerAdapter {

        List<String> imageUrls;

        public ImageAdapter(List<String> imageUrls) {
            this.imageUrls = imageUrls;
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            view.removeView((View) object);
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.adapter_viewpager,
                    view, false);
            assert imageLayout != null;
            // Final copy of position for use inside the click listener.
            final int index = position;
            ImageView imageView = (ImageView) imageLayout
                    .findViewById(R.id.view_pager_img);
            final ProgressBar spinner = (ProgressBar) imageLayout
                    .findViewById(R.id.view_pager_loading);

            ImageLoader.getInstance().displayImage(imageUrls.get(position), imageView,
                    options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            spinner.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            // The load can end after the fragment is detached; without an activity
                            // no toast is shown.
                            if (getActivity() == null) {
                                return;
                            }
                            String message = null;
                            // Maps each FailReason type to a short English message for the toast.
                            switch (failReason.getType()) {
                                case IO_ERROR:
                                    message = "Input/Output error";
                                    break;
                                case DECODING_ERROR:
                                    message = "Image can't be decoded";
                                    break;
                                case NETWORK_DENIED:
                                    message = "Downloads are denied";
                                    break;
                                case OUT_OF_MEMORY:
                                    message = "Out Of Memory error";
                                    break;
                                case UNKNOWN:
                                    message = "Unknown error";
                                    break;
                            }
                            Toast.makeText(getActivity(), message,
                                    Toast.LENGTH_SHORT).show();

                            spinner.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                                      View view, Bitmap loadedImage) {
                            spinner.setVisibility(View.GONE);
                        }
                    });

            imageLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showBigImage(imageUrls, index);
                }
            });

            // The page is added to the container and also returned as its key object, which
            // isViewFromObject compares against.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are their own keys, so a view matches only the object instantiateItem returned
            // for it.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * No adapter state is saved or restored, so pages are rebuilt from imageUrls.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    @Override
    public void onResume() {
        new RecoveryValues(getActivity());
        super.onResume();
    }
}
