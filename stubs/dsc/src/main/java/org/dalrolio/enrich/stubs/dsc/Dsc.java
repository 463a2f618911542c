/*
 * Stand-in for the outside DSC tool, which controls, calculates and seals a budget document and
 * which no registry serves. Written for this project from the contract of VisuGenerator and
 * IsolatedToolLauncher: it checks a few plain things in the assembled DocumentBudgetaire and writes
 * them as the control report read by etatRapport.xsl:
 *   <rapport action=".." source=".." nbErreurs="n"><message niveau="erreur|info">text</message>…</rapport>
 * For "calculate" and "seal" it writes the document on unchanged; "seal" first puts the seal date
 * in DocumentBudgetaire/Scellement/@date, in the input file too, so that the calculation run that
 * follows and the downloaded generated file carry it.
 */
package org.dalrolio.enrich.stubs.dsc;

import java.io.File;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Dsc {

    private static final String NS = "http://www.minefi.gouv.fr/cp/demat/docbudgetaire";

    private static final String[][] REQUIRED = {
        {"VersionSchema"},
        {"EnTeteDocBudgetaire", "LibelleColl"},
        {"Budget", "EnTeteBudget", "CodColl"},
        {"Budget", "EnTeteBudget", "CodBud"},
        {"Budget", "EnTeteBudget", "Nomenclature"},
        {"Budget", "BlocBudget", "NatDec"},
        {"Budget", "BlocBudget", "Exer"}};

    private final Properties properties;

    private int nbErreurs;

    public Dsc(Properties properties) {
        this.properties = properties;
    }

    public void run() throws Exception {
        String action = properties.getProperty("dsc.action");
        File input = new File(properties.getProperty("dsc.private.inputfile"));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();

        Document report = builder.newDocument();
        Element rapport = report.createElement("rapport");
        rapport.setAttribute("action", action);
        rapport.setAttribute("source", input.getName());
        report.appendChild(rapport);
        Document doc = null;
        try {
            doc = builder.parse(input);
            check(doc.getDocumentElement(), rapport);
        } catch (SAXException ex) {
            message(rapport, "erreur", "Document mal formé : " + ex.getMessage());
        }
        rapport.setAttribute("nbErreurs", String.valueOf(nbErreurs));
        write(report, new File(properties.getProperty("dsc.ctrl-target-file")));

        if ("ctrl-only".equals(action)) {
            return;
        }
        if (doc == null) {
            throw new IllegalStateException("Document mal formé, voir le rapport de contrôle.");
        }
        if ("seal".equals(action)) {
            Element root = doc.getDocumentElement();
            NodeList seals = root.getElementsByTagNameNS(NS, "Scellement");
            Element seal = seals.getLength() > 0 ? (Element) seals.item(0)
                    : (Element) root.appendChild(doc.createElementNS(NS, "Scellement"));
            seal.setAttribute("date", properties.getProperty("dsc.seal.date"));
            write(doc, input);
        }
        write(doc, new File(properties.getProperty("dsc.private.outputfile")));
    }

    private void check(Element root, Element rapport) {
        if (!NS.equals(root.getNamespaceURI()) || !"DocumentBudgetaire".equals(root.getLocalName())) {
            message(rapport, "erreur", "L'élément racine n'est pas DocumentBudgetaire : " + root.getTagName());
            return;
        }
        for (String[] path : REQUIRED) {
            if (value(root, path).isEmpty()) {
                message(rapport, "erreur", "Valeur absente : " + String.join("/", path) + "/@V");
            }
        }
        int lignes = root.getElementsByTagNameNS(NS, "LigneBudget").getLength();
        if (lignes == 0) {
            message(rapport, "erreur", "Aucune ligne budgétaire (LigneBudget).");
        }
        message(rapport, "info", "Collectivité " + value(root, REQUIRED[1])
                + ", budget " + value(root, REQUIRED[3]) + ", exercice " + value(root, REQUIRED[6])
                + " : " + lignes + " ligne(s) budgétaire(s) contrôlée(s).");
    }

    /** The V attribute of the element at this path of child names under root, or "". */
    private static String value(Element root, String[] path) {
        Element current = root;
        for (String name : path) {
            Element next = null;
            for (Node n = current.getFirstChild(); n != null && next == null; n = n.getNextSibling()) {
                if (n instanceof Element && NS.equals(n.getNamespaceURI()) && name.equals(n.getLocalName())) {
                    next = (Element) n;
                }
            }
            if (next == null) {
                return "";
            }
            current = next;
        }
        return current.getAttribute("V");
    }

    private void message(Element rapport, String niveau, String text) {
        Element message = rapport.getOwnerDocument().createElement("message");
        message.setAttribute("niveau", niveau);
        message.setTextContent(text);
        rapport.appendChild(message);
        if ("erreur".equals(niveau)) {
            nbErreurs++;
        }
    }

    private static void write(Document doc, File file) throws Exception {
        TransformerFactory.newDefaultInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
    }
}
