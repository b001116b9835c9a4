/*
 * Shows one store picked in VipStore. initViews reads the model from Values.vipStoreModel, fills
 * the name, type and detail texts, and puts the images in a square ViewPager. The previous and
 * next arrows wrap around the ends. imagePosition follows the visible page through both the arrows
 * and swipes, via onPageSelected. Tapping a page passes the whole URL list and that page's index
 * to showBigImage. A store with no images has its image area hidden.
 */
package com.oblalin.card;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.smartown.oblalin.R;

import java.util.List;

public class VipStoreDetail extends ParentFragment {

    LayoutInflater inflater;

    ViewPager imagePager;
    TextView nameText;
    TextView detailText;
    TextView typeText;
    FrameLayout imagesBack;
    ImageView nextImage;
    ImageView lastImage;

    /**
     * Built only when the store has images. The arrow listeners use it just for the image count.
     */
    ImageAdapter imageAdapter;

    VipStoreModel vipStoreModel;

    /**
     * Index of the page currently shown. The arrows step from it, so it must follow swipes as well
     * as arrow taps.
     */
    int imagePosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_store_detail, null);
        findViews(view);
        return view;
    }

    private void init() {
        new RecoveryValues(getActivity());
        measureScreen();
    }

    private void findViews(View view) {
        imagePager = (ViewPager) view.findViewById(R.id.store_detail_images);
        nameText = (TextView) view.findViewById(R.id.store_detail_name);
        detailText = (TextView) view.findViewById(R.id.store_detail_detail);
        typeText = (TextView) view.findViewById(R.id.store_detail_type);
        imagesBack = (FrameLayout) view.findViewById(R.id.images_back);
        lastImage = (ImageView) view.findViewById(R.id.images_detail_images_last);
        nextImage = (ImageView) view.findViewById(R.id.images_detail_images_next);

        initViews();
    }

    private void initViews() {
        // screenWidth is used for both sides, so the pager is a square as wide as the screen.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, screenWidth);
        imagePager.setLayoutParams(params);

        // Taken from the static value set when a list row was tapped. It must be set before this
        // view is created, because its getters are called right away.
        vipStoreModel = Values.vipStoreModel;

        nameText.setText(vipStoreModel.getStoreName());
        typeText.setText(vipStoreModel.getStoreType());
        detailText.setText(vipStoreModel.getStoreDetail());

        if (vipStoreModel.getImageUrls().size() > 0) {
            imageAdapter = new ImageAdapter(vipStoreModel.getImageUrls());
            // The pager gets its own adapter over the same URL list. imageAdapter still reports
            // the same count, so the arrows stay consistent with the pages.
            imagePager.setAdapter(new ImageAdapter(vipStoreModel.getImageUrls()));
        } else {
            imagesBack.setVisibility(View.GONE);
        }

        lastImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageAdapter.getCount() > 0) {
                    // Going back from the first image wraps to the last. With 3 images, 0 goes to
                    // 2.
                    if (imagePosition == 0) {
                        setImagePosition(imageAdapter.getCount() - 1);
                    } else {
                        setImagePosition(imagePosition - 1);
                    }
                }
            }
        });

        nextImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageAdapter.getCount() > 0) {
                    // Going forward from the last image wraps to the first. With 3 images, 2 goes
                    // to 0.
                    if (imagePosition == imageAdapter.getCount() - 1) {
                        setImagePosition(0);
                    } else {
                        setImagePosition(imagePosition + 1);
                    }
                }
            }
        });

        imagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // Keeps imagePosition in step after a swipe, so the next arrow tap moves from the
                // page the user sees.
                imagePosition = arg0;
            }
        });
    }

    /**
     * Stores the index first, then scrolls smoothly to it. onPageSelected then sets the same value
     * again.
     */
    private void setImagePosition(int imagePosition) {
        this.imagePosition = imagePosition;
        imagePager.setCurrentItem(imagePosition, true);
    }

    class ImageAdapter extends PagerAdapter {

        List<String> imageUrls;

        public ImageAdapter(List<String> imageUrls) {
            this.imageUrls = imageUrls;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object made by instantiateItem is the page view itself, so destroying a page
            // just removes that view.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // Inflated against the container for its layout params but not attached yet. addView
            // below attaches it.
            View imageLayout = inflater.inflate(R.layout.adapter_viewpager, view, false);
            assert imageLayout != null;
            // The position is copied into a final local so the click listener can pass it to
            // showBigImage.
            final int index = position;
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.view_pager_img);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.view_pager_loading);

            // The page's spinner is shown while its image loads and hidden on both failure and
            // completion.
            ImageLoader.getInstance().displayImage(imageUrls.get(position), imageView, options, new SimpleImageLoadingListener() {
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
                    showBigImage(imageUrls, index);
                }
            });

            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page matches its key only when they are the same view, because instantiateItem
            // returns the view as the key.
            return view.equals(object);
        }

        /**
         * No pager state is saved or restored, so the pages are rebuilt from imageUrls each time.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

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
