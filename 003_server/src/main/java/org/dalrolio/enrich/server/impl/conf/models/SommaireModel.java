/*
 * Holds the lines of an enrichment Sommaire. While parsing, each child element is appended to the
 * list through addChild, and marshall writes the Sommaire tag around each line's own output, in
 * list order. The list can be read and replaced directly, and clone returns this same instance, so
 * every holder shares one state.
 */
package org.dalrolio.enrich.server.impl.conf.models;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import java.util.ArrayList;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * cette objet modélise le sommaire d'enrichissement
 * 
 *
 */
public class SommaireModel implements XmlMarshallable {

    /**
     * le QName de la balise Sommaire
     */
    public static final QName QN = new QName("odm:enrichissement", "Sommaire");
    /**
     * liste des lignes
     */
    private ArrayList<LigneSommaireModel> lignes = new ArrayList<>();

    /**
     * The QName argument is ignored, and the tag is always QN.
     */
    public SommaireModel(QName qn) {
    }

    /**
     * @return the lignes
     */
    public ArrayList<LigneSommaireModel> getLignes() {
        return lignes;
    }

    /**
     * @param lignes the lignes to set
     */
    public void setLignes(ArrayList<LigneSommaireModel> lignes) {
        // The list is stored as given, not copied, so the caller's later changes show here. A null
        // list makes marshall throw.
        this.lignes = lignes;
    }

    /*
     = XmlMarshallable  = 
     */
    @Override
    public void addCharacterData(String text) throws SAXException {
        // nothing to do
    }

    @Override
    public void addChild(XmlMarshallable child, QName qname) throws SAXException {
        // The child is cast without checking its QName, so a child of any other type throws
        // ClassCastException.
        lignes.add((LigneSommaireModel) child);
    }

    @Override
    public XmlMarshallable getAttributes(XmlAttributes atts) throws SAXException {
        // nothing to do
        return this;
    }

    @Override
    public XmlMarshallable getChildToModify(String namespaceUri, String localName, String qualifiedName, Attributes atts) {
        return null;

    }

    @Override
    public void marshall(XmlOutputter out) {
        out.startTag(QN);
        for (LigneSommaireModel ligne : lignes) {
            ligne.marshall(out);
        }
        out.endTag(QN);
    }

    @Override
    public void validate() throws InvalidXmlDefinition {
        // nothing to do 
    }

    @Override
    public QName getQName() {
        return QN;
    }

    @Override
    public SommaireModel clone() {
        // No copy is made, so the lines list is shared with the caller.
        return this;
    }
}
