/*
 * Builds the rows of the search results: each row shows a small page image fetched from the
 * server, a title, an HTML description in a WebView, a main button and a preview button. For each
 * position, getView reads price, code, gotopageimage and prevnumpage from the row's map. It uses
 * appDelegate.sh.verificaAcquisto to decide whether the item still has to be bought. Opening an
 * item writes edition, page and preview values into appDelegate.sh and starts giornale. An
 * unbought paid item goes to ricerca.provaAcquistoNumero instead, so the adapter must be created
 * with a ricerca activity as its context.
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
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class edizioniAdapterRicerca extends ArrayAdapter<ArrayList> {
    private Context mContext;

    private ArrayList<HashMap<String, Object>> arrs;
    ImageLoaderConfiguration config;

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager= (ConnectivityManager) ((Activity)this.getContext()).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * The resource argument is ignored; rows are always inflated from cellaedizionericerca.
     */
    public edizioniAdapterRicerca(Context context, int resource, ArrayList objects) {
        super(context, 0, objects);
        mContext = context;

        arrs = objects;



    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = ((Activity) this.getContext()).getLayoutInflater();
        View row;
        row = inflater.inflate(R.layout.cellaedizionericerca,null);
        Display display = ((Activity)super.getContext()).getWindowManager().getDefaultDisplay();



        int width;
        int height;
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

        // Same sizing as the favourites rows: each row is a quarter of the screen height, and the
        // image is 10 pixels shorter and a third of the screen wide.
        height=height/4;
        row.setMinimumHeight(height);
        ImageView iv=(ImageView) row.findViewById(R.id.edizioneImage);
        iv.getLayoutParams().height = height-10;
        iv.getLayoutParams().width = width/3;


        // The remote thumbnail path is the server, archivio/contenuti, the rivista, the row's
        // code, then gotopageimage plus _small.jpg. For code 12 and gotopageimage 3 the path ends
        // in 12/3_small.jpg.
        String urlToLoad=appDelegate.sh.getServer()+"archivio/contenuti/"+appDelegate.sh.getRivista()+"/"+arrs.get(position).get("code")+"/"+arrs.get(position).get("gotopageimage")+"_small"+".jpg";

        File extstore = Environment.getExternalStorageDirectory();

        File myDir= new File (extstore.getAbsolutePath()+"/clor/"+appDelegate.sh.getRivista()+"/");
        myDir.mkdirs();

        config = new ImageLoaderConfiguration.Builder(getContext()).build();

        ImageLoader.getInstance().init(config);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .showImageForEmptyUri(R.drawable.icon)
                .showImageOnFail(R.drawable.icon)
                .build();
        ImageLoader.getInstance().displayImage(urlToLoad, iv, options);



        TextView titolo=(TextView) row.findViewById(R.id.nomeEdizione);
        titolo.setText((CharSequence)arrs.get(position).get("titolo"));

        WebView descrizione=(WebView) row.findViewById(R.id.webView1);


        // JavaScript is enabled for the description HTML, and the wide viewport setting makes the
        // WebView honour any viewport meta tag in it.
        descrizione.getSettings().setJavaScriptEnabled(true);
        descrizione.getSettings().setUseWideViewPort(true);

        descrizione.setVerticalScrollBarEnabled(true);
        descrizione.setHorizontalScrollBarEnabled(false);

        // The asset base URL lets relative links and images in the description resolve against the
        // app's bundled assets.
        descrizione.loadDataWithBaseURL("file:///android_asset/", (String) arrs.get(position).get("descrizione"), "text/html", "utf-8", "file:///android_asset/");


        Button b=(Button) row.findViewById(R.id.buttonVisualizza);
        Button btnAnteprima=(Button) row.findViewById(R.id.btnMainPreview);

        // The preview button stays hidden unless the item is paid, not yet bought and has preview
        // pages.
        btnAnteprima.setVisibility(View.INVISIBLE);
        String prezzo=(String)arrs.get(position).get("prezzo");
        // Free items are detected by an exact string match, so a price such as 0 or 0.0 counts as
        // paid. A paid item that is already bought keeps the button text from the layout.
        if(!prezzo.equals("0.00")) {
            boolean trovato=appDelegate.sh.verificaAcquisto((String)arrs.get(position).get("code"));
            if(!trovato){
                b.setText(prezzo+"€");
                // prevnumpage must be a numeric string; otherwise Integer.parseInt throws
                // NumberFormatException.
                if(Integer.parseInt((String) arrs.get(position).get("prevnumpage"))>0) {
                    btnAnteprima.setVisibility(View.VISIBLE);
                    btnAnteprima.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The preview value is set to the number of preview pages, while the
                            // main button always sets it to 0.
                            appDelegate.sh.setPreviewRivista(Integer.parseInt((String) arrs.get(position).get("prevnumpage")));
                            appDelegate.sh.setEdizione((String) arrs.get(position).get("code"));
                            appDelegate.sh.setPaginaCorrente(0);
                            appDelegate.sh.setVaiPreferito((String) arrs.get(position).get("gotopageimage"));

                            Intent i = new Intent(getContext(), giornale.class);
                            getContext().startActivity(i);
                        }
                    });
                }
            }
        }
        else{
            b.setText("Visualizza");
        }


        b.setOnClickListener(new cercaListener(position));
        iv.setOnClickListener(new cercaListener(position));

        return row;
    }

    /**
     * Handles the main button and the image: an unbought paid item goes to the purchase flow, and
     * anything else opens in giornale from page 0 with gotopageimage as the target.
     */
    private class cercaListener implements View.OnClickListener {

        private final int position;

        public cercaListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            appDelegate.sh.setPreviewRivista(0);
            String edizione=(String) arrs.get(position).get("code");
            String prezzo=(String) arrs.get(position).get("prezzo");
            if(!prezzo.equals("0.00")){


                    // The purchase is checked again when the button is tapped, instead of reusing
                    // the result from getView.
                    boolean trovato = appDelegate.sh.verificaAcquisto(edizione);


                if(!trovato){
                    appDelegate.sh.setPreviewRivista(0);
                    ((ricerca)getContext()).provaAcquistoNumero(edizione);
                }
                else {

                    appDelegate.sh.setPreviewRivista(0);
                    appDelegate.sh.setEdizione((String) arrs.get(position).get("code"));
                    appDelegate.sh.setPaginaCorrente(0);
                    appDelegate.sh.setVaiPreferito((String) arrs.get(position).get("gotopageimage"));

                    Intent i = new Intent(getContext(), giornale.class);
                    getContext().startActivity(i);
                }

            }
            else {
                appDelegate.sh.setPreviewRivista(0);
                appDelegate.sh.setEdizione((String) arrs.get(position).get("code"));
                appDelegate.sh.setPaginaCorrente(0);
                appDelegate.sh.setVaiPreferito((String) arrs.get(position).get("gotopageimage"));

                Intent i = new Intent(getContext(), giornale.class);
                getContext().startActivity(i);
            }



        }
    }



}
