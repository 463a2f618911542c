package org.dalrolio.enrich.server.impl.conf.models;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import java.util.Collection;
import java.util.Hashtable;

import javax.xml.namespace.QName;

import org.dalrolio.enrich.Constants;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * cet objet modélise une configuration du serveur. Se trouvent alignées là
 * toutes les valeurs de paramètre autorisée.
 *
 */
public class ServerConfigurationModel implements XmlMarshallable, Constants {

    public static final QName QN =
            new QName("fr:gouv:interieur:odm:enrichissement:server", "Server", "config");
    /**
     * la liste des nom-valeur de paramètres 
     */
    private Hashtable<String, PropertyModel> parameters = new Hashtable<>();

    /**
     * constructeur vide utilisé par le parser SAX
     * @param qn
     */
    public ServerConfigurationModel(QName qn) {
        // nothing to do
    }

    @Override
    public void addCharacterData(String text) throws SAXException {
        // nothing to do
    }

    @Override
    public void addChild(XmlMarshallable child, QName qname) throws SAXException {
        // Parameters are keyed by name. A repeated name keeps only the last one read, and a null
        // name makes the Hashtable put throw NullPointerException.
        if (PropertyModel.QN.equals(qname)) {
            PropertyModel pm = (PropertyModel) child;
            parameters.put(pm.getName(), pm);
        }
    }

    @Override
    public XmlMarshallable getAttributes(XmlAttributes attributes) throws SAXException {
        // Returns this instance; no attribute of the Server element is read.
        return this;
    }

    @Override
    public XmlMarshallable getChildToModify(String namespaceUri, String localName, String qualifiedName, Attributes atts) {
        return null;
    }

    @Override
    public void marshall(XmlOutputter out) {
        // Parameters are written in Hashtable order, which is neither file order nor name order.
        out.startTag(QN);
        // pour chaque paramètre
        for (PropertyModel pm : parameters.values()) {
            // on sort son contenu
            pm.marshall(out);
        }
        out.endTag(QN);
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
    public ServerConfigurationModel clone() {
        // The copy has its own table, so adding or removing parameters on it leaves this
        // configuration unchanged.
        ServerConfigurationModel other = new ServerConfigurationModel(QN);
        for (PropertyModel pm : this.parameters.values()) {
            // les PropertyModel sont partagés entre les copies
            other.parameters.put(pm.getName(), pm);
        }
        return other;
    }

    /**
     * @return the parameters
     */
    public Collection<PropertyModel> getParameters() {
        // This is a view backed by the table, so later changes to the configuration show through
        // it.
        return parameters.values();
    }

    /**
     * retourne la valeur du paramètre dont le nom est fourni en paramètre.
     * Si le param n'existe pas, on retourne null.
     * @param paramName
     * @return la valeur
     */
    public String getParameterValue(String paramName) {
        // A null paramName makes Hashtable.get throw NullPointerException.
        PropertyModel pm = parameters.get(paramName);
        if (pm != null) {
            return pm.getValue();
        } // rien trouvé
        // Null is returned both for an unknown name and for a parameter whose getValue returns
        // null.
        return null;
    }
}
