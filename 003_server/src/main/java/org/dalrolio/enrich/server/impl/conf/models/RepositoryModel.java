package org.dalrolio.enrich.server.impl.conf.models;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.namespace.QName;

import org.dalrolio.enrich.Constants;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 
 * Cette classe modélise le fichier de description des flux du
 * repository
 *
 */
public class RepositoryModel implements XmlMarshallable, Constants {

    /**
     * le QName de la balise racine du repository
     */
    public static final QName QN = new QName("fr:gouv:interieur:odm:enrichissement:server:repository", "Repository", "rep");
    /**
     * La liste des flux contenus dans le repository
     */
    private ArrayList<FluxModel> flux = new ArrayList<FluxModel>();
    /**
     * une table de hashage pour retrouver plus vite un flux par son ID
     */
    private Hashtable<String, FluxModel> fluxById = new Hashtable<>();

    /**
     * constructeur vide pour le parser
     * @param qn
     */
    public RepositoryModel(QName qn) {
    }

    /**
     * pour ajouter un flux à la liste des flux possibles
     * @param fm le flux à ajouter
     * @return l'index du flux ajouté, ou -1 si l'ajout a échoué
     */
    public int addNewFlux(FluxModel fm) {
        // The ID is checked before anything is stored because fluxById is a Hashtable, which
        // rejects a null key; failing later would leave the list and the index out of step.
        if (fm.getId() == null) {
            throw new IllegalArgumentException("La flux a ajouter au repository n'a pas d'ID.");
        }
        // A flux whose ID is already present is listed twice, but the index keeps only the latest
        // one.
        if (flux.add(fm)) {
            fluxById.put(fm.getId(), fm);
            // on nettoie les propriétés du flux ajouté au repository de référence
            fm.removeProperties();
            // Position in the list: adding a third flux returns 2.
            return flux.size() - 1;
        }
        return -1;
    }

    /**
     * Enlève le flux fournie en paramètre s'il se trouve. Il est recherché dans
     * le repository en fonction de son ID.
     * @param fm
     */
    public void removeFlux(FluxModel fm) {
        // on parcout la liste
        for (int i = 0; i < flux.size(); i++) {
            // Only the first list entry with this ID is removed; the index entry is removed even
            // when no list entry matched.
            if (flux.get(i).getId().equals(fm.getId())) {
                // on l'enlève si l'ID correspond
                flux.remove(i);
                // puis on sort de la boucle
                break;
            }
        }
        // et on l'enlève de la table de hashage
        fluxById.remove(fm.getId());
    }

    /**
     * Recherche le flux avec l'ID fourni en paramètre et retourne la 
     * référence sur l'objet. Si l'objet n'est pas trouvé, la
     * valeur de retour est null.
     * @param id
     * @return le flux trouvé ou null
     */
    public FluxModel getFluxById(String id) {
        return fluxById.get(id);
    }

    /**
     * recherche le flux avec la clé primaire déclarée dans le répository.
     * On retourne le premier flux ayant cette clé et dont le statut n'est
     * pas 2.
     * @param pk
     * @return flux trouvé
     */
    public FluxModel getFluxByPK(String pk) {
        for (FluxModel fm : flux) {
            // When several fluxes share the PK, list order decides which one is returned.
            if ((fm.getPK().equals(pk)) && (fm.getStatut() != FluxModel.STATUS_SCELLE)) {
                return fm;
            }
        }
        return null;
    }

    //
    // XmlMarshallable
    //
    @Override
    public void addCharacterData(String text) throws SAXException {
    }

    /**
     * Called while parsing. The ID is not checked here, so a flux without an ID makes the
     * Hashtable put throw NullPointerException.
     */
    @Override
    public void addChild(XmlMarshallable child, QName qname) throws SAXException {
        if (FluxModel.QN.equals(qname)) {
            FluxModel fm = (FluxModel) child;
            flux.add(fm);
            // on indexe aussi le flux par son ID
            fluxById.put(fm.getId(), fm);

        }
    }

    @Override
    public XmlMarshallable getAttributes(XmlAttributes attributes) throws SAXException {
        // Returns a new instance rather than this one; it gets the same FluxModel references and
        // rebuilds its ID index through addChild.
        RepositoryModel rm = new RepositoryModel(RepositoryModel.QN);
        for (FluxModel f : flux) {
            rm.addChild(f, FluxModel.QN);
        }
        return rm;
    }

    @Override
    public XmlMarshallable getChildToModify(String namespaceUri, String localName, String qualifiedName, Attributes atts) {
        return null;
    }

    @Override
    public void marshall(XmlOutputter out) {
        out.startTag(QN);
        // Fluxes are written in list order, which is insertion order.
        for (FluxModel fm : flux) {
            fm.marshall(out);
        }
        out.endTag(QN);
    }

    @Override
    public void validate() throws InvalidXmlDefinition {
        // rien à valider
    }

    @Override
    public QName getQName() {
        return QN;
    }

    @Override
    public RepositoryModel clone() {
        // Returns the same instance, so changes made on the result affect this repository.
        return this;
    }

    /**
     * @return the flux
     */
    public ArrayList<FluxModel> getFlux() {
        // The live list is returned; adding or removing through it does not update fluxById.
        return flux;
    }

    /**
     * retourne le XML de l'objet
     * @return le XML
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // This string is built by hand rather than through marshall, so the tag carries no
        // namespace prefix.
        sb.append("<Repository>\n");
        for (FluxModel fm : flux) {
            sb.append("\t").append(fm.toString()).append("\n");
        }
        sb.append("</Repository>\n");
        return sb.toString();
    }
}
