/*
 * Holds one installable module's identity, its available and installed version strings, deployment
 * context and downloaded file, and decides whether it needs updating. isUpdate requires both
 * version strings to be present and hands the comparison to VersionControl, while equals and
 * hashCode rest on id alone. The installed version, the downloaded file and the id can change
 * after construction through setters.
 */
package br.com.zalleto.instalador.model;

import br.com.zalleto.instalador.cli.entity.ArquivoVO;
import br.com.zalleto.util.VersionControl;

public class Modulo {

    private int id;
    private String nome;
    private String versaoDisponivel;
    private String versaoInstalada;
    private String contexto;
    private String pwdDownload;
    private String tipoDownload;
    private String urlDownload;
    private String usrDownload;
    private ArquivoVO arquivoBaixado;
    private int tabdef;

    /**
     * The constructor leaves the download fields and arquivoBaixado null.
     */
    public Modulo(int id, String nome, String versaoDisponivel,
            String versaoInstalada, String contexto, int tabdef) {
        this.id = id;
        this.nome = nome;
        this.versaoDisponivel = versaoDisponivel;
        this.versaoInstalada = versaoInstalada;
        this.contexto = contexto;
        this.tabdef = tabdef;
    }

    /**
     * The null checks run in this order, so when both versions are null the available-version
     * exception is the one thrown. When both are present, the result is whatever
     * VersionControl.isVersaoDisponivelSuperior returns for the pair (available, installed).
     */
    public boolean isUpdate() throws VersaoDisponivelNaoInformadaException, VersaoInstaladaNaoInformadaException {
        if (versaoDisponivel == null) {
            throw new VersaoDisponivelNaoInformadaException(
                    "Informe a Versão Disponível");
        }

        if (versaoInstalada == null) {
            throw new VersaoInstaladaNaoInformadaException(
                    "Informe a Versão Instalada");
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

    /**
     * @return the pwdDownload
     */
    public String getPwdDownload() {
        return pwdDownload;
    }

    /**
     * @return the tipoDownload
     */
    public String getTipoDownload() {
        return tipoDownload;
    }

    /**
     * @return the urlDownload
     */
    public String getUrlDownload() {
        return urlDownload;
    }

    /**
     * @return the usrDownload
     */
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
     * Derived from id only, to match equals: id 5 gives 31 * 1 + 5 = 36. Because setId can change
     * id, a module should keep its id while it is held in a hash-based set or map.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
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

        // Comparing exact classes means an instance of a Modulo subclass is never equal to a plain
        // Modulo with the same id.
        if (getClass() != obj.getClass()) {
            return false;
        }

        Modulo other = (Modulo) obj;

        // Only id decides equality, so two modules with the same id but different names or
        // versions are equal.
        if (id != other.id) {
            return false;
        }

        return true;
    }

    /**
     * A plain, case-sensitive substring match on the name: "lib-SNAPSHOT" counts but
     * "lib-snapshot" does not. A null name throws NullPointerException.
     */
    public boolean isSnapshot() {
        return getNome().contains("SNAPSHOT");
    }

}
