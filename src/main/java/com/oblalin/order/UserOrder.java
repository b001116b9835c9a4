/*
 * Shows the orders of the account from UserModel as a paged list, newest first, loaded by GetOrder
 * using the pagenum counter and pagesize. Creation loads page 1; pulling down clears the list and
 * starts again at page 1, and pulling up fetches the next page. A page shorter than pagesize
 * leaves only pull-down enabled. Tapping a row stores that order in Values and in preferences,
 * then opens the detail screen.
 */
package com.oblalin.order;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.oblalin.user.UserModel;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.smartown.oblalin.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserOrder extends ParentFragment {

	LayoutInflater inflater;

	List<UserOrderModel> userOrderModels;

	OrderAdapter orderAdapter;

	PullToRefreshListView orderList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		new GetOrder().execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_user_order, null);
		findViews(view);
		return view;
	}

	private void init() {
		new RecoveryValues(getActivity());
		userOrderModels = new ArrayList<UserOrderModel>();
		orderAdapter = new OrderAdapter();
	}

	private void findViews(View view) {
		orderList = (PullToRefreshListView) view.findViewById(R.id.order_list);
		initViews();
	}

	private void initViews() {
		orderList.setMode(PullToRefreshBase.Mode.BOTH);
		orderList.setAdapter(orderAdapter);
		orderList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Reset to 0 because GetOrder.onPreExecute adds one before requesting, so this
				// request asks for page 1; the mode goes back to BOTH in case an earlier short
				// page had turned off pull-up.
				pagenum = 0;
				orderList.setMode(PullToRefreshBase.Mode.BOTH);
				userOrderModels.clear();
				orderAdapter.notifyDataSetChanged();
				new GetOrder().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetOrder().execute();
			}
		});
	}

	/**
	 * pagenum is raised in onPreExecute, on the main thread, before doInBackground reads it; a
	 * failure lowers it again, so the counter stays on the last page that loaded.
	 */
	class GetOrder extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pagenum = pagenum + 1;
			// Only the first page shows the loading dialog; later pages show just the pull
			// indicator.
			if (pagenum == 1) {
				showLoading();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// After a fresh load the next pull-up sends page 2 with rows set to pagesize, sorted
			// by ordertime descending.
			nameValuePairs.add(new BasicNameValuePair("page", pagenum + ""));
			nameValuePairs.add(new BasicNameValuePair("rows", pagesize + ""));
			nameValuePairs.add(new BasicNameValuePair("account", UserModel.getInstance().getUserAccount()));
			nameValuePairs.add(new BasicNameValuePair("sort", "ordertime"));
			nameValuePairs.add(new BasicNameValuePair("order", "desc"));
			return netUtil.requestData(Constants.URL_ORDER, nameValuePairs);
		}

		@Override
		protected void onPostExecute(String result) {
			hideLoading();
			orderList.onRefreshComplete();
			if (result.length() > 0) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					JSONArray jsonArray = jsonObject.getJSONArray("rows");
					// An empty page switches to pull-down only whether or not rows are already
					// shown.
					if (jsonArray.length() > 0) {
						for (int index = 0; index < jsonArray.length(); index++) {
							userOrderModels.add(new UserOrderModel(jsonArray.getJSONObject(index)));
						}
						// a short page means there is nothing more to load
						if (jsonArray.length() < pagesize) {
							// For example, with a pagesize of 10 and 7 rows returned, pull-up is
							// turned off.
							orderList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}
						orderAdapter.notifyDataSetChanged();
					} else {
						if (userOrderModels.size() > 0) {
							orderList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						} else {
							orderList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}
					}
				} catch (JSONException e) {
					// A reply that is not JSON or has no "rows" array is treated like a failed
					// request.
					pagenum = pagenum - 1;
					e.printStackTrace();
				}
			} else {
				// the request failed: the next pull asks for the same page again
				pagenum = pagenum - 1;
			}
		}
	}

	/**
	 * Rows are recycled through the ViewHolder kept in each row's tag, as in the adapters of the
	 * payment screen.
	 */
	class OrderAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return userOrderModels.size();
		}

		@Override
		public Object getItem(int position) {
			return userOrderModels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_order, null);
				viewHolder.goodAmount = (TextView) convertView.findViewById(R.id.list_order_good_amount);
				viewHolder.goodName = (TextView) convertView.findViewById(R.id.list_order_good_name);
				viewHolder.orderDate = (TextView) convertView.findViewById(R.id.list_order_date);
				viewHolder.orderMoney = (TextView) convertView.findViewById(R.id.list_order_money);
				viewHolder.orderNumberText = (TextView) convertView.findViewById(R.id.list_order_number);
				viewHolder.orderStateText = (TextView) convertView.findViewById(R.id.list_order_state);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final UserOrderModel userOrderModel = userOrderModels.get(position);
			viewHolder.goodAmount.setText("×" + userOrderModel.getGoodAmount());
			viewHolder.goodName.setText(userOrderModel.getGoodName());
			viewHolder.orderDate.setText(userOrderModel.getOrderTime());
			viewHolder.orderMoney.setText(getResources().getString(R.string.RMB) + userOrderModel.getOrderMoney());
			viewHolder.orderNumberText.setText(userOrderModel.getOrderNumber());
			viewHolder.orderStateText.setText(userOrderModel.getOrderStateString());
			// A new listener is set on every bind, so a recycled row opens the order now shown at
			// its position.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Values.userOrderModel = userOrderModel;
					// commit() writes synchronously, so the order's JSON is stored before jump
					// opens the detail screen.
					valuesPreferences.edit().putString("userOrderModel", userOrderModel.getJsonObject().toString()).commit();
					jump(OrdersDetail.class.getName(), "订单详情");
				}
			});
			return convertView;
		}

		class ViewHolder {

			TextView goodAmount;
			TextView goodName;
			TextView orderDate;
			TextView orderMoney;
			TextView orderNumberText;
			TextView orderStateText;
		}
	}

	/**
	 * RecoveryValues runs again on each resume, before the superclass's onResume.
	 */
	@Override
	public void onResume() {
		new RecoveryValues(getActivity());
		super.onResume();
	}

}
