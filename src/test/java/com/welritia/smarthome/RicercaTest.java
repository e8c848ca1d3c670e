/*
 * Tests the search screen: cerca types a query, presses search and returns once the result list
 * has an adapter. Each test then checks the rows, the page excerpt in each row's WebView, and what
 * the row buttons open or refuse.
 */
package com.welritia.smarthome;

import static com.welritia.smarthome.MenuTest.lista;
import static com.welritia.smarthome.MenuTest.riga;
import static com.welritia.smarthome.MenuTest.testo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RicercaTest extends Ambiente {

    private ricerca cerca(String testo) throws Exception {
        final ricerca r = Robolectric.buildActivity(ricerca.class).setup().get();
        ((EditText) r.findViewById(R.id.testoRicerca)).setText(testo);
        r.findViewById(R.id.buttonCerca).performClick();
        // Even a search with no hits sets an adapter, so this wait also ends in the empty case.
        aspetta(() -> lista(r).getAdapter() != null);
        return r;
    }

    @Test
    public void trovaLaPaginaEApreIlLettoreLi() throws Exception {
        ricerca r = cerca("termostato");
        assertEquals(2, lista(r).getAdapter().getCount());
        View trovata = riga(r, 1);
        assertEquals("Gennaio 2026", testo(trovata, R.id.nomeEdizione));
        // The excerpt is loaded into the row's WebView as HTML data, so it is read back from the
        // last loadDataWithBaseURL call.
        assertTrue(shadowOf((WebView) trovata.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data
                .contains("Il termostato che impara le abitudini"));
        trovata.findViewById(R.id.buttonVisualizza).performClick();
        assertEquals(giornale.class.getName(), prossimaAttivita(r).getComponent().getClassName());
        assertEquals("gen2026", appDelegate.sh.getEdizione());
        // The reader is sent straight to the matching page, gen2026_3, not to the start of the
        // edition.
        assertEquals("gen2026_3", appDelegate.sh.getVaiPreferito());
    }

    @Test
    public void unRisultatoAPagamentoMostraPrezzoEAnteprima() throws Exception {
        ricerca r = cerca("assistenti");
        View trovata = riga(r, 0);
        assertEquals("2.99€", testo(trovata, R.id.buttonVisualizza));
        // A paid hit behaves like a paid menu row: preview opens feb2026 at the matched page with
        // preview value 2, and buying with no billing only shows the toast.
        trovata.findViewById(R.id.btnMainPreview).performClick();
        assertEquals(2, appDelegate.sh.getPreviewRivista());
        assertEquals("feb2026_1", appDelegate.sh.getVaiPreferito());

        trovata.findViewById(R.id.buttonVisualizza).performClick();
        assertEquals("Acquisto non disponibile su questo dispositivo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unaRicercaVuotaNonTrovaNulla() throws Exception {
        // A query of only spaces counts as empty: no rows and the no-result toast.
        ricerca r = cerca("  ");
        assertEquals(0, lista(r).getAdapter().getCount());
        assertEquals("Nessun risultato", ShadowToast.getTextOfLatestToast());
    }
}
