/*
 * Connects the RongIM chat SDK to the app. A single instance registers itself as user-info
 * provider and conversation listener when init runs, and setOtherListener adds the message and
 * connection listeners on the RongIM instance. Incoming messages become a broadcast for
 * HomeActivity, and portrait taps open the user centre. User info is answered from the logged-in
 * UserModel or from Values.conversationInfo. getInstance returns null until init has run.
 */
package com.oblalin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.oblalin.home.HomeActivity;
import com.oblalin.user.UserCenterActivity;
import com.oblalin.user.UserModel;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

/**
 * 融云Android SDK 的一些监听事件的的实现类。
 */
public final class RongCloudEvent implements RongIM.OnReceiveMessageListener, RongIM.ConversationBehaviorListener, RongIM.ConnectionStatusListener, RongIM.GetUserInfoProvider {

    private static final String TAG = RongCloudEvent.class.getSimpleName();

    private static RongCloudEvent mRongCloudInstance;

    /**
     * The context given to the first init call; onReceived sends broadcasts through it for as long
     * as the singleton lives.
     */
    private Context mContext;

    /**
     * 初始化 RongCloud.
     *
     * @param context 上下文。
     */
    public static void init(Context context) {
        // Double-checked creation: only the first call builds the instance and registers
        // listeners, and later calls ignore their context.
        if (mRongCloudInstance == null) {
            synchronized (RongCloudEvent.class) {
                if (mRongCloudInstance == null) {
                    mRongCloudInstance = new RongCloudEvent(context);
                }
            }
        }
    }

    private RongCloudEvent(Context context) {
        mContext = context;
        initDefaultListener();
    }

    /**
     * 融云SDK事件监听处理。
     */
    private void initDefaultListener() {
        RongIM.setGetUserInfoProvider(this, true);//设置用户信息提供者。
        RongIM.setConversationBehaviorListener(this);
    }

    /**
     * 为RongIM设置一些监听。
     */
    public void setOtherListener() {
        // Unlike initDefaultListener, these go through RongIM.getInstance(), so they take effect
        // only when called after RongIM provides that instance.
        RongIM.getInstance().setReceiveMessageListener(this);
        RongIM.getInstance().setConnectionStatusListener(this);
    }

    /**
     * 获取RongCloud 实例。
     *
     * @return RongCloud。
     */
    public static RongCloudEvent getInstance() {
        return mRongCloudInstance;
    }

    @Override
    public void onReceived(RongIMClient.Message message, int i) {
        message.getContent();

        // The broadcast carries only the action and no message data, so receivers must load
        // whatever they show themselves.
        Intent intent = new Intent();
        intent.setAction(HomeActivity.ACTION_DMEO_RECEIVE_MESSAGE);
        mContext.sendBroadcast(intent);
    }

    @Override
    public boolean onClickUserPortrait(Context context, RongIMClient.ConversationType conversationType, RongIMClient.UserInfo userInfo) {
        /**
         * 跳转个人中心页面
         */
        Intent intent = new Intent(context, UserCenterActivity.class);
        Bundle bundle = new Bundle();
        // The tapped user's RongIM id is passed as the "account" extra, which matches getUserInfo
        // treating account strings as RongIM user ids.
        bundle.putString("account", userInfo.getUserId());
        intent.putExtras(bundle);
        context.startActivity(intent);
        return false;
    }

    @Override
    public void onChanged(RongIM.ConnectionStatusListener.ConnectionStatus connectionStatus) {
        Log.d(TAG, "onChanged:" + connectionStatus);
    }

    @Override
    public boolean onClickMessage(Context context, RongIMClient.Message message) {
        return false;
    }

    @Override
    public RongIMClient.UserInfo getUserInfo(String userId) {
        // Returns null for any id that is neither the logged-in account nor the current
        // conversation partner, for example a third person in a group.
        RongIMClient.UserInfo userInfo=null;
        if (userId.equals(UserModel.getInstance().getUserAccount())) {
            userInfo=new RongIMClient.UserInfo(UserModel.getInstance().getUserAccount(), UserModel.getInstance().getUserName(), UserModel.getInstance().getImageUrl());
        } else {
            if (Values.conversationInfo != null && userId.equals(Values.conversationInfo.getUserAccount())) {
                userInfo=new RongIMClient.UserInfo(Values.conversationInfo.getUserAccount(), Values.conversationInfo.getUserName(), Values.conversationInfo.getUserHead());
            }
        }
        return userInfo;
    }

}
