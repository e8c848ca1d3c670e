/*
 * Shows a magazine's editions as a folder tree and sells them through Google Play in-app billing.
 * onCreate clears the shared edition list and downloads edizioni.xml on a worker thread. The file
 * is kept on external storage and parsed with leggiElenco. On the UI thread the list is then
 * stored in appDelegate.sh and the top level is drawn. The livello field picks which folder
 * aggiornaTabella lists and whether the back button shows. Fatturazione is bound in onResume and
 * unbound in onPause. onActivityResult forwards to it, so a purchase started by acquista ends in
 * concludi.
 */
package com.welritia.smarthome;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class menu extends AppCompatActivity {

    // 0: primo livello; altrimenti la cartella in getEdizioni().get(livello - 1)
    int livello = 0;
    /**
     * Lives as long as the activity; its mService is filled only while bound, between onResume and
     * onPause.
     */
    final Fatturazione fatturazione = new Fatturazione();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_menu);

        apriConPulsante(R.id.buttonCerca, ricerca.class);
        apriConPulsante(R.id.buttonPreferiti, elencoPreferiti.class);
        apriConPulsante(R.id.buttonOpzioni, opzioni.class);

        findViewById(R.id.buttonIndietro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // torna alla cartella che contiene quella aperta
                ArrayList<HashMap<String, Object>> edizioni = appDelegate.sh.getEdizioni();
                // The open folder's entry names its parent in "cartella"; the loop finds the entry
                // whose code equals it. For example, with [{code "x", cartella ""}, {code "y",
                // cartella "x"}] and livello 2, padre is "x", i=0 matches and livello becomes 1.
                // With no match, livello stays 0 (top level), and with several matches the last
                // one wins. The button is visible only when livello is not 0, so index livello-1
                // is never negative here.
                Object padre = edizioni.get(livello - 1).get("cartella");
                livello = 0;
                for (int i = 0; i < edizioni.size(); i++) {
                    if (edizioni.get(i).get("code").equals(padre)) {
                        livello = i + 1;
                    }
                }
                aggiornaTabella();
                mostraPulsanteTabella();
            }
        });

        // l'elenco di un'altra rivista non si mostra mentre si scarica questo
        appDelegate.sh.setEdizioni(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network and file work runs off the UI thread, since Android rejects network
                // access on the main thread; views are then updated through runOnUiThread because
                // only the UI thread may touch them.
                final ArrayList<HashMap<String, Object>> edizioni = scaricaEdizioni();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appDelegate.sh.setEdizioni(edizioni);
                        // Folder indices refer to positions in the old list, so navigation
                        // restarts at the top level.
                        livello = 0;
                        aggiornaTabella();
                        mostraPulsanteTabella();
                    }
                });
            }
        }).start();
    }

    private void apriConPulsante(int id, final Class<?> schermata) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(menu.this, schermata));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding is asynchronous: mService is set later in onServiceConnected, so a purchase
        // tapped before that finds it null and shows the "not available" toast.
        fatturazione.collega(this);
        // un acquisto fatto altrove cambia i pulsanti delle edizioni
        if (appDelegate.sh.getEdizioni() != null) {
            aggiornaTabella();
        }
    }

    @Override
    protected void onPause() {
        // Unbinds each time the activity pauses, matching the bind in onResume, so every resume
        // opens a fresh connection.
        fatturazione.scollega(this);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, a purchase screen opened by acquista would never reach
        // concludi.
        fatturazione.risultato(this, requestCode, resultCode, data);
    }

    // scarica l'elenco delle edizioni, ne tiene una copia in clor/<rivista>/ e legge la copia
    private ArrayList<HashMap<String, Object>> scaricaEdizioni() {
        // Files go to <external storage>/clor/<rivista>/; mkdirs does nothing if the folder
        // already exists.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/clor/" + appDelegate.sh.getRivista() + "/");
        dir.mkdirs();
        File file = new File(dir, "edizioni.xml");
        // A failed download is only printed, and the saved copy is read anyway. If the connection
        // fails before output is opened, the last good file stays and serves offline. A failure
        // after that leaves a truncated file that probably does not parse.
        try {
            URL url = new URL(appDelegate.sh.getServer() + "archivio/contenuti/" + appDelegate.sh.getRivista() + "/edizioni.xml");
            InputStream input = url.openStream();
            OutputStream output = new FileOutputStream(file);
            byte data[] = new byte[8192];
            int count;
            // Copies in 8 KB chunks until read returns -1 at end of stream, writing only the count
            // bytes actually read.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // A missing or unparsable file gives an empty list, so the screen shows no editions
            // rather than failing.
            return leggiElenco(new FileInputStream(file), "edizione");
        } catch (Exception e) {
            return new ArrayList<HashMap<String, Object>>();
        }
    }

    // ogni elemento <tag> diventa una mappa dai nomi dei suoi figli al loro testo
    static ArrayList<HashMap<String, Object>> leggiElenco(InputStream is, String tag) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // With this feature, any document that contains a DOCTYPE declaration fails to parse and
        // the method throws.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // Matches <tag> elements at any depth, in document order.
        NodeList voci = dbf.newDocumentBuilder().parse(is).getElementsByTagName(tag);
        is.close();
        ArrayList<HashMap<String, Object>> arr = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < voci.getLength(); i++) {
            HashMap<String, Object> voce = new HashMap<String, Object>();
            // Only direct element children become keys, and whitespace text nodes are skipped. A
            // child's text includes all its descendants and is trimmed. A repeated child name
            // keeps the last value. For example,
            // <edizione><code>gen2026</code><cartella/></edizione> gives {code=gen2026,
            // cartella=""}.
            for (Node n = voci.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    voce.put(n.getNodeName(), n.getTextContent().trim());
                }
            }
            arr.add(voce);
        }
        return arr;
    }

    public void aggiornaTabella() {
        ArrayList<HashMap<String, Object>> edizioni = appDelegate.sh.getEdizioni();
        // At the top level the filter value is "". Entries with an empty cartella show there, but
        // an entry with no cartella child does not, because "".equals(null) is false. Inside a
        // folder, only entries whose cartella equals that folder's code are listed.
        Object cartella = livello == 0 ? "" : edizioni.get(livello - 1).get("code");
        ArrayList<HashMap<String, Object>> arr = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> edizione : edizioni) {
            if (cartella.equals(edizione.get("cartella"))) {
                arr.add(edizione);
            }
        }
        ListView listView = (ListView) findViewById(android.R.id.list);
        // A new adapter is built on each refresh, so the rows reflect purchases recorded since the
        // last draw.
        listView.setAdapter(new edizioniAdapter(this, R.layout.cellaedizione, arr));
    }

    public void mostraPulsanteTabella() {
        // Hidden at the top level, which keeps the back handler from reading index -1.
        findViewById(R.id.buttonIndietro).setVisibility(livello == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Hands the edition code to the activity's Fatturazione, which checks the connection and opens
     * the Play purchase screen.
     */
    public void provaAcquistoNumero(String codice) {
        fatturazione.acquista(this, codice);
    }

    // acquisto di un'edizione con la fatturazione in-app di Google Play, usato da menu e ricerca
    static class Fatturazione implements ServiceConnection {
        /**
         * Passed to startIntentSenderForResult and checked in risultato to tell this purchase
         * result from other activity results.
         */
        static final int RICHIESTA_ACQUISTO = 1001;
        IInAppBillingService mService;
        /**
         * Set just before the purchase screen opens and cleared once its result arrives, so a
         * stray result with this request code but no pending purchase is ignored.
         */
        String codiceInAcquisto;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Turns the raw binder into the billing interface proxy; onServiceDisconnected clears
            // it again.
            mService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        void collega(Activity a) {
            // The package is set because bindService needs an explicit intent on recent Android
            // versions.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            a.bindService(serviceIntent, this, Activity.BIND_AUTO_CREATE);
        }

        void scollega(Activity a) {
            try {
                // unbindService throws if the connection was never bound, for example when the
                // bind failed; that case is ignored.
                a.unbindService(this);
            } catch (Exception e) {
            }
        }

        void acquista(Activity a, String codice) {
            if (mService == null) {
                Toast.makeText(a, "Acquisto non disponibile su questo dispositivo", Toast.LENGTH_LONG).show();
                return;
            }
            // l'id del prodotto finisce con il codice, come lo legge opzioni.elaboraAcquisto
            String prodotto = "smarthome." + appDelegate.sh.getRivista() + "." + codice;
            try {
                // Uses billing API version 3 and type "inapp", and passes the code as developer
                // payload.
                Bundle risposta = mService.getBuyIntent(3, a.getPackageName(), prodotto, "inapp", codice);
                int esito = risposta.getInt("RESPONSE_CODE");
                if (esito == IInAppBillingService.BILLING_RESPONSE_RESULT_OK) {
                    codiceInAcquisto = codice;
                    PendingIntent pendingIntent = risposta.getParcelable("BUY_INTENT");
                    a.startIntentSenderForResult(pendingIntent.getIntentSender(), RICHIESTA_ACQUISTO, new Intent(), 0, 0, 0);
                } else {
                    // An already owned item counts as success, so its owner opens the edition; any
                    // other code is recorded as a failure.
                    concludi(a, codice, esito == IInAppBillingService.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
                }
            } catch (Exception e) {
                // A RemoteException or a missing buy intent ends the same way as a refused
                // purchase.
                concludi(a, codice, false);
            }
        }

        void risultato(Activity a, int requestCode, int resultCode, Intent data) {
            if (requestCode == RICHIESTA_ACQUISTO && codiceInAcquisto != null) {
                // Success needs RESULT_OK, non-null data and RESPONSE_CODE equal to OK; a missing
                // extra reads as -1 and so counts as failure.
                concludi(a, codiceInAcquisto, resultCode == Activity.RESULT_OK && data != null
                        && data.getIntExtra("RESPONSE_CODE", -1) == IInAppBillingService.BILLING_RESPONSE_RESULT_OK);
                codiceInAcquisto = null;
            }
        }

        /**
         * On success, records the purchase and opens giornale on the edition from its first page
         * with preview 0. On failure, records the failed attempt and shows a toast.
         */
        private void concludi(Activity a, String codice, boolean riuscito) {
            if (riuscito) {
                appDelegate.sh.memorizzaAcquisto(codice);
                appDelegate.sh.setPreviewRivista(0);
                appDelegate.sh.setEdizione(codice);
                appDelegate.sh.setPaginaCorrente(0);
                a.startActivity(new Intent(a, giornale.class));
            } else {
                appDelegate.sh.memorizzaAcquistoFallito(codice);
                Toast.makeText(a, "Acquisto non riuscito", Toast.LENGTH_LONG).show();
            }
        }
    }
}
