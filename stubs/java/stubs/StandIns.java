/*
 * STAND-IN, not product code: starts every host the installer talks to, on this machine.
 * - the JBoss AS 7.1.1 server (JBossStandIn): management and web ports;
 * - the module catalogue and the installer site: one HTTP server that the JVM's standard proxy
 *   setting (http.proxyHost / http.proxyPort) points the code's host names at; it routes by path:
 *   /central/rest/modulos[/release|/beta] from stubs/catalogo.json, /instalador/versao.txt, and
 *   /instalador/<file> from stubs/site/<file>, a folder being zipped on request;
 * - an FTP server (Apache FtpServer) with the catalogue's FTP users, serving the same archives.
 * Settings (system properties): stubs.host, stubs.jboss.port, stubs.web.port, stubs.proxy.port,
 * stubs.ftp.port (0 = any free port), stubs.dir, stubs.versao, stubs.restart.millis.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public class StandIns {

    private static final String CATALOGUE = "/central/rest/modulos";
    private static final String SITE = "/instalador/";

    private final String host = System.getProperty("stubs.host", "127.0.0.1");
    private final File dir = new File(System.getProperty("stubs.dir", "stubs"));
    private volatile String versao;
    private JBossStandIn jboss;
    private HttpServer site;
    private FtpServer ftp;
    private int ftpPort;

    public static void main(String[] args) throws Exception {
        StandIns s = start();
        System.out.println("JBoss management  " + s.host + ":" + s.jboss.getManagementPort() + " (jboss-ip / jboss-port)");
        System.out.println("JBoss web         http://" + s.host + ":" + s.jboss.getWebPort());
        System.out.println("catalogue + site  proxy " + s.host + ":" + s.getProxyPort()
                + "  (-Dhttp.proxyHost=" + s.host + " -Dhttp.proxyPort=" + s.getProxyPort() + ")");
        System.out.println("FTP               " + s.host + ":" + s.ftpPort);
        System.out.println("Stand-ins running; Ctrl+C stops them.");
        Thread.currentThread().join();
    }

    public static StandIns start() throws Exception {
        StandIns s = new StandIns();
        s.versao = System.getProperty("stubs.versao",
                Files.readString(new File(s.dir, "site/versao.txt").toPath()).trim());
        s.jboss = new JBossStandIn(Long.getLong("stubs.restart.millis", 1500));
        s.jboss.start(s.host, Integer.getInteger("stubs.jboss.port", 9999), Integer.getInteger("stubs.web.port", 8080));
        s.startFtp(Integer.getInteger("stubs.ftp.port", 2121));
        s.site = HttpServer.create(new InetSocketAddress(s.host, Integer.getInteger("stubs.proxy.port", 3128)), 0);
        s.site.createContext("/", s::handle);
        s.site.start();
        return s;
    }

    public JBossStandIn getJBoss() {
        return jboss;
    }

    public int getProxyPort() {
        return site.getAddress().getPort();
    }

    public String getHost() {
        return host;
    }

    public int getFtpPort() {
        return ftpPort;
    }

    /** What /instalador/versao.txt answers. */
    public void setVersao(String versao) {
        this.versao = versao;
    }

    public void stop() throws IOException {
        site.stop(0);
        ftp.stop();
        jboss.stop();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // A client that uses this server as its proxy sends the full URL, but only the path is
        // looked at, so every host name gets the same answer, unlike a real proxy, which forwards
        // the request to the named host.
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals(CATALOGUE) || path.equals(CATALOGUE + "/release") || path.equals(CATALOGUE + "/beta")) {
            String canal = path.equals(CATALOGUE) ? null : path.substring(CATALOGUE.length() + 1);
            JsonArray modulos = new JsonArray();
            for (JsonElement m : catalogue()) {
                if (canal == null || canal.equals(m.getAsJsonObject().get("canal").getAsString())) {
                    modulos.add(m);
                }
            }
            body = modulos.toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals(SITE + "versao.txt")) {
            body = versao.getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith(SITE) && !path.contains("..")) {
            body = archive(new File(dir, "site/" + path.substring(SITE.length())));
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    /** The catalogue with the FTP port of this run. */
    private JsonArray catalogue() throws IOException {
        String json = Files.readString(new File(dir, "catalogo.json").toPath()).replace("${ftp.port}", String.valueOf(ftpPort)).replace("${ftp.host}", host);
        return new Gson().fromJson(json, JsonArray.class);
    }

    /** A file as it is, a folder zipped (folders named *.war, *.jar inside become nested archives). */
    public static byte[] archive(File file) throws IOException {
        if (file.isFile()) {
            return Files.readAllBytes(file.toPath());
        }
        if (!file.isDirectory()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addEntries(zip, file.toPath(), file.toPath());
        }
        return bytes.toByteArray();
    }

    private static void addEntries(ZipOutputStream zip, Path base, Path folder) throws IOException {
        List<Path> children;
        try (Stream<Path> list = Files.list(folder)) {
            children = list.sorted().collect(Collectors.toList());
        }
        for (Path child : children) {
            String name = base.relativize(child).toString().replace(File.separatorChar, '/');
            boolean nested = child.getFileName().toString().matches(".*\\.(war|jar)");
            if (Files.isDirectory(child) && !nested) {
                zip.putNextEntry(new ZipEntry(name + "/"));
                zip.closeEntry();
                addEntries(zip, base, child);
            } else {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(archive(child.toFile()));
                zip.closeEntry();
            }
        }
    }

    /** FTP users and files: each FTP module of the catalogue, its archive at its path. */
    private void startFtp(int port) throws Exception {
        Path home = Files.createTempDirectory("ftp-stand-in");
        home.toFile().deleteOnExit();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(host);
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        ftpPort = port;
        for (JsonElement m : catalogue()) {
            JsonObject modulo = m.getAsJsonObject();
            if (!"FTP".equals(modulo.get("tipoDownload").getAsString())) {
                continue;
            }
            String url = modulo.get("urlDownload").getAsString();
            String path = url.substring(url.indexOf('/') + 1);
            Path target = home.resolve(path);
            Files.createDirectories(target.getParent());
            Files.write(target, archive(new File(dir, "site/" + path)));
            BaseUser user = new BaseUser();
            user.setName(modulo.get("usrDownload").getAsString());
            user.setPassword(modulo.get("pwdDownload").getAsString());
            user.setHomeDirectory(home.toString());
            user.setAuthorities(List.<Authority>of());
            factory.getUserManager().save(user);
        }
        ftp = factory.createServer();
        ftp.start();
        ftpPort = factory.getListener("default").getPort();
    }
}
