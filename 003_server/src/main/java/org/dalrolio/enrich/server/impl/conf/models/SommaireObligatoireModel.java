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
 * cette objet modélise le sommaire obligatoire d'enrichissement
 * 
 *
 */
public class SommaireObligatoireModel implements XmlMarshallable {

    /**
     * le QName de la balise SommaireObligatoire
     */
    public static final QName QN = new QName("odm:enrichissement", "SommaireObligatoire");
    /**
     * liste des lignes
     */
    private ArrayList<LigneSommaireObligatoireModel> lignes = new ArrayList<>();

    public SommaireObligatoireModel(QName qn) {
    }

    /**
     * @return the lignes
     */
    public ArrayList<LigneSommaireObligatoireModel> getLignes() {
        // The live list is returned; lines added or removed through it show up in marshall.
        return lignes;
    }

    /**
     * @param lignes the lignes to set
     */
    public void setLignes(ArrayList<LigneSommaireObligatoireModel> lignes) {
        // The given list is kept as is, not copied. Passing null makes the next marshall throw.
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
        // No QName check is made, so any child other than a LigneSommaireObligatoireModel fails
        // with ClassCastException.
        lignes.add((LigneSommaireObligatoireModel) child);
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
        // Lines are written in list order, which matches the order read from the file unless the
        // list was replaced.
        for (LigneSommaireObligatoireModel ligne : lignes) {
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
    public SommaireObligatoireModel clone() {
        // The copy has its own list, so adding or removing lines on it leaves this object
        // unchanged.
        SommaireObligatoireModel other = new SommaireObligatoireModel(QN);
        for (LigneSommaireObligatoireModel ligne : lignes) {
            other.lignes.add(ligne.clone());
        }
        return other;
    }
}
