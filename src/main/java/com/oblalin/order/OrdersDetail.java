/*
 * Displays the fields of the order held in Values.userOrderModel and lets the user ask for a
 * refund. onCreate builds a RecoveryValues; onCreateView inflates the layout, and findViews looks
 * up every field before initViews fills them and wires the refund button. The button is enabled
 * only when the order state is 0. A tap opens a confirmation dialog whose "yes" button starts the
 * Refund task. Refund posts the order id with state "1" to the order-update URL in the background
 * and reports the JSON "success" flag in a toast.
 */
package com.oblalin.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.smartown.oblalin.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersDetail extends ParentFragment {

    // 控件
    private TextView orders_number; // 订单号
    private TextView orders_account; // 用户账号
    private TextView orders_goodsname; // 商品名称
    private TextView orders_amount; // 商品数量
    private TextView orders_money; // 商品金额
    private TextView orders_time; // 创建时间
    private TextView orders_state; // 订单状态
    private TextView orders_contact; // 收货人
    private TextView orders_phone; // 电话
    private TextView orders_address; // 收货地址

    private Button refund_bt; // 退款申请按钮

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orders_detail, null);
        findViews(view);
        return view;
    }

    private void init() {
        new RecoveryValues(getActivity());
    }

    private void findViews(View view) {
        orders_number = (TextView) view.findViewById(R.id.orders_detail_number);
        orders_account = (TextView) view.findViewById(R.id.orders_detail_account);
        orders_goodsname = (TextView) view.findViewById(R.id.orders_detail_goodsname);
        orders_amount = (TextView) view.findViewById(R.id.orders_detail_amount);
        orders_money = (TextView) view.findViewById(R.id.orders_detail_money);
        orders_time = (TextView) view.findViewById(R.id.orders_detail_time);
        orders_state = (TextView) view.findViewById(R.id.orders_detail_state);
        orders_contact = (TextView) view.findViewById(R.id.orders_detail_contact);
        orders_phone = (TextView) view.findViewById(R.id.orders_detail_phone);
        orders_address = (TextView) view.findViewById(R.id.orders_detail_address);

        refund_bt = (Button) view.findViewById(R.id.orders_detail_refund);

        initViews();
    }

    private void initViews() {

        // Every value is read from Values.userOrderModel, so that object must be set before this
        // view is created.
        orders_number.setText(Values.userOrderModel.getOrderNumber());
        orders_account.setText(Values.userOrderModel.getUserAccount());
        orders_goodsname.setText(Values.userOrderModel.getGoodName());
        // An amount of three shows as "×3"; the money is the RMB string followed by the value
        // exactly as returned.
        orders_amount.setText("×" + Values.userOrderModel.getGoodAmount());
        orders_money.setText(getResources().getString(R.string.RMB) + Values.userOrderModel.getOrderMoney());
        orders_time.setText(Values.userOrderModel.getOrderTime());
        orders_state.setText(Values.userOrderModel.getOrderStateString());
        orders_contact.setText(Values.userOrderModel.getOrderContact());
        orders_phone.setText(Values.userOrderModel.getOrderPhone());
        orders_address.setText(Values.userOrderModel.getOrderAddress());

        // Only state 0 gets an enabled button with the red-teal background; any other state leaves
        // the button disabled with its layout background.
        if (Values.userOrderModel.getOrderState() == 0) {
            refund_bt.setEnabled(true);
            refund_bt.setBackgroundResource(R.drawable.button_red_teal);
        } else {
            refund_bt.setEnabled(false);
        }

        // 退款申请
        refund_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The negative button, labelled "yes", runs the refund; the neutral "no" button
                // has no listener and only closes the dialog.
                new AlertDialog.Builder(getActivity()).setTitle("是否确定退款？")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNegativeButton("是",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        new Refund().execute();
                                    }
                                }).setNeutralButton("否", null).show();
            }
        });
    }

    @Override
    public void onResume() {
        // RecoveryValues is rebuilt on every resume, before the superclass handler runs.
        new RecoveryValues(getActivity());
        super.onResume();
    }


    // 退款申请后台任务
    class Refund extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // pagenum is an inherited counter; the loading indicator is shown only when this
            // increment brings it to 1, so later refunds in the same fragment run without it,
            // while hideLoading still runs after each one.
            pagenum++;
            if (pagenum == 1) {
                showLoading();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // The request carries two form fields: the order id and the state value "1".
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("id",
                    Values.userOrderModel.getOrderId()));
            nameValuePairs.add(new BasicNameValuePair("state", "1"));
            // Runs on the background thread; the returned string, which may be empty, is handed to
            // onPostExecute.
            String result = netUtil
                    .requestData(
                            Constants.URL_ORDER_UPDATE,
                            nameValuePairs);
            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            // Loading is hidden before the detach check, so it is cleared even when the fragment
            // has left its activity; the early return skips the toasts, which need a context.
            hideLoading();
            if (getActivity() == null) {
                return;
            }
            // An empty response shows the fetch-failed toast. A body that is not JSON or lacks
            // "success" throws JSONException, which is only printed as a stack trace, with no
            // toast.
            if (result.length() > 0) {
                try {
                    JSONObject jsonResult = new JSONObject(result);
                    boolean success = jsonResult.getBoolean("success");
                    // A true flag shows the refund-submitted toast; false shows the refund-failed
                    // one.
                    if (success == true) {
                        Toast.makeText(getActivity(), "退款申请成功，请耐心等候退款！",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "退款申请失败！",
                                Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getActivity(), "数据获取失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
