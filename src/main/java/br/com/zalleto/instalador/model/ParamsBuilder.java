/*
 * Collects settings through chained with-methods and turns them into a Params in build. Unset
 * fields keep the Java defaults (null, 0 or false), which the Params constructor then replaces
 * with its own defaults where it has them.
 */
package br.com.zalleto.instalador.model;

public class ParamsBuilder {

    private String jbossIp;
    private int jbossPort;
    private String jbossUsr;
    private String jbossPwd;
    private String jbossDir;
    private String scpiIni;
    private String siaIni;
    private String sipIni;
    private boolean proxyUse;
    private String proxyIp;
    private int proxyPort;
    private String proxyUser;
    private String proxyPasswd;
    private String virtualHost;
    private String downloadFilePath;
    private String jdkDir;
    private Params.JBossMode jbossMode;
    private boolean debug;

    /**
     * Validation happens here, not in the setters: an invalid jbossIp raises
     * IllegalArgumentException only when build runs. The constructor used here always leaves
     * removeOldDeploys false. Each call creates a new Params from the current fields, so the
     * builder can be changed and built again.
     */
    public Params build() {
        return new Params(jbossIp, jbossPort, jbossUsr, jbossPwd,
                jbossDir, scpiIni, siaIni, sipIni,
                proxyUse, proxyIp, proxyPort, proxyUser,
                proxyPasswd, virtualHost, downloadFilePath, jdkDir, jbossMode,
                debug);
    }

    public ParamsBuilder withJbossIp(String jbossIp) {
        this.jbossIp = jbossIp;
        return this;
    }

    /**
     * Leaving this at 0 makes build produce port 9999.
     */
    public ParamsBuilder withJbossPort(int jbossPort) {
        this.jbossPort = jbossPort;
        return this;
    }

    public ParamsBuilder withJbossUsr(String jbossUsr) {
        this.jbossUsr = jbossUsr;
        return this;
    }

    public ParamsBuilder withJbossPwd(String jbossPwd) {
        this.jbossPwd = jbossPwd;
        return this;
    }

    public ParamsBuilder withJbossDir(String jbossDir) {
        this.jbossDir = jbossDir;
        return this;
    }

    /**
     * For this and the SIA and SIP paths, only null gets the OS default at build; an empty string
     * is kept.
     */
    public ParamsBuilder withScpiIni(String scpiIni) {
        this.scpiIni = scpiIni;
        return this;
    }
    
    public ParamsBuilder withSiaIni(String siaIni) {
        this.siaIni = siaIni;
        return this;
    }
    
    public ParamsBuilder withSipIni(String sipIni) {
        this.sipIni = sipIni;
        return this;
    }

    public ParamsBuilder withProxyUse(boolean proxyUse) {
        this.proxyUse = proxyUse;
        return this;
    }

    public ParamsBuilder withProxyIp(String proxyIp) {
        this.proxyIp = proxyIp;
        return this;
    }

    /**
     * No default applies to the proxy port, so if it is never set it stays 0.
     */
    public ParamsBuilder withProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
        return this;
    }

    public ParamsBuilder withProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
        return this;
    }

    public ParamsBuilder withProxyPasswd(String proxyPasswd) {
        this.proxyPasswd = proxyPasswd;
        return this;
    }

    public ParamsBuilder withVirtualHost(String virtualHost) {
        this.virtualHost = virtualHost;
        return this;
    }

    public ParamsBuilder withDownloadFilePath(String downloadFilePath) {
        this.downloadFilePath = downloadFilePath;
        return this;
    }

    public ParamsBuilder withJdkDir(String jdkDir) {
        this.jdkDir = jdkDir;
        return this;
    }

    /**
     * Leaving this unset or null yields STANDALONE.
     */
    public ParamsBuilder withJbossMode(Params.JBossMode jbossMode) {
        this.jbossMode = jbossMode;
        return this;
    }

    /**
     * Takes no argument and only switches debug on; the builder offers no way to turn it back off.
     */
    public ParamsBuilder withDebug() {
        this.debug = true;
        return this;
    }
}
