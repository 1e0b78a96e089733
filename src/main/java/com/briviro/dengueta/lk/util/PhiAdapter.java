/*
 * Lists patients using the phi_row layout. Each getView call inflates a row, sets the assets font
 * on three text views, and writes age, name at GN division, place and the patient ID. It then
 * chooses an alert or tick icon from the status. The status must parse as an integer, so patients
 * need the seven-argument constructor or setStatus before they are shown.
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

public class PhiAdapter extends ArrayAdapter<Patient>{
    GlobalData global = GlobalData.getInstance();

	private final Context context;
	private final ArrayList<Patient> itemsArrayList;

	/**
	 * The given list backs the superclass's row count, and getView indexes it directly.
	 */
	public PhiAdapter(Context context, ArrayList<Patient> itemsArrayList) {

		super(context, R.layout.phi_row, itemsArrayList);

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

		View rowView = inflater.inflate(R.layout.phi_row, parent, false);

		// 3. Get the text and status image views from the rowView
		TextView patientName = (TextView) rowView.findViewById(R.id.patientName);
		// As in the other patient rows, age goes to the view with id patientHospital and place to
		// the one with id patientAge.
		TextView ageText = (TextView) rowView.findViewById(R.id.patientHospital);
		TextView placeText = (TextView) rowView.findViewById(R.id.patientAge);
		ImageView StatusImage = (ImageView) rowView.findViewById(R.id.StatusImage);
		// This view shows the patient ID as stored and, unlike the other three, keeps the layout's
		// own font.
		TextView phiid = (TextView) rowView.findViewById(R.id.phiid);

		patientName.setTypeface(custom_font);
		ageText.setTypeface(custom_font);
		placeText.setTypeface(custom_font);
		// 4. Set the text for TextView
		ageText.setText("Age - "+itemsArrayList.get(position).getPatientAge());
		patientName.setText(itemsArrayList.get(position).getPatientName()+" at "+itemsArrayList.get(position).getPatientGnd());
		placeText.setText(itemsArrayList.get(position).getPatientPlace());
		phiid.setText(itemsArrayList.get(position).getPatientId());

		// Status 1 shows the alert icon and any other integer, e.g. 0, shows the tick. Null or
		// non-numeric text throws NumberFormatException.
		if(Integer.valueOf(itemsArrayList.get(position).getStatus()) ==1 ){
			StatusImage.setImageResource(R.drawable.alert);
			
		}else{
			StatusImage.setImageResource(R.drawable.tick);
			}
		// 5. return rowView
		return rowView;
	}
}
