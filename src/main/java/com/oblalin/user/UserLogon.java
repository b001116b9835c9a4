/*
 * Second registration step: it collects a nickname, sex, school and a password typed twice, and
 * posts them with the phone number stored earlier in Values.registerAccount. Two text watchers
 * keep the issure and ispw flags up to date, and the submit button is enabled only while both are
 * true. The school comes from a positioned SchoolDialog, and sex from the label of the checked
 * radio button. If registration succeeds, the login page opens and the host activity finishes; if
 * it fails, every field is cleared.
 */
package com.oblalin.user;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.oblalin.SchoolDialog;
import com.oblalin.Values;
import com.smartown.oblalin.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLogon extends ParentFragment {
	private EditText nich, sure_pw, password;
	private RadioGroup group;
	/**
	 * Sent as is when the radio group is never touched.
	 */
	private String sex = "男";
	private Button logon_bt;
	private TextView school;
	/**
	 * A new dialog is built on every tap of the school field.
	 */
	SchoolDialog school_dialog;
	/**
	 * issure means the trimmed confirmation equals the trimmed password; ispw means the password
	 * has at least 6 characters.
	 */
	boolean issure = false, ispw = false;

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
		View view = inflater.inflate(R.layout.fragment_logon, null);
		findViews(view);
		return view;
	}

	private void findViews(View view) {
		nich = (EditText) view.findViewById(R.id.logon_nc);

		sure_pw = (EditText) view.findViewById(R.id.logon_surepassword);
		password = (EditText) view.findViewById(R.id.logon_password);

		group = (RadioGroup) view.findViewById(R.id.logon_radioGroup);
		logon_bt = (Button) view.findViewById(R.id.logon_logonbt);

		school = (TextView) view.findViewById(R.id.logon_school);
		// Starts disabled; only the password watchers can enable it.
		logon_bt.setEnabled(false);
		initViews();
	}

	private void initViews() {
		// 性别选择键
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				// The label text of the checked button becomes the sex value sent to the server.
				int radioID = radioGroup.getCheckedRadioButtonId();

				RadioButton rb = (RadioButton) getActivity().findViewById(
						radioID);
				sex = rb.getText().toString().trim();
			}
		});
		// 选择学校
		school.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				school_dialog = new SchoolDialog(getActivity());
				DisplayMetrics dm = new DisplayMetrics();
				WindowManager mWm = (WindowManager) getActivity()
						.getSystemService(Context.WINDOW_SERVICE);
				mWm.getDefaultDisplay().getMetrics(dm);

				int SCREEN_WIDTH = dm.widthPixels;
				int SCREEN_HEIGHT = dm.heightPixels;
				Window dialogWindow = school_dialog.getWindow();
				WindowManager.LayoutParams lp = dialogWindow.getAttributes();
				dialogWindow.setGravity(Gravity.TOP | Gravity.LEFT);
				// The dialog is placed from the top-left corner; on a 1080x1920 screen this gives
				// x = 1080/45 = 24 and y = 1920/4 = 480.
				lp.x = SCREEN_WIDTH / 45;
				lp.y = SCREEN_HEIGHT / 4;
				dialogWindow.setAttributes(lp);
				school_dialog.setTitle("选择学校");
				school_dialog.setIcon(android.R.drawable.ic_dialog_info);
				school_dialog.setButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Copies the chosen school into the field, and the field text is
								// what registration sends.
								school.setText(school_dialog.getSchoolname()
										.toString());
							}
						});
				school_dialog.show();
			}
		});
		// 注册键
		logon_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Only the nickname is checked here; the password rules are enforced through the
				// button's enabled state, and the school may be sent empty.
				if (nich.getText().toString().trim() != null
						&& !nich.getText().toString().trim().equals("")) {
					new Logon().execute();
				} else {
					Toast.makeText(getActivity(), "昵称不能为空", Toast.LENGTH_SHORT).show();
				}
			}
		});
		sure_pw.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// Both sides are trimmed, so "abc " matches "abc"; two empty fields also match,
				// but ispw still keeps the button off.
				if (sure_pw.getText().toString().trim()
						.equals(password.getText().toString().trim())) {
					issure = true;
				} else {
					issure = false;
					logon_bt.setEnabled(false);
					logon_bt.setBackgroundResource(R.drawable.btn_disenable);
				}
				if (issure && ispw) {
					logon_bt.setEnabled(true);
					logon_bt.setBackgroundResource(R.drawable.button_teal_red);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The length is taken on the raw text, spaces included.
				if (s.length() >= 6) {
					ispw = true;
				} else {
					ispw = false;
					logon_bt.setEnabled(false);
					logon_bt.setBackgroundResource(R.drawable.btn_disenable);
				}
				// Editing the password can make it match the confirmation or stop matching, so the
				// match is checked again here.
				if (sure_pw.getText().toString().trim()
						.equals(password.getText().toString().trim())) {
					issure = true;
				} else {
					issure = false;
					logon_bt.setEnabled(false);
					logon_bt.setBackgroundResource(R.drawable.btn_disenable);
				}
				if (issure && ispw) {
					logon_bt.setEnabled(true);
					logon_bt.setBackgroundResource(R.drawable.button_teal_red);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
	}

	class Logon extends AsyncTask<Void, Void, String> {
		// 请求注册
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The inherited pagenum counter goes up on every run, and the loading indicator shows
			// only when it reaches 1.
			pagenum++;
			if (pagenum == 1) {

				showLoading();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// The account is not typed on this page; it comes from the first registration step
			// through Values.registerAccount.
			parameters.add(new BasicNameValuePair("account",
					Values.registerAccount));
			parameters.add(new BasicNameValuePair("password", password.getText()
					.toString().trim()));
			parameters.add(new BasicNameValuePair("sex", sex));
			parameters.add(new BasicNameValuePair("username", nich.getText()
					.toString().trim()));
			parameters.add(new BasicNameValuePair("school", school.getText()
					.toString().trim()));
			return netUtil.requestData(
					Constants.URL_USER_REGISTER,
					parameters);
		}

		@Override
		protected void onPostExecute(String result) {
			// Returns early if the fragment has detached, so no getActivity-based call runs on
			// null.
			if (getActivity() == null) return;
			hideLoading();
			try {
				// An empty or non-JSON result throws JSONException, which is only printed, so the
				// user sees no message.
				JSONObject object = new JSONObject(result);
				String msg = object.getString("msg");
				if (object.getBoolean("success")) {
					jump(UserLogin.class.getName(), "登陆");
					getActivity().finish();
				} else {
					// Clearing sure_pw first makes its watcher see a mismatch, and clearing
					// password then drops ispw, so the button ends up disabled.
					nich.setText("");
					school.setText("");
					sure_pw.setText("");
					password.setText("");
				}
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
