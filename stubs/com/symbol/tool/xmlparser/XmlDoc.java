/*
 * Stand-in for the maker's XML library, which no registry serves: an MX XML document parsed with
 * the platform's DOM parser. A text that does not parse gives a document with no elements.
 */
package com.symbol.tool.xmlparser;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class XmlDoc {
    final Document document;

    public XmlDoc(String text) {
        document = parse(text);
    }

    XmlDoc(Document document) {
        this.document = document;
    }

    static Document parse(String text) {
        DocumentBuilder builder;
        try {
            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        try {
            return builder.parse(new InputSource(new StringReader(text)));
        } catch (Exception e) {
            return builder.newDocument();
        }
    }

    @Override
    public String toString() {
        if (document.getDocumentElement() == null) {
            return "";
        }
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
