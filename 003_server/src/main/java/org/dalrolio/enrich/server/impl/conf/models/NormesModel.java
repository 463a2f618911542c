/*
 * Indexes the ExerciceModel children of a Normes element by their getExercice value. addChild
 * fills the table while parsing and getExercice looks one up. merge folds another NormesModel into
 * this one, and clone builds a separate table from clones of each exercice.
 */
package org.dalrolio.enrich.server.impl.conf.models;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import java.util.Hashtable;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Modèle des normes, indexées par exercice.
 * 
 */

public class NormesModel implements XmlMarshallable {

    public static QName QN = new QName("odm:enrichissement", "Normes");
    /**
     * Hashtable rejects null keys, so an exercice whose getExercice returns null makes put throw
     * NullPointerException.
     */
    public Hashtable<String, ExerciceModel> exercices = null;

    public NormesModel(QName qname) {
        this.exercices = new Hashtable<String, ExerciceModel>();
    }

    @Override
    public void addCharacterData(String data) throws SAXException {
    }

    @Override
    public void addChild(XmlMarshallable child, QName qname) throws SAXException {
        // Children under any other element name are silently dropped, and a second exercice with
        // the same key replaces the first.
        if (qname.equals(ExerciceModel.QN)) {
            ExerciceModel em = (ExerciceModel) child;

            this.exercices.put(em.getExercice(), em);
        }
    }

    @Override
    public XmlMarshallable getAttributes(XmlAttributes attrs) throws SAXException {
        return this;
    }

    @Override
    public XmlMarshallable getChildToModify(String uri, String localName, String qName, Attributes attributes) {
        return null;
    }

    @Override
    public void marshall(XmlOutputter output) {
        output.startTag(QN);
        // Hashtable iteration order is unspecified, so exercices may be written in a different
        // order than they were read.
        for (ExerciceModel em : this.exercices.values()) {
            em.marshall(output);
        }
        output.endTag(QN);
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
        NormesModel other = new NormesModel(NormesModel.QN);
        for (ExerciceModel em : this.exercices.values()) {
            try {
                // Going through addChild keys each clone again by its own getExercice value.
                other.addChild(em.clone(), ExerciceModel.QN);
            } catch (Exception ex) {
            }
        }
        return other;
    }

    public ExerciceModel getExercice(String exercice) {
        return this.exercices.get(exercice);
    }

    /**
     * For each key of other, a key missing here takes the other's ExerciceModel object itself, not
     * a copy, while an existing key delegates to ExerciceModel.merge. For example, if this holds
     * "A" and other holds "A" and "B", then "A" is merged in place and "B" is added.
     */
    public void merge(NormesModel other) {
        for (String exer : other.exercices.keySet()) {
            ExerciceModel otherExercice = other.getExercice(exer);
            ExerciceModel exercice = this.getExercice(exer);
            if (exercice == null) {
                this.exercices.put(exer, otherExercice);
            } else {
                exercice.merge(otherExercice);
            }
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (ExerciceModel em : this.exercices.values()) {
            sb.append(em.toString());
        }
        return sb.toString();
    }
}
