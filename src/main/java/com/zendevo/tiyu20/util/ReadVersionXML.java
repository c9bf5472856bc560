/*
 * Parses a version.xml file with the JDK DOM parser into a Version. The three single text fields
 * are read first, then every updateVer element with its update attribute. A missing file or any
 * exception while parsing gives null, so callers must treat null as "no recorded version".
 */
package com.zendevo.tiyu20.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/** Reads the version.xml that WriteVersionXML writes. */
public class ReadVersionXML {

    /** the version in the file, or null when there is no readable file */
    public Version ReadXML(String path) {
        File file = new File(path);
        // Checked before parsing so that an absent file returns null quietly, without a printed
        // stack trace.
        if (!file.exists()) {
            return null;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            Element root = doc.getDocumentElement();
            Version version = new Version();
            version.setCodeVer(text(root, "CodeVer"));
            version.setVersionNum(text(root, "VersionNum"));
            version.setOldcodeVer(text(root, "oldcodeVer"));
            List<UpdateVer> list = new ArrayList<UpdateVer>();
            NodeList nodes = root.getElementsByTagName("updateVer");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                UpdateVer u = new UpdateVer();
                u.setUpdateVerStr(e.getTextContent());
                // Only the exact text "true" counts; a missing attribute reads as "" and so as
                // false.
                u.setUpdate("true".equals(e.getAttribute("update")));
                list.add(u);
            }
            version.setUpdateVerList(list);
            return version;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String text(Element root, String name) {
        NodeList nodes = root.getElementsByTagName(name);
        // An absent element gives "" rather than null; with several matches anywhere below the
        // root, the first in document order wins.
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }
}
