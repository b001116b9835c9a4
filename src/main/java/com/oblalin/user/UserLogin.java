/*
 * Login screen fragment: it checks the account and password, posts them with a device identifier
 * on a background task, and on success stores the login flag and returned user record. Then, in
 * parallel, it starts a RongIM connection with the user's token and a Volley request that
 * refreshes the stored user record. Whichever way that request ends, finishSelf opens HomeActivity
 * unless visitor mode was on, clears visitor mode, and closes the host activity. A separate
 * visitor link turns on visitor mode and goes straight to HomeActivity. On each resume the account
 * field is refilled from Values.registerAccount, which the registration flow sets.
 */
package com.oblalin.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.oblalin.Constants;
import com.oblalin.NormalPostRequest;
import com.oblalin.ParentFragment;
import com.oblalin.RongCloudEvent;
import com.oblalin.Values;
import com.oblalin.WifiUtils;
import com.oblalin.home.HomeActivity;
import com.smartown.oblalin.R;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLogin extends ParentFragment {

	// 登录按钮
	Button loginButton;
	// 注册按钮
	Button registerButton;
	// 游客模式跳转
	TextView visitButton;
	// 账号输入框
	EditText accountText;
	// 密码输入框
	EditText passwordText;
	/**
	 * Opens the ForgetPassword page through jump.
	 */
	TextView forget_pw;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, null);
		findViews(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so a number stored by the registration steps reappears here when
		// the user comes back.
		accountText.setText(Values.registerAccount);
	}

	/**
	 * 初始化控件
	 */
	private void findViews(View view) {
		registerButton = (Button) view.findViewById(R.id.login_logonbt);
		loginButton = (Button) view.findViewById(R.id.login_loginbt);
		accountText = (EditText) view.findViewById(R.id.login_account);
		passwordText = (EditText) view.findViewById(R.id.login_password);
		forget_pw = (TextView) view.findViewById(R.id.login_forgetpw);
		visitButton = (TextView) view.findViewById(R.id.login_visit);
		initViews();
	}

	/**
	 * 初始化点击监听
	 */
	private void initViews() {
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are emptied before leaving for registration; onResume then refills
				// only the account.
				accountText.setText("");
				passwordText.setText("");
				jump(UserLogonFirst.class.getName(), "注册");
			}
		});
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}
		});
		forget_pw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				jump(ForgetPassword.class.getName(), "忘记密码");
			}
		});
		visitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Visitor mode is set both in the static Values flag and in valuesPreferences; a
				// second tap while it is already on does nothing.
				if (!Values.isConsumerType) {
					Values.isConsumerType = true;
					valuesPreferences.edit()
							.putBoolean("isConsumerType", true).commit();
					startActivity(new Intent(getActivity(), HomeActivity.class));
					getActivity().finish();
				}
			}
		});
		// The visitor link is hidden while visitor mode is already on.
		if (Values.isConsumerType) {
			visitButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 登录
	 */
	private void login() {
		// Only the character count is checked, so any 11 characters pass; an empty password is
		// rejected next.
		if (accountText.length() != 11) {
			Toast.makeText(getActivity(), "账号格式不正确，请输入11位手机号", Toast.LENGTH_SHORT).show();
		} else if (passwordText.length() == 0) {
			Toast.makeText(getActivity(), "请输入密码", Toast.LENGTH_SHORT).show();
		} else {
			new Login().execute();
		}
	}

	// 登录
	class Login extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingUncancelable();
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("account", accountText
					.getText().toString().trim()));
			parameters.add(new BasicNameValuePair("password", passwordText
					.getText().toString().trim()));
			// The device identifier from WifiUtils.getIMEI is sent under the key mac.
			parameters.add(new BasicNameValuePair("mac", WifiUtils
					.getIMEI(getActivity()).toString()));
			// Runs off the main thread; the returned body goes to onPostExecute, where an empty
			// string is treated as a failed request.
			return netUtil.requestData(
					Constants.URL_USER_LOGIN,
					parameters);
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i("Login", result);
			hideLoading();
			if (result.length() > 0) {
				try {
					JSONObject object = new JSONObject(result);
					// The first element of info is stored as user_info before UserModel.init runs;
					// getUserInfo and the RongIM connect below then read the account and token
					// through UserModel.
					if (object.getBoolean("success")) {
						loginPreferences.edit().putBoolean("login", true)
								.commit();
						userPreferences
								.edit()
								.putString(
										"user_info",
										object.getJSONArray("info")
												.getJSONObject(0).toString())
								.commit();
						UserModel.getInstance().init(getActivity());
						getUserInfo();
						// A connect error is only logged, and any exception here is caught, so the
						// login still completes and the message toast still shows.
						try {
							RongIM.connect(UserModel.getInstance()
									.getUserToken(),
									new RongIMClient.ConnectCallback() {

										@Override
										public void onError(
												RongIMClient.ConnectCallback.ErrorCode errorCode) {
											Log.d("Connect:",
													"Login Failed "
															+ errorCode.getValue());
										}

										@Override
										public void onSuccess(String userId) {
											RongCloudEvent.getInstance()
													.setOtherListener();
										}
									});
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// On a refused login only the password is cleared, leaving the account for
						// another try.
						passwordText.setText("");
					}
					// The server's msg is shown for both success and refusal; a response that is
					// not valid JSON shows nothing.
					Toast.makeText(getActivity(), object.getString("msg"), Toast.LENGTH_SHORT)
							.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(getActivity(), "获取数据失败", Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * 获取用户数据
	 */
	private void getUserInfo() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("account", UserModel.getInstance().getUserAccount());
		// Posts the account to the user info URL; a non-empty rows array replaces user_info with
		// rows[0] and re-inits UserModel, while an empty one keeps the record from the login
		// reply.
		NormalPostRequest postRequest = new NormalPostRequest(
				Constants.URL_USER_INFO,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.i("getUserInfo", response.toString());
						try {
							JSONArray array = response.getJSONArray("rows");
							if (array.length() > 0) {
								userPreferences
										.edit()
										.putString(
												"user_info",
												array.getJSONObject(0)
														.toString()).commit();
								UserModel.getInstance().init(getActivity());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						finishSelf();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// An error also calls finishSelf, so a failed refresh does not keep the
						// user on the login page.
						finishSelf();
					}
				}, param);
		requestQueue.add(postRequest);
	}

	private void finishSelf() {
		// The callback can arrive after the fragment has detached, so every use of getActivity is
		// guarded.
		if (!Values.isConsumerType && getActivity() != null) {
			startActivity(new Intent(getActivity(), HomeActivity.class));
		}
		// A real login always ends visitor mode, both in preferences and in memory.
		valuesPreferences.edit().putBoolean("isConsumerType", false).commit();
		Values.isConsumerType = false;
		if (getActivity() != null) {
			getActivity().finish();
		}
	}
}
