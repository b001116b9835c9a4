package cn.jpush.android.api;

import java.util.Set;

/**
 * Stand-in for the JPush SDK's tag and alias callback, which can't be had here.
 */
public interface TagAliasCallback {

    void gotResult(int responseCode, String alias, Set<String> tags);
}
