/*
 * Process-wide static holder through which screens hand models, selections and flags to one
 * another without passing them in intents. RecoveryValues refills most of these fields from saved
 * preferences. Nothing here persists by itself: a value survives a restart only if its writer also
 * saves it under the key RecoveryValues reads.
 */
package com.oblalin;

import android.content.ContentValues;

import com.oblalin.card.VipStoreModel;
import com.oblalin.dou.DouModel;
import com.oblalin.goods.GoodsModel;
import com.oblalin.job.JobModel;
import com.oblalin.maopao.MaopaoModel;
import com.oblalin.order.OrderModel;
import com.oblalin.order.OrderProductModel;
import com.oblalin.order.UserOrderModel;
import com.oblalin.relationship.ConversationInfo;
import com.oblalin.taobao.TaobaoModel;
import com.oblalin.user.UserModel;

import java.util.List;

/**
 * 存放部分值
 */
public class Values {
    public static DouModel douModel;
    public static MaopaoModel maopaoDetail;
    public static GoodsModel goodDetail;
    public static TaobaoModel taobaoModel;
    public static VipStoreModel vipStoreModel;
    public static JobModel jobModel;
    public static UserModel userInfoModel;
    public static UserOrderModel userOrderModel;
    public static List<OrderProductModel> orderProductModels;
    /**
     * Created eagerly so callers can put into it without a null check; neither this nor
     * conversationInfo is restored by RecoveryValues.
     */
    public static ContentValues payInfo =new ContentValues();
    /**
     * Read by RongCloudEvent.getUserInfo to name the chat partner; while it is null, only the
     * logged-in user is resolved.
     */
    public static ConversationInfo conversationInfo;
    public static OrderModel orderModel;
    public static boolean isUserCenter = false;
    public static List<String> carIds;
    public static String registerAccount = "";//new user account when register

    public static boolean myActionDeleted = false;
    public static boolean isConsumerType = false;

    public static String codefilename = "";
    public static boolean isupdate=false;
    public static boolean iscrash=false;
}
