/*
 * Stand-in for the outside PRINT-COMP renderer, which turns a budget document into its PDF and
 * XHTML views and which no registry serves. Written for this project from the contract of
 * VisuGenerator and IsolatedToolLauncher, as a plain stand-in: a one-page PDF and an index.html
 * showing the document's identity (collectivité, budget, exercice, nature) and the état's code
 * when one is asked for.
 */
package org.dalrolio.enrich.stubs.printcomp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PrintComp {

    private static final String NS = "http://www.minefi.gouv.fr/cp/demat/docbudgetaire";

    private final Properties properties;

    public PrintComp(Properties properties) {
        this.properties = properties;
    }

    public void run() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder()
                .parse(new File(properties.getProperty("print-comp.private.inputfile"))).getDocumentElement();
        List<String> lines = new ArrayList<String>();
        lines.add("Collectivité : " + value(root, "EnTeteDocBudgetaire", "LibelleColl"));
        lines.add("Budget : " + value(root, "Budget", "EnTeteBudget", "LibelleEtab"));
        lines.add("Exercice : " + value(root, "Budget", "BlocBudget", "Exer"));
        lines.add("Nature : " + value(root, "Budget", "BlocBudget", "NatDec"));
        // Only these four header values and the optional état code reach the output, the same
        // lines for both views; nothing else of the document is read.
        String codeEtat = properties.getProperty("print-comp.code.etat");
        if (codeEtat != null) {
            lines.add("État : " + codeEtat);
        }

        writePdf(lines, new File(properties.getProperty("print-comp.private.outputfile")));

        StringBuilder html = new StringBuilder("<html><head><meta http-equiv=\"Content-Type\""
                + " content=\"text/html; charset=UTF-8\"/><title>Document budgétaire</title></head>"
                + "<body><h1>Document budgétaire</h1>\n");
        for (String line : lines) {
            html.append("<p>").append(line.replace("&", "&amp;").replace("<", "&lt;")).append("</p>\n");
        }
        html.append("</body></html>\n");
        File xhtmlDir = new File(properties.getProperty("print-comp.outputXhtmlDir"));
        xhtmlDir.mkdirs();
        Files.write(new File(xhtmlDir, "index.html").toPath(), html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a one-page PDF 1.4 showing the lines in Helvetica, with its cross-reference table. */
    private static void writePdf(List<String> lines, File file) throws Exception {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 50 800 Td 20 TL");
        for (String line : lines) {
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        }
        text.append(" ET");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length " + text.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + text + "\nendstream"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        out.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < objects.length; i++) {
            // Each xref entry is the byte offset at which its object starts, taken from out.size()
            // before the object is written; startxref is likewise the offset of the xref keyword.
            xref.append(String.format("%010d 00000 n \n", out.size()));
            out.write(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        xref.append("trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + out.size() + "\n%%EOF\n");
        out.write(xref.toString().getBytes(StandardCharsets.ISO_8859_1));
        Files.write(file.toPath(), out.toByteArray());
    }

    /** The V attribute of the element at this path of child names under root, or "". */
    private static String value(Element root, String... path) {
        Element current = root;
        for (String name : path) {
            Element next = null;
            for (Node n = current.getFirstChild(); n != null && next == null; n = n.getNextSibling()) {
                if (n instanceof Element && NS.equals(n.getNamespaceURI()) && name.equals(n.getLocalName())) {
                    next = (Element) n;
                }
            }
            // A missing element at any step gives an empty value, not an error.
            if (next == null) {
                return "";
            }
            current = next;
        }
        return current.getAttribute("V");
    }
}
