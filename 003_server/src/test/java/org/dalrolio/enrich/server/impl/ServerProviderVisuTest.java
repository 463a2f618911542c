package org.dalrolio.enrich.server.impl;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.dalrolio.enrich.stubs.site.UpdateSite;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Control, visualisation and sealing of an imported flux with the DSC and PRINT-COMP stand-ins
 * (built by the reactor before this module's tests: run at least the package phase).
 */
public class ServerProviderVisuTest {

    private static final EnrichUser USER = new EnrichUser() {
        @Override
        public boolean hasRole(String role) {
            return true;
        }

        public String getUserId() {
            return "enrich-user";
        }
    };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServerProvider server;

    private FluxModel fm;

    @Before
    public void importFlux() throws Exception {
        Properties configuration = new Properties();
        configuration.setProperty("odm.update.url", UpdateSite.start(new File("../stubs/update-site/site"), 0));
        configuration.setProperty("root.location", new File(folder.getRoot(), "work").getPath());
        configuration.setProperty("root.location.temporaire", new File(folder.getRoot(), "tmp").getPath());
        configuration.setProperty("odm.dsc.jar.file", "../stubs/dsc/target/dsc.jar");
        configuration.setProperty("odm.print-comp.jar.file", "../stubs/print-comp/target/print-comp.jar");
        server = new ServerProvider(configuration);
        server.createFluxFromDocBudg(IOUtils.toByteArray(getClass().getResourceAsStream("budget-primitif-2025.xml")), USER);
        fm = server.getRepository(USER).getFlux().get(0);
    }

    @After
    public void stop() {
        server.stop();
        UpdateSite.stop();
    }

    private void awaitVisualisation() throws InterruptedException {
        for (int i = 0; i < 300 && fm.getStatutVisualisation() == 3; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void generatesThePdfAndXhtmlViews() throws Exception {
        server.startGenerateVisu(fm, USER);
        awaitVisualisation();

        assertEquals(2, fm.getStatutVisualisation());
        String pdf = new String(server.getPdf(fm, USER, null), ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-1.4") && pdf.contains("(Collectivité : Commune d'essai)"));
        assertTrue(IOUtils.toString(server.getXhtml(fm, USER, null), UTF_8).contains("<p>Budget : Budget principal</p>"));
    }

    @Test
    public void rapportShowsTheControlMessages() throws Exception {
        String html = new String(server.getRapport(fm, USER), UTF_8);

        assertTrue(server.isRapportAvailable(fm, USER));
        assertTrue(html.contains("<td>Collectivité Commune d'essai, budget 01, exercice 2025 : 1 ligne(s) budgétaire(s) contrôlée(s).</td>"));
    }

    @Test
    public void sealsAGeneratedFlux() throws Exception {
        server.startGenerateVisu(fm, USER);
        awaitVisualisation();

        Date sealDate = server.scellerFlux(fm.getId(), USER);
        awaitVisualisation();

        assertEquals(2, fm.getStatutVisualisation());
        assertEquals(2, fm.getStatut());
        String generated = new String(server.getFichierGenere(fm, USER), UTF_8);
        assertTrue(generated.contains("<Scellement date=\"" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(sealDate) + "\"/>"));
    }
}
