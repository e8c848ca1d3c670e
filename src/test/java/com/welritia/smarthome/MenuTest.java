/*
 * Drives the edition list screen (menu) and checks what each row shows and what its buttons start:
 * opening a folder and coming back, opening the reader for a free edition or a preview, and buying
 * a paid edition with no billing, with a paid purchase and with an unpaid one. The static helpers
 * are shared with the other screen tests, so apriMenu hands back a menu only once its list can be
 * read. Results are read from appDelegate.sh, the next started activity, toasts and files in
 * cartellaRivista().
 */
package com.welritia.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends Ambiente {

    static menu apriMenu() throws Exception {
        final menu m = Robolectric.buildActivity(menu.class).setup().get();
        // Rows are read from the adapter, so the menu is returned only after the list has one;
        // riga would fail on a null adapter.
        aspetta(() -> lista(m).getAdapter() != null);
        return m;
    }

    static ListView lista(Activity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    static View riga(Activity a, int i) {
        // Passing null as the recycled view makes the adapter build a new row on every call, so a
        // row read after a click shows the adapter's current data.
        return lista(a).getAdapter().getView(i, null, lista(a));
    }

    static String testo(View riga, int id) {
        return ((TextView) riga.findViewById(id)).getText().toString();
    }

    @Test
    public void elencaLeEdizioniEApreLaCartella() throws Exception {
        final menu m = apriMenu();
        assertEquals(3, lista(m).getAdapter().getCount());
        View gratis = riga(m, 0);
        assertEquals("Gennaio 2026", testo(gratis, R.id.nomeEdizione));
        assertEquals("Visualizza", testo(gratis, R.id.buttonVisualizza));
        View aPagamento = riga(m, 1);
        // Row 1 is a paid edition: its button carries the price instead of Visualizza, and its
        // preview button is shown.
        assertEquals("2.99€", testo(aPagamento, R.id.buttonVisualizza));
        assertEquals(View.VISIBLE, aPagamento.findViewById(R.id.btnMainPreview).getVisibility());
        final ImageView copertina = (ImageView) gratis.findViewById(R.id.edizioneImage);
        // The cover is set after loading, so the test waits for a drawable instead of checking at
        // once.
        aspetta(() -> copertina.getDrawable() != null);

        // Row 2 is a folder: tapping it swaps the list for its single edition and shows the back
        // button, which restores the three rows and goes back to GONE.
        riga(m, 2).findViewById(R.id.buttonVisualizza).performClick();
        assertEquals(1, lista(m).getAdapter().getCount());
        assertEquals("Speciale Estate 2025", testo(riga(m, 0), R.id.nomeEdizione));
        Button indietro = (Button) m.findViewById(R.id.buttonIndietro);
        assertEquals(View.VISIBLE, indietro.getVisibility());
        indietro.performClick();
        assertEquals(3, lista(m).getAdapter().getCount());
        assertEquals(View.GONE, indietro.getVisibility());
    }

    @Test
    public void edizioneGratisEAnteprimaApronoIlLettore() throws Exception {
        menu m = apriMenu();
        riga(m, 0).findViewById(R.id.buttonVisualizza).performClick();
        assertEquals(giornale.class.getName(), prossimaAttivita(m).getComponent().getClassName());
        assertEquals("gen2026", appDelegate.sh.getEdizione());
        assertEquals(0, appDelegate.sh.getPreviewRivista());

        // The preview button of the paid row opens the same reader for feb2026, with the preview
        // value set to 2 instead of the 0 left by a full opening.
        riga(m, 1).findViewById(R.id.btnMainPreview).performClick();
        assertEquals(giornale.class.getName(), prossimaAttivita(m).getComponent().getClassName());
        assertEquals("feb2026", appDelegate.sh.getEdizione());
        assertEquals(2, appDelegate.sh.getPreviewRivista());
    }

    @Test
    public void senzaFatturazioneNonSiCompraNulla() throws Exception {
        menu m = apriMenu();
        riga(m, 1).findViewById(R.id.buttonVisualizza).performClick();
        assertEquals("Acquisto non disponibile su questo dispositivo", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(cartellaRivista(), "comprati.txt").exists());
        assertFalse(new File(cartellaRivista(), "compratiFallito.txt").exists());
        // With no billing service bound, the purchase stops at the toast: no purchase file is
        // written and no activity is started.
        assertEquals(null, prossimaAttivita(m));
    }

    @Test
    public void acquistoPagatoVieneRegistratoEApre() throws Exception {
        IInAppBillingService.Stub fatturazione = collegaFatturazione();
        // After paga, the Stub answers getBuyIntent for this sku with ITEM_ALREADY_OWNED, which
        // the menu takes as bought and opens the reader.
        fatturazione.paga("smarthome.12.feb2026");
        menu m = apriMenu();
        riga(m, 1).findViewById(R.id.buttonVisualizza).performClick();

        assertEquals(giornale.class.getName(), prossimaAttivita(m).getComponent().getClassName());
        assertEquals("feb2026", appDelegate.sh.getEdizione());
        String comprati = new String(Files.readAllBytes(new File(cartellaRivista(), "comprati.txt").toPath()));
        // The purchase must be recognised by verificaAcquisto even though comprati.txt does not
        // list feb2026; the row then reads Visualizza and hides its preview button.
        assertFalse(comprati.contains("feb2026"));
        assertTrue(appDelegate.sh.verificaAcquisto("feb2026"));
        View comprata = riga(m, 1);
        assertEquals("Visualizza", testo(comprata, R.id.buttonVisualizza));
        assertEquals(View.INVISIBLE, comprata.findViewById(R.id.btnMainPreview).getVisibility());
    }

    @Test
    public void acquistoNonPagatoVaTraIFalliti() throws Exception {
        // A bound Stub with nothing paid answers getBuyIntent with USER_CANCELED, so the edition
        // code goes, with a newline, into compratiFallito.txt and never into comprati.txt.
        collegaFatturazione();
        menu m = apriMenu();
        riga(m, 1).findViewById(R.id.buttonVisualizza).performClick();

        assertEquals("Acquisto non riuscito", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(cartellaRivista(), "comprati.txt").exists());
        assertEquals("feb2026\n", new String(Files.readAllBytes(new File(cartellaRivista(), "compratiFallito.txt").toPath())));
        assertFalse(appDelegate.sh.verificaAcquisto("feb2026"));
    }
}
