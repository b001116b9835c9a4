/*
 * Shows the checkout screen for the order in Values.orderModel and runs its payment. On create it
 * sums price times count over the order's products and builds a one-entry list of payment
 * channels; the views then show the contact details, the total and both lists. Tapping a channel
 * starts PaymentTask, which posts a JSON charge request and passes the reply to a payment activity
 * in this app's package. onActivityResult reads that activity's "pay_result" and, on success,
 * removes cart entries with DeleteCar and records the order with AddOrder. AddOrder uses the
 * orderNumber and chargeId that PaymentTask took from the charge reply.
 */
package com.oblalin.order;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.oblalin.user.UserModel;
import com.oblalin.view.InnerListView;
import com.google.gson.Gson;
import com.smartown.oblalin.R;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayOrder extends ParentFragment {

	/**
	 * Request code that lets onActivityResult pick out the answer from the payment activity
	 * started in PaymentTask.onPostExecute.
	 */
	private static final int REQUEST_CODE_PAYMENT = 1;

	/**
	 * Channel codes sent as the charge request's channel field; initPayment puts only
	 * CHANNEL_ALIPAY into the list.
	 */
	private static final String CHANNEL_ALIPAY = "alipay";
	private static final String CHANNEL_UPMP = "upmp";
	private static final String CHANNEL_BFB = "bfb";
	private static final String CHANNEL_WECHAT = "wx";

	LayoutInflater inflater;

	OrderModel orderModel;

	List<OrderProductModel> orderProductModels;
	List<PaymentModel> paymentModels;

	PayAdapter payAdapter;
	ProductAdapter productAdapter;

	InnerListView productList;
	InnerListView paymentList;

	TextView userNameText;
	TextView userPhoneText;
	TextView userAddressText;
	TextView totalPriceText;

	/**
	 * Sum of price times count over the order's products, in currency units; countPrice adds onto
	 * it, so it relies on starting at 0 and being counted once per onCreate.
	 */
	double totalPrice = 0;

	/**
	 * Both are filled from the charge reply in PaymentTask.onPostExecute and sent by AddOrder;
	 * each stays empty if the reply lacks "orderNo" or "id".
	 */
	String orderNumber = "";
	String chargeId = "";

	// the payment click handler, put back after a failed payment so the user can pay again
	AdapterView.OnItemClickListener paymentClickListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_pay_order, null);
		findViews(view);
		return view;
	}

	/**
	 * Runs in onCreate before any view exists, so the adapters are built here and bound later in
	 * initViews; Values.orderModel must already be set, or getOrderProductModels is called on
	 * null.
	 */
	private void init() {
		new RecoveryValues(getActivity());
		orderModel = Values.orderModel;
		orderProductModels = orderModel.getOrderProductModels();
		productAdapter = new ProductAdapter();
		countPrice();
		initPayment();
	}

	private void initPayment() {
		paymentModels = new ArrayList<PaymentModel>();
		paymentModels.add(new PaymentModel(R.drawable.alipay, "支付宝", CHANNEL_ALIPAY));
		payAdapter = new PayAdapter();
	}

	/**
	 * Example: products at 2.5 times 3 and 10 times 1 give 7.5 + 10 = 17.5, which initViews shows
	 * as the RMB string followed by "17.50".
	 */
	private void countPrice() {
		for (int index = 0; index < orderProductModels.size(); index++) {
			totalPrice = totalPrice + orderProductModels.get(index).getOrderGoodPrice() * orderProductModels.get(index).getOrderBuyCount();
		}
	}

	private void findViews(View view) {
		userNameText = (TextView) view.findViewById(R.id.pay_order_name);
		userPhoneText = (TextView) view.findViewById(R.id.pay_order_phone);
		userAddressText = (TextView) view.findViewById(R.id.pay_order_address);
		totalPriceText = (TextView) view.findViewById(R.id.pay_order_totalprice);
		productList = (InnerListView) view.findViewById(R.id.pay_order_product);
		paymentList = (InnerListView) view.findViewById(R.id.pay_order_payment);
		initViews();
	}

	/**
	 * Needs totalPrice already counted, which holds because onCreate runs before onCreateView.
	 */
	private void initViews() {
		userNameText.setText(orderModel.getUserName());
		userPhoneText.setText(orderModel.getUserPhone());
		userAddressText.setText(orderModel.getUserAddress());
		totalPriceText.setText(getResources().getString(R.string.RMB) + String.format("%.2f", totalPrice));
		productList.setAdapter(productAdapter);
		paymentList.setAdapter(payAdapter);
		// The tapped position picks the channel from paymentModels. Math.round is needed before
		// the int cast: 19.99 * 100 is 1998.9999999999998 as a double, which a bare cast would cut
		// to 1998 instead of 1999.
		paymentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// amount is sent in cents
				new PaymentTask().execute(new PaymentRequest(paymentModels.get(position).getChannel(),
						(int) Math.round(totalPrice * 100), "逗芽精品", "逗芽精品"));
			}
		});
	}

	/**
	 * Posts the charge request off the main thread; onPreExecute and onPostExecute run on the main
	 * thread around it, so only they touch the list, the dialogs and the shared fields.
	 */
	class PaymentTask extends AsyncTask<PaymentRequest, Void, String> {

		@Override
		protected void onPreExecute() {
			showLoadingUncancelable();
			// ignore further clicks while the payment is in progress
			paymentClickListener = paymentList.getOnItemClickListener();
			// The current listener is saved first so that the failure paths here and in
			// onActivityResult can put it back.
			paymentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				}
			});
		}

		@Override
		protected String doInBackground(PaymentRequest... params) {
			// Only the first request is used; Gson writes the PaymentRequest fields channel,
			// amount, subject and body under their field names.
			PaymentRequest paymentRequest = params[0];
			String json = new Gson().toJson(paymentRequest);
			String charge = null;
			try {
				// Any exception, including an IOException from postJson, leaves charge null, and
				// onPostExecute treats null as a failed payment.
				charge = postJson(Constants.URL_ORDER_CHARGEID, json);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return charge;
		}

		@Override
		protected void onPostExecute(String result) {
			// Null comes only from an exception in doInBackground; the click handler is restored
			// so the user can pick a channel again.
			if (result == null) {
				hideLoading();
				Toast.makeText(getActivity(), "付款失败", Toast.LENGTH_SHORT).show();
				paymentList.setOnItemClickListener(paymentClickListener);
				return;
			}
			Log.d("charge", result);
			hideLoading();
			// A reply that is not JSON only logs the exception; the payment activity below is
			// still launched with the raw reply.
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.has("orderNo")) {
					orderNumber = jsonObject.getString("orderNo");
				}
				if (jsonObject.has("id")) {
					chargeId = jsonObject.getString("id");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The whole reply text goes under the charge extra to an activity named by this app's
			// package plus ".wxapi.WXPayEntryActivity"; its answer comes back to onActivityResult
			// with REQUEST_CODE_PAYMENT.
			Intent intent = new Intent();
			String packageName = getActivity().getPackageName();
			ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
			intent.setComponent(componentName);
			intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", result);
			startActivityForResult(intent, REQUEST_CODE_PAYMENT);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with a "pay_result" extra is acted on; any other result code or result
		// string does nothing here.
		if (requestCode == REQUEST_CODE_PAYMENT) {
			if (resultCode == Activity.RESULT_OK) {
				String result = data.getExtras().getString("pay_result");
				if (result.equalsIgnoreCase("success")) {
					Toast.makeText(getActivity(), "付款成功", Toast.LENGTH_SHORT).show();
					// Cart entries are deleted only when Values.carIds holds any; DeleteCar and
					// AddOrder then run as separate tasks.
					if (Values.carIds != null && Values.carIds.size() > 0) {
						new DeleteCar().execute(Values.carIds);
					}
					new AddOrder().execute();
				} else if (result.equalsIgnoreCase("fail")) {
					Toast.makeText(getActivity(), "付款失败", Toast.LENGTH_SHORT).show();
					paymentList.setOnItemClickListener(paymentClickListener);
				} else if (result.equalsIgnoreCase("cancel")) {
					// Both "cancel" and "invalid" close the hosting activity.
					getActivity().finish();
				} else if (result.equalsIgnoreCase("invalid")) {
					getActivity().finish();
				}
			}
		}
	}

	/**
	 * Blocking network call, so it may only run off the main thread, as in
	 * PaymentTask.doInBackground; the body text is returned whatever the HTTP status.
	 */
	private static String postJson(String url, String json) throws IOException {
		MediaType JSON = MediaType.parse("application/json; charset=utf-8");
		RequestBody body = RequestBody.create(JSON, json);
		Request request = new Request.Builder().url(url).post(body).build();
		OkHttpClient client = new OkHttpClient();
		Response response = client.newCall(request).execute();
		return response.body().string();
	}

	/**
	 * Records the paid order on the server; it reads orderNumber and chargeId set by PaymentTask,
	 * so it is only started after a charge reply and a successful payment result.
	 */
	class AddOrder extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			showLoadingUncancelable();
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("mobileuser", UserModel.getInstance().getUserId()));
			nameValuePairs.add(new BasicNameValuePair("contact", orderModel.getUserName()));
			nameValuePairs.add(new BasicNameValuePair("contactaddress", orderModel.getUserAddress()));
			nameValuePairs.add(new BasicNameValuePair("contactphone", orderModel.getUserPhone()));
			nameValuePairs.add(new BasicNameValuePair("ordernumber", orderNumber));
			nameValuePairs.add(new BasicNameValuePair("chargeid", chargeId));
			JSONArray jsonArray = new JSONArray();
			// Each product becomes one entry holding its id, money as price times count with two
			// decimals, and the count as a string; for example price 2.5 and count 3 give "7.50"
			// and "3".
			for (int index = 0; index < orderProductModels.size(); index++) {
				try {
					JSONObject object = new JSONObject();
					object.put("good", orderProductModels.get(index).getOrderGoodId());
					object.put("money", String.format("%.2f", orderProductModels.get(index).getOrderGoodPrice() * orderProductModels.get(index).getOrderBuyCount()));
					object.put("amount", orderProductModels.get(index).getOrderBuyCount() + "");
					jsonArray.put(object);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			System.out.println(jsonArray.toString());
			nameValuePairs.add(new BasicNameValuePair("goods", jsonArray.toString()));
			return netUtil.requestData(Constants.URL_ORDER_ADD, nameValuePairs);
		}

		@Override
		protected void onPostExecute(String result) {
			hideLoading();
			System.out.println(result);
			// The fragment may be detached by the time the request ends, so the activity is
			// checked before any Toast is shown.
			if (getActivity() == null) {
				return;
			}
			if (result.length() > 0) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// Success is silent; only a false "success" shows the server's "msg".
					if (!jsonObject.getBoolean("success")) {
						Toast.makeText(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(getActivity(), "数据获取失败", Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Removes the given cart entries on the server after a successful payment.
	 */
	class DeleteCar extends AsyncTask<List<String>, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(List<String>... params) {
			List<String> deleteIds = params[0];
			String ids = "";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			String url;
			// Several ids are joined with commas and sent as "ids" to the plural URL, so ["7",
			// "9"] becomes "7,9"; a single id is sent as "id" to URL_SHOPPING_CAR_DELETE.
			if (deleteIds.size() != 1) {
				for (int index = 0; index < deleteIds.size(); index++) {
					if (index > 0) {
						ids = ids + ",";
					}
					ids = ids + deleteIds.get(index);
				}
				nameValuePairs.add(new BasicNameValuePair("ids", ids));
				url = Constants.URL_SHOPPING_CAR_DELETES;
			} else {
				ids = deleteIds.get(0);
				nameValuePairs.add(new BasicNameValuePair("id", ids));
				url = Constants.URL_SHOPPING_CAR_DELETE;
			}

			return netUtil.requestData(url, nameValuePairs);
		}

		@Override
		protected void onPostExecute(String result) {
			hideLoading();
			if (result.length() > 0) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					jsonObject.getBoolean("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * One row of the payment list: the icon resource, the label shown, and the channel code sent
	 * in the charge request.
	 */
	class PaymentModel {

		String channel;
		int imageResId;
		String paymentName;

		public PaymentModel(int imageResId, String paymentName, String channel) {
			this.channel = channel;
			this.imageResId = imageResId;
			this.paymentName = paymentName;
		}

		public String getChannel() {
			return channel;
		}

		public int getImageResId() {
			return imageResId;
		}

		public String getPaymentName() {
			return paymentName;
		}

	}

	/**
	 * Serialised by Gson as the charge request body; amount is in cents, as computed in the click
	 * handler.
	 */
	class PaymentRequest {

		String channel;
		int amount;
		String subject;
		String body;

		public PaymentRequest(String channel, int amount, String subject, String body) {
			this.channel = channel;
			this.amount = amount;
			this.subject = subject;
			this.body = body;
		}
	}

	/**
	 * Rows are recycled: a row is inflated only when convertView is null, and its holder is kept
	 * in the tag so later bindings skip findViewById.
	 */
	class PayAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return paymentModels.size();
		}

		@Override
		public Object getItem(int position) {
			return paymentModels.get(position);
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
				convertView = inflater.inflate(R.layout.list_pay, null);
				viewHolder.type = (TextView) convertView.findViewById(R.id.list_pay_name);
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.list_pay_image);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			PaymentModel paymentModel = paymentModels.get(position);
			viewHolder.imageView.setImageResource(paymentModel.getImageResId());
			viewHolder.type.setText(paymentModel.getPaymentName());
			return convertView;
		}

		class ViewHolder {

			ImageView imageView;
			TextView type;

		}
	}

	class ProductAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return orderProductModels.size();
		}

		@Override
		public Object getItem(int position) {
			return orderProductModels.get(position);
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
				convertView = inflater.inflate(R.layout.list_order_product, null);
				viewHolder.count = (TextView) convertView.findViewById(R.id.list_product_count);
				viewHolder.image = (ImageView) convertView.findViewById(R.id.list_product_img);
				viewHolder.name = (TextView) convertView.findViewById(R.id.list_product_name);
				viewHolder.price = (TextView) convertView.findViewById(R.id.list_product_price);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			OrderProductModel orderProductModel = orderProductModels.get(position);
			viewHolder.name.setText(orderProductModel.getOrderGoodName());
			viewHolder.count.setText("×" + orderProductModel.getOrderBuyCount());
			// The unit price is appended as Java's default double text, not the two-decimal form
			// used for the total.
			viewHolder.price.setText(getResources().getString(R.string.RMB) + orderProductModel.getOrderGoodPrice());
			imageLoader.displayImage(orderProductModel.getOrderGoodImage(), viewHolder.image, options, displayListener);
			return convertView;
		}

		class ViewHolder {

			TextView count;
			ImageView image;
			TextView name;
			TextView price;

		}
	}

	/**
	 * RecoveryValues runs again each time the screen resumes, before the superclass's onResume.
	 */
	@Override
	public void onResume() {
		new RecoveryValues(getActivity());
		super.onResume();
	}

}
