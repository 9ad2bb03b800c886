/*
 * Sets every context-root element in application.xml to "/", in place. configuraXml parses the
 * file with a default DOM builder, rewrites each match and writes the document back over the same
 * file. The package-level ler and gravar are shared with the jboss-web.xml configurator.
 */
package br.com.zalleto.instalador.business.instalar_modulo.control.virtual_host;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * application.xml: todo modulo web passa a responder na raiz, context-root "/".
 */
public class ConfiguraVirtualHostXmlApplication implements ConfiguraVirtualHostXmlIntf {

	@Override
	public void configuraXml(File xmlfilepath) throws ParserConfigurationException, SAXException, IOException, TransformerException {
		Document doc = ler(xmlfilepath);
		// Matching by tag name covers the whole tree, so a context-root at any depth changes. With
		// no match the content stays the same, but the file is still rewritten.
		NodeList contextos = doc.getElementsByTagName("context-root");
		for (int i = 0; i < contextos.getLength(); i++) {
			contextos.item(i).setTextContent("/");
		}
		gravar(doc, xmlfilepath);
	}

	static Document ler(File xml) throws ParserConfigurationException, SAXException, IOException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
	}

	static void gravar(Document doc, File xml) throws TransformerException {
		// A transformer with no stylesheet copies the DOM as it is into the file.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
	}
}
