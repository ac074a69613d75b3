/* Stand-in for part of IBM Notes: an XML element built for an IPC message. */
package com.ibm.workplace.notes.ipc.xml.util;

public class XMLText extends XMLElement {

	public XMLText(String name) {
		super(name);
	}

	public XMLText addChild(String name) {
		XMLText child = new XMLText(name);
		children.add(child);
		return child;
	}

	public XMLText addAttr(String name, String value) {
		attributes.put(name, value);
		return this;
	}
}
