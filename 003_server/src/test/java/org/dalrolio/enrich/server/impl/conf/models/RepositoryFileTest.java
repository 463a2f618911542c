package org.dalrolio.enrich.server.impl.conf.models;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Date;

import javax.xml.parsers.SAXParserFactory;

import org.dalrolio.enrich.server.impl.ServerProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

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
        fm.setCodeCollectivite("<Coll & \"fils\">");
        fm.setCommentaire("ligne 1\nligne 2 €");
        fm.setDateScellement(new Date(1735732805000L));
        rm.addNewFlux(fm);
        File f = tmp.newFile("repository.xml");

        ServerProvider.saveRepository(rm, f);
        SAXParserFactory factory = SAXParserFactory.newInstance();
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
}
