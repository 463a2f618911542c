/*
 * Carries an error code and message between client and server, with an optional chain of further
 * errors hanging off the cause field. Code NO_ERROR means success, and isEmpty reports success by
 * walking that chain. Errors are appended at the end of the chain with addError. The object is
 * written to XML by marshall and read back through getAttributes and addChild, so each nested
 * cause becomes a nested ServerError element.
 */
package org.dalrolio.enrich.server;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** An error passed between client and server. To be instantiated if some error occured on server side during some operation */
public class ServerError implements XmlMarshallable {
    public static final QName QN = new QName("ServerError");
    public static final int NO_ERROR = 0;
    private String message;
    /**
     * Starts at NO_ERROR, so an instance built without a code reads as a success.
     */
    private int code = NO_ERROR;
    /**
     * Head of a singly linked chain of further errors; null ends the chain.
     */
    private ServerError cause;

    public ServerError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public ServerError() {
        this.code = NO_ERROR;
    }

    /**
     * Ignores the name and starts with no error, like the no-argument constructor.
     */
    public ServerError(QName qn) {
        this();
    }

    /** returns true if there is no error */
    public boolean isEmpty() {
        // When a cause exists, only the last error in the chain decides the result: an error with
        // code 5 whose cause has code 0 reports empty.
        if (this.cause == null) {
            return this.code == NO_ERROR;
        } else {
            return this.cause.isEmpty();
        }
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Walks down the chain recursively and attaches err to the last link, so errors keep the order
     * in which they were added.
     */
    public void addError(ServerError err) {
        if (this.cause == null) {
            this.cause = err;
        } else {
            this.cause.addError(err);
        }
    }

    public ServerError getCause() {
        return cause;
    }

    @Override
    public void addCharacterData(String text) throws SAXException {

    }

    @Override
    public void addChild(XmlMarshallable childObject, QName qname) throws SAXException {
        if (qname.equals(QN)) {
            // Replaces any existing cause rather than appending, so each XML element holds at most
            // one nested error.
            this.cause = (ServerError) childObject;
        }
    }

    @Override
    public XmlMarshallable getAttributes(XmlAttributes attributes) throws SAXException {
        code = attributes.getIntValue("code");
        message = attributes.getValue("message");
        return this;
    }

    @Override
    public XmlMarshallable getChildToModify(String namespaceURI, String localName, String qName, Attributes attributes) {
        return null;
    }

    @Override
    public void marshall(XmlOutputter out) {
        out.startTag("ServerError");
        out.addAttribute("code", code);
        out.addAttribute("message", message);

        if (cause != null) {
            // Recursion nests each cause's element inside its parent's, before this one is closed.
            this.cause.marshall(out);
        }
        out.endTag("ServerError");
    }

    @Override
    public void validate() throws InvalidXmlDefinition {

    }

    @Override
    public QName getQName() {
        return QN;
    }

    @Override
    public ServerError clone() {
        ServerError o = new ServerError();
        o.code = code;
        o.message = message;
        if (cause != null) {
            // Copies the whole chain link by link, so changes to the copy's causes leave the
            // original alone.
            o.cause = cause.clone();
        }
        return o;
    }
}
