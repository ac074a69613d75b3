/* Stand-in for part of IBM Notes: an XML element of an IPC message. */
package com.ibm.workplace.notes.ipc.xml.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XMLElement {

	final String name;
	final LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
	final List<XMLElement> children = new ArrayList<XMLElement>();

	XMLElement(String name) {
		this.name = name;
	}

	public HashMap getAttrMap() {
		return attributes;
	}

	public List<XMLElement> getChildren() {
		return children;
	}

	@Override
	public String toString() {
		StringBuilder xml = new StringBuilder("<").append(name);
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			xml.append(' ').append(attribute.getKey()).append("=\"").append(attribute.getValue()
					.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"');
		}
		if (children.isEmpty()) {
			return xml.append("/>").toString();
		}
		xml.append('>');
		for (XMLElement child : children) {
			xml.append(child);
		}
		return xml.append("</").append(name).append('>').toString();
	}
}
