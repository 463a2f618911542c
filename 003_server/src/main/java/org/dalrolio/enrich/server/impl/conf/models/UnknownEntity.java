package org.dalrolio.enrich.server.impl.conf.models;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Une classe d'entité particulière qui sert à ne pas bloquer la lecture du fichier
 * de flux lorsqu'on rencontre un type encore inconnu.
 *
 */
public class UnknownEntity implements XmlMarshallable{
    
    /**
     * QName nul : cette entité n'a pas de balise propre
     */
    public static QName QN = null;

    /**
     * The QName from the parser is not kept; getQName returns the static QN, which is null.
     */
    public UnknownEntity(QName qn) {
    }

    @Override
    public void addCharacterData(String text) throws SAXException {
    }

    /**
     * Children and text are dropped, so nothing under an unknown element is kept.
     */
    @Override
    public void addChild(XmlMarshallable child, QName qname) throws SAXException {
    }

    @Override
    public XmlMarshallable getAttributes(XmlAttributes attributes) throws SAXException {
        return this;
    }

    @Override
    public XmlMarshallable getChildToModify(String namespaceUri, String localName, String qualifiedName, Attributes atts) {
        return null;
    }

    /**
     * Writes nothing, so marshalling a parent leaves the unknown element out of the output.
     */
    @Override
    public void marshall(XmlOutputter out) {
    }

    @Override
    public void validate() throws InvalidXmlDefinition {
    }

    @Override
    public QName getQName() {
        return QN;
    }

    @Override
    public NormesModel clone() {
        return null;
    }
    /**
     * retourne une représentation vide
     * @return une chaîne vide
     */
    @Override
    public String toString(){
        // Empty, so a parent's toString shows nothing for this element.
        return "";
    }
    
}
