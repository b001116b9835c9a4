package io.rong.imlib;

/**
 * Stand-in for the RongCloud IM client types, which can't be had here: the user info, message,
 * status and callback types that the IM kit stand-in (io.rong.imkit.RongIM) hands to its callers.
 */
public class RongIMClient {

    public enum ConversationType {
        PRIVATE
    }

    /**
     * EXIT_BLACK_LIST means the user is in my blacklist.
     */
    public enum BlacklistStatus {
        EXIT_BLACK_LIST, NOT_EXIT_BLACK_LIST
    }

    public static class UserInfo {

        private String userId;
        private String name;

        /**
         * The portrait is not kept: nothing here shows it.
         */
        public UserInfo(String userId, String name, String portraitUri) {
            this.userId = userId;
            this.name = name;
        }

        public String getUserId() {
            return userId;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * A received message; its content is the text.
     */
    public static class Message {

        private Object content;

        public Message(Object content) {
            this.content = content;
        }

        public Object getContent() {
            return content;
        }
    }

    /**
     * Base of every callback; its ErrorCode is the one the callers name.
     */
    public static abstract class ErrorCallback {

        public enum ErrorCode {
            TOKEN_INCORRECT(31004);

            private int value;

            ErrorCode(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }

        public abstract void onError(ErrorCode errorCode);
    }

    public static abstract class ConnectCallback extends ErrorCallback {

        public abstract void onSuccess(String userId);
    }
}
