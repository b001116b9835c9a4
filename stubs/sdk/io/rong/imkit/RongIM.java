package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.RongIMClient;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the RongCloud IM kit, which can't be had here. There is no IM server, so no message
 * travels and nothing is ever unread. connect answers for any token, each user's blacklist is kept
 * in the preferences "rong_blacklist", and startPrivateChat opens a plain ConversationActivity.
 * Every callback is answered on the main thread.
 */
public class RongIM {

    private static RongIM instance;

    private static GetUserInfoProvider userInfoProvider;
    private static boolean isCacheUserInfo;
    private static ConversationBehaviorListener conversationBehaviorListener;

    private Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences blacklistPreferences;
    private ConnectionStatusListener connectionStatusListener;
    private String currentUserId;
    private Map<String, String> conversations = new LinkedHashMap<>();

    private RongIM(Context context) {
        blacklistPreferences = context.getSharedPreferences("rong_blacklist", Context.MODE_PRIVATE);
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
        if (!userId.equals(instance.currentUserId)) {
            instance.conversations.clear();
        }
        instance.currentUserId = userId;
        instance.changeStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
        instance.handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(userId);
            }
        });
    }

    public static void setGetUserInfoProvider(GetUserInfoProvider provider, boolean isCacheUserInfo) {
        userInfoProvider = provider;
        RongIM.isCacheUserInfo = isCacheUserInfo;
    }

    public static void setConversationBehaviorListener(ConversationBehaviorListener listener) {
        conversationBehaviorListener = listener;
    }

    /**
     * Kept for the callers only: no message ever arrives, so the listener is never called.
     */
    public void setReceiveMessageListener(OnReceiveMessageListener listener) {
    }

    public void setConnectionStatusListener(ConnectionStatusListener listener) {
        connectionStatusListener = listener;
    }

    public int getTotalUnreadCount() {
        return 0;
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
     * Opens the conversation screen and adds the conversation to the list.
     */
    public void startPrivateChat(Context context, String targetUserId, String title) {
        conversations.put(targetUserId, title);
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtra("targetId", targetUserId);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * The conversations opened since the current user connected: partner id to title.
     */
    public Map<String, String> getConversations() {
        return conversations;
    }

    /**
     * A portrait tap in a conversation: the partner comes from the cache, else from the provider.
     */
    void clickUserPortrait(Context context, String targetUserId, String title) {
        Map<String, RongIMClient.UserInfo> cache = RCloudContext.getInstance().getUserInfoCache();
        RongIMClient.UserInfo userInfo = cache.get(targetUserId);
        if (userInfo == null && userInfoProvider != null) {
            userInfo = userInfoProvider.getUserInfo(targetUserId);
            if (userInfo != null && isCacheUserInfo) {
                cache.put(targetUserId, userInfo);
            }
        }
        if (userInfo == null) {
            userInfo = new RongIMClient.UserInfo(targetUserId, title, null);
        }
        if (conversationBehaviorListener != null) {
            conversationBehaviorListener.onClickUserPortrait(context, RongIMClient.ConversationType.PRIVATE, userInfo);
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
