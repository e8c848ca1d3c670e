/*
 * Adapter for a language list: each row inflates cellalingua and shows the lingua value from the
 * map at that position.
 */
package com.welritia.smarthome;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class linguaAdapter extends ArrayAdapter<ArrayList> {
    private ArrayList<HashMap<String, Object>> arrs;
    public linguaAdapter(Context context, int resource, ArrayList objects) {
        // The resource argument is ignored, and arrs keeps the list typed as maps so getView can
        // read the lingua key.
        super(context, 0, objects);
        arrs=objects;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = ((Activity) this.getContext()).getLayoutInflater();
        View row;
        row = inflater.inflate(R.layout.cellalingua,null);
        TextView tv=(TextView)row.findViewById(R.id.etichetta);
        tv.setText((CharSequence)arrs.get(position).get("lingua"));

        return row;
    }
}
