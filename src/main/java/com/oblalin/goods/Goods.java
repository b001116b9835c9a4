/*
 * Shows a paged list of goods loaded from the server, with pull down to reload from the start and
 * pull up to fetch the next page. GetGoods raises pagenum before each request and appends the
 * parsed rows to goodsModels; GoodsAdapter reads that same list to draw rows. The first page
 * starts loading in onCreate, before the list view exists. The adapter is created there too, so
 * initViews can attach it. When a page comes back shorter than pagesize, pull up is turned off by
 * switching the list to PULL_FROM_START. Tapping a row saves the chosen model and opens
 * GoodDetail.
 */
package com.oblalin.goods;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.smartown.oblalin.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Goods extends ParentFragment {

	/**
	 * Shared by GetGoods, which appends to it, and GoodsAdapter, which reads it. Pull down
	 * replaces it with a new list, so the adapter must read the field on every call rather than
	 * keep its own reference.
	 */
	List<GoodsModel> goodsModels;

	/**
	 * Kept from onCreateView so that getView can inflate rows.
	 */
	LayoutInflater inflater;
	PullToRefreshListView refreshListView;
	GoodsAdapter goodsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_goods, null);
		findViews(view);
		return view;
	}

	/**
	 * Runs from onCreate, before onCreateView. The adapter must exist here so that initViews can
	 * set it on the list.
	 */
	private void init() {
		new RecoveryValues(getActivity());
		goodsModels = new ArrayList<GoodsModel>();
		goodsAdapter = new GoodsAdapter();
		new GetGoods().execute();
	}

	private void findViews(View view) {
		refreshListView = (PullToRefreshListView) view
				.findViewById(R.id.goods_list);
		initViews();
	}

	private void initViews() {
		refreshListView.setMode(Mode.BOTH);
		refreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Set to 0 because GetGoods.onPreExecute adds 1 before the request, so the
						// reload asks for page 1 and shows the loading view. Setting the mode back
						// to BOTH turns pull up on again after a short page turned it off.
						// Clearing the list and notifying empties the screen before new rows
						// arrive.
						pagenum = 0;
						refreshListView.setMode(Mode.BOTH);
						goodsModels = new ArrayList<GoodsModel>();
						goodsAdapter.notifyDataSetChanged();
						new GetGoods().execute();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// No counter change here, because onPreExecute moves pagenum on to the
						// next page. For example, it goes from 1 to 2 after the first load.
						new GetGoods().execute();
					}
				});
		refreshListView.setAdapter(goodsAdapter);
	}

	@Override
	public void onResume() {
		new RecoveryValues(getActivity());
		super.onResume();
	}

	class GetGoods extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The loading view is shown only for page 1. Later pages rely on the list's own
			// refresh indicator.
			pagenum = pagenum + 1;
			if (pagenum == 1) {
				showLoading();
			}
		}

		@Override
		protected String doInBackground(Void... arg0) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// Asks for page pagenum with pagesize rows, newest first by onsaletime.
			parameters.add(new BasicNameValuePair("page", pagenum + ""));
			parameters.add(new BasicNameValuePair("rows", pagesize + ""));
			parameters.add(new BasicNameValuePair("sort", "onsaletime"));
			parameters.add(new BasicNameValuePair("order", "desc"));
			return netUtil.requestData(Constants.URL_GOODS, parameters);
		}

		@Override
		protected void onPostExecute(String result) {
			// Both indicators stop whatever the outcome, including empty or unparsable responses.
			hideLoading();
			refreshListView.onRefreshComplete();
			// An empty response leaves the list and the pull mode unchanged and steps the page
			// counter back. Loading and the refresh spinner are already stopped above.
			if (result.length() > 0) {
				try {
					JSONArray rows = new JSONObject(result)
							.getJSONArray("rows");
					if (rows.length() > 0) {
						for (int i = 0; i < rows.length(); i++) {
							// Skips any row whose name equals the fixed string and keeps only rows
							// with state 1. A page can therefore add fewer items than it returned.
							if (!rows.getJSONObject(i).optString("name")
									.equals("会员")) {
								if (rows.getJSONObject(i).optInt("state") == 1) {
									goodsModels.add(new GoodsModel(rows
											.getJSONObject(i)));
								}
							}
						}
						goodsAdapter.notifyDataSetChanged();
						// The test uses the raw row count, not the count kept. With a page size of
						// 10, a full page of 10 with 3 rows filtered out adds 7 but leaves pull up
						// on. A page of 6 rows turns pull up off.
						if (rows.length() < pagesize) {
							refreshListView.setMode(Mode.PULL_FROM_START);
						}
					} else {
						// An empty rows array also ends paging. pagenum is not stepped back here.
						if (goodsModels.size() > 0) {
							refreshListView.setMode(Mode.PULL_FROM_START);
						} else {
							refreshListView.setMode(Mode.PULL_FROM_START);
						}

					}
				} catch (JSONException e) {
					// Stepping back means the next pull up asks for the same page again.
					pagenum = pagenum - 1;
					e.printStackTrace();
				}
			} else {
				pagenum = pagenum - 1;
			}
		}
	}

	/**
	 * Each method reads the goodsModels field at call time, so it picks up the new list after a
	 * pull down.
	 */
	class GoodsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return goodsModels.size();
		}

		@Override
		public Object getItem(int position) {
			return goodsModels.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The list position serves as the id, so ids are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are looked up once per inflated row and stored in the tag. Recycled rows reuse
			// the holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_good, null);
				holder.name = (TextView) convertView
						.findViewById(R.id.list_goods_name);
				holder.detail = (TextView) convertView
						.findViewById(R.id.list_goods_detail);
				holder.count = (TextView) convertView
						.findViewById(R.id.list_goods_salecount);
				holder.price = (TextView) convertView
						.findViewById(R.id.list_goods_price);
				holder.image = (ImageView) convertView
						.findViewById(R.id.list_goods_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final GoodsModel goodsModel = goodsModels.get(position);
			// Only the first image URL is shown. The default drawable must be set otherwise, or a
			// recycled row would keep its previous picture.
			if (goodsModel.getImageUrls().size() > 0) {
				imageLoader.displayImage(goodsModel.getImageUrls().get(0),
						holder.image, options, displayListener);
			} else {
				holder.image.setImageResource(R.drawable.default_bg);
			}
			holder.name.setText(goodsModel.getGoodName());
			holder.detail.setText(goodsModel.getGoodDetail());
			holder.count.setText("已售" + goodsModel.getGoodSaleCount() + "件");
			holder.price.setText(getString(R.string.RMB)
					+ goodsModel.getGoodPrice());
			// A new listener is set on every bind, so a recycled row opens the goods item it now
			// shows, captured as the final goodsModel.
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The item is saved both in the static Values and in valuesPreferences. The
					// saved string is the raw row JSON kept by GoodsModel, not the parsed fields.
					Values.goodDetail = goodsModel;
					valuesPreferences.edit()
							.putString("goodsModel",
									goodsModel.getJsonObject().toString())
							.commit();
					jump(GoodDetail.class.getName(), "精品详情");
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView price, detail, name, count;
			ImageView image;
		}

	}

}
