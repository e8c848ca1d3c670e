package com.welritia.smarthome;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.net.BindException;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.ServerRivista;

/** Starts the server stand-in on the sample content, on the port that res/raw/config.xml names. */
public abstract class Ambiente {
    static final File contenuti = new File("stubs/content");
    private static boolean avviato;

    @Before
    public void avviaServer() throws Exception {
        if (!avviato) {
            try {
                new ServerRivista(contenuti, 8642).start();
            } catch (BindException giaAvviato) {
                // the server stand-in, started by hand on the sample content, serves the app
            }
            avviato = true;
            // YouTube's feed host is reached through the server stand-in, as an HTTP proxy
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", "8642");
        }
        appDelegate.sh = new shared();
        appDelegate.sh.setServer("http://localhost:8642/");
        appDelegate.sh.setRootRivista("12");
        appDelegate.sh.setRivista("12");
        // as the start reads it from the online config
        appDelegate.sh.setLingue("Italiano,12;English,13;");
    }

    /** The launcher activity of a new start, with the storage permissions granted as the user grants them. */
    static ClorofillaloverActivity avviaConPermessi() {
        appDelegate.sh = new shared();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(ClorofillaloverActivity.class).setup().get();
    }

    static File cartellaRivista() {
        return new File(Environment.getExternalStorageDirectory(), "clor/" + appDelegate.sh.getRivista());
    }

    /** Runs the main looper until the condition holds, while the app's own threads work. */
    static void aspetta(Callable<Boolean> condizione) throws Exception {
        long fine = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condizione.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < fine);
            Thread.sleep(50);
        }
    }

    static Intent prossimaAttivita(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static <T extends Activity> T apri(Intent intent, Class<T> classe) {
        return Robolectric.buildActivity(classe, intent).setup().get();
    }

    /** Binds a billing stand-in of the test's own to the intent the app binds, as the store would. */
    static IInAppBillingService.Stub collegaFatturazione() {
        IInAppBillingService.Stub servizio = new IInAppBillingService.Stub();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "InAppBillingService"), servizio);
        return servizio;
    }

    /** Opens the reader on an edition, as the menu does, and waits for its pages. */
    static ActivityController<giornale> apriGiornale(String edizione, int anteprima) throws Exception {
        appDelegate.sh.setEdizione(edizione);
        appDelegate.sh.setPreviewRivista(anteprima);
        ActivityController<giornale> c = Robolectric.buildActivity(giornale.class).setup();
        final giornale g = c.get();
        aspetta(() -> g.engine != null && shadowOf(g.engine).getLastLoadDataWithBaseURL() != null);
        return c;
    }

    static String pagina(WebView w) {
        return shadowOf(w).getLastLoadDataWithBaseURL().data;
    }

    /** A message that the engine page sends to the app with alert(). */
    static void messaggio(giornale g, String testo) {
        shadowOf(g.engine).getWebChromeClient().onJsAlert(g.engine, "file:///android_asset/", testo, new JsResult(r -> { }));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
