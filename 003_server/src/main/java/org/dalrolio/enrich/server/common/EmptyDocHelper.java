/*
 * Builds skeleton XML files for a budget document flow: each public method, given a file that does
 * not exist yet, creates it, assembles a DOM tree with createNewDocument and createAndAppend, and
 * writes the tree out with transformDocumentToFile. The general file takes its header and budget
 * values from a FluxModel plus a schema version. The budget-lines file holds one placeholder
 * LigneBudget with fixed values, and the general-information file holds only an empty
 * InformationsGenerales element. Every element shares one namespace and carries its value in a V
 * attribute. Each public method returns a no-error ServerError whether or not a file was written;
 * failures surface only as thrown exceptions.
 */
package org.dalrolio.enrich.server.common;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dalrolio.enrich.server.ServerError;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Declared abstract and holds only static methods, so it is used without an instance.
 */
public abstract class EmptyDocHelper {

    public static ServerError createGeneralFile(File generalFile, FluxModel fm, String schemaVersion) throws ParserConfigurationException, TransformerException, DOMException, IOException {
        // The result is built before any work and returned unchanged, so a call on an already
        // existing file also gets this success message.
        ServerError error = new ServerError(ServerError.NO_ERROR, "Fichier 'general.xml' correctement créé.");

        // The tree is built only when the file is absent and createNewFile succeeds; createNewFile
        // leaves an empty file that transformDocumentToFile then fills. If the file exists or
        // createNewFile returns false, nothing is written.
        if (!generalFile.exists() && generalFile.createNewFile()) {
            Document document = createNewDocument();
            // The root is created in the document namespace, and the xmlns attribute declares that
            // namespace as the default, so the children created in the same namespace without a
            // prefix come out unprefixed.
            Element root = document.createElementNS("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", "DocumentBudgetaire");
            root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://www.minefi.gouv.fr/cp/demat/docbudgetaire");
            document.appendChild(root);
            createAndAppend(document, "VersionSchema", schemaVersion, root);
            // Container elements get a null value, so they have no V attribute and only serve as
            // parents for the following calls.
            Element enteteDocBudg = createAndAppend(document, "EnTeteDocBudgetaire", null, root);
            // DteStr is written with a fixed value rather than one taken from the FluxModel.
            createAndAppend(document, "DteStr", "2013-12-11", enteteDocBudg);
            createAndAppend(document, "LibellePoste", fm.getLibellePoste(), enteteDocBudg);
            createAndAppend(document, "IdPost", fm.getCodePoste(), enteteDocBudg);
            createAndAppend(document, "LibelleColl", fm.getLibelleCollectivite(), enteteDocBudg);
            createAndAppend(document, "NatCEPL", "-", enteteDocBudg);
            
            Element budget = createAndAppend(document, "Budget", null, root);
            Element enteteBudget = createAndAppend(document, "EnTeteBudget", null, budget);
            createAndAppend(document, "LibelleEtab", fm.getLibelleBudget(), enteteBudget);
            createAndAppend(document, "CodColl", fm.getCodeCollectivite(), enteteBudget);
            createAndAppend(document, "CodBud", fm.getCodeBudget(), enteteBudget);
            createAndAppend(document, "Nomenclature", fm.getNorme(), enteteBudget);
            
            Element blocBudget = createAndAppend(document, "BlocBudget", null, budget);
            createAndAppend(document, "NatDec", fm.getNatDec(), blocBudget);
            // toString is called on getExercice, so the model must carry an exercise year; a null
            // value throws NullPointerException.
            createAndAppend(document, "Exer", fm.getExercice().toString(), blocBudget);
            // The decision type chooses NumDec: with natDec "DM" and getNumDM returning 2, NumDec
            // gets V="2"; any other decision gets "0". getNatDec must not be null, since equals is
            // called on it.
            if (fm.getNatDec().equals("DM")) {
                createAndAppend(document, "NumDec", fm.getNumDM().toString(), blocBudget);
            } else {
                createAndAppend(document, "NumDec", "0", blocBudget);
            }
                
            // BudgPrec and ReprRes are always "1", whatever the model holds.
            createAndAppend(document, "BudgPrec", "1", blocBudget);
            createAndAppend(document, "ReprRes", "1", blocBudget);
            createAndAppend(document, "NatFonc", fm.getNatVote(), blocBudget);
            
            // Only the strings "true" and "1" count as a simplified presentation; "false", "0",
            // any other text or null all give V="false". Calling equals on the literal keeps a
            // null from throwing.
            if ("true".equals(fm.getPresentationSimplifie()) || "1".equals(fm.getPresentationSimplifie())) {
                createAndAppend(document, "PresentationSimplifiee", "true", blocBudget);
            } else {
                createAndAppend(document, "PresentationSimplifiee", "false", blocBudget);
            }
            
            // CodTypBud is always "P".
            createAndAppend(document, "CodTypBud", "P", blocBudget);
            //ecriture du XML dans le fichier
            transformDocumentToFile(document, generalFile);
        }

        return error;
    }

    /**
     * Follows the same create-if-absent pattern as createGeneralFile, with a data root holding a
     * single LigneBudget element.
     */
    public static ServerError createLigneBudgetFile(File lignesBudgetFile, FluxModel fm) throws IOException, ParserConfigurationException, TransformerException {
        ServerError error = new ServerError(ServerError.NO_ERROR, "Fichier 'lignes-budget.xml' correctement créé.");

        if (!lignesBudgetFile.exists() && lignesBudgetFile.createNewFile()) {
            Document document = createNewDocument();
            Element root = document.createElementNS("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", "data");
            root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://www.minefi.gouv.fr/cp/demat/docbudgetaire");
            document.appendChild(root);
            Element ligneBudget = createAndAppend(document, "LigneBudget", null, root);
            // Every field of the line is a constant: each amount is "10.00" and the other fields
            // are fixed codes, so every file created here starts with identical content.
            createAndAppend(document, "Nature", "0000", ligneBudget);
            createAndAppend(document, "ArtSpe", "false", ligneBudget);
            createAndAppend(document, "CodRD", "R", ligneBudget);
            createAndAppend(document, "MtBudgPrec", "10.00", ligneBudget);
            createAndAppend(document, "MtRARPrec", "10.00", ligneBudget);
            createAndAppend(document, "MtPropNouv", "10.00", ligneBudget);
            createAndAppend(document, "MtPrev", "10.00", ligneBudget);
            createAndAppend(document, "CredOuv", "10.00", ligneBudget);
            createAndAppend(document, "MtReal", "10.00", ligneBudget);
            createAndAppend(document, "MtRAR3112", "10.00", ligneBudget);
            createAndAppend(document, "OpBudg", "0", ligneBudget);

            //ecriture du XML dans le fichier
            transformDocumentToFile(document, lignesBudgetFile);
        }

        return error;
    }

    /**
     * Writes a data root holding one InformationsGenerales element; it is created with a null
     * value, so it has no V attribute and no children.
     */
    public static ServerError createInfoGenFile(File infoGenFile, FluxModel fm) throws IOException, ParserConfigurationException, TransformerException {
        ServerError error = new ServerError(ServerError.NO_ERROR, "Fichier 'infosGenes.xml' correctement créé.");

        if (!infoGenFile.exists() && infoGenFile.createNewFile()) {
            Document document = createNewDocument();
            Element root = document.createElementNS("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", "data");
            root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://www.minefi.gouv.fr/cp/demat/docbudgetaire");
            document.appendChild(root);
            createAndAppend(document, "InformationsGenerales", null, root);
            //ecriture du XML dans le fichier
            transformDocumentToFile(document, infoGenFile);
        }

        return error;
    }

// ------------------------------------------------------------------------------------------------------------------------------------------------- //
//  Méthodes privées                                                                                                                                 //
//                                                                                                                                                   //
// ------------------------------------------------------------------------------------------------------------------------------------------------- //    
    /**
     * Creation d'un element dans un document XML.
     * La methode construit un element XML a partir des parametre fournis.
     *
     * @param doc        Document qui recoitl'element cree
     * @param name       Nom de l'element a creer, sans namespace
     * @param value      Valeur de l'attribut V a donner a l'element. Si la valeur est null, l'attribut n'est pas ajoute a l'element
     * @param parent     Noeud parent auquel sera ajoute l'element cree
     *
     * @return la reference de l'element cree et ajoute au parent
     */
    private static Element createAndAppend(Document doc, String name, String value, Node parent) {
        // Each element is created in the same namespace as the roots built by the public methods;
        // V is added as a plain attribute without a namespace.
        Element elt = doc.createElementNS("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", name);

        if (value != null) {
            elt.setAttribute("V", value);
        }

        // The element is attached before it is returned, so callers can pass the result straight
        // in as the parent of the next calls.
        parent.appendChild(elt);

        return elt;
    }

    /**
     * Permet de creer un nouveau document vide
     *
     * @return le document XML vide
     *
     * @throws ParserConfigurationException
     */
    private static Document createNewDocument() throws ParserConfigurationException {
        // A fresh factory and builder are made on each call; the builder only creates an empty
        // Document and parses nothing.
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

        return dBuilder.newDocument();
    }

    /**
     * Permet la serialisation d'un document en fichier
     *
     * @param doc Document DOM a serialiser
     * @param outputFile Fichier de sortie
     *
     * @throws TransformerException Exception provoquee par le
     * <code>Transformer</code> (non pris en charge par la methode)
     */
    private static void transformDocumentToFile(Document doc, File outputFile) throws TransformerException {
        // Transformation du DOM en fichier
        TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer transformer = tFactory.newTransformer();
        // newTransformer without a stylesheet copies the tree as it is; the output has no XML
        // declaration line and is indented.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        DOMSource domSrc = new DOMSource(doc);
        // A StreamResult on the File writes over the empty file that createNewFile left.
        StreamResult result = new StreamResult(outputFile);
        transformer.transform(domSrc, result);
    }
}
