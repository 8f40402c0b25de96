/*
 * Fills a search-result list with one row per user, showing the name, an optional round avatar and
 * a button whose label depends on the friend status. Only an add action is wired to the network. A
 * tap checks connectivity and then hands the user's id to the activity, which sends the friend
 * request.
 */
package com.norrera.vimebato.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.norrera.vimebato.FindFriendActivity;
import com.norrera.vimebato.R;
import com.norrera.vimebato.ToastCustom.ToastCustom;
import com.norrera.vimebato.internet.InternetCheck;
import com.norrera.vimebato.utility.CircleTransform;

import java.util.ArrayList;

public class FindFriendAdapter extends ArrayAdapter {

    private FindFriendActivity context;
    /**
     * The list shared with the ArrayAdapter super constructor; getCount and every row read from
     * it.
     */
    private ArrayList<VimeFriend> findFriendArrList;

    public FindFriendAdapter (FindFriendActivity context, ArrayList<VimeFriend> findFriendArrList){
        super(context, R.layout.layout_item_lv_find_friend, findFriendArrList);
        this.context = context;
        this.findFriendArrList = findFriendArrList;
    }

    @Override
    public int getCount() {
        return findFriendArrList.size();
    }

    /**
     * Inflates a fresh row on every call, so each row starts from the layout defaults and no view
     * state needs resetting.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View rowView = layoutInflater.inflate(R.layout.layout_item_lv_find_friend, parent, false);

        RelativeLayout rlWrapFindItem = (RelativeLayout)rowView.findViewById(R.id.rlWrapFindItem);
        TextView tvNickname = (TextView)rowView.findViewById(R.id.tvFindNickname);
        Button btnFriendStatus = (Button) rowView.findViewById(R.id.btnFindRequest);
        ImageView imgAvata = (ImageView)rowView.findViewById(R.id.img_avata);


        // If the list is empty, the row is returned with its layout defaults only.
        if(findFriendArrList!=null&&findFriendArrList.size()>0) {
            tvNickname.setText(findFriendArrList.get(position).getFriendName());
            int friendStatus = findFriendArrList.get(position).getFriendStatus();
            // An empty string keeps the layout avatar. A leading "f" is stripped and the rest is
            // put into a profile-picture URL; any other value is loaded as a URL. Both paths crop
            // to 50x50 and round the image.
            if(!findFriendArrList.get(position).getImage().equals("")) {
                if (findFriendArrList.get(position).getImage().startsWith("f")) {
                    Picasso.with(context)
                            .load("https://graph.facebook.com/" + findFriendArrList.get(position).getImage().substring(1) + "/picture?type=large")
                            .resize(50, 50)
                            .centerCrop()
                            .transform(new CircleTransform())
                            .into(imgAvata);
                } else {
                    Picasso.with(context)
                            .load(findFriendArrList.get(position).getImage())
                            .resize(50, 50)
                            .centerCrop()
                            .transform(new CircleTransform())
                            .into(imgAvata);
                }
            }
            // Status 0 or any unlisted value, such as 7, shows an enabled add button. Status 1
            // shows a disabled "waiting" label and also greys the button and the whole row. Status
            // 2 shows "friend" and status 3 shows "refused", both disabled. Only status 1 changes
            // backgrounds, which is safe because every row is freshly inflated.
            switch (friendStatus) {
                case 0:
                    btnFriendStatus.setText(R.string.text_add);
                    btnFriendStatus.setEnabled(true);
                    break;
                case 1:
                    btnFriendStatus.setText(R.string.text_waiting);
                    btnFriendStatus.setEnabled(false);
                    btnFriendStatus.setBackgroundResource(R.drawable.border_blue_bg_gray_light);
                    rlWrapFindItem.setBackgroundColor(context.getResources().getColor(R.color.color_gray_light));
                    break;
                case 2:
                    btnFriendStatus.setText(R.string.text_friend);
                    btnFriendStatus.setEnabled(false);
                    break;
                case 3:
                    btnFriendStatus.setText(R.string.text_refused);
                    btnFriendStatus.setEnabled(false);
                    break;
                default:
                    btnFriendStatus.setText(R.string.text_add);
                    btnFriendStatus.setEnabled(true);
                    break;
            }
            // The listener re-reads the item at the captured position when tapped, and creates its
            // connectivity checker and toast helper per tap.
            btnFriendStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InternetCheck internetCheck = new InternetCheck(context);
                    ToastCustom toastCustom = new ToastCustom(context);
                    if(internetCheck.checkInternet()) {
                        VimeFriend vimeFriend = findFriendArrList.get(position);
                        // Fixed endpoint; the activity performs the request using the selected
                        // user's friend id.
                        String url = "http://app-server.example/vimebato/addfriends.php";
                        String userid = vimeFriend.getFriendId();
                         context.sendRequestAddFriend(url, userid);
                    }else{
                        toastCustom.displayToastCenter(R.string.text_internet_error);
                    }
                }
            });
        }

        return rowView;
    }
}
