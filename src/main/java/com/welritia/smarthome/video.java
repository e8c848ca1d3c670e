/*
 * Plays the video chosen through shared state: onCreate takes the page at getPaginaMultimedia()
 * from getPagine(), then the element at getElementoCorrente() in that page's "multi" list, and
 * uses the element's "data" string as a video ID. getUrlVideoRTSP builds a fallback watch-page URL
 * from that ID, then reads the video's feed over HTTP and may replace the fallback with a stream
 * URL from the feed. A worker thread runs the lookup and hands the URI to the VideoView on the UI
 * thread.
 */
package com.welritia.smarthome;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.widget.VideoView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class video extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, which is why this comes ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        int indiceElemento = appDelegate.sh.getElementoCorrente();

        // A null page list or an out-of-range page or element index throws here, before anything
        // is shown.
        HashMap<String, Object> hashPagina = appDelegate.sh.getPagine().get(appDelegate.sh.getPaginaMultimedia());

        ArrayList<HashMap<String, Object>> arrElementi = (ArrayList<HashMap<String, Object>>) hashPagina.get("multi");
        HashMap<String, Object> hashElemento = arrElementi.get(indiceElemento);

        String codice = (String) hashElemento.get("data");
        // Without a "data" value nothing plays, and the screen shows only the layout.
        if (codice!=null) {
            final VideoView videoView = (VideoView) findViewById(R.id.videoView1);
            final String codiceVideo = codice;
            // il feed si legge fuori dal thread principale, il video parte su quello
            new Thread(new Runnable() {
                public void run() {
                    String videoUrl = getUrlVideoRTSP("http://www.youtube.com/watch?v=", codiceVideo);
                    final Uri video = Uri.parse(videoUrl);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            videoView.setVideoURI(video);
                            videoView.start();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Entries are scanned in order, and each one with both yt:format and url moves cursor to that
     * url; the scan stops at the first yt:format "1". Example: format 5 with url A, then format 1
     * with url B, gives B; a lone format 6 with url C gives C; no such entries give youtubeUrl +
     * videoID, as does any network or parse error.
     */
    public static String getUrlVideoRTSP(String youtubeUrl, String videoID) {
        String retVal = youtubeUrl + videoID;
        try {
            Document doc;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // niente DTD ne' entita' esterne dal feed remoto
            try {
                // Parsers lacking this feature throw, which is ignored here; entity expansion is
                // still turned off below.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(((HttpURLConnection) new URL("http://gdata.youtube.com/feeds/api/videos/" + videoID).openConnection()).getInputStream());

            Element el = doc.getDocumentElement();
            NodeList list = el.getElementsByTagName("media:content");
            String cursor = youtubeUrl + videoID;

            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);
                if (node != null) {
                    NamedNodeMap nodeMap = node.getAttributes();
                    HashMap<String, String> maps = new HashMap<String, String>();
                    for (int j = 0; j < nodeMap.getLength(); j++) {
                        Attr att = (Attr) nodeMap.item(j);
                        maps.put(att.getName(), att.getValue());
                    }
                    if (maps.containsKey("yt:format")) {
                        String currentFormat = maps.get("yt:format");
                        if (maps.containsKey("url")) {
                            cursor = maps.get("url");
                        }
                        if (currentFormat.equals("1")) {
                            retVal = cursor;
                            break;
                        }
                    }
                }
            }
            // Assigning cursor here makes the break path and the no-match path return the same
            // value.
            retVal = cursor;
        } catch (Exception e) {
        }
        return retVal;
    }
}
