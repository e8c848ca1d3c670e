package com.welritia.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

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
    public void senzaPermessiLiChiedeENonApreIlMenu() throws Exception {
        final ClorofillaloverActivity a = Robolectric.buildActivity(ClorofillaloverActivity.class).setup().get();
        aspetta(() -> shadowOf(a).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        for (Intent i; (i = prossimaAttivita(a)) != null; ) {
            assertFalse(String.valueOf(i.getComponent()).contains("menu"));
        }
    }
}
