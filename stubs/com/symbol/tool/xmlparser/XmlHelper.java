/*
 * Stand-in for the maker's XML library, which no registry serves: reads MX requests and writes MX
 * answers (wap-provisioningdoc, characteristic, parm, parm-query, parm-error, characteristic-error).
 */
package com.symbol.tool.xmlparser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

public class XmlHelper {
    private static final String CHARACTERISTIC = "characteristic";
    private static final String CHARACTERISTIC_ERROR = "characteristic-error";

    private static List<Element> elements(NodeList nodes, String tag, String type) {
        List<Element> found = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && node.getNodeName().equals(tag)
                    && (type == null || type.equals(((Element) node).getAttribute("type")))) {
                found.add((Element) node);
            }
        }
        return found;
    }

    private static Element characteristic(XmlDoc doc, String type) {
        List<Element> found = elements(doc.document.getElementsByTagName(CHARACTERISTIC), CHARACTERISTIC, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The given attribute of each child entry named tag of the characteristic, or null without one. */
    private static String[] entries(XmlDoc doc, String type, String tag, String attribute) {
        Element characteristic = characteristic(doc, type);
        if (characteristic == null) {
            return null;
        }
        List<Element> found = elements(characteristic.getChildNodes(), tag, null);
        String[] values = new String[found.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = found.get(i).getAttribute(attribute);
        }
        return values;
    }

    public static String getDSDVersion(XmlDoc doc, String type) {
        Element characteristic = characteristic(doc, type);
        return characteristic == null || !characteristic.hasAttribute("version")
                ? null : characteristic.getAttribute("version");
    }

    public static XmlDoc addOrChangeDSDVersion(XmlDoc doc, String type, String version) {
        for (String tag : new String[] {CHARACTERISTIC, CHARACTERISTIC_ERROR}) {
            for (Element element : elements(doc.document.getElementsByTagName(tag), tag, type)) {
                element.setAttribute("version", version);
            }
        }
        return doc;
    }

    public static String[] getParmQueryTypes(XmlDoc doc, String type) {
        String[] names = entries(doc, type, "parm-query", "name");
        return names == null ? new String[0] : names;
    }

    public static String[] getParmNamesByCharacteristic(XmlDoc doc, String type) {
        return entries(doc, type, "parm", "name");
    }

    public static String[] getParmValueByCharacteristic(XmlDoc doc, String type) {
        return entries(doc, type, "parm", "value");
    }

    /**
     * The answer: a characteristic of the type holding a parm per entry, or a parm-error with its
     * description where errors[i] is set; with an error, a characteristic-error carrying it.
     */
    public static XmlDoc genReturnXMLDoc(XmlDoc request, String type, String error, String[] names,
                                         String[] values, String[] errors) {
        Document document = XmlDoc.parse("<wap-provisioningdoc/>");
        Element characteristic = document.createElement(error == null ? CHARACTERISTIC : CHARACTERISTIC_ERROR);
        characteristic.setAttribute("type", type);
        if (error != null) {
            characteristic.setAttribute("desc", error);
        }
        for (int i = 0; i < names.length; i++) {
            Element parm = document.createElement(errors[i] == null ? "parm" : "parm-error");
            parm.setAttribute("name", names[i]);
            if (values[i] != null) {
                parm.setAttribute("value", values[i]);
            }
            if (errors[i] != null) {
                parm.setAttribute("desc", errors[i]);
            }
            characteristic.appendChild(parm);
        }
        document.getDocumentElement().appendChild(characteristic);
        return new XmlDoc(document);
    }

    public static String genReturnXMLString(XmlDoc request, String type, String error, String[] names,
                                            String[] values, String[] errors) {
        return genReturnXMLDoc(request, type, error, names, values, errors).toString();
    }

    public static String createCharErrorString(XmlDoc request, String type, String desc) {
        return genReturnXMLString(request, type, desc, new String[0], new String[0], new String[0]);
    }
}
