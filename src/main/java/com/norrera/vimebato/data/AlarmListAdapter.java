/*
 * Shows one row per sent alarm, with the receiver's name, a reformatted alarm time and an optional
 * round avatar, and lets the user cancel an alarm from its row. The adapter and its activity share
 * one list. Cancelling removes the item locally, refreshes the list, and then either updates the
 * home alarm badge or switches the activity to its empty message. Only after that does it ask the
 * activity to send the cancel request with the alarm's row id.
 */
package com.norrera.vimebato.data;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.norrera.vimebato.AlarmListActivity;
import com.norrera.vimebato.HomeActivity;
import com.norrera.vimebato.R;
import com.norrera.vimebato.ToastCustom.ToastCustom;
import com.norrera.vimebato.internet.InternetCheck;
import com.norrera.vimebato.utility.CircleTransform;

import java.util.ArrayList;

public class AlarmListAdapter extends ArrayAdapter<SentAlarmClass> {

    /**
     * Typed as the concrete activity rather than Context so the adapter can reach its message
     * view, list view and cancel-request method.
     */
    AlarmListActivity context;
    /**
     * This is the same list object passed to the ArrayAdapter super constructor, so removals made
     * here are what getCount and notifyDataSetChanged see.
     */
    private ArrayList<SentAlarmClass> sentAlarmClassArrayList;
    private InternetCheck internetCheck;
    private ToastCustom toastCustom;
    private PREFS prefs;
    public AlarmListAdapter(AlarmListActivity context, ArrayList<SentAlarmClass> sentAlarmClassArrayList) {
        super(context, R.layout.layout_item_lv_alarm_list, sentAlarmClassArrayList);
        this.context = context;
        this.sentAlarmClassArrayList = sentAlarmClassArrayList;
        internetCheck = new InternetCheck(context);
        toastCustom = new ToastCustom(context);
    }

    @Override
    public int getCount() {
        return sentAlarmClassArrayList.size();
    }
    /**
     * Inflates a new row on each call and fills it from the item at position; the click handler
     * below keeps both that position and the item captured here.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        prefs = PREFS.getInstance(context);
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View rowView = layoutInflater.inflate(R.layout.layout_item_lv_alarm_list,parent,false);
        final SentAlarmClass sentAlarmClass = sentAlarmClassArrayList.get(position);

        TextView tvNickname = (TextView)rowView.findViewById(R.id.tvNameUserGet);
        TextView tvAlarmTime = (TextView)rowView.findViewById(R.id.tvAlarmTime);
        Button btnCancel= (Button)rowView.findViewById(R.id.btnAlarmListRequest);
        ImageView imgAvata = (ImageView)rowView.findViewById(R.id.img_avata);
        tvNickname.setText(sentAlarmClass.getUserGetName());
        Log.d("===", "tvNickname "+sentAlarmClass.getUserGetName());
        String strAlarmTime = sentAlarmClass.getAlarmTime();
        // Only the first hyphen becomes a space, so "a-b-c" shows as "a b-c". With no hyphen,
        // indexC is -1 and substring(0, -1) throws; the exception is caught and the time view
        // keeps its layout text.
        int indexC = strAlarmTime.indexOf("-");
        try {
            tvAlarmTime.setText(strAlarmTime.substring(0, indexC) + " " + strAlarmTime.substring(indexC+1, strAlarmTime.length()));
        }catch(Exception e){
            e.printStackTrace();
        }
        // An empty image string leaves the layout's avatar. A value starting with "f" has that
        // character dropped, and the rest goes into a profile-picture URL. Any other value is
        // loaded as a URL itself. Both paths crop to 50x50 and round the image.
        if(!sentAlarmClass.getImage().equals("")) {
            if (sentAlarmClass.getImage().startsWith("f")) {
                Picasso.with(context)
                        .load("https://graph.facebook.com/" + sentAlarmClass.getImage().substring(1) + "/picture?type=large")
                        .resize(50, 50)
                        .centerCrop()
                        .transform(new CircleTransform())
                        .into(imgAvata);
            } else {
                Picasso.with(context)
                        .load(sentAlarmClass.getImage())
                        .resize(50, 50)
                        .centerCrop()
                        .transform(new CircleTransform())
                        .into(imgAvata);
            }
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline taps only show a toast and never open the dialog.
                if(internetCheck.checkInternet()) {
                    // A new dialog is built on every tap, with no title and a transparent window
                    // so the layout's own shape shows. Touching outside does not close it; only
                    // Yes or No does.
                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setContentView(R.layout.dialog_confirm);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    TextView tvStrConfirm = (TextView) dialog.findViewById(R.id.tvDialogConfirmText);
                    tvStrConfirm.setText(R.string.text_confirm_cancel_send_alarm);

                    Button btnYes = (Button) dialog.findViewById(R.id.btnDialogYes);
                    Button btnNo = (Button) dialog.findViewById(R.id.btnDialogNo);
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removes by the position captured when this row was built, then
                            // refreshes so the row disappears before the server call.
                            sentAlarmClassArrayList.remove(position);
                            notifyDataSetChanged();
                            if(sentAlarmClassArrayList.size()>0){
                                String alarmCount;
                                alarmCount = Integer.toString(sentAlarmClassArrayList.size());
                                // Badge text is capped at 99: with 150 alarms left it shows "99",
                                // and with 3 left it shows "3".
                                if(sentAlarmClassArrayList.size()>99){
                                    alarmCount = Integer.toString(99);
                                }
                                HomeActivity.tvAlarmCount.setText(alarmCount);
                                HomeActivity.tvAlarmCount.setVisibility(View.VISIBLE);
                            }else{
                                context.tvMessage.setText(R.string.text_no_result_alarm_list);
                                context.tvMessage.setVisibility(View.VISIBLE);
                                context.lvAlarmList.setVisibility(View.GONE);
                                HomeActivity.tvAlarmCount.setVisibility(View.GONE);
                            }
                            dialog.dismiss();
                            // sentAlarmClass was captured before the removal, so its row id is
                            // still available after the item has left the list.
                            updateServer(sentAlarmClass.getAlarmRowId());
                        }
                    });
                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }else{
                    toastCustom.displayToastCenter(R.string.text_internet_error);
                }
            }
        });

        return rowView;
    }
    /**
     * Passes a fixed cancel endpoint and the alarm row id to the activity, which performs the
     * request.
     */
    public void updateServer(String id){
        String url = "http://app-server.example/vimebato/cancelalarm.php";
        context.sendRequestCancelAlarm(url, id);
    }
}
