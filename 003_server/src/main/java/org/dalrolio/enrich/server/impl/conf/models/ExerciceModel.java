/*
 * Models one Exercice element: a year string from the annee attribute plus the norm declinations
 * declared for that year, indexed by code. Parsing fills it through getAttributes and addChild,
 * marshall writes it back, and clone copies each declination. merge folds another year's
 * declinations into this one, and getNormeById and getNormes give read access.
 */
package org.dalrolio.enrich.server.impl.conf.models;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ExerciceModel implements XmlMarshallable {

    public final static QName QN = new QName("odm:enrichissement", "Exercice");

    private String exercice;
    
    /**
     * Keys are DeclinaisonNormeModel.getCode(), so a repeated code keeps only the last declination
     * read.
     */
    private Hashtable<String,DeclinaisonNormeModel> normes = new Hashtable<String,DeclinaisonNormeModel>();

    public ExerciceModel(QName qn) {
    }

    public void addCharacterData(String text) throws SAXException {

    }

    public void addChild(XmlMarshallable xm, QName qname) throws SAXException {
        // DeclinaisonNormeModel.QN is the Nomenclature element. Any other child is dropped
        // silently, with no error.
        if (qname.equals(DeclinaisonNormeModel.QN))
        {
            DeclinaisonNormeModel dnm = (DeclinaisonNormeModel) xm;
            normes.put(dnm.getCode(), dnm );
        }
        
    }

    public XmlMarshallable getAttributes(XmlAttributes xa) throws SAXException {
        exercice = xa.getValue("annee");
        return this;
    }

    public XmlMarshallable getChildToModify(String uri, String localName, String qName, Attributes atts) {
        return null;
    }

    public void marshall(XmlOutputter xo) {
        xo.startTag(QN);
        xo.addAttribute("annee", exercice);
        // enfants
        DeclinaisonNormeModel decl;
        Collection<DeclinaisonNormeModel> declinaisons = normes.values();
        // Hashtable iteration order is unspecified, so declinations are written in an order
        // unrelated to the input.
        Enumeration<DeclinaisonNormeModel> en = Collections.enumeration(declinaisons);
        while (en.hasMoreElements()) {
            decl = en.nextElement();
            decl.marshall(xo);
        }
        xo.endTag(QN);
    }

    public void validate() throws InvalidXmlDefinition {

    }

    public QName getQName() {
        return QN;
    }

    public String getExercice() {
        return exercice;
    }

    public void setExercice(String exercice) {
        this.exercice = exercice;
    }

    /**
     * Each norm is cloned into a new model under its own code, and that new model is returned.
     * Exceptions from addChild are swallowed.
     */
    public ExerciceModel clone() {
        ExerciceModel other = new ExerciceModel(QN);
        other.exercice = exercice;
        Collection<DeclinaisonNormeModel> declinaisons = normes.values();
        Enumeration<DeclinaisonNormeModel> en = Collections.enumeration(declinaisons);
        while(en.hasMoreElements())
        {
            DeclinaisonNormeModel decl = en.nextElement();
            try {
                other.addChild( decl.clone(), DeclinaisonNormeModel.QN);
            }
            catch(Exception e ) {
                
            }
        }
        return other;
    }

    public DeclinaisonNormeModel getNormeById(String code) {
        return normes.get(code);
    }

    /**
     * Entries of other override entries here with the same code, and codes found only here are
     * kept. The instances are stored as they are, not cloned, so both models then share them.
     * Example: this holds A and B and other holds B' and C; after merge this holds A, B' and C.
     */
    public void merge(ExerciceModel other) {
        for( String code : other.normes.keySet())
        {
            DeclinaisonNormeModel otherNorme = other.getNormeById(code);
            this.normes.put(code, otherNorme);
        }
        
    }

    /**
     * The returned collection is backed by the table, so later addChild or merge calls show up in
     * it.
     */
    public Collection<DeclinaisonNormeModel> getNormes() {
        return normes.values();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Prints the year on one line, then one tab-indented line per declination from
        // DeclinaisonNormeModel.toString.
        sb.append(this.exercice).append("\n");
        for (DeclinaisonNormeModel  dnm: normes.values())
        {
            sb.append(dnm.toString());
        }
        return sb.toString();
    }
}
