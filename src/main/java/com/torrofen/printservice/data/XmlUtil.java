package com.torrofen.printservice.data;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlUtil {

	public static Document getDocument(InputStream in) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
	}

	public static Element appendElement(Element parent, String name) {
		Element e = parent.getOwnerDocument().createElement(name);
		parent.appendChild(e);
		return e;
	}

	/** A null text leaves the element empty, and getFirstNodeValue reads it back as null. */
	public static Element appendElement(Element parent, String name, String text) {
		Element e = appendElement(parent, name);
		if (text != null) {
			e.appendChild(parent.getOwnerDocument().createTextNode(text));
		}
		return e;
	}

	/** First child element of parent with the given name; null when parent is null or has none. */
	public static Element getFirstElement(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}

	public static String getFirstNodeValue(Element parent, String name) {
		Element e = getFirstElement(parent, name);
		if (e == null || e.getFirstChild() == null) {
			return null;
		}
		return e.getTextContent();
	}

}
