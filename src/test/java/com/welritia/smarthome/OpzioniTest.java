/*
 * Tests the options screen (opzioni): signing in and out with a code and password, a wrong code, a
 * server that does not answer, the language list from the online configuration, and restoring
 * purchases from billing. accedi drives one press of the sign-in button end to end and returns the
 * message of the dialog it causes, after confirming it. Saved credentials are checked through the
 * agente file, and a language choice through the menu it leads back to.
 */
package com.welritia.smarthome;

import static com.welritia.smarthome.MenuTest.lista;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OpzioniTest extends Ambiente {

    /**
     * Serves both sign-in and sign-out, since button1 does both; the caller must expect the
     * message that fits the screen's current state.
     */
    private static String accedi(final opzioni o, String codice, String password) throws Exception {
        ((EditText) o.findViewById(R.id.codice)).setText(codice);
        ((EditText) o.findViewById(R.id.password)).setText(password);
        // The dialog already showing is kept so the wait can tell the new answer apart from one
        // left by an earlier call in the same test.
        final AlertDialog prima = ShadowAlertDialog.getLatestAlertDialog();
        o.findViewById(R.id.button1).performClick();
        aspetta(() -> ShadowAlertDialog.getLatestAlertDialog() != prima);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        String messaggio = shadowOf(dialogo).getMessage().toString();
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK may post work to the main looper, so it is run here before the caller checks
        // the button text or the agente file.
        shadowOf(Looper.getMainLooper()).idle();
        return messaggio;
    }

    /** Where the screen keeps the code and password: the app's own storage. */
    private static File agente(opzioni o) {
        return new File(o.getFilesDir(), "clor/" + appDelegate.sh.getRivista() + "/agente.txt");
    }

    private static String pulsante(opzioni o) {
        return ((Button) o.findViewById(R.id.button1)).getText().toString();
    }

    @Test
    public void accessoRestaAlRitornoEIlLogoutDisconnette() throws Exception {
        ActivityController<opzioni> c = Robolectric.buildActivity(opzioni.class).setup();
        assertEquals("Il tuo dispositivo è ora in grado di accedere ai contenuti riservati", accedi(c.get(), "ABC1234", "segreta"));
        assertEquals("Logout", pulsante(c.get()));
        assertTrue(agente(c.get()).exists());
        // The credentials are kept under the app's files directory, not in the magazine folder
        // used for purchases.
        assertFalse(new File(cartellaRivista(), "agente.txt").exists());

        // A second instance of the screen reads back the stored code and password and starts
        // signed in.
        opzioni dopo = Robolectric.buildActivity(opzioni.class).setup().get();
        assertEquals("ABC1234", ((EditText) dopo.findViewById(R.id.codice)).getText().toString());
        assertEquals("segreta", ((EditText) dopo.findViewById(R.id.password)).getText().toString());
        assertEquals("Logout", pulsante(dopo));

        // A press while signed in signs out, whatever is typed, and deletes the agente file.
        assertEquals("Il tuo account è disconnesso", accedi(dopo, "ABC1234", "segreta"));
        assertEquals("Accesso", pulsante(dopo));
        assertFalse(agente(dopo).exists());
    }

    @Test
    public void codiceErratoRifiutato() throws Exception {
        opzioni o = Robolectric.buildActivity(opzioni.class).setup().get();
        assertEquals("Il codice inserito è errato", accedi(o, "ABC1234", "sbagliata"));
        assertEquals("Accesso", pulsante(o));
        assertFalse(agente(o).exists());
    }

    @Test
    public void senzaServerLAccessoLoDiceEFermaLAttesa() throws Exception {
        // The server is pointed at an address where the test expects no answer; no password is
        // typed, and the screen must show the toast, hide the progress bar and keep Accesso.
        appDelegate.sh.setServer("http://localhost:1/");
        opzioni o = Robolectric.buildActivity(opzioni.class).setup().get();
        ((EditText) o.findViewById(R.id.codice)).setText("ABC1234");
        o.findViewById(R.id.button1).performClick();
        aspetta(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Server non raggiungibile, riprova più tardi.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, o.findViewById(R.id.prog).getVisibility());
        assertEquals("Accesso", pulsante(o));
    }

    @Test
    public void senzaConfigurazioneOnlineSiApronoSenzaLingue() throws Exception {
        // A fresh shared replaces the one the tests otherwise start with, so there is no language
        // configuration and the list is empty.
        appDelegate.sh = new shared();
        opzioni o = Robolectric.buildActivity(opzioni.class).setup().get();
        assertEquals(0, lista(o).getAdapter().getCount());
    }

    @Test
    public void laSecondaLinguaCambiaLaRivistaDelMenu() throws Exception {
        opzioni o = Robolectric.buildActivity(opzioni.class).setup().get();
        assertEquals(2, lista(o).getAdapter().getCount());
        // Position 1 is the second language; choosing it sets the magazine id to 13, and the menu
        // opened after going back lists that magazine's single English edition.
        lista(o).performItemClick(null, 1, 1);
        assertEquals("13", appDelegate.sh.getRivista());

        o.findViewById(R.id.layoutBack).performClick();
        assertEquals(menu.class.getName(), prossimaAttivita(o).getComponent().getClassName());
        menu m = MenuTest.apriMenu();
        assertEquals(1, lista(m).getAdapter().getCount());
        assertEquals("January 2026", MenuTest.testo(MenuTest.riga(m, 0), R.id.nomeEdizione));
    }

    @Test
    public void ripristinaGliAcquistiDellaFatturazione() throws Exception {
        // The paid sku is only in the Stub's getPurchases list; opening the screen restores it
        // later, so the test waits, while an unpaid edition stays unverified.
        collegaFatturazione().paga("smarthome.12.feb2026");
        Robolectric.buildActivity(opzioni.class).setup();
        aspetta(() -> appDelegate.sh.verificaAcquisto("feb2026"));
        assertFalse(appDelegate.sh.verificaAcquisto("gen2026"));
    }
}
