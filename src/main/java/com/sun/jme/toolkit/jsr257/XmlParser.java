package com.sun.jme.toolkit.jsr257;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * The XML description of an NFC tag, read whole.
 */
public class XmlParser {
    private final Element root;

    /**
     * @throws IOException when the stream holds no XML document
     */
    public XmlParser(InputStream in) throws IOException {
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Not an XML document: " + e.getMessage(), e);
        } finally {
            in.close();
        }
    }

    public Element getRoot() {
        return root;
    }
}
