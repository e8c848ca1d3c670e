/*
 * Holds app-wide state in one object: plain getters and setters for layout flags, page and element
 * indices, and page and edition lists, while a few methods keep small files under the external
 * storage folder "clor". The chosen magazine key is cached in a field and persisted to
 * pkrivista.txt by salvaPkRivista, and getRivista reloads it from that file on every call.
 * Purchases and subscriptions are written as hex of MCrypt.encrypt output to comprati.txt and
 * abbonamento.txt, and read back through convertStreamToString and MCrypt.decrypt. Those files sit
 * in a folder named by appDelegate.sh.getRivista(), so that value must be set before purchases are
 * checked or stored.
 */
package com.welritia.smarthome;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

public class shared {

        public void setPaginaMultimedia(int paginaMultimedia) {
            this.pagMultimedia = paginaMultimedia;
        }

        public int getPaginaMultimedia() {
            return pagMultimedia;
        }

        public void setUrlToLoad(String strUrl) {
            this.urlToLoad = strUrl;
        }

        public String getUrlToLoad() {
            return urlToLoad;
        }

        public void setHMode(String hMode) {
            this.hMode = hMode;
        }

        public String getHMode() {
            return hMode;
        }

        public void setGlobalHMode(String hMode) {
            this.globalhMode = hMode;
        }

        public String getGlobalHMode() {
            return globalhMode;
        }

        public void setOrientation(String orientation) {
            this.orientation = orientation;
        }

        public String getOrientation() {
            return this.orientation;
        }

        private String rivista = "";
        private String rootRivista = "";
        private String server = "";
        private String versione = "";
        private String hMode = "SINGLE";
        private String globalhMode = "SINGLE";
        private String orientation = "V";
        /**
         * Index into the list from getPagine(); video.onCreate reads the page at this index, not
         * the one at paginaCorrente.
         */
        private int pagMultimedia = 0;
        private String urlToLoad = "";
        /**
         * These package-private fields can also be read and written directly from the same
         * package, bypassing the setters.
         */
        int preview = 0;
        boolean bloccoSwipe = false;
        String autoStartSingole = "";
        int justOpen = 0;
        /**
         * Stays null until setLingue runs, so getLingue returns null before then.
         */
        ArrayList<HashMap<String, Object>> arrLingue = null;
        String vaiPreferito = "";

        public String getRivista() {
            // Each call rebuilds the path <external storage>/clor/<rootRivista>/ and creates any
            // missing folders, so rootRivista should be set first; when it is empty the file lands
            // directly in clor.
            String SDCardRoot = Environment.getExternalStorageDirectory().getPath();
            String appName = "clor";

            File folder = new File(SDCardRoot + "/" + appName + "/" + this.rootRivista + "/");
            folder.mkdirs();

            File file = new File(folder, "pkrivista.txt");

            // When the file is absent or unreadable, the cached field is returned unchanged, so a
            // value from setRivista lasts only until the file exists; a stored file always wins.
            if (file.exists()) {
                try {
                    FileInputStream in = new FileInputStream(file);

                    String pkRivista = convertStreamToString(in);
                    // trim drops the "\n" that convertStreamToString appends to every line.
                    pkRivista = pkRivista.trim();

                    rivista = pkRivista;
                } catch (Exception exception) {
                }
            }

            return rivista;
        }

        public void setRivista(String rivista) {
            this.rivista = rivista;
        }

        public void setRootRivista(String rivista) {
            this.rootRivista = rivista;
        }

        public String getRootRivista() {
            return rootRivista;
        }

        /**
         * Persists the key so that getRivista returns it on later runs; the old file is deleted
         * and recreated, so it holds only this key, with no trailing newline.
         */
        public void salvaPkRivista(String rivistaPK) {
            String SDCardRoot = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            String appName = "clor";

            File folder = new File(SDCardRoot + "/" + appName + "/" + this.rootRivista + "/");
            folder.mkdirs();

            File file = new File(folder, "pkrivista.txt");

            if (file.exists())
                file.delete();

            try {
                file.createNewFile();
                BufferedWriter buf = new BufferedWriter(
                        new FileWriter(file));
                buf.append(rivistaPK);
                buf.close();
            } catch (Exception e) {

            }

            // Write errors above are swallowed, but the field is still updated, so the value holds
            // for this session even when the file could not be written.
            this.setRivista(rivistaPK);
        }

        public void setPreviewRivista(int preview) {
            this.preview = preview;
        }

        public int getPreviewRivista() {
            return this.preview;
        }

        public void setBloccoSwipe(boolean blocco) {
            this.bloccoSwipe = blocco;
        }

        public boolean getBloccoSwipe() {
            return this.bloccoSwipe;
        }

        public void setAutoStartSingole(String autoStartSingole) {
            this.autoStartSingole = autoStartSingole;
        }

        public String getAutoStartSingole() {
            return this.autoStartSingole;
        }

        public void setJustOpen(int justOpen) {
            this.justOpen = justOpen;
        }

        public int getJustOpen() {
            return this.justOpen;
        }

        public String getServer() {
            return server;
        }

        public void setServer(String server) {
            this.server = server;
        }

        /**
         * Parses "lingua,pk" pairs separated by semicolons and replaces any earlier list. Example:
         * "it,12;en,34" gives two maps, {lingua=it, pk=12} then {lingua=en, pk=34}, both values as
         * Strings; an empty string gives an empty list. A pair without a comma makes the second
         * nextToken throw NoSuchElementException, leaving the list with only the pairs before it.
         */
        public void setLingue(String strLingue) {
            StringTokenizer tokens = new StringTokenizer(strLingue, ";");
            arrLingue = new ArrayList<HashMap<String, Object>>();
            while (tokens.hasMoreTokens()) {
                HashMap<String, Object> hashLingue = new HashMap<String, Object>();
                StringTokenizer tokensRivista = new StringTokenizer(
                        tokens.nextToken(), ",");
                hashLingue.put("lingua", tokensRivista.nextToken());
                hashLingue.put("pk", tokensRivista.nextToken());
                arrLingue.add(hashLingue);
            }
        }

        public ArrayList<HashMap<String, Object>> getLingue() {
            return arrLingue;
        }

        public String getVaiPreferito() {
            return vaiPreferito;
        }

        public void setVaiPreferito(String preferito) {
            vaiPreferito = preferito;
        }

        private String edizione = "";
        ArrayList<HashMap<String, Object>> arrPagine = null;
        ArrayList<HashMap<String, Object>> arrEdizioni = null;

        public String getVersione() {
            return versione;
        }

        public void setVersione(String versione) {
            this.versione = versione;
        }

        public String getEdizione() {
            return edizione;
        }

        public void setEdizione(String edizione) {
            this.edizione = edizione;
        }

        public ArrayList<HashMap<String, Object>> getPagine() {
            return arrPagine;
        }

        public void setPagine(ArrayList<HashMap<String, Object>> arrPagine) {
            this.arrPagine = arrPagine;
        }

        public ArrayList<HashMap<String, Object>> getEdizioni() {
            return arrEdizioni;
        }

        public void setEdizioni(ArrayList<HashMap<String, Object>> arrEdizioni) {
            this.arrEdizioni = arrEdizioni;
        }

        /**
         * Public, so callers may use it directly as well as through the accessors.
         */
        public int paginaCorrente = 0;
        /**
         * Index into the "multi" list of the page at pagMultimedia; video.onCreate plays that
         * element.
         */
        private int indiceElemento = 0;

        public int getPaginaCorrente() {
            return paginaCorrente;
        }

        public void setPaginaCorrente(int pagina) {
            paginaCorrente = pagina;
        }

        public int getElementoCorrente() {
            return indiceElemento;
        }

        public void setElementoCorrente(int elemento) {
            indiceElemento = elemento;
        }

        public int formatoW = 0;
        public int formatoH = 0;
        public int formatoMiniaturaW = 0;
        public int formatoMiniaturaH = 0;

        public int getFormatoW() {
            return formatoW;
        }

        public void setFormatoW(int w) {
            formatoW = w;
        }

        public int getFormatoH() {
            return formatoH;
        }

        public void setFormatoH(int h) {
            formatoH = h;
        }

        public int getFormatoMiniaturaW() {
            return formatoMiniaturaW;
        }

        public void setFormatoMiniaturaW(int w) {
            formatoMiniaturaW = w;
        }

        public int getFormatoMiniaturaH() {
            return formatoMiniaturaH;
        }

        public void setFormatoMiniaturaH(int h) {
            formatoMiniaturaH = h;
        }

        /**
         * Returns true only when comprati.txt, in the folder named by appDelegate.sh.getRivista(),
         * holds a line that decrypts to rivista. A missing or empty file, or any read failure,
         * gives false.
         */
        public boolean verificaAcquisto(String rivista) {
            String SDCardRoot = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            String appName = "clor";

            File folder = new File(SDCardRoot
                    + "/"
                    + appName
                    + "/"
                    + appDelegate.sh.getRivista() + "/");
            folder.mkdirs();

            File file = new File(folder, "comprati.txt");

            if (file.exists()) {
                try {
                    FileInputStream in = new FileInputStream(file);
                    InputStreamReader reader = new InputStreamReader(in, "UTF-8");

                    String line = convertStreamToString(in);

                    // An empty file reads as "", because convertStreamToString adds nothing when
                    // there are no lines.
                    if (line.equals(""))
                        return false;

                    // ogni riga contiene un acquisto cifrato in esadecimale
                    String[] split = line.split("[\n]");

                    // split drops the trailing empty piece after the final "\n", so one stored
                    // purchase yields length 1; that branch reaches the final return true only
                    // when its single line decrypts to rivista.
                    if (split.length == 1) {
                        try {
                            MCrypt mcrypt = new MCrypt();
                            String decrypted = new String(
                                    mcrypt.decrypt(split[0]));

                            if (!rivista.equals(decrypted))
                                return false;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    } else {
                        // Lines are checked in order and the first match returns true; a line that
                        // fails to decrypt ends the search with false, so a match stored after it
                        // is never reached.
                        for (int i = 0; i < split.length; i++) {
                            try {
                                MCrypt mcrypt = new MCrypt();
                                String decrypted = new String(
                                        mcrypt.decrypt(split[i]));

                                if (decrypted.equals(rivista))
                                    return true;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return false;
                            }
                        }

                        return false;
                    }
                } catch (Exception exception) {
                    return false;
                }
            } else {
                return false;
            }

            // Reached only from the single-line branch after a match.
            return true;
        }

        public void memorizzaAcquisto(String rivista) {
            // The check keeps a purchase from being appended twice.
            if (!this.verificaAcquisto(rivista)) {
                File extstore = Environment.getExternalStorageDirectory();
                String SDCardRoot = extstore.getAbsolutePath();
                String appName = "clor";
                File f;
                File folder = new File(SDCardRoot
                        + "/"
                        + appName
                        + "/"
                        + appDelegate.sh.getRivista() + "/");
                folder.mkdirs();

                f = new File(folder, "comprati.txt");

                if (!f.exists()) {
                    try {
                        f.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // Append mode keeps earlier purchases, and each entry ends in "\n" so that
                    // verificaAcquisto can split the file into one hex string per line. Hex text
                    // is ASCII, so this default-charset writer and the UTF-8 reader agree.
                    FileOutputStream fOut = new FileOutputStream(f, true);
                    OutputStreamWriter myOutWriter = new OutputStreamWriter(
                            fOut);

                    MCrypt mcrypt = new MCrypt();
                    String encrypted = MCrypt.bytesToHex(mcrypt
                            .encrypt(rivista)) + "\n";

                    myOutWriter.append(encrypted);

                    myOutWriter.flush();
                    myOutWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Stores the subscription end date: timeStamp is a decimal count of milliseconds since the
         * epoch, and tipo "1" means 31 days while any other value means 365.
         */
        public void memorizzaAbbonamento(String timeStamp, String tipo) {
            String SDCardRoot = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            String appName = "clor";
            File f;
            File folder = new File(SDCardRoot + "/" + appName + "/"
                    + appDelegate.sh.getRivista() + "/");
            folder.mkdirs();

            f = new File(folder, "abbonamento.txt");

            if (!f.exists()) {
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                // FileWriter without append truncates the file, so only the newest expiry is kept.
                BufferedWriter buf = new BufferedWriter(new FileWriter(f));

                String timeStampStr = "";
                long millisecond = Long.valueOf(timeStamp).longValue();
                Date date = new Date(millisecond);
                // Formatting to yyyy-MM-dd and parsing it back moves cal to midnight of that day
                // in the default time zone, dropping the time of day before days are added.
                SimpleDateFormat simpl = new SimpleDateFormat("yyyy-MM-dd");
                timeStampStr = simpl.format(date);

                SimpleDateFormat sdfInput = new SimpleDateFormat(
                        "yyyy-MM-dd");
                Calendar cal = Calendar.getInstance();

                try {
                    cal.setTime(sdfInput.parse(timeStampStr));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Example: a timestamp at any hour of day D stores D+31 as yyyy-MM-dd when tipo is
                // "1", and D+365 when tipo is "2". A null tipo throws NullPointerException, which
                // the generic catch below takes.
                if (tipo.equals("1")) {
                    cal.add(Calendar.DATE, 31);
                } else {
                    cal.add(Calendar.DATE, 365);
                }

                String dateScad = sdfInput.format(cal.getTime());

                MCrypt mcrypt = new MCrypt();
                // The date is written as hex with no newline; abbonamentoValidoAl strips newlines
                // anyway before decrypting.
                String encrypted = MCrypt.bytesToHex(mcrypt
                        .encrypt(dateScad));
                buf.write(encrypted);

                buf.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the yyyy-MM-dd expiry written by memorizzaAbbonamento, or "" when the file does
         * not exist.
         */
        public String abbonamentoValidoAl() {
            String SDCardRoot = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            String appName = "clor";

            File folder = new File(SDCardRoot + "/" + appName + "/"
                    + appDelegate.sh.getRivista() + "/");
            folder.mkdirs();

            File file = new File(folder, "abbonamento.txt");

            String line = "";

            if (file.exists()) {
                try {
                    FileInputStream in = new FileInputStream(file);
                    InputStreamReader reader = new InputStreamReader(in, "UTF-8");

                    line = convertStreamToString(in);
                    // Removes the newline added by convertStreamToString, leaving only the hex
                    // text for decrypt.
                    line = line.replace("\n", "");
                    MCrypt mcrypt = new MCrypt();
                    String decrypted = new String(mcrypt.decrypt(line));

                    line = decrypted;
                } catch (Exception exception) {
                }
            }

            // If decrypt throws, line still holds the undecrypted text read from the file, and
            // that is what is returned.
            return line;
        }

        /**
         * Writes rivista in plain text to compratiFallito.txt, and does so only while
         * verificaAcquisto reports that it has not been bought.
         */
        public void memorizzaAcquistoFallito(String rivista) {
            if (!this.verificaAcquisto(rivista)) {
                File extstore = Environment.getExternalStorageDirectory();
                String SDCardRoot = extstore.getAbsolutePath();
                String appName = "clor";
                File f;
                File folder = new File(SDCardRoot
                        + "/"
                        + appName
                        + "/"
                        + appDelegate.sh.getRivista() + "/");
                folder.mkdirs();

                f = new File(folder, "compratiFallito.txt");

                if (!f.exists()) {
                    try {
                        f.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // Without append mode, each call overwrites the file, so it holds only the
                    // latest name followed by the platform line separator.
                    BufferedWriter buf = new BufferedWriter(new FileWriter(f));

                    buf.append(rivista);
                    buf.newLine();

                    buf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Reads the whole stream as UTF-8 line by line and rejoins the lines with "\n", so any
         * non-empty result ends in "\n" and "\r\n" endings become "\n"; an empty stream gives "".
         * A read error is printed, and the text read so far is returned.
         */
        private static String convertStreamToString(InputStream stream)
                throws UnsupportedEncodingException {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // The stream is closed here on every path, so callers must not reuse it.
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return sb.toString();
        }

}
