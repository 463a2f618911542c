/*
 * Stand-in written for this project for the fr.gouv.finances.cp.utils.xml.marshal library
 * (which no package registry serves). Only the members the project uses are provided.
 */
package fr.gouv.finances.cp.utils.xml.marshal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Writes XML straight through to a Writer. Methods throw no checked exception: an IOException is
 * rethrown as UncheckedIOException. The Writer is flushed when the root element ends and is
 * never closed.
 */
public class XmlOutputter {

    static final String DATE_FORMAT = "yyyy-MM-dd";
    static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /** An open element: its written name and the namespace bindings in scope inside it. */
    private static final class Element {
        final String name;
        /** prefix ("" for the default namespace) to namespace URI. */
        final Map<String, String> bindings;

        Element(String name, Map<String, String> bindings) {
            this.name = name;
            this.bindings = bindings;
        }
    }

    private final Writer out;
    private final CharsetEncoder encoder;
    private final Deque<Element> stack = new ArrayDeque<>();
    /** True while the last start tag is still open for attributes. */
    private boolean startTagOpen;

    /**
     * Writes the XML declaration naming {@code encodingName}. Characters that this charset cannot
     * encode are written as character references.
     */
    public XmlOutputter(Writer w, String encodingName) {
        this.out = w;
        this.encoder = Charset.forName(encodingName).newEncoder();
        write("<?xml version=\"1.0\" encoding=\"" + encodingName + "\"?>\n");
    }

    public void startTag(QName qn) {
        startTag(qn.getPrefix(), qn.getNamespaceURI(), qn.getLocalPart());
    }

    /** Starts an element without namespace. */
    public void startTag(String localName) {
        startTag("", "", localName);
    }

    private void startTag(String prefix, String uri, String localName) {
        closeStartTag();
        Map<String, String> scope = stack.isEmpty()
                ? Collections.<String, String>emptyMap() : stack.peek().bindings;
        String name;
        String declare = null; // prefix to declare, "" for the default namespace
        if (uri.isEmpty()) {
            name = localName;
            String def = scope.get("");
            if (def != null && !def.isEmpty()) {
                declare = "";
            }
        } else if (prefix.isEmpty()) {
            name = localName;
            if (!uri.equals(scope.get(""))) {
                declare = "";
            }
        } else {
            name = prefix + ":" + localName;
            if (!uri.equals(scope.get(prefix))) {
                declare = prefix;
            }
        }
        if (declare != null) {
            scope = new HashMap<>(scope);
            scope.put(declare, uri);
        }
        write("<" + name);
        stack.push(new Element(name, scope));
        startTagOpen = true;
        if (declare != null) {
            writeAttribute(declare.isEmpty() ? "xmlns" : "xmlns:" + declare, uri);
        }
    }

    public void endTag(QName qn) {
        endTag();
    }

    public void endTag(String localName) {
        endTag();
    }

    private void endTag() {
        if (stack.isEmpty()) {
            throw new IllegalStateException("No open element to end");
        }
        Element e = stack.pop();
        if (startTagOpen) {
            write("/>");
            startTagOpen = false;
        } else {
            write("</" + e.name + ">");
        }
        if (stack.isEmpty()) {
            try {
                out.flush();
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }

    /** Writes nothing when {@code value} is null. */
    public void addAttribute(String name, String value) {
        checkStartTagOpen();
        if (value != null) {
            writeAttribute(name, value);
        }
    }

    public void addAttribute(String name, int value) {
        checkStartTagOpen();
        writeAttribute(name, Integer.toString(value));
    }

    public void addAttribute(String name, boolean value) {
        checkStartTagOpen();
        writeAttribute(name, value ? "true" : "false");
    }

    /** Writes the date as yyyy-MM-dd; nothing when {@code value} is null. */
    public void addAttribute(String name, Date value) {
        checkStartTagOpen();
        if (value != null) {
            writeAttribute(name, new SimpleDateFormat(DATE_FORMAT).format(value));
        }
    }

    /** Writes the date as yyyy-MM-dd'T'HH:mm:ss; nothing when {@code value} is null. */
    public void addDateTimeAttribute(String name, Date value) {
        checkStartTagOpen();
        if (value != null) {
            writeAttribute(name, new SimpleDateFormat(DATE_TIME_FORMAT).format(value));
        }
    }

    /** Writes escaped text; nothing when {@code text} is null or empty. */
    public void addCharacterData(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        closeStartTag();
        StringBuilder sb = new StringBuilder();
        escape(sb, text, false);
        write(sb.toString());
    }

    /** Writes a CDATA section; nothing when {@code text} is null or empty. */
    public void addCData(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        closeStartTag();
        StringBuilder kept = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                kept.append(c);
            }
        }
        String body = kept.toString().replace("]]>", "]]]]><![CDATA[>");
        StringBuilder sb = new StringBuilder("<![CDATA[");
        for (int i = 0; i < body.length();) {
            int cp = body.codePointAt(i);
            i += Character.charCount(cp);
            if (canEncode(cp)) {
                sb.appendCodePoint(cp);
            } else {
                sb.append("]]>&#").append(cp).append(";<![CDATA[");
            }
        }
        sb.append("]]>");
        write(sb.toString());
    }

    private void checkStartTagOpen() {
        if (!startTagOpen) {
            throw new IllegalStateException("No start tag open for an attribute");
        }
    }

    private void writeAttribute(String name, String value) {
        StringBuilder sb = new StringBuilder(" ").append(name).append("=\"");
        escape(sb, value, true);
        sb.append('"');
        write(sb.toString());
    }

    private void closeStartTag() {
        if (startTagOpen) {
            write(">");
            startTagOpen = false;
        }
    }

    private void escape(StringBuilder sb, String s, boolean attribute) {
        for (int i = 0; i < s.length();) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            switch (cp) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append(attribute ? "&quot;" : "\"");
                    break;
                case '\r':
                    sb.append("&#13;");
                    break;
                case '\n':
                    sb.append(attribute ? "&#10;" : "\n");
                    break;
                case '\t':
                    sb.append(attribute ? "&#9;" : "\t");
                    break;
                default:
                    if (cp < 0x20) {
                        break; // not representable in XML 1.0
                    }
                    if (canEncode(cp)) {
                        sb.appendCodePoint(cp);
                    } else {
                        sb.append("&#").append(cp).append(';');
                    }
            }
        }
    }

    private boolean canEncode(int cp) {
        return Character.isBmpCodePoint(cp)
                ? encoder.canEncode((char) cp)
                : encoder.canEncode(new String(Character.toChars(cp)));
    }

    private void write(String s) {
        try {
            out.write(s);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
