/*
 * Shows the user's profile header, a notification badge and buttons to other pages. Tapping the
 * card button asks the server for the user's VIP record, stores its details in Values.payInfo and
 * opens either the card page or the VIP description page. A receiver registered in onCreate and
 * unregistered in onDestroy refreshes the badge when HomeActivity broadcasts, and onResume
 * refreshes both the badge and the user details. The exit button clears four preference stores and
 * finishes the activity.
 */
package com.oblalin.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.oblalin.card.VipCard;
import com.oblalin.card.VipDetail;
import com.oblalin.center.Setting;
import com.oblalin.discover.Car;
import com.oblalin.order.UserOrder;
import com.oblalin.user.ChangeHeadImage;
import com.oblalin.user.UserModel;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.smartown.oblalin.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeMe extends ParentFragment {

	LinearLayout centerButton, cardButton, carButton, orderButton,
			settingButton;
	ImageView headImage, headBackImage;
	FrameLayout headLayout;
	TextView nickText, accountText, exitButton, notification;

	/**
	 * Registered on the activity in onCreate and removed in onDestroy, so it listens for the
	 * fragment's whole life, not just while its view exists.
	 */
	BroadcastReceiver broadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new RecoveryValues(getActivity());
		measureScreen();
		initReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_me, null);
		findViews(view);
		return view;
	}

	private void findViews(View view) {
		centerButton = (LinearLayout) view.findViewById(R.id.me_center);
		cardButton = (LinearLayout) view.findViewById(R.id.me_card);
		carButton = (LinearLayout) view.findViewById(R.id.me_car);
		orderButton = (LinearLayout) view.findViewById(R.id.me_order);
		settingButton = (LinearLayout) view.findViewById(R.id.me_setting);
		headImage = (ImageView) view.findViewById(R.id.me_head);
		nickText = (TextView) view.findViewById(R.id.me_nick);
		accountText = (TextView) view.findViewById(R.id.me_account);
		headBackImage = (ImageView) view.findViewById(R.id.me_head_back);
		headLayout = (FrameLayout) view.findViewById(R.id.me_head_part);
		exitButton = (TextView) view.findViewById(R.id.me_exit);
		notification = (TextView) view
				.findViewById(R.id.me_center_notification);
		initViews();
	}

	private void initViews() {
		// The header is half the screen width in height and the head icon is a quarter-width
		// square: a 1080-pixel screen gives 1080 by 540 and 270 by 270.
		LinearLayout.LayoutParams headParams = new LinearLayout.LayoutParams(
				screenWidth, screenWidth / 2);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
				screenWidth / 4, screenWidth / 4);
		headLayout.setLayoutParams(headParams);
		headImage.setLayoutParams(iconParams);

		centerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jumpToUserCenter(UserModel.getInstance().getUserAccount());
			}
		});
		cardButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap starts a new request; which page opens depends on the server's answer.
				new GetVip().execute();
			}
		});
		carButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jump(Car.class.getName(), "我的购物车");
			}
		});
		orderButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jump(UserOrder.class.getName(), "我的订单");
			}
		});
		settingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jump(Setting.class.getName(), "设置");
			}
		});
		headImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jump(ChangeHeadImage.class.getName(), "修改头像");
			}
		});
		exitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit writes synchronously, so each store is already cleared when the activity
				// is finished.
				userPreferences.edit().clear().commit();
				loginPreferences.edit().clear().commit();
				carPreferences.edit().clear().commit();
				locationPreferences.edit().clear().commit();
				getActivity().finish();
			}
		});
	}

	private void initReceiver() {
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The broadcast carries no count; the badge is recomputed from the stored
				// counters.
				if (intent.getAction().equals(
						HomeActivity.ACTION_RECEIVE_NOTIFICATION)) {
					showNotificationCount();
				}
			}
		};
		IntentFilter itFilter = new IntentFilter(
				HomeActivity.ACTION_RECEIVE_NOTIFICATION);
		getActivity().registerReceiver(broadcastReceiver, itFilter);
	}

	@Override
	public void onResume() {
		super.onResume();
		new RecoveryValues(getActivity());
		showUserInfo();
		showNotificationCount();
	}

	@Override
	public void onDestroy() {
		// Must be unregistered from the same activity that registered it in initReceiver.
		getActivity().unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	private void showNotificationCount() {
		int maopaoCount = notificationPreferences
				.getInt("maopao", 0);
		int douCount = notificationPreferences.getInt("dou", 0);
		// The badge shows only whether the sum is positive, for example 2 plus 0 shows it and 0
		// plus 0 hides it; its text is never set here.
		int count = maopaoCount + douCount;
		if (count > 0) {
			notification.setVisibility(View.VISIBLE);
		} else {
			notification.setVisibility(View.GONE);
		}
	}

	private void showUserInfo() {
		imageLoader.displayImage(UserModel.getInstance().getImageUrl(),
				headImage, options, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// The same loaded bitmap also fills the header background image behind the
						// avatar.
						headBackImage.setImageBitmap(loadedImage);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
		// Any VIP number other than the non-member marker turns the nickname red; no other colour
		// is set in this method.
		if (!UserModel.getInstance().getUserVipNumber().equals("非会员")) {
			nickText.setTextColor(Color.parseColor("#FF0000"));
		}
		nickText.setText(UserModel.getInstance().getUserName());
		accountText.setText(UserModel.getInstance().getUserAccount());
	}

	/**
	 * pagenum is incremented before each request, and the loading view is shown only when the
	 * result equals 1; hideLoading runs on every result.
	 */
	class GetVip extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pagenum++;
			if (pagenum == 1) {
				showLoading();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The server looks up the record by the current user's id, sent as vipuser.
			nameValuePairs.add(new BasicNameValuePair("vipuser", UserModel
					.getInstance().getUserId()));
			return netUtil.requestData(
					Constants.URL_USER_VIP_SELECT,
					nameValuePairs);
		}

		@Override
		protected void onPostExecute(String result) {
			hideLoading();
			if (result.length() > 0) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					JSONArray jsonArray = jsonObject.getJSONArray("rows");
					if (jsonArray.length() > 0) {
						// Only the first row is used even if the server returns several.
						JSONObject js = jsonArray.getJSONObject(0);
						String vipid = js.getString("id");
						// 设置并保存
						Values.payInfo.put("vipid", vipid);
						// The uorc value marks an existing card as updatevip; with no record it is
						// set to creatvip below.
						Values.payInfo.put("state", js.getInt("state"));
						Values.payInfo.put("expiretime",
								js.getString("expiretime"));
						Values.payInfo.put("uorc", "updatevip");
						Values.payInfo.put("vipnumber", js.getString("number"));
						jump(VipCard.class.getName(), "我的会员卡");
					} else {
						Values.payInfo.put("uorc", "creatvip");
						jump(VipDetail.class.getName(), "逗芽VIP功能说明");
					}
				} catch (JSONException e) {
					// On malformed JSON no page opens and nothing is shown to the user.
					e.printStackTrace();
				}
			}
		}
	}

}
