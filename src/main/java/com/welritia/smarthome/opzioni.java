/*
 * Lets the user log in or out with a code and password against the magazine server and choose a
 * language. It also restores in-app purchases from the Play billing service. Pressing button1
 * starts faiLogin on a Timer thread after 100 ms; faiLogin calls the server, writes or deletes
 * agente.txt, and posts one of three Runnables to Handlers so that dialogs run on the UI thread.
 * onResume reads agente.txt back into the form and switches the button to Logout, and the button
 * text together with the logout flag decides what the next press sends. onResume binds the billing
 * service and onPause unbinds it, so the purchase restore reruns on each resume.
 */
package com.welritia.smarthome;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class opzioni extends AppCompatActivity {
	
	private Context mContext;
	/**
	 * Both Handlers are created while the activity is constructed on the main thread, so Runnables
	 * posted to them from the Timer thread in faiLogin run on the UI thread, where views and
	 * dialogs may be touched.
	 */
	final Handler myHandler = new Handler();
    final Handler myHandler2 = new Handler();
    /**
     * True while the form is in logged-in state; it is set by the success dialog and by onResume,
     * and myRunnableRed reads it to choose between the disconnection message and the wrong-code
     * message.
     */
    private boolean logout = false;
    IInAppBillingService mService;
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
           mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, 
           IBinder service) {
           mService =  IInAppBillingService.Stub.asInterface(service);
           // ripristina gli acquisti che il servizio conosce
           try {
               // Restores each product the service reports as owned; any failure, such as a
               // RemoteException or a missing list in the returned Bundle, is swallowed so the
               // screen still works without billing.
               for (String prodotto : mService.getPurchases(3, getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST")) {
                   elaboraAcquisto(prodotto);
               }
           } catch (Exception e) {
           }
        }
    };

	// ----------------- oggetto runnabile per il messaggio di credenziali errate
	final Runnable myRunnableRed = new Runnable() {
		public void run() {
			((ProgressBar)findViewById(R.id.prog)).setVisibility(View.INVISIBLE);
			AlertDialog  dia = new AlertDialog.Builder(opzioni.this).create();
			dia.setTitle("Attenzione");			
			// After a LOGOUT request, any reply other than "1" arrives here with logout still
			// true, so the user sees the disconnection message and the click handler resets the
			// form.
			dia.setMessage((logout)?"Il tuo account è disconnesso":"Il codice inserito è errato");
	        dia.setButton("Continua", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface di, int id) {
	                di.dismiss();
	                
	                // Clearing both fields and restoring the Accesso label puts the form back in
	                // login mode for the next press of button1.
	                if(logout){
	                	EditText cd = (EditText) findViewById(R.id.codice);
					    EditText pw = (EditText) findViewById(R.id.password);
					    cd.setText("");
					    pw.setText("");
					    ((Button)findViewById(R.id.button1)).setText("Accesso");
					    logout = false;
	                }
	            }
	        });
	        dia.show();
		}
	};

	// ----------------- oggetto runnabile per il messaggio di avvenuto login
	final Runnable myRunnableGreen = new Runnable() {
		public void run() {
			((ProgressBar)findViewById(R.id.prog)).setVisibility(View.INVISIBLE);
			AlertDialog  dia = new AlertDialog.Builder(opzioni.this).create();
			dia.setTitle("Operazione riuscita");			
			dia.setMessage("Il tuo dispositivo è ora in grado di accedere ai contenuti riservati");
	        // The button becomes Logout only when the user dismisses this dialog, and from then on
	        // faiLogin sends a LOGOUT request.
	        dia.setButton("Continua", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface di, int id) {
	                ((Button)findViewById(R.id.button1)).setText("Logout");
	                di.dismiss();
	                logout = true;
	            }
	        });
	        dia.show();
		}
	};	

	// ----------------- oggetto runnabile per il messaggio di server non raggiungibile
	final Runnable myRunnableErrore = new Runnable() {
		public void run() {
			((ProgressBar)findViewById(R.id.prog)).setVisibility(View.INVISIBLE);
			Toast.makeText(mContext, "Server non raggiungibile, riprova più tardi.", Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onDestroy() {
     	super.onDestroy();
     	System.gc();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		//  finestra senza titolo
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must run before any content is set, which is why it precedes
		// super.onCreate and setContentView.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opzioni);
		
		mContext = this;
		
	    ((ProgressBar)findViewById(R.id.prog)).setVisibility(View.INVISIBLE);
	    
	    
	    ((Button)findViewById(R.id.button1)).setOnClickListener(
	    		new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
					    ((ProgressBar)findViewById(R.id.prog)).setVisibility(View.VISIBLE);
	    				// Android forbids network calls on the main thread, so the one-shot Timer
	    				// runs faiLogin after 100 ms on its own thread and then cancels itself so
	    				// that thread ends.
	    				final Timer timer = new Timer();
	    	    	    timer.schedule(new TimerTask() {
	    	    	        public void run() {
	    	    	        	faiLogin();
	    	    	        	timer.cancel();
	    	    	        }
	    	    	    }, 100);
	    			}
	    		}
	    );

		
		
		
		findViewById(R.id.layoutBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Opens the menu activity on top of this one without finishing it.
				Intent intent=new Intent(getApplicationContext(),menu.class);
				startActivity(intent);
			}
		});
		
		// list view lingue
		// se l'avvio non ha potuto scaricare la configurazione online, l'elenco e' vuoto
		linguaAdapter adapterLingue = new linguaAdapter(opzioni.this, R.layout.cellalingua, appDelegate.sh.getLingue() != null ? appDelegate.sh.getLingue() : new ArrayList());
		final ListView lv = (ListView)findViewById(android.R.id.list);
		lv.setAdapter(adapterLingue);
		
		lv.setClickable(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> aAdapter, View v, final int position, long rowId) {
				// The selected row's pk is saved through salvaPkRivista, and the dialog then names
				// that row's lingua value.
				String pk = (String) appDelegate.sh.getLingue().get(position).get("pk");
				appDelegate.sh.salvaPkRivista(pk);
				
				AlertDialog  dia = new AlertDialog.Builder(opzioni.this).create();
				dia.setTitle("Lingua impostata");			
				dia.setMessage("Le impostazioni sulla lingua " + appDelegate.sh.getLingue().get(position).get("lingua") + " sono state applicate");
		        dia.setButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface di, int id) {
		                di.dismiss();
		            }
		        });
		        dia.show();
			}
		});
	}
	
	/**
	 * Takes the third dot-separated token of a product id as the subscription id, so "a.b.c"
	 * yields "c". With fewer than three tokens nextToken throws, and the catch in
	 * onServiceConnected absorbs it, which also skips the remaining products. memorizzaAcquisto is
	 * called only when verificaAcquisto returns false for that id.
	 */
	public void elaboraAcquisto(String dati){
		StringTokenizer st = new StringTokenizer(dati, ".");
		st.nextToken();
		st.nextToken();
		String idAbbonamento = st.nextToken();
		if(!appDelegate.sh.verificaAcquisto(idAbbonamento)){
			appDelegate.sh.memorizzaAcquisto(idAbbonamento);
		}
	}



	@Override
	protected void onPause() {
		// unbindService throws if the connection is not bound, for example when the bind in
		// onResume failed; the exception is ignored so pausing always completes.
		if (mServiceConn != null) {
	         try{
	        	 unbindService(mServiceConn);
	         }catch(Exception e){
	        	 
	         }          
	    }
		System.gc();
		super.onPause();
	}
	
	
	
	// -------------------- alla pressione del tasto accedi fa il login
	public void faiLogin(){
		// faiLogin runs on the Timer thread, so every UI result is posted through the Handlers
		// rather than shown directly.
		EditText cd = (EditText) findViewById(R.id.codice);
		EditText pw = (EditText) findViewById(R.id.password);
		
		// le credenziali restano nella memoria privata dell'app, non in quella condivisa
    	File dir = new File (getFilesDir().getAbsolutePath() + "/clor/" + appDelegate.sh.getRivista() + "/");
		dir.mkdirs();
		File f = new File(dir, "agente.txt");
		 
		String url = "";
		
		// The button label holds the login state. Logout sends the fixed LOGOUT code; any other
		// label sends code and password joined with no separator, so codice ABC1234 and password
		// xy give code=ABC1234xy after Uri.encode.
		if(((Button)findViewById(R.id.button1)).getText().equals("Logout")){
			url = appDelegate.sh.getServer() + "client.php?ACTION=VALIDATE_IPAD_CODE&riv=" + appDelegate.sh.getRivista() + "&code=LOGOUT";
		}else{
			url = appDelegate.sh.getServer() + "client.php?ACTION=VALIDATE_IPAD_CODE&riv=" + appDelegate.sh.getRivista() + "&code=" + Uri.encode(cd.getText() + "" + pw.getText());
		}
		
		try {
			URL u = new URL(url);
			URLConnection connection = u.openConnection();			
			String response = convertStreamToString(new BufferedInputStream(connection.getInputStream()));

			
			// Only a body exactly equal to "1" counts as success; any other text, including "1"
			// with a trailing newline, takes the wrong-code path.
			if(response.equals("1")){
				// FileWriter truncates agente.txt, so the file holds a single line of the form
				// codice***password, which onResume splits on the *** marker.
				BufferedWriter out = new BufferedWriter(new FileWriter(f));
				
				String st = cd.getText() + "***" + pw.getText();
				out.append(st);	
				out.close();
				
				myHandler2.post(myRunnableGreen);
			}else{
				// On failure the saved credentials file is deleted here on the Timer thread, so
				// onResume will not restore a rejected or logged-out account.
				myHandler.post(myRunnableRed);
				if(f.exists()){
	    			try {
	        			f.delete();

					} catch (Exception e) {
	        			 e.printStackTrace();
					}
	        	}
			}
		} catch (Exception e) {
			// Any exception from building the URL, opening the connection or writing the file
			// shows the unreachable-server toast, even if the server did answer.
			myHandler.post(myRunnableErrore);
		}
	}

	/**
	 * Reads the whole stream as UTF-8 in 1024-char chunks and closes it in finally, even when
	 * reading fails; a null stream yields an empty string, which faiLogin treats as a failed
	 * login.
	 */
	public String convertStreamToString(InputStream is) throws IOException {
	    
	    if (is != null) {
	        Writer writer = new StringWriter();
	 
	        char[] buffer = new char[1024];
	        try {
	            Reader reader = new BufferedReader(
	                    new InputStreamReader(is, "UTF-8"));
	            int n;
	            while ((n = reader.read(buffer)) != -1) {
	                writer.write(buffer, 0, n);
	            }
	        } finally {
	            is.close();
	        }
	        return writer.toString();
	    } else {        
	        return "";
	    }
	}
	
	
	
	// -------------------------------------------- al riprendere dell'esecuzione
	@Override
	public void onResume() {
		
		// le credenziali restano nella memoria privata dell'app, non in quella condivisa
    	File dir = new File (getFilesDir().getAbsolutePath() + "/clor/" + appDelegate.sh.getRivista() + "/");
		dir.mkdirs();
		File f = new File(dir, "agente.txt");
		
		//associo servizio acquisti in-app
		Intent serviceIntent =  new Intent("com.android.vending.billing.InAppBillingService.BIND");
    	serviceIntent.setPackage("com.android.vending");
    	// Binding on each resume and unbinding in onPause make onServiceConnected, and with it the
    	// purchase restore, run again every time the screen returns.
    	bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
		
		// se esiste il file agente.txt ripristino le credenziali salvate
		try{
			// A missing file throws FileNotFoundException, which is caught below and leaves the
			// form in login mode.
			FileInputStream fis = new FileInputStream(f);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader buffreader = new BufferedReader(isr);
			String readString;
			// Each line read overwrites both fields, so the last line of the file wins.
			while (( readString = buffreader.readLine()) != null ) {
				EditText cd = (EditText) findViewById(R.id.codice);
				EditText pw = (EditText) findViewById(R.id.password);
				
				// Lines containing *** are split at the marker. Lines without it are read as a
				// 7-character code followed by the password, so ABC1234xy gives ABC1234 and xy. A
				// line shorter than 7 characters throws, and the rest of the file is skipped.
				if(readString.contains("***")){
					cd.setText(readString.substring(0,readString.indexOf("***")));
					pw.setText(readString.substring(readString.indexOf("***")+3));
				}else{
					cd.setText(readString.substring(0,7));
					pw.setText(readString.substring(7));
				}
						
				((Button)findViewById(R.id.button1)).setText("Logout");
				// Restored credentials put the form in logged-in state, so the next button press
				// sends LOGOUT.
				logout = true;
			}
			buffreader.close();
		} catch (Exception e) {
		}    
        super.onResume();
	}
}
