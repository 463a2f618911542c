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
 * Représente une norme telle que déclinée dans un schéma de flux.
 * 
 */
public class DeclinaisonNormeModel implements XmlMarshallable {

    /**
     * The element read and written is Nomenclature. ExerciceModel.addChild matches children
     * against this field, and the field is not final, so reassigning it changes both parsing and
     * output.
     */
    public static QName QN = new QName("odm:enrichissement", "Nomenclature");

    /**
     * <p><strong>obligatoire</strong>, contient le code de la norme dans sa déclinaison.</p>
     * 
     * Code de la norme telle que déclinée dans un schéma. Si la déclinaison de la norme n'existe pas dans le fichier de norme, le fichier
     * pourra indiquer une nomenclature avec ce code et le code de sa norme parente (même schéma, même code).
     */
    private String code;

    /**
     * <p><strong>obligatoire</strong>, indique quel schéma est celui déclinant la norme.</p>
     */
    private String schema;

    private TextModel libelle;
    private InfosGeneralesModel infosGene;
    private Hashtable<String, DecisionModel> decisions = new Hashtable<String, DecisionModel>();
    
    public DeclinaisonNormeModel(QName qn) {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public void addCharacterData(String text) throws SAXException {
        // ignoré car ligne inutilisée
        
    }

    /**
     * Children that are not Libelle, Decision or InfosGenerales are silently dropped, whereas
     * DecisionModel rejects them.
     */
    public void addChild(XmlMarshallable xm, QName qname) throws SAXException {
        if( NormesParser.LIBELLE_QN.equals(qname))
        {
            libelle = (TextModel) xm;
        }
        else if (DecisionModel.QN.equals(qname))
        {
            DecisionModel dm = (DecisionModel) xm;
            // Decisions are keyed by nature. A duplicate nature replaces the earlier decision, and
            // a null nature throws NullPointerException.
            decisions.put(dm.getNature(), dm);
        } else if (InfosGeneralesModel.QN.equals(qname)) {
            infosGene = (InfosGeneralesModel) xm;
        }
    }

    public XmlMarshallable getAttributes(XmlAttributes xa) throws SAXException {
       code = xa.getValue("code");
       schema = xa.getValue("schema");
       return this;
    }

    public XmlMarshallable getChildToModify(String uri, String localName, String qName, Attributes atts) {
        // ligne non utilisée
        return null;
    }

    public void marshall(XmlOutputter xo) {
       xo.startTag(QN);
       xo.addAttribute("code", code);
       xo.addAttribute("schema",schema);
       // enfants
       if (infosGene != null) infosGene.marshall(xo);
       DecisionModel dm;
        Enumeration<DecisionModel> en = decisions.elements();
        while (en.hasMoreElements()) {
            dm = en.nextElement();
            dm.marshall(xo);
        }
        // libelle is required here. A NullPointerException is thrown if no Libelle child was read
        // and none was set.
        libelle.marshall(xo);
        xo.endTag(QN);
    }

    public void validate() throws InvalidXmlDefinition {
        // ligne non utilisée
    }

    public QName getQName() {
        return QN;
    }

    public DeclinaisonNormeModel clone() {
        DeclinaisonNormeModel other = new DeclinaisonNormeModel(QN);
        other.code = code;
        other.schema = schema;
        other.libelle = libelle != null ? libelle.clone() : null;
        other.infosGene = infosGene != null ? infosGene.clone() : null;
        for (String nature : decisions.keySet()) {
            other.decisions.put(nature, decisions.get(nature).clone());
        }
        return other;
    }

    public InfosGeneralesModel getInfosGene() {
        return infosGene;
    }

    public void setInfosGene(InfosGeneralesModel infosGene) {
        this.infosGene = infosGene;
    }

    public TextModel getLibelle() {
        return libelle;
    }

    public void setLibelle(TextModel libelle) {
        this.libelle = libelle;
    }
    
	public DecisionModel getDecision(String nature) {
		return decisions.get(nature);
	}

	/**
	 * This replaces the whole map with the caller's table, which is not copied, so the caller's
	 * later changes show up here.
	 */
	public void setDecision(Hashtable<String, DecisionModel> decision) {
		this.decisions = decision;
	}
	
	/** affiche le code et le libellé de la norme. */
	@Override
	public String toString() {
        StringBuffer sb = new StringBuffer();
        // For example, code "A1" with libellé "Budget" gives "\tA1 - Budget\n". libelle must be
        // non-null.
        sb.append("\t").append(this.code).append(" - ").append(this.libelle.getText()).append("\n");
        return sb.toString();
     }
}
