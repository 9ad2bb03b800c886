package br.com.zalleto.instalador.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class Params {

    static Logger logger = Logger.getLogger(Params.class);

    public static enum JBossMode {

        STANDALONE,
        DOMAIN
    };
    private static final String IP_PATTERN =
            "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}"
            + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
    private static final String LOOP_BACK_NAME = "localhost";
    private static final String JBOSS_DEFAULT_DIR_UNIX = "/usr/share";
    private static final String JBOSS_DEFAULT_DIR_WINDOWS = "c:\\exemplo";
    private static final String LOOP_BACK_IP = "127.0.0.1";
    private static final int JBOSSCLI_DEFAULT_PORT = 9999;
    private static final String SCPI_DEFAULT_WINDOWS_INI = "C:\\Exemplo\\SCPI_8\\Scpi.ini";
    private static final String SCPI_DEFAULT_UNIX_INI = "/home/exemplo/scpi_8/scpi.ini";
    private static final String SIP_DEFAULT_WINDOWS_INI = "C:\\Exemplo\\SIP_7\\sipcon.ini";
    private static final String SIP_DEFAULT_UNIX_INI = "/home/exemplo/sip_7/sipcon.ini";
    private static final String SIA_DEFAULT_WINDOWS_INI = "C:\\Exemplo\\SIA7\\sia.ini";
    private static final String SIA_DEFAULT_UNIX_INI = "/home/exemplo/sia7/sia.ini";
    /**
     * Compiled once and shared by all validateIp calls; each call creates its own Matcher.
     */
    private static Pattern pattern = Pattern.compile(IP_PATTERN);
    private final String jbossIp;
    private final int jbossPort;
    private final String jbossDir;
    private final String scpiIni;
    private final String siaIni;
    private final String sipIni;
    private final boolean proxyUse;
    private final String proxyIp;
    private final int proxyPort;
    private final String proxyUser;
    private final String proxyPasswd;
    private final String virtualHost;
    private final String downloadFilePath;
    private final String jdkDir;
    private final JBossMode jbossMode;
    private final boolean debug;
    private final boolean removeOldDeploys;

    // Methods
    private static boolean validateIp(final String ip) {

        Matcher matcher = Params.pattern.matcher(ip);
        return matcher.matches();

    }

    public static String getDefaultLoopBackIp() {
        return Params.LOOP_BACK_IP;
    }

    public static int getDefaultJBossPort() {
        return Params.JBOSSCLI_DEFAULT_PORT;
    }

    /**
     * SystemUtils.IS_OS_WINDOWS is fixed when that class loads, and any other OS, macOS included,
     * gets the Unix path.
     */
    public static String getDefaultJBossDir() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return Params.JBOSS_DEFAULT_DIR_WINDOWS;
        } else {
            return Params.JBOSS_DEFAULT_DIR_UNIX;
        }
    }

    public static String getDefaultScpiIni() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return Params.SCPI_DEFAULT_WINDOWS_INI;
        } else {
            return Params.SCPI_DEFAULT_UNIX_INI;
        }
    }


    public static String getDefaultSiaIni() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return Params.SIA_DEFAULT_WINDOWS_INI;
        } else {
            return Params.SIA_DEFAULT_UNIX_INI;
        }
    }

    public static String getDefaultSipIni() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return Params.SIP_DEFAULT_WINDOWS_INI;
        } else {
            return Params.SIP_DEFAULT_UNIX_INI;
        }
    }

    /**
     * Delegates with removeOldDeploys set to false.
     */
    public Params(String jbossIp, int jbossPort, String jbossUsr,
                  String jbossPwd, String jbossDir, String scpiIni, String siaIni, String sipIni,
                  boolean proxyUse, String proxyIp, int proxyPort, String proxyUser,
                  String proxyPasswd, String virtualHost, String downloadFilePath,
                  String jdkDir, JBossMode jbossMode, boolean debug) {
        this(jbossIp, jbossPort, jbossUsr, jbossPwd, jbossDir, scpiIni, siaIni, sipIni, proxyUse,
                proxyIp, proxyPort, proxyUser, proxyPasswd, virtualHost, downloadFilePath, jdkDir,
                jbossMode, debug, false);
    }

    public Params(String jbossIp, int jbossPort, String jbossUsr,
                  String jbossPwd, String jbossDir, String scpiIni, String siaIni, String sipIni,
                  boolean proxyUse, String proxyIp, int proxyPort, String proxyUser,
                  String proxyPasswd, String virtualHost, String downloadFilePath,
                  String jdkDir, JBossMode jbossMode, boolean debug, boolean removeOldDeploys) {

        // Only "localhost", in any letter case, is mapped to loopback. Any other host name fails
        // the IP check and raises IllegalArgumentException.
        if ((Params.LOOP_BACK_NAME.equalsIgnoreCase(jbossIp))
                || (StringUtils.isEmpty(jbossIp))) {
            this.jbossIp = Params.LOOP_BACK_IP;
        } else if (Params.validateIp(jbossIp)) {
            this.jbossIp = jbossIp;
        } else {
            throw new IllegalArgumentException("IP do Servidor JBoss Inválido");
        }

        // Only zero is replaced; negative or out-of-range ports are kept as given.
        if (jbossPort == 0) {
            this.jbossPort = Params.JBOSSCLI_DEFAULT_PORT;
        } else {
            this.jbossPort = jbossPort;
        }

        // Both null and empty select the default here, unlike the ini paths below, where only null
        // does. The result matches getDefaultJBossDir.
        if (StringUtils.isEmpty(jbossDir)) {
            if (SystemUtils.IS_OS_WINDOWS) {
                this.jbossDir = Params.JBOSS_DEFAULT_DIR_WINDOWS;
            } else {
                this.jbossDir = Params.JBOSS_DEFAULT_DIR_UNIX;
            }
        } else {
            this.jbossDir = jbossDir;
        }
        // An empty string is kept as the path, since only null triggers the default.
        if (scpiIni == null) {
            this.scpiIni = getDefaultScpiIni();
        } else {
            this.scpiIni = scpiIni;
        }

        if (siaIni == null) {            
            this.siaIni = getDefaultSiaIni();
        } else {
            this.siaIni = siaIni;
        }
        
        if (sipIni == null) {
            this.sipIni = getDefaultSipIni();
        } else {
            this.sipIni = sipIni;
        }

        // The proxy settings, virtual host, download path and JDK directory are stored unchecked
        // and may stay null. A proxyPort of 0 is not defaulted.
        this.proxyUse = proxyUse;
        this.proxyIp = proxyIp;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPasswd = proxyPasswd;
        this.virtualHost = virtualHost;
        this.downloadFilePath = downloadFilePath;
        this.jdkDir = jdkDir;

        // Null falls back to STANDALONE, so getJbossMode never returns null.
        if (jbossMode == null) {
            this.jbossMode = JBossMode.STANDALONE;
        } else {
            this.jbossMode = jbossMode;
        }
        this.debug = debug;
        this.removeOldDeploys = removeOldDeploys;
    }

    /**
     * Yields the loopback IP, port 9999, the OS-specific directory and ini defaults, STANDALONE
     * mode, no proxy, and debug and removeOldDeploys off.
     */
    public Params() {
        this(null, 0, null, null, null, null, null, null, false,
                null, 0, null, null, null, null, null, null, false);
    }

    public static String getLoopBackName() {
        return LOOP_BACK_NAME;
    }

    public static String getLoopBackIp() {
        return LOOP_BACK_IP;
    }

    public String getJbossIp() {
        return jbossIp;
    }

    public int getJbossPort() {
        return jbossPort;
    }

    public String getJbossDir() {
        return jbossDir;
    }

    public String getScpiIni() {
        return scpiIni;
    }

    public String getSiaIni() {
        return siaIni;
    }
    
    public String getSipIni() {
        return sipIni;
    }

    public String getProxyIp() {
        return proxyIp;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPasswd() {
        return proxyPasswd;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public boolean isProxyUse() {
        return proxyUse;
    }

    public String getVirtualHost() {
        return virtualHost;
    }

    public String getDownloadFilePath() {
        return downloadFilePath;
    }

    public String getJdkDir() {
        return jdkDir;
    }

    public JBossMode getJbossMode() {
        return jbossMode;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isRemoveOldDeploys() {
        return removeOldDeploys;
    }
}
