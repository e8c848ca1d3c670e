/*
 * Splash screen that loads configuration into the static appDelegate.sh object, registers the
 * device for push messages and then opens the menu activity. onCreate parses the bundled raw
 * config XML. When Google Play Services is usable and no registration ID is stored for the current
 * version code, onCreate starts RegistrationTask, which registers, sends the ID to the configured
 * server and only then saves it in preferences. Each onResume starts a timer chain on a background
 * thread: reparse the bundled config, download and parse the online config, then after two seconds
 * open menu if both storage permissions are granted, otherwise ask for them. getConfig must run
 * before getOnlineConfig, because the server and rivista values it sets build the download URL and
 * folder.
 */
package com.welritia.smarthome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;


public class ClorofillaloverActivity extends AppCompatActivity {

    /**
     * Application context, set in onCreate and reused by RegistrationTask on its worker thread for
     * GCM and preferences.
     */
    Context context;
    /**
     * Sender ID passed to gcm.register in RegistrationTask.
     */
    String SENDER_ID = "YOUR_SENDER_ID";

    public static final String EXTRA_MESSAGE = "message";
    /**
     * Preference key of the stored registration ID; PROPERTY_APP_VERSION below keys the version
     * code it was obtained under.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code handed to the Play Services error dialog.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    TextView mDisplay;
    GoogleCloudMessaging gcm;
    /**
     * Read from preferences in onCreate, empty when a new registration is needed, then overwritten
     * by RegistrationTask.
     */
    String regid;
    /**
     * App Indexing client, built in onCreate and connected and disconnected in onStart and onStop.
     */
    private GoogleApiClient client;

    /**
     * Each resume starts a fresh one-shot Timer, so returning to this screen, including after the
     * permission dialog closes, reloads the configuration and tries again to open the menu.
     */
    @Override
    public void onResume() {
        super.onResume();

        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Cancelling from inside its own task lets the running task finish and then stops
                // this Timer's thread, so every Timer here serves exactly one task.
                timer.cancel();
                // Runs on the Timer thread, off the main thread, where Android would refuse the
                // network access getOnlineConfig needs; getConfig goes first because it sets the
                // server and rivista values used to build the download URL.
                getConfig();
                getOnlineConfig();
                appDelegate.sh.getRivista();

                //carica menu
                final Timer timer = new Timer();
                // Second one-shot timer, shadowing the outer one, that holds the splash screen for
                // two seconds after the configuration is loaded.
                TimerTask task = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        timer.cancel();

                        {

                            // Both storage permissions are needed before the menu opens; without
                            // them the request is issued and the menu waits for a later onResume.
                            if (checkPermission()) {
                                Intent myIntent = new Intent(ClorofillaloverActivity.this, menu.class);
                                ClorofillaloverActivity.this.startActivity(myIntent);
                            }
                            else
                            {
                                // Nothing continues from the answer, since
                                // onRequestPermissionsResult only calls super; the dialog pauses
                                // this activity, and the onResume after it closes reruns the chain
                                // and checks again.
                                requestPermissionFirst();
                            }
                        }
                    }

                };
                timer.schedule(task, 2000L);

            }

        };
        // A 1 ms delay: the work starts almost at once, but on the Timer thread rather than the
        // main thread.
        timer.schedule(task, 1L);




    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, otherwise Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clorofillalover);

        // Locks this screen to portrait.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // the server and the magazine are needed to send the registration id
        getConfig();

        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        context = getApplicationContext();
        // On false, checkPlayServices has already shown an error dialog or called finish();
        // registration is skipped either way.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            // Empty when nothing is stored or the app's version code changed since the stored
            // registration.
            regid = getRegistrationId(context);

            if (regid.isEmpty()) {
                registerInBackground();
            }
        } else {
            Log.i("playstore", "No valid Google Play Services APK found.");
        }


        // Built here but connected only in onStart.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

    }

    /**
     * True only if both WRITE_EXTERNAL_STORAGE and READ_EXTERNAL_STORAGE are granted; one missing
     * permission is enough to return false.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(ClorofillaloverActivity.this, WRITE_EXTERNAL_STORAGE);
        int readResult = ContextCompat.checkSelfPermission(ClorofillaloverActivity.this, READ_EXTERNAL_STORAGE);
        if(result == PackageManager.PERMISSION_GRANTED && readResult == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;
    }

    /**
     * Each check calls requestForResultPermission in both branches, so two requests for the same
     * pair of permissions go out whatever shouldShowRequestPermissionRationale returns.
     */
    private void requestPermissionFirst() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(ClorofillaloverActivity.this, WRITE_EXTERNAL_STORAGE))
            requestForResultPermission();
        else
            requestForResultPermission();

        if (ActivityCompat.shouldShowRequestPermissionRationale(ClorofillaloverActivity.this, READ_EXTERNAL_STORAGE))
            requestForResultPermission();
        else
            requestForResultPermission();
    }

    private void requestForResultPermission() {
        // Asks for both storage permissions together under request code 123.
        ActivityCompat.requestPermissions(ClorofillaloverActivity.this, new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, 123);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only delegates to super; a grant is picked up by checkPermission on the next onResume.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * Returns true only on ConnectionResult.SUCCESS. A user-recoverable error shows the Play
     * Services dialog and returns false with the activity still open; any other error logs,
     * finishes this activity and also returns false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else {
                Log.i("Playstore", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        // Same preferences file as storeRegistrationId, so both read and write the same keys.
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("playstore", "Registration not found.");
            return "";
        }

        // Integer.MIN_VALUE as default makes a missing stored version count as changed. Example:
        // stored version 3 and current version code 4 give an empty string, and onCreate registers
        // again.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("playstore", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // Private preferences file named after this class's simple name, ClorofillaloverActivity.
        return getSharedPreferences(ClorofillaloverActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Wraps the checked exception in an unchecked one so callers need no try block.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        // The empty string argument is not read by doInBackground.
        new RegistrationTask().execute("");
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client must be connected before the view action starts; onStop ends the action
        // before disconnecting, the reverse order.
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Clorofillalover Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.welritia.smarthome/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Clorofillalover Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.welritia.smarthome/http/host/path")
        );
        // Ended before disconnect, mirroring onStart's connect-then-start order.
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // Saves the ID together with the current version code, which getRegistrationId compares on
        // later starts.
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i("playstore", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously; it is called from RegistrationTask's worker thread, not the
        // main thread.
        editor.commit();
    }
    
    /**
     * Parses the raw config resource and copies the first config element's values into
     * appDelegate.sh; rivista also seeds rootRivista, and hMode also seeds globalHMode. If the
     * file has no config element, get(0) throws before any setter runs and the catch leaves
     * earlier values in place; an element missing inside the first config passes null to its
     * setter.
     */
    public void getConfig()
    {
        try
        {
            // Getting a handle to the SAX parser, an interface that allows parsing XML according to a handler
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which ConfigHandler compares
            // against element names.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // Specifying the handler to use
            ConfigHandler handler = new ConfigHandler();
            xr.setContentHandler(handler);

            // Opening the bundled config file using an InputStream
            InputStream inputStream = getResources().openRawResource(R.raw.config);

            //get the InputStreamReader
            InputStreamReader inputReader = new InputStreamReader(inputStream, "UTF-8");

            //Create an InputSource
            org.xml.sax.InputSource is = new org.xml.sax.InputSource( inputReader );

            //Set the encoding
            is.setEncoding("UTF-8");

            xr.parse(is);
            inputStream.close();

            // Parsed data becomes accessible
            ArrayList<HashMap<String, Object>> parsedData = handler.getParsedData();

            appDelegate.sh.setRivista((String) parsedData.get(0).get("rivista"));
            appDelegate.sh.setRootRivista((String) parsedData.get(0).get("rivista"));
            appDelegate.sh.setServer((String) parsedData.get(0).get("server"));
            appDelegate.sh.setVersione((String) parsedData.get(0).get("versione"));
            appDelegate.sh.setHMode((String) parsedData.get(0).get("hMode"));
            appDelegate.sh.setGlobalHMode((String) parsedData.get(0).get("hMode"));
            appDelegate.sh.setAutoStartSingole((String) parsedData.get(0).get("autoStartSingole"));
        }
        catch (Exception e)
        {
        }

    }

    /**
     * Downloads config.xml for the current rivista from the configured server into config.txt
     * under the external storage folder clor/<rootRivista>/, then parses that file and updates
     * lingua, hMode, globalHMode and autoStartSingole in appDelegate.sh. The folder is keyed on
     * rootRivista while the URL uses rivista.
     */
    public void getOnlineConfig()
    {

        File SDCardRoot = Environment.getExternalStorageDirectory();
        String folders_structure = SDCardRoot.getAbsolutePath() + java.io.File.separator + "clor" + java.io.File.separator +appDelegate.sh.getRootRivista() + java.io.File.separator ;

        File dir = new File(folders_structure);
        // Creates the folder chain if needed; the return value is ignored, so an already existing
        // folder is fine.
        dir.mkdirs();

        File file = new File(dir, "config.txt");

        try {
            // URL is server + archivio/contenuti/<rivista>/config.xml, so the server value must
            // end with a slash.
            String fileURL = appDelegate.sh.getServer() + "archivio/contenuti/"+ appDelegate.sh.getRivista()+"/config.xml";
            URL url = new URL(fileURL);
            URLConnection connection = url.openConnection();
            // input stream to read file - with 8k buffer
            InputStream iS = new BufferedInputStream(connection.getInputStream());


            // Reads the whole reply and closes the stream.
            String sS = convertStreamToString(iS);


            // FileWriter replaces any previous config.txt; the text already ends with a newline
            // from convertStreamToString, so newLine adds one more empty line.
            BufferedWriter output = new BufferedWriter(new FileWriter(file));
            output.append(sS);
            output.newLine();
            output.close();

        } catch (IOException e) {
            // A failed download is only printed; the parse below then reads whatever config.txt
            // holds from an earlier run, or throws FileNotFoundException, which its catch prints.
            e.printStackTrace();
        }

        try
        {
            // Getting a handle to the SAX parser, an interface that allows parsing XML according to a handler
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // Specifying the handler to use
            ConfigHandler handler = new ConfigHandler();
            xr.setContentHandler(handler);

            // Opening the downloaded config file using an InputStream
            InputStream inputStream = new FileInputStream(file);

            //get the InputStreamReader
            InputStreamReader inputReader = new InputStreamReader(inputStream, "UTF-8");

            //Create an InputSource
            org.xml.sax.InputSource is = new org.xml.sax.InputSource( inputReader );

            //Set the encoding
            is.setEncoding("UTF-8");

            xr.parse(is);
            inputStream.close();

            // Parsed data becomes accessible
            ArrayList<HashMap<String, Object>> parsedData = handler.getParsedData();

            // lingua holds every lingua element's text joined with semicolons, e.g. it;en;. The
            // online values overwrite hMode, globalHMode and autoStartSingole set from the bundled
            // config.
            appDelegate.sh.setLingue((String) parsedData.get(0).get("lingua"));
            appDelegate.sh.setHMode((String) parsedData.get(0).get("hMode"));
            appDelegate.sh.setGlobalHMode((String) parsedData.get(0).get("hMode"));
            appDelegate.sh.setAutoStartSingole((String) parsedData.get(0).get("autoStartSingole"));

        }
        catch (Exception e)
        {
            System.out.println( e.getMessage());
        }



    }

    /**
     * Reads the stream line by line, appending a newline after each, so every line ending becomes
     * a newline and the result ends with one: a, CRLF, b gives a\nb\n. An IOException mid-read is
     * printed and the text read so far is returned; the stream is closed in every case.
     */
    private static String convertStreamToString(InputStream is) throws UnsupportedEncodingException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * SAX handler that builds one HashMap per config element and collects them in arr in document
     * order. Known child elements store their text under their own name. Each lingua element adds
     * its text plus a semicolon to one string, put under lingua when the config closes.
     */
    public class ConfigHandler extends DefaultHandler
    {
        // ===========================================================
        // Fields
        // ===========================================================

        ArrayList<HashMap<String, Object>> arr = new ArrayList<HashMap<String, Object>>();
        /**
         * Map of the config element being read; replaced on each opening config tag.
         */
        HashMap<String, Object> meMap = new HashMap<String, Object>();
        int cont = 0;
        private String lingua;
        /**
         * Name of the most recently opened element; not cleared on closing tags.
         */
        private String elemento;
        /**
         * Text gathered for the current element, reset on every opening tag.
         */
        private String testo;

        // ===========================================================
        // Getter & Setter
        // ===========================================================

        public ArrayList<HashMap<String, Object>> getParsedData() {

            return this.arr;
        }

        // ===========================================================
        // Methods
        // ===========================================================
        @Override
        public void startDocument() throws SAXException
        {
        }

        @Override
        public void endDocument() throws SAXException
        {
        }

        /** Gets be called on opening tags like:
         * <tag>
         * Can provide attribute(s), when xml was like:
         * <tag attribute="attributeValue">*/
        @Override
        public void startElement(String namespaceURI, String localName,
                                 String qName, Attributes atts) throws SAXException
        {
            this.elemento = localName;
            this.testo = "";

            // A new map per config element, so values seen before the first config tag never reach
            // arr; lingua restarts empty too.
            if (localName.equals("config")) {
                meMap = new HashMap<String, Object>();
                cont = 0;
                this.lingua = "";
            }

        }

        /** Gets be called on closing tags like:
         * </tag> */
        @Override
        public void endElement(String namespaceURI, String localName, String qName)
                throws SAXException
        {



            // Example: <lingua>it</lingua><lingua>en</lingua> inside one config gives it;en;.
            if (localName.equals("lingua"))
                this.lingua += this.testo + ";";

            if (localName.equals("config")) {
                // lingua is put for every config, empty when it has none; the map joins arr only
                // at its closing tag.
                meMap.put("lingua" , this.lingua);
                this.arr.add(meMap);
            }


        }

        @Override
        public void characters(char[] ch, int start, int length) {

            String characters = new String(ch, start, length);

            // Chunks that are only whitespace, such as indentation between tags, are skipped and
            // never added to testo.
            if (!characters.trim().replace("\n","").equals("")) {
                // the parser may hand an element's text on in several pieces
                characters = this.testo += characters;

                // Each chunk rewrites the key with all the text so far, so the final value is the
                // full text: chunks ab and c store ab, then abc.
                if (elemento.equals("rivista"))
                    meMap.put("rivista" , characters);

                if (elemento.equals("analytics"))
                    meMap.put("analytics" , characters);

                if (elemento.equals("server"))
                    meMap.put("server" , characters);

                if (elemento.equals("tipo"))
                    meMap.put("tipo" , characters);

                if (elemento.equals("strHomeW"))
                    meMap.put("strHomeW" , characters);

                if (elemento.equals("hMode"))
                    meMap.put("hMode" , characters);

                if (elemento.equals("market"))
                    meMap.put("market" , characters);

                if (elemento.equals("versione"))
                    meMap.put("versione" , characters);

                if (elemento.equals("fbid"))
                    meMap.put("fbid" , characters);

                if (elemento.equals("fbcaller"))
                    meMap.put("fbcaller" , characters);

                if (elemento.equals("autoStartSingole"))
                    meMap.put("autoStartSingole" , characters);

            }




        }
    }

    // Inner class AsyncTask to perform network operation on separate thread
    private class RegistrationTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String msg = "";
            try {
                // onCreate normally sets gcm first; otherwise an instance is built from the
                // application context.
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                // Blocking network call, which is why it runs in doInBackground.
                regid = gcm.register(SENDER_ID);
                msg = "Device registered, registration ID=" + regid;

                sendRegistrationIdToBackend();

                // Persist the regID - no need to register again.
                storeRegistrationId(context, regid);
            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();
            }
            return msg;
        }

        /**
         * Sends the registration ID to the server over HTTP, so it can send
         * push messages to the app.
         */
        private void sendRegistrationIdToBackend() throws IOException {
            // GET request to token.php on the configured server, carrying rootRivista as
            // pk_rivista and the new registration ID as t.
            String url = appDelegate.sh.getServer() + "token.php?pk_rivista="+appDelegate.sh.getRootRivista()+"&s=YOUR_SHARED_SECRET&d=A&t="+regid;

            Log.v("Push", url);
            // a failure throws: not stored as registered, the next start registers and sends again
            URL urlL = new URL(url);
            URLConnection connection = urlL.openConnection();
            InputStream iS = new BufferedInputStream(connection.getInputStream());

            // Reads the reply to its end and closes it; its text is not used.
            convertStreamToString(iS);
        }
    }
}
