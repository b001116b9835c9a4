/*
 * Main screen holding four tabs in a FragmentTabHost. On creation it starts background work: an
 * update check, a one-time location lookup, push tag registration and the RongIM connection. The
 * unread message and notification badges refresh in onResume and whenever a broadcast with one of
 * the two ACTION_DMEO actions arrives. Values.isConsumerType gates several steps: it hides badges,
 * skips push tags, and sends the message and me tabs back to the first tab and the login screen.
 * onDestroy unregisters the receiver and writes reset values to preferences.
 */
package com.oblalin.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.oblalin.Constants;
import com.oblalin.ParentActivity;
import com.oblalin.RecoveryValues;
import com.oblalin.RongCloudEvent;
import com.oblalin.Values;
import com.oblalin.center.UpdateActivity;
import com.oblalin.user.UserLogin;
import com.oblalin.user.UserModel;
import com.oblalin.view.FragmentTabHost;
import com.smartown.oblalin.R;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends ParentActivity {

	public static final String ACTION_DMEO_RECEIVE_NOTIFICATION = "action_oblalin_receive_notification";
	public static final String ACTION_DMEO_RECEIVE_MESSAGE = "action_oblalin_receive_message";

	/**
	 * The notification broadcast is re-sent under this action when it arrives.
	 */
	public static final String ACTION_RECEIVE_NOTIFICATION = "action_oblalin_receive_notification_me";

	/**
	 * These three arrays line up by tab position. The tab listener relies on indexes 2 and 3 being
	 * the message and me fragments.
	 */
	Class[] tabFragments = new Class[] { HomeTA.class,
			HomeDiscover.class, HomeMessage.class, HomeMe.class };
	int[] tabResource = new int[] { R.drawable.selector_home_ta,
			R.drawable.selector_home_discover,
			R.drawable.selector_home_message, R.drawable.selector_home_me };
	String[] tabLables = new String[] { "TA", "发现", "消息", "我" };

	FragmentTabHost tabHost;

	LayoutInflater inflater;

	Bundle state;

	private ReceiveMessageBroadcastReciver mBroadcastReciver;

	/**
	 * verNet comes from the update response and verLocal from the installed package's versionCode.
	 */
	int verNet, verLocal;

	TextView messageCount, notificationCount;

	LocationClient client;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		init();
		findViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		new RecoveryValues(this);
		// Consumer type users see no badges.
		if (!Values.isConsumerType) {
			showNewMessageCount(RongIM.getInstance().getTotalUnreadCount());
			showNotificationCount();
		}
	}

	/**
	 * Counts 1 to 9 show as a digit, 10 or more as "N". Zero or less hides the badge.
	 */
	private void showNewMessageCount(int newMessageCount) {
		if (newMessageCount > 0) {
			messageCount.setVisibility(View.VISIBLE);
			if (newMessageCount < 10) {
				messageCount.setText(newMessageCount + "");
			} else {
				messageCount.setText("N");
			}
		} else {
			messageCount.setVisibility(View.GONE);
		}
	}

	private void showNotificationCount() {
		// Adds the two stored counters, each defaulting to 0. For example, 3 and 8 make 11, which
		// shows "N".
		int maopao = notificationPreferences.getInt("maopao", 0);
		int dou = notificationPreferences.getInt("dou", 0);
		int count = maopao + dou;
		if (count > 0) {
			notificationCount.setVisibility(View.VISIBLE);
			if (count < 10) {
				notificationCount.setText(count + "");
			} else {
				notificationCount.setText("N");
			}
		} else {
			notificationCount.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		// For consumer type, the flag is cleared both in preferences and in memory. Otherwise
		// RongIM is disconnected only when the notify setting is off.
		if (Values.isConsumerType) {
			valuesPreferences.edit().putBoolean("isConsumerType", false).commit();
			Values.isConsumerType = false;
		} else {
			if (!settingPreferences.getBoolean("notify", true)) {
				RongIM.getInstance().disconnect(false);
			}
		}
		if (mBroadcastReciver != null) {
			unregisterReceiver(mBroadcastReciver);
		}
		// Written on every normal destroy.
		valuesPreferences.edit().putBoolean("iscrash", false).commit();
		valuesPreferences.edit().putInt("curruntid", 0).commit();
		super.onDestroy();
	}

	/**
	 * new RecoveryValues(this) is built before Values.iscrash and Values.isConsumerType are read
	 * below.
	 */
	private void init() {
		new RecoveryValues(this);
		// The update check is skipped when Values.iscrash is true.
		if (!Values.iscrash) {
			new Check().execute();
		}
		inflater = LayoutInflater.from(this);
		// Must exist before getLocation, which configures and starts it.
		client = new LocationClient(getApplicationContext());
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_DMEO_RECEIVE_MESSAGE);
		filter.addAction(ACTION_DMEO_RECEIVE_NOTIFICATION);
		if (mBroadcastReciver == null) {
			mBroadcastReciver = new ReceiveMessageBroadcastReciver();
		}
		registerReceiver(mBroadcastReciver, filter);
		getLocation();
		UserModel.getInstance().init(getApplicationContext());
		if (!Values.isConsumerType) {
			Set<String> tag = new HashSet<String>();
			// The push tag is the user account. UserModel is initialised on the line before so the
			// account can be read.
			tag.add(UserModel.getInstance().getUserAccount());
			JPushInterface.setTags(this, tag, new TagAliasCallback() {

				@Override
				public void gotResult(int responseCode, String alias, Set<String> tags) {
					Log.i("Set Tag", tags.toString());
				}
			});
		}
		// Any exception from connect is caught and printed. On success the other RongCloudEvent
		// listeners are set up, and on failure the error code is logged.
		try {
			RongIM.connect(UserModel.getInstance().getUserToken(),
					new RongIMClient.ConnectCallback() {
						@Override
						public void onSuccess(String userId) {
							RongCloudEvent.getInstance().setOtherListener();
						}

						@Override
						public void onError(RongIMClient.ConnectCallback.ErrorCode errorCode) {
							Log.d("Connect:", "Login Failed " + errorCode.getValue());
						}
					});
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void findViews() {
		tabHost = (FragmentTabHost) findViewById(R.id.home_tab);
		messageCount = (TextView) findViewById(R.id.home_message_count);
		notificationCount = (TextView) findViewById(R.id.home_notification_count);
		initViews();
	}

	private void initViews() {
		// setup must come before addTab. Tab fragments are placed in R.id.home_content.
		tabHost.setup(this, getSupportFragmentManager(), R.id.home_content);
		for (int i = 0; i < tabFragments.length; i++) {
			// Each tab's tag is its fragment class name, which onTabChanged compares against.
			tabHost.addTab(tabHost.newTabSpec(tabFragments[i].getName()).setIndicator(getTabItemView(i)), tabFragments[i], null);
			tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.selector_list_item);
		}
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// Switching back to tab 0 fires this listener again with tab 0's tag, which
				// matches neither name, so it does not loop.
				if (tabId.equals(tabFragments[2].getName())
						|| tabId.equals(tabFragments[3].getName())) {
					if (Values.isConsumerType) {
						tabHost.setCurrentTab(0);
						Toast.makeText(getApplicationContext(), "请登录",
								Toast.LENGTH_SHORT).show();
						jump(UserLogin.class.getName(),"登录");
					}
				}
			}
		});
	}

	private View getTabItemView(int index) {
		View view = inflater.inflate(R.layout.item_home_tab, null);
		ImageView tabImage = (ImageView) view.findViewById(R.id.item_tab_image);
		TextView tabLable = (TextView) view.findViewById(R.id.item_tab_lable);
		tabImage.setImageResource(tabResource[index]);
		tabLable.setText(tabLables[index]);
		return view;
	}

	/**
	 * Lookup runs once: high accuracy, bd09ll coordinates, and address details so that getAddrStr
	 * and getCity are filled. The listener stops the client after its first callback, and saves
	 * the result only when it is not null.
	 */
	private void getLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		client.setLocOption(option);
		client.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location != null) {
					locationPreferences.edit()
							.putString("location", location.getAddrStr())
							.putString("city", location.getCity()).commit();
				}
				client.stop();
			}
		});
		client.start();
		client.requestLocation();
	}

	/**
	 * If the lookup fails, verLocal stays 0, so any positive server version opens the update
	 * screen.
	 */
	public void getVersion() {
		try {
			PackageManager manager = getApplicationContext()
					.getPackageManager();
			PackageInfo info = manager.getPackageInfo(getApplicationContext()
					.getPackageName(), 0);
			verLocal = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.e("homemactivity", "onStop");
	}

	class Check extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			// Runs before the request so that verLocal is set by the time onPostExecute compares
			// it.
			getVersion();
			return netUtil.requestData(Constants.URL_UPDATE, null);
		}

		@Override
		protected void onPostExecute(String result) {
			// The update screen opens only when the server code is strictly higher. For example, 5
			// against 4 opens it, and 5 against 5 does not.
			if (result.length() != 0) {
				try {
					JSONObject json = new JSONObject(result);
					verNet = json.getInt("verCode");
					if (verNet > verLocal) {
						startActivity(new Intent(HomeActivity.this,
								UpdateActivity.class));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class ReceiveMessageBroadcastReciver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A message broadcast rereads the unread total from RongIM. A notification broadcast
			// is forwarded, then the badge is redrawn from preferences.
			if (action.equals(ACTION_DMEO_RECEIVE_MESSAGE)) {
				showNewMessageCount(RongIM.getInstance().getTotalUnreadCount());
			} else if (action.equals(ACTION_DMEO_RECEIVE_NOTIFICATION)) {
				sendBroadcast(new Intent(ACTION_RECEIVE_NOTIFICATION));
				showNotificationCount();
			}
		}
	}

}
