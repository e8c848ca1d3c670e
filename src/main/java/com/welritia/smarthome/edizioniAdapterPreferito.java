/*
 * Builds the rows of the favourites list: each row shows a cover image read from a local file on
 * external storage, an open button and a delete button. getView sizes each row from the screen and
 * reads the row's map by position from the list passed to the constructor. Tapping the image or
 * the open button writes the row's ediz and nome into appDelegate.sh and starts giornale. The
 * delete button passes nome to preferiti and then calls back into the hosting elencoPreferiti, so
 * the adapter must be created with that activity as its context.
 */
package com.welritia.smarthome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class edizioniAdapterPreferito extends ArrayAdapter<ArrayList> {
    private Context mContext;

    /**
     * Same list that is given to super, kept with its map type so getView and the listeners can
     * read keys such as nome and ediz by position.
     */
    private ArrayList<HashMap<String, Object>> arrs;
    ImageLoaderConfiguration config;

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager= (ConnectivityManager) ((Activity)this.getContext()).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    public edizioniAdapterPreferito(Context context, int resource, ArrayList objects) {
        // The resource argument is ignored and 0 goes to the superclass, because getView inflates
        // cellapreferito itself.
        super(context, 0, objects);
        mContext = context;

        arrs = objects;



    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = ((Activity) this.getContext()).getLayoutInflater();
        View row;

        row = inflater.inflate(R.layout.cellapreferito,null);
        Display display = ((Activity)super.getContext()).getWindowManager().getDefaultDisplay();



        int width;
        int height;
        // Display.getSize exists only from HONEYCOMB_MR2 on, so older devices fall back to
        // getWidth and getHeight.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)  {
            width = display.getWidth();  // deprecated
            height = display.getHeight();  // deprecated

        }
        else {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;

        }

        // Each row gets a quarter of the screen height. On a 1080x1920 screen that is 480, so the
        // image is 470 tall and 360 wide.
        height=height/4;
        row.setMinimumHeight(height);
        Button button=(Button) row.findViewById(R.id.buttonVisualizza);

        ImageView iv=(ImageView) row.findViewById(R.id.edizioneImage);
        iv.getLayoutParams().height = height-10;
        iv.getLayoutParams().width = width/3;


        File extstore = Environment.getExternalStorageDirectory();

        File myDir= new File (extstore.getAbsolutePath()+"/clor/"+appDelegate.sh.getRivista()+"/");
        // Creates the per-rivista folder if it is missing; the cover file is read from this
        // folder.
        myDir.mkdirs();

        // A missing or unreadable file falls back to the icon drawable through showImageOnFail.
        String urlToLoad="file:///"+extstore.getAbsolutePath()+"/clor/"+appDelegate.sh.getRivista()+"/"+arrs.get(position).get("nome")+"_source.jpg";


        config = new ImageLoaderConfiguration.Builder(getContext()).build();

        ImageLoader.getInstance().init(config);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .showImageForEmptyUri(R.drawable.icon)
                .showImageOnFail(R.drawable.icon)
                .build();
        ImageLoader.getInstance().displayImage(urlToLoad, iv, options);


        button.setOnClickListener(new preferitoListener(position));
        iv.setOnClickListener(new preferitoListener(position));

        Button b=(Button) row.findViewById(R.id.buttonElimina);

        b.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // After the removal the whole list is rebuilt, and this adapter is replaced by a
                // new one.
                preferiti pre=new preferiti();
                pre.eliminaPreferito((String)arrs.get(position).get("nome"));
                ((elencoPreferiti)getContext()).aggiornaTabella();
            }
        });



        return row;
    }

    private class preferitoListener implements View.OnClickListener {

        private final int position;

        public preferitoListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            appDelegate.sh.setPreviewRivista(0);
            appDelegate.sh.setEdizione((String)arrs.get(position).get("ediz"));
            appDelegate.sh.setPaginaCorrente(0);
            appDelegate.sh.setVaiPreferito((String) arrs.get(position).get("nome"));

            Intent i=new Intent(getContext(),giornale.class);
            getContext().startActivity(i);

        }
    }


}
