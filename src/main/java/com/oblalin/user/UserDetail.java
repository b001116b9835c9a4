/*
 * Shows a read-only profile for either the signed-in user or the user held in
 * Values.userInfoModel. onCreate compares the two accounts once to decide which case applies and
 * whether to offer the edit menu. onCreateView only binds the text views. onResume picks the model
 * again and fills every view each time the fragment returns to the foreground. Members get their
 * nickname and membership text coloured red.
 */
package com.oblalin.user;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.smartown.oblalin.R;

public class UserDetail extends ParentFragment
{
	TextView nickText;
	TextView accountText;
	TextView sexText;
	TextView vipText;
	TextView qingganText;
	TextView schoolText;
	TextView schoolTimeText;
	TextView hometownText;
	TextView lifeText;
	TextView regDateText;
	TextView signText;
	UserModel userModel;
	/**
	 * Set once in init from the account comparison; it decides both whether the menu appears and
	 * which model onResume shows.
	 */
	boolean isMySelf=false;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_user_info, null);
		findViews(view);
		return view;
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.user_modify, menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every item, including unrecognised ones, is reported as handled by returning true; only
		// the modify item opens the edit screen.
		if (item.getItemId() == R.id.user_modify)
		{
			jump(UserDetailModify.class.getName(), "修改资料");
		}
		return true;
	}

	private void init()
	{
		new RecoveryValues(getActivity());
		isMySelf=Values.userInfoModel.getUserAccount().equals(UserModel.getInstance().getUserAccount());
		 // The edit menu is offered only when viewing one's own profile.
		 setHasOptionsMenu(isMySelf); 	
	}

	@Override
	public void onResume()
	{
		super.onResume();
		new RecoveryValues(getActivity());
		// The model is chosen on every resume, and initViews needs it to be non-null.
		if(isMySelf){
			userModel=UserModel.getInstance();
		}else{
			userModel=Values.userInfoModel;
		}
		initViews();
	}

	private void findViews(View view)
	{
		nickText = (TextView) view.findViewById(R.id.user_info_nick);
		accountText = (TextView) view.findViewById(R.id.user_info_account);
		sexText = (TextView) view.findViewById(R.id.user_info_sex);
		vipText = (TextView) view.findViewById(R.id.user_info_vip);
		qingganText = (TextView) view.findViewById(R.id.user_info_qinggan);
		schoolText = (TextView) view.findViewById(R.id.user_info_school);
		schoolTimeText = (TextView) view.findViewById(R.id.user_info_schooltime);
		hometownText = (TextView) view.findViewById(R.id.user_info_home);
		lifeText = (TextView) view.findViewById(R.id.user_info_life);
		regDateText = (TextView) view.findViewById(R.id.user_info_regdate);
		signText = (TextView) view.findViewById(R.id.user_info_sign);
	}

	private void initViews()
	{
		// Any value other than this literal counts as a member; in that case the resource colour
		// set at the end of the method replaces this one.
		if (!userModel.getUserVipNumber().equals("非会员"))
		{
			nickText.setTextColor(Color.parseColor("#FF0000"));
		}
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
	}
}
