/*
 * Checks under Robolectric, with the server and magazine set up by Ambiente, how appDelegate.sh
 * writes purchase and subscription records to encrypted files in the magazine folder and reads
 * them back.
 */
package com.welritia.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AcquistiTest extends Ambiente {

    @Test
    public void piuAcquistiCifratiSiRitrovanoTutti() throws Exception {
        appDelegate.sh.memorizzaAcquisto("feb2026");
        appDelegate.sh.memorizzaAcquisto("mar2026");
        // Buying the same code again must not add a line, so the file has two lines for three
        // calls.
        appDelegate.sh.memorizzaAcquisto("feb2026");

        File comprati = new File(cartellaRivista(), "comprati.txt");
        String contenuto = new String(Files.readAllBytes(comprati.toPath()));
        assertEquals(2, contenuto.split("\n").length);
        // No plain code text is in the file, which shows each line is stored encrypted.
        assertFalse(contenuto.contains("2026"));
        assertTrue(appDelegate.sh.verificaAcquisto("feb2026"));
        assertTrue(appDelegate.sh.verificaAcquisto("mar2026"));
        assertFalse(appDelegate.sh.verificaAcquisto("apr2026"));
        // A prefix of a stored code does not match, so verification compares whole codes.
        assertFalse(appDelegate.sh.verificaAcquisto("feb"));
    }

    @Test
    public void unAcquistoScrittoInChiaroNonVale() throws Exception {
        cartellaRivista().mkdirs();
        // A line written in plain text is not accepted, because verification reads only entries it
        // can decrypt.
        Files.write(new File(cartellaRivista(), "comprati.txt").toPath(), "feb2026\n".getBytes());
        assertFalse(appDelegate.sh.verificaAcquisto("feb2026"));
    }

    @Test
    public void abbonamentoScadeDopoUnMeseOUnAnno() throws Exception {
        Calendar inizio = Calendar.getInstance();
        // The start is set to noon on the 10th of a month, so the expiry falls on the same day one
        // month or twelve months later; the second call replaces the first subscription.
        inizio.set(2026, Calendar.JANUARY, 10, 12, 0);
        String ts = Long.toString(inizio.getTimeInMillis());

        appDelegate.sh.memorizzaAbbonamento(ts, "1");
        assertEquals("2026-02-10", appDelegate.sh.abbonamentoValidoAl());
        String cifrato = new String(Files.readAllBytes(new File(cartellaRivista(), "abbonamento.txt").toPath()));
        assertFalse(cifrato.contains("2026"));

        appDelegate.sh.memorizzaAbbonamento(ts, "12");
        assertEquals("2027-01-10", appDelegate.sh.abbonamentoValidoAl());
    }
}
