/*
 * Shows the images from the "imageUrls" list extra full screen in a ViewPager, opening at the
 * "position" extra, which defaults to 0. Each page inflates a layout with an image and a spinner.
 * The page's URL goes to the imageLoader and options fields from the parent activity. The spinner
 * appears when loading starts and hides when it completes or fails. Tapping any page finishes the
 * activity.
 */
package com.oblalin;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.smartown.oblalin.R;

import java.util.List;

/**
 * 大图预览，每页一张图片，从点击的那张开始，点击图片关闭
 */
public class ImagePreviewActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        // The list extra must be present, since the adapter's getCount reads its size.
        List<String> imageUrls = getIntent().getStringArrayListExtra("imageUrls");
        ViewPager viewPager = (ViewPager) findViewById(R.id.image_preview_pager);
        viewPager.setAdapter(new ImageAdapter(imageUrls));
        // This is set after the adapter so the pager knows the page count; ViewPager clamps an
        // index past the end to the last page.
        viewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }

    class ImageAdapter extends PagerAdapter {

        /**
         * These are the page URLs in order; page i shows imageUrls.get(i).
         */
        List<String> imageUrls;

        public ImageAdapter(List<String> imageUrls) {
            this.imageUrls = imageUrls;
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            // The object is the page view that instantiateItem returned, so removing it is all the
            // cleanup a page needs.
            view.removeView((View) object);
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // The view is inflated without attaching it, because it is added to the pager
            // explicitly below and returned as the page key.
            View imageLayout = getLayoutInflater().inflate(R.layout.adapter_viewpager, view, false);
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.view_pager_img);
            // This is final so the loading listener below can reach this page's own spinner.
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.view_pager_loading);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Loading runs asynchronously; the three callbacks toggle only this page's spinner and
            // leave the image to the loader.
            imageLoader.displayImage(imageUrls.get(position), imageView, options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            spinner.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            spinner.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            spinner.setVisibility(View.GONE);
                        }
                    });
            imageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // The pager needs the page view in its hierarchy before returning; the same view is
            // also the key object.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key is the view itself, so identity equality is the match the pager needs.
            return view.equals(object);
        }
    }
}
