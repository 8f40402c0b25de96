/*
 * Shows pending friend requests, each with a nickname, an avatar and two buttons. "Ok" sends an
 * accept request through PendingActivity and removes the row. "Not now" only removes the row
 * locally. After either button, the badge on HomeActivity is updated from the list size. When the
 * list becomes empty, the list is hidden and an empty message is shown instead.
 */
package com.norrera.vimebato.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.norrera.vimebato.HomeActivity;
import com.norrera.vimebato.PendingActivity;
import com.norrera.vimebato.R;
import com.norrera.vimebato.ToastCustom.ToastCustom;
import com.norrera.vimebato.internet.InternetCheck;
import com.norrera.vimebato.utility.CircleTransform;

import java.util.ArrayList;

public class PendingContactAdapter extends ArrayAdapter {


    private PendingActivity context;
    private ToastCustom toastCustom;
    private ArrayList<PendingContact> pendingContactArrayList;

    public PendingContactAdapter(PendingActivity context, ArrayList<PendingContact> pendingContactArrayList) {
        super(context, R.layout.layout_item_lv_contact_pending, pendingContactArrayList);
        this.context = context;
        this.pendingContactArrayList = pendingContactArrayList;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, so an avatar is never left over from another
        // contact.
        View rowView = inflater.inflate(R.layout.layout_item_lv_contact_pending, parent, false);

        TextView tvNickname = (TextView) rowView.findViewById(R.id.tvPendingNickname);
        final Button btnOk = (Button) rowView.findViewById(R.id.btnPendingOk);
        final Button btnNotnow = (Button) rowView.findViewById(R.id.btnPendingNotNow);
        ImageView avata = (ImageView) rowView.findViewById(R.id.img_avata);
        final PendingContact pendingContact = pendingContactArrayList.get(position);
        tvNickname.setText(pendingContact.getFriendNickname());

        // With an empty image string, no avatar is loaded and the layout's default shows. A string
        // starting with "f" is an id placed into a fixed profile-picture URL. Anything else is
        // loaded as a URL. Both are loaded at 50x50.
        if (!pendingContact.getImage().equals("")) {
            if (pendingContact.getImage().startsWith("f")) {
                Picasso.with(context)
                        .load("https://graph.facebook.com/" + pendingContact.getImage().substring(1) + "/picture?type=large")
                        .resize(50, 50)
                        .centerCrop()
                        .transform(new CircleTransform())
                        .into(avata);
            } else {
                Picasso.with(context)
                        .load(pendingContact.getImage())
                        .resize(50, 50)
                        .centerCrop()
                        .transform(new CircleTransform())
                        .into(avata);
            }
        }



        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a connection, the row stays and only a toast is shown.
                InternetCheck internetCheck = new InternetCheck(context);

                if (internetCheck.checkInternet()) {
                    String confirmUrl = "http://server.example/vimebato/acceptfriends.php";
                    String friendId = Integer.toString(pendingContact.getFriendListId());
                    System.out.println("friend list id: " + friendId);
                    // Sends the contact's friend-list id with status "2" to the accept endpoint
                    // through the activity. The row is then removed from the list in memory right
                    // away, without waiting for the reply.
                    String status = "2"; //accept
                    context.sendConfirmRequest(confirmUrl, friendId, status);
                    pendingContactArrayList.remove(pendingContact);
                    notifyDataSetChanged();
                    // The badge shows the remaining count, capped at 99, so 150 pending requests
                    // display as "99".
                    if (pendingContactArrayList.size() > 0) {
                        String pendingCount = Integer.toString(pendingContactArrayList.size());
                        if (pendingContactArrayList.size() > 99) {
                            pendingCount = Integer.toString(99);
                        }
                        HomeActivity.tvPendingCount.setText(pendingCount);
                        HomeActivity.tvPendingCount.setVisibility(View.VISIBLE);
                    } else {
                        context.tvMessage.setText(R.string.text_no_result_pending_request);
                        PendingActivity.lvPendingContact.setVisibility(View.GONE);
                        context.tvMessage.setVisibility(View.VISIBLE);
                        HomeActivity.tvPendingCount.setVisibility(View.GONE);
                    }
                } else {
                    toastCustom = new ToastCustom(context);
                    toastCustom.displayToastCenter(R.string.text_internet_error);
                }
            }
        });

        btnNotnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InternetCheck internetCheck = new InternetCheck(context);
                if (internetCheck.checkInternet()) {
                    // Declining only removes the row in memory and updates the badge the same way
                    // as accepting. No request is sent, so the contact only prints its id here.
                    String friendId = Integer.toString(pendingContact.getFriendListId());
                    System.out.println("friend list id: " + friendId);
                    pendingContactArrayList.remove(pendingContact);
                    notifyDataSetChanged();
                    if (pendingContactArrayList.size() > 0) {
                        String pendingCount = Integer.toString(pendingContactArrayList.size());
                        if (pendingContactArrayList.size() > 99) {
                            pendingCount = Integer.toString(99);
                        }
                        HomeActivity.tvPendingCount.setText(pendingCount);
                        HomeActivity.tvPendingCount.setVisibility(View.VISIBLE);
                    } else {
                        context.tvMessage.setText(R.string.text_no_result_pending_request);
                        PendingActivity.lvPendingContact.setVisibility(View.GONE);
                        context.tvMessage.setVisibility(View.VISIBLE);
                        HomeActivity.tvPendingCount.setVisibility(View.GONE);
                    }
                } else {
                    toastCustom = new ToastCustom(context);
                    toastCustom.displayToastCenter(R.string.text_internet_error);
                }
            }
        });

        return rowView;
    }

    /**
     * Uses the same list object given to super, so removals from it change the count after
     * notifyDataSetChanged.
     */
    @Override
    public int getCount() {
        return pendingContactArrayList.size();
    }
}
