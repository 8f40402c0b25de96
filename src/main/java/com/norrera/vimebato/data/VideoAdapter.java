/*
 * Feeds a grid of video thumbnails from a list of ClassVideo entries held by the gallery activity.
 * For each position, getView inflates a row and sizes its image container relative to the current
 * display. It then shows that entry's duration text and thumbnail bitmap, and the row count comes
 * straight from the list size.
 */
package com.norrera.vimebato.data;

import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrera.vimebato.GalleryActivity;
import com.norrera.vimebato.R;

import java.util.ArrayList;

public class VideoAdapter extends BaseAdapter {
	private ArrayList<ClassVideo> listArray ;
	int layoutId = 0;
	int wid = 0;
	int height = 0;
	private GalleryActivity context;
	
	public VideoAdapter(GalleryActivity context, int layoutId, ArrayList<ClassVideo> listVideo){
		this.listArray = listVideo;
		this.layoutId = layoutId;
		this.context = context;
	}
	
	private class ViewHolder{
		ImageView imgvImageVideo;
		ImageView imgvImagePlay;
		RelativeLayout rlContainImage;
		TextView tvDuration;
	}
	
	@Override
	public int getCount() {
		return listArray.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		ViewHolder holder = new ViewHolder();
		// A fresh row and holder are built on every call; the recycled convertView passed in is
		// not used.
		View rowView = inflater.inflate(R.layout.item_gridview_video_layout, parent, false);
		holder.imgvImageVideo  = (ImageView)rowView.findViewById(R.id.imgvImageVideo);
		holder.imgvImagePlay  = (ImageView)rowView.findViewById(R.id.imgvImagePlay);
		holder.rlContainImage = (RelativeLayout)rowView.findViewById(R.id.rlContainImage);
		holder.tvDuration = (TextView)rowView.findViewById(R.id.tvDuration);
		// The display size is read on every call, so rows built after a rotation get their cells
		// sized from the new width and height.
		Display display = context.getWindowManager().getDefaultDisplay();
         int height = display.getHeight();
         int width = display.getWidth();

		
		RelativeLayout.LayoutParams styleRelativeContainImage = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Sizes scale from a 480x800 reference screen with integer division: on a 720x1280 display
		// the container is 720*150/480 = 225 wide and 1280*150/800 = 240 high, with top and bottom
		// margins of 1280*3/800 = 4.
		styleRelativeContainImage.width = width*150/480;
		styleRelativeContainImage.height = height*150/800;
		styleRelativeContainImage.topMargin = height*3/800;
		styleRelativeContainImage.bottomMargin = height*3/800;
		holder.rlContainImage.setLayoutParams(styleRelativeContainImage);
		
		// The position must lie within the list, since ArrayList.get throws
		// IndexOutOfBoundsException otherwise.
		holder.tvDuration.setText(listArray.get(position).getDurationVideo());
		
		holder.imgvImageVideo.setImageBitmap(listArray.get(position).getBmThumbnail());
		
		return rowView;
	}


}
