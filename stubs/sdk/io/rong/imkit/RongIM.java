package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.RongIMClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the RongCloud IM kit, which can't be had here. There is no IM server, so the
 * messages are held on this device, as a server holds them for an offline user: in the preferences
 * "rong_messages" (sender, receiver, their names, text, read), beside each user's blacklist in
 * "rong_blacklist". connect answers for any token; a message to a user who has the sender on the
 * blacklist is refused. On connect, and when a message to the connected user is stored, the receive
 * listener hears each unread message to that user. startPrivateChat opens a plain
 * ConversationActivity. Every callback is answered on the main thread.
 */
public class RongIM {

    private static RongIM instance;

    private static GetUserInfoProvider userInfoProvider;
    private static boolean isCacheUserInfo;
    private static ConversationBehaviorListener conversationBehaviorListener;

    private Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences blacklistPreferences;
    private SharedPreferences messagePreferences;
    private ConnectionStatusListener connectionStatusListener;
    private OnReceiveMessageListener receiveMessageListener;
    private String currentUserId;

    private RongIM(Context context) {
        blacklistPreferences = context.getSharedPreferences("rong_blacklist", Context.MODE_PRIVATE);
        messagePreferences = context.getSharedPreferences("rong_messages", Context.MODE_PRIVATE);
    }

    /**
     * Called once from the Application, before anything else here.
     */
    public static void init(Context context) {
        instance = new RongIM(context.getApplicationContext());
    }

    public static RongIM getInstance() {
        return instance;
    }

    /**
     * A token "token-<account>" connects as that account, any other non-empty token as itself. An
     * empty or null token is answered with TOKEN_INCORRECT.
     */
    public static void connect(String token, final RongIMClient.ConnectCallback callback) {
        if (token == null || token.length() == 0) {
            instance.handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(RongIMClient.ErrorCallback.ErrorCode.TOKEN_INCORRECT);
                }
            });
            return;
        }
        final String userId = token.startsWith("token-") ? token.substring("token-".length()) : token;
        instance.currentUserId = userId;
        instance.changeStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
        instance.handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(userId);
            }
        });
        instance.hearUnread();
    }

    public static void setGetUserInfoProvider(GetUserInfoProvider provider, boolean isCacheUserInfo) {
        userInfoProvider = provider;
        RongIM.isCacheUserInfo = isCacheUserInfo;
    }

    public static void setConversationBehaviorListener(ConversationBehaviorListener listener) {
        conversationBehaviorListener = listener;
    }

    public void setReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveMessageListener = listener;
    }

    public void setConnectionStatusListener(ConnectionStatusListener listener) {
        connectionStatusListener = listener;
    }

    public int getTotalUnreadCount() {
        return unread().size();
    }

    public void disconnect(boolean isReceivePush) {
        changeStatus(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
    }

    public void addToBlacklist(String userId, OperationCallback callback) {
        Set<String> blacklist = readBlacklist();
        blacklist.add(userId);
        writeBlacklist(blacklist, callback);
    }

    public void removeFromBlacklist(String userId, OperationCallback callback) {
        Set<String> blacklist = readBlacklist();
        blacklist.remove(userId);
        writeBlacklist(blacklist, callback);
    }

    public void getBlacklistStatus(String userId, final GetUserBlacklistCallback callback) {
        final RongIMClient.BlacklistStatus status = readBlacklist().contains(userId)
                ? RongIMClient.BlacklistStatus.EXIT_BLACK_LIST : RongIMClient.BlacklistStatus.NOT_EXIT_BLACK_LIST;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(status);
            }
        });
    }

    public void getBlacklist(final GetBlacklistCallback callback) {
        final String[] userIds = readBlacklist().toArray(new String[0]);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(userIds);
            }
        });
    }

    /**
     * Opens the conversation screen.
     */
    public void startPrivateChat(Context context, String targetUserId, String title) {
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtra("targetId", targetUserId);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * The connected user's conversations that have messages, newest first: for each, the partner's
     * id, the partner's name and the last text.
     */
    public List<String[]> getConversations() {
        Map<String, String[]> conversations = new LinkedHashMap<>();
        JSONArray messages = readMessages();
        for (int i = messages.length() - 1; i >= 0; i--) {
            JSONObject message = messages.optJSONObject(i);
            boolean mine = message.optString("from").equals(currentUserId);
            if (mine || message.optString("to").equals(currentUserId)) {
                String partner = message.optString(mine ? "to" : "from");
                if (!conversations.containsKey(partner)) {
                    conversations.put(partner, new String[]{partner, message.optString(mine ? "toName" : "fromName"), message.optString("text")});
                }
            }
        }
        return new ArrayList<>(conversations.values());
    }

    /**
     * The messages between the connected user and the partner, oldest first, each as the sender's
     * name and the text. The partner's messages to the connected user are marked read.
     */
    List<String[]> openConversation(String partnerId) {
        List<String[]> conversation = new ArrayList<>();
        JSONArray messages = readMessages();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            String from = message.optString("from");
            String to = message.optString("to");
            if (from.equals(currentUserId) && to.equals(partnerId) || from.equals(partnerId) && to.equals(currentUserId)) {
                conversation.add(new String[]{message.optString("fromName"), message.optString("text")});
                if (to.equals(currentUserId)) {
                    put(message, "read", true);
                }
            }
        }
        writeMessages(messages);
        return conversation;
    }

    /**
     * Stores a message from the connected user to the partner. It is refused, and false returned,
     * when the partner has the connected user on the blacklist.
     */
    boolean sendMessage(String partnerId, String partnerName, String text) {
        if (blacklistPreferences.getStringSet(partnerId, new HashSet<String>()).contains(currentUserId)) {
            return false;
        }
        RongIMClient.UserInfo sender = userInfoProvider == null ? null : userInfoProvider.getUserInfo(currentUserId);
        JSONObject message = new JSONObject();
        put(message, "from", currentUserId);
        put(message, "fromName", sender == null ? currentUserId : sender.getName());
        put(message, "to", partnerId);
        put(message, "toName", partnerName);
        put(message, "text", text);
        put(message, "read", false);
        writeMessages(readMessages().put(message));
        if (partnerId.equals(currentUserId)) {
            hearUnread();
        }
        return true;
    }

    /**
     * A portrait tap in a conversation: the partner comes from the cache, else from the provider,
     * whose answer is cached under the id it names and used only when that is the partner's.
     */
    void clickUserPortrait(Context context, String targetUserId, String title) {
        Map<String, RongIMClient.UserInfo> cache = RCloudContext.getInstance().getUserInfoCache();
        RongIMClient.UserInfo userInfo = cache.get(targetUserId);
        if (userInfo == null && userInfoProvider != null) {
            userInfo = userInfoProvider.getUserInfo(targetUserId);
            if (userInfo != null && isCacheUserInfo) {
                cache.put(userInfo.getUserId(), userInfo);
            }
        }
        if (userInfo == null || !userInfo.getUserId().equals(targetUserId)) {
            userInfo = new RongIMClient.UserInfo(targetUserId, title, null);
        }
        if (conversationBehaviorListener != null) {
            conversationBehaviorListener.onClickUserPortrait(context, RongIMClient.ConversationType.PRIVATE, userInfo);
        }
    }

    private List<JSONObject> unread() {
        List<JSONObject> unread = new ArrayList<>();
        JSONArray messages = readMessages();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message.optString("to").equals(currentUserId) && !message.optBoolean("read")) {
                unread.add(message);
            }
        }
        return unread;
    }

    private void hearUnread() {
        List<JSONObject> unread = unread();
        for (int i = 0; i < unread.size(); i++) {
            final RongIMClient.Message message = new RongIMClient.Message(unread.get(i).optString("text"));
            final int left = unread.size() - 1 - i;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (receiveMessageListener != null) {
                        receiveMessageListener.onReceived(message, left);
                    }
                }
            });
        }
    }

    private JSONArray readMessages() {
        try {
            return new JSONArray(messagePreferences.getString("messages", "[]"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void writeMessages(JSONArray messages) {
        messagePreferences.edit().putString("messages", messages.toString()).commit();
    }

    private static void put(JSONObject message, String name, Object value) {
        try {
            message.put(name, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Set<String> readBlacklist() {
        return new HashSet<>(blacklistPreferences.getStringSet(String.valueOf(currentUserId), new HashSet<String>()));
    }

    private void writeBlacklist(Set<String> blacklist, final OperationCallback callback) {
        blacklistPreferences.edit().putStringSet(String.valueOf(currentUserId), blacklist).commit();
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    private void changeStatus(final ConnectionStatusListener.ConnectionStatus status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connectionStatusListener != null) {
                    connectionStatusListener.onChanged(status);
                }
            }
        });
    }

    public interface OnReceiveMessageListener {
        void onReceived(RongIMClient.Message message, int left);
    }

    public interface ConversationBehaviorListener {
        boolean onClickUserPortrait(Context context, RongIMClient.ConversationType conversationType, RongIMClient.UserInfo user);

        boolean onClickMessage(Context context, RongIMClient.Message message);
    }

    public interface ConnectionStatusListener {
        void onChanged(ConnectionStatus status);

        enum ConnectionStatus {
            CONNECTED, DISCONNECTED
        }
    }

    public interface GetUserInfoProvider {
        RongIMClient.UserInfo getUserInfo(String userId);
    }

    public static abstract class OperationCallback extends RongIMClient.ErrorCallback {
        public abstract void onSuccess();
    }

    public static abstract class GetUserBlacklistCallback extends RongIMClient.ErrorCallback {
        public abstract void onSuccess(RongIMClient.BlacklistStatus status);
    }

    public static abstract class GetBlacklistCallback extends RongIMClient.ErrorCallback {
        public abstract void onSuccess(String[] userIds);
    }
}
