/*
 * Shopping-cart fragment. GetCar loads the user's cart rows from the server into carModels, and
 * two maps keyed by list position hold each row's selection flag and quantity. Every tap (select
 * one, select all, plus, minus) updates those maps and then calls showData, which recomputes the
 * total, sets the select-all label and refreshes the adapter. Delete sends the selected cart ids
 * through DeleteCar and then reloads the list. Order copies the selected rows and quantities into
 * Values and preferences, opens the confirm-order screen and finishes this activity. Each index of
 * carModels must have an entry in both maps, or unboxing in the loops fails.
 */
package com.oblalin.discover;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.oblalin.order.ConfirmOrder;
import com.oblalin.order.OrderProductModel;
import com.oblalin.user.UserModel;
import com.smartown.oblalin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Car extends ParentFragment {


    ListView carList;


    /**
     * Cart rows in display order; a row's position here is its key in selections and count.
     */
    List<CarModel> carModels;


    CarAdapter carAdapter;

    TextView selectText;

    TextView totalText;

    TextView deleteText;

    TextView orderText;


    /**
     * True only when every row is selected; it picks the select-all button label and is inverted
     * when that button is tapped.
     */
    boolean allSelected = false;
    /**
     * 选择的物品
     */
    HashMap<Integer, Boolean> selections;


    /**
     * 记录各个商品的个数
     */
    HashMap<Integer, Integer> count;

    /**
     * Reset to zero and rebuilt by countTotalPrice on every showData call.
     */
    double totalPrice = 0.00;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so the adapter and maps already exist when initViews attaches
        // the adapter.
        init();
    }

    /**
     * Kept from onCreateView so the adapter can inflate row layouts later.
     */
    LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_car, null);
        findViews(view);
        return view;
    }

    private void init() {
        // Constructed only for its side effects; the instance is not kept.
        new RecoveryValues(getActivity());
        carModels = new ArrayList<>();
        carAdapter = new CarAdapter();
        selections = new HashMap<>();
        count = new HashMap<>();
    }


    private void findViews(View view) {
        carList = (ListView) view.findViewById(R.id.car_list);
        selectText = (TextView) view.findViewById(R.id.car_select);
        deleteText = (TextView) view.findViewById(R.id.car_delete);
        totalText = (TextView) view.findViewById(R.id.car_total);
        orderText = (TextView) view.findViewById(R.id.car_order);
        initViews();
    }

    private void initViews() {
        carList.setAdapter(carAdapter);
        selectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAll(!allSelected);
            }
        });
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteCar();
            }
        });
        orderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addOrder();
            }
        });
        // The cart is fetched every time the view is created; the list stays empty until GetCar's
        // result arrives.
        new GetCar().execute();
    }

    /**
     * 设置物品个数
     */
    private void setCount() {
        // Sets every row's quantity to 1, so quantities chosen before a reload are discarded.
        for (int i = 0; i < carModels.size(); i++) {
            count.put(i, 1);
        }
    }

    /**
     * 全选/全不选
     */
    private void selectAll(boolean selected) {
        allSelected = selected;
        for (int i = 0; i < carModels.size(); i++) {
            selections.put(i, selected);
        }
        showData();
    }

    /**
     * 单选/反选
     *
     * @param index 物品位置
     */
    private void select(int index) {
        // Flips one row, then scans all rows: the first unselected row clears allSelected and
        // returns. Only when none is found does allSelected become true. With three rows where 0
        // and 2 are selected, selecting row 1 makes it true. The row must already have an entry,
        // or unboxing the missing Boolean throws.
        selections.put(index, !selections.get(index));
        for (int i = 0; i < carModels.size(); i++) {
            if (!selections.get(i)) {
                allSelected = false;
                showData();
                return;
            }
        }
        allSelected = true;
        showData();
    }

    private void showData() {
        // The total is computed before the adapter refresh, so the footer and the rows show the
        // same state.
        countTotalPrice();
        if (allSelected) {
            selectText.setText("全不选");
        } else {
            selectText.setText("全选");
        }
        carAdapter.notifyDataSetChanged();
    }

    private void addCount(int index) {
        // No upper limit; each tap adds one and refreshes the total.
        count.put(index, count.get(index) + 1);
        showData();
    }

    private void deleteCount(int index) {
        // A quantity never drops below 1; at 1 the tap does nothing, not even a refresh.
        if (count.get(index) > 1) {
            count.put(index, count.get(index) - 1);
            showData();
        }
    }

    private void countTotalPrice() {
        totalPrice = 0.00;
        for (int i = 0; i < carModels.size(); i++) {
            if (selections.get(i)) {
                // A row with quantity 3 and price 12.5 adds 37.5. The footer then shows the RMB
                // string followed by "37.50", because of the two-decimal format.
                totalPrice += count.get(i) * carModels.get(i).getGoodPrice();
            }
        }
        // getResources needs the fragment attached to an activity, so the text is skipped when
        // detached.
        if (isAdded()) {
            totalText.setText(getResources().getString(R.string.RMB) + String.format("%.2f", totalPrice));
        }
    }

    /**
     * 删除选中的商品
     */
    private void deleteCar() {
        List<String> deleteIds = new ArrayList<>();
        for (int i = 0; i < carModels.size(); i++) {
            if (selections.get(i)) {
                deleteIds.add(carModels.get(i).getCarId());
            }
        }
        // No request is sent when nothing is selected, so DeleteCar always receives at least one
        // id.
        if (deleteIds.size() > 0) {
            new DeleteCar().execute(deleteIds);
        }
    }

    private void addOrder() {
        List<OrderProductModel> orderProductModels = new ArrayList<>();
        List<String> carIds = new ArrayList<>();
        // Builds two parallel lists from the selected rows: order items carrying the chosen
        // quantity, and their cart ids.
        for (int i = 0; i < carModels.size(); i++) {
            if (selections.get(i)) {
                OrderProductModel orderProductModel = new OrderProductModel(carModels.get(i), count.get(i));
                orderProductModels.add(orderProductModel);
                carIds.add(carModels.get(i).getCarId());
            }
        }
        if (orderProductModels.size() > 0) {
            // The selection is kept in static Values and also written to valuesPreferences as
            // fastjson strings with commit, which writes synchronously before the screen switch.
            Values.orderProductModels = orderProductModels;
            Values.carIds = carIds;
            String saveString = JSON.toJSONString(orderProductModels);
            valuesPreferences.edit().putString("orderProductModels", saveString).commit();
            saveString = JSON.toJSONString(carIds);
            valuesPreferences.edit().putString("carIds", saveString).commit();
            jump(ConfirmOrder.class.getName(), "确认订单");
            // The cart activity closes after starting the confirm-order screen.
            getActivity().finish();
        } else {
            // With no selected row, only a toast is shown and nothing is stored.
            Toast.makeText(getActivity(), "请选择商品", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Binds each cart row to a recycled list_car view. It reads carModels together with the count
     * and selections maps, so those maps must cover every position.
     */
    class CarAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return carModels.size();
        }

        @Override
        public Object getItem(int position) {
            return carModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Final copy of the position for the click listeners created below.
            final int index = position;
            ViewHolder viewHolder;
            // A new row view gets its children looked up once and cached in a ViewHolder tag;
            // recycled views reuse that holder.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.list_car, null);
                viewHolder.add = (RelativeLayout) convertView.findViewById(R.id.car_add);
                viewHolder.count = (TextView) convertView.findViewById(R.id.car_count);
                viewHolder.delete = (RelativeLayout) convertView.findViewById(R.id.car_delete);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.car_img);
                viewHolder.name = (TextView) convertView.findViewById(R.id.car_name);
                viewHolder.price = (TextView) convertView.findViewById(R.id.car_price);
                viewHolder.selection = (CheckBox) convertView.findViewById(R.id.car_selection);
                viewHolder.selector = (LinearLayout) convertView.findViewById(R.id.car_selector);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            CarModel carModel = carModels.get(position);
            viewHolder.count.setText(count.get(position) + "");
            if (isAdded()) {
                // Price is shown raw from the double, unlike the formatted total, and only while
                // the fragment is attached.
                viewHolder.price.setText(getResources().getString(R.string.RMB) + carModel.getGoodPrice());
            }
            viewHolder.selection.setChecked(selections.get(position));
            viewHolder.name.setText(carModel.getGoodName());
            // Shows the first image URL, or the default background when the row has no images.
            if (carModel.getImageUrls().size() > 0) {
                imageLoader.displayImage(carModel.getImageUrls().get(0), viewHolder.image, options, displayListener);
            } else {
                viewHolder.image.setImageResource(R.drawable.default_bg);
            }
            // Listeners are reattached on every bind, so a recycled view always acts on the
            // position it currently shows.
            viewHolder.selector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    select(index);
                }
            });
            viewHolder.add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addCount(index);
                }
            });
            viewHolder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteCount(index);
                }
            });
            return convertView;
        }

        class ViewHolder {
            RelativeLayout add;
            TextView count;
            RelativeLayout delete;
            ImageView image;
            TextView name;
            TextView price;
            CheckBox selection;
            LinearLayout selector;
        }
    }


    /**
     * Loads the current user's cart sorted by order time, newest first, and rebuilds the list and
     * both maps from the response.
     */
    class GetCar extends AsyncTask<Void, Void, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("sort", "ordertime"));
            params.add(new BasicNameValuePair("order", "desc"));
            params.add(new BasicNameValuePair("user", UserModel.getInstance().getUserId()));
            return netUtil.requestData(Constants.URL_SHOPPING_CAR_SELECT, params);
        }

        @Override
        protected void onPostExecute(String s) {
            System.out.println(s);
            hideLoading();
            // An empty response leaves the current list and maps untouched.
            int length = s.length();
            try {
                if (length > 0) {
                    JSONObject jo = new JSONObject(s);
                    JSONArray ja = jo.getJSONArray("rows");
                    // The list is cleared before re-parsing, so each successful load replaces the
                    // cart rather than appending to it.
                    carModels.clear();
                    if (ja.length() > 0) {
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jsonObject = ja.getJSONObject(i);
                            carModels.add(new CarModel(jsonObject));
                        }
                    }
                    // Quantities are reset to 1 and every row is unselected for the new size.
                    // selectAll then calls showData, which redraws the list and the total.
                    setCount();
                    selectAll(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Deletes the given cart ids in one request and reloads the cart when the server reports
     * success.
     */
    class DeleteCar extends AsyncTask<List<String>, Void, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(List<String>... lists) {
            List<String> ids = lists[0];
            String url = "";
            String idsString = "";
            List<NameValuePair> params = new ArrayList<>();
            // Exactly one id goes to the single-delete URL as `id`. Otherwise the ids are
            // comma-joined into `ids` for the batch URL, so ["a","b","c"] becomes "a,b,c".
            if (ids.size() != 1) {
                url = Constants.URL_SHOPPING_CAR_DELETES;
                for (int i = 0; i < ids.size(); i++) {
                    if (i > 0) {
                        idsString += ",";
                    }
                    idsString += ids.get(i);
                }
                params.add(new BasicNameValuePair("ids", idsString));
            } else {
                idsString = ids.get(0);
                params.add(new BasicNameValuePair("id", idsString));
                url = Constants.URL_SHOPPING_CAR_DELETE;
            }
            return netUtil.requestData(url, params);
        }

        @Override
        protected void onPostExecute(String s) {
            // If the fragment has been detached, the result is dropped, since getActivity and the
            // toast need an attached fragment.
            if (!isAdded()) {
                return;
            }
            if (s.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.getBoolean("success")) {
                        // The maps and list are emptied and the adapter notified before the
                        // reload, so the list draws zero rows until GetCar refills everything.
                        count.clear();
                        selections.clear();
                        carModels.clear();
                        carAdapter.notifyDataSetChanged();
                        new GetCar().execute();
                        // The server's `msg` is shown whether or not the delete succeeded.
                        Toast.makeText(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public void onResume() {
        // RecoveryValues is built again on every resume, before the superclass handles the resume.
        new RecoveryValues(getActivity());
        super.onResume();
    }
}
