/*
 * Lets the user buy membership time. The price per month is fetched once; then a month count is
 * picked from the fixed list or typed into the edit box, and the totals show months times price.
 * select and input keep the two choices exclusive by clearing each other, and both set finalMonth,
 * which pay reads. pay copies the month count, the total and the fetched id into Values.payInfo
 * and opens the Pay page; a failed or empty price lookup closes the activity.
 */
package com.oblalin.card;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.oblalin.Constants;
import com.oblalin.NormalPostRequest;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.oblalin.discover.Pay;
import com.oblalin.view.InnerListView;
import com.smartown.oblalin.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员中
 * 
 * 充值页面
 * 
 */
public class Vip extends ParentFragment {

	TextView monthInputPriceText, finalMonthText, finalPriceText;
	EditText monthInputEdit;

	/**
	 * Per-month price and product id from getVipPrice. Until the reply arrives, price is 0.0 and
	 * every shown total is zero.
	 */
	double price = 0.0;
	String VIPid = "";

	LayoutInflater inflater;
	Button payButton;
	PriceAdapter priceAdapter;
	InnerListView priceList;

	/**
	 * Month counts offered in the list, indexed by selectedPosition. A selectedPosition of 100,
	 * like any value from types.length up, means no row is chosen. finalMonth is the count pay
	 * will use, and 0 means none.
	 */
	long types[] = { 1, 3, 6, 12 };
	long finalMonth = 0;
	int selectedPosition = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_vip, null);
		findViews(view);
		return view;
	}

	private void init() {
		new RecoveryValues(getActivity());
		priceAdapter = new PriceAdapter();
		getVipPrice();
	}

	private void findViews(View view) {
		priceList = (InnerListView) view.findViewById(R.id.vip_type);
		payButton = (Button) view.findViewById(R.id.vip_pay);
		monthInputEdit = (EditText) view.findViewById(R.id.vip_input_month);
		monthInputPriceText = (TextView) view.findViewById(R.id.vip_input_price);
		finalMonthText = (TextView) view.findViewById(R.id.vip_final_month);
		finalPriceText = (TextView) view.findViewById(R.id.vip_final_price);
		initViews();
	}

	private void initViews() {

		priceList.setAdapter(priceAdapter);

		payButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pay();
			}
		});

		priceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				select(arg2);
			}
		});

		monthInputEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				input(s);
			}
		});

	}

	// 选择
	private void select(int position) {
		selectedPosition = position;
		priceAdapter.notifyDataSetChanged();
		// Clearing the edit box fires afterTextChanged, so input runs with empty text and resets
		// finalMonth and the labels. finalMonth is therefore set only after this step, or it would
		// be wiped.
		if (monthInputEdit.length() > 0) {
			monthInputEdit.setText("");
		}
		finalMonth = types[selectedPosition];
		finalMonthText.setText(finalMonth + "个月");
		// With a price of 30.0 and the 6-month row chosen, this shows the RMB sign followed by
		// 180.0.
		finalPriceText.setText(getResources().getString(R.string.RMB) + (price * finalMonth));
	}

	// 输入
	private void input(Editable s) {
		if (s.length() == 0) {
			finalMonth = 0;
			monthInputPriceText.setText("");
			finalMonthText.setText("");
			finalPriceText.setText("");
		} else {
			// Typing a count drops any list selection so no checkbox stays ticked beside a typed
			// value. The redraw runs only when a row was actually chosen.
			if (selectedPosition < types.length) {
				selectedPosition = 100;
				priceAdapter.notifyDataSetChanged();
			}
			// The text is read as a whole number of months; the box is expected to hold digits
			// only.
			finalMonth = Long.parseLong(s.toString());
			monthInputPriceText.setText(getResources().getString(R.string.RMB) + finalMonth * price);
			finalMonthText.setText(finalMonth + "个月");
			finalPriceText.setText(getResources().getString(R.string.RMB) + (finalMonth * price));
		}
	}

	// 开通vip
	private void pay() {
		// finalMonth is 0 when nothing is chosen or the box was emptied, so a toast asks for a
		// duration instead of opening Pay.
		if (finalMonth > 0) {
			Values.payInfo.put("month", finalMonth);
			Values.payInfo.put("totalPrice", finalMonth * price);
			Values.payInfo.put("id", VIPid);
			jump(Pay.class.getName(), "付款");
		} else {
			Toast.makeText(getActivity(), "请选择充值时长", Toast.LENGTH_SHORT).show();
		}
	}

	// 获取VIP价格
	private void getVipPrice() {
		Map<String, String> param = new HashMap<>();
		param.put("name", "会员");
		NormalPostRequest postRequest = new NormalPostRequest(Constants.URL_GOODS,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// The reply can arrive after the fragment has left its activity. With no
						// activity there are no resources to read and nothing to finish, so it
						// stops here.
						if (getActivity() == null) {
							return;
						}
						try {
							// Only the first row is used. A reply without rows, or one missing a
							// field, closes the activity, since no price is known.
							JSONArray array = response.getJSONArray("rows");
							if (array.length() > 0) {
								JSONObject js = array.getJSONObject(0);
								price = js.getDouble("price");
								VIPid = js.getString("id");
								// Redraws the list so each row shows its month count times the new
								// price.
								priceAdapter.notifyDataSetChanged();
							} else {
								getActivity().finish();
							}
						} catch (JSONException e) {
							getActivity().finish();
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (getActivity() == null) {
							return;
						}
						// A network or server error also closes the activity.
						getActivity().finish();
					}
				}, param);
		requestQueue.add(postRequest);
	}

	class PriceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return types.length;
		}

		@Override
		public Object getItem(int position) {
			return types[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_vip_price, null);
				holder.price = (TextView) convertView.findViewById(R.id.vip_price_price);
				holder.type = (TextView) convertView.findViewById(R.id.vip_price_type);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.vip_price_select);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.type.setText(types[position] + "个月");
			// Row price is months times the per-month price; for example, 12 months at 30.0 shows
			// 360.0 after the RMB sign.
			holder.price.setText(getResources().getString(R.string.RMB) + types[position] * price);

			if (position == selectedPosition) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}

			return convertView;
		}

		class ViewHolder {
			TextView type, price;
			CheckBox checkBox;
		}

	}

	@Override
	public void onResume() {
		new RecoveryValues(getActivity());
		super.onResume();
	}

}
