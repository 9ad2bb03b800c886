/*
 * Points jboss-web.xml at the root context of one virtual host. configuraXml parses the file with
 * the reader from ConfiguraVirtualHostXmlApplication, sets context-root to "/" and virtual-host to
 * the constructor's name, and then writes the file back in place.
 */
package br.com.zalleto.instalador.business.instalar_modulo.control.virtual_host;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * jboss-web.xml: o modulo passa a responder na raiz, context-root "/", do virtual host informado.
 */
public class ConfiguraVirtualHostXmlJBossWeb implements ConfiguraVirtualHostXmlIntf {

	/**
	 * Fixed per instance, since scanZip builds a new configurator for each jboss-web.xml entry.
	 */
	private final String virtualHost;

	public ConfiguraVirtualHostXmlJBossWeb(String virtualHost) {
		this.virtualHost = virtualHost;
	}

	@Override
	public void configuraXml(File xmlfilepath) throws ParserConfigurationException, SAXException, IOException, TransformerException {
		Document doc = ConfiguraVirtualHostXmlApplication.ler(xmlfilepath);
		defineElemento(doc, "context-root", "/");
		defineElemento(doc, "virtual-host", virtualHost);
		ConfiguraVirtualHostXmlApplication.gravar(doc, xmlfilepath);
	}

	/**
	 * Altera o elemento filho da raiz, criando-o quando nao existe.
	 */
	private void defineElemento(Document doc, String nome, String valor) {
		// Searching from the root covers all descendants, so an existing element at any depth is
		// reused. Only the first match changes, and when there is none, a new element is appended
		// as the root's last child.
		NodeList elementos = doc.getDocumentElement().getElementsByTagName(nome);
		Element elemento;
		if (elementos.getLength() > 0) {
			elemento = (Element) elementos.item(0);
		} else {
			elemento = doc.createElement(nome);
			doc.getDocumentElement().appendChild(elemento);
		}
		elemento.setTextContent(valor);
	}
}
