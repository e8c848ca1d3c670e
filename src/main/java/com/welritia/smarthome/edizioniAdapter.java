/*
 * Builds one row per map in arrs for a menu activity, showing the image copertina.jpg fetched from
 * the server with disk caching, the titolo and descrizione texts and one or two buttons. The main
 * button and the image share a listener. A folder row (isfolder 1) is looked up in
 * appDelegate.sh.getEdizioni to set the menu's livello and refresh its table. A priced row for
 * which verificaAcquisto is false calls menu.provaAcquistoNumero, and anything else sets the code
 * and page 0 in appDelegate.sh and opens giornale. The context must be an Activity, and a menu for
 * folder and priced clicks.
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
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class edizioniAdapter extends ArrayAdapter<ArrayList> {
    private Context mContext;
    /**
     * Same list as passed to super, kept with its map type so rows can be read by key.
     */
    private ArrayList<HashMap<String, Object>> arrs;
    ImageLoaderConfiguration config;

    /**
     * resource is ignored; super gets 0, which getView never uses because it inflates its own
     * layout.
     */
    public edizioniAdapter(Context context, int resource, ArrayList arrs) {

        super(context, 0 , arrs);
        mContext = context;

        this.arrs = arrs;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ((Activity)super.getContext()).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public View getView( final int position, View convertView, ViewGroup parent)  {

        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
        // A new row is inflated on every call, so the passed convertView is never reused.
        convertView = inflater.inflate(R.layout.cellaedizione, null);


        final Display display = ((Activity)super.getContext()).getWindowManager().getDefaultDisplay();

        int width;
        int height;

        // Display.getSize exists from API 13 (HONEYCOMB_MR2); older devices use the deprecated
        // getWidth and getHeight.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            width = display.getWidth();
            height = display.getHeight();
        }
        else
        {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        }

        //altezza della cella: un quarto del display
        int altezzaCella = height / 4;
        convertView.setMinimumHeight(altezzaCella);

        //ottengo la miniatura del giornale
        ImageView imageView = (ImageView) convertView.findViewById(R.id.edizioneImage);

        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.height = altezzaCella;
        // The image takes the full row height and a third of the display width: a 1080 by 1920
        // display gives a 360 by 480 image.
        layoutParams.width = width / 3;

        // Image URL is server + archivio/contenuti/<rivista>/<code>/copertina.jpg, using the row's
        // code value.
        String fileURL = appDelegate.sh.getServer() + "archivio/contenuti/" + appDelegate.sh.getRivista() + "/"+arrs.get(position).get("code")+"/copertina.jpg";

        File SDCardRoot = Environment.getExternalStorageDirectory();
        String folders_structure = SDCardRoot.getAbsolutePath() + "/clor/" + appDelegate.sh.getRivista() + "/";

        File dir = new File(  folders_structure);
        dir.mkdirs();

        config = new ImageLoaderConfiguration.Builder(getContext())
                .build();

        // The ImageLoader singleton is initialised with a default configuration on each getView
        // call, before displayImage uses it.
        ImageLoader.getInstance()
                .init(config);
        // Images are cached on disk; the icon drawable is shown when the URL is empty or loading
        // fails.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .showImageForEmptyUri(R.drawable.icon)
                .showImageOnFail(R.drawable.icon)
                .build();
        ImageLoader.getInstance()
                .displayImage(fileURL, imageView, options);

        TextView textView = (TextView) convertView.findViewById(R.id.nomeEdizione);
        textView.setText((CharSequence) arrs.get(position).get("titolo"));

        TextView descrizioneView = (TextView) convertView.findViewById(R.id.descrizioneEdizione);
        descrizioneView.setText((String) arrs.get(position).get("descrizione"));

        ViewGroup.LayoutParams dlayoutParams = descrizioneView.getLayoutParams();
        // Description gets 80 pixels less than the row: a 480-pixel row leaves it 400 pixels tall.
        dlayoutParams.height = altezzaCella - 80;

        // Lets a long description scroll inside its own view.
        descrizioneView.setMovementMethod(new ScrollingMovementMethod());

        Button btnvisualizza = (Button) convertView.findViewById(R.id.buttonVisualizza);
        final Button btnPreview = (Button) convertView.findViewById(R.id.btnMainPreview);

        // Stays hidden unless the row is priced, verificaAcquisto returns false and prevnumpage is
        // above zero.
        btnPreview.setVisibility(View.INVISIBLE);

        // isfolder must be present, since equals is called on its value; the string 1 marks a
        // folder.
        if (arrs.get(position).get("isfolder").equals("1")) {
            btnvisualizza.setText("Apri");
        }
        else
            {
                String prezzoEdizione = (String) arrs.get(position).get("prezzo");
                // Only the exact string 0.00 counts as free. Any other price text, e.g. 2.99,
                // makes the row priced, and if verificaAcquisto is false the button reads 2.99€.
                if (!prezzoEdizione.equals("0.00")) {
                    //se non acquistato
                    if (!appDelegate.sh.verificaAcquisto((String) arrs.get(position).get("code"))) {

                        btnvisualizza.setText(prezzoEdizione + "€");

                        // prevnumpage must parse as an integer here, or getView throws
                        // NumberFormatException.
                        int pagineAnteprima = Integer.parseInt((String) arrs.get(position).get("prevnumpage"));


                        if (pagineAnteprima > 0) {
                            btnPreview.setVisibility(View.VISIBLE);
                            // Preview click: the page count goes into setPreviewRivista, then
                            // giornale opens on this code at page 0.
                            btnPreview.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view)
                                {

                                    //inizializzo la rivista per anteprima
                                    appDelegate.sh.setPreviewRivista(Integer.parseInt((String) arrs.get(position).get("prevnumpage")));

                                    //setta l'edizione
                                    appDelegate.sh.setEdizione((String) arrs.get(position).get("code"));

                                    //resetta la pagina corrente
                                    appDelegate.sh.setPaginaCorrente(0);

                                    //lancia la pagina su cui è richiamato il bottone
                                    getContext().startActivity(new Intent(getContext(), giornale.class));
                                }
                            });
                        }
                    }
                }
                else
                {
                    btnvisualizza.setText("Visualizza");
                }
            }

        // Shared by the main button and the image.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick( View v )
            {
                // Preview is cleared first, so no path below opens giornale in preview mode.
                appDelegate.sh.setPreviewRivista(0);

                if (arrs.get(position).get("isfolder").equals("1")) {

                    // Stays 1 if the folder code is not in getEdizioni; a match at index i gives
                    // i+1, e.g. index 2 gives level 3.
                    int level = 1;

                    //cerco il nome del folder
                    String newCode = (String) arrs.get(position).get("code");

                    //verifico la posizione all'interno dei precaricati edizioni
                    for (int i = 0; i < appDelegate.sh.getEdizioni().size(); i++) {
                        if (appDelegate.sh.getEdizioni().get(i).get("code").equals(newCode)) {
                            level = i+1;
                            // Setting i to the size ends the loop at the first match.
                            i = appDelegate.sh.getEdizioni().size();
                        }
                    }

                    ((menu)getContext()).livello  = level;

                    ((menu)getContext()).aggiornaTabella();
                    ((menu)getContext()).mostraPulsanteTabella();

                } else {
                    //verifico prezzo

                    String codiceProdotto = (String) arrs.get(position).get("code");

                    //se l'edizione è acquistabile
                    String prezzoEdizione = (String) arrs.get(position).get("prezzo");
                    if (!prezzoEdizione.equals("0.00")) {
                        // Priced rows for which verificaAcquisto is false go to the menu's
                        // provaAcquistoNumero instead of opening giornale.
                        if (!appDelegate.sh.verificaAcquisto(codiceProdotto)) {

                            appDelegate.sh.setPreviewRivista(0);
                            ((menu)getContext()).provaAcquistoNumero(codiceProdotto);
                        }
                        else
                        {

                            appDelegate.sh.setPreviewRivista(0);

                            appDelegate.sh.setEdizione((String) arrs.get(position).get("code"));

                            //resetta la pagina corrente
                            appDelegate.sh.setPaginaCorrente(0);

                            // Rows that pass verificaAcquisto and free rows take the same steps:
                            // code set, page reset to 0, giornale started.
                            getContext().startActivity(new Intent(getContext(), giornale.class));


                        }
                    }
                    else
                    {
                        //inizializzo la rivista
                        appDelegate.sh.setPreviewRivista(0);

                        appDelegate.sh.setEdizione((String) arrs.get(position).get("code"));

                        //resetta la pagina corrente
                        appDelegate.sh.setPaginaCorrente(0);

                        getContext().startActivity(new Intent(getContext(), giornale.class));
                    }
                }


            }

        };

        btnvisualizza.setOnClickListener(listener);
        // Tapping the image does the same as the button.
        imageView.setOnClickListener(listener);

        return convertView;
    }
}
