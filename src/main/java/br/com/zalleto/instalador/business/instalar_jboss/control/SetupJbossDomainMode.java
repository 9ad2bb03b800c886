/*
 * Switches a JBoss installation's service scripts to domain mode: the domain-mode scripts take the
 * default names and the standalone ones move aside under a "-standalone" suffix. setup builds the
 * bin path from the configured JBoss directory and the given subdirectory name, then renames three
 * pairs of files: service.bat, init.d/jboss-as and init.d/jboss-as.sh. In each pair the standalone
 * script is renamed first, so the domain script can take the freed name.
 */
package br.com.zalleto.instalador.business.instalar_jboss.control;

import br.com.zalleto.instalador.model.Params;

import java.io.File;

import org.apache.log4j.Logger;

public class SetupJbossDomainMode {

	Logger logger = Logger.getLogger(SetupJbossDomainMode.class);

	private final Params params;
	private final String jbossDirName;

	public SetupJbossDomainMode(Params params, String jbossDirName) {
		this.params = params;
		this.jbossDirName = jbossDirName;
	}

	public void setup() {
		logger.info("Configurando JBoss para modo domínio");
		// The path ends with a separator so the helpers append file names directly; e.g. jbossDir
		// "/opt" and jbossDirName "jboss" give "/opt/jboss/bin/".
		String bindir
			= params.getJbossDir()
			+ File.separator
			+ jbossDirName
			+ File.separator
			+ "bin"
			+ File.separator;

		// Order matters: moving service.bat away first frees its name for service-domain.bat. A
		// missing source file makes renameTo return false and that step has no effect.
		renameServiceBatToServiceStandaloneBat(bindir);
		renameServiceDomainBatToServiceBat(bindir);

		renameServiceInitdToServiceStandaloneInitd(bindir);
		renameServiceDomainInitdToServiceInitd(bindir);

		renameServiceShInitdToServiceStandaloneShInitd(bindir);
		renameServiceDomainShInitdToServiceShInitd(bindir);
		logger.info("JBoss Configurando para modo domínio com sucesso");
	}

	private void renameServiceDomainShInitdToServiceShInitd(String bindir) {
		File f = new File(bindir
			+ "init.d"
			+ File.separator
			+ "jboss-as-domain.sh");
		f.renameTo(new File(bindir
			+ "init.d"
			+ File.separator
			+ "jboss-as.sh"));
	}

	private void renameServiceShInitdToServiceStandaloneShInitd(String bindir) {
		File f = new File(bindir
			+ "init.d"
			+ File.separator
			+ "jboss-as.sh");
		f.renameTo(new File(bindir
			+ "init.d"
			+ File.separator
			+ "jboss-as-standalone.sh"));
	}

	private void renameServiceBatToServiceStandaloneBat(String bindir) {
		File f = new File(bindir
			+ "service.bat");
		f.renameTo(new File(bindir
			+ "service-standalone.bat"));
	}

	private void renameServiceDomainBatToServiceBat(String bindir) {
		File f = new File(bindir
			+ "service-domain.bat");
		f.renameTo(new File(bindir
			+ "service.bat"));
	}

	private void renameServiceDomainInitdToServiceInitd(String bindir) {
		File f = new File(bindir
			+ "init.d"
			+ File.separator
			+ "jboss-as-domain");
		f.renameTo(new File(bindir
			+ "init.d"
			+ File.separator
			+ "jboss-as"));
	}

	private void renameServiceInitdToServiceStandaloneInitd(String bindir) {
		File f = new File(bindir
			+ "init.d"
			+ File.separator
			+ "jboss-as");
		f.renameTo(new File(bindir
			+ "init.d"
			+ File.separator
			+ "jboss-as-standalone"));
	}
}
