/* Stand-in for part of IBM Notes: parses an IPC message with the JDK's XML parser. */
package com.ibm.workplace.notes.ipc.xml.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XMLTextBuilder {

	private final XMLText root;

	public XMLTextBuilder(String xml, Object context, boolean validate) throws Exception {
		root = convert(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement());
	}

	private static XMLText convert(Element element) {
		XMLText text = new XMLText(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			text.addAttr(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				text.children.add(convert((Element) child));
			}
		}
		return text;
	}

	/** The root element. */
	public XMLText getXMLText() {
		return root;
	}
}
