/*
 * Second registration step: it shows where the verification code was sent, checks the code the
 * user types, and lets them ask for a new one behind a countdown. The next button runs matchCode,
 * which posts the entered code with Values.codefilename; that value is the msg that getCode stored
 * when the server last accepted a resend. Both tasks do their network call in the background and
 * update the UI in onPostExecute. The resend button also starts a Timer whose task posts message
 * 291 every second to the handler, which writes the countdown onto the button on the handler's
 * thread.
 */
package com.oblalin.user;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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

public class UserLogonSecond extends ParentFragment {
	private EditText code;// 验证码
	private Button next_bt;// 下一步按钮
	private Button re_bt;// 重新获取按钮
	private TextView text;
	/**
	 * Daemon timer created on each resend click; the handler cancels it when count reaches zero.
	 */
	Timer timer;
	/**
	 * Seconds left on the resend countdown, reset to 60 before each new timer starts.
	 */
	int count = 60;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_logon_second, null);
		findViews(view);
		return view;
	}

	private void findViews(View view) {
		code = (EditText) view.findViewById(R.id.logon_second_code);
		next_bt = (Button) view.findViewById(R.id.logon_second_nextbt);
		re_bt = (Button) view.findViewById(R.id.logon_second_re);
		text = (TextView) view.findViewById(R.id.logon_second_text);
		initViews();
	}

	private void initViews() {
		text.setText("验证码已发送至" + Values.registerAccount
				+ "的手机，请在5分钟之内输入，如果未收到短信或验证码失效，请重新获取！");
		next_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays disabled until matchCode's onPostExecute turns it back on, so
				// taps cannot start parallel checks.
				new matchCode().execute();
				next_bt.setEnabled(false);
			}
		});
		re_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new getCode().execute();
				re_bt.setEnabled(false);
				re_bt.setBackgroundResource(R.drawable.btn_disenable);
				// 每秒发送一次倒计时消息
				final TimerTask task = new TimerTask() {
					@Override
					public void run() {
						Message message = new Message();
						message.what = 291;
						handler.sendMessage(message);
					}
				};
				count = 60;
				timer = new Timer(true);
				// Starts at once and repeats every second: with count at 60 the label runs 60 down
				// to 1, and the following tick re-enables the button, about 60 seconds after the
				// click.
				timer.schedule(task, 0, 1000);
			}
		});
	}

	/**
	 * The Handler() constructor binds to the Looper of the thread that creates the fragment, so
	 * the timer thread's messages are handled there rather than on the timer thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 291:
				// The zero check comes before the decrement, so one extra tick after the label
				// shows 1 restores the button.
				if (count == 0) {
					timer.cancel();
					re_bt.setEnabled(true);
					re_bt.setBackgroundResource(R.drawable.button_teal_red);
					re_bt.setText("重新获取");
				} else {
					re_bt.setText("重新获取(" + count + "秒)");
					count--;
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	// 获取验证码
	class getCode extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("account", Values.registerAccount));
			return netUtil.requestData(
					Constants.URL_USER_MATCH, list);
		}

		@Override
		protected void onPostExecute(String result) {
			// When the fragment is no longer attached there is no Context for toasts or
			// preferences, so the result is dropped.
			if (getActivity() == null) return;
			try {
				JSONObject object = new JSONObject(result);
				String msg = object.getString("msg");
				boolean success = object.getBoolean("success");
				if (success) {
					// Kept both in Values and in preferences; matchCode sends this value as the
					// "filename" it checks the code against.
					Values.codefilename = msg;
					Log.e("usersecondfirst", Values.codefilename);
					valuesPreferences
							.edit()
							.putString("codefilename",
									msg).commit();
					Toast.makeText(getActivity(), "已发送，请注意查收！", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), "发送失败！", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// 验证验证码
	class matchCode extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("filename",
					Values.codefilename));
			// The code is read from the EditText inside doInBackground, off the UI thread, and
			// trimmed so stray spaces do not break the match.
			list.add(new BasicNameValuePair("code", code.getText().toString()
					.trim()));
			return netUtil.requestData(Constants.URL_CODE_MATCH,
					list);
		}

		@Override
		protected void onPostExecute(String result) {
			// When detached, this returns before re-enabling next_bt, so the button stays
			// disabled.
			if (getActivity() == null) return;
			next_bt.setEnabled(true);
			try {
				JSONObject object = new JSONObject(result);
				String msg = object.getString("msg");
				boolean success = object.getBoolean("success");
				if (success) {
					Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
					jump(UserLogon.class.getName(), "注册");
					getActivity().finish();
				} else {
					Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
					// Clears the field on a rejected code so the user can type a new one.
					code.setText("");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
