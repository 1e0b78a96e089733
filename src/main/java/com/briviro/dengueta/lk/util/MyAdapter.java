/*
 * Renders patients into list rows using the same row layout as the status-icon list, but it never
 * reads the status, so it also works for patients built without one. The layout's status image is
 * left as the layout defines it. getView inflates a fresh row, sets the assets font on three text
 * views, and writes age, name with GN division, and place from the patient at that position.
 */
package com.briviro.dengueta.lk.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.briviro.dengueta.lk.R;

import java.util.ArrayList;

public class MyAdapter extends ArrayAdapter<Patient> {
    GlobalData global = GlobalData.getInstance();

    private final Context context;
    private final ArrayList<Patient> itemsArrayList;

    /**
     * The same list is the superclass's backing data, which decides how many rows are requested,
     * and the source that getView reads from.
     */
    public MyAdapter(Context context, ArrayList<Patient> itemsArrayList) {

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

        // 3. Get the text views from the rowView
        TextView patientName = (TextView) rowView.findViewById(R.id.patientName);
        // Age is written to the view with id patientHospital and place to the one with id
        // patientAge.
        TextView ageText = (TextView) rowView.findViewById(R.id.patientHospital);
        TextView placeText = (TextView) rowView.findViewById(R.id.patientAge);

        patientName.setTypeface(custom_font);
        ageText.setTypeface(custom_font);
        placeText.setTypeface(custom_font);
        // 4. Set the text for TextView
        ageText.setText("Age - " + itemsArrayList.get(position).getPatientAge());
        // A null name or GN division is printed as the text "null", not left blank.
        patientName.setText(itemsArrayList.get(position).getPatientName() + " at " + itemsArrayList.get(position).getPatientGnd());
        // Place is set as is, so a null place leaves the view empty, unlike the concatenated lines
        // above.
        placeText.setText(itemsArrayList.get(position).getPatientPlace());

        // 5. return rowView

        return rowView;
    }
}
