/*
 * Shows the store types from a string resource as a grid of cells, highlighting the one at
 * storeTypeSelection. onCreate loads the array and builds the adapter, and onCreateView inflates
 * the layout and calls findViews, which calls initViews. initViews attaches the adapter at once
 * and again after the grid has been laid out, so the cell size can be taken from the measured grid
 * width.
 */
package com.oblalin.card;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblalin.view.InnerGridView;
import com.smartown.oblalin.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 商家类型选择
 * 
 */
public class StoreSelector extends Fragment {
	LayoutInflater inflater;

	Map<String, String> parameters;

	/**
	 * width is a third of the grid width in pixels and stays 0 until the grid is laid out;
	 * storeTypeSelection is the highlighted index and starts at the first type.
	 */
	int width = 0, storeTypeSelection = 0;

	StoreTypeAdapter storeTypeAdapter;
	String[] storeType;

	InnerGridView storeTypeList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		storeTypeAdapter = new StoreTypeAdapter();

		storeType = getResources().getStringArray(R.array.type_store_type);

		parameters = new HashMap<>();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		this.inflater = inflater;
		View view = inflater.inflate(R.layout.selector_store, null);
		findViews(view);
		return view;
	}

	private void findViews(View view) {

		storeTypeList = (InnerGridView) view.findViewById(R.id.store_selector_type);

		initViews();
	}

	private void initViews() {

		// Runs after layout, when getWidth is known: a 900 px grid gives width 300 and cells of
		// 300 by 150. Setting the adapter again makes the grid build its cells with that size.
		storeTypeList.post(new Runnable() {

			@Override
			public void run() {

				width = storeTypeList.getWidth() / 3;
				storeTypeList.setAdapter(storeTypeAdapter);

			}
		});

		storeTypeList.setAdapter(storeTypeAdapter);

	}


	class StoreTypeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return storeType.length;
		}

		@Override
		public Object getItem(int position) {
			return storeType[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_attr_value, null);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView.findViewById(R.id.attr_value);
				// Cell height is half its width. The size is set only when a cell is first
				// inflated, not when a cell is reused.
				AbsListView.LayoutParams params=new AbsListView.LayoutParams(width, width / 2);
				convertView.setLayoutParams(params);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.textView.setText(storeType[position]);
			if (position == storeTypeSelection) {
				holder.textView.setBackgroundResource(R.color.material_red);
				holder.textView.setTextColor(getResources().getColor(R.color.white));
			} else {
				holder.textView.setBackgroundResource(R.drawable.button_list);
				holder.textView.setTextColor(getResources().getColor(R.color.material_blue_grey_800));
			}
			return convertView;
		}

		class ViewHolder {
			TextView textView;
		}

	}

}
