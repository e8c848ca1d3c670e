// Stand-in for the magazine's server and for YouTube's old video feed, neither of which can be had here.
// A small working server over a content folder (the JDK's HttpServer):
//   java stubs/server/ServerRivista.java <folder> <port>
// - any other path: the file under the folder (archivio/contenuti/<rivista>/...);
// - client.php?ACTION=VALIDATE_IPAD_CODE&riv=&code=: 1 when the code is a line of
//   archivio/contenuti/<riv>/codici.txt, else 0 (LOGOUT answers 0 too);
// - client.php?ACTION=SEARCH&riv=&q=: the pages of the magazine's editions whose name or text holds q;
// - token.php?pk_rivista=&s=&d=&t=: the push token is added to tokens.txt in the folder;
// - /feeds/api/videos/<id>: a feed whose media:content points at stream/<id>.mp4 in the folder;
//   the app names the feed's own host, so it reaches this through http.proxyHost and http.proxyPort.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServerRivista {
    private final File root;
    private final HttpServer server;

    public ServerRivista(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::rispondi);
    }

    public static void main(String[] args) throws IOException {
        new ServerRivista(new File(args[0]), Integer.parseInt(args[1])).start();
        System.out.println("Serving " + args[0] + " on http://localhost:" + args[1] + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void rispondi(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            // the app asks for server + "/archivio/...": a path that starts with // reads as an authority
            String path = ((uri.getScheme() == null && uri.getAuthority() != null ? "/" + uri.getAuthority() : "")
                    + uri.getPath()).replaceAll("/+", "/");
            Map<String, String> q = parametri(uri.getRawQuery());
            if (path.endsWith("/client.php")) {
                String riv = q.getOrDefault("riv", "");
                if ("SEARCH".equals(q.get("ACTION"))) {
                    invia(ex, 200, "text/xml", cerca(riv, q.getOrDefault("q", "")));
                } else {
                    invia(ex, 200, "text/plain", codiceValido(riv, q.getOrDefault("code", "")) ? "1" : "0");
                }
            } else if (path.endsWith("/token.php")) {
                String riga = q.get("pk_rivista") + " " + q.get("d") + " " + q.get("t") + "\n";
                Files.write(new File(root, "tokens.txt").toPath(), riga.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                invia(ex, 200, "text/plain", "OK");
            } else if (path.startsWith("/feeds/api/videos/")) {
                String id = path.substring("/feeds/api/videos/".length());
                File stream = file("stream/" + id + ".mp4");
                if (stream == null || !stream.isFile()) {
                    invia(ex, 404, "text/plain", "no video " + id);
                } else {
                    String url = "http://localhost:" + server.getAddress().getPort() + "/stream/" + id + ".mp4";
                    // Unlike an entry of YouTube's video feed, which also carried an id, a title
                    // and other entry fields, this entry holds only a media:group with one
                    // media:content, and that points at the file served by this server.
                    invia(ex, 200, "application/atom+xml", "<entry xmlns=\"http://www.w3.org/2005/Atom\""
                            + " xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:yt=\"http://gdata.youtube.com/schemas/2007\">"
                            + "<media:group><media:content url=\"" + url + "\" type=\"video/mp4\" yt:format=\"1\"/></media:group></entry>");
                }
            } else {
                File f = file(path);
                if (f == null || !f.isFile()) {
                    invia(ex, 404, "text/plain", "not found");
                } else {
                    ex.getResponseHeaders().set("Content-Type", tipo(f.getName()));
                    ex.sendResponseHeaders(200, f.length());
                    try (OutputStream os = ex.getResponseBody()) {
                        Files.copy(f.toPath(), os);
                    }
                }
            }
        } catch (Exception e) {
            invia(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    // a file under the folder, or null for a path that leaves it
    private File file(String path) throws IOException {
        File f = new File(root, path).getCanonicalFile();
        return f.getPath().startsWith(root.getPath() + File.separator) ? f : null;
    }

    private boolean codiceValido(String riv, String code) throws IOException {
        File codici = file("archivio/contenuti/" + riv + "/codici.txt");
        if (code.isEmpty() || code.equals("LOGOUT") || codici == null || !codici.isFile()) {
            return false;
        }
        for (String riga : Files.readAllLines(codici.toPath(), StandardCharsets.UTF_8)) {
            if (riga.trim().equals(code)) {
                return true;
            }
        }
        return false;
    }

    // the pages of each edition of the magazine whose name or text holds the searched words
    private String cerca(String riv, String testo) throws Exception {
        StringBuilder sb = new StringBuilder("<risultati>");
        String cercato = testo.trim().toLowerCase(Locale.ROOT);
        File elenco = file("archivio/contenuti/" + riv + "/edizioni.xml");
        if (!cercato.isEmpty() && elenco != null && elenco.isFile()) {
            NodeList edizioni = xml(elenco).getElementsByTagName("edizione");
            for (int i = 0; i < edizioni.getLength(); i++) {
                Element ed = (Element) edizioni.item(i);
                File indice = file("archivio/contenuti/" + riv + "/" + testo(ed, "code") + "_list.xml");
                if ("1".equals(testo(ed, "isfolder")) || indice == null || !indice.isFile()) {
                    continue;
                }
                NodeList pagine = xml(indice).getElementsByTagName("pagina");
                for (int p = 0; p < pagine.getLength(); p++) {
                    Element pag = (Element) pagine.item(p);
                    String contenuto = testo(pag, "testo");
                    if ((testo(pag, "nome") + " " + contenuto).toLowerCase(Locale.ROOT).contains(cercato)) {
                        sb.append("<risultato>")
                                .append(campo("code", testo(ed, "code")))
                                .append(campo("titolo", testo(ed, "titolo")))
                                .append(campo("descrizione", "<p><b>Pagina " + (p + 1) + "</b>: " + contenuto + "</p>"))
                                .append(campo("prezzo", testo(ed, "prezzo")))
                                .append(campo("prevnumpage", testo(ed, "prevnumpage")))
                                .append(campo("gotopageimage", testo(pag, "nome")))
                                .append("</risultato>");
                    }
                }
            }
        }
        return sb.append("</risultati>").toString();
    }

    private static org.w3c.dom.Document xml(File f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbf.newDocumentBuilder().parse(f);
    }

    private static String testo(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    private static String campo(String tag, String valore) {
        return "<" + tag + ">" + valore.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + tag + ">";
    }

    private static Map<String, String> parametri(String query) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (query != null) {
            for (String coppia : query.split("&")) {
                int i = coppia.indexOf('=');
                if (i > 0) {
                    m.put(URLDecoder.decode(coppia.substring(0, i), "UTF-8"),
                            URLDecoder.decode(coppia.substring(i + 1), "UTF-8"));
                }
            }
        }
        return m;
    }

    private static String tipo(String nome) {
        for (String[] t : new String[][] {{".xml", "text/xml"}, {".jpg", "image/jpeg"}, {".html", "text/html"},
                {".mp4", "video/mp4"}}) {
            if (nome.endsWith(t[0])) {
                return t[1];
            }
        }
        return "application/octet-stream";
    }

    private static void invia(HttpExchange ex, int stato, String tipo, String corpo) throws IOException {
        byte[] b = corpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", tipo + "; charset=utf-8");
        ex.sendResponseHeaders(stato, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
