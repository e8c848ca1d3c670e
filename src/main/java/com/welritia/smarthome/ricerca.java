/*
 * Lets the user search a magazine's editions on the server and buy one from the results. A tap on
 * the search button reads the text, runs cerca on a worker thread and hands the list back to the
 * UI thread for mostraRisultati. Parsing reuses menu.leggiElenco with the risultato tag. Purchases
 * go through the activity's own menu.Fatturazione, bound and unbound on resume and pause as in
 * menu.
 */
package com.welritia.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class ricerca extends AppCompatActivity {

    final menu.Fatturazione fatturazione = new menu.Fatturazione();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ricerca);

        findViewById(R.id.buttonCerca).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read on the UI thread, before the worker starts, because views may
                // only be read there; trimming makes a query of blanks count as empty.
                final String testo = ((EditText) findViewById(R.id.testoRicerca)).getText().toString().trim();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<HashMap<String, Object>> risultati = cerca(testo);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mostraRisultati(risultati);
                            }
                        });
                    }
                }).start();
            }
        });
    }

    // la ricerca e' fatta dal server sulle edizioni della rivista
    private ArrayList<HashMap<String, Object>> cerca(String testo) {
        // An empty query sends no request and falls through to the empty list.
        if (!testo.equals("")) {
            try {
                // URLEncoder uses form encoding, so "casa smart" is sent as "casa+smart"; any
                // network or parse error also ends in the empty list below.
                URL url = new URL(appDelegate.sh.getServer() + "client.php?ACTION=SEARCH&riv=" + appDelegate.sh.getRivista() + "&q=" + URLEncoder.encode(testo, "UTF-8"));
                return menu.leggiElenco(url.openStream(), "risultato");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<HashMap<String, Object>>();
    }

    private void mostraRisultati(ArrayList<HashMap<String, Object>> risultati) {
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(new edizioniAdapterRicerca(this, R.layout.cellaedizionericerca, risultati));
        // An empty list comes both from no matches and from a failed request, and both show the
        // same toast.
        if (risultati.isEmpty()) {
            Toast.makeText(this, "Nessun risultato", Toast.LENGTH_SHORT).show();
        }
    }

    public void provaAcquistoNumero(String codice) {
        fatturazione.acquista(this, codice);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds on every resume; a purchase tapped before the connection completes is refused by
        // acquista with a toast.
        fatturazione.collega(this);
    }

    @Override
    protected void onPause() {
        fatturazione.scollega(this);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fatturazione.risultato(this, requestCode, resultCode, data);
    }
}
