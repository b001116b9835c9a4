/*
 * First registration step: it takes a phone account, checks that it has exactly 11 characters, and
 * asks the server whether it can be used. If the server accepts it, the account and the returned
 * msg (kept as codefilename) are stored both in Values and in valuesPreferences, UserLogonSecond
 * opens and the host activity finishes. If the server refuses it, the message is shown and the
 * field is cleared. The menu's back item simply finishes the activity.
 */
package com.oblalin.user;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLogonFirst extends ParentFragment {

	private EditText account;
	private Button next_bt;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag onCreateOptionsMenu is never called and the back item does not appear.
		setHasOptionsMenu(true);
		init();
	}

	private void init() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_logon_first, null);
		findViews(view);
		return view;
	}

	private void findViews(View view) {
		account = (EditText) view.findViewById(R.id.logon_first_account);
		next_bt = (Button) view.findViewById(R.id.logon_first_nextbt);
		initViews();
	}

	private void initViews() {
		next_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only lengths of exactly 11 send a request; longer text matches neither branch,
				// so the tap does nothing.
				if (account.getText().length() < 11) {
					Toast.makeText(getActivity(), "请输入11位手机号码！", Toast.LENGTH_SHORT).show();
				} else if (account.getText().length() == 11) {
					new Next().execute();
					// Disabled while the request is in flight to block repeat taps; onPostExecute
					// turns it back on.
					next_bt.setEnabled(false);
				}
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.logon_first_bakc) {
			getActivity().finish();
		}
		// Returns true for every item, so all menu selections are consumed here.
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.back_login, menu);
	}

	// 请求下一步
	class Next extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("account", account.getText()
					.toString().trim()));
			return netUtil.requestData(
					Constants.URL_USER_MATCH,
					parameters);
		}

		@Override
		protected void onPostExecute(String result) {
			if (getActivity() == null) return;
			// Turned back on before parsing, so the user can retry even if the response cannot be
			// read.
			next_bt.setEnabled(true);
			try {
				JSONObject object = new JSONObject(result);
				String msg = object.getString("msg");
				if (object.getBoolean("success")) {
					// Stored in memory and in preferences; UserLogon sends this value and
					// UserLogin uses it to prefill its account field.
					Values.registerAccount = account.getText().toString()
							.trim();
					valuesPreferences
							.edit()
							.putString("registerAccount",
									account.getText().toString().trim())
							.commit();
					// On success the server's msg is kept as codefilename; on refusal the same
					// field is only shown as a toast.
					Values.codefilename = msg;
					Log.e("userlogonfirst", Values.codefilename);
					valuesPreferences.edit().putString("codefilename", msg)
							.commit();
					jump(UserLogonSecond.class.getName(), "注册");
					getActivity().finish();
				} else {
					Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
					account.setText("");
				}
			} catch (JSONException e) {
				// A parse failure shows nothing, but the button has already been turned back on.
				e.printStackTrace();
			}
		}
	}
}
