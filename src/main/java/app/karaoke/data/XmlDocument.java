package app.karaoke.data;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlDocument {
    public String xml;

    public DocumentBuilderFactory factory;
    public DocumentBuilder builder;
    public Document document;
    public InputStream stream;
    public Element root;

    /**
     * Any parse or encoding failure is swallowed and leaves root null; the getters then return
     * "" or 0.
     */
    public XmlDocument(String text) {
        xml = text;
        try {
            factory = DocumentBuilderFactory.newInstance();
            builder = factory.newDocumentBuilder();
            stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            document = builder.parse(stream);
            root = document.getDocumentElement();
        }
        catch (Exception e) {
            // 파싱 실패 시 root 는 null 로 남는다
        }
    }

    /**
     * index is zero-based over all matching descendants in document order; out of range also
     * returns "".
     */
    public String getTagValue(String tag, int index) {
        if (root == null) {
            return "";
        }
        NodeList nodes = root.getElementsByTagName(tag);
        if (nodes != null && nodes.getLength() > index) {
            org.w3c.dom.Node first = nodes.item(index).getFirstChild();
            return first == null ? "" : first.getNodeValue();
        }
        return "";
    }

    public int getTagCount(String tag) {
        if (root == null) {
            return 0;
        }
        NodeList nodes = root.getElementsByTagName(tag);
        if (nodes == null) return 0;
        return nodes.getLength();
    }
}
