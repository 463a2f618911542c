/*
 * Imports the budget document into a ServerProvider that uses the local update site and the DSC
 * and PRINT-COMP jars built under ../stubs, then drives the control report, the visualisation and
 * the sealing through the server. Generation runs on the server's task runner, so the tests that
 * start it poll the flux status until it leaves 3 before they assert. The last test packs
 * FailingTool into a one-class jar, points odm.print-comp.jar.file at it and clears
 * VisuGenerator's static launcher around the run, so that jar is the one loaded.
 */
package org.dalrolio.enrich.server.impl;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;
import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.server.impl.computation.VisuGenerator;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.dalrolio.enrich.server.impl.conf.models.LigneSommaireGenerationModel;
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

    private static final EnrichUser USER = ServerProviderUpdateSiteTest.USER;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServerProvider server;

    private FluxModel fm;

    @Before
    public void importFlux() throws Exception {
        Properties configuration = new Properties();
        // Unlike ServerProviderUpdateSiteTest, no enrich.properties is loaded: these five
        // properties are the whole configuration.
        configuration.setProperty("odm.update.url", UpdateSite.start(new File("../stubs/update-site/site"), 0));
        configuration.setProperty("root.location", new File(folder.getRoot(), "work").getPath());
        configuration.setProperty("root.location.temporaire", new File(folder.getRoot(), "tmp").getPath());
        configuration.setProperty("odm.dsc.jar.file", "../stubs/dsc/target/dsc.jar");
        configuration.setProperty("odm.print-comp.jar.file", "../stubs/print-comp/target/print-comp.jar");
        server = new ServerProvider(configuration);
        // The returned ServerError is not checked; each test relies on the flux this import leaves
        // in the repository.
        server.createFluxFromDocBudg(IOUtils.toByteArray(getClass().getResourceAsStream("budget-primitif-2025.xml")), USER);
        fm = server.getRepository(USER).getFlux().get(0);
    }

    @After
    public void stop() {
        // Runs after every test, including the one that has already shut the task runner down.
        server.stop();
        UpdateSite.stop();
    }

    private void awaitVisualisation() throws InterruptedException {
        // Checks every 100 ms while the status stays 3 and gives up after 300 checks, about 30 s;
        // a timeout then shows as a wrong status in the caller's assertions.
        for (int i = 0; i < 300 && fm.getStatutVisualisation() == 3; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void generatesThePdfAndXhtmlViews() throws Exception {
        // startGenerateVisu returns before the work ends, so the test waits for the status to
        // change.
        server.startGenerateVisu(fm, USER);
        awaitVisualisation();

        assertEquals(2, fm.getStatutVisualisation());
        // ISO-8859-1 maps each byte to one char, so the PDF bytes become a string without loss for
        // startsWith and contains.
        String pdf = new String(server.getPdf(fm, USER, null), ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-1.4") && pdf.contains("(Collectivité : Commune d'essai)"));
        assertTrue(IOUtils.toString(server.getXhtml(fm, USER, null), UTF_8).contains("<p>Budget : Budget principal</p>"));
    }

    @Test
    public void rapportShowsTheControlMessages() throws Exception {
        // No generation is started: the control report is read straight after the import.
        String html = new String(server.getRapport(fm, USER), UTF_8);

        assertTrue(server.isRapportAvailable(fm, USER));
        // This row is the info message Dsc.check writes from LibelleColl, CodBud and Exer and from
        // the count of LigneBudget elements, here 1.
        assertTrue(html.contains("<td>Collectivité Commune d'essai, budget 01, exercice 2025 : 1 ligne(s) budgétaire(s) contrôlée(s).</td>"));
    }

    @Test
    public void sealsAGeneratedFlux() throws Exception {
        server.startGenerateVisu(fm, USER);
        awaitVisualisation();

        // The returned date is the one written into Scellement/@date; the second wait covers the
        // run that follows the seal.
        Date sealDate = server.scellerFlux(fm.getId(), USER);
        awaitVisualisation();

        assertEquals(2, fm.getStatutVisualisation());
        assertEquals(2, fm.getStatut());
        String generated = new String(server.getFichierGenere(fm, USER), UTF_8);
        // The seal date is formatted to whole seconds in the default time zone, so the check holds
        // only if the server writes it with the same pattern.
        assertTrue(generated.contains("<Scellement date=\"" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(sealDate) + "\"/>"));
    }

    /** A PRINT-COMP that fails with an Error, as a tool missing one of its classes does. */
    public static class FailingTool {
        /**
         * A constructor taking Properties and a no-argument run, the same shape as the Dsc class.
         */
        public FailingTool(Properties properties) {
        }

        public void run() {
            // An Error rather than an Exception; the assertions below require the generation to
            // record it on the etat line.
            throw new NoClassDefFoundError("org/exemple/Absente");
        }
    }

    @Test
    public void aFailingEtatLeavesTheFluxOutOfGeneration() throws Exception {
        // A jar whose manifest names FailingTool as Main-Class and whose one entry is
        // FailingTool's compiled class, copied from the test classpath.
        File jar = folder.newFile("failing-print-comp.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, FailingTool.class.getName());
        String entry = FailingTool.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry(entry));
            out.write(IOUtils.toByteArray(getClass().getClassLoader().getResourceAsStream(entry)));
        }
        // Set on the running server's configuration after construction, so the new jar is only
        // picked up by generation that starts from here on.
        server.getConfiguration().setProperty("odm.print-comp.jar.file", jar.getPath());
        // One etat A1 with a fresh line model, so the status and error checked below come only
        // from this run.
        HashMap<String, LigneSommaireGenerationModel> etats = new HashMap<String, LigneSommaireGenerationModel>();
        etats.put("A1", new LigneSommaireGenerationModel());
        fm.setListCodeEtat(etats);
        // The launcher is kept for the JVM: it is reset so that this test's tool is loaded, and
        // again afterwards so that the other tests get the stand-in back.
        Field launcher = VisuGenerator.class.getDeclaredField("printCompToolLauncher");
        launcher.setAccessible(true);
        launcher.set(null, null);
        try {
            server.startGenerateVisu(fm, USER);
            // shutdown followed by awaitTermination waits up to 30 s for the queued generation, in
            // place of polling the status.
            server.getTaskRunner().shutdown();
            server.getTaskRunner().awaitTermination(30, TimeUnit.SECONDS);
        } finally {
            launcher.set(null, null);
        }

        // the flux leaves generation: the status from before the run, or 1 when the task started
        // before startGenerateVisu put that status back and so read its 3
        assertTrue(fm.getStatutVisualisation() == 0 || fm.getStatutVisualisation() == 1);
        // The failed etat line gets status 4 and an error made of "PRINT-COMP : " followed by the
        // Error's message.
        assertEquals(Integer.valueOf(4), etats.get("A1").getStatut());
        assertEquals("PRINT-COMP : org/exemple/Absente", etats.get("A1").getErreur());
    }
}
