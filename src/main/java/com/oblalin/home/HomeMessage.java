/*
 * Hosts four tabbed child pages: a conversation list from the imported IM kit, Idol, Fans and
 * BlackList. FragmentTabAdapter switches them inside R.id.message_content from the RadioGroup. The
 * child list is built once in onCreate, while the adapter is rebuilt each time the view is
 * created. An iscrash flag is stored as false on resume and true on stop.
 */
package com.oblalin.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.relationship.BlackList;
import com.oblalin.relationship.Fans;
import com.oblalin.relationship.Idol;
import com.oblalin.view.FragmentTabAdapter;
import com.smartown.oblalin.R;

import io.rong.imkit.fragment.ConversationListFragment;

import java.util.ArrayList;
import java.util.List;

public class HomeMessage extends ParentFragment {

	RadioGroup radioGroup;
	List<Fragment> fragments;
	FragmentTabAdapter fragmentTabAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home_message, null);
		findViews(view);
		return view;
	}

	private void init() {
		new RecoveryValues(getActivity());
		fragments = new ArrayList<Fragment>();
		// This order is the order passed to FragmentTabAdapter along with the radio group.
		fragments.add(new ConversationListFragment());
		fragments.add(new Idol());
		fragments.add(new Fans());
		fragments.add(new BlackList());
	}

	private void findViews(View view) {
		radioGroup = (RadioGroup) view.findViewById(R.id.message_tabs);
		initViews();
	}

	private void initViews() {
		// Uses the child fragment manager so the tab pages are nested in this fragment.
		fragmentTabAdapter = new FragmentTabAdapter(getChildFragmentManager(),
				fragments, R.id.message_content, radioGroup);
	}

	@Override
	public void onResume() {
		// Written before super.onResume, so the flag is false while the page is in the foreground.
		valuesPreferences.edit().putBoolean("iscrash", false).commit();
		new RecoveryValues(getActivity());
		Log.e("homemessage", "onResume");
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.e("homemessage", "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.e("homemessage", "onStop");
		// Set to true once the page stops, and reset only by the next onResume.
		valuesPreferences.edit().putBoolean("iscrash", true).commit();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
