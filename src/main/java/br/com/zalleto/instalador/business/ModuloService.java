/*
 * Installs one module into JBoss. instalar stores params and progress in fields that the helpers
 * read, so it must run before them. It then downloads the artifact over FTP or HTTP, or takes a
 * local path from params, and records the file on the module. Next, over a single CLI connection,
 * it runs a resolver picked by context, can rewrite the virtual host, and deploys under a name
 * taken from the file name. Download and publishing failures are both rethrown as
 * RuntimeException.
 */
package br.com.zalleto.instalador.business;

import br.com.zalleto.instalador.business.instalar_modulo.control.dependency_resolver.AtualizadorServiceInfraDependencyResolver;
import br.com.zalleto.instalador.business.instalar_modulo.control.dependency_resolver.IsswebServiceInfraDependencyResolver;
import br.com.zalleto.instalador.business.instalar_modulo.control.dependency_resolver.ModuloServiceInfraDependencyResolver;
import br.com.zalleto.instalador.business.instalar_modulo.control.dependency_resolver.ScpiServiceInfraDependencyResolver;
import br.com.zalleto.instalador.business.instalar_modulo.control.dependency_resolver.ServicosWebServiceInfraDependencyResolver;
import br.com.zalleto.instalador.business.instalar_modulo.control.dependency_resolver.SincronizadorServiceInfraDependencyResolver;
import br.com.zalleto.instalador.model.Modulo;
import br.com.zalleto.instalador.model.Params;
import br.com.zalleto.instalador.cli.boundary.JBossCli;
import br.com.zalleto.instalador.util.ftp.FTPUtil;
import br.com.zalleto.instalador.util.http.FileDownloader;
import br.com.zalleto.instalador.cli.entity.ArquivoVO;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * A instalacao dos artefatos referentes aos Containers deve seguir os seguintes
 * passos:
 *
 * - Download do Arquivo - Uso de interface CLI para instalacao
 *
 */
public class ModuloService {

    static Logger logger = Logger.getLogger(ModuloService.class);
    private Params params;
    private InstaladorProgress progress;

    public ModuloService() {
    }

    public void instalar(Modulo modulo, Params params, InstaladorProgress progress) {

        this.params = params;
        this.progress = progress;

        /* Efetuando download */
        try {
            download(modulo);
        } catch (MalformedURLException e) {
            logger.error(e);
            throw new RuntimeException(e);
        }

        /* Publicando via interface CLI */
        try {
            publicar(modulo);
        } catch (Throwable e) {
            logger.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * True when the name has more than one dot: "app.war.zip" has its first dot at 3 and its last
     * at 7, while "app.zip" has one dot and gives false.
     */
    private boolean isDoubleExtention(String nomeArquivo) {
        return nomeArquivo.indexOf(".") < nomeArquivo.lastIndexOf(".");
    }

    private void download(Modulo modulo) throws MalformedURLException {

        String nomeArquivo = FilenameUtils.getName(modulo.getUrlDownload());

        // "app.war.zip" becomes "app.war". replace removes every ".zip" in the name, not just the
        // last one.
        if (FilenameUtils.getExtension(nomeArquivo).equals("zip") && isDoubleExtention(nomeArquivo)) {
            nomeArquivo = nomeArquivo.replace(".zip", "");
        }

        String extention = FilenameUtils.getExtension(nomeArquivo);

        // When params supplies a download path, nothing is fetched and that file is used as the
        // artifact.
        if (params.getDownloadFilePath() == null) {
            /* Incluindo a versao do módulo no nome do arquivo */
            if (!nomeArquivo.contains(modulo.getVersaoDisponivel())) {
                nomeArquivo = FilenameUtils.getBaseName(nomeArquivo)
                        .concat("-")
                        .concat(modulo.getVersaoDisponivel())
                        .concat(".")
                        .concat(extention);
            }

            File file = new File(nomeArquivo);
            // An older copy is deleted so that the existence check below reflects this download.
            if (file.exists()) {
                file.delete();
            }

            logger.info("Baixando " + modulo.getNome());

            // Only the exact value "FTP" selects FTP; any other value is used as the URL scheme in
            // downloadHttp.
            if ("FTP".equals(modulo.getTipoDownload())) {
                downloadFtp(modulo, nomeArquivo);
            } else {
                downloadHttp(modulo, nomeArquivo);
            }
        } else {
            nomeArquivo = params.getDownloadFilePath();
        }
        logger.info(nomeArquivo);
        /* Testando se o arquivo realmente foi baixado */
        File deploy = new File(nomeArquivo);
        // If the file is missing, arquivoBaixado stays unset and publicar later fails with a
        // NullPointerException.
        if (deploy.exists()) {
            modulo.setArquivoBaixado(new ArquivoVO(deploy));
            logger.info(modulo.getNome() + " baixado com sucesso. " + String.format("%,2dKB", modulo.getArquivoBaixado().getTamanhoEmKB()));
        } else {
            logger.info(modulo.getNome() + " não foi baixado");
        }
    }

    private void downloadFtp(Modulo modulo, String nomeArquivo) {

        try {
            // urlDownload carries no scheme. "ftp.host/pub/mods/app.war" gives server "ftp.host",
            // path "/pub/mods" after the server is removed, and "pub/mods" once the first
            // character is dropped. A file at the root gives "", which becomes ".".
            String ftpServer = modulo.getUrlDownload().split("/")[0];
            String ftpDirectory = StringUtils.defaultIfEmpty(StringUtils.substring(
                    FilenameUtils.getPathNoEndSeparator(modulo.getUrlDownload()).replace(ftpServer, ""), 1), ".");

            FTPUtil.downloadFromFTP(
                    ftpServer,
                    modulo.getUsrDownload(),
                    modulo.getPwdDownload(),
                    false,
                    params.isProxyUse(),
                    params.getProxyIp(),
                    params.getProxyPort(),
                    params.getProxyUser(),
                    params.getProxyPasswd(),
                    FilenameUtils.getName(modulo.getUrlDownload()),
                    nomeArquivo,
                    ftpDirectory,
                    progress
            );

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

    }

    private void downloadHttp(Modulo modulo, String nomeArquivo) {

        try {
            URL url = new URL(modulo.getTipoDownload().concat("://").concat(modulo.getUrlDownload()));
            FileDownloader.downloadFile(url, nomeArquivo, progress);

        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

    }

    private void publicar(Modulo modulo) throws Throwable {

        // The resolver and the deploy share this one connection, which closes when publishing
        // ends.
        try (JBossCli cli = new JBossCli(params.getJbossIp(), params.getJbossPort())) {

            ModuloServiceInfraDependencyResolver moduloInfraDependencyResolver = createModuloInfraDependencyResolver(modulo);

            if (moduloInfraDependencyResolver != null) {
                moduloInfraDependencyResolver.resolve(cli);
            }

            File file;
            try {
                file = modulo.getArquivoBaixado().getFile();
            } catch (NullPointerException npe) {
                logger.error("Arquivo já baixado não encontrado");
                throw npe;
            }

            // The deploy name is the text before the first dash: "app-1.2.war" gives "app". With
            // no dash, or a dash in first position, it is the base name instead, e.g. "app.war"
            // gives "app".
            String deploybasename = file.getName();
            int dashpos = deploybasename.indexOf("-");
            deploybasename = dashpos > 0 ? deploybasename.substring(0, dashpos) : FilenameUtils.getBaseName(deploybasename);

            if (!StringUtils.isEmpty(params.getVirtualHost())) {
                logger.info("Configurando Virtual Host");
                // The file is rewritten for the virtual host before it is deployed.
                new ConfiguraVirtualHost().configuraModulo(file, params);
            }

            logger.info("Instalando Módulo " + modulo.getNome());
            cli.deploy(file, deploybasename, false);

            if (cli.getErrors().size() == 0) {
                logger.info(modulo.getNome() + " Instalado com Sucesso");

            } else {
                // The loop throws the first collected error, so any later ones are never raised.
                Collection<Throwable> errors = cli.getErrors();
                for (Throwable throwable : errors) {
                    throw throwable;
                }
            }
        }

    }

    /**
     * Matching is case-insensitive and by substring, checked in this order, and the first match
     * wins. null means publicar skips dependency resolution.
     */
    private ModuloServiceInfraDependencyResolver createModuloInfraDependencyResolver(Modulo modulo) {
        String context = modulo.getContexto().toLowerCase();

        if (context.contains("sipweb")) {
            return new SipwebServiceInfraDependencyResolver(params);
        }
        if (context.contains("scpi")) {
            return new ScpiServiceInfraDependencyResolver(params);
        }
        if (context.contains("atualizador")) {
            return new AtualizadorServiceInfraDependencyResolver(params);
        }
        if (context.contains("sincronizador")) {
            return new SincronizadorServiceInfraDependencyResolver(params);
        }
        if (context.contains("issweb")) {
            return new IsswebServiceInfraDependencyResolver(params);
        }
        if (context.contains("servicosweb")) {
            return new ServicosWebServiceInfraDependencyResolver(params);
        }
        return null;
    }
}
