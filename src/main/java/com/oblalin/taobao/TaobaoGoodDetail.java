/*
 * Shows one listing held in Values.taobaoModel: a square, swipeable pager of its images with
 * previous and next arrows that wrap around, its title and description, and a seller panel with
 * head image, name, school and phone. onCreate runs init, which reads the shared model and enables
 * the options menu only when the listing's user id equals the logged-in user's id. onCreateView
 * then binds the views through findViews and initViews, which already read the model, so init has
 * to run first. Picking the delete item asks for confirmation and runs DeleteTaobao, which posts
 * the listing id and closes the activity when the server reports success.
 */
package com.oblalin.taobao;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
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

/**
 * Fields and helpers used but not declared here, such as screenWidth, imageLoader, options,
 * displayListener, netUtil, valuesPreferences, jump, jumpToUserCenter, showBigImage and
 * showTextLoading, come from ParentFragment.
 */
public class TaobaoGoodDetail extends ParentFragment {

	// 线布局，用户
	LinearLayout userPart;
	// 淘宝模型
	TaobaoModel taobaoModel;
	// 名称，详情
	TextView nameText, detailText;
	// 布局
	LayoutInflater inflater;
	// 卖家信息(用户名，学校，手机)
	TextView userNameText, userSchoolText, userPhoneText;
	// 头像
	ImageView userHeadImage;
	// 商品图片
	ViewPager imagePager;
	// 图片适配器
	ImageAdapter imageAdapter;
	// 图片布局
	FrameLayout imagesBack;
	// 图片标志
	int imagePosition = 0;
	// 切换图片按钮
	ImageView lastImage, nextImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The model is loaded here, before onCreateView, because findViews and initViews read it
		// as soon as the layout is inflated.
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Kept so that ImageAdapter.instantiateItem can inflate pages later with the same
		// inflater.
		this.inflater = inflater;
		View layout = inflater.inflate(R.layout.fragment_taobao_detail, null);
		findViews(layout);
		return layout;
	}

	/*
	 * 添加菜单
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// This runs only when init has called setHasOptionsMenu, so only the listing's owner sees
		// the delete item.
		inflater.inflate(R.menu.delete, menu);
	}

	/*
	 * 菜单项点击后的事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.user_delete) {
			// Only the 是 button, placed in the negative slot, starts the deletion; 否 has no
			// listener and just closes the dialog.
			new AlertDialog.Builder(getActivity())
					.setTitle("是否要删除这条校园淘宝？")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNegativeButton("是", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							new DeleteTaobao().execute();
						}

					}).setNeutralButton("否", null).show();
		}
		// Returns true for every item, so the event counts as handled even when it is not
		// user_delete.
		return true;
	}

	/*
	 * 确依赖值，给变量赋值 测验是否是自己的淘宝，若是，添加MENU
	 */
	private void init() {
		new RecoveryValues(getActivity());
		measureScreen();
		taobaoModel = Values.taobaoModel;
		// getUserId holds the JSON account field, so a model parsed without that key has an empty
		// id and matches only an empty current id.
		if (taobaoModel.getUserId().equals(UserModel.getInstance().getUserId())) {
			setHasOptionsMenu(true);
		}
	}

	/*
	 * 初始化控件
	 * @param view
	 */
	private void findViews(View view) {
		imagePager = (ViewPager) view.findViewById(R.id.good_detail_images);
		nameText = (TextView) view.findViewById(R.id.good_detail_name);
		detailText = (TextView) view.findViewById(R.id.good_detail_detail);
		userNameText = (TextView) view.findViewById(R.id.taobao_username);
		// Any value other than 非会员 turns the seller name red, including the empty default when the
		// JSON had no vipNumber.
		if(!taobaoModel.getUserVipNumber().equals("非会员")){
			userNameText.setTextColor(Color.parseColor("#FF0000"));
		}
		userSchoolText = (TextView) view.findViewById(R.id.taobao_school);
		userPhoneText = (TextView) view.findViewById(R.id.taobao_phone);
		userHeadImage = (ImageView) view.findViewById(R.id.taobao_userhead);
		userPart = (LinearLayout) view.findViewById(R.id.taobao_userpart);
		imagesBack = (FrameLayout) view.findViewById(R.id.images_back);
		lastImage = (ImageView) view.findViewById(R.id.images_detail_images_last);
		nextImage = (ImageView) view.findViewById(R.id.images_detail_images_next);
		// initViews needs every view found above to be set.
		initViews();
	}
	/* 
	 * 恢复事件中的环境
	 */
	@Override
	public void onResume() {
		new RecoveryValues(getActivity());
		super.onResume();
	}

	// 初始化界面
	private void initViews() {
		// Screen width is used for both sides so the pager is square; for example, a 1080 px wide
		// screen gives a 1080 by 1080 pager.
		FrameLayout.LayoutParams parames = new FrameLayout.LayoutParams(
				screenWidth, screenWidth);
		imagePager.setLayoutParams(parames);
		if (taobaoModel.getImageUrls().size() > 0) {
			imageAdapter = new ImageAdapter(taobaoModel.getImageUrls());
			// The pager gets its own adapter instance over the same list, while imageAdapter is
			// read only by the arrow buttons for the page count.
			imagePager
					.setAdapter(new ImageAdapter(taobaoModel.getImageUrls()));
		} else {
			imagesBack.setVisibility(View.GONE);
		}
		// An empty head url, which is the model's default, falls back to the bundled default
		// portrait.
		if (taobaoModel.getUserHead().length() > 0) {
			imageLoader.displayImage(taobaoModel.getUserHead(), userHeadImage,
					options, displayListener);
		} else {
			userHeadImage.setImageResource(R.drawable.rc_default_portrait);
		}
		nameText.setText(taobaoModel.getTaobaoTitle());
		detailText.setText(taobaoModel.getTaobaoDetail());
		userNameText.setText(taobaoModel.getUserName());
		userSchoolText.setText(taobaoModel.getUserSchool());
		userPhoneText.setText("电话:" + taobaoModel.getUserPhone());
		// The seller panel is clickable only outside the user center; when isConsumerType is set,
		// the click leads to login instead of the seller's page.
		if (!Values.isUserCenter) {
			userPart.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (Values.isConsumerType) {
						Toast.makeText(getActivity(), "请登录", Toast.LENGTH_SHORT)
								.show();
						jump(UserLogin.class.getName(), "登录");
					} else {
						jumpToUserCenter(taobaoModel.getUserAccount());
					}
				}
			});
		}
		// 移到上一张图片
		lastImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (imageAdapter.getCount() > 0) {
					// Wraps backward: with 3 images, pressing previous on index 0 moves to index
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
					// Wraps forward: with 3 images, pressing next on index 2 moves back to index
					// 0.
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
			public void onPageSelected(int position) {
				// Keeps imagePosition in step with swipes, so the arrows start from the page
				// actually shown.
				imagePosition = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/*
	 * 给图片的位置赋值
	 *
	 * @param position
	 */
	private void setImagePosition(int position) {
		imagePosition = position;
		// Scrolls smoothly, and onPageSelected then sets imagePosition again to the same value.
		imagePager.setCurrentItem(imagePosition, true);
	}

	//删除一个taobao
	class DeleteTaobao extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showTextLoading("正在删除...");
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("id",
					taobaoModel.getTaobaoId()));
			// Runs off the main thread; the raw response text is handed to onPostExecute, which
			// parses it as JSON.
			return netUtil.requestData(Constants.URL_TRADE_DELETE, nameValuePairs);
		}

		@Override
		protected void onPostExecute(String result) {
			hideLoading();
			// An empty response, a missing or false success flag, or unparsable JSON only hides
			// the loading view and keeps the screen open.
			if (result.length() > 0) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.has("success")
							&& jsonObject.getBoolean("success")) {
						// The deleted flag is written both to Values and to preferences, and the
						// activity is finished only while the fragment is still attached.
						Values.myActionDeleted = true;
						valuesPreferences.edit().putBoolean("myActionDeleted", true).commit();
						if (getActivity() != null)
							getActivity().finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 图片Adapteer, 用来换页
	class ImageAdapter extends PagerAdapter {

		// 图片url
		List<String> imageUrls;

		public ImageAdapter(List<String> imageUrls) {
			super();
			this.imageUrls = imageUrls;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// The page count comes straight from the url list, which also bounds the arrow
			// wrap-around.
			return imageUrls.size();
		}

		@Override
		public Object instantiateItem(final ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.adapter_viewpager,
					view, false);
			// Copied into a final local so the click listener opens the big-image view at this
			// page.
			final int index = position;
			assert imageLayout != null;

			ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.view_pager_img);
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.view_pager_loading);

			// The spinner shows while each page's image loads and is hidden again on both success
			// and failure.
			ImageLoader.getInstance().displayImage(
					imageUrls.get(position),
					imageView,
					options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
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
			// instantiateItem returns the page view itself as the key, so a page matches its key
			// only when they are the same view.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No state is saved, and restoreState ignores whatever it is given.
			return null;
		}
	}

}
