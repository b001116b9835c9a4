/*
 * Resets a forgotten password with a verification code. A long enough phone number locks the phone
 * field and requests a code. A Timer then sends a message each second to the handler, which runs a
 * 60-second countdown on the get-code button. The server's reply "msg" is stored in
 * Values.codefilename, and updatePW sends it back with the code, phone and new password. Two text
 * watchers keep the submit button disabled unless the password has at least six characters (ispw)
 * and the confirmation matches it (issure).
 */
package com.oblalin.user;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.oblalin.Values;
import com.smartown.oblalin.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class ForgetPassword extends ParentFragment {
	private EditText phone, code, password, sure_pw;
	private Button getcode_bt, sure_bt;
	Timer timer;
	boolean issure = false;
	boolean ispw = false;
	/**
	 * Seconds left before a new code may be requested; reset to 60 at each request.
	 */
	int count = 60;

	/**
	 * The Timer calls run() on its own thread, so the button is updated here through a Handler
	 * instead. Ticks come at 0s, 1s, and so on: the button shows 60 down to 1, then on the tick
	 * after 1 the timer stops and the button is enabled again.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x123:
				if (count == 0) {
					timer.cancel();
					getcode_bt.setEnabled(true);
					getcode_bt.setBackgroundResource(R.drawable.button_teal_red);
					getcode_bt.setText("获取验证码");
				} else {
					getcode_bt.setText("重新获取(" + count + "秒)");
					count--;
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_forgetpw, null);
		findViews(view);
		return view;
	}

	private void findViews(View view) {
		phone = (EditText) view.findViewById(R.id.forgetpw_phone);
		code = (EditText) view.findViewById(R.id.forgetpw_code);
		password = (EditText) view.findViewById(R.id.forgetpw_pw);
		sure_pw = (EditText) view.findViewById(R.id.forgetpw_surepw);
		getcode_bt = (Button) view.findViewById(R.id.forgetpw_getcodebt);
		sure_bt = (Button) view.findViewById(R.id.forgetpw_updatebt);
		// Submit starts disabled; only the password watchers enable it.
		sure_bt.setEnabled(false);

		initViews();
	}

	private void initViews() {

		getcode_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Requires more than 10 characters after trimming before a code is requested.
				if (phone.getText().toString().trim().length() > 10) {
					// Clearing the key listener stops edits, so the number the code went to is the
					// one updatePW later sends as account.
					phone.setKeyListener(null);
					phone.setTextColor(getResources().getColor(R.color.divider));
					getcode_bt.setEnabled(false);
					getcode_bt.setBackgroundResource(R.drawable.btn_disenable);
					TimerTask task = new TimerTask() {

						@Override
						public void run() {

							Message message = new Message();
							message.what = 0x123;
							handler.sendMessage(message);
						}
					};
					count = 60;
					timer = new Timer(true);
					// The first tick fires at once, then one every 1000 ms.
					timer.schedule(task, 0, 1000);
					new getCode().execute();
				} else {
					Toast.makeText(getActivity(), "请输入正确的电话号码！", Toast.LENGTH_SHORT).show();
				}
			}
		});

		sure_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (code.getText().toString().trim() == null || code.getText().toString().trim().equals("")) {
					Toast.makeText(getActivity(), "请输入验证码！", Toast.LENGTH_SHORT).show();
				} else {
					// Disabled while the request is in flight; updatePW.onPostExecute enables it
					// again.
					sure_bt.setEnabled(false);
					new updatePW().execute();
				}
			}
		});

		sure_pw.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (sure_pw.getText().toString().trim().equals(password.getText().toString().trim())) {
					issure = true;
				} else {

					issure = false;
					sure_bt.setEnabled(false);
					sure_bt.setBackgroundResource(R.drawable.btn_disenable);
				}
				if (issure && ispw) {
					sure_bt.setEnabled(true);
					sure_bt.setBackgroundResource(R.drawable.button_teal_red);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Length is measured on the raw text, but the match check compares trimmed texts.
				if (s.length() >= 6) {
					ispw = true;
				} else {
					ispw = false;
					sure_bt.setEnabled(false);
					sure_bt.setBackgroundResource(R.drawable.btn_disenable);
				}
				if (sure_pw.getText().toString().trim().equals(password.getText().toString().trim())) {
					issure = true;
				} else {
					issure = false;
					sure_bt.setEnabled(false);
					sure_bt.setBackgroundResource(R.drawable.btn_disenable);
				}

				if (issure && ispw) {
					sure_bt.setEnabled(true);
					sure_bt.setBackgroundResource(R.drawable.button_teal_red);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	class getCode extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> param = new ArrayList<>();
			param.add(new BasicNameValuePair("account", phone.getText().toString().trim()));
			return netUtil.requestData(Constants.URL_CODE_GET, param);
		}

		@Override
		protected void onPostExecute(String result) {
			if (getActivity() == null) return;
			try {
				JSONObject jsonObject = new JSONObject(result);
				String msg = jsonObject.getString("msg");
				if (jsonObject.getBoolean("success")) {
					Toast.makeText(getActivity(), "已发送，请注意查收！", Toast.LENGTH_SHORT).show();
					// The returned msg is kept and sent back as "filename" when the password is
					// submitted.
					Values.codefilename = msg;
				} else {
					Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	class updatePW extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> param = new ArrayList<>();
			param.add(new BasicNameValuePair("filename", Values.codefilename));
			param.add(new BasicNameValuePair("code", code.getText().toString().trim()));
			param.add(new BasicNameValuePair("account", phone.getText().toString().trim()));
			param.add(new BasicNameValuePair("password", password.getText().toString().trim()));
			return netUtil.requestData(Constants.URL_USER_FORGETPW, param);
		}

		@Override
		protected void onPostExecute(String result) {
			// Returns if the fragment has been detached by the time the reply arrives.
			if (getActivity() == null) return;
			sure_bt.setEnabled(true);
			try {
				JSONObject jsonObject = new JSONObject(result);
				String msg = jsonObject.getString("msg");
				if (jsonObject.getBoolean("success")) {
					Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
					// The activity closes only on success; otherwise the code field is cleared so
					// a new code can be entered.
					getActivity().finish();
				} else {
					Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
					code.setText("");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
