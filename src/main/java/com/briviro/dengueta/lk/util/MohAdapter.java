/*
 * Shows patients in a list, one row layout each, with a read or unread icon taken from the
 * patient's status. getView inflates the row, puts the assets font on three text views, and writes
 * age, name with GN division, and place. Status is parsed as an integer here, so every Patient
 * given to this adapter needs a numeric status, which only the seven-argument Patient constructor
 * or setStatus sets.
 */
package com.briviro.dengueta.lk.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briviro.dengueta.lk.R;

import java.util.ArrayList;

public class MohAdapter extends ArrayAdapter<Patient>{
    GlobalData global = GlobalData.getInstance();

	private final Context context;
	private final ArrayList<Patient> itemsArrayList;

	/**
	 * The list backs the superclass's row count, and getView indexes it directly.
	 */
	public MohAdapter(Context context, ArrayList<Patient> itemsArrayList) {

		super(context, R.layout.row, itemsArrayList);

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

		View rowView = inflater.inflate(R.layout.row, parent, false);

		// 3. Get the text and status image views from the rowView
		TextView patientName = (TextView) rowView.findViewById(R.id.patientName);
		// Age is written into the view whose id is patientHospital, and place into the one whose
		// id is patientAge. The local names follow the data, not the ids.
		TextView ageText = (TextView) rowView.findViewById(R.id.patientHospital);
		TextView placeText = (TextView) rowView.findViewById(R.id.patientAge);
		ImageView StatusImage = (ImageView) rowView.findViewById(R.id.StatusImage);

		patientName.setTypeface(custom_font);
		ageText.setTypeface(custom_font);
		placeText.setTypeface(custom_font);
		// 4. Set the text for TextView
		ageText.setText("Age - "+itemsArrayList.get(position).getPatientAge());
		// Name and GN division are joined with " at "; a null GN division prints as "null".
		patientName.setText(itemsArrayList.get(position).getPatientName()+" at "+itemsArrayList.get(position).getPatientGnd());
		placeText.setText(itemsArrayList.get(position).getPatientPlace());


		// Integer.valueOf does not trim, so only the exact text "1" selects the read icon. Any
		// other integer, such as 0 or 2, shows unread, and a null, padded or non-numeric status
		// throws NumberFormatException.
		if(Integer.valueOf(itemsArrayList.get(position).getStatus()) ==1 ){
			StatusImage.setImageResource(R.drawable.read);
		}else{
			StatusImage.setImageResource(R.drawable.unread);
		}
		// 5. return rowView
		return rowView;
	}
}
