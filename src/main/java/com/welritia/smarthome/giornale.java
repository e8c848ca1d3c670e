/*
 * Shows one magazine edition as an HTML reader in a WebView, with a second WebView as a thumbnail
 * carousel, both filled from raw HTML templates that read the index and page images from external
 * storage. onCreate sets up the views and then, on a one-shot timer thread, scaricaIndice fetches
 * the edition's XML index, saves it, parses it with IndiceHandler into a list of page maps kept in
 * appDelegate.sh, and starts a 100 ms zoom poll and a background image download.
 * scaricaFilesRemoti fetches each page's small and full image and, on reaching the third page (or
 * on every page of a shorter list), has creaRivista load the reader template. The reader talks
 * back through JavaScript alerts that MyWebChromeClient dispatches by prefix, and the carousel
 * through its own alert handler, while the activity drives both with javascript: URLs. The Handler
 * fields move timer-thread work onto the main thread, and onDestroy cancels the timers and
 * schedules scaricaTutto a second later to destroy both WebViews.
 */
package com.welritia.smarthome;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class giornale extends AppCompatActivity {

		/**
		 * Reader WebView; disegnaMotore creates it anew and scaricaTutto sets it to null, which
		 * also ends the download loop in scaricaFilesRemoti.
		 */
		WebView engine;
		WebView caroselloEngine;
		/**
		 * Pages parsed from the index: each map holds "nome" (page name) and "multi" (list of
		 * component maps).
		 */
		private ArrayList<HashMap<String, Object>> arr;
		/**
		 * The next four fields hold the full-screen custom view state shared by MyWebChromeClient,
		 * onConfigurationChanged and onBackPressed; mCustomView is non-null only while such a view
		 * is shown.
		 */
		private RelativeLayout mContentView;
	    private FrameLayout mCustomViewContainer;
	    private WebChromeClient.CustomViewCallback mCustomViewCallback;
	    private View mCustomView;
		preferiti pre;
		/**
		 * Filled from a "share:" alert and read by ResponseListener.onComplete when the share
		 * dialog finishes.
		 */
		String testoCondiviso = "";
		String paginaCondivisa = "";
		/**
		 * Suffix for full-size page images, used in file names, download URLs and the reader
		 * template's [[curSize]].
		 */
		String size 						= "_source";
		/**
		 * Last page reported by a "CURPAG:" alert; used to reopen that page after a configuration
		 * change.
		 */
		String curPagOrie 					= "";
		String pagSommario 					= "";
		/**
		 * Holds the delayed download task first, and after onDestroy the delayed teardown task.
		 */
		Timer timer;
		Timer timerZoom;
		
		SocialAuthAdapter adapter;
		LinearLayout bar;
		/**
		 * Set once the carousel HTML has been loaded, so it is loaded only once and only then
		 * receives muoviPagina calls.
		 */
		Boolean caroselloCaricato 			= false;
		/**
		 * Carousel page from the last "CURPAGCAROSELLO:" alert, substituted into the carousel
		 * template as [[curPage]].
		 */
		String numPagCorrente 				= "0";
		int mostraMultimedia				= 1;
		Button btnSommario;
		/**
		 * Page scale recorded at the last "ORIENTATION:" alert, the baseline for
		 * verificaLivelloZoom; it starts at 0.0.
		 */
		Float startZoom;
		/**
		 * 1 while swipe is enabled in the page, 0 while disabled, so enableSwipe/disableSwipe run
		 * only when the state changes.
		 */
		int lastStatusSwipe 					= 1;
		/**
		 * False when there is no active network or it is not connected.
		 */
		private boolean isNetworkAvailable() {
		    ConnectivityManager connectivityManager 
		          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		}
	    @Override
		public void onStart()
		{
			super.onStart();
		}
	
		@Override
		public void onStop() 
		{
			super.onStop();
		}
		/**
		 * Tears down both WebViews and the download timer; setting engine to null also stops
		 * scaricaFilesRemoti at its next loop check. Run through mHandlerDistruggi so it happens
		 * on the main thread.
		 */
		public void scaricaTutto(){
			if(caroselloEngine!=null){
				caroselloEngine.stopLoading();
	            caroselloEngine.clearCache(true);
	            caroselloEngine.destroyDrawingCache();
	            caroselloEngine.clearHistory();
	    		// freeMemory is deprecated from KitKat on, so it is called only on older releases.
	    		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
	    			caroselloEngine.freeMemory();	    		
	    		}
	            caroselloEngine.destroy();
	            caroselloEngine=null;
			}
			if(engine!=null){
				engine.stopLoading();
	            engine.clearCache(true);
	            engine.destroyDrawingCache();
	            engine.clearHistory();
	    		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
	    			engine.freeMemory();	    		
	    		}
	            engine.destroy();
	            engine=null;
			}
			if(timer!=null){
				timer.cancel();
				timer=null;
			}
			System.gc();
		}
		/**
		 * Cancels both timers, then reuses the timer field to run scaricaTutto one second later
		 * through mHandlerDistruggi; scaricaTutto later cancels this same timer.
		 */
		@Override
		public void onDestroy(){
			super.onDestroy();
			if(timer!=null){
				timer.cancel();
				timer=null;
			}
			if(timerZoom!=null){
				timerZoom.cancel();
				timerZoom=null;
			}
			timer=new Timer();
	        timer.schedule(new TimerTask(){
	            @Override
	            public void run() {
	            	mHandlerDistruggi.obtainMessage(1).sendToTarget();
	            }
	        }, 1000);
		}
	    /**
	     * Set by creaRivista and cleared by onConfigurationChanged before the reader is rebuilt.
	     */
	    private MyWebChromeClient mWebChromeClient = null;  
	    /**
	     * Receives the result of posting a story: status 200, 201 or 204 counts as posted; the
	     * share bar is hidden in every case.
	     */
	    private final class MessageListener implements SocialAuthListener<Integer>{
			@Override
			public void onError(SocialAuthError e) 
			{
				bar.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onExecute(String provider, Integer status) 
			{
				 if(status ==200 || status ==201 || status ==204)
				 {
					 Toast.makeText(giornale.this, "Message posted", Toast.LENGTH_LONG).show();
					 bar.setVisibility(View.INVISIBLE);
				 }
				 else
				 {
					 Toast.makeText(giornale.this, "Message not posted", Toast.LENGTH_LONG).show();
					 bar.setVisibility(View.INVISIBLE);
				 }			
			}
			public void onExecute(Integer status) {}		
		}
    	/**
    	 * Receives the outcome of the share bar's login dialog; only onComplete posts, and every
    	 * path hides the bar.
    	 */
    	private final class ResponseListener implements DialogListener{
			@Override
			public void onCancel() 
			{
				Log.d("ShareBar", "Cancelled");
				bar.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onBack()
			{
				bar.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onComplete(Bundle values) 
			{
				// The link points at the shared page's full image and the preview at its
				// thumbnail; paginaCondivisa "12" gives "12_source.jpg" and "12_small.jpg" under
				// the current rivista and edizione.
				String url = Uri.encode("https://rivista.example/share_reader.php?ACTION=SHOW_SHARE_PAGE&pk_giornale="+appDelegate.sh.getRivista()+"&from=A&pk_edizione="+appDelegate.sh.getEdizione()+"&page="+paginaCondivisa+"_source.jpg");
				String piccolo = Uri.encode("https://rivista.example/archivio/contenuti/"+appDelegate.sh.getRivista()+"/"+appDelegate.sh.getEdizione()+"/"+paginaCondivisa+"_small.jpg");
				adapter.updateStory(testoCondiviso,"","","Clicca per leggere altri contenuti", url, piccolo, new MessageListener());
				// This toast appears as soon as the post is handed to the adapter, before
				// MessageListener reports the status.
				Toast.makeText(giornale.this, "Pubblicato sulla tua bacheca", Toast.LENGTH_SHORT).show();
					bar.setVisibility(View.INVISIBLE);
		
			} 
			@Override
			public void onError(SocialAuthError e) 
			{
				bar.setVisibility(View.INVISIBLE);
				
			}
			
		}
	    
	    /**
	     * Handlers created with the activity are bound to the main thread; timerZoom posts one
	     * message here every 100 ms.
	     */
	    public Handler mHandler = new Handler() {
	        public void handleMessage(Message msg) {
	        		verificaLivelloZoom();
	        }
	    };
	    
	    /**
	     * Lets the download thread have the reader template loaded on the main thread.
	     */
	    public Handler mHandlerCrea = new Handler() {
	        public void handleMessage(Message msg) {
	        		creaRivista();
	        }
	    };
	    public Handler mHandlerDistruggi = new Handler() {
	        public void handleMessage(Message msg) {
	        	scaricaTutto();
	        }
	    };
	    /**
	     * Rebuilds the reader for the new configuration: closes any full-screen view, removes and
	     * destroys the old WebView, creates a new one and reloads the template at the last
	     * reported page.
	     */
	    @Override
        public void onConfigurationChanged(Configuration newConfig) {
			if(engine != null){
				if(mWebChromeClient != null){
					if (mCustomViewContainer != null){
				    	mWebChromeClient.onHideCustomView();	
				    	engine.goBack();	    
					}
					mWebChromeClient = null;
				}
				RelativeLayout vg=(RelativeLayout)(engine.getParent());
			      vg.removeView(engine);                  
			      engine.destroy();
			}
			
	    	
			super.onConfigurationChanged(newConfig);
			disegnaMotore();
			// Before any "CURPAG:" alert the reader reopens at page "0".
			if(curPagOrie.equals("")){
				curPagOrie="0";
			}
			// makeContenitore reads this value once and clears it, so only this reload jumps to
			// the page.
			appDelegate.sh.setVaiPreferito(curPagOrie);
			creaRivista();
			
		}
		
		/**
		 * Creates the reader WebView and adds it to the layout, leaving a bottom margin of 40
		 * times the rounded density: at density 1.5 that is 2 x 40 = 80 px.
		 */
		public void disegnaMotore(){
			engine = new WebView(this);
			float scale = getResources().getDisplayMetrics().density;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);		
			lp.setMargins(0,0,0,Math.round(scale)*40);

			engine.setLayoutParams(lp);
			
			// The template needs JavaScript: it reports through alert() and is driven through
			// javascript: URLs.
			engine.getSettings().setJavaScriptEnabled(true);
			
			engine.getSettings().setSupportMultipleWindows(false);
			engine.getSettings().setBuiltInZoomControls(true);
			engine.getSettings().setSupportZoom(true);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {            				
				engine.getSettings().setDisplayZoomControls(false);            				
 	        }
			
			// Wide viewport with overview mode makes the page open scaled to fit the screen.
			engine.getSettings().setUseWideViewPort(true);
			engine.getSettings().setLoadWithOverviewMode(true);		       
			engine.getSettings().setAppCacheEnabled(false);
			// No caching, so each load reads the template, index and images afresh.
			engine.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	        
	        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
	        	engine.getSettings().setPluginState(WebSettings.PluginState.ON); 	
	        }
	        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN){
	        	engine.getSettings().setAllowUniversalAccessFromFileURLs(true); 	
	        }
	        engine.getSettings().setAllowFileAccess(true);
	        // Hides the progress bar once any page in the reader finishes loading.
	        engine.setWebViewClient(new WebViewClient(){
	        	
	        	public void onPageFinished(WebView view, String url){
	        		ProgressBar loadProgress;		    		
	        		    loadProgress = (ProgressBar)findViewById(R.id.progressBar1);
	        			loadProgress.setVisibility(View.INVISIBLE);		        			
	        	}
	        });
		  RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.linear);
		  mainLayout.addView(engine);
		}
		/**
		 * Window features are requested before setContentView, as Android requires.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			super.onCreate(savedInstanceState);
			startZoom=0.0f;
			caroselloCaricato = false;
			setContentView(R.layout.activity_giornale);
			pre = new preferiti();
			// The share bar gets the provider button from adapter.enable and stays hidden until a
			// "share:" alert shows it.
			adapter = new SocialAuthAdapter(new ResponseListener());
			bar=((LinearLayout)findViewById(R.id.linearbar));
			bar.setBackgroundResource(R.drawable.bar_gradient);
			adapter.addProvider(SocialAuthAdapter.Provider.FACEBOOK, R.drawable.facebook);
			adapter.enable(bar);
			bar.setVisibility(View.INVISIBLE);
			disegnaMotore();
			ProgressBar loadProgress = (ProgressBar)findViewById(R.id.progressBar1);
			// Keeps the progress bar above the reader WebView added just before.
			loadProgress.bringToFront();
			caroselloEngine = (WebView) findViewById(R.id.carosello_engine);
			caroselloEngine.setVisibility(View.GONE);
			caroselloEngine.getSettings().setJavaScriptEnabled(true);
			caroselloEngine.getSettings().setBuiltInZoomControls(false);
			caroselloEngine.getSettings().setSupportZoom(false);
			caroselloEngine.getSettings().setAppCacheEnabled(false);
			caroselloEngine.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN){
	        	caroselloEngine.getSettings().setAllowUniversalAccessFromFileURLs(true); 	
	        }
			caroselloEngine.setDrawingCacheEnabled(false);
			// The carousel reports the chosen page as its alert text, which is spliced into a
			// vaiPaginaFromCarosello call on the reader before the carousel hides.
			caroselloEngine.setWebChromeClient(new WebChromeClient() {  
				@Override  
				public boolean onJsAlert(WebView view, String url, String message, JsResult result) {  
					caroselloEngine.setVisibility(View.GONE);
					System.gc();
					engine.loadUrl("javascript:vaiPaginaFromCarosello("+message+",0)");
					result.confirm();  
					return true;  
				}  
			});	
			
			LinearLayout l = (LinearLayout)findViewById(R.id.layoutMenuWebView);
			l.bringToFront();
			Button idx = (Button)findViewById(R.id.buttonIndice);
			Button home = (Button)findViewById(R.id.buttonHome);
			btnSommario = (Button)findViewById(R.id.buttonSommario);
			Button btnMultimedia = (Button)findViewById(R.id.btnMultimedia);
			// Toggles the carousel, building its HTML only on the first opening.
			idx.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(caroselloEngine.getVisibility()== View.GONE){
						caroselloEngine.setVisibility(View.VISIBLE);
						caroselloEngine.bringToFront();
						if(!caroselloCaricato){
							caroselloEngine.loadDataWithBaseURL("file:///android_asset/",makeCarosello(),"text/html","utf-8","file:///android_asset/");
							caroselloCaricato = true;
						}
					}else{
						caroselloEngine.setVisibility(View.GONE);
						System.gc();
					}
				}
			});
			
			// While the button is held (any action other than ACTION_UP) multimedia is shown, on
			// release it is hidden with a 1000 argument; returning false lets the event go on to
			// the button's other handling.
			btnMultimedia.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent e) {
					if (e.getAction() != MotionEvent.ACTION_UP){
						mostraMultimedia = 1;
						engine.loadUrl("javascript:showMultimedia("+mostraMultimedia+")");						
					}else{	
						mostraMultimedia = 1;
						engine.loadUrl("javascript:hiddenMultimedia("+mostraMultimedia+",1000)");
					}
					return false;
				}
			});
			
			// Jumps to the page from the last "SOMMARIO:" alert and hides the button until the
			// next such alert.
			btnSommario.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					engine.loadUrl("javascript:vaiPagina("+pagSommario+")");
					btnSommario.setVisibility(View.GONE);
					
				}
			});
			
			home.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			// Runs scaricaIndice off the main thread, where Android forbids network calls;
			// cancelling inside run ends the timer's thread after its single run.
			final Timer timerIndice=new Timer();
	        timerIndice.schedule(new TimerTask(){
	            @Override
	            public void run() {
	            	timerIndice.cancel();
	            	scaricaIndice();
	            }
	        }, 1);
		}
		/**
		 * Builds the page list as SAX events arrive: each pagina element opens a page with a name
		 * and a component list, each comp element becomes a map filled from child elements; page
		 * and thumbnail sizes go straight into appDelegate.sh.
		 */
		public class IndiceHandler extends DefaultHandler{
			ArrayList<HashMap<String, Object>> arr = new ArrayList<HashMap<String, Object>>();
			private String elemento;
			private String nome;
			private String testo;
			ArrayList<Object> arrObj=null;
			HashMap<String, Object> multiMap=null;	
			public ArrayList<HashMap<String, Object>> getParsedData() {
				return this.arr;
			}
			
			@Override
			public void startDocument() throws SAXException 
			{		
			}
			@Override
			public void endDocument() throws SAXException 
			{
			}
			
			@Override
			public void startElement(String namespaceURI, String localName,String qName, Attributes atts) throws SAXException 
			{
				// The most recently opened element decides where later text goes; testo restarts
				// empty for each element.
				elemento=localName;		
				testo="";
				if(elemento.equals("pagina")){
					nome="";
					arrObj = new ArrayList<Object>();
				}
				if(elemento.equals("comp")){
					multiMap=new HashMap<String, Object>();
					
				}
				
			}	
			
			@Override
			public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
			{
				if(localName.equals("pagina")){
					// A preview of 0 keeps every page; otherwise a page is kept only while fewer
					// than that many are stored, so a preview of 3 keeps the first three.
					if(appDelegate.sh.getPreviewRivista()==0 || appDelegate.sh.getPreviewRivista()>arr.size()){
						HashMap<String, Object> single=new HashMap<String, Object>();
						single.put("nome", nome);
						single.put("multi", arrObj);
						arr.add(single);
					}
					arrObj=null;
				}
				if(localName.equals("comp")){
					
					// The finished component joins the list of the page being parsed.
					arrObj.add(multiMap);		
					multiMap=null;
				}	
			}
			
			@Override
			public void characters(char[] ch, int start, int length) 
			{
				// Whitespace-only chunks, such as indentation between elements, are skipped so
				// they do not overwrite values.
				String characters = new String(ch, start, length).trim().replace("\n", "");
				if(characters.equals(""))
				   return;
				// the parser may hand an element's text on in several pieces
				testo += new String(ch, start, length);
				
				// Each matching key is rewritten with the text gathered so far, so it ends up
				// holding the element's whole text.
				if(elemento.equals("nome")){
					nome=testo;
				}
				if(elemento.equals("tipo")){
					multiMap.put("tipo", testo);
				}
				if(elemento.equals("x")){
					multiMap.put("x", testo);
				}
				if(elemento.equals("y")){
					multiMap.put("y", testo);
				}
				if(elemento.equals("w")){
					multiMap.put("w", testo);
				}
				if(elemento.equals("h")){
					multiMap.put("h", testo);
				}
				
				if(elemento.equals("data")){
					multiMap.put("data", testo);
				}
				if(elemento.equals("foto")){
					multiMap.put("foto", testo);
				}
				if(elemento.equals("formato_pagina")){
					// A value such as "768x1024" gives width 768 and height 1024.
					appDelegate.sh.setFormatoW(Integer.parseInt(testo.split("x")[0]));
					appDelegate.sh.setFormatoH(Integer.parseInt(testo.split("x")[1]));
				}
				if(elemento.equals("formato_miniatura")){
					appDelegate.sh.setFormatoMiniaturaW(Integer.parseInt(testo.split("x")[0]));
					appDelegate.sh.setFormatoMiniaturaH(Integer.parseInt(testo.split("x")[1]));
				}
			}				
		}
		/**
		 * Runs on a timer thread: makes sure the edition folder exists, downloads and stores the
		 * index, parses it, stores the page list and starts the zoom and download timers.
		 */
		public void scaricaIndice(){
	    		String edizione = appDelegate.sh.getEdizione();
	    		File storagePath=Environment.getExternalStorageDirectory();
				final File folder=new File(storagePath.getAbsolutePath()+"/clor/"+appDelegate.sh.getRivista()+"/");
				folder.mkdirs();
				File fileIndice=new File(folder, "edizione_"+edizione+".txt");
				// An empty file is created first, so the parse below always has a file to open.
				if(!fileIndice.exists())
					try {
						fileIndice.createNewFile();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				// An empty .nomedia file keeps the media scanner from indexing the page images in
				// this folder.
				File fileNoMedia=new File(folder, ".nomedia");
				if(!fileNoMedia.exists())
					try {
						fileNoMedia.createNewFile();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
	    		
			    try {
                    URL url = new URL(appDelegate.sh.getServer()+"archivio/contenuti/"+appDelegate.sh.getRivista()+"/"+edizione+"_list.xml");
                    URLConnection ucon = url.openConnection();                 
                    InputStream is = ucon.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);             
                    // The whole response is read into one string before the stored copy is
                    // touched, so a failed download leaves the earlier copy to be parsed.
                    String test = convertStreamToString(bis);
                    bis.close();
                    
                    // FileWriter replaces the previous copy; a newline follows the XML.
                    BufferedWriter buf = new BufferedWriter(new FileWriter(fileIndice)); 
                    buf.append(test);
                    buf.newLine();
                    buf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
			    
				if(fileIndice.exists()){
					try {
			    		SAXParserFactory spf = SAXParserFactory.newInstance();
			    		// Namespace awareness makes the parser fill localName, which IndiceHandler
			    		// matches on.
			    		spf.setNamespaceAware(true);
			    		SAXParser sp = spf.newSAXParser();
			    		XMLReader xr = sp.getXMLReader();
			    		// the index comes from the network: do not resolve external entities
			    		try {
			    			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			    			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			    		} catch (SAXException e) {}
			    		IndiceHandler handler = new IndiceHandler();
			    		xr.setContentHandler(handler);
			    		FileInputStream fin=new FileInputStream(fileIndice);
			    		InputStreamReader reader = new InputStreamReader(fin, "UTF-8") ;  
			    		InputSource is = new InputSource(reader);			    		
			    		is.setEncoding("UTF-8");
			    		xr.parse(is);
			    		fin.close();
			    		arr = handler.getParsedData();
			    		if(appDelegate.sh.getPreviewRivista()>0){
			    			// keep only the preview pages
			    			int previewRivista=appDelegate.sh.getPreviewRivista();
			    			// Removes indices above previewRivista: with 10 entries and a preview
			    			// of 3 it removes 9 down to 4 and leaves four; a list the handler
			    			// already cut to three is left as is.
			    			for (int i=arr.size()-1; i>previewRivista;i--) {
			    				arr.remove(i);
			    			}
			    		}
			    		// The stored list feeds the download loop, the ELEMENTO: lookup and,
			    		// through the index file, both templates.
			    		appDelegate.sh.setPagine(arr);
			    		// a reader left before its index arrived starts no timers
			    		if(isFinishing()) return;
			    		
			    		// Polls the zoom level every 100 ms from now on, through mHandler on the
			    		// main thread.
			    		timerZoom=new Timer();
				        timerZoom.scheduleAtFixedRate(new TimerTask() {
				            @Override
				            public void run() {
				            	mHandler.obtainMessage(1).sendToTarget();
				            }
				        }, 0, 100);
			            

			    		// Starts the image downloads one second later on this timer's own thread.
			    		timer=new Timer();
				        timer.schedule(new TimerTask(){
				            @Override
				            public void run() {
				            	scaricaFilesRemoti();
				            }
				        }, 1000);
			    		
			    	} catch (Exception e) {
			    		// Any failure to parse leaves both timers unstarted, so the reader
			    		// template is never loaded.
			    		System.out.println(e.getMessage());
			    	} 
				}
			}
		/**
		 * Compares the page scale with startZoom + 0.1: with a baseline of 1.0, a scale of 1.15
		 * disables swipe once, and falling back to 1.05 enables it once. Before any "ORIENTATION:"
		 * alert the baseline is 0.0, so any scale above 0.1 counts as zoomed.
		 */
		public void verificaLivelloZoom(){
			double startScale =startZoom;
			if(engine.getScale()>startScale+0.1){
				if(lastStatusSwipe==1){
					lastStatusSwipe=0;
					engine.loadUrl("javascript:disableSwipe()");
				}
			}else{
				if(lastStatusSwipe==0){
					lastStatusSwipe=1;
					engine.loadUrl("javascript:enableSwipe()");
				}
			}
		}
		/**
		 * Runs on a timer thread and fetches every page's missing images in list order; on an
		 * empty list the loop never runs and creaRivista is not posted.
		 */
		public void scaricaFilesRemoti(){
			// the downloads stop once the screen has let its engine go
			for(int i=0; i< appDelegate.sh.getPagine().size() && engine != null; i++){
				 // At the third page the reader is loaded, after pages 0 and 1 had their turn; a
				 // list of one or two pages posts creaRivista on each pass.
				 if(i==2 || appDelegate.sh.getPagine().size()<3){
					 mHandlerCrea.obtainMessage(1).sendToTarget();
				 }
				System.out.println("Page: "+i+ " is in background downloading");
				File storagePath=Environment.getExternalStorageDirectory();
				final File folder=new File(storagePath.getAbsolutePath()+"/clor/"+appDelegate.sh.getRivista()+"/");
				folder.mkdirs();
				String nome= appDelegate.sh.getPagine().get(i).get("nome").toString();
	    		File filePag_small = new File(folder,nome + "_small.jpg");
	    		// Page names come from the downloaded index, so a file is written only when its
	    		// canonical path stays inside the edition folder; a name like "../x" is skipped.
	    		if(!filePag_small.exists() && dentroCartella(folder, filePag_small)){
	    			// Only spaces are escaped in the page name; other characters go into the URL
	    			// as they are.
	    			String path=appDelegate.sh.getServer()+"archivio/contenuti/"+appDelegate.sh.getRivista()+"/"+appDelegate.sh.getEdizione()+"/"+nome.replace(" ", "%20")+"_small.jpg";
	    			 try {
				            URL url = new URL(path);
				            URLConnection connection = url.openConnection();
				            connection.connect();
				            InputStream input = new BufferedInputStream(url.openStream());
				            OutputStream output = new FileOutputStream(filePag_small.getAbsolutePath());
				 
				            // Copies in 15024-byte chunks until read returns -1 at end of stream.
				            byte data[] = new byte[15024];
				            int count;
				            while ((count = input.read(data)) != -1) {
				                    output.write(data, 0, count);
				            }
				 
				            output.flush();
				            output.close();
				            input.close();
				   } catch (Exception e) {
					   // no half image stays to be taken for a whole one
					   filePag_small.delete();
				   }
	    		}
	    		// The full image is the page name plus size, so "12" becomes "12_source.jpg".
	    		File file_page = new File(folder,nome + size+".jpg");
	    		if(!file_page.exists() && dentroCartella(folder, file_page)){
	    			String path=appDelegate.sh.getServer()+"archivio/contenuti/"+appDelegate.sh.getRivista()+"/"+appDelegate.sh.getEdizione()+"/"+nome.replace(" ", "%20")+size+".jpg";
	    			 try {
				            URL url = new URL(path);
				            URLConnection connection = url.openConnection();
				            connection.connect();
				            InputStream input = new BufferedInputStream(url.openStream());
				            OutputStream output = new FileOutputStream(file_page.getAbsolutePath());
				 
				            byte data[] = new byte[15024];
				            int count;
				            while ((count = input.read(data)) != -1) {
				                    output.write(data, 0, count);
				            }
				 
				            output.flush();
				            output.close();
				            input.close();
				   } catch (Exception e) {
					   file_page.delete();
				   }
	    		}
			}
			  
		}
		/**
		 * Canonical paths resolve "." and ".." before the prefix test, and the trailing separator
		 * keeps a sibling such as "clor/ab" from passing as inside "clor/a"; an IOException counts
		 * as outside.
		 */
		private static boolean dentroCartella(File folder, File file) {
			try {
				String base = folder.getCanonicalPath() + File.separator;
				return file.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}
		/**
		 * Loads the filled reader template with the asset folder as base, then installs the chrome
		 * client that handles its alerts and full-screen views.
		 */
		public void creaRivista(){
			engine.loadDataWithBaseURL("file:///android_asset/",makeContenitore(),"text/html","UTF-8", null);
		    mWebChromeClient = new MyWebChromeClient();
		    engine.setWebChromeClient(mWebChromeClient);
			
			
		}
		/**
		 * Handles full-screen custom views by swapping the activity's content for a black
		 * container, and treats the reader's alert() calls as messages to the app.
		 */
		private class MyWebChromeClient extends WebChromeClient {
		    FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(
		            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		    @Override
		    public void onShowCustomView(View view, CustomViewCallback callback) {
		        // if a view already exists then immediately terminate the new one
		        if (mCustomView != null) {
		            callback.onCustomViewHidden();
		            return;
		        }
		        // The normal layout is kept here so onHideCustomView can put it back.
		        mContentView = (RelativeLayout) findViewById(R.id.linear);
		        mContentView.setVisibility(View.GONE);
		        mCustomViewContainer = new FrameLayout(giornale.this);
		        mCustomViewContainer.setLayoutParams(layoutParameters);
		        mCustomViewContainer.setBackgroundResource(android.R.color.black);
		        view.setLayoutParams(layoutParameters);
		        mCustomViewContainer.addView(view);
		        mCustomView = view;
		        mCustomViewCallback = callback;
		        mCustomViewContainer.setVisibility(View.VISIBLE);
		        setContentView(mCustomViewContainer);
		    }

		    @Override
		    public void onHideCustomView() {
		        if (mCustomView == null) {
		            // Not showing
		            return;
		        } else {
		            // Hide the custom view.
		            mCustomView.setVisibility(View.GONE);
		            // Remove the custom view from its container.
		            mCustomViewContainer.removeView(mCustomView);
		            mCustomView = null;
		            mCustomViewContainer.setVisibility(View.GONE);
		            // Tells the WebView its custom view is gone.
		            mCustomViewCallback.onCustomViewHidden();

					mContentView.setVisibility(View.VISIBLE);
					setContentView(mContentView);
		        }
		    }
			/**
			 * Confirms the alert first so no dialog shows, then takes the first branch whose
			 * marker appears anywhere in the message, so for example an address containing
			 * "mailto:" goes to mail; any other text is opened as a URL.
			 */
			@Override
			public boolean onJsAlert(WebView view, String url, String message,final JsResult result)
			{
			
				result.confirm();
				System.out.println("Apro url: "+message);
				if( message.contains("MESSAGE:") ){
					Toast.makeText(giornale.this, message, Toast.LENGTH_SHORT).show(); 
				}else if( message.contains("ADD_FAVOURITE:")){
					if(pre.aggiungiPreferito(message.replace("ADD_FAVOURITE:", ""), appDelegate.sh.getEdizione())){
						Toast.makeText(giornale.this, "Pagina aggiunta ai preferiti", Toast.LENGTH_SHORT).show();
					}
				}else if( message.contains("ORIENTATION:")){
					// Takes the current scale as the new zoom baseline for verificaLivelloZoom.
					startZoom = engine.getScale();
				}else if( message.contains("CURPAG:")){
					curPagOrie = message.replace("CURPAG:", "");
				}else if( message.contains("CURPAGCAROSELLO:")){
					numPagCorrente = message.replace("CURPAGCAROSELLO:", "");
					if(caroselloCaricato){
						System.out.println(numPagCorrente);
						caroselloEngine.loadUrl("javascript:muoviPagina("+numPagCorrente+")");
					}
				}else if( message.contains("SOMMARIO:")){
					pagSommario = message.replace("SOMMARIO:", "");
					btnSommario.setVisibility(View.VISIBLE);
				}else if( message.contains("share:") ){
					if(isNetworkAvailable()){
						if(bar.getVisibility() == View.INVISIBLE){
		    				// The payload is "<page>]]<text>": "share:12]]Hello" gives page "12"
		    				// and text "Hello". A second share message while the bar is shown
		    				// hides it.
		    				String[] parti = message.replace("share:", "").split("]]");
		    				testoCondiviso = parti[1];
		    				paginaCondivisa = parti[0];
							bar.setVisibility(View.VISIBLE);
		    			}else{
		    				bar.setVisibility(View.INVISIBLE);
		    			}
					}else{
						Toast.makeText(giornale.this, "Nessuna connessione internet.", Toast.LENGTH_SHORT).show(); 
					}
	    			
				}else if( message.contains("mailto:") ){
					final Intent emailIntent= new Intent(Intent.ACTION_SEND);  
				      emailIntent.setType("message/rfc822");  
				      // The address after "mailto:" becomes the only recipient.
				      emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{message.replace("mailto:", "")});
				      emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Info");  
				      emailIntent.putExtra(Intent.EXTRA_TEXT, "");
				      try {
				          startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				       
				      } catch (ActivityNotFoundException ex) {
				          Toast.makeText(giornale.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				      }
				    
				}else if( message.startsWith("ELEMENTO:") ){
					// ELEMENTO:<pagina>,<elemento>: una galleria di foto o un video della pagina
					String[] pe = message.replace("ELEMENTO:", "").split(",");
					int pagina = Integer.parseInt(pe[0]), indice = Integer.parseInt(pe[1]);
					appDelegate.sh.setPaginaMultimedia(pagina);
					appDelegate.sh.setElementoCorrente(indice);
					// For "ELEMENTO:3,1" this takes component 1 of page 3's "multi" list; a
					// component with a "foto" entry opens the gallery, any other the video screen.
					HashMap elemento = (HashMap) ((ArrayList) appDelegate.sh.getPagine().get(pagina).get("multi")).get(indice);
					startActivity(new Intent(giornale.this, elemento.get("foto") != null ? galleria.class : video.class));
				}else if( message.contains("VIDEO:") ){
					String videoId = message.replace("VIDEO:", "");
					// The id is appended to a watch URL and handed to whatever app handles
					// ACTION_VIEW.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v="+videoId));
					startActivity(i);
				}else{
					if(isNetworkAvailable()){
						// The multimedia screen reads the address stored in appDelegate.sh.
						appDelegate.sh.setUrlToLoad(message);
						Intent intent = new Intent(giornale.this, multimedia.class);			
						startActivity(intent);
					}else{
						Toast.makeText(giornale.this, "Nessuna connessione internet.", Toast.LENGTH_SHORT).show(); 
					}
				}
				return true;
			}
		}
		
	    /**
	     * Closes a full-screen view first, then steps back in the reader's history, and only then
	     * leaves the activity.
	     */
	    @Override  
	    public void onBackPressed() {  
	        if (mCustomView != null){
	        	mWebChromeClient.onHideCustomView();	
	        }else if (engine.canGoBack()) {
	        	engine.goBack();
	        } else {  
	        	
	            super.onBackPressed(); 
	        }  
	    }  	
		
		/**
		 * Fills the carousel template: folder and index as file URLs under
		 * /sdcard/clor/<rivista>/, thumbnails via "_small", plus the preview count and current
		 * page; String.replace swaps every occurrence of each placeholder.
		 */
		public String makeCarosello(){
			String index = "file:///sdcard/clor/"+appDelegate.sh.getRivista()+"/edizione_"+appDelegate.sh.getEdizione()+".txt";
			String folder = "file:///sdcard/clor/"+appDelegate.sh.getRivista()+"/";
			String server = appDelegate.sh.getServer()+"/archivio/contenuti/";
			
			String html=convertStreamToString(getResources().openRawResource(R.raw.carosello));	

			return html.replace("[[curFolder]]", folder).replace("[[curIndex]]", index)
					.replace("[[curServer]]", server)
					.replace("[[curRivista]]", appDelegate.sh.getRivista())
					.replace("[[curEdizione]]", appDelegate.sh.getEdizione())
					.replace("[[curSize]]", "_small")
					.replace("[[curPreviewSize]]", Integer.toString(appDelegate.sh.getPreviewRivista()))
					.replace("[[curPage]]", numPagCorrente);
		
		}
		
		/**
		 * Fills the reader template like makeCarosello but with full-size images, the multimedia
		 * flag, HMode and a one-time start page: after a rotation with curPagOrie "5" the template
		 * gets "5" and the stored value becomes empty.
		 */
		public String makeContenitore(){
			String index = "file:///sdcard/clor/"+appDelegate.sh.getRivista()+"/edizione_"+appDelegate.sh.getEdizione()+".txt";
			String folder = "file:///sdcard/clor/"+appDelegate.sh.getRivista()+"/";
			String server = appDelegate.sh.getServer()+"/archivio/contenuti/";
			
			String html=convertStreamToString(getResources().openRawResource(R.raw.engine));
			String vaiPreferito = ""; 
			if(!appDelegate.sh.getVaiPreferito().equals("")){
				vaiPreferito = appDelegate.sh.getVaiPreferito();
				appDelegate.sh.setVaiPreferito("");
			}
			return html.replace("[[curFolder]]", folder).replace("[[curIndex]]", index)
					.replace("[[curServer]]", server)
					.replace("[[curRivista]]", appDelegate.sh.getRivista())
					.replace("[[curEdizione]]", appDelegate.sh.getEdizione())
					.replace("[[curSize]]", size)
					.replace("[[curMostraMultimedia]]", Integer.toString(mostraMultimedia))
					.replace("[[curHMode]]", appDelegate.sh.getHMode())
					.replace("[[curPreviewSize]]", Integer.toString(appDelegate.sh.getPreviewRivista()))
					.replace("[[curVaiPreferito]]", vaiPreferito);
		}

		/**
		 * The "\A" delimiter matches only at the start of input, so next() returns the whole
		 * stream as one token; an empty stream gives "".
		 */
		public static String convertStreamToString(InputStream is) {
		    Scanner s = new Scanner(is).useDelimiter("\\A");
		    return s.hasNext() ? s.next() : "";
		}
	
}
