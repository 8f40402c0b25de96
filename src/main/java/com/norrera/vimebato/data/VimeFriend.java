package com.norrera.vimebato.data;

import java.text.Collator;
import java.util.Locale;

/**
 * One friend (or one search result). The image stays "" until set, because the adapters test it with equals("").
 * The natural order is by friend name, with the collator the app's other lists sort with.
 */
public class VimeFriend implements Comparable<VimeFriend> {

    private static final Collator collator = Collator.getInstance(new Locale("pl", "PL"));

    static {
        collator.setStrength(Collator.TERTIARY);
        collator.setDecomposition(Collator.NO_DECOMPOSITION);
    }

    private String friendId;
    private String friendName;
    private int friendStatus;
    private int column;
    private String image = "";
    private boolean checkOnOffLocal;

    public String getFriendId() {
        return friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    public String getFriendName() {
        return friendName;
    }

    public void setFriendName(String friendName) {
        this.friendName = friendName;
    }

    public int getFriendStatus() {
        return friendStatus;
    }

    public void setFriendStatus(int friendStatus) {
        this.friendStatus = friendStatus;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isCheckOnOffLocal() {
        return checkOnOffLocal;
    }

    public void setCheckOnOffLocal(boolean checkOnOffLocal) {
        this.checkOnOffLocal = checkOnOffLocal;
    }

    @Override
    public int compareTo(VimeFriend another) {
        return collator.compare(friendName, another.getFriendName());
    }
}
