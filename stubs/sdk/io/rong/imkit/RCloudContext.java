package io.rong.imkit;

import io.rong.imlib.RongIMClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the RongCloud IM kit's context, which can't be had here: it only holds the user
 * info cache that RongIM reads when a portrait in a conversation is tapped.
 */
public class RCloudContext {

    private static RCloudContext instance = new RCloudContext();

    private Map<String, RongIMClient.UserInfo> userInfoCache = new HashMap<>();

    public static RCloudContext getInstance() {
        return instance;
    }

    public Map<String, RongIMClient.UserInfo> getUserInfoCache() {
        return userInfoCache;
    }
}
