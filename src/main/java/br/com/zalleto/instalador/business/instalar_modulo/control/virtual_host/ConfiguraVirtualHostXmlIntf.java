/*
 * Contract for editing one XML descriptor in place; ConfiguraVirtualHost passes it a temporary
 * copy and writes the changed file back into the archive.
 */
package br.com.zalleto.instalador.business.instalar_modulo.control.virtual_host;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public interface ConfiguraVirtualHostXmlIntf {
	void configuraXml(File xmlfilepath) throws ParserConfigurationException, SAXException, IOException, TransformerException;
}
