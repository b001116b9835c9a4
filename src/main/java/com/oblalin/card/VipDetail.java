/*
 * Describes membership and sends the user on from one button: to login if Values.isConsumerType is
 * set, otherwise to the Vip purchase page. On create it asks the server for the current user's VIP
 * record. When a record exists, its id, state and expiry go into Values.payInfo, uorc is set to
 * updatevip, and the button and page title switch to renewal; otherwise uorc becomes creatvip.
 */
package com.oblalin.card;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.oblalin.Constants;
import com.oblalin.NormalPostRequest;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.oblalin.user.UserLogin;
import com.oblalin.user.UserModel;
import com.smartown.oblalin.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员中
 * 
 * 会员权益介绍
 * 
 */
public class VipDetail extends ParentFragment {

	Button vipButton;
	/**
	 * Title passed to the Vip page; it becomes the renewal text once a VIP record is found.
	 */
	String viptype = "我要成为VIP";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_vip_detail, null);
		findViews(view);
		return view;
	}

	private void init() {
		new RecoveryValues(getActivity());
		getVip();
	}

	private void findViews(View view) {
		vipButton = (Button) view.findViewById(R.id.card_vip);
		initViews();
	}

	private void initViews() {
		vipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Values.isConsumerType) {
					Toast.makeText(getActivity(), "请登录", Toast.LENGTH_SHORT).show();
					jump(UserLogin.class.getName(), "登录");
				} else {
					jump(Vip.class.getName(), viptype);
				}
			}
		});
	}

	// 获取VIPuserModle
	private void getVip() {
		Map<String, String> param = new HashMap<>();
		// The record is looked up by the user id held in UserModel.
		param.put("vipuser", UserModel.getInstance().getUserId());
		NormalPostRequest postRequest = new NormalPostRequest(Constants.URL_USER_VIP_SELECT,
				new Response.Listener<JSONObject>() {
					
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONArray array = response.getJSONArray("rows");
							// Only the first row is read. VipCard reads the state and expiretime
							// entries stored here.
							if (array.length() > 0) {
								JSONObject js = array.getJSONObject(0);
								String vipid = js.getString("id");
								Values.payInfo.put("vipid", vipid);
								Values.payInfo.put("state", js.getInt("state"));
								Values.payInfo.put("expiretime", js.getString("expiretime"));
								// updatevip 表示该用户是会员
								Values.payInfo.put("uorc", "updatevip");
								vipButton.setText("我要续费VIP");
								viptype = "我要续费VIP";
							} else {
								// creatvip 表示用户第一次成为VIP
								Values.payInfo.put("uorc", "creatvip");
							}
						} catch (JSONException e) {
							// A malformed reply is only logged; any entries put before the failing
							// field stay in payInfo.
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					
					// Request errors are ignored, so this page leaves uorc unset and the button
					// text unchanged.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}, param);
		requestQueue.add(postRequest);
	}

	@Override
	public void onResume() {
		new RecoveryValues(getActivity());
		super.onResume();
	}

}
