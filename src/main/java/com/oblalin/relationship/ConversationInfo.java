/*
 * Holds a chat partner's account, display name and head-image path, set once in the constructor
 * and only read afterwards; Fans stores one in Values.conversationInfo before starting a private
 * chat.
 */
package com.oblalin.relationship;

public class ConversationInfo {

    private String userAccount = "";
    private String userName = "";
    private String userHead = "";

    public ConversationInfo(String userAccount, String userName, String userHead) {
        this.userAccount = userAccount;
        this.userHead = userHead;
        this.userName = userName;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public String getUserHead() {
        return userHead;
    }

    public String getUserName() {
        return userName;
    }

}
