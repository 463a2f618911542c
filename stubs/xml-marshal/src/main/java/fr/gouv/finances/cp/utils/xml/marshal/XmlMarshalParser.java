/*
 * Stand-in written for this project for the fr.gouv.finances.cp.utils.xml.marshal library
 * (which no package registry serves). Only the members the project uses are provided.
 */
package fr.gouv.finances.cp.utils.xml.marshal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a tree of XmlMarshallable objects from an XML file. Each element name is looked up with
 * {@code mapping.get(qname)}; the class found is created through its public (QName) constructor.
 * Unmapped elements below the root are skipped with their whole subtree.
 */
@SuppressWarnings("rawtypes")
public class XmlMarshalParser {

    private final Map<QName, Class> mapping;
    private final SAXParser parser;
    private XmlMarshallable result;

    /**
     * @param mapping element name to XmlMarshallable class
     * @param namespaceAware whether the SAX parser is namespace-aware; the factory's own setting
     *        is left unchanged
     * @param factory the factory the SAX parser is created from
     */
    public XmlMarshalParser(Map<QName, Class> mapping, boolean namespaceAware, SAXParserFactory factory)
            throws SAXException, ParserConfigurationException {
        this.mapping = mapping;
        synchronized (factory) {
            boolean previous = factory.isNamespaceAware();
            factory.setNamespaceAware(namespaceAware);
            try {
                this.parser = factory.newSAXParser();
            } finally {
                factory.setNamespaceAware(previous);
            }
        }
    }

    /** Same as the three-argument constructor with a namespace-aware parser. */
    public XmlMarshalParser(Map<QName, Class> mapping, SAXParserFactory factory)
            throws SAXException, ParserConfigurationException {
        this(mapping, true, factory);
    }

    /** Parses the file; the object built for its root is then given by getMarshallable(). */
    public void parse(File f) throws SAXException, IOException {
        result = null;
        parser.parse(f, new Handler());
    }

    /** Same as parse(File), for XML read from a stream (e.g. an HTTP body). */
    public void parse(InputStream in) throws SAXException, IOException {
        result = null;
        parser.parse(in, new Handler());
    }

    /** @return the object built for the root element of the last parse, or null */
    public XmlMarshallable getMarshallable() {
        return result;
    }

    /** One open element. obj is null for a skipped element. */
    private static final class Frame {
        final XmlMarshallable obj;
        final QName qn;
        final boolean existing;
        final StringBuilder text = new StringBuilder();

        Frame(XmlMarshallable obj, QName qn, boolean existing) {
            this.obj = obj;
            this.qn = qn;
            this.existing = existing;
        }
    }

    private final class Handler extends DefaultHandler {

        private final Deque<Frame> stack = new ArrayDeque<>();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts)
                throws SAXException {
            Frame parent = stack.peek();
            if (parent != null) {
                passText(parent);
            }
            QName qn = (localName == null || localName.isEmpty())
                    ? new QName(qName) : new QName(uri == null ? "" : uri, localName);
            if (parent != null && parent.obj == null) {
                stack.push(new Frame(null, qn, false));
                return;
            }
            XmlMarshallable obj = null;
            boolean existing = false;
            if (parent != null) {
                obj = parent.obj.getChildToModify(uri, localName, qName, atts);
                existing = obj != null;
            }
            if (obj == null) {
                Class c = mapping.get(qn);
                if (c == null) {
                    if (parent == null) {
                        throw new SAXException("unmapped root: " + qn);
                    }
                    stack.push(new Frame(null, qn, false));
                    return;
                }
                obj = create(c, qn);
            }
            obj = obj.getAttributes(new XmlAttributes(atts));
            stack.push(new Frame(obj, qn, existing));
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            Frame f = stack.peek();
            if (f != null && f.obj != null) {
                f.text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            Frame f = stack.pop();
            if (f.obj == null) {
                return;
            }
            passText(f);
            Frame parent = stack.peek();
            if (parent == null) {
                result = f.obj;
            } else if (!f.existing) {
                parent.obj.addChild(f.obj, f.qn);
            }
        }

        /** Hands buffered text to the frame's object unless it is whitespace only. */
        private void passText(Frame f) throws SAXException {
            if (f.obj == null || f.text.length() == 0) {
                return;
            }
            String text = f.text.toString();
            f.text.setLength(0);
            if (!text.trim().isEmpty()) {
                f.obj.addCharacterData(text);
            }
        }

        private XmlMarshallable create(Class c, QName qn) throws SAXException {
            try {
                return (XmlMarshallable) c.getConstructor(QName.class).newInstance(qn);
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new SAXException("Cannot create " + c.getName() + " for " + qn, e);
            }
        }
    }
}
