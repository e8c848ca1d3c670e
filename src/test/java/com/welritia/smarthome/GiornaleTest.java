/*
 * Exercises the giornale reader on the sample content. It checks index and page downloads and
 * their file names, the engine page built with no placeholders left, and downloads stopped by a
 * broken network or by closing. It also checks the preview page limit and that rotation keeps the
 * current page. The remaining cases cover summary and carousel navigation, favourites and sharing,
 * and mail, video and link messages. Each case opens the reader through apriGiornale and drives it
 * with messaggio, as the engine page would through alert().
 */
package com.welritia.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GiornaleTest extends Ambiente {

    @Test
    public void apreLEdizioneScaricandoIndiceEPagine() throws Exception {
        giornale g = apriGiornale("gen2026", 0).get();
        // The sample index for gen2026 holds four pages and a width of 600.
        assertEquals(4, appDelegate.sh.getPagine().size());
        assertEquals(600, appDelegate.sh.getFormatoW());
        // a link with an entity, that the parser hands on in pieces
        assertEquals("http://localhost:8642/archivio/contenuti/12/articolo.html?da=rivista&pagina=1",
                ((HashMap) ((ArrayList) appDelegate.sh.getPagine().get(0).get("multi")).get(1)).get("data"));
        assertTrue(new File(cartellaRivista(), "edizione_gen2026.txt").exists());
        // Page images arrive in the background; once the last page's source image exists, the
        // first page's small image is expected to be there too.
        aspetta(() -> new File(cartellaRivista(), "gen2026_4_source.jpg").exists());
        assertTrue(new File(cartellaRivista(), "gen2026_1_small.jpg").exists());

        String motore = pagina(g.engine);
        // The engine template marks its placeholders with "[["; none may be left once the reader
        // fills in the index path, folder and preview count.
        assertFalse(motore.contains("[["));
        assertTrue(motore.contains("indice = \"file:///sdcard/clor/12/edizione_gen2026.txt\""));
        assertTrue(motore.contains("cartella = \"file:///sdcard/clor/12/\""));
        assertTrue(motore.contains("anteprima = 0"));
    }

    @Test
    public void iDownloadSiFermanoAllaChiusuraENonLascianoPagineAMeta() throws Exception {
        ActivityController<giornale> c = apriGiornale("gen2026", 0);
        File ultima = new File(cartellaRivista(), "gen2026_4_source.jpg");
        aspetta(ultima::exists);
        ultima.delete();
        // the network drops in the middle of each image
        HttpServer interrotto = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        interrotto.createContext("/", ex -> {
            // A length of 0 means a chunked response of any size; after 20000 bytes the handler
            // throws, which cuts the connection mid-image.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(new byte[20000]);
            ex.getResponseBody().flush();
            throw new IOException("rete caduta");
        });
        interrotto.start();
        appDelegate.sh.setServer("http://localhost:" + interrotto.getAddress().getPort() + "/");
        // Called directly on the test thread; afterwards the deleted file must still be absent, so
        // a broken download leaves no partial page.
        c.get().scaricaFilesRemoti();
        interrotto.stop(0);
        assertFalse(ultima.exists());

        c.get().findViewById(R.id.buttonHome).performClick();
        // Closes the reader as a user would; the engine reference becomes null when it is torn
        // down.
        c.pause().stop().destroy();
        aspetta(() -> c.get().engine == null);
        // a download loop, or an index download, still running when the reader has gone
        c.get().scaricaFilesRemoti();
        c.get().scaricaIndice();
        // The pause gives any worker threads time to post their results before the looper runs
        // them.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lAnteprimaTieneSoloLePagineConcesse() throws Exception {
        // With preview 2 only the first two pages are kept, and the engine page receives the same
        // count.
        giornale g = apriGiornale("feb2026", 2).get();
        assertEquals(2, appDelegate.sh.getPagine().size());
        assertTrue(pagina(g.engine).contains("anteprima = 2"));
    }

    @Test
    public void laRotazioneTieneLaPagina() throws Exception {
        ActivityController<giornale> c = apriGiornale("gen2026", 0);
        // The message records page gen2026_3 as current; after rotation the rebuilt engine page is
        // expected to go back to it.
        messaggio(c.get(), "CURPAG:gen2026_3");
        Configuration orizzontale = new Configuration(c.get().getResources().getConfiguration());
        orizzontale.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(orizzontale);
        assertTrue(pagina(c.get().engine).contains("vaiPreferito = \"gen2026_3\""));
    }

    @Test
    public void sommarioEIndiceSpostanoLaPagina() throws Exception {
        giornale g = apriGiornale("gen2026", 0).get();
        // SOMMARIO:0 shows the summary button; a click sends the engine to page 0 and hides the
        // button again.
        messaggio(g, "SOMMARIO:0");
        View sommario = g.findViewById(R.id.buttonSommario);
        assertEquals(View.VISIBLE, sommario.getVisibility());
        sommario.performClick();
        assertEquals("javascript:vaiPagina(0)", shadowOf(g.engine).getLastLoadedUrl());
        assertEquals(View.GONE, sommario.getVisibility());

        g.findViewById(R.id.buttonIndice).performClick();
        assertEquals(View.VISIBLE, g.caroselloEngine.getVisibility());
        String carosello = pagina(g.caroselloEngine);
        assertFalse(carosello.contains("[["));
        assertTrue(carosello.contains("size = \"_small\""));
        // A carousel position sent through the main engine is passed on to the carousel page.
        messaggio(g, "CURPAGCAROSELLO:3");
        assertEquals("javascript:muoviPagina(3)", shadowOf(g.caroselloEngine).getLastLoadedUrl());
        // An alert from the carousel with a page number sends the main engine to that page and
        // hides the carousel.
        shadowOf(g.caroselloEngine).getWebChromeClient().onJsAlert(g.caroselloEngine, "", "2", new android.webkit.JsResult(r -> { }));
        assertEquals("javascript:vaiPaginaFromCarosello(2,0)", shadowOf(g.engine).getLastLoadedUrl());
        assertEquals(View.GONE, g.caroselloEngine.getVisibility());
    }

    @Test
    public void preferitoECondivisione() throws Exception {
        giornale g = apriGiornale("gen2026", 0).get();
        // The favourite is confirmed by a toast and stored with its edition code.
        messaggio(g, "ADD_FAVOURITE:gen2026_2");
        assertEquals("Pagina aggiunta ai preferiti", ShadowToast.getTextOfLatestToast());
        assertEquals("gen2026", new preferiti().elenco().get(0).get("ediz"));

        // The share message carries a page id and a text separated by "]]"; it shows the share
        // bar, and a tap on its first button posts and hides the bar.
        messaggio(g, "share:gen2026_2]]Pagina 2 dell'edizione gen2026");
        LinearLayout bar = (LinearLayout) g.findViewById(R.id.linearbar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.getChildAt(0).performClick();
        assertTrue(ShadowToast.showedToast("Message posted"));
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void mailYouTubeELinkApronoLeLoroSchermate() throws Exception {
        giornale g = apriGiornale("gen2026", 0).get();
        // A mailto message opens a chooser that wraps a send intent with the address in
        // EXTRA_EMAIL.
        messaggio(g, "mailto:redazione@rivista.example");
        Intent mail = prossimaAttivita(g);
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent invio = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("redazione@rivista.example", invio.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // VIDEO: followed by an id opens the YouTube watch page for that id.
        messaggio(g, "VIDEO:casaDemo01");
        assertEquals("http://www.youtube.com/watch?v=casaDemo01", prossimaAttivita(g).getDataString());

        // A plain http address opens multimedia and is saved in shared state for that screen to
        // load.
        messaggio(g, "http://localhost:8642/archivio/contenuti/12/articolo.html");
        assertEquals(multimedia.class.getName(), prossimaAttivita(g).getComponent().getClassName());
        assertEquals("http://localhost:8642/archivio/contenuti/12/articolo.html", appDelegate.sh.getUrlToLoad());
    }
}
