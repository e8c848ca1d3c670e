/*
 * Activity that lists the saved favourites in portrait. It rebuilds the list from preferiti.elenco
 * when created and whenever edizioniAdapterPreferito calls aggiornaTabella after a deletion.
 */
package com.welritia.smarthome;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

public class elencoPreferiti extends AppCompatActivity {



    ArrayList<HashMap<String, Object>> arr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        setContentView(R.layout.activity_elenco_preferiti);

        aggiornaTabella();

    }

    public void aggiornaTabella(){


        preferiti pre=new preferiti();


        arr=pre.elenco();


        // An empty result hides the ListView, and INVISIBLE keeps its layout space. Otherwise a
        // new adapter replaces any previous one.
        if(arr.size()>0){

            ListView lv=(ListView) findViewById(android.R.id.list);
            lv.setVisibility(View.VISIBLE);


            edizioniAdapterPreferito adapter = new edizioniAdapterPreferito(this, R.layout.cellapreferito, arr);
            lv.setAdapter(adapter);

        }
        else{
            ListView lv=(ListView) findViewById(android.R.id.list);
            lv.setVisibility(View.INVISIBLE);
        }
    }


}
