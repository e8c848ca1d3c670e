/*
 * Keeps a list of favourite pages, each holding a nome and an ediz value, in preferiti.xml under
 * clor/<rivista> on external storage. Each public operation first re-reads the file through
 * doParsing into the shared arr field, then edits that list. writeArrayToXML then rewrites the
 * whole file from arr. PreferitiHandler turns each pagina element into a map with keys nome and
 * ediz, and an unreadable file counts as an empty list.
 */
package com.welritia.smarthome;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class preferiti {
	
	
	// ------------------------------------------------ array per i dati del parsing
	private ArrayList<HashMap<String, Object>> arr;

	
	
	// ------------------------------------------- verifica se e' gia stato aggiunto
	public boolean verificaPresenzaPreferito(String pagina){		
		// Parses the file and looks for an entry whose nome equals pagina; setting i to arr.size()
		// ends the loop at the first match. Without a file the answer is false.
		boolean r = false;
		
		if(esisteXML()){
			doParsing();
			
			for(int i = 0; i < arr.size(); i++){
				if(arr.get(i).get("nome").equals(pagina)){
					r = true;
					i = arr.size();
				}
			}
		}
		return r;
	}
	
	
	
	/**
	 * Returns the parsed list, or a new empty list when no file exists; the caller receives the
	 * shared arr itself, not a copy.
	 */
	public ArrayList<HashMap<String, Object>> elenco(){
		if(esisteXML()){
			doParsing();
		}else{
			arr = new ArrayList<HashMap<String, Object>>();
		}
		return arr;
	}
	
	
	/**
	 * Adds the page only when no entry has the same nome, and returns true only in that case; a
	 * duplicate returns false and leaves the file untouched. The file is parsed again after the
	 * check so that arr holds the stored entries before the append.
	 */
	public boolean aggiungiPreferito(String pagina, String ediz){
		boolean ret = false;
		if(!verificaPresenzaPreferito(pagina)){			
			ret = true;
			if(esisteXML()){
				doParsing();
			}else{
				arr = new ArrayList<HashMap<String, Object>>();
			}
			
			HashMap<String, Object> multiMap = new HashMap<String, Object>();
			multiMap.put("nome", pagina);
			multiMap.put("ediz", ediz);
			arr.add(multiMap);
			
			writeArrayToXML();
		}
		return ret;
	}
	
	
	
	/**
	 * Keeps each entry whose nome differs, so every duplicate of pagina is removed; without a file
	 * nothing is written.
	 */
	public void eliminaPreferito(String pagina){
		if(esisteXML()){
			ArrayList<HashMap<String, Object>> nArr = new ArrayList<HashMap<String, Object>>();
			doParsing();
			for(int i = 0; i < arr.size(); i++){
				if(!arr.get(i).get("nome").equals(pagina)){
					nArr.add(arr.get(i));
				}
			}
			arr = nArr;
			writeArrayToXML();
		}
	}

	public void writeArrayToXML(){
		String xml = "<preferiti>";
		
		for(int i = 0; i < arr.size(); i++){
			xml += "<pagina>";
			// & is escaped before <, so the &lt; produced by the second replace is not turned into
			// &amp;lt;.
			xml += "<nome>" + arr.get(i).get("nome").toString().replace("&", "&amp;").replace("<", "&lt;") + "</nome>";
			xml += "<ediz>" + arr.get(i).get("ediz").toString().replace("&", "&amp;").replace("<", "&lt;") + "</ediz>";
			xml += "</pagina>";
			
		}
		
		
		
		xml += "</preferiti>";
		
		// The same directory path is built in esisteXML and doParsing, and all three must stay in
		// step for reads to find what is written here.
		File sdCard = Environment.getExternalStorageDirectory();
    	File dir = new File (sdCard.getAbsolutePath() + "/clor/" + appDelegate.sh.getRivista() + "/");
		dir.mkdirs();
		File file = new File(dir, "preferiti.xml");
		
		try {
		    if (!file.exists()){
		        file.createNewFile();
		    }
		    
		    // FileWriter overwrites the file, so the written XML is always the full current list.
		    BufferedWriter out = new BufferedWriter(new FileWriter(file));
		    out.write(xml);
		    out.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}		
	}

	/**
	 * Also creates the directory through mkdirs as a side effect, and returns false only when
	 * preferiti.xml is absent.
	 */
	public boolean esisteXML(){
		
		boolean ritorno = true;
		
		File sdCard = Environment.getExternalStorageDirectory();
    	File dir = new File (sdCard.getAbsolutePath() + "/clor/" + appDelegate.sh.getRivista() + "/");
		dir.mkdirs();
		File file = new File(dir, "preferiti.xml");
		if(!file.exists()){
			ritorno = false;
		}
		
		return ritorno;
	}
	
	
	
	// ------------------------------------ parsing del file xml
	public void doParsing(){
		
		File sdCard = Environment.getExternalStorageDirectory();
    	File dir = new File (sdCard.getAbsolutePath() + "/clor/" + appDelegate.sh.getRivista() + "/");
		dir.mkdirs();
		File file = new File(dir, "preferiti.xml");
		
		try {
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which PreferitiHandler compares
			// against element names.
			spf.setNamespaceAware(true);
			// niente entita' esterne, se il parser lo consente
			try {
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// opzioni non supportate da questo parser
			}
			// Get a SAXParser from the SAXPArserFactory
			SAXParser sp = spf.newSAXParser();
			// Get the XMLReader of the SAXParser we created
			XMLReader xr = sp.getXMLReader();
			PreferitiHandler h = new PreferitiHandler();
			// Create a new ContentHandler and apply it to the XML-Reader
			xr.setContentHandler(h);
			
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader isReader = new InputStreamReader(fis, "UTF-8");
			InputSource source = new InputSource(isReader);
			
			source.setEncoding("UTF-8");
			// Parse the xml-data from the file
			xr.parse(source);
			fis.close();
			arr = h.getParsedData();
		} catch (Exception e) {
			System.out.println(e.getMessage());
			// un file illeggibile vale come un elenco vuoto
			arr = new ArrayList<HashMap<String, Object>>();
		}
	}

	public class PreferitiHandler extends DefaultHandler{
		
		private String elemento;
		private String nome;
		private String edizione;
		
		ArrayList<HashMap<String, Object>> arr = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> multiMap = null;
		
		
		//---- ritorno da esecuzione parsing
		public ArrayList<HashMap<String, Object>> getParsedData(){
			return this.arr;
		}
		
		//inizio documento
		@Override
		public void startDocument() throws SAXException {}
		
		// -------------- inizio elemento
		@Override
		public void startElement(String namespaceURI , String localName, String qName, Attributes atts) throws SAXException {
			// elemento keeps the name of the last started element until another one starts, so
			// characters knows which field the incoming text belongs to.
			elemento = localName;
			
			if (elemento.equals("pagina")) {
				// Both fields are reset at each pagina so text from the previous entry does not
				// carry over.
				nome = "";
				edizione = "";
			}
		}

		// -------------- fine elemento
		@Override
		public void endElement( String namespaceURI, String localName, String qName ) throws SAXException{
			if (localName.equals("pagina")) {
				
				// A pagina that lacks nome or ediz still yields an entry, with empty strings for
				// the missing values.
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("nome", nome);
				map.put("ediz", edizione);
				arr.add(map);
			}
			
		}

		// -------------- fine documento
		@Override
		public void endDocument() throws SAXException{}

		@Override
		public void characters(char[] ch, int start, int length){			
			// Whitespace-only chunks, such as indentation between tags, are ignored.
			if(!(new String(ch, start, length)).trim().replace("\n", "").equals("")){
				// il testo di un elemento puo' arrivare in piu' parti
				if (elemento.equals("nome")) nome += new String(ch, start, length);
				if (elemento.equals("ediz")) edizione += new String(ch, start, length);			 
			}
		}
	}
}
