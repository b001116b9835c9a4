/*
 * Collects delivery details for the products in Values.orderProductModels, shows them with a total
 * price, and hands the finished order on to payment. Before any view exists, onCreate builds a
 * RecoveryValues, takes the shared product list, sums the total and creates the adapter.
 * onCreateView then inflates the layout, stores the inflater the adapter needs, and fills the
 * fields. Tapping confirm validates the three text fields, stores the order in Values and as JSON
 * in preferences, opens PayOrder and finishes the host activity.
 */
package com.oblalin.order;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.oblalin.user.UserModel;
import com.oblalin.view.InnerListView;
import com.smartown.oblalin.R;

import java.util.List;

public class ConfirmOrder extends ParentFragment {

    /**
     * Refers to the same list object as Values.orderProductModels; the assignment copies nothing.
     */
    List<OrderProductModel> orderProductModels;
    EditText nameText;
    EditText phoneText;
    EditText addressText;
    InnerListView purchaseList;
    TextView priceText;
    TextView confirmButton;
    LayoutInflater inflater;
    ProductAdapter productAdapter;

    /**
     * Holds the sum of price times count over all products; countPrice fills it once from
     * onCreate, and it is displayed with two decimals.
     */
    double totalPrice = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_confirm_order, null);
        findViews(view);
        return view;
    }

    /**
     * The RecoveryValues is built before Values.orderProductModels is read, and the adapter is
     * created here so that initViews can attach it later.
     */
    private void init() {
        new RecoveryValues(getActivity());
        orderProductModels = Values.orderProductModels;
        countPrice();
        productAdapter = new ProductAdapter();
    }

    private void findViews(View view) {
        nameText = (EditText) view.findViewById(R.id.confirm_name);
        phoneText = (EditText) view.findViewById(R.id.confirm_phone);
        addressText = (EditText) view.findViewById(R.id.confirm_address);
        purchaseList = (InnerListView) view.findViewById(R.id.confirm_list);
        priceText = (TextView) view.findViewById(R.id.confirm_price);
        confirmButton = (TextView) view.findViewById(R.id.confirm_confirm);
        initViews();
    }

    private void initViews() {
        // Name and phone are prefilled from the user's name and account; the address is not filled
        // here and must be typed in.
        nameText.setText(UserModel.getInstance().getUserName());
        phoneText.setText(UserModel.getInstance().getUserAccount());
        purchaseList.setAdapter(productAdapter);
        // Example: with products at 12.5 × 2 and 3.0 × 1, totalPrice is 28.0 and displays as the
        // RMB string followed by "28.00".
        priceText.setText(getResources().getString(R.string.RMB) + String.format("%.2f", totalPrice));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addOrder();
            }
        });
    }

    /**
     * Adds to totalPrice rather than resetting it, so it relies on running once per fragment
     * instance, starting from 0.
     */
    private void countPrice() {
        for (int i = 0; i < orderProductModels.size(); i++) {
            totalPrice += orderProductModels.get(i).getOrderGoodPrice()
                    * orderProductModels.get(i).getOrderBuyCount();
        }
    }

    /**
     * Checks name, phone and address in that order; the first empty field gets a toast asking for
     * it, and nothing is saved.
     */
    private void addOrder() {
        if (nameText.length() == 0) {
            Toast.makeText(getActivity(), "请输入收货人姓名", Toast.LENGTH_SHORT).show();
        } else if (phoneText.length() == 0) {
            Toast.makeText(getActivity(), "请输入收货人电话", Toast.LENGTH_SHORT).show();
        } else if (addressText.length() == 0) {
            Toast.makeText(getActivity(), "请输入收货地址", Toast.LENGTH_SHORT).show();
        } else {
            // The order model is shared through Values and also persisted as JSON under the
            // "orderModel" key; commit writes synchronously, so the saved copy exists before
            // PayOrder is opened.
            Values.orderModel = new OrderModel(orderProductModels, nameText.getText().toString(),
                    phoneText.getText().toString(), addressText.getText().toString());
            String orderJson = JSON.toJSONString(Values.orderModel);
            valuesPreferences.edit().putString("orderModel", orderJson).commit();

            jump(PayOrder.class.getName(), "订单支付");
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        // RecoveryValues is rebuilt on every resume, ahead of the superclass handler.
        new RecoveryValues(getActivity());
        super.onResume();
    }

    /**
     * Rows map one to one onto orderProductModels, and getItem returns the product at that index.
     */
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
            ViewHolder holder;
            // Row views are inflated only when no recycled row is offered, and the holder kept in
            // the tag saves repeated lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.list_order_product, null);
                holder.count = (TextView) convertView.findViewById(R.id.list_product_count);
                holder.image = (ImageView) convertView.findViewById(R.id.list_product_img);
                holder.name = (TextView) convertView.findViewById(R.id.list_product_name);
                holder.price = (TextView) convertView.findViewById(R.id.list_product_price);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Every field is rebound on each call, because a recycled row still shows its previous
            // product.
            OrderProductModel orderProductModel = orderProductModels.get(position);
            holder.name.setText(orderProductModel.getOrderGoodName());
            // A count of two shows as "×2"; the unit price is appended unformatted, so 12.5
            // appears as 12.5 rather than 12.50.
            holder.count.setText("×" + orderProductModel.getOrderBuyCount());
            holder.price.setText(getResources().getString(R.string.RMB) + orderProductModel.getOrderGoodPrice());
            // The image loads through the inherited imageLoader with the fragment's options and
            // listener; a product that had no image URLs passes null here.
            imageLoader.displayImage(orderProductModel.getOrderGoodImage(), holder.image, options, displayListener);
            return convertView;
        }

        class ViewHolder {
            ImageView image;
            TextView name;
            TextView count;
            TextView price;
        }
    }
}
