/*
 * Shows and edits the logged-in user's profile. When the view is built, each text field is first
 * filled from the UserModel singleton's cached values. GetMobileUser then fetches the account's
 * record from Constants.URL_USER_INFO, saves it in userPreferences under "user_info",
 * reinitialises UserModel and overwrites the fields. Each row's click handler opens a dialog, date
 * picker or city activity that changes only the on-screen text. Nothing is sent until the menu
 * item starts UpdataMobileUser, which posts the current text of the profile fields. Password
 * changes go through UpdateMobileUserPassword, which posts only the id and new password to the
 * same update URL.
 */
package com.oblalin.user;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblalin.Constants;
import com.oblalin.EditDialog;
import com.oblalin.ParentFragment;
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

public class UserInfo extends ParentFragment
{

	TextView account;
	RelativeLayout account_bt;

	/**
	 * Kept as a field so the confirm listener can read getWord() from the dialog it belongs to; a
	 * new instance is built on every click.
	 */
	EditDialog nich_dialog;// 修改昵称
	RelativeLayout nich_bt;
	TextView nich;
	RelativeLayout sex_bt;
	TextView sex;
	RelativeLayout qinggan_bt;
	TextView qinggan;
	RelativeLayout vipnumber_bt;
	TextView vipnumber;
	RelativeLayout school_bt;
	TextView school;
	RelativeLayout hometown_bt;
	TextView hometown;
	RelativeLayout enterdate_bt;
	TextView enterdate;
	RelativeLayout lifearea_bt;
	TextView lifearea;
	RelativeLayout sign_bt;
	TextView sign;
	Button updatepw_bt;

	EditDialog updatepw_dialog;// 修改密码
	/**
	 * Set by the password dialog's confirm listener only after the length check passes, then read
	 * by UpdateMobileUserPassword.doInBackground.
	 */
	String userpassword;

	SchoolDialog school_dialog;
	EditDialog lifearea_dialog;
	EditDialog sign_dialog;

	/**
	 * Both values are read once in init() during onCreate; later changes in UserModel are not seen
	 * here until the fragment is created again.
	 */
	String useraccount;// 用户登陆
	String userid;

	/**
	 * Holds the first element of the "rows" array from the last successful profile fetch.
	 */
	JSONObject userobject;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the save item never appears.
		setHasOptionsMenu(true);
		// Runs before onCreateView, so useraccount is set before GetMobileUser builds its request.
		init();
	}

	private void init()
	{
		useraccount = UserModel.getInstance().getUserAccount();
		userid = UserModel.getInstance().getUserId();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.userinfo_update, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.userinfo_ud:
			// The request is built from the views' current text, so whatever the dialogs last
			// wrote into them is what gets saved.
			new UpdataMobileUser().execute();
			break;

		default:
			break;
		}
		// Returns true for every item, so the selection is treated as handled even for ids this
		// switch does not match.
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_my_info, null);
		findViews(view);
		return view;
	}

	private void findViews(View view)
	{
		account_bt = (RelativeLayout) view
				.findViewById(R.id.userinfo_accountbt);
		account = (TextView) view.findViewById(R.id.userinfo_account);
		nich_bt = (RelativeLayout) view.findViewById(R.id.userinfo_nichbt);
		nich = (TextView) view.findViewById(R.id.userinfo_nich);
		sex_bt = (RelativeLayout) view.findViewById(R.id.userinfo_sexbt);
		sex = (TextView) view.findViewById(R.id.userinfo_sex);
		qinggan_bt = (RelativeLayout) view.findViewById(R.id.userinfo_qingganbt);
		qinggan = (TextView) view.findViewById(R.id.userinfo_qinggan);
		vipnumber_bt = (RelativeLayout) view
				.findViewById(R.id.userinfo_vipnumberbt);
		vipnumber = (TextView) view.findViewById(R.id.userinfo_vipnumber);
		school_bt = (RelativeLayout) view.findViewById(R.id.userinfo_schoolbt);
		school = (TextView) view.findViewById(R.id.userinfo_school);
		hometown_bt = (RelativeLayout) view
				.findViewById(R.id.userinfo_hometownbt);
		hometown = (TextView) view.findViewById(R.id.userinfo_hometown);
		enterdate_bt = (RelativeLayout) view
				.findViewById(R.id.userinfo_enterdatebt);
		enterdate = (TextView) view.findViewById(R.id.userinfo_enterdate);
		lifearea_bt = (RelativeLayout) view
				.findViewById(R.id.userinfo_lifeareabt);
		lifearea = (TextView) view.findViewById(R.id.userinfo_lifearea);
		sign_bt = (RelativeLayout) view.findViewById(R.id.userinfo_signbt);
		sign = (TextView) view.findViewById(R.id.userinfo_sign);
		updatepw_bt = (Button) view.findViewById(R.id.userinfo_updatepw);

		// The data must be shown only after every view is looked up, because showViewDatas writes
		// to them; initViews then attaches the click listeners.
		showViewDatas();

		initViews();
	}

	private void showViewDatas()
	{
		account.setText(UserModel.getInstance().getUserAccount());
		// Any VIP value other than the non-member label turns the nickname red; this is the only
		// place its colour is set.
		if (!UserModel.getInstance().getUserVipNumber().equals("非会员"))
		{
			nich.setTextColor(getResources().getColor(R.color.red));
		}
		nich.setText(UserModel.getInstance().getUserName());
		sex.setText(UserModel.getInstance().getUserSex());
		vipnumber.setText(UserModel.getInstance().getUserVipNumber());
		school.setText(UserModel.getInstance().getUserSchool());
		enterdate.setText(UserModel.getInstance().getSchoolEnterDate());
		qinggan.setText(UserModel.getInstance().getUserAffective());
		hometown.setText(UserModel.getInstance().getUserHometown());
		lifearea.setText(UserModel.getInstance().getUserLifeArea());
		sign.setText(UserModel.getInstance().getUserSign());

		// Cached values are shown first so the screen has content while the request runs;
		// GetMobileUser later replaces them with the server's values.
		new GetMobileUser().execute();
	}

	private void initViews()
	{
		nich_bt.setOnClickListener(new View.OnClickListener()// 修改昵称
				{

					@Override
					public void onClick(View v)
					{
						nich_dialog = new EditDialog(getActivity());
						// The length limit here matches the 10-character hint shown in the field.
						nich_dialog.setEditMaxLength(10);
						nich_dialog.setEdithint("最多输入10个字符");
						nich_dialog.setTitle("编辑昵称");
						nich_dialog.setIcon(android.R.drawable.ic_dialog_info);
						nich_dialog.setEdittext(nich.getText().toString());
						nich_dialog.setButton("确定",
								new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(DialogInterface dialog,
											int which)
									{
										// Only the label changes; the server sees the new nickname
										// when the save menu item runs.
										nich.setText(nich_dialog.getWord());
									}
								});
						nich_dialog.show();
					}
				});

		sex_bt.setOnClickListener(new View.OnClickListener()// 修改性别
				{

					@Override
					public void onClick(View v)
					{
						final String[] sexs =
						{ "男", "女", "其他" };
						// Position stays 0 when the current text matches no option, for example
						// when it is empty, so the first choice is preselected; the checks follow
						// the array's order.
						int position = 0;
						if (sex.getText().toString().equals("男"))
						{
							position = 0;
						}
						if (sex.getText().toString().equals("女"))
						{
							position = 1;
						}
						if (sex.getText().toString().equals("其他"))
						{
							position = 2;
						}
						new AlertDialog.Builder(getActivity()).setTitle("编辑性别")
								.setIcon(android.R.drawable.ic_dialog_info)
								.setSingleChoiceItems(sexs, position,
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(
													DialogInterface dialog,
													int which)
											{
												// Closing on selection makes one tap both pick and
												// confirm; which is the index into sexs.
												dialog.dismiss();
												sex.setText(sexs[which]);

											}
										}).setNegativeButton("取消", null).show();
					}
				});

		vipnumber_bt.setOnClickListener(new View.OnClickListener()// 查看会员号
				{

					@Override
					public void onClick(View v)
					{

					}
				});

		qinggan_bt.setOnClickListener(new View.OnClickListener()// 修改情感
				{

					@Override
					public void onClick(View v)
					{
						final String[] qinggans =
						{ "单身", "热恋", "已婚", "其他" };
						// Same mapping as for sex: text matching no entry preselects index 0.
						int position = 0;
						if (qinggan.getText().toString().equals("单身"))
						{
							position = 0;
						}
						if (qinggan.getText().toString().equals("热恋"))
						{
							position = 1;
						}
						if (qinggan.getText().toString().equals("已婚"))
						{
							position = 2;
						}
						if (qinggan.getText().toString().equals("其他"))
						{
							position = 3;
						}
						new AlertDialog.Builder(getActivity()).setTitle("编辑情感")
								.setIcon(android.R.drawable.ic_dialog_info)
								.setSingleChoiceItems(qinggans, position,
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(
													DialogInterface dialog,
													int which)
											{
												// A tap closes the dialog and writes the chosen
												// label; the cancel button leaves the text
												// unchanged.
												dialog.dismiss();
												qinggan.setText(qinggans[which]);

											}
										}).setNegativeButton("取消", null).show();
					}
				});

		school_bt.setOnClickListener(new View.OnClickListener()// 选择学校
				{

					@Override
					public void onClick(View v)
					{
						school_dialog = new SchoolDialog(getActivity());

						// The dialog is pinned to the top-left corner and offset by screen size,
						// for example on a 1080x1920 screen lp.x = 1080/45 = 24 and lp.y = 1920/4
						// = 480, with integer division dropping any remainder.
						DisplayMetrics dm = new DisplayMetrics();
						WindowManager mWm = (WindowManager) getActivity()
								.getSystemService(getActivity().WINDOW_SERVICE);
						mWm.getDefaultDisplay().getMetrics(dm);
						int SCREEN_WIDTH = dm.widthPixels;
						int SCREEN_HEIGHT = dm.heightPixels;

						Window dialogWindow = school_dialog.getWindow();
						WindowManager.LayoutParams lp = dialogWindow.getAttributes();
						dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP);
						lp.x = SCREEN_WIDTH / 45;
						lp.y = SCREEN_HEIGHT / 4;

						dialogWindow.setAttributes(lp);

						school_dialog.setTitle("选择学校");
						school_dialog.setIcon(android.R.drawable.ic_dialog_info);
						school_dialog.setButton("确定",
								new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(DialogInterface dialog,
											int which)
									{
										// The school name is taken from the dialog only when its
										// confirm button is pressed.
										school.setText(school_dialog
												.getSchoolname().toString());
									}
								});
						school_dialog.show();
					}
				});

		hometown_bt.setOnClickListener(new View.OnClickListener()// 修改地址
				{

					@Override
					public void onClick(View v)
					{
						Intent resultintent = new Intent(getActivity(),
								CityDialog.class);
						// The chosen city comes back through onActivityResult, which switches on
						// the result code rather than on this request code 0.
						startActivityForResult(resultintent, 0);
					}
				});

		enterdate_bt.setOnClickListener(new View.OnClickListener()// 修改入校时间
				{

					@Override
					public void onClick(View v)
					{
						Calendar c = Calendar.getInstance();
						final int year, month, day;

						// Existing text is parsed as year-month-day split on '-'; the month is
						// reduced by one because DatePickerDialog months are zero-based, so a
						// stored "09" opens on index 8.
						if (enterdate.getText().toString().trim() != null
								&& !enterdate.getText().toString()
										.equals(""))
						{
							String[] olddate = enterdate.getText().toString()
									.split("-");
							year = Integer.parseInt(olddate[0]);
							month = Integer.parseInt(olddate[1]) - 1;
							day = Integer.parseInt(olddate[2]);
						}
						else
						{
							// With no stored date the picker opens on the current day.
							year = c.get(Calendar.YEAR);
							month = c.get(Calendar.MONTH);
							day = c.get(Calendar.DAY_OF_MONTH);
						}

						new DatePickerDialog(getActivity(),
								new DatePickerDialog.OnDateSetListener()
								{
									@Override
									public void onDateSet(DatePicker view,
											int year, int monthOfYear,
											int dayOfMonth)
									{
										String nowyear = "";
										nowyear += year;
										String nowmoth = "";
										// The month index is turned back into a 1-based value, and
										// month and day are padded to two digits, so index 8 and
										// day 5 become "09" and "05", the form the parser above
										// reads back.
										nowmoth += (monthOfYear + 1);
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
										String nowdate = nowyear + "-"
												+ nowmoth + "-" + nowday;
										enterdate.setText(nowdate);

										Toast.makeText(getActivity(),
												nowmoth, Toast.LENGTH_SHORT)
												.show();
									}
								}, year, month, day).show();
					}
				});

		lifearea_bt.setOnClickListener(new View.OnClickListener()// 修改生活区
				{

					@Override
					public void onClick(View v)
					{
						lifearea_dialog = new EditDialog(getActivity());
						// The 20-character limit matches the hint.
						lifearea_dialog.setEdithint("最多输入20个字符");
						lifearea_dialog.setEditMaxLength(20);
						lifearea_dialog.setTitle("编辑生活区");
						lifearea_dialog
								.setIcon(android.R.drawable.ic_dialog_info);
						lifearea_dialog
								.setEdittext(lifearea.getText().toString());
						lifearea_dialog.setButton("确定",
								new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(DialogInterface dialog,
											int which)
									{
										lifearea.setText(lifearea_dialog
												.getWord());
									}
								});
						lifearea_dialog.show();
					}
				});

		sign_bt.setOnClickListener(new View.OnClickListener()// 个性签名
				{

					@Override
					public void onClick(View v)
					{
						sign_dialog = new EditDialog(getActivity());
						// The 30-character limit matches the hint.
						sign_dialog.setEdithint("最多输入30个字符");
						sign_dialog.setEditMaxLength(30);
						sign_dialog.setTitle("编辑个性签名");
						sign_dialog.setIcon(android.R.drawable.ic_dialog_info);
						sign_dialog.setEdittext(sign.getText().toString());
						sign_dialog.setButton("确定",
								new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(DialogInterface dialog,
											int which)
									{
										sign.setText(sign_dialog.getWord());
									}
								});
						sign_dialog.show();
					}
				});

		updatepw_bt.setOnClickListener(new View.OnClickListener()// 修改密码
				{

					@Override
					public void onClick(View v)
					{
						updatepw_dialog = new EditDialog(getActivity());
						// The dialog caps input at 18 characters and uses password input; the
						// 6-character minimum is checked only on confirm.
						updatepw_dialog.setEditMaxLength(18);
						updatepw_dialog.setEdithint("请输入密码（6-18个字符）");
						updatepw_dialog.setTitle("修改密码");
						updatepw_dialog.setEditPasswordType();
						updatepw_dialog
								.setIcon(android.R.drawable.ic_dialog_alert);
						updatepw_dialog.setButton("确定",
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog,
											int which)
									{
										// A password shorter than 6 characters shows a toast and
										// clears the field without sending any request.
										if (updatepw_dialog.getWord().length() < 6)
										{
											Toast.makeText(getActivity(),
													"密码过短，请重新输入!",
													Toast.LENGTH_SHORT).show();
											updatepw_dialog.setEdittext("");
										} else
										{
											userpassword = updatepw_dialog
													.getWord();
											new UpdateMobileUserPassword()
													.execute();

										}
									}
								});
						updatepw_dialog.show();
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 291 carries the chosen city name in the "resultdata" extra; any other result
		// code, including a cancelled pick, changes nothing.
		switch (resultCode)
		{
		case 291: // 返回城市选择的名称
			String hometowndate = data.getExtras().getString("resultdata");
			hometown.setText(hometowndate);
			Toast.makeText(getActivity(), hometowndate, Toast.LENGTH_SHORT)
					.show();
			break;
		}
	}

	/**
	 * Loads the account's profile from the server and refreshes both the cached copy and the
	 * views.
	 */
	class GetMobileUser extends AsyncTask<Void, Void, String>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			showLoading();
		}

		@Override
		protected String doInBackground(Void... params)
		{
			List<NameValuePair> parameters_userinfo = new ArrayList<NameValuePair>();
			// Sends the inherited pagesize and pagenum with the account; netUtil.requestData runs
			// here on the background thread and its string result goes to onPostExecute.
			parameters_userinfo.add(new BasicNameValuePair("rows", pagesize
					+ ""));
			parameters_userinfo.add(new BasicNameValuePair("page", pagenum
					+ ""));
			parameters_userinfo.add(new BasicNameValuePair("account",
					useraccount));
			return netUtil.requestData(
					Constants.URL_USER_INFO,
					parameters_userinfo);
		}

		@Override
		protected void onPostExecute(String result)
		{
			// The fragment may be detached when the response arrives; returning early avoids
			// toasts and view updates without an activity, and also skips hideLoading.
			if (getActivity() == null) return;
			hideLoading();
			// An empty response is treated as a failed fetch.
			if (result.length() > 0)
			{
				try
				{
					JSONObject jsonResult = new JSONObject(result);
					JSONArray array = jsonResult.getJSONArray("rows");
					// Only the first row is used; it is saved to preferences before
					// UserModel.getInstance().init is called.
					userobject = array.getJSONObject(0);
					userPreferences
							.edit()
							.putString("user_info", userobject.toString())
							.commit();
					UserModel.getInstance().init(getActivity());
					account.setText(useraccount);
					// getString throws JSONException for a missing key, which jumps to the catch;
					// fields already set before that key keep their new values.
					nich.setText(userobject.getString("username"));
					sex.setText(userobject.getString("sex"));
					vipnumber.setText(userobject.getString("vipNumber"));
					school.setText(userobject.getString("school"));
					enterdate.setText(userobject.getString("enterdate"));
					qinggan.setText(userobject.getString("affective"));
					hometown.setText(userobject.getString("hometown"));
					lifearea.setText(userobject.getString("lifearea"));
					sign.setText(userobject.getString("sign"));
				}
				catch (JSONException e)
				{
					// A parse failure shows the same toast as an empty response.
					e.printStackTrace();
					Toast.makeText(getActivity(), "数据获取失败", Toast.LENGTH_SHORT)
							.show();
				}
			}
			else
			{
				Toast.makeText(getActivity(), "数据获取失败", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Posts the edited profile to Constants.URL_USER_UPDATE and reports the server's message.
	 */
	class UpdataMobileUser extends AsyncTask<Void, Void, String>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The inherited pagenum is incremented, and the loading indicator is shown only when
			// it becomes exactly 1; GetMobileUser sends this same counter as "page".
			pagenum++;
			if (pagenum == 1)
			{
				showLoading();
			}

		}

		@Override
		protected String doInBackground(Void... params)
		{
			// Sends id, account and eight profile fields taken from the views; the VIP number is
			// not sent.
			List<NameValuePair> parameters_userinfo = new ArrayList<NameValuePair>();
			parameters_userinfo.add(new BasicNameValuePair("id", userid));
			parameters_userinfo.add(new BasicNameValuePair("account",
					useraccount));
			parameters_userinfo.add(new BasicNameValuePair("username", nich
					.getText().toString()));
			parameters_userinfo.add(new BasicNameValuePair("sex", sex.getText()
					.toString()));
			parameters_userinfo.add(new BasicNameValuePair("hometown", hometown
					.getText().toString()));
			parameters_userinfo.add(new BasicNameValuePair("sign", sign
					.getText().toString()));
			parameters_userinfo.add(new BasicNameValuePair("affective",
					qinggan.getText().toString()));
			parameters_userinfo.add(new BasicNameValuePair("enterdate", enterdate
					.getText().toString()));
			parameters_userinfo.add(new BasicNameValuePair("school", school
					.getText().toString()));
			parameters_userinfo.add(new BasicNameValuePair("lifearea", lifearea
					.getText().toString()));
			return netUtil.requestData(
					Constants.URL_USER_UPDATE,
					parameters_userinfo);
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
					JSONObject jsonobject = new JSONObject(result);
					// The "success" value is cast to Boolean; either outcome shows the server's
					// "msg" text.
					boolean ifsuccess = (Boolean) jsonobject.get("success");
					if (ifsuccess)
					{
						Toast.makeText(getActivity(),
								jsonobject.getString("msg"), Toast.LENGTH_SHORT)
								.show();
					}
					else
					{
						Toast.makeText(getActivity(),
								jsonobject.getString("msg"), Toast.LENGTH_SHORT)
								.show();
					}

				}
				catch (JSONException e)
				{
					// Parse errors are only logged, with no toast, unlike an empty response.
					e.printStackTrace();
				}
			}
			else
			{
				Toast.makeText(getActivity(), "数据获取失败", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Sends a new password that has passed the length check to the same update URL as the full
	 * profile save.
	 */
	class UpdateMobileUserPassword extends AsyncTask<Void, Void, String>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Uses the same shared pagenum counter and loading rule as UpdataMobileUser.
			pagenum++;
			if (pagenum == 1)
			{
				showLoading();
			}
		}

		@Override
		protected String doInBackground(Void... params)
		{

			List<NameValuePair> parameters_userinfo = new ArrayList<NameValuePair>();
			// Only id and password are posted, so this request leaves the profile fields out.
			parameters_userinfo.add(new BasicNameValuePair("id", userid));
			parameters_userinfo.add(new BasicNameValuePair("password",
					userpassword));
			return netUtil.requestData(
					Constants.URL_USER_UPDATE,
					parameters_userinfo);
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
					JSONObject jsonobject = new JSONObject(result);
					// The reply is handled as in UpdataMobileUser: the server's "msg" is shown
					// whether or not "success" is true.
					boolean ifsuccess = (Boolean) jsonobject.get("success");
					if (ifsuccess)
					{
						Toast.makeText(getActivity(),
								jsonobject.getString("msg"), Toast.LENGTH_SHORT)
								.show();
					}
					else
					{
						Toast.makeText(getActivity(),
								jsonobject.getString("msg"), Toast.LENGTH_SHORT)
								.show();
					}

				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				Toast.makeText(getActivity(), "数据获取失败", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

}
