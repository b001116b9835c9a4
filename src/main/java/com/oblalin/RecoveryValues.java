/*
 * Rebuilds the app's shared static state from the "preferences_values" store when built with a
 * Context. Screens that read Values, UserCenterActivity.userModel and JobSelector then find their
 * data again after the process restarts. Each model is stored as a JSON string under its own key.
 * An empty or absent string leaves the static field unchanged, and each org.json entry is parsed
 * inside its own try, so one malformed entry does not stop the rest. Lists and OrderModel go
 * through fastjson instead, and flags and selections are read last with defaults. The no-argument
 * constructor restores nothing.
 */
package com.oblalin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.oblalin.card.VipStoreModel;
import com.oblalin.dou.DouModel;
import com.oblalin.goods.GoodsModel;
import com.oblalin.job.JobModel;
import com.oblalin.job.JobSelector;
import com.oblalin.maopao.MaopaoModel;
import com.oblalin.order.OrderModel;
import com.oblalin.order.OrderProductModel;
import com.oblalin.order.UserOrderModel;
import com.oblalin.taobao.TaobaoModel;
import com.oblalin.user.UserCenterActivity;
import com.oblalin.user.UserModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 恢复之前的状态，读取用sp保存的一些重要信息
 */
public class RecoveryValues {
    /**
     * Only the Context constructor sets this field and share; the no-argument constructor leaves
     * both null.
     */
    Context context;
    SharedPreferences share;
    public RecoveryValues(){
    }
    public RecoveryValues(Context context){
        this.context = context;
        // Keys read below must match the keys used wherever these values are written; a value
        // saved under any other name reads here as empty.
        share = context.getSharedPreferences("preferences_values", Context.MODE_PRIVATE);
        // Loads the singleton user from the application context before any model is parsed, so
        // later reads of UserModel.getInstance() see the saved user.
        UserModel.getInstance().init(context.getApplicationContext());
        // The instance is not kept; only its construction matters here.
        new FileUtil(context);
        try {
            // The default "" covers both "never saved" and "saved empty"; in either case
            // Values.douModel keeps whatever it already held.
            if (!share.getString("douModel","").equals("")){
                Values.douModel = new DouModel(new JSONObject(share.getString("douModel","")));
                Log.e("doumodel",Values.douModel.getDouId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (!share.getString("maopaoModel","").equals("")){
                Values.maopaoDetail = new MaopaoModel(new JSONObject(share.getString("maopaoModel","")));
                Log.e("maopaoDetail",Values.maopaoDetail.getMaopaoId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (!share.getString("goodsModel","").equals("")){
                Values.goodDetail = new GoodsModel(new JSONObject(share.getString("goodsModel","")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (!share.getString("taobaoModel","").equals("")){
                Values.taobaoModel = new TaobaoModel(new JSONObject(share.getString("taobaoModel","")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (!share.getString("vipStoreModel","").equals("")){
                Values.vipStoreModel = new VipStoreModel(new JSONObject(share.getString("vipStoreModel","")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (!share.getString("jobModel","").equals("")){
                Values.jobModel = new JobModel(new JSONObject(share.getString("jobModel","")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (!share.getString("centerUserModel","").equals("")){
                // This user goes into the user centre screen's own static field, not into Values,
                // and is stored under the separate key "centerUserModel".
                UserCenterActivity.userModel = new UserModel(new JSONObject(share.getString("centerUserModel","")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (!share.getString("userInfoModel","").equals("")){
                // Kept apart from the UserModel singleton set up above; both can hold different
                // users at once.
                Values.userInfoModel = new UserModel(new JSONObject(share.getString("userInfoModel","")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (!share.getString("userOrderModel","").equals("")){
                Values.userOrderModel = new UserOrderModel(new JSONObject(share.getString("userOrderModel","")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // These three entries use fastjson, which maps the stored JSON onto OrderProductModel,
        // String and OrderModel by property name. Unlike the entries above, they sit outside any
        // try.
        if (!share.getString("orderProductModels","").equals("")){
            Values.orderProductModels = JSON.parseArray(share.getString("orderProductModels",""), OrderProductModel.class);
        }
        if (!share.getString("carIds","").equals("")) {
            Values.carIds = JSON.parseArray(share.getString("carIds",""), String.class);
        }
        if (!share.getString("orderModel","").equals("")) {
            Values.orderModel = JSON.parseObject(share.getString("orderModel", ""), OrderModel.class);
        }
        // Unlike the models, these fields are always overwritten, falling back to false, "" or 0
        // when missing. A value set in memory but never saved is therefore reset here.
        Values.isConsumerType = share.getBoolean("isConsumerType",false);
        Values.myActionDeleted = share.getBoolean("myActionDeleted",false);
        Values.isUserCenter = share.getBoolean("isUserCenter",false);
        Values.isupdate = share.getBoolean("isupdate",false);
        Values.registerAccount = share.getString("registerAccount","");
        Values.codefilename = share.getString("codefilename","");
        Values.iscrash = share.getBoolean("iscrash",false);
        // Stored selection positions for JobSelector; 0 when never saved.
        JobSelector.jobTypeSelection = share.getInt("jobTypeSelection",0);
        JobSelector.payTypeSelection = share.getInt("payTypeSelection",0);
    }
}
