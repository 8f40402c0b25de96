/*
 * Shows the friend list: each row gets a nickname, a round avatar and an on/off switch, and the
 * row's look comes from the friend's status and column. Tapping the switch changes the friend's
 * status and column in memory, redraws the list, and sends "on" or "off" to the hosting
 * FriendListActivity through updateData. Tapping a row stores that friend's id in PREFS and asks
 * the activity to check that friend's status. A long press opens a remove dialog and remembers the
 * friend, so that a later removeFriend call can drop it from the list.
 */
package com.norrera.vimebato.data;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.norrera.vimebato.FriendListActivity;
import com.norrera.vimebato.R;
import com.norrera.vimebato.ToastCustom.ToastCustom;
import com.norrera.vimebato.dialog.ConfigRemoveFriendDialog;
import com.norrera.vimebato.internet.InternetCheck;
import com.norrera.vimebato.utility.CircleTransform;

import java.util.ArrayList;
import java.util.Collections;

public class FriendsAdapter extends ArrayAdapter<VimeFriend> {

    public static final String TAG = "Friend Adapter";
    /**
     * Holds the most recently built adapter, set at the end of the constructor, so
     * getFriendsAdapter can reach it without a reference being passed around.
     */
    private static FriendsAdapter friendsAdapter;
    private FriendListActivity context;
    private ArrayList<VimeFriend> vimeFriendArrayList;
    private ToastCustom toastCustom;
    private VimeFriend vimeFriendToRemove;
    private InternetCheck internetCheck;
    private ConfigRemoveFriendDialog configRemoveFriendDialog;
    private PREFS prefs;
    /**
     * Static gate for row taps. The row click handler sets it to true before asking the activity
     * for a status check. Nothing in this class sets it back to false, so later row taps do
     * nothing until some other code resets it.
     */
    public static boolean checkOneClickWhenWaitAsyc = false;


    public static FriendsAdapter getFriendsAdapter() {
        return friendsAdapter;
    }

    /**
     * The list is sorted in place with VimeFriend's natural ordering. ArrayAdapter already holds
     * the same list object, so the adapter and vimeFriendArrayList show the same sorted order.
     */
    public FriendsAdapter(FriendListActivity context, ArrayList<VimeFriend> vimeFriendArrayList) {
        super(context, R.layout.layout_item_lv_friends, vimeFriendArrayList);
        this.context = context;

        //sort list
        Collections.sort(vimeFriendArrayList);
        this.vimeFriendArrayList = vimeFriendArrayList;
        internetCheck = new InternetCheck(context);
        toastCustom = new ToastCustom(context);
        friendsAdapter = this;
    }

    /**
     * Counts the backing list directly. Because it is the same list given to super, removals made
     * through vimeFriendArrayList show up after notifyDataSetChanged.
     */
    @Override
    public int getCount() {
        return vimeFriendArrayList.size();
    }

    @Override
    public int getPosition(VimeFriend item) {
        return super.getPosition(item);
    }

    /**
     * Caches a row's child views in the row's tag, so findViewById runs only when a row is first
     * inflated.
     */
    public static class HolderView {
        RelativeLayout rlFriendsItem, rlFriendsClick;
        ImageView imgFriend;
        TextView tvNickname;
        ImageView imgvFriendOnOff;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // PREFS.getInstance returns a new wrapper on every call, but the SharedPreferences behind
        // it is shared. Re-fetching here on each bind only refreshes the reference that the row
        // click handler uses.
        prefs = PREFS.getInstance(context);
        final VimeFriend vimeFriend = vimeFriendArrayList.get(position);
        HolderView holderView = null;
        // Inflates and fills a holder only for a new row. A recycled row reuses the holder saved
        // in its tag, so every field below must be set again on each bind.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.layout_item_lv_friends, null);
            holderView = new HolderView();
            holderView.rlFriendsItem = (RelativeLayout) convertView.findViewById(R.id.rlFriendsItem);
            holderView.rlFriendsClick = (RelativeLayout) convertView.findViewById(R.id.rlFriendsClick);
            holderView.imgFriend = (ImageView) convertView.findViewById(R.id.img_friend);
            holderView.tvNickname = (TextView) convertView.findViewById(R.id.tvFriendsNickname);
            holderView.imgvFriendOnOff = (ImageView) convertView.findViewById(R.id.imgvFriendOnOff);
            convertView.setTag(holderView);
        } else {
            holderView = (HolderView) convertView.getTag();
        }

        holderView.tvNickname.setText(vimeFriend.getFriendName());



        //load avata

        if (!vimeFriend.getImage().equals("")) {
            // An image string starting with "f" is treated as an id: the rest of the string goes
            // into a fixed profile-picture URL, loaded at 50x50. Any other non-empty string is
            // loaded as a URL at 60x60.
            if (vimeFriend.getImage().startsWith("f")) {
                Picasso.with(context)
                        .load("https://graph.facebook.com/" + vimeFriend.getImage().substring(1) + "/picture?type=large")
                        .resize(50, 50)
                        .centerCrop()
                        .transform(new CircleTransform())
                        .into(holderView.imgFriend);
            } else {
                Picasso.with(context)
                        .load(vimeFriend.getImage())
                        .resize(60, 60)
                        .centerCrop()
                        .transform(new CircleTransform())
                        .into(holderView.imgFriend);
            }
        } else {
            // With no image, the default user icon is loaded. This also replaces any avatar left
            // in a recycled row.
            Picasso.with(context)
                    .load(R.drawable.icon_user)
                    .resize(60, 60)
                    .centerCrop()
                    .transform(new CircleTransform())
                    .into(holderView.imgFriend);
        }


        // Status and column decide how the switch looks and set the friend's local on/off flag.
        // The switch is on when the status is 0, or when the status equals the column (gray
        // background). For example, status 2 with column 1 shows off on white, while status 2 with
        // column 2 shows on on gray. Status 3 is always off on gray.
        final int friendAlarmStatus = vimeFriend.getFriendStatus();
        final int column = vimeFriend.getColumn();
        switch (friendAlarmStatus) {
            case 0:

                //set switch on
                holderView.rlFriendsItem.setBackgroundColor(context.getResources().getColor(R.color.color_white));
                holderView.imgvFriendOnOff.setBackgroundResource(R.drawable.switch_on);
                vimeFriend.setCheckOnOffLocal(true);
                break;

            case 1:
                // A column other than 1 or 2 matches no case, so the row keeps whatever
                // background, icon and local flag it had before.
                switch (column) {
                    case 1:
                        //set switch on
                        holderView.rlFriendsItem.setBackgroundColor(context.getResources().getColor(R.color.color_gray_light));
                        holderView.imgvFriendOnOff.setBackgroundResource(R.drawable.switch_on);
                        vimeFriend.setCheckOnOffLocal(true);
                        break;

                    case 2:
                        //set switch off
                        holderView.rlFriendsItem.setBackgroundColor(context.getResources().getColor(R.color.color_white));
                        holderView.imgvFriendOnOff.setBackgroundResource(R.drawable.switch_off);
                        vimeFriend.setCheckOnOffLocal(false);
                        break;
                }
                break;

            case 2:
                switch (column) {
                    case 1:
                        //set switch off
                        holderView.rlFriendsItem.setBackgroundColor(context.getResources().getColor(R.color.color_white));
                        holderView.imgvFriendOnOff.setBackgroundResource(R.drawable.switch_off);
                        vimeFriend.setCheckOnOffLocal(false);
                        break;

                    case 2:
                        //set switch on
                        holderView.rlFriendsItem.setBackgroundColor(context.getResources().getColor(R.color.color_gray_light));
                        holderView.imgvFriendOnOff.setBackgroundResource(R.drawable.switch_on);
                        vimeFriend.setCheckOnOffLocal(true);
                        break;
                }
                break;

            case 3:
                holderView.rlFriendsItem.setBackgroundColor(context.getResources().getColor(R.color.color_gray_light));
                holderView.imgvFriendOnOff.setBackgroundResource(R.drawable.switch_off);
                vimeFriend.setCheckOnOffLocal(false);
                break;
        }


        // Both status and column are captured when the row is bound, so one tap acts on the values
        // shown, even if the friend object has changed since.
        holderView.imgvFriendOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a connection nothing changes and only a toast is shown.
                if (internetCheck.checkInternet()) {

                    // Switching off. From status 0, column 1 moves the friend to status 2 and
                    // column 2 moves it to status 1. From status 1 or 2, if the column equals the
                    // status, the status becomes 3; otherwise the column is set to 2. Each path
                    // sets the local flag to false and redraws. Trace: status 0, column 1 becomes
                    // status 2, which is drawn as off on white.
                    if (vimeFriend.isCheckOnOffLocal() == true) {                                 //switch on
                        switch (friendAlarmStatus) {
                            case 0:
                                switch (column) {
                                    case 1:
                                        //set status = 2

                                        vimeFriend.setFriendStatus(2);
                                        vimeFriend.setCheckOnOffLocal(false);
                                        notifyDataSetChanged();
                                        break;

                                    case 2:
                                        //set status = 1
                                        vimeFriend.setFriendStatus(1);
                                        vimeFriend.setCheckOnOffLocal(false);
                                        notifyDataSetChanged();
                                        break;

                                }
                                break;

                            case 1:
                                if (column != 1) {
                                    vimeFriend.setColumn(2);
                                } else {
                                    //set status = 3     : out all group
                                    vimeFriend.setFriendStatus(3);
                                }
                                vimeFriend.setCheckOnOffLocal(false);
                                notifyDataSetChanged();
                                break;

                            case 2:
                                if (column != 2) {
                                    vimeFriend.setColumn(2);
                                } else {
                                    //set status = 3     : out all group
                                    vimeFriend.setFriendStatus(3);
                                }
                                vimeFriend.setCheckOnOffLocal(false);
                                notifyDataSetChanged();
                                break;

                        }
                    } else {                //switch off
                        // Switching on. Status 1 or 2 goes back to 0. Status 3 takes the column's
                        // value as its status, for example column 2 gives status 2. Each path sets
                        // the local flag to true. Status 0 with the switch off matches no case
                        // here.
                        switch (friendAlarmStatus) {

                            case 1:
                            case 2:
                                //set status = 0
                                vimeFriend.setFriendStatus(0);
                                vimeFriend.setCheckOnOffLocal(true);
                                notifyDataSetChanged();
                                break;

                            case 3:
                                switch (column) {
                                    case 1:
                                        //set status = 1
                                        vimeFriend.setFriendStatus(1);
                                        vimeFriend.setCheckOnOffLocal(true);
                                        notifyDataSetChanged();
                                        break;
                                    case 2:
                                        //set status = 2
                                        vimeFriend.setFriendStatus(2);
                                        vimeFriend.setCheckOnOffLocal(true);
                                        notifyDataSetChanged();
                                        break;
                                }
                                break;
                        }
                    }
                    // Runs after every tap that passes the connection check, even when no case
                    // matched. In that case it sends the local flag left by the last bind.
                    updateData(vimeFriend);

                } else {
                    toastCustom.displayToastCenter(R.string.text_internet_error);
                }
            }
        });

        // Stores the friend's id under "userReceiveId" before calling checkCurrentStatus, while
        // the static gate blocks repeated taps.
        holderView.rlFriendsClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (internetCheck.checkInternet()) {

                    if (checkOneClickWhenWaitAsyc == false) {
                        checkOneClickWhenWaitAsyc = true;
                        String receiverUserId = vimeFriend.getFriendId();
                        prefs.putStringParams("userReceiveId", receiverUserId);
                        context.checkCurrentStatus(vimeFriend.getFriendId());
                        System.out.println("receiver Id: " + prefs.getStringParams("userReceiveId") + "\n" + "user Id: " + prefs.getStringParams("userId"));
                    }

                } else {
                    toastCustom.displayToastCenter(R.string.text_internet_error);
                }
            }
        });
        /*
        Delete friend
         */
        holderView.rlFriendsClick.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Reads the friend again from the list by position and keeps it in
                // vimeFriendToRemove, which removeFriend needs later. Returning true uses up the
                // long press.
                vimeFriendToRemove = vimeFriendArrayList.get(position);
                configRemoveFriendDialog = new ConfigRemoveFriendDialog(context, vimeFriendToRemove);
                configRemoveFriendDialog.show();
                // Consumes the long press, so releasing the finger does not also deliver the row click.
                return true;
            }
        });


        return convertView;
    }

    /**
     * Requires an earlier long press to set vimeFriendToRemove. getPosition finds that friend with
     * an equality search in the backing list, and the list is then redrawn.
     */
    public void removeFriend() {

        vimeFriendArrayList.remove(getPosition(vimeFriendToRemove));
        notifyDataSetChanged();

    }


    /**
     * Maps the local flag to the "on" or "off" text that the activity sends for this friend's id.
     */
    public void updateData(VimeFriend vimeFriend) {
        if (vimeFriend.isCheckOnOffLocal()) {
            context.sendRequestOnOff(vimeFriend.getFriendId(), "on");
        } else {
            context.sendRequestOnOff(vimeFriend.getFriendId(), "off");
        }
    }
}
