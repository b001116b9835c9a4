/*
 * Reacts to JPush broadcasts. When a notification arrives, the "type" in its extra JSON picks one
 * of two counters in the private "preferences_notification" store to increment, and then
 * HomeActivity's notification action is broadcast. When a notification is opened, the comment
 * screen is started. The remaining actions are matched but do nothing.
 */
package com.oblalin.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.oblalin.ContainerActivity;
import com.oblalin.home.HomeActivity;
import com.oblalin.user.UserComment;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {

    public MyReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences notificationPreferences = context.getSharedPreferences("preferences_notification", Context.MODE_PRIVATE);

        Bundle bundle = intent.getExtras();

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {

        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            try {
                JSONObject pushObject = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                // Type 0 adds one to "maopao" and type 1 adds one to "dou", e.g. 2 becomes 3; any
                // other type changes no counter, but the broadcast below is still sent.
                switch (pushObject.getInt("type")) {
                    case 0:
                        // commit writes synchronously, so the new count is stored before the
                        // broadcast goes out.
                        notificationPreferences.edit().putInt("maopao", notificationPreferences.getInt("maopao", 0) + 1).commit();
                        break;
                    case 1:
                        notificationPreferences.edit().putInt("dou", notificationPreferences.getInt("dou", 0) + 1).commit();
                        break;
                }
                context.sendBroadcast(new Intent(HomeActivity.ACTION_DMEO_RECEIVE_NOTIFICATION));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            jump(context);
        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {

        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {

        }
    }

    /**
     * Opens ContainerActivity, passing the UserComment fragment's class name and a title in the
     * "fragment" and "title" extras.
     */
    private void jump(Context context) {
        Intent intent = new Intent(context, ContainerActivity.class);
        Bundle args = new Bundle();
        args.putString("fragment", UserComment.class.getName());
        args.putString("title", "我的评论");
        intent.putExtras(args);
        // NEW_TASK is needed because a receiver's context is not an Activity; CLEAR_TOP closes any
        // activities above an existing ContainerActivity in its task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }
}
