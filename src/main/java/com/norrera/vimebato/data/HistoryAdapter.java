/*
 * Shows a history list of MissAlarm rows, each with the receiving user's name, the alarm time and
 * an optional thumbnail bitmap taken from the MissAlarm. Every getView call inflates a new row. A
 * separate helper and AsyncTask can pull a frame from a video path in the background and put it
 * into the last bound thumbnail view.
 */
package com.norrera.vimebato.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrera.vimebato.R;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryAdapter extends ArrayAdapter<MissAlarm> {

    Context context;
    private ArrayList<MissAlarm> listAlarmArrayList;
    /**
     * Holds only the thumbnail view of the last bound row. AsyncLoadThumbVideo writes its result
     * into this field.
     */
    ImageView imgThum;
    private PREFS prefs;
    private Bitmap bm;

    public HistoryAdapter(Context context, ArrayList<MissAlarm> historyAlarm) {
        super(context, R.layout.layout_item_lv_history, historyAlarm);
        this.context = context;
        this.listAlarmArrayList = historyAlarm;
    }

    @Override
    public int getCount() {
        return listAlarmArrayList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are never recycled: convertView is ignored and a fresh layout is inflated each
        // time.
        prefs = PREFS.getInstance(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.layout_item_lv_history, parent, false);


        MissAlarm missAlarm = listAlarmArrayList.get(position);
        TextView tvNickname = (TextView) rowView.findViewById(R.id.tvNameUserGet);
        TextView tvAlarmTime = (TextView) rowView.findViewById(R.id.tvAlarmTime);
        imgThum = (ImageView) rowView.findViewById(R.id.img_video);
        // A null thumbnail leaves the layout's own image in place.
        if (missAlarm.getThumbnal() != null)
            imgThum.setImageBitmap(missAlarm.getThumbnal());


        tvNickname.setText(missAlarm.getUserGetName());
        Log.d("===", "tvNickname " + missAlarm.getUserGetName());
        String strAlarmTime = missAlarm.getAlarmTime();
        // Replaces the first "-" in the time with a space, so "08:30-Mon" becomes "08:30 Mon".
        // With no "-", indexOf gives -1, substring throws, the exception is caught, and the time
        // view keeps its layout text.
        int indexC = strAlarmTime.indexOf("-");
        try {
            tvAlarmTime.setText(strAlarmTime.substring(0, indexC) + " " + strAlarmTime.substring(indexC + 1, strAlarmTime.length()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowView;
    }


    /**
     * Reads a frame at no given time (getFrameAtTime with no argument). From API 14 onward,
     * setDataSource gets an empty header map, which also allows remote paths.
     */
    private Bitmap retriveVideoFrameFromVideo(String videoPath) {

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mediaMetadataRetriever.setDataSource(videoPath, new HashMap<String, String>());
        } else {
            mediaMetadataRetriever.setDataSource(videoPath);
        }

        return mediaMetadataRetriever.getFrameAtTime();
    }

    /**
     * Takes a video path as its only parameter, pulls the frame off the UI thread, and sets it on
     * imgThum on the UI thread.
     */
    private class AsyncLoadThumbVideo extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return retriveVideoFrameFromVideo(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            imgThum.setImageBitmap(result);
            super.onPostExecute(result);
        }
    }
}
