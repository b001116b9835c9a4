/*
 * Shows a membership payment screen, gets a payment charge from the server, hands it to a payment
 * activity, and after a successful payment records the order and then creates or renews the
 * membership. Shared state lives in the static Values.payInfo (month count, price, ids and the
 * "uorc" mode) and in the fields orderNumber and chargeId, which PaymentTask fills and AddOrder
 * reads. Control runs as a chain: a list tap starts PaymentTask, its result launches the payment
 * activity, onActivityResult starts AddOrder on success, and AddOrder's onPostExecute starts
 * CreatVip or UpdateVip. Each network step runs in doInBackground, and UI changes happen only in
 * onPreExecute or onPostExecute.
 */
package com.oblalin.discover;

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
import com.oblalin.order.OrderModel;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inner task classes read and write this fragment's fields directly, so their results depend on
 * init having run first.
 */
public class Pay extends ParentFragment {

	private static final String CHANNEL_ALIPAY = "alipay";
	private static final String CHANNEL_BFB = "bfb";
	private static final String CHANNEL_UPMP = "upmp";
	private static final String CHANNEL_WECHAT = "wx";
	/**
	 * Ties the activity launched in PaymentTask.onPostExecute to the check at the top of
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_PAYMENT = 1;// ping++

	/**
	 * Kept from onCreateView so PayAdapter.getView can inflate rows.
	 */
	LayoutInflater inflater;

	PayAdapter payAdapter;

	/**
	 * Price in yuan from payInfo; it is multiplied by 100 for the charge request and sent as text
	 * in the order's money field.
	 */
	double totalPrice = 0;
	/**
	 * Filled from the charge response's orderNo and id; if those keys are missing they keep their
	 * previous values, and AddOrder sends whatever they hold.
	 */
	String orderNumber = "";
	String chargeId = "";
	OrderModel orderModel;

	// view
	InnerListView paymentList;
	InnerListView productList;
	TextView totalPriceText, vipdetailText;
	// model
	List<PaymentModel> paymentModels;
	// 支付点击事件，付款失败后恢复以便重新支付
	AdapterView.OnItemClickListener paymentClickListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init runs in onCreate, before onCreateView, so payAdapter and totalPrice already exist
		// when findViews wires up the views.
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_pay, null);
		findViews(view);
		return view;

	}

	// 初始化
	private void init() {
		// 恢复全局变量
		new RecoveryValues(getActivity());
		orderModel = Values.orderModel;

		initPayment();
		// Double.parseDouble turns "12.5" into 12.5; a value that is not numeric throws here and
		// stops onCreate.
		totalPrice = Double.parseDouble(Values.payInfo.getAsString("totalPrice"));

	}

	// 支付方式初始化
	private void initPayment() {
		paymentModels = new ArrayList<PaymentModel>();
		// Only one channel is listed, so the list has a single row at position 0.
		paymentModels.add(new PaymentModel(R.drawable.alipay, "支付宝", CHANNEL_ALIPAY));

		// The adapter reads paymentModels on every call, so the list has to be filled before the
		// adapter is attached.
		payAdapter = new PayAdapter();
	}

	private void findViews(View view) {
		paymentList = (InnerListView) view.findViewById(R.id.pay_type);
		totalPriceText = (TextView) view.findViewById(R.id.pay_total);
		vipdetailText = (TextView) view.findViewById(R.id.pay_detail);
		initViews();
	}

	// 列表初始化
	private void initViews() {
		vipdetailText.setText("您申请了" + Values.payInfo.getAsString("month") + "个月会员，总共应付：");
		totalPriceText.setText(getResources().getString(R.string.RMB) + totalPrice);
		paymentList.setAdapter(payAdapter);
		paymentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// arg2 is the tapped row position, which equals the index into paymentModels
				// because the adapter maps positions directly. The amount is in cents: a
				// totalPrice of 12.5 becomes 1250, and the int cast drops any remaining fraction.
				new PaymentTask().execute(new PaymentRequest(paymentModels.get(arg2).getChannel(), (int) (totalPrice * 100), "会员", "会员"));
			}
		});
	}

	// 支付结束回调
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results that carry REQUEST_CODE_PAYMENT and RESULT_OK are read; the pay_result
		// extra is read only on that path.
		if (requestCode == REQUEST_CODE_PAYMENT) {
			if (resultCode == Activity.RESULT_OK) {
				String result = data.getExtras().getString("pay_result");
				/* 处理返回值
				 * "success" - 支付成功 
				 * "fail"    - 支付失败
				 * "cancel"  - 取消支付
				 * "invalid" - 支付插件未安装
				 */
				if (result.equalsIgnoreCase("success")) {
					// A successful payment moves on to recording the order, and the membership
					// step follows from AddOrder.
					Toast.makeText(getActivity(), "付款成功", Toast.LENGTH_SHORT).show();
					// 向服务器提交订单
					new AddOrder().execute();
				} else if (result.equalsIgnoreCase("fail")) {
					Toast.makeText(getActivity(), "付款失败", Toast.LENGTH_SHORT).show();
					// Restores the listener saved in PaymentTask.onPreExecute so the user can tap
					// a channel and pay again.
					paymentList.setOnItemClickListener(paymentClickListener);
				} else if (result.equalsIgnoreCase("cancel")) {
					getActivity().finish();// 取消支付
				} else if (result.equalsIgnoreCase("invalid")) {
					getActivity().finish();// 支付插件未安装
				}
			}
		}
	}

	/*****************************
	 * 支付相关
	 *************/
	// ping++创建支付单
	class PaymentRequest {
		/**
		 * Gson serializes these fields under their own names, which gives the JSON body posted to
		 * the charge endpoint.
		 */
		String channel;
		String body;
		String subject;
		int amount;

		public PaymentRequest(String channel, int amount, String subject, String body) {
			this.channel = channel;
			this.amount = amount;
			this.subject = subject;
			this.body = body;
		}
	}

	/**
	 * Posts the request on a background thread and returns the raw response body, or null when the
	 * post throws.
	 */
	class PaymentTask extends AsyncTask<PaymentRequest, Void, String> {

		@Override
		protected void onPreExecute() {
			// 取消重复请求
			paymentClickListener = paymentList.getOnItemClickListener();
			// A no-op listener swallows taps until the result comes back, while
			// paymentClickListener keeps the real one for restoring.
			paymentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				}
			});

		}

		@Override
		protected String doInBackground(PaymentRequest... pr) {
			// Only the first request passed to execute is used.
			PaymentRequest paymentRequest = pr[0];
			String data = null;
			String json = new Gson().toJson(paymentRequest);
			try {
				data = postJson(Constants.URL_ORDER_CHARGEID, json);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return data;
		}

		@Override
		protected void onPostExecute(String data) {
			// The fragment may be detached by the time the request returns; without this check,
			// the getActivity() calls below would get null.
			if (getActivity() == null) {
				return;
			}
			if (data == null) {
				Toast.makeText(getActivity(), "付款失败", Toast.LENGTH_SHORT).show();
				// A failed post restores the saved listener, so the user can retry.
				paymentList.setOnItemClickListener(paymentClickListener);
				return;
			}
			Log.d("charge", data);
			// Parse failures are only logged; the charge is still handed to the payment activity
			// either way.
			try {
				JSONObject dataJson = new JSONObject(data);
				if (dataJson.has("orderNo"))
					orderNumber = dataJson.getString("orderNo");
				if (dataJson.has("id"))
					chargeId = dataJson.getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent();
			String packageName = getActivity().getPackageName();
			// The target activity is found by its class name inside this app's own package.
			ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
			intent.setComponent(componentName);
			// 将支付单交给 ping++ 支付页面
			intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", data);
			// Starting the activity from the fragment sends its result back to this fragment's
			// onActivityResult.
			startActivityForResult(intent, REQUEST_CODE_PAYMENT);

		}
	}

	/**
	 * Blocks until the response arrives, so it must run off the main thread. The body is returned
	 * whatever the HTTP status, and network errors surface as IOException.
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
	 * Records the paid order with the user's contact details, the charge ids and a one-item goods
	 * list, then picks the membership task to run.
	 */
	class AddOrder extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			String urlString = Constants.URL_ORDER_ADD;
			List<NameValuePair> values = new ArrayList<>();
			values.add(new BasicNameValuePair("mobileuser", UserModel.getInstance().getUserId()));
			values.add(new BasicNameValuePair("contact", UserModel.getInstance().getUserName()));
			values.add(new BasicNameValuePair("contactaddress", new StringBuilder().append(UserModel.getInstance().getUserSchool()).toString()));
			values.add(new BasicNameValuePair("contactphone", UserModel.getInstance().getUserAccount()));
			JSONArray goods = new JSONArray();
			try {
				JSONObject good = new JSONObject();
				// goods is a JSON array with one item: the payInfo id, the total price as text
				// (12.5 becomes "12.5") and a quantity of "1".
				good.put("good", Values.payInfo.getAsString("id"));
				good.put("money", new StringBuilder().append(totalPrice).toString());
				good.put("amount", "1");
				goods.put(good);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String good = goods.toString();
			values.add(new BasicNameValuePair("goods", good));
			values.add(new BasicNameValuePair("ordernumber", orderNumber));
			values.add(new BasicNameValuePair("chargeid", chargeId));
			// The order state is sent as the fixed value "4".
			values.add(new BasicNameValuePair("state", "4"));
			String result = netUtil.requestData(urlString, values);
			System.out.println(result);
			// Returns true whatever requestData returned, so onPostExecute always goes on to the
			// membership step.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result == true){
				// uorc picks the follow-up: "creatvip" runs CreatVip, "updatevip" runs UpdateVip,
				// and any other value ends the chain here.
				if(Values.payInfo.getAsString("uorc").equals("creatvip")){
					new CreatVip().execute();
				}
				if(Values.payInfo.getAsString("uorc").equals("updatevip")){
					new UpdateVip().execute();
				}
			}
		}

	}

	/**
	 * Works out how many days the purchased months cover and sends that count with the user id to
	 * the create endpoint.
	 */
	class CreatVip extends AsyncTask<Void, Void, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> values = new ArrayList<>();
			//当前时间
			String now_year = new SimpleDateFormat("yyyy").format(new Date()); 
			String now_month = new SimpleDateFormat("MM").format(new Date()); 
			String now_day = new SimpleDateFormat("dd").format(new Date()); 

			// Fallback of 30 days, kept if the computed end date fails to parse.
			int daynumber = 30;
			//会员到期时间
			String end_year = now_year;
			String end_month = now_month;
			String end_day = now_day;
			// The end month is the current month plus the purchased months, carried once into the
			// next year: month 11 plus 3 gives 14, which is over 12, so the end is month 2 of the
			// next year.
			if(((int)Long.parseLong(Values.payInfo.getAsString("month")) + Integer.parseInt(now_month))>12){
				end_year = Integer.toString(Integer.parseInt(now_year)+1);
				end_month = Integer.toString(((int)Long.parseLong(Values.payInfo.getAsString("month"))+Integer.parseInt(now_month)-12));
			}
			else{
				end_month = Integer.toString(((int)Long.parseLong(Values.payInfo.getAsString("month"))+Integer.parseInt(now_month)));
			}
			try {
				// The current day of month is kept. SimpleDateFormat parses leniently by default,
				// so an impossible day rolls forward: day 30 of month 2 moves into month 3.
				Date end_date = new SimpleDateFormat("yyyy-MM-dd").parse(new StringBuilder().append(end_year).append("-").append(end_month).append("-").append(end_day).toString());
				Date now_date = new Date();
				// now_date includes the time of day, while end_date is midnight. For example, 31
				// calendar days apart at 10:00 gives about 30.58 days, which getTwoDay truncates
				// to 30.
				daynumber = (int)getTwoDay(now_date, end_date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			values.add(new BasicNameValuePair("daynumber", Integer.toString(daynumber)));
			values.add(new BasicNameValuePair("vipuser", UserModel.getInstance().getUserId()));

			// The server reply is returned unchanged for onPostExecute to interpret.
			String result = netUtil.requestData(Constants.URL_USER_VIP_CREATE, values);
			return result;
		}
		protected void onPostExecute(String result) {
			// An empty reply counts as a failure. A reply that is not JSON is only logged, and no
			// message is shown.
			if(result.length() == 0){
				Toast.makeText(getActivity(), "创建VIP失败", Toast.LENGTH_LONG).show();
			}
			else{
				try {
					JSONObject jsonObject = new JSONObject(result);
					if(jsonObject.has("success")){
						if(jsonObject.getBoolean("success")){
							Toast.makeText(getActivity(), "创建VIP成功", Toast.LENGTH_SHORT).show();
							// Only an explicit "success": true shows the success message and
							// closes the activity.
							getActivity().finish();
						}else{
							Toast.makeText(getActivity(), "创建VIP失败", Toast.LENGTH_LONG).show();
						}
					}
					else{
						Toast.makeText(getActivity(), "创建VIP失败", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Uses the same end-date and day-count calculation as CreatVip, but posts to the update
	 * endpoint with the stored membership fields.
	 */
	class UpdateVip extends AsyncTask<Void, Void, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> values = new ArrayList<>();
			//当前时间
			String now_year = new SimpleDateFormat("yyyy").format(new Date()); 
			String now_month = new SimpleDateFormat("MM").format(new Date()); 
			String now_day = new SimpleDateFormat("dd").format(new Date()); 

			int daynumber = 30;
			//会员到期时间
			String end_year = now_year;
			String end_month = now_month;
			String end_day = now_day;
			if(((int)Long.parseLong(Values.payInfo.getAsString("month")) + Integer.parseInt(now_month))>12){
				end_year = Integer.toString(Integer.parseInt(now_year)+1);
				end_month = Integer.toString(((int)Long.parseLong(Values.payInfo.getAsString("month"))+Integer.parseInt(now_month)-12));
			}
			else{
				end_month = Integer.toString(((int)Long.parseLong(Values.payInfo.getAsString("month"))+Integer.parseInt(now_month)));
			}
			try {
				Date end_date = new SimpleDateFormat("yyyy-MM-dd").parse(new StringBuilder().append(end_year).append("-").append(end_month).append("-").append(end_day).toString());
				Date now_date = new Date();
				daynumber = (int)getTwoDay(now_date, end_date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			values.add(new BasicNameValuePair("daynumber", Integer.toString(daynumber)));
			// id, state and expiretime are passed through from payInfo unchanged; only daynumber
			// is computed here.
			values.add(new BasicNameValuePair("id",Values.payInfo.getAsString("vipid")));
			values.add(new BasicNameValuePair("state",Values.payInfo.getAsString("state")));
			values.add(new BasicNameValuePair("expiretime",Values.payInfo.getAsString("expiretime")));

			String result = netUtil.requestData(Constants.URL_USER_VIP_UPDATE, values);
			return result;
		}
		protected void onPostExecute(String result) {
			// Handles the reply the same way as CreatVip, with renewal messages instead.
			if(result.length() == 0){
				Toast.makeText(getActivity(), "续费VIP失败", Toast.LENGTH_LONG).show();
			}
			else{
				try {
					JSONObject jsonObject = new JSONObject(result);
					if(jsonObject.has("success")){
						if(jsonObject.getBoolean("success")){
							Toast.makeText(getActivity(), "续费VIP成功", Toast.LENGTH_SHORT).show();
							getActivity().finish();
						}else{
							Toast.makeText(getActivity(), "续费VIP失败", Toast.LENGTH_LONG).show();
						}
					}
					else{
						Toast.makeText(getActivity(), "续费VIP失败", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}
	/*****************************
	 * 支付相关
	 *************/
	// 支付方式model
	class PaymentModel {
		/**
		 * One list row: icon resource, display name, and the channel string sent in
		 * PaymentRequest.
		 */
		String channel, paymentName;
		int imageResId;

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

	// 支付方式适配器
	class PayAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Row count follows paymentModels directly, so adding a model adds a row.
			return paymentModels.size();
		}

		@Override
		public Object getItem(int position) {
			return paymentModels.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids match indexes into paymentModels.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A new row is inflated only when there is no view to recycle, and its child views are
			// cached in a ViewHolder tag. Recycled rows reuse the cached views and only rebind the
			// icon and name.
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
	
	//计算两个时间间隔的天数
		public long getTwoDay(Date begin_date,Date end_date)
		{
			// -1 is returned if anything in the try block throws.
			long day = -1;
			try {
				java.text.SimpleDateFormat myFormatter = new java.text.SimpleDateFormat("yyyy-MM-dd");
				String begin = myFormatter.format(java.util.Calendar.getInstance().getTime());
		
				// A null argument falls back to midnight today, obtained by formatting the current
				// time as yyyy-MM-dd and parsing it back.
				if(begin_date==null)
					begin_date = myFormatter.parse(begin);
				if(end_date==null)
					end_date = myFormatter.parse(begin);
				// Dividing by 86,400,000 ms truncates toward zero: 2.9 days gives 2, and an end
				// before the start gives a negative count.
				day =(end_date.getTime() - begin_date.getTime())
						/ (24 * 60 * 60 * 1000);
			} catch (Exception e) {
		
			}
			return day;
		}
		
	@Override
	public void onResume() {
		//恢复全局变量
		new RecoveryValues(getActivity());
		// Globals are restored on every resume as well as in init, so Values.payInfo is set again
		// when the user returns to this screen.
		super.onResume();
	}

}
