/*
 * Runs ServerProvider on the shipped enrich.properties, with odm.update.url pointed at a site that
 * UpdateSite serves from ../stubs/update-site/site and with work and temporary folders made fresh
 * for each test. The tests check that normes and the annex list come from the site, that a second
 * server built after the site stops still answers from what the first left on disk, that an
 * imported budget document regenerates with its BlocEditeur text, and that annex data is judged
 * against the schema. The site is started before each test and stopped after it.
 */
package org.dalrolio.enrich.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.server.ServerError;
import org.dalrolio.enrich.server.common.AnnexeDTO;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.dalrolio.enrich.stubs.site.UpdateSite;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A ServerProvider on a fresh work folder against the update-site stand-in, configured like the
 * shipped enrich.properties.
 */
public class ServerProviderUpdateSiteTest {

    /**
     * hasRole answers true for every role, so no call here is refused for rights;
     * ServerProviderVisuTest reuses this user.
     */
    static final EnrichUser USER = new EnrichUser() {
        @Override
        public boolean hasRole(String role) {
            return true;
        }

        public String getUserId() {
            return "enrich-user";
        }
    };

    /**
     * The annex labels expected for an M57 flux, in the form List.toString prints them.
     */
    private static final String ANNEXES = "[Etat de la dette : emprunts, Etat du personnel, Signataires]";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Properties configuration;

    @Before
    public void startSite() throws Exception {
        configuration = new Properties();
        // The path is relative to the working directory, so these tests expect to run from the
        // 003_server module folder.
        try (InputStream in = new FileInputStream("../001_enrich/config/enrich.properties")) {
            configuration.load(in);
        }
        // UpdateSite.start is given port 0, and the URL it returns replaces the configured
        // odm.update.url, so the server reads from this local site.
        configuration.setProperty("odm.update.url", UpdateSite.start(new File("../stubs/update-site/site"), 0));
        // Both folders sit under the JUnit temporary folder, so every test starts with an empty
        // work area.
        configuration.setProperty("root.location", new File(folder.getRoot(), "work").getPath());
        configuration.setProperty("root.location.temporaire", new File(folder.getRoot(), "tmp").getPath());
    }

    @After
    public void stopSite() {
        // startsOfflineOnTheFilesAlreadyLocal has already stopped the site, so UpdateSite.stop
        // runs twice in that test.
        UpdateSite.stop();
    }

    /**
     * Saves a minimal 2025 M57 BP flux and reads its id from the model after saveFlux, so the id
     * is the one the save sets.
     */
    private static String newFlux(ServerProvider server) throws Exception {
        FluxModel fm = new FluxModel();
        fm.setExercice(2025);
        fm.setNorme("M57");
        fm.setNatDec("BP");
        fm.setNatVote("1");
        fm.setCodeCollectivite("123");
        fm.setCodeBudget("01");
        server.saveFlux(fm, true, USER);
        return fm.getId();
    }

    /**
     * Only labels are compared, so the assertions do not depend on AnnexeDTO equality.
     */
    private static List<String> libelles(List<AnnexeDTO> annexes) {
        List<String> ret = new ArrayList<String>();
        for (AnnexeDTO annexe : annexes) {
            ret.add(annexe.getLibelle());
        }
        return ret;
    }

    @Test
    public void downloadsNormesAndSchema() throws Exception {
        ServerProvider server = new ServerProvider(configuration);

        // Exercice 2025 holds one norme, whose label is read from the site.
        assertEquals("[M57 - M57 (essai)]", server.getNormes(2025, USER).toString());
        assertEquals(ANNEXES, libelles(server.getAnnexesActions(newFlux(server), USER)).toString());
    }

    @Test
    public void startsOfflineOnTheFilesAlreadyLocal() throws Exception {
        ServerProvider online = new ServerProvider(configuration);
        String id = newFlux(online);
        // Called only for its effect: the online server fetches what getAnnexesActions needs while
        // the site is still up.
        online.getAnnexesActions(id, USER);
        // The first server is stopped first and the site second, so the next construction finds
        // nothing answering at odm.update.url.
        online.stop();
        UpdateSite.stop();

        // Same configuration, hence the same work folder: this server finds the flux saved by
        // newFlux and the files the first server fetched.
        ServerProvider offline = new ServerProvider(configuration);

        assertEquals("[M57 - M57 (essai)]", offline.getNormes(2025, USER).toString());
        assertEquals(ANNEXES, libelles(offline.getAnnexesActions(id, USER)).toString());
    }

    @Test
    public void importsADocumentOfTheSiteSchema() throws Exception {
        ServerProvider server = new ServerProvider(configuration);
        byte[] document = IOUtils.toByteArray(getClass().getResourceAsStream("budget-primitif-2025.xml"));

        // Import problems come back as a ServerError rather than a thrown exception; an empty one
        // means the import passed.
        ServerError errors = server.createFluxFromDocBudg(document, USER);

        assertTrue(errors.isEmpty());
        // The work folder is fresh, so the imported flux is the only one and sits at index 0.
        FluxModel fm = server.getRepository(USER).getFlux().get(0);
        assertEquals(1, server.getAnnexeNbLignes(fm, "DATA_EMPRUNT", USER));
        String generated = new String(server.getFichierGenere(fm, USER), "UTF-8");
        assertTrue(generated.contains("<BlocEditeur>Budget voté le 20 mars 2025</BlocEditeur>"));
    }

    @Test
    public void importKeepsAnEscapedBlocEditeurText() throws Exception {
        ServerProvider server = new ServerProvider(configuration);
        // The new text carries &amp;, &lt; and &gt;, which parse to &, < and >; the generated file
        // must escape them again exactly as written here.
        String document = IOUtils.toString(getClass().getResourceAsStream("budget-primitif-2025.xml"), "UTF-8")
                .replace("Budget voté le 20 mars 2025", "Budget voté &amp; publié &lt;en mairie&gt;");

        assertTrue(server.createFluxFromDocBudg(document.getBytes("UTF-8"), USER).isEmpty());

        FluxModel fm = server.getRepository(USER).getFlux().get(0);
        String generated = new String(server.getFichierGenere(fm, USER), "UTF-8");
        assertTrue(generated.contains("<BlocEditeur>Budget voté &amp; publié &lt;en mairie&gt;</BlocEditeur>"));
    }

    @Test
    public void annexDataIsCorrectOnlyWhenItPassesTheSchema() throws Exception {
        ServerProvider server = new ServerProvider(configuration);
        // One EMPRUNT line in the docbudgetaire namespace with %s as the MtEmprOrig value, so the
        // first two calls differ only in that amount.
        String data = "<data xmlns='http://www.minefi.gouv.fr/cp/demat/docbudgetaire'><DATA_EMPRUNT><EMPRUNT><CodTypEmpr V='01'/>"
                + "<LibOrgaPret V='Banque'/><MtEmprOrig V='%s'/></EMPRUNT></DATA_EMPRUNT></data>";

        // A plain decimal amount gives an empty result, while an amount with a brace and a
        // fragment that is not well-formed XML each give a non-empty one; a bare FluxModel is
        // enough for all three.
        assertTrue(server.isAnnexeValid(new FluxModel(), "DATA_EMPRUNT/EMPRUNT", String.format(data, "250000.00").getBytes("UTF-8")).isEmpty());
        assertFalse(server.isAnnexeValid(new FluxModel(), "DATA_EMPRUNT/EMPRUNT", String.format(data, "{250000").getBytes("UTF-8")).isEmpty());
        assertFalse(server.isAnnexeValid(new FluxModel(), "DATA_EMPRUNT/EMPRUNT", "<data><EMPRUNT>".getBytes("UTF-8")).isEmpty());
    }
}
