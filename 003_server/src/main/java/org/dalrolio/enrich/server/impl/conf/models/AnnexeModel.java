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
 * <p>obligatoire.</p>
 * 
 * Représente l'annexe d'une déclinaison de norme.
 * 
 */
public class AnnexeModel implements XmlMarshallable {

    /**
     * Children are only matched by element name, so this QName decides which Annexe elements a
     * parent recognises and how this annex is written back.
     */
    public final static QName QN = new QName("odm:enrichissement", "Annexe");
    
    /**
     * <p><strong>obligatoire</strong>, devrait contenir l'identifiant de l'annexe, un numéro ou un sigle.</p>
     * 
     * Code identifiant l'annexe.à défaut, il devrait y avoir un bloc dans la nomenclature référençant ce code.
     * 
     */
    private String code;

    /**
     * <p>indique si une annexe doit être affichée dans ert lors de l'analyse des enrichissements.</p> 
     */
    private boolean presente = false;
    
    /**
     * Fields are keyed by their code. A second field with the same code replaces the first, and a
     * field without a code makes Hashtable.put throw NullPointerException.
     */
    private Hashtable<String,ChampModel> champs = new Hashtable<String,ChampModel>(); 

    public AnnexeModel(QName qn) {
        // l'objet doit être updaté...
    }

    public void addCharacterData(String text) throws SAXException {
        // ligne non utilisée
    }

    public void addChild(XmlMarshallable xm, QName qname) throws SAXException {
         ChampModel cm = (ChampModel) xm;
         champs.put(cm.getCode(), cm);
    }

    public XmlMarshallable getAttributes(XmlAttributes xa) throws SAXException {
        code = xa.getValue("code");
        // lecture des attributs facultatifs...
        presente = xa.getValue("presente") != null ? xa.getBooleanValue("presente") : presente;
        return this;
    }

    public XmlMarshallable getChildToModify(String uri, String localName, String qName, Attributes atts) {
        // ligne non utilisée
        return null;
    }

    public void marshall(XmlOutputter xo) {
        xo.startTag(QN);
        xo.addAttribute("code", code);
        xo.addAttribute("presente", presente);
        // enfants
        ChampModel cm;
        // Hashtable enumeration order is unspecified, so fields are not written back in the order
        // they were read.
        Enumeration<ChampModel> en = champs.elements();
        while (en.hasMoreElements()) {
            cm = en.nextElement();
            cm.marshall(xo);
        }
        xo.endTag(QN);
    }

    public void validate() throws InvalidXmlDefinition {
        // ligne non utilisée
    }

    public QName getQName() {
        return QN;
    }

    public AnnexeModel clone() {
        return this;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * @return true si l'annexe devra être affichée dnas ert lors de l'analyse des demandes d'enrichissement.
     */
    public boolean isPresente() {
        return presente;
    }

    /**
     * @param presente true si l'annexe doit être affichée dans ert.
     */
    public void setPresente(boolean presente) {
        this.presente = presente;
    }
    
    public ChampModel getChamp(String code) {
       return champs.get(code);
    }
 
    /**
     * A field code not listed in this annex counts as present. Only a listed field whose present
     * flag is false yields false.
     */
    public boolean isChampPresent(String code) {
        ChampModel cm = getChamp(code);
        if (cm == null) return true;
        return cm.isPresent();
    }
}
