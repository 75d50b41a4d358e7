/*
 * Parses HTML text with jsoup, converts it to a W3C DOM document and returns that document's root
 * element; null input is parsed as an empty page.
 */
package com.minonix.iportal.xml;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.w3c.dom.Element;

/**
 * Reads an HTML text into a DOM tree, e.g. to show a message written as HTML as plain text
 * (getTextContent() of the result).
 */
public class Dom {

    /** The root element of the parsed page. */
    public Element domParser(String html) {
        return W3CDom.convert(Jsoup.parse(html == null ? "" : html)).getDocumentElement();
    }
}
