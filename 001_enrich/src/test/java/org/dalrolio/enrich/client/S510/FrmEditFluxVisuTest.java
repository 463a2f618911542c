/*
 * Opens the flux editor on a flux created by hand and filled from a budget document given a
 * sommaire, clicks the editor's links, and polls the right side of its split pane until the screen
 * expected for a visualisation, état or seal state appears. The configuration sets a client
 * refresh interval of 1 and a single task thread. After each test the server's task runner is
 * stopped and awaited, and the DSC launcher cached in VisuGenerator is cleared. awaitPanel and the
 * état loop retry every 100 ms, up to 300 times. The seal test blocks the single thread with a
 * latch so that the generating screen can be seen before the seal runs.
 */
package org.dalrolio.enrich.client.S510;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSplitPane;

import org.apache.commons.io.FileUtils;
import org.dalrolio.enrich.TestWorkspace;
import org.dalrolio.enrich.client.S530.PnlTable;
import org.dalrolio.enrich.client.S540.PnlError;
import org.dalrolio.enrich.client.S540.PnlVisuAccess;
import org.dalrolio.enrich.client.S560.PnlEnCours;
import org.dalrolio.enrich.client.S560.PnlEnVote;
import org.dalrolio.enrich.client.S560.PnlGenerating;
import org.dalrolio.enrich.client.S560.PnlScelle;
import org.dalrolio.enrich.client.S560.PnlUnavailable;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.client.facade.impl.basic.BasicServerFacade;
import org.dalrolio.enrich.server.impl.ServerProvider;
import org.dalrolio.enrich.server.impl.computation.VisuGenerator;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.dalrolio.enrich.stubs.site.UpdateSite;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The visualisation and seal screens of the flux editor, refreshed by its status timer, with the
 * DSC and PRINT-COMP stand-ins.
 */
public class FrmEditFluxVisuTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept as a field because tests change odm.dsc.jar.file after the server is built, and rely on
     * the next tool run reading the changed value.
     */
    private Properties configuration;

    private ServerProvider server;

    private ServerFacade facade;

    private FluxModel fm;

    /**
     * Set by openEditorAndClick and read by awaitPanel, so awaitPanel may only be called after the
     * editor has been opened.
     */
    private JSplitPane splitter;

    @Before
    public void createFlux() throws Exception {
        configuration = TestWorkspace.configuration(folder.getRoot());
        configuration.setProperty("odm.totem.client.refresh.interval", "1");
        // One task thread: the seal test holds it to see the screen of a running seal.
        configuration.setProperty("odm.threadpool.size", "1");
        server = new ServerProvider(configuration);
        facade = new BasicServerFacade(server);
        facade.setApplicationProperties(configuration);
        // The visualisation asks for a sommaire, which the shared budget document lacks.
        File budget = folder.newFile("budget.xml");
        // The sommaire is inserted right after the loans block, with one annexe coded A1; this is
        // the single row the état test reads at index 0.
        FileUtils.writeStringToFile(budget, FileUtils.readFileToString(TestWorkspace.BUDGET, UTF_8).replace("</DATA_EMPRUNT>",
                "</DATA_EMPRUNT><DATA_SOMMAIRE><SOMMAIRE><CodeAnnexe V=\"A1\"/></SOMMAIRE></DATA_SOMMAIRE>"), UTF_8);
        // A flux created by hand, filled from the document as "Importer un flux existant" does:
        // its generated file has no REMAT version.
        fm = TestWorkspace.newFlux(facade, "123");
        // analyseFlux returns an identifier, which importFile uses to fill the hand-made flux.
        String analysed = facade.analyseFlux(budget, TestWorkspace.USER).getIdentifiant();
        // All four options are true, and an empty result means the import reported nothing, which
        // the tests need before they start.
        assertTrue(facade.importFile(fm, analysed, true, true, true, true, TestWorkspace.USER).isEmpty());
    }

    @After
    public void close() throws Exception {
        TestWorkspace.closeWindows();
        // The runner is stopped and then awaited, so no visualisation or seal task is still
        // writing to the temporary folder when it is removed.
        server.stop();
        assertTrue(server.getTaskRunner().awaitTermination(30, TimeUnit.SECONDS));
        UpdateSite.stop();
        // Clearing the cache after every test means the next test builds its launcher from its own
        // configuration.
        resetDscLauncher();
    }

    /**
     * VisuGenerator keeps the DSC launcher, built from the jar configured at its first run, in a
     * static field for the whole JVM: it is dropped before a test points DSC at another jar, and
     * after each test so that the next one gets the real tool again.
     */
    private static void resetDscLauncher() throws ReflectiveOperationException {
        // The field is static, so set takes a null target; setAccessible is needed because it is
        // private.
        java.lang.reflect.Field launcher = VisuGenerator.class.getDeclaredField("dscToolLauncher");
        launcher.setAccessible(true);
        launcher.set(null, null);
    }

    private void openEditorAndClick(String link) throws Exception {
        splitter = TestWorkspace.onEdt(() -> {
            // The last constructor argument is null; the frame is shown so its status timer and
            // link buttons work as they do for a user.
            FrmEditFlux frame = new FrmEditFlux(fm, facade, TestWorkspace.USER, null);
            frame.setVisible(true);
            // The first split pane of the frame is the one whose right side shows the screen
            // chosen by the clicked link.
            return TestWorkspace.components(frame.getContentPane(), JSplitPane.class).get(0);
        });
        click(splitter, link);
    }

    private static void click(Container root, String text) throws Exception {
        // Takes the first button whose text equals the given text; get throws
        // NoSuchElementException if no button has it.
        AbstractButton button = TestWorkspace.onEdt(() -> TestWorkspace.components(root, AbstractButton.class).stream()
                .filter(b -> text.equals(b.getText())).findFirst().get());
        TestWorkspace.act(button::doClick);
    }

    /** Waits, up to 30 s, for the timer's ticks to show a panel of this type on the right. */
    private <T extends Component> T awaitPanel(Class<T> type) throws Exception {
        // 300 tries at 100 ms each give the 30 seconds of waiting.
        for (int i = 0; i < 300; i++) {
            // Only the right side of the split pane is searched, so a panel of the same type
            // elsewhere in the frame does not count.
            List<T> found = TestWorkspace.onEdt(() -> TestWorkspace.components((Container) splitter.getRightComponent(), type));
            if (!found.isEmpty()) {
                return found.get(0);
            }
            Thread.sleep(100);
        }
        // The last answered message is added to the failure because an error dialog often explains
        // why the panel never appeared.
        throw new AssertionError(type.getSimpleName() + " not shown; message: " + TestWorkspace.answerMessage());
    }

    @Test
    public void visualisationRunShowsTheAccessPanel() throws Exception {
        openEditorAndClick("Visualiser le flux");

        click(splitter, "Lancer le processus de visualisation");

        awaitPanel(PnlVisuAccess.class);
        // The status read from the facade must be 2 once the access panel is shown.
        assertEquals(2, facade.getStatutVisualisation(fm, TestWorkspace.USER));
    }

    @Test
    public void failedToolRunShowsTheErrorAndCanBeRelaunched() throws Exception {
        // With this jar the tool run fails, so the error screen appears; the cached launcher is
        // cleared so this path is the one used.
        configuration.setProperty("odm.dsc.jar.file", "../stubs/update-site/target/update-site.jar");
        resetDscLauncher();
        openEditorAndClick("Visualiser le flux");

        click(splitter, "Lancer le processus de visualisation");

        PnlError error = awaitPanel(PnlError.class);
        // The failure is recorded on the model with the "DSC : " prefix.
        assertTrue(fm.getErrorMessage().startsWith("DSC : "));
        // The error panel must show the model's whole message in one label.
        assertTrue(TestWorkspace.components(error, JLabel.class).stream().anyMatch(label -> fm.getErrorMessage().equals(label.getText())));

        // The working jar is set again and the launcher cleared before relaunching, otherwise the
        // failing one would be reused.
        configuration.setProperty("odm.dsc.jar.file", "../stubs/dsc/target/dsc.jar");
        resetDscLauncher();
        click(error, "Relancer le processus de visualisation");
        awaitPanel(PnlVisuAccess.class);
    }

    @Test
    public void sealFlowGoesThroughEnVoteToScelle() throws Exception {
        openEditorAndClick("Valider et sceller le flux");
        // Before any visualisation has run, the seal link shows PnlUnavailable.
        awaitPanel(PnlUnavailable.class);
        facade.startGenerateVisu(fm, TestWorkspace.USER);
        // Polls the model's statut until it leaves 3 or 300 tries pass; a timeout here does not
        // fail, but the panel waits below do.
        for (int i = 0; i < 300 && fm.getStatutVisualisation() == 3; i++) {
            Thread.sleep(100);
        }
        click(splitter, "Valider et sceller le flux");

        // Clicking "Validation en cours" on the en-cours screen leads to the en-vote screen
        // awaited next.
        click(awaitPanel(PnlEnCours.class), "Validation en cours");
        CountDownLatch sealRun = new CountDownLatch(1);
        // With odm.threadpool.size set to 1, this task takes the only thread, so the seal started
        // next waits behind it.
        server.getTaskRunner().execute(() -> {
            try {
                sealRun.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                // The wait is bounded to 30 seconds, so a test that never counts down cannot hold
                // the thread for good.
                throw new IllegalStateException(ex);
            }
        });
        click(awaitPanel(PnlEnVote.class), "Valider et sceller le flux");
        // The generating screen can only be seen while the seal is queued behind the blocking
        // task.
        awaitPanel(PnlGenerating.class);
        // Releasing the latch frees the thread, and the queued seal runs.
        sealRun.countDown();

        awaitPanel(PnlScelle.class);
        // The flux status must be 2, and the server's copy, fetched by id, must carry a sealing
        // date.
        assertEquals(2, facade.getFluxStatut(fm, TestWorkspace.USER));
        assertNotNull(facade.getFluxModel(fm.getId(), TestWorkspace.USER).getDateScellement());
    }

    @Test
    public void etatRunShowsTheEtatsLinks() throws Exception {
        openEditorAndClick("Visualiser le flux");
        // The S540 PnlUnavailable is written with its full name because the S560 class imported
        // above has the same simple name.
        org.dalrolio.enrich.client.S540.PnlUnavailable launcher = awaitPanel(org.dalrolio.enrich.client.S540.PnlUnavailable.class);
        // Row 0 of the état table is the A1 annexe added to the document in the setup.
        PnlTable.Row a1 = TestWorkspace.<PnlTable.AnnexeTableModel>field(launcher, "model").getData().get(0);
        // Ticking an état in the table unticks the "document complet" box (its selection listener).
        JCheckBox complet = TestWorkspace.field(launcher, "genCompl");
        TestWorkspace.act(() -> {
            // Both changes are made in one action, so only this état, not the complete document,
            // is asked for.
            a1.setValue("DATA_SOMMAIRE.SOMMAIRE.Generer.@V", true);
            complet.setSelected(false);
        });

        click(splitter, "Lancer le processus de visualisation");

        for (int i = 0; i < 300; i++) {
            // The panel and its model are looked up again on every try, so a panel replaced by a
            // timer tick is still read.
            PnlTable.Row row = TestWorkspace.<PnlTable.AnnexeTableModel>field(
                    awaitPanel(org.dalrolio.enrich.client.S540.PnlUnavailable.class), "model").getData().get(0);
            // A last-generation date marks the run as finished; at that point the generate flag
            // must be back to FALSE and a PDF link must be set.
            if (row.getValue("DATA_SOMMAIRE.SOMMAIRE.DateDerniereGeneration.@V") != null) {
                assertEquals(Boolean.FALSE, row.getValue("DATA_SOMMAIRE.SOMMAIRE.Generer.@V"));
                assertNotNull(row.getValue("DATA_SOMMAIRE.SOMMAIRE.LienVisuPdf.@V"));
                return;
            }
            Thread.sleep(100);
        }
        // Reached only after 300 tries with no generation date, about 30 seconds.
        throw new AssertionError("the état's generation was not shown");
    }
}
