/*
 * Carries the state of one summary line for generation: its code, request and last-generation
 * timestamps, HTML and PDF links, a numeric status and an error text. getAttributes fills the
 * fields from the attributes of a ligne-sommaire-generation element. marshall writes the non-null
 * fields back as attributes of an empty element with the same names, so reading then writing keeps
 * each attribute that was present.
 */
package org.dalrolio.enrich.server.impl.conf.models;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Lignes du sommaire en cours de traitement par le générateur de sommaire
 * 
 */
public class LigneSommaireGenerationModel implements XmlMarshallable {

    /**
     * Unlike the odm:enrichissement elements, this name has no namespace.
     */
    public static final QName QN = new QName("ligne-sommaire-generation");
    /**
     * Dates carry second precision and no time-zone field, so SimpleDateFormat reads and writes
     * them in the JVM default time zone.
     */
    private static final String SDF_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    private String code;
    /**
     * Neither read by getAttributes nor written by marshall, so this flag exists only in memory
     * through its getter and setter.
     */
    private Boolean generer;
    private Date dateDemandeGeneration;
    private Date dateDerniereGeneration;
    private String lienVisuHtml;
    private String lienVisuPdf;
    private Integer statut;
    private String erreur;


    public LigneSommaireGenerationModel() {
    }

    public LigneSommaireGenerationModel(QName qn){
        this();
    }



    @Override
    public void addCharacterData(String data) throws SAXException {
    }

    @Override
    public void addChild(XmlMarshallable child, QName qname) throws SAXException {
    }

    @Override
    public XmlMarshallable getAttributes(XmlAttributes attrs) throws SAXException {
        try {
            code = attrs.getValue("code");
            // A new SimpleDateFormat is built for each parse and format because instances of that
            // class hold mutable state and are not thread-safe; an absent attribute leaves the
            // date null.
            dateDemandeGeneration = attrs.getValue("date-demande-generation") != null ? new SimpleDateFormat(SDF_PATTERN).parse(attrs.getValue("date-demande-generation")) : null;
            dateDerniereGeneration = attrs.getValue("date-derniere-generation") != null ? new SimpleDateFormat(SDF_PATTERN).parse(attrs.getValue("date-derniere-generation")) : null;
            lienVisuHtml = attrs.getValue("lien-html");
            lienVisuPdf = attrs.getValue("lien-pdf");
            // A non-numeric statut such as "abc" throws NumberFormatException, which is unchecked
            // and so passes through the catch below without being wrapped.
            statut = attrs.getValue("statut") != null ? Integer.valueOf(attrs.getValue("statut")) : null;
            erreur = attrs.getValue("erreur");
        } catch (ParseException ex) {
            // Only a malformed date reaches this point, wrapped so the parser sees a SAXException.
            throw new SAXException(ex);
        }
        return this;
    }

    @Override
    public XmlMarshallable getChildToModify(String uri, String localName, String qName, Attributes attrs) {
        return null;
    }

    @Override
    public void marshall(XmlOutputter output) {
        output.startTag(QN);
        // Each field is written only when non-null, so an unset value produces no attribute rather
        // than an empty one.
        if (code != null) {
            output.addAttribute("code", code);
        }
        if (dateDemandeGeneration != null) {
            output.addAttribute("date-demande-generation", new SimpleDateFormat(SDF_PATTERN).format(dateDemandeGeneration));
        }
        if (dateDerniereGeneration != null) {
            output.addAttribute("date-derniere-generation", new SimpleDateFormat(SDF_PATTERN).format(dateDerniereGeneration));
        }
        if (lienVisuHtml != null) {
            output.addAttribute("lien-html", lienVisuHtml);
        }
        if (lienVisuPdf != null) {
            output.addAttribute("lien-pdf", lienVisuPdf);
        }
        if (statut != null) {
            // The status is passed as a primitive int unboxed from the Integer; the null check
            // above prevents a NullPointerException during unboxing.
            output.addAttribute("statut", statut.intValue());
        }
        if (erreur!= null) {
            output.addAttribute("erreur", erreur);
        }
        output.endTag(QN);
    }

    @Override
    public void validate() throws InvalidXmlDefinition {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public QName getQName() {
        return QN;
    }
    @Override
    public LigneSommaireGenerationModel clone() {
        return this;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Date getDateDemandeGeneration() {
        return dateDemandeGeneration;
    }

    public void setDateDemandeGeneration(Date dateDemandeGeneration) {
        this.dateDemandeGeneration = dateDemandeGeneration;
    }

    public Date getDateDerniereGeneration() {
        return dateDerniereGeneration;
    }

    public void setDateDerniereGeneration(Date dateDerniereGeneration) {
        this.dateDerniereGeneration = dateDerniereGeneration;
    }

    public String getLienVisuHtml() {
        return lienVisuHtml;
    }

    public void setLienVisuHtml(String lienVisuHtml) {
        this.lienVisuHtml = lienVisuHtml;
    }

    public String getLienVisuPdf() {
        return lienVisuPdf;
    }

    public void setLienVisuPdf(String lienVisuPdf) {
        this.lienVisuPdf = lienVisuPdf;
    }

    public Integer getStatut() {
        return statut;
    }

    public void setStatut(Integer statut) {
        this.statut = statut;
    }

    public String getErreur() {
        return erreur;
    }

    public void setErreur(String erreur) {
        this.erreur = erreur;
    }

    public Boolean getGenerer() {
        return generer;
    }

    public void setGenerer(Boolean generer) {
        this.generer = generer;
    }

 

    

}
