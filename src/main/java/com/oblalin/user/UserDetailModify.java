/*
 * Edits the signed-in user's profile. Fields are read from UserModel.getInstance() in onCreate and
 * copied into the views when the layout is inflated. They are then changed through inline text
 * boxes, choice dialogs, a date picker, a school dialog and a city-picking activity. Those edits
 * stay only in the views until the menu's update item starts UpdataMobileUser, which posts the
 * view texts to the update endpoint. On success it chains GetUserinfo, which stores the refreshed
 * record in preferences, re-initialises UserModel and finishes the host activity.
 */
package com.oblalin.user;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblalin.Constants;
import com.oblalin.EditDialog;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.SchoolDialog;
import com.oblalin.cityselect.CityDialog;
import com.smartown.oblalin.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailModify extends ParentFragment
{
	/**
	 * Nickname, life area and sign are typed directly; the other editable values change only
	 * through the button handlers set up in initViews.
	 */
	EditText nickText;
	TextView accountText;
	TextView sexText;
	TextView vipText;
	TextView qingganText;
	TextView schoolText;
	TextView schoolTimeText;
	TextView hometownText;
	EditText lifeText;
	TextView regDateText;
	EditText signText;
	LinearLayout passwordButton;

	LinearLayout sexButton;
	LinearLayout qingganButton;
	LinearLayout schoolButton;
	LinearLayout schoolTimeButton;
	LinearLayout homeTownButton;
	/**
	 * Created afresh on each school-button click; the confirm callback reads the chosen name back
	 * through this field.
	 */
	SchoolDialog school_dialog;
	EditDialog updatepw_dialog;
	String newPassword = "";
	/**
	 * Captured in init, so the views show the model as it was when the fragment was created.
	 */
	UserModel userModel;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_user_info_modify, null);
		findViews(view);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.userinfo_update, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.userinfo_ud)
		{
			// A new task is made on each tap, because an AsyncTask instance can be executed only
			// once.
			new UpdataMobileUser().execute();

		}
		return true;
	}

	private void init()
	{
		new RecoveryValues(getActivity());
		setHasOptionsMenu(true);
		// Must be set before onCreateView, because findViews calls initViews, which reads this
		// model.
		userModel = UserModel.getInstance();
	}

	@Override
	public void onResume()
	{
		new RecoveryValues(getActivity());
		super.onResume();
	}

	private void findViews(View view)
	{
		nickText = (EditText) view.findViewById(R.id.user_info_modify_nick);
		accountText = (TextView) view.findViewById(R.id.user_info_modify_account);
		sexText = (TextView) view.findViewById(R.id.user_info_modify_sex);
		vipText = (TextView) view.findViewById(R.id.user_info_modify_vip);
		qingganText = (TextView) view.findViewById(R.id.user_info_modify_qinggan);
		schoolText = (TextView) view.findViewById(R.id.user_info_modify_school);
		schoolTimeText = (TextView) view.findViewById(R.id.user_info_modify_schooltime);
		hometownText = (TextView) view.findViewById(R.id.user_info_modify_home);
		lifeText = (EditText) view.findViewById(R.id.user_info_modify_life);
		regDateText = (TextView) view.findViewById(R.id.user_info_modify_regdate);
		signText = (EditText) view.findViewById(R.id.user_info_modify_sign);

		passwordButton = (LinearLayout) view.findViewById(R.id.user_info_password_modify);
		sexButton = (LinearLayout) view.findViewById(R.id.user_info_sex_modify);
		qingganButton = (LinearLayout) view.findViewById(R.id.user_info_qinggan_modify);
		schoolButton = (LinearLayout) view.findViewById(R.id.user_info_school_modify);
		schoolTimeButton = (LinearLayout) view.findViewById(R.id.user_info_schooldate_modify);
		homeTownButton = (LinearLayout) view.findViewById(R.id.user_info_hometown_modify);

		// Filling the views here means it happens once per view creation, not on every resume.
		initViews();
	}

	private void initViews()
	{
		nickText.setText(userModel.getUserName());
		accountText.setText(userModel.getUserAccount());
		hometownText.setText(userModel.getUserHometown());
		sexText.setText(userModel.getUserSex());
		qingganText.setText(userModel.getUserAffective());
		vipText.setText(userModel.getUserVipNumber());
		schoolText.setText(userModel.getUserSchool());
		schoolTimeText.setText(userModel.getSchoolEnterDate());
		lifeText.setText(userModel.getUserLifeArea());
		regDateText.setText(userModel.getUserRegdate());
		signText.setText(userModel.getUserSign());
		if (!userModel.getUserVipNumber().equals("非会员"))
		{
			nickText.setTextColor(getResources().getColor(R.color.material_red));
			vipText.setTextColor(getResources().getColor(R.color.material_red));
		}

		passwordButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The password change runs on its own screen, reached through jump.
				jump(UpdatePassWord.class.getName(), "修改密码");

			}
		});

		sexButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				final String sexs[] = { "男", "女", "其他" };
				// Preselects the dialog row that matches the current text; text matching none of
				// the three options leaves row 0 selected.
				int position = 0;
				if (sexText.getText().toString().equals("男"))
				{
					position = 0;
				}
				if (sexText.getText().toString().equals("女"))
				{
					position = 1;
				}
				if (sexText.getText().toString().equals("其他"))
				{
					position = 2;
				}
				new AlertDialog.Builder(getActivity()).setTitle("编辑性别").setIcon(android.R.drawable.ic_dialog_info)
						.setSingleChoiceItems(sexs, position, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Picking a row dismisses the dialog at once and only updates the
								// view; cancel leaves the text as it was, and nothing reaches the
								// server until the update menu item.
								dialog.dismiss();
								sexText.setText(sexs[which]);
							}
						}).setNegativeButton("取消", null).show();

			}
		});

		qingganButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				final String qinggans[] = { "单身", "热恋", "已婚", "其他" };
				// Same preselection as the sex picker but with four options; unmatched text
				// selects row 0.
				int position = 0;

				if (qingganText.getText().toString().equals("单身"))
				{
					position = 0;
				}
				if (qingganText.getText().toString().equals("热恋"))
				{
					position = 1;
				}
				if (qingganText.getText().toString().equals("已婚"))
				{
					position = 2;
				}
				if (qingganText.getText().toString().equals("其他"))
				{
					position = 3;
				}

				new AlertDialog.Builder(getActivity()).setTitle("编辑情感").setIcon(android.R.drawable.ic_dialog_info)
						.setSingleChoiceItems(qinggans, position, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								qingganText.setText(qinggans[which]);
							}
						}).setNegativeButton("取消", null).show();
			}
		});

		schoolButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A new dialog is built on each click and placed against the current display
				// metrics.
				school_dialog = new SchoolDialog(getActivity());
				DisplayMetrics dm = new DisplayMetrics();
				WindowManager mWm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

				mWm.getDefaultDisplay().getMetrics(dm);
				int SCREEN_WIDTH = dm.widthPixels;

				int SCREEN_HEIGHT = dm.heightPixels;

				Window dialogWindow = school_dialog.getWindow();
				WindowManager.LayoutParams lp = dialogWindow.getAttributes();
				dialogWindow.setGravity(Gravity.TOP | Gravity.LEFT);
				// Pins the dialog near the top-left: on a 1080x1920 screen it sits 24 px from the
				// left and 480 px from the top.
				lp.x = SCREEN_WIDTH / 45;
				lp.y = SCREEN_HEIGHT / 4;
				dialogWindow.setAttributes(lp);
				school_dialog.setTitle("选择学校");
				school_dialog.setIcon(android.R.drawable.ic_dialog_info);
				school_dialog.setButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Only the confirm button copies the chosen school into the view.
						schoolText.setText(school_dialog.getSchoolname().toString());
					}
				});
				school_dialog.show();
			}
		});

		schoolTimeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Calendar c = Calendar.getInstance();
				int year = 0;
				int month = 0;
				int day = 0;
				// Existing text is expected as three dash-separated integers (year, month, day);
				// empty text opens the picker on today's date instead.
				if ((schoolTimeText.getText().toString().trim() != null) && (!schoolTimeText.getText().toString().equals("")))
				{
					String olddate[] = schoolTimeText.getText().toString().split("-");
					year = Integer.parseInt(olddate[0]);
					// DatePickerDialog months are zero-based, so "2014-09-01" opens at year 2014,
					// month 8, day 1.
					month = Integer.parseInt(olddate[1]) - 1;
					day = Integer.parseInt(olddate[2]);
				}
				else
				{
					year = c.get(Calendar.YEAR);
					month = c.get(Calendar.MONTH);
					day = c.get(Calendar.DAY_OF_MONTH);
				}
				new DatePickerDialog(getActivity(), new OnDateSetListener()
				{
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
					{
						String nowyear = "";
						nowyear += year;
						String nowmoth = "";
						// Converts back to one-based and zero-pads month and day, so month 8, day
						// 5 of 2014 becomes "2014-09-05", the same form parsed above.
						nowmoth += monthOfYear + 1;
						if (nowmoth.length() == 1)
						{
							nowmoth = "0" + nowmoth;
						}
						String nowday = "";
						nowday += dayOfMonth;
						if (nowday.length() == 1)
						{
							nowday = "0" + nowday;
						}
						String nowdate = nowyear + "-" + nowmoth + "-" + nowday;
						schoolTimeText.setText(nowdate);
					}
				}, year, month, day).show();
			}
		});

		homeTownButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent resultintent = new Intent(getActivity(), CityDialog.class);
				// onActivityResult switches on the result code, not on this request code 0.
				startActivityForResult(resultintent, 0);

			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 291 is handled, carrying the picked city under the "resultdata" extra;
		// any other result leaves the home town unchanged.
		switch (resultCode)
		{
		case 291:
			String hometowndate = data.getExtras().getString("resultdata");
			hometownText.setText(hometowndate);
			Toast.makeText(getActivity(), hometowndate, Toast.LENGTH_SHORT).show();
			break;
		}

	}

	/**
	 * Posts the edited profile and reports the server's answer; on success it chains GetUserinfo
	 * to refresh the local copy.
	 */
	class UpdataMobileUser extends AsyncTask<Void, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The shared page counter is bumped, and the loading indicator is shown only when the
			// counter becomes exactly 1.
			pagenum++;
			if (pagenum == 1)
			{
				showLoading();
			}
		}

		@Override
		protected String doInBackground(Void... arg0)
		{
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// Id and account come from the model and identify the user; every other value is the
			// current view text, sent whether or not it was edited.
			parameters.add(new BasicNameValuePair("id", userModel.getUserId()));
			parameters.add(new BasicNameValuePair("account", userModel.getUserAccount()));
			parameters.add(new BasicNameValuePair("username", nickText.getText().toString()));
			parameters.add(new BasicNameValuePair("sex", sexText.getText().toString()));
			parameters.add(new BasicNameValuePair("hometown", hometownText.getText().toString()));
			parameters.add(new BasicNameValuePair("sign", signText.getText().toString()));
			parameters.add(new BasicNameValuePair("affective", qingganText.getText().toString()));
			parameters.add(new BasicNameValuePair("enterdate", schoolTimeText.getText().toString()));
			parameters.add(new BasicNameValuePair("school", schoolText.getText().toString()));
			parameters.add(new BasicNameValuePair("lifearea", lifeText.getText().toString()));
			// Returns whatever netUtil.requestData yields; onPostExecute treats an empty string as
			// failure.
			return netUtil.requestData(Constants.URL_USER_UPDATE, parameters);
		}

		@Override
		protected void onPostExecute(String result)
		{
			// A detached fragment skips all UI work, including hideLoading.
			if (getActivity() == null) return;
			hideLoading();

			// An empty reply and an unparseable one both end in the same fixed failure toast.
			if (result.length() > 0)
			{
				try
				{
					JSONObject object = new JSONObject(result);
					// The reply must be a JSON object with a boolean "success" and a "msg" string;
					// msg is shown in both branches, and only success starts the refresh.
					if (((boolean) object.get("success")))
					{
						Toast.makeText(getActivity(), object.getString("msg"), Toast.LENGTH_SHORT).show();
						new GetUserinfo().execute();
					}
					else
					{
						Toast.makeText(getActivity(), object.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					Toast.makeText(getActivity(), "数据获取失败", Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				Toast.makeText(getActivity(), "数据获取失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	class UpdateMobileUserPassword extends AsyncTask<Void, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pagenum++;
			if (pagenum == 1)
			{
				showLoading();
			}
		}

		@Override
		protected String doInBackground(Void... arg0)
		{
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("id", userModel.getUserId()));
			parameters.add(new BasicNameValuePair("password", newPassword));
			return netUtil.requestData(Constants.URL_USER_UPDATE, parameters);
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (getActivity() == null) return;
			hideLoading();
			if (result.length() > 0)
			{
				try
				{
					JSONObject object = new JSONObject(result);
					if (((boolean) object.get("success")))
					{
						Toast.makeText(getActivity(), object.getString("msg"), Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(getActivity(), object.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					Toast.makeText(getActivity(), "数据获取失败", Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				Toast.makeText(getActivity(), "数据获取失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Re-reads the user's record by account after a successful update, then closes the host
	 * activity.
	 */
	class GetUserinfo extends AsyncTask<Void, Void, String>
	{

		@Override
		protected String doInBackground(Void... params)
		{
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("account", UserModel.getInstance().getUserAccount()));
			return netUtil.requestData(Constants.URL_USER_INFO, parameters);
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (result.length() > 0)
			{
				try
				{
					JSONObject object = new JSONObject(result);
					JSONArray jsonArray = object.getJSONArray("rows");
					// Only the first row is kept, stored as its JSON text under "user_info";
					// commit writes synchronously before the code below runs, and an empty rows
					// array writes nothing.
					if (jsonArray.length() > 0)
					{
						JSONObject jsonObject = jsonArray.getJSONObject(0);
						userPreferences.edit().putString("user_info", jsonObject.toString()).commit();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			// The preference write above happens even when the fragment is detached. The re-init
			// and finish run only while it is attached, and they run even if the fetch or parse
			// failed.
			if (getActivity() == null) return;
			UserModel.getInstance().init(getActivity());
			getActivity().finish();

		}
	}

}
