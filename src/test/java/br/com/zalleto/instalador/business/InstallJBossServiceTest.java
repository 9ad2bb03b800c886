package br.com.zalleto.instalador.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalleto.instalador.ComStandIns;
import br.com.zalleto.instalador.business.instalar_modulo.boundary.InstalarModuloWebZalleto;
import br.com.zalleto.instalador.business.instalar_modulo.entity.ModuloWebZalleto;
import br.com.zalleto.instalador.model.Params;
import br.com.zalleto.instalador.model.ParamsBuilder;
import br.com.zalleto.instalador.util.file.FileUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The JBoss maintenance of the window, through InstallJBossService as the program uses it. */
class InstallJBossServiceTest extends ComStandIns {

    private static final String MAX_COUNT = "org.apache.tomcat.util.http.Parameters.MAX_COUNT";

    private Path instalacao;
    private Params params;
    private InstallJBossService service;

    @BeforeEach
    void instalacao() throws Exception {
        Path jbossZip = trabalho.resolve("jboss-original.zip");
        Files.write(jbossZip, arquivoDoSite("jboss.zip"));
        FileUtil.UnzipArchive(jbossZip.toFile(), trabalho.toFile(), new InstaladorProgressNullObj());
        // This is the folder the zip unpacks to; later reads of bin/standalone.conf and modules/
        // are made under it.
        instalacao = trabalho.resolve(InstallJBossService.getDirName());
        // The service gets the parent folder, not instalacao, and still edits files inside
        // instalacao, so it appends getDirName itself.
        params = new ParamsBuilder().withJbossDir(trabalho.toString()).withJbossPort(jbossPort()).build();
        service = new InstallJBossService(params, new InstaladorProgressNullObj());
    }

    @Test
    void xssIncluidoUmaSoVezNasOpcoesDaJvm() throws Exception {
        // The check also writes. The first call adds an -Xss option to JAVA_OPTS in
        // standalone.conf and returns true; the second finds it and returns false, so the option
        // is never added twice.
        assertTrue(service.checkArgumentXssJboss());
        assertTrue(Files.readString(instalacao.resolve("bin/standalone.conf")).contains("JAVA_OPTS=\"$JAVA_OPTS -Xss"));
        assertFalse(service.checkArgumentXssJboss());

        // A folder with no installation gives false rather than an exception.
        Params semInstalacao = new ParamsBuilder().withJbossDir(trabalho.resolve("vazio").toString()).build();
        assertFalse(new InstallJBossService(semInstalacao, new InstaladorProgressNullObj()).checkArgumentXssJboss());
    }

    @Test
    void maxCountCriadoNoServidor() throws Exception {
        assertFalse(service.checkTomcatMaxParametersUpdated());
        service.updateTomcatMaxParameters();
        assertTrue(modelo().get("system-property").has(MAX_COUNT));
        assertTrue(service.checkTomcatMaxParametersUpdated());
    }

    @Test
    void modulosDoSiteExtraidosNaInstalacao() {
        assertFalse(service.checkJbossModulesUpdated());
        // The site's modules end up under the installation's modules folder, where the Firebird
        // module.xml is what the check then finds.
        service.updateModules();
        assertTrue(Files.exists(instalacao.resolve("modules/org/firebirdsql/main/module.xml")));
        assertTrue(service.checkJbossModulesUpdated());
    }

    @Test
    void restartEsperaOServidorVoltarARodar() throws Exception {
        long inicio = System.currentTimeMillis();
        service.restartJboss();
        assertEquals("running", standIns.getJBoss().getModel().getServerState());
        assertTrue(System.currentTimeMillis() - inicio >= 300, "esperou o reinício");
    }

    @Test
    void limiteDeVersaoSoParaSipESipweb() {
        InstalarModuloWebZalleto instalar = new InstalarModuloWebZalleto();
        ModuloWebZalleto sipweb = new ModuloWebZalleto(1, "sipweb-Web", "3.7.1.500", null, "/sipweb", 1);
        ModuloWebZalleto antigo = new ModuloWebZalleto(1, "sipweb-Web", "3.7.1.200", null, "/sipweb", 1);
        ModuloWebZalleto issweb = new ModuloWebZalleto(3, "issweb-Web", "2.4.1", null, "/issweb", 3);
        InstaladorProgress nada = new InstaladorProgressNullObj();
        assertTrue(instalar.checkUpdateModulesJboss(sipweb, params, nada));
        assertTrue(instalar.checkUpdateTomcatMaxParameters(sipweb, params, nada));
        assertFalse(instalar.checkUpdateModulesJboss(antigo, params, nada));
        assertFalse(instalar.checkUpdateModulesJboss(issweb, params, nada));
        assertFalse(instalar.checkUpdateTomcatMaxParameters(issweb, params, nada));
    }
}
