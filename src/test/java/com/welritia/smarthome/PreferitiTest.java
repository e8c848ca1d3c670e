/*
 * Tests favourites: pages added from the reader with ADD_FAVOURITE messages, the elencoPreferiti
 * list that opens or deletes them, and the preferiti store read back directly.
 */
package com.welritia.smarthome;

import static com.welritia.smarthome.MenuTest.lista;
import static com.welritia.smarthome.MenuTest.riga;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferitiTest extends Ambiente {

    @Test
    public void elencaApreEdElimina() throws Exception {
        giornale g = apriGiornale("gen2026", 0).get();
        messaggio(g, "ADD_FAVOURITE:gen2026_2");
        messaggio(g, "ADD_FAVOURITE:gen2026_4");
        // Adding the same page twice keeps one entry, so two rows are expected, in the order they
        // were added.
        messaggio(g, "ADD_FAVOURITE:gen2026_2");

        elencoPreferiti e = Robolectric.buildActivity(elencoPreferiti.class).setup().get();
        assertEquals(2, lista(e).getAdapter().getCount());
        // Opening a favourite sets both the edition and the page the reader jumps to.
        riga(e, 1).findViewById(R.id.buttonVisualizza).performClick();
        assertEquals(giornale.class.getName(), prossimaAttivita(e).getComponent().getClassName());
        assertEquals("gen2026", appDelegate.sh.getEdizione());
        assertEquals("gen2026_4", appDelegate.sh.getVaiPreferito());

        riga(e, 0).findViewById(R.id.buttonElimina).performClick();
        assertEquals(1, lista(e).getAdapter().getCount());
        assertEquals("gen2026_4", new preferiti().elenco().get(0).get("nome"));
        riga(e, 0).findViewById(R.id.buttonElimina).performClick();
        // Deleting the last favourite hides the list instead of showing it empty.
        assertEquals(View.INVISIBLE, lista(e).getVisibility());
    }

    @Test
    public void unNomeConLaECommercialeNonCancellaGliAltri() throws Exception {
        // A name containing & must be stored as one entry and leave the other favourite intact.
        new preferiti().aggiungiPreferito("Casa & clima", "gen2026");
        new preferiti().aggiungiPreferito("gen2026_2", "gen2026");
        assertEquals(2, new preferiti().elenco().size());
        assertEquals("Casa & clima", new preferiti().elenco().get(0).get("nome"));
    }
}
