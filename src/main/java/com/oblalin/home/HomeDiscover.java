/*
 * Shows a discover page with a banner of ads fetched from the server and four buttons that open
 * other pages. onCreate builds the empty ad list and the adapter and starts the request, and
 * onCreateView binds the pager to that adapter, so ads that arrive later show up through
 * notifyDataSetChanged. While the view exists, a worker thread posts a message every six seconds
 * to the main-thread handler, which moves the pager forward and wraps to the first page. adsModels
 * is shared: the request task appends to it, and the adapter reads it for the page count and image
 * addresses.
 */
package com.oblalin.home;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.card.VipStore;
import com.oblalin.discover.AdsModel;
import com.oblalin.goods.Goods;
import com.oblalin.job.Job;
import com.oblalin.taobao.Taobao;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.smartown.oblalin.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeDiscover extends ParentFragment {

	ViewPager adsPager;
	Thread adsThread;
	AdsAdapter adsAdapter;// viewpager广告图适配
	LinearLayout goodButton, cardButton, shoppingButton, jobButton;
	/**
	 * Holds only entries whose state is 1, in response order; it is filled in GetAds.onPostExecute
	 * on the main thread, followed there by notifyDataSetChanged.
	 */
	List<AdsModel> adsModels;
	/**
	 * Kept from onCreateView because instantiateItem inflates its pages with it, so pages can only
	 * be built once a view has been created.
	 */
	LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs in onCreate rather than onCreateView, so the list, the adapter and the request live
		// once per fragment and outlive a re-created view.
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_discover, null);
		findViews(view);
		return view;
	}

	private void findViews(View view) {
		goodButton = (LinearLayout) view.findViewById(R.id.discover_good);
		cardButton = (LinearLayout) view.findViewById(R.id.discover_card);
		shoppingButton = (LinearLayout) view
				.findViewById(R.id.discover_shopping);
		jobButton = (LinearLayout) view.findViewById(R.id.discover_job);
		adsPager = (ViewPager) view.findViewById(R.id.discover_ads);
		// Called only after every lookup above, because initViews uses all of these views.
		initViews();
	}

	private void init() {
		new RecoveryValues(getActivity());
		measureScreen();
		adsModels = new ArrayList<AdsModel>();
		adsAdapter = new AdsAdapter();
		new GetAds().execute();
	}

	private void initViews() {
		// The banner is three fifths as tall as it is wide: a 1080-pixel screen gives 1080 by 648.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				screenWidth, screenWidth * 3 / 5);
		adsPager.setLayoutParams(params);
		adsPager.setAdapter(adsAdapter);
		// 自动轮换广告图，页面视图销毁时结束
		adsThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The thread sleeps before each post, so the first advance comes six seconds after
				// start; an interrupt during the sleep throws InterruptedException and ends the
				// loop. It only sends a message because the pager must be changed on the handler's
				// thread.
				while (true) {
					try {
						Thread.sleep(6000);
						handler.sendEmptyMessage(1111);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		adsThread.start();

		goodButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jump(Goods.class.getName(), "精选零食");
			}
		});
		cardButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jump(VipStore.class.getName(), "吃喝玩乐一卡通");
			}
		});
		shoppingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jump(Taobao.class.getName(), "校园淘宝");
			}
		});
		jobButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jump(Job.class.getName(), "兼职");
			}
		});
	}

	// 滚动广告图viewpagerAdapter
	class AdsAdapter extends PagerAdapter {
		/**
		 * The object is the page view that instantiateItem returned, so it can be removed
		 * directly.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return adsModels.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are their own keys, since instantiateItem returns the inflated view itself.
			return view.equals(object);
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// It is not attached here because it is added to the container explicitly below.
			View imageLayout = inflater.inflate(R.layout.adapter_ads, view,
					false);
			assert imageLayout != null;
			final ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.view_pager_img);
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.view_pager_loading);
			// The full address is the ad's folder joined to its image path; the spinner shows
			// while loading and is hidden on both success and failure.
			imageLoader.displayImage(adsModels.get(position).getImageFolder()
					+ adsModels.get(position).getImageUrl(), imageView,
					options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
						}
					});
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	/**
	 * With four ads, item 3 wraps to 0; with no ads, count minus one is -1, so the else branch
	 * runs and sets item 0.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1111:
				if (adsPager.getCurrentItem() < adsAdapter.getCount() - 1) {
					adsPager.setCurrentItem(adsPager.getCurrentItem() + 1, true);
				} else {
					adsPager.setCurrentItem(0, true);
				}
				break;
			}
		}
	};

	class GetAds extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Asks for the first page with four rows per page.
			nameValuePairs.add(new BasicNameValuePair("rows", "4"));
			nameValuePairs.add(new BasicNameValuePair("page", "1"));
			return netUtil.requestData(
					Constants.URL_ADS,
					nameValuePairs);
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty response counts as no ads and hides the banner.
			if (result.length() > 0) {
				try {
					JSONArray jsonArray = new JSONObject(result)
							.getJSONArray("rows");
					if (jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							// Entries whose state is not 1 are skipped; if every entry is skipped,
							// the pager is still shown but has no pages.
							if (jsonArray.getJSONObject(i).getInt("state") == 1) {
								adsModels.add(new AdsModel(jsonArray
										.getJSONObject(i)));
							}
						}
						adsPager.setVisibility(View.VISIBLE);
						adsAdapter.notifyDataSetChanged();
					} else {
						adsPager.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					// A malformed response hides the banner; entries added before the error stay
					// in the list.
					adsPager.setVisibility(View.GONE);
					e.printStackTrace();
				}
			} else {
				adsPager.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onResume() {
		new RecoveryValues(getActivity());
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Ends the rotation thread; a new view starts a new one in initViews.
		adsThread.interrupt();
		super.onDestroyView();
	}
}
