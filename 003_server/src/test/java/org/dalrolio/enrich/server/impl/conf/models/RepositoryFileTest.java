/*
 * Writes a RepositoryModel with ServerProvider.saveRepository, reads it back with RepositoryParser
 * and compares the flux fields. Two other tests cover LigneSommaireGenerationModel reading its
 * generation date attribute from four threads at once, and FluxModel equality by key in a HashSet.
 */
package org.dalrolio.enrich.server.impl.conf.models;

import static org.junit.Assert.assertEquals;

import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.SAXParserFactory;

import org.dalrolio.enrich.server.impl.ServerProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.helpers.AttributesImpl;

/** repository.xml, written by the server and read back by its parser, keeps the fluxes. */
public class RepositoryFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedRepositoryReadsBackTheSameFluxes() throws Exception {
        RepositoryModel rm = new RepositoryModel(RepositoryModel.QN);
        FluxModel fm = new FluxModel();
        fm.setId("f1");
        fm.setExercice(2025);
        fm.setNorme("M57");
        // Markup characters and double quotes: the writer must escape them and the parser must
        // return them unchanged.
        fm.setCodeCollectivite("<Coll & \"fils\">");
        // A newline and a non-ASCII character, which must both come back exactly as written.
        fm.setCommentaire("ligne 1\nligne 2 €");
        // The value ends in 000 ms, so a date written to whole seconds can still read back as an
        // equal Date.
        fm.setDateScellement(new Date(1735732805000L));
        rm.addNewFlux(fm);
        File f = tmp.newFile("repository.xml");

        ServerProvider.saveRepository(rm, f);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness is set before the parser is built on this factory.
        factory.setNamespaceAware(true);
        RepositoryParser parser = new RepositoryParser(factory);
        parser.parse(f);
        RepositoryModel back = (RepositoryModel) parser.getMarshallable();

        assertEquals(1, back.getFlux().size());
        FluxModel read = back.getFluxById("f1");
        assertEquals(fm.getPK(), read.getPK());
        assertEquals(fm.getCodeCollectivite(), read.getCodeCollectivite());
        assertEquals(fm.getCommentaire(), read.getCommentaire());
        assertEquals(fm.getDateScellement(), read.getDateScellement());
    }

    @Test
    public void generationDatesAreReadRightFromSeveralThreads() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<Integer>> wrong = new ArrayList<Future<Integer>>();
        for (int t = 0; t < 4; t++) {
            // The same split as in ChampDTOTest: four tasks of 5000 indexes each, with instants
            // 86400007 ms apart.
            final long first = t * 5000L;
            wrong.add(threads.submit(() -> {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                int n = 0;
                for (long day = first; day < first + 5000; day++) {
                    String date = format.format(new Date(day * 86400007L));
                    AttributesImpl attributes = new AttributesImpl();
                    // Each instant is formatted to seconds, passed as the date-demande-generation
                    // attribute, read back by getAttributes and formatted again; any difference or
                    // exception counts one error.
                    attributes.addAttribute("", "date-demande-generation", "date-demande-generation", "CDATA", date);
                    LigneSommaireGenerationModel ligne = new LigneSommaireGenerationModel();
                    try {
                        ligne.getAttributes(new XmlAttributes(attributes));
                        n += date.equals(format.format(ligne.getDateDemandeGeneration())) ? 0 : 1;
                    } catch (Exception ex) {
                        n++;
                    }
                }
                return n;
            }));
        }
        threads.shutdown();
        for (Future<Integer> f : wrong) {
            assertEquals(0, f.get().intValue());
        }
    }

    @Test
    public void twoFluxesWithTheSameKeyAreOneInAHashSet() {
        // Two separate models that share exercice, collectivité and budget and have nothing else
        // set; the set must keep one, so equals and hashCode must agree on these fields alone.
        FluxModel[] fluxes = { new FluxModel(), new FluxModel() };
        for (FluxModel fm : fluxes) {
            fm.setExercice(2025);
            fm.setCodeCollectivite("123");
            fm.setCodeBudget("01");
        }
        assertEquals(1, new HashSet<FluxModel>(Arrays.asList(fluxes)).size());
    }
}
