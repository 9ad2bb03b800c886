/*
 * Holds one web module's identity, name, context, available and installed versions, download
 * settings and downloaded file, and decides whether an update applies. isUpdate needs both version
 * strings and takes its answer from VersionControl. getVersaoDisponivelNumber and
 * getVersaoInstaladaNumber flatten a dotted version into one integer. Equality and hashing use
 * only id, which can still be changed through setId. The installed version and the downloaded file
 * are the only other fields with setters.
 */
package br.com.zalleto.instalador.business.instalar_modulo.entity;

import br.com.zalleto.instalador.business.instalar_modulo.control.VersaoDisponivelNaoInformadaException;
import br.com.zalleto.instalador.business.instalar_modulo.control.VersaoInstaladaNaoInformadaException;
import br.com.zalleto.instalador.cli.entity.ArquivoVO;
import br.com.zalleto.util.VersionControl;

public class ModuloWebZalleto {

    private int id;
    private final String nome;
    private final String versaoDisponivel;
    private String versaoInstalada;
    private final String contexto;
    private String pwdDownload;
    private String tipoDownload;
    private String urlDownload;
    private String usrDownload;
    private ArquivoVO arquivoBaixado;
    private final int tabdef;

    public ModuloWebZalleto(int id, String nome, String versaoDisponivel, String versaoInstalada, String contexto, int tabdef) {
        this.id = id;
        this.nome = nome;
        this.versaoDisponivel = versaoDisponivel;
        this.versaoInstalada = versaoInstalada;
        this.contexto = contexto;
        this.tabdef = tabdef;
    }

    /**
     * The available version is checked first, so when both are null the caller sees
     * VersaoDisponivelNaoInformadaException; only with both present is the answer taken from
     * VersionControl.isVersaoDisponivelSuperior.
     */
    public boolean isUpdate() throws VersaoDisponivelNaoInformadaException, VersaoInstaladaNaoInformadaException {
        if (versaoDisponivel == null) {
            throw new VersaoDisponivelNaoInformadaException("Informe a Versao Disponivel");
        }

        if (versaoInstalada == null) {
            throw new VersaoInstaladaNaoInformadaException("Informe a Versao Instalada");
        }

        return VersionControl.isVersaoDisponivelSuperior(versaoDisponivel, versaoInstalada);
    }

    public String getNome() {
        return nome;
    }

    public String getContexto() {
        return contexto;
    }

    public String getVersaoDisponivel() {
        return versaoDisponivel;
    }

    public String getVersaoInstalada() {
        return versaoInstalada;
    }

    public void setVersaoInstalada(String versaoInstalada) {
        this.versaoInstalada = versaoInstalada;
    }

    public String getPwdDownload() {
        return pwdDownload;
    }

    public String getTipoDownload() {
        return tipoDownload;
    }

    public String getUrlDownload() {
        return urlDownload;
    }

    public String getUsrDownload() {
        return usrDownload;
    }

    public ArquivoVO getArquivoBaixado() {
        return arquivoBaixado;
    }

    public void setArquivoBaixado(ArquivoVO arquivoBaixado) {
        this.arquivoBaixado = arquivoBaixado;
    }

    public int getTabdef() {
        return tabdef;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The hash is 31 + id (for example, id 5 gives 36), which matches equals, since that also
     * compares only id; two modules with the same id but different names are equal.
     */
    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ModuloWebZalleto other = (ModuloWebZalleto) obj;
        if (id != other.id) {
            return false;
        }
        return true;
    }

    /**
     * Looks for the marker in the module name, not in either version string.
     */
    public boolean isSnapshot() {
        return getNome().contains("SNAPSHOT");
    }

    public Integer getVersaoDisponivelNumber() {
        return getVersionNumber(getVersaoDisponivel());
    }

    public Integer getVersaoInstaladaNumber() {
        return getVersionNumber(getVersaoInstalada());
    }

    /**
     * Removes the dots and parses the remaining digits as one number, so "1.2.10" becomes "1210"
     * and then 1210; a null version throws NullPointerException, and any non-digit part throws
     * NumberFormatException.
     */
    private Integer getVersionNumber(String version) {
        String[] groups = version.split("[.]");
        String versao = String.join("", groups);
        return Integer.parseInt(versao);
    }

}
