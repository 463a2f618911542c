/*
 * Writes a small normes document to a temporary file, parses it with NormesParser and checks the
 * NormesModel it builds. The helper always writes an Exercice 2025 with a Nomenclature M57 that
 * holds a mixed-content Libelle and an unknown n:Inconnu element; each test supplies only the
 * content of Decision 01. The tests cover reading the tree, the error for an unknown element under
 * Decision, and writing a Vote back out through XmlOutputter.
 */
package org.dalrolio.enrich.server.impl.conf.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;

/** A normes file gives its exercices, nomenclatures, decisions and votes; unknown elements become UnknownEntity. */
public class NormesParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private NormesModel parse(String decisionContent) throws Exception {
        File f = tmp.newFile();
        // The Libelle mixes plain text with a CDATA section, and n:Inconnu has its own Libelle,
        // which must not replace the nomenclature's label.
        Files.write(f.toPath(), ("<n:Normes xmlns:n='odm:enrichissement'>\n"
                + "  <n:Exercice annee='2025'><n:Nomenclature code='M57' schema='1.0'>\n"
                + "    <n:Libelle>M57 <![CDATA[(essai)]]></n:Libelle><n:Inconnu a='1'><n:Libelle>x</n:Libelle></n:Inconnu>\n"
                + "    <n:Decision nature='01'>" + decisionContent + "</n:Decision>\n"
                + "  </n:Nomenclature></n:Exercice></n:Normes>").getBytes(StandardCharsets.UTF_8));
        // The factory is passed as it is, without the namespace awareness that RepositoryFileTest
        // turns on.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        NormesParser parser = new NormesParser(factory);
        parser.parse(f);
        return (NormesModel) parser.getMarshallable();
    }

    @Test
    public void readsTheTreeAndSkipsUnknownElementsUnderNomenclature() throws Exception {
        NormesModel normes = parse("<n:Vote nature='1'/><n:Vote nature='2'/>");
        DeclinaisonNormeModel m57 = normes.getExercice("2025").getNormeById("M57");
        assertEquals("1.0", m57.getSchema());
        assertEquals("M57 (essai)", m57.getLibelle().getText());
        // Both votes of decision 01 are kept and found by their nature attribute.
        assertNotNull(m57.getDecision("01").getVoteByNature("1"));
        assertNotNull(m57.getDecision("01").getVoteByNature("2"));
    }

    @Test
    public void unknownElementUnderDecisionIsTheOldFormat() throws Exception {
        try {
            // An unknown element under Decision must make parse throw a SAXException with this
            // fixed message; fail() catches the case where nothing is thrown.
            parse("<n:Vote nature='1'/><n:Ancien/>");
            fail();
        } catch (SAXException expected) {
            assertEquals("ce fichier de norme est à l'ancien format, ert ne peut être utilisé.", expected.getMessage());
        }
    }

    @Test
    public void voteWithOnlyASommaireKeepsTheLineDescriptionWhenWritten() throws Exception {
        // A Vote whose only child is a Sommaire; its Ligne has code, libelle and obligatoire
        // attributes and a Description child.
        NormesModel normes = parse("<n:Vote nature='1'><n:Sommaire><n:Ligne code='A1' libelle='Présentation' obligatoire='O'>"
                + "<n:Description>Vue d'ensemble</n:Description></n:Ligne></n:Sommaire></n:Vote>");
        VoteModel vote = normes.getExercice("2025").getNormeById("M57").getDecision("01").getVoteByNature("1");
        assertEquals("Vue d'ensemble", vote.getSommaire().getLignes().get(0).getDescription().getText());

        StringWriter written = new StringWriter();
        vote.marshall(new XmlOutputter(written, "UTF-8"));
        // The written elements carry no prefix, and the Description must be closed just before
        // Ligne, Sommaire and Vote; the full output is the failure message.
        assertTrue(written.toString(), written.toString().contains("<Description>Vue d'ensemble</Description></Ligne></Sommaire></Vote>"));
    }
}
