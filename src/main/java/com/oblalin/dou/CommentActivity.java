/*
 * Shows a full-screen comment box that posts one comment or reply and then closes. onCreate reads
 * the target id, account, reply target and ismaopao flag from the launching Intent, raises the
 * keyboard, and wires the send button to the Comment task. Comment builds the form pairs off the
 * UI thread and picks one of two endpoints by ismaopao. It then parses the JSON reply on the UI
 * thread before closing. The box also closes on a tap outside the input or when the keyboard
 * height reported to onSoftChange drops to zero, and finish hides the keyboard before closing.
 */
package com.oblalin.dou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.oblalin.Constants;
import com.oblalin.NetUtil;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.oblalin.view.SoftListenerView;
import com.smartown.oblalin.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends Activity implements SoftListenerView.SoftListener{

	SharedPreferences share;
	String douid = "";
	String account = "";
	String reply = "";
	String replynich = "";
	/**
	 * Selects both the form key for douid (joke or maopao) and the endpoint that Comment posts to.
	 */
	private boolean ismaopao = false;

	private EditText comment_text;
	private TextView comment_bt;
	private View layout;

	public NetUtil netUtil;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_dialog);
		new RecoveryValues(this);
		// The window fills the screen, so the backdrop layout can catch taps around the input.
		this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

		SoftListenerView softListenerView = (SoftListenerView) findViewById(R.id.soft_listener_holder_view);
		softListenerView.setSoftListener(this);

		netUtil = new NetUtil(getApplicationContext());

		Intent intent = getIntent();
		this.douid = intent.getStringExtra("douid");
		this.account = intent.getStringExtra("account");
		this.reply = intent.getStringExtra("reply");
		this.replynich = intent.getStringExtra("replynich");
		this.ismaopao = intent.getBooleanExtra("ismaopao", false);

		layout = findViewById(R.id.comment_layout);
		comment_text = (EditText) findViewById(R.id.commet_text);
		comment_bt = (TextView) findViewById(R.id.comment_bt);

		comment_text.setFocusable(true);
		// reply is expected as a string, empty for a top-level comment; a non-empty value switches
		// the hint to one built from replynich.
		if(!this.reply.equals("")){
			comment_text.setHint("回复"+replynich+":");
		}

		// 设置软键盘自动弹出
		final Timer timer = new Timer();
		// Runs 300 ms after creation on a Timer thread. toggleSoftInput flips the keyboard state,
		// so it opens the keyboard only if the keyboard is hidden at that moment. The timer is then
		// cancelled so its thread ends.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				timer.cancel();
			}
		}, 300);

		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		comment_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty input only shows a toast. Otherwise the text goes to the task and the
				// button is disabled, so repeated taps cannot post the same comment again while
				// the request runs.
				if(comment_text.length() > 0){
					new Comment().execute(comment_text.getText().toString());
					comment_bt.setEnabled(false);

				}else{
					Toast.makeText(CommentActivity.this, "请输入评论内容", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onSoftChange(SoftListenerView.SoftState softState, int softHeight) {
		Log.d("AndroidDemos", "SoftState:" + softState + ";softHeight:" + softHeight);

		// A height of zero or less means the keyboard was dismissed, and here that also dismisses
		// the comment box.
		if(softHeight <= 0){
			CommentActivity.this.finish();
		}		
	}

	@Override
	public void finish() {
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard from the focused view's window before closing, so it does not stay
		// open over the screen underneath.
		if (inputMethodManager.isActive()){
			Log.e("TGA", "关闭键盘");
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		super.finish();
	}

	@Override
	protected void onStop() {
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager.isActive()){
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		new RecoveryValues(this);
		super.onResume();
	}


	/**
	 * params[0] is the typed text; the target id, account and reply target come from the activity
	 * fields set in onCreate.
	 */
	class Comment extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			if(!ismaopao){
				data.add(new BasicNameValuePair("joke", douid));
			}else{
				data.add(new BasicNameValuePair("maopao", douid));
			}
			data.add(new BasicNameValuePair("account", account));
			data.add(new BasicNameValuePair("text", params[0]));
			// replytoaccount is sent only for replies, so a plain comment carries three pairs and
			// a reply carries four.
			if(reply!=null&&!reply.equals("")){
				data.add(new BasicNameValuePair("replytoaccount", reply));
			}

			if(!ismaopao){
				return netUtil.requestData(Constants.URL_DOU_LEAVEMESSAGE_ADD, data);
			}else{
				return netUtil.requestData(Constants.URL_MAOPAO_MESSAGE_ADD, data);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty result closes the box at once. Otherwise the button is re-enabled, and any
			// response with a success key closes the box, whether the value is true or false. Only
			// true also marks data for refresh, both in Values.isupdate and as isupdate in
			// preferences_values. A body that is not valid JSON leaves the box open for another
			// try.
			if(result.length()>0){
				comment_bt.setEnabled(true);
				try {
					JSONObject json = new JSONObject(result);
					if(json.has("success")){
						if(json.getBoolean("success")){
							Values.isupdate = true;
							share = getSharedPreferences("preferences_values", Context.MODE_PRIVATE);
							share.edit().putBoolean("isupdate", true).commit();
							
							CommentActivity.this.finish();
						}else{
							CommentActivity.this.finish();
						}
					}else{
						CommentActivity.this.finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				CommentActivity.this.finish();
			}
		}
	}
}
