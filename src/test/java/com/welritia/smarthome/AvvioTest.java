package com.welritia.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AvvioTest extends Ambiente {

    @Test
    public void avvioLeggeConfigRegistraPushEApreMenu() throws Exception {
        final ClorofillaloverActivity a = avviaConPermessi();
        final Intent[] menu = new Intent[1];
        aspetta(() -> (menu[0] = prossimaAttivita(a)) != null);

        assertEquals(menu.class.getName(), menu[0].getComponent().getClassName());
        assertEquals("http://localhost:8642/", appDelegate.sh.getServer());
        assertEquals("12", appDelegate.sh.getRivista());
        // The second language's pk comes from the server config, not from the values Ambiente sets
        // before the start.
        assertEquals(2, appDelegate.sh.getLingue().size());
        assertEquals("13", appDelegate.sh.getLingue().get(1).get("pk"));
        assertTrue(new File(cartellaRivista(), "config.txt").exists());

        final String[] token = new String[1];
        aspetta(() -> !(token[0] = a.getSharedPreferences("ClorofillaloverActivity", Context.MODE_PRIVATE)
                .getString(ClorofillaloverActivity.PROPERTY_REG_ID, "")).isEmpty());
        aspetta(() -> new File(contenuti, "tokens.txt").exists()
                && new String(Files.readAllBytes(new File(contenuti, "tokens.txt").toPath())).contains("12 A " + token[0]));
    }

    @Test
    public void senzaReteIlTokenNonResta() throws Exception {
        // every request goes through a proxy where nothing answers
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("http.proxyPort", "1");
        try {
            ClorofillaloverActivity a = avviaConPermessi();
            CountDownLatch registrato = new CountDownLatch(1);
            // The serial executor runs tasks one at a time in order, so this countdown happens
            // only after every task queued on it earlier has finished.
            AsyncTask.SERIAL_EXECUTOR.execute(registrato::countDown);
            assertTrue(registrato.await(15, TimeUnit.SECONDS));
            assertEquals("", a.getSharedPreferences("ClorofillaloverActivity", Context.MODE_PRIVATE)
                    .getString(ClorofillaloverActivity.PROPERTY_REG_ID, ""));
        } finally {
            System.clearProperty("http.nonProxyHosts");
            System.setProperty("http.proxyPort", "8642");
        }
    }

    @Test
    public void senzaPermessiLiChiedeENonApreIlMenu() throws Exception {
        // Built without granting storage permissions, unlike avviaConPermessi.
        final ClorofillaloverActivity a = Robolectric.buildActivity(ClorofillaloverActivity.class).setup().get();
        aspetta(() -> shadowOf(a).getLastRequestedPermission() != null);
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        // Drains every started activity; none may target the menu.
        for (Intent i; (i = prossimaAttivita(a)) != null; ) {
            assertFalse(String.valueOf(i.getComponent()).contains("menu"));
        }
    }
}
