package br.com.zalleto.instalador;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jboss.dmr.ModelNode;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandIns;

/**
 * Each test gets its own stand-ins, on free ports, and an empty working folder; the JVM's proxy
 * setting points the company's host names at them, as for the program itself.
 */
public abstract class ComStandIns {

    /** The project folder (Maven's basedir); tests run in target/test-work. */
    protected static final File PROJETO = new File(System.getProperty("basedir", "."));

    @TempDir
    protected Path trabalho;

    protected StandIns standIns;

    /** More JVM options for ./instalador, after the proxy setting. */
    protected String opcoesJava = "";

    @BeforeEach
    void sobeStandIns() throws Exception {
        for (String porta : new String[] {"jboss", "web", "proxy", "ftp"}) {
            System.setProperty("stubs." + porta + ".port", "0");
        }
        System.setProperty("stubs.restart.millis", "300");
        standIns = StandIns.start();
        System.setProperty("http.proxyHost", standIns.getHost());
        System.setProperty("http.proxyPort", String.valueOf(standIns.getProxyPort()));
    }

    /** Also empties the JVM's working folder (target/test-work), where the jobs download. */
    @AfterEach
    void derrubaStandIns() throws IOException {
        standIns.stop();
        for (File baixado : new File("").getAbsoluteFile().listFiles(File::isFile)) {
            baixado.delete();
        }
    }

    protected int jbossPort() {
        return standIns.getJBoss().getManagementPort();
    }

    /** The archive that the stand-in site builds from a folder of stubs/site. */
    protected static byte[] arquivoDoSite(String caminho) throws IOException {
        return StandIns.archive(new File(PROJETO, "stubs/site/" + caminho));
    }

    protected ModelNode modelo() {
        return standIns.getJBoss().getModel().snapshot();
    }

    /** A sample ini of stubs/ini, copied into the working folder. */
    protected String ini(String nome) throws IOException {
        Path destino = trabalho.resolve(nome);
        Files.copy(new File(PROJETO, "stubs/ini/" + nome).toPath(), destino);
        return destino.toString();
    }

    /** Runs ./instalador in the working folder, as a user does, and returns what it printed. */
    protected String console(String... args) throws Exception {
        return console(standIns.getProxyPort(), args);
    }

    protected String console(int proxyPort, String... args) throws Exception {
        List<String> comando = new ArrayList<>();
        comando.add(new File(PROJETO, "instalador").getAbsolutePath());
        comando.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(comando).directory(trabalho.toFile()).redirectErrorStream(true);
        pb.environment().put("JAVA_OPTS", "-Dhttp.proxyHost=" + standIns.getHost() + " -Dhttp.proxyPort=" + proxyPort + " " + opcoesJava);
        Process processo = pb.start();
        String saida = new String(processo.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!processo.waitFor(3, TimeUnit.MINUTES)) {
            processo.destroyForcibly();
        }
        return saida;
    }
}
