/*
 * Shows posted reports in a list, each row a report_row layout with four label and value text
 * pairs plus a thumbnail loaded over the network. The Volley ImageLoader comes from the
 * AppController singleton when the adapter is created, and getView fetches it again if it is still
 * null. getView sets the assets font on all eight text views and copies time, poster name, place
 * and comment from the report. It then gives the thumbnail a URL built from a fixed base and the
 * report's image name, so the loader can request the picture.
 */
package com.briviro.dengueta.lk.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.briviro.dengueta.lk.R;

import java.util.ArrayList;

public class ReportAdapter extends ArrayAdapter<Report>{
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    GlobalData global = GlobalData.getInstance();

	private final Context context;
	private final ArrayList<Report> itemsArrayList;

	/**
	 * The list also goes to the superclass, whose count decides which positions getView is asked
	 * for.
	 */
	public ReportAdapter(Context context, ArrayList<Report> itemsArrayList) {

		super(context, R.layout.report_row, itemsArrayList);

		this.context = context;
		this.itemsArrayList = itemsArrayList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// 1. Create inflater
		LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Typeface custom_font = Typeface.createFromAsset(context.getAssets(),
	            "RobotoCondensed-Regular.ttf");
		// 2. Get rowView from inflater

		View rowView = inflater.inflate(R.layout.report_row, parent, false);

		// 3. Get the label, text and thumbnail views from the rowView
		TextView labelPostedOn = (TextView) rowView.findViewById(R.id.labelPostedOn);
		TextView labelPostedby = (TextView) rowView.findViewById(R.id.labelPostedby);
		TextView labelPostedplace = (TextView) rowView.findViewById(R.id.labelPostedplace);
		// The four labels come from the layout, and only their font is changed here.
		TextView labelPostedissue = (TextView) rowView.findViewById(R.id.labelPostedissue);


		TextView textPostedOn = (TextView) rowView.findViewById(R.id.textPostedOn);
		TextView textPostedby = (TextView) rowView.findViewById(R.id.textPostedby);
		TextView textPostedplace = (TextView) rowView.findViewById(R.id.textPostedplace);
		TextView textPostedissue = (TextView) rowView.findViewById(R.id.textPostedissue);

		// Looked up again whenever the field is still null, so a row built later can still receive
		// a loader.
		if (imageLoader == null)
			imageLoader = AppController.getInstance().getImageLoader();
		NetworkImageView thumbNail = (NetworkImageView) rowView
				.findViewById(R.id.thumbnail);

		labelPostedOn.setTypeface(custom_font);
		labelPostedby.setTypeface(custom_font);
		labelPostedplace.setTypeface(custom_font);
		labelPostedissue.setTypeface(custom_font);

		textPostedOn.setTypeface(custom_font);
		textPostedby.setTypeface(custom_font);
		textPostedplace.setTypeface(custom_font);
		textPostedissue.setTypeface(custom_font);


		// 4. Set the text for TextView
		textPostedOn.setText(itemsArrayList.get(position).getCurTime());
		textPostedby.setText(itemsArrayList.get(position).getPublicName());
		textPostedplace.setText(itemsArrayList.get(position).getPlace());
		textPostedissue.setText(itemsArrayList.get(position).getComment());
		// thumbnail image
		String imageUrl = "http://reports.example/dengue/"+itemsArrayList.get(position).getImageName();

		// NetworkImageView starts the request through the loader. The image name is appended as
		// is, so name "a.jpg" gives the base followed by "a.jpg", and a null name gives a URL
		// ending in "null".
		thumbNail.setImageUrl(imageUrl, imageLoader);

		// 5. return rowView
		return rowView;
	}
}
