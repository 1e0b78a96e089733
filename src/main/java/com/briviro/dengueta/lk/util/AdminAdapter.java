/*
 * Builds one list row per AdminUser. getView inflates the list_row layout, puts a condensed Roboto
 * font from the app assets on its three text views, and fills in the user's name and role plus an
 * area line. The list passed to the constructor is kept in a field, and getView indexes it
 * directly by position.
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

public class AdminAdapter extends ArrayAdapter<AdminUser> {
    GlobalData global = GlobalData.getInstance();

    private final Context context;
    private final ArrayList<AdminUser> itemsArrayList;

    /**
     * The list goes to the ArrayAdapter superclass, which reports its size as the row count, and
     * is also kept here for getView to read.
     */
    public AdminAdapter(Context context, ArrayList<AdminUser> itemsArrayList) {

        super(context, R.layout.list_row, itemsArrayList);

        this.context = context;
        this.itemsArrayList = itemsArrayList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The font is loaded by file name from the assets folder on each call, so the file must
        // ship with the app's assets.
        Typeface custom_font = Typeface.createFromAsset(context.getAssets(),
                "RobotoCondensed-Regular.ttf");
        // 2. Get rowView from inflater
        View rowView = inflater.inflate(R.layout.list_row, parent, false);

        // 3. Get the text views from the rowView
        TextView userName = (TextView) rowView.findViewById(R.id.userName);
        // Each row is freshly inflated, so these lookups always find the layout's own views.
        TextView userRole = (TextView) rowView.findViewById(R.id.userRole);
        TextView type = (TextView) rowView.findViewById(R.id.type);

        userName.setTypeface(custom_font);
        userRole.setTypeface(custom_font);
        type.setTypeface(custom_font);

         // Each line is a fixed prefix plus the getter's value, so a null name prints as "Name :
         // null".
         userName.setText("Name : "+itemsArrayList.get(position).getUserName());
        userRole.setText("Role : "+itemsArrayList.get(position).getUserRole());

        // Health authorities have no area, so the area line is hidden for them
        if(itemsArrayList.get(position).getUserRole().equals("Health Authority")){
            // The role is compared exactly and case-sensitively, so "health authority" in lower
            // case would still show an area, and a null role throws here.
            type.setVisibility(View.GONE);
        }else{
            // Any other role shows the area with its prefix, e.g. area "North" gives "Area :
            // North".
            type.setText("Area : "+itemsArrayList.get(position).getArea());
            type.setVisibility(View.VISIBLE);
        }

        // 4. return rowView
        return rowView;
    }
}
