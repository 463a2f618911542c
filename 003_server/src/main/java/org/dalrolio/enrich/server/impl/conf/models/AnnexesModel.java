package org.dalrolio.enrich.server.impl.conf.models;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * <p>Répertorie les annexes.</p>
 * 
 */
public class AnnexesModel implements XmlMarshallable {

    public final static QName QN = new QName("odm:enrichissement", "Annexes");
    
    
    /**
     * Listes des annexes répertoriées.
     */
    private Hashtable<String,AnnexeModel> annexes = new Hashtable<String,AnnexeModel>(); 
    
    public AnnexesModel(QName qn) {
        // l'objet doit être updaté...
    }

    public void addCharacterData(String text) throws SAXException {
        // ligne non utilisée
    }

    /**
     * Annexes are indexed by code. A repeated code replaces the earlier annex, and an annex
     * without a code makes put throw NullPointerException.
     */
    public void addChild(XmlMarshallable xm, QName qname) throws SAXException {
        AnnexeModel annexe = (AnnexeModel) xm;
        annexes.put(annexe.getCode(), annexe);
    }

    /**
     * The element carries no attributes, so the same instance is returned unchanged.
     */
    public XmlMarshallable getAttributes(XmlAttributes xa) throws SAXException {
        // aucun attributs
        return this;
    }

    public XmlMarshallable getChildToModify(String uri, String localName, String qName, Attributes atts) {
        // ligne non utilisée
        return null;
    }

    public void marshall(XmlOutputter xo) {
        xo.startTag(QN);
        // enfants
        AnnexeModel annexe;
        // Enumeration order of the Hashtable is unspecified, so annexes are not written in
        // document order.
        Enumeration<AnnexeModel> en = annexes.elements();
        while (en.hasMoreElements()) {
            annexe = en.nextElement();
            annexe.marshall(xo);
        }
        xo.endTag(QN);
    }

    public void validate() throws InvalidXmlDefinition {
        // ligne non utilisée
    }

    public QName getQName() {
        return QN;
    }

    public AnnexesModel clone() {
        return this;
    }
    
    /**
     * recherche une annexe par son code.
     * 
     * @param code code de l'annexe cherchée
     * @return l'AnnexeModel correspondante au code reçu, ou null si aucune information.
     */
    public AnnexeModel getAnnexeByCode(String code) {
        // Returns null for an unknown code. A null code throws NullPointerException from
        // Hashtable.get.
        return annexes.get(code);
    }
}
