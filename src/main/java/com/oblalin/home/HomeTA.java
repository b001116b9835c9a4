/*
 * Shows two entry buttons, each of which opens another page through jump with a class name and a
 * title.
 */
package com.oblalin.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.dou.Dou;
import com.oblalin.maopao.MaoPao;
import com.smartown.oblalin.R;

public class HomeTA extends ParentFragment {

	LinearLayout popButton;
	RelativeLayout douButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view has nothing to restore; onCreate only re-creates RecoveryValues for the
		// activity.
		new RecoveryValues(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ta, null);
		findViews(view);
		return view;
	}

	private void findViews(View view) {
		popButton = (LinearLayout) view.findViewById(R.id.ta_pop);
		douButton = (RelativeLayout) view.findViewById(R.id.ta_dou);
		initViews();
	}

	/**
	 * The bubble button opens MaoPao and the relative-layout button opens Dou, each with its own
	 * title.
	 */
	private void initViews() {
		popButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jump(MaoPao.class.getName(), "冒泡");
			}
		});
		douButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jump(Dou.class.getName(), "每天一逗");
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
