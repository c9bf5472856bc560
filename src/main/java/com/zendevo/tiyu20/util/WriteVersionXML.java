/*
 * Serialises a Version into an indented UTF-8 XML file in the layout ReadVersionXML reads back.
 * The three text fields come first, then one updateVer element per list entry inside an updateVers
 * wrapper. Any failure while building or writing is printed and swallowed, so callers get no
 * signal that the file was not written.
 */
package com.zendevo.tiyu20.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Writes version.xml:
 * &lt;version&gt;&lt;CodeVer/&gt;&lt;VersionNum/&gt;&lt;oldcodeVer/&gt;&lt;updateVers&gt;&lt;updateVer update="true"&gt;code version&lt;/updateVer&gt;...&lt;/updateVers&gt;&lt;/version&gt;
 */
public class WriteVersionXML {

    public static void WriterXML(String filename, Version v) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("version");
            doc.appendChild(root);
            text(doc, root, "CodeVer", v.getCodeVer());
            text(doc, root, "VersionNum", v.getVersionNum());
            text(doc, root, "oldcodeVer", v.getOldcodeVer());
            Element list = doc.createElement("updateVers");
            root.appendChild(list);
            // A null list still writes an empty updateVers element, which reads back as an empty
            // list rather than null.
            if (v.getUpdateVerList() != null) {
                for (UpdateVer u : v.getUpdateVerList()) {
                    Element e = doc.createElement("updateVer");
                    // String.valueOf writes "true" or "false", matching the reader's exact check
                    // for "true".
                    e.setAttribute("update", String.valueOf(u.isUpdate()));
                    e.setTextContent(u.getUpdateVerStr());
                    list.appendChild(e);
                }
            }
            // A default Transformer copies the DOM unchanged; only the encoding and indentation
            // properties are set.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(new File(filename)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void text(Document doc, Element root, String name, String value) {
        Element e = doc.createElement(name);
        // Null fields are written as empty text, so after a round trip they come back as "" rather
        // than null.
        e.setTextContent(value == null ? "" : value);
        root.appendChild(e);
    }
}
