/*
 * Holds a Decision element for one nature: its votes, indexed by each vote's nature, and a single
 * InfosGeneralesMoyNat block. The parser reads the nature attribute through getAttributes and
 * passes children to addChild, which sorts them by element name. DeclinaisonNormeModel then files
 * the decision under its nature, and getVoteByNature answers lookups.
 */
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
 * <p>Représente les votes d'une déclinaison de la nomenclature et les informations générales sur la valeur moyenne par nature.</p>
 * 
 */
public class DecisionModel implements XmlMarshallable {

    public final static QName QN = new QName("odm:enrichissement", "Decision");

    private String nature;
    /**
     * Keyed by VoteModel.getNature(). A duplicate nature replaces the earlier vote, and a null
     * nature makes put throw NullPointerException.
     */
    private Hashtable<String, VoteModel> votes = new Hashtable<String, VoteModel>();
    private InfosGeneralesMoyNatModel infoGeneralesMoyNat;
   

	public DecisionModel(QName qn) {
       // ligne non utilisée
    }

    public void addCharacterData(String text) throws SAXException {
       // ligne non utilisée
    }

    
    public void addChild(XmlMarshallable xm, QName qname) throws SAXException {
        if (VoteModel.QN.equals(qname)) {
            VoteModel vm = (VoteModel) xm;
            votes.put(vm.getNature(), vm);
        } else if (InfosGeneralesMoyNatModel.QN.equals(qname)) {
            this.infoGeneralesMoyNat = (InfosGeneralesMoyNatModel) xm; 
        } else {
            // Any child other than Vote or InfosGeneralesMoyNat aborts parsing, because such a
            // child marks a norm file in the old format.
            throw new SAXException("ce fichier de norme est à l'ancien format, ert ne peut être utilisé.");
        }
    }

    public XmlMarshallable getAttributes(XmlAttributes xa) throws SAXException {
        nature = xa.getValue("nature");
        return this;
    }

    public XmlMarshallable getChildToModify(String uri, String localName, String qName, Attributes atts) {
       // ligne non utilisée
        return null;
    }

    public void marshall(XmlOutputter xo) {
        xo.startTag(QN);
        xo.addAttribute("nature", nature);
        // enfants
        VoteModel vm;
        // Votes come out in Hashtable order, not reading order, and are always written before the
        // InfosGeneralesMoyNat block.
        Enumeration<VoteModel> en = votes.elements();
        while (en.hasMoreElements()) {
            vm = en.nextElement();
            vm.marshall(xo);
        }
        // Requires infoGeneralesMoyNat to be set, either by parsing or by setInfoGeneralesMoyNat.
        // If it is null, this call throws NullPointerException.
        this.infoGeneralesMoyNat.marshall(xo);
        xo.endTag(QN);
    }

    public void validate() throws InvalidXmlDefinition {
        // ligne non utilisée
    }

    public QName getQName() {
        return QN;
    }

    /**
     * Returns this instance itself, so DeclinaisonNormeModel.clone ends up sharing its decision
     * objects with the original.
     */
    public DecisionModel clone() {
        return this;
    }

    public String getNature() {
        return nature;
    }

    public void setNature(String nature) {
        this.nature = nature;
    }

    public VoteModel getVoteByNature(String nature) {
		return votes.get(nature);
	}
    
	public InfosGeneralesMoyNatModel getInfoGeneralesMoyNat() {
		return infoGeneralesMoyNat;
	}
    
	public void setInfoGeneralesMoyNat(InfosGeneralesMoyNatModel infoGeneralesMoyNat) {
		this.infoGeneralesMoyNat = infoGeneralesMoyNat;
	}
}
