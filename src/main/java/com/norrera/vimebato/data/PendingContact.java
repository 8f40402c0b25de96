package com.norrera.vimebato.data;

/**
 * One friend request waiting for me: the request's own id, the asker's nickname and image ("" until set).
 */
public class PendingContact {

    private int friendListId;
    private String friendNickname;
    private String image = "";

    public int getFriendListId() {
        return friendListId;
    }

    public void setFriendListId(int friendListId) {
        this.friendListId = friendListId;
    }

    public String getFriendNickname() {
        return friendNickname;
    }

    public void setFriendNickname(String friendNickname) {
        this.friendNickname = friendNickname;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
