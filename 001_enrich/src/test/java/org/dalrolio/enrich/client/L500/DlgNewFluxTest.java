/*
 * Drives the new-flux dialog against a facade over an in-process server, then checks what the
 * facade's repository holds. Each test builds the dialog on the event thread, sets its controls by
 * field name and clicks OK. The refusal test expects the duplicate message, a user choice other
 * than INPUT_VALID and still one flux saved. The two plan de compte tests expect "_2024" to be
 * stored, whether the box is clicked once on a new flux or clicked twice on an existing one.
 * fillAndSave is also reused by the list panel's test.
 */
package org.dalrolio.enrich.client.L500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;

import org.dalrolio.enrich.TestWorkspace;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.client.facade.impl.basic.BasicServerFacade;
import org.dalrolio.enrich.server.impl.ServerProvider;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.dalrolio.enrich.stubs.site.UpdateSite;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Creating a flux by hand: a flux that exists already, and the previous year's plan de compte, forced or kept. */
public class DlgNewFluxTest {

    /**
     * A new root for each test gives each server its own empty workspace, so flux counts start
     * from nothing.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServerFacade facade;

    @Before
    public void open() throws Exception {
        // Rebuilt before every test, so no flux saved by one test is seen by the next.
        facade = new BasicServerFacade(new ServerProvider(TestWorkspace.configuration(folder.getRoot())));
    }

    /**
     * Runs after every test, passed or failed, so windows and the update site left by one test are
     * not met by the next.
     */
    @After
    public void close() throws Exception {
        TestWorkspace.closeWindows();
        UpdateSite.stop();
    }

    @Test
    public void refusesAFluxCreatedTwiceWithItsMessage() throws Exception {
        // The duplicate check is reached only if newFlux and fillAndSave give the same exercice,
        // budget and nature, with the same collectivité code 123 here.
        TestWorkspace.newFlux(facade, "123");
        // The three-argument constructor opens the dialog for a new flux, with no owner frame.
        DlgNewFlux dlg = TestWorkspace.onEdt(() -> new DlgNewFlux(null, facade, TestWorkspace.USER));
        fillAndSave(dlg, "123");

        // String.valueOf turns a missing message into "null", so the assertion fails with a
        // readable value instead of a NullPointerException; trim drops surrounding whitespace.
        assertEquals("Un flux existe déjà pour cet exercice, cette collectivité, ce budget et cette nature de décision.",
                String.valueOf(TestWorkspace.answerMessage()).trim());
        // A refused save must not leave the dialog in its valid state.
        assertNotEquals(DlgNewFlux.INPUT_VALID, dlg.getUserChoice());
        // The repository still holds only the flux created before the dialog opened.
        assertEquals(1, facade.getRepository(TestWorkspace.USER).getFlux().size());
    }

    @Test
    public void forcesThePreviousYearsPlanDeCompte() throws Exception {
        DlgNewFlux dlg = TestWorkspace.onEdt(() -> new DlgNewFlux(null, facade, TestWorkspace.USER));
        // doClick on the EDT: an exception from the box's handler fails the test.
        TestWorkspace.onEdt(() -> {
            TestWorkspace.<JCheckBox>field(dlg, "forcerPlanCompte").doClick();
            return null;
        });
        fillAndSave(dlg, "123");

        // fillAndSave sets exercice 2025, so the forced plan de compte names the year before,
        // stored as "_2024".
        assertEquals("_2024", facade.getRepository(TestWorkspace.USER).getFlux().get(0).getConserverPlanCompte());
    }

    @Test
    public void keepsThePlanDeCompteTickedAgain() throws Exception {
        // The existing flux is saved with "_2024" before the dialog opens, so the dialog starts
        // from that stored value.
        FluxModel fm = TestWorkspace.newFlux(facade, "123");
        fm.setConserverPlanCompte("_2024");
        facade.saveFlux(fm, TestWorkspace.USER);
        // The four-argument constructor opens the dialog on the existing flux fm instead of a new
        // one.
        DlgNewFlux dlg = TestWorkspace.onEdt(() -> new DlgNewFlux(null, facade, fm, TestWorkspace.USER));
        TestWorkspace.onEdt(() -> {
            JCheckBox keep = TestWorkspace.field(dlg, "conserverPlanCompte");
            // Two clicks bring the box back to the state it opened in; the stored value must
            // survive that round trip.
            keep.doClick();
            keep.doClick();
            return null;
        });
        JButton ok = TestWorkspace.field(dlg, "pbOk");
        TestWorkspace.act(ok::doClick);

        assertEquals("_2024", facade.getRepository(TestWorkspace.USER).getFlux().get(0).getConserverPlanCompte());
    }

    /** Fills the dialog's fields as a user does (exercice 2025, its first norme, BP) and saves. */
    static void fillAndSave(DlgNewFlux dlg, String codeCollectivite) throws Exception {
        // Pairs of field name and text: even indexes name a private text field of the dialog, the
        // following odd index is what is typed into it.
        String[] texts = {"dfIdPoste", "0123456", "dfCodeColl", codeCollectivite, "dfCodeBudg", "01",
            "dfLibPoste", "Trésorerie", "dfLibColl", "Commune " + codeCollectivite, "dfLibBudg", "Budget principal"};
        TestWorkspace.onEdt(() -> {
            // Committing the exercice loads its normes into the combo, after its placeholder.
            TestWorkspace.<JFormattedTextField>field(dlg, "dfExercice").setValue(2025);
            // Index 0 is the placeholder, so 1 is the first norme; this must follow setValue
            // above, or the combo does not yet hold that norme.
            TestWorkspace.<JComboBox<?>>field(dlg, "cbxNorme").setSelectedIndex(1);
            // Steps by two so that texts[i] is always a field name and texts[i + 1] its value; the
            // array length must stay even.
            for (int i = 0; i < texts.length; i += 2) {
                TestWorkspace.<JTextField>field(dlg, texts[i]).setText(texts[i + 1]);
            }
            return null;
        });
        JButton ok = TestWorkspace.field(dlg, "pbOk");
        // OK is clicked through act only after every field has been set in the block above.
        TestWorkspace.act(ok::doClick);
    }
}
