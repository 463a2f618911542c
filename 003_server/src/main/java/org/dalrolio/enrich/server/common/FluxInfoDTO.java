/*
 * Holds the identifying attributes of a flux (decision, exercise year, identifier, schema version
 * and vote) together with a norme Pair, and converts itself to and from XML through the
 * XmlMarshallable callbacks. On reading, getAttributes fills the scalar fields from the element's
 * attributes and addChild takes a nested pair element as norme. marshall writes the same attribute
 * names back, with the Pair nested inside. clone gives a copy that has its own Pair.
 */
package org.dalrolio.enrich.server.common;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FluxInfoDTO implements Serializable, XmlMarshallable {

    public static final QName QN = new QName("odm:enrichissement", "fluxInfoDto");
    private Integer exercice;
    private Pair norme;
    private String decision;
    private String vote;
    private String versionSchema;
    private String identifiant;

    public FluxInfoDTO() {
    }

    /**
     * The QName is ignored; this builds the same empty instance as the no-argument constructor.
     */
    public FluxInfoDTO(QName qn) {
        this();
    }

    public String getDecision() {
        return decision;
    }

    public void setDecision(String decision) {
        this.decision = decision;
    }

    public Integer getExercice() {
        return exercice;
    }

    public void setExercice(Integer exercice) {
        this.exercice = exercice;
    }

    public String getIdentifiant() {
        return identifiant;
    }

    public void setIdentifiant(String identifiant) {
        this.identifiant = identifiant;
    }

    public Pair getNorme() {
        return norme;
    }

    public void setNorme(Pair norme) {
        this.norme = norme;
    }

    public String getVote() {
        return vote;
    }

    public void setVote(String vote) {
        this.vote = vote;
    }

    public String getVersionSchema() {
        return versionSchema;
    }

    public void setVersionSchema(String versionSchema) {
        this.versionSchema = versionSchema;
    }

    @Override
    public void addCharacterData(String text) throws SAXException {
    }

    @Override
    public void addChild(XmlMarshallable xm, QName qname) throws SAXException {
        // Only a child whose name equals Pair.QN is kept; any other child is dropped, and a second
        // pair child replaces the first.
        if (Pair.QN.equals(qname)) {
            norme = (Pair) xm;
        }
    }

    @Override
    public XmlMarshallable getAttributes(XmlAttributes xa) throws SAXException {
        this.decision = xa.getValue("decision");
        // exercice is read through getIntValue while the other four stay raw strings; the
        // attribute names are the ones marshall writes.
        this.exercice = xa.getIntValue("exercice");
        this.identifiant = xa.getValue("identifiant");
        this.versionSchema = xa.getValue("version-schema");
        this.vote = xa.getValue("vote");
        return this;
    }

    @Override
    public XmlMarshallable getChildToModify(String namespaceURI, String localName, String qName, Attributes attributes) {
        // Returns null, so no existing child object is handed back for the parser to update.
        return null;
    }

    @Override
    public void marshall(XmlOutputter xo) {
        xo.startTag(QN);
        xo.addAttribute("decision", decision);
        // exercice and norme are dereferenced here, so both must be set before marshalling or a
        // NullPointerException is thrown.
        xo.addAttribute("exercice", exercice.intValue());
        xo.addAttribute("identifiant", identifiant);
        xo.addAttribute("version-schema", versionSchema);
        xo.addAttribute("vote", vote);
        norme.marshall(xo);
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
    public FluxInfoDTO clone() {

        FluxInfoDTO ret = new FluxInfoDTO();

        ret.decision = decision;
        ret.exercice = exercice;
        ret.identifiant = identifiant;
        // norme is cloned, so changes to the copy's Pair don't reach the original; the strings and
        // the Integer are shared as they are immutable. norme must not be null here.
        ret.norme = norme.clone();
        ret.versionSchema = versionSchema;
        ret.vote = vote;

        return ret;

    }
}
