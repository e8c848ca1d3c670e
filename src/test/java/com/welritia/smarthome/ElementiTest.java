package com.welritia.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The screens that the reader opens for the elements placed on its pages. */
@RunWith(RobolectricTestRunner.class)
public class ElementiTest extends Ambiente {

    /**
     * Returns the next activity the reader started after the message, or null if it started none.
     */
    private Intent dalLettore(String messaggio) throws Exception {
        giornale g = apriGiornale("gen2026", 0).get();
        messaggio(g, messaggio);
        return prossimaAttivita(g);
    }

    @Test
    public void paginaWebConLaSchermataInviataAdAnalytics() throws Exception {
        String url = "http://localhost:8642/archivio/contenuti/12/articolo.html";
        multimedia m = apri(dalLettore(url), multimedia.class);
        assertEquals(url, shadowOf((WebView) m.findViewById(R.id.webView1)).getLastLoadedUrl());
        // The screen view is checked through log lines under the "Analytics" tag.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("screenview Elemento multimediale")));
    }

    @Test
    public void galleriaScorreLeFotoDellElemento() throws Exception {
        Intent intent = dalLettore("ELEMENTO:1,0");
        assertEquals(galleria.class.getName(), intent.getComponent().getClassName());
        galleria gal = apri(intent, galleria.class);
        ViewPager pager = (ViewPager) gal.findViewById(R.id.gallery1);
        assertEquals(3, pager.getAdapter().getCount());
        // Images load in the background, so the test waits for the first page's drawable before
        // paging.
        aspetta(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null);
        pager.setCurrentItem(2);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void videoTrovaLoStreamNelFeed() throws Exception {
        Intent intent = dalLettore("ELEMENTO:2,0");
        assertEquals(video.class.getName(), intent.getComponent().getClassName());
        video v = apri(intent, video.class);
        final VideoView vv = (VideoView) v.findViewById(R.id.videoView1);
        aspetta(() -> shadowOf(vv).getVideoURIString() != null);
        assertEquals("http://localhost:8642/stream/termostato01.mp4", shadowOf(vv).getVideoURIString());
        // a video that the feed does not know keeps its id in the page's address
        assertEquals("http://www.youtube.com/watch?v=nessuno", video.getUrlVideoRTSP("http://www.youtube.com/watch?v=", "nessuno"));
    }
}
