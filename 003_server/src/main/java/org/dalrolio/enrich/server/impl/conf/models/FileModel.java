/*
 * Describes a file known to the server repository: its code, name, last modification time and
 * optional line count, stored as attributes of a File element in a namespace of its own.
 * getAttributes parses their text forms, and marshall writes them back, leaving out the optional
 * ones when they are null.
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

public class FileModel implements XmlMarshallable {

    /**
     * The pattern has second precision and no zone. A date written and then parsed again loses its
     * milliseconds and is read in the JVM's default time zone.
     */
    private static final String FORMATTER_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    private static final SimpleDateFormat FORMATTER = new SimpleDateFormat(FORMATTER_PATTERN);

    public final static QName QN = new QName("fr:gouv:interieur:odm:enrichissement:server:repository", "File");

    private String code;
    private String fileName;
    private Date lastModificationDate;
    /**
     * Null means unknown. It stays null unless nbLignes is present or setNbLines is called, and
     * while it is null marshall omits the attribute.
     */
    private Integer nbLines = null;

    public FileModel(QName qn) {

    }

    public FileModel(String code, String fileName) {
        this(QN);
        this.code = code;
        this.fileName = fileName;
        // Stamps the creation time as the last modification, and nbLines is left null.
        this.lastModificationDate = new Date();
    }

    public void addCharacterData(String text) throws SAXException {
    }

    public void addChild(XmlMarshallable xm, QName qname) throws SAXException {
        // A File element has no child elements here, and calling this always throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public XmlMarshallable getAttributes(XmlAttributes xa) throws SAXException {
        this.code = xa.getValue("code");
        this.fileName = xa.getValue("name");
        if (xa.getValue("last-modified") != null) {
            try {
                // If the text does not match the pattern, the date keeps its earlier value. That
                // value is null for a freshly built object, and marshall then omits the attribute.
                lastModificationDate = FORMATTER.parse(xa.getValue("last-modified"));
            } catch (ParseException ex) {
                // date illisible : ignorée
            }
        }
        if (xa.getValue("nbLignes") != null) {
            // How a non-numeric nbLignes value is handled depends on XmlAttributes.getIntValue.
            nbLines = new Integer(xa.getIntValue("nbLignes"));
        }
        return this;
    }

    public XmlMarshallable getChildToModify(String uri, String localName, String qName, Attributes atts) {
        return null;
    }

    public void marshall(XmlOutputter xo) {
        xo.startTag(QN);
        xo.addAttribute("code", this.code);
        xo.addAttribute("name", this.fileName);
        if (lastModificationDate != null) {
            xo.addAttribute("last-modified", FORMATTER.format(lastModificationDate));
        }
        if (nbLines != null) {
            xo.addAttribute("nbLignes", nbLines.intValue());
        }
        // pas d'enfants
        xo.endTag(QN);
    }

    public void validate() throws InvalidXmlDefinition {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public QName getQName() {
        return QN;
    }

    public FileModel clone() {
        FileModel other = new FileModel(QN);
        other.code = this.code;
        other.fileName = this.fileName;
        // The Date instance is shared with the copy rather than duplicated, so mutating it through
        // one object changes the other.
        other.lastModificationDate = this.lastModificationDate;
        other.nbLines = this.nbLines;
        return other;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date modificationDate) {
        this.lastModificationDate = modificationDate;
    }

    public Integer getNbLines() {
        return nbLines;
    }

    public void setNbLines(Integer nbLines) {
        this.nbLines = nbLines;
    }

}
