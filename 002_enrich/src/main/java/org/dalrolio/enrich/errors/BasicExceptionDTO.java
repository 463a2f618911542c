/*
 * Carries an exception's class name and message as an XML element named Exception with the
 * attributes class and message, and can rebuild an exception from them. marshall writes both
 * attributes through the getters, and getAttributes reads the same two back into the fields. No
 * child elements or character data are taken in. createException loads the named class and calls
 * its public constructor taking a single String, so only the type and message survive the round
 * trip; the cause and stack trace do not.
 */
package org.dalrolio.enrich.errors;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 *
 * DTO (Data Transfert Object) d'exception, avec création de l'exception 
 * originelle
 */
public class BasicExceptionDTO implements XmlMarshallable {

    /**
     * QName de l'élément XML
     */
    public final static QName QN = new QName("Exception");
    private String className;

    public BasicExceptionDTO() {
        
    }
    
    private String message;
    
    /**
     * Captures the runtime class name and the message, which may be null.
     */
    public BasicExceptionDTO(final Exception e) {
        className = e.getClass().getName();
        message = e.getMessage();
    }
    
    /**
     * The qname argument is ignored; the fields stay unset until getAttributes fills them.
     */
    public BasicExceptionDTO(final QName qname) {
        this();
        
    }
    
    public void addCharacterData(String string) throws SAXException {
    }

    @Override
    public void addChild(XmlMarshallable xmlMarshallable, QName qName) throws SAXException {
    }

    
    @Override
    public fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable getAttributes(XmlAttributes xa) throws SAXException {
        this.className = xa.getValue("class");
        this.message = xa.getValue("message");
        return this;
    }

    @Override
    public XmlMarshallable getChildToModify(String namespaceUri, String localName, String qName, Attributes atrbts) {
        return null;
    }

    @Override
    public void marshall(XmlOutputter xo) {
        xo.startTag(QN);
        xo.addAttribute("class", getClassName());
        xo.addAttribute("message", getMessage());
        xo.endTag(QN);
    }

    @Override
    public void validate() throws InvalidXmlDefinition {
    }

    @Override
    public QName getQName() {
        return QN;
    }

    @Override
    public BasicExceptionDTO clone() {
        // Builds a fresh instance rather than calling super.clone, copying both immutable strings.
        BasicExceptionDTO ret = new BasicExceptionDTO();
        ret.className = getClassName();
        ret.message = getMessage();
        return ret;
    }

    
    
    public String getClassName() {
        return className;
    }

    public String getMessage() {
        return message;
    }
    
    /**
     * Retourne l'instance de classe
     * Recréée le plus fidèlement possible
     * @return l'exception.
     */
    public Exception createException() throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        System.out.println("Recréation de " + getClassName());
        // Class.forName throws NullPointerException if no class name was ever set.
        Class classe = Class.forName(getClassName());
        Class[] ctorArgsClass = new Class[] {String.class};
        // Only a public constructor taking exactly one String matches: TotemException has one, but
        // UnexpectedException only takes a Throwable, so rebuilding it throws
        // NoSuchMethodException.
        Constructor ctor = classe.getConstructor(ctorArgsClass);
        // The cast throws ClassCastException if the named class is a Throwable that is not an
        // Exception.
        return  (Exception) ctor.newInstance(getMessage());
    }
    
}
