package com.welritia.smarthome;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host would: the server stand-in on the sample content, the storage permissions
 * granted, the launcher activity; then follows each screen it opens and prints what that screen shows.
 * Run by the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Avvio extends Ambiente {

    @Test
    public void avvia() throws Exception {
        Activity schermata = avviaConPermessi();
        while (schermata != null) {
            final Activity a = schermata;
            final Intent[] prossima = new Intent[1];
            try {
                aspetta(() -> (prossima[0] = prossimaAttivita(a)) != null);
            } catch (AssertionError nessuna) {
                // this screen opens no other by itself
            }
            System.out.println("== " + a.getClass().getSimpleName());
            stampa(a.getWindow().getDecorView(), "  ");
            schermata = prossima[0] == null ? null
                    : apri(prossima[0], Class.forName(prossima[0].getComponent().getClassName()).asSubclass(Activity.class));
        }
    }

    private static void stampa(View v, String rientro) throws Exception {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof ListView) {
            ListView l = (ListView) v;
            for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
                System.out.println(rientro + "- riga " + (i + 1));
                stampa(l.getAdapter().getView(i, null, l), rientro + "  ");
            }
        } else if (v instanceof TextView) {
            System.out.println(rientro + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        } else if (v instanceof ImageView) {
            final ImageView immagine = (ImageView) v;
            try {
                aspetta(() -> immagine.getDrawable() != null);
            } catch (AssertionError vuota) {
                // nothing to show
            }
            System.out.println(rientro + "ImageView" + (immagine.getDrawable() == null ? " (vuota)" : " " + immagine.getDrawable().getIntrinsicWidth()
                    + "x" + immagine.getDrawable().getIntrinsicHeight()));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                stampa(((ViewGroup) v).getChildAt(i), rientro);
            }
        }
    }
}
