/*
 * Builds the main window on a server that already holds one sealed flux made from the shared
 * budget document, and follows the row count of the flux list panel's table as the panel's own
 * actions change the repository. A second flux is created through the dialog with collectivité 124
 * by DlgNewFluxTest.fillAndSave. A copy is then made of the sealed flux, and the flux created
 * through the dialog is deleted. The count therefore goes 1, 2, 3, 2.
 */
package org.dalrolio.enrich.client.L500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.dalrolio.enrich.TestWorkspace;
import org.dalrolio.enrich.client.FrmEnrichissement;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.client.facade.impl.basic.BasicServerFacade;
import org.dalrolio.enrich.server.impl.ServerProvider;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.dalrolio.enrich.stubs.site.UpdateSite;
import org.jdesktop.swingx.JXTable;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The main window's list of fluxes, changed through the panel's own actions. */
public class PnlListFluxTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void close() throws Exception {
        TestWorkspace.closeWindows();
        UpdateSite.stop();
    }

    @Test
    public void listsTheWorkFolderAndFollowsCreationDuplicationDeletion() throws Exception {
        // The server is kept in its own variable because its task runner must be stopped and
        // awaited before the window opens.
        ServerProvider server = new ServerProvider(TestWorkspace.configuration(folder.getRoot()));
        ServerFacade facade = new BasicServerFacade(server);
        // Only a sealed flux made from a budget document can be duplicated.
        facade.createFluxFromFile(TestWorkspace.BUDGET, TestWorkspace.USER);
        // The flux made from the budget document is the only one, at index 0.
        FluxModel sealed = facade.getRepository(TestWorkspace.USER).getFlux().get(0);
        facade.scellerFlux(sealed, TestWorkspace.USER);
        // Sealing queues the visualisation on the server's task runner; its end is awaited so it
        // does not save the repository while the panel works.
        server.stop();
        // Fails the test if the sealing work has not ended within 30 seconds.
        assertTrue(server.getTaskRunner().awaitTermination(30, TimeUnit.SECONDS));

        // The flux list panel is taken as the first component of the main window's content pane.
        PnlListFlux panel = TestWorkspace.onEdt(() -> (PnlListFlux) new FrmEnrichissement(facade, "config", TestWorkspace.USER).getContentPane().getComponent(0));
        JXTable table = TestWorkspace.components(panel, JXTable.class).get(0);
        assertEquals(1, table.getRowCount());
        // Column 2 holds the collectivité label read from the budget document.
        assertEquals("Commune d'essai", table.getValueAt(0, 2));
        // Column 5 holds the status text, which for a sealed flux begins with "Scellé le "
        // followed by its date.
        assertTrue(table.getValueAt(0, 5).toString().startsWith("Scellé le "));

        // The action handler is called with a null event, which this handler accepts.
        TestWorkspace.act(() -> panel.pbNewActionPerformed(null));
        // The dialog opened by the New action is looked up among the windows now showing.
        DlgNewFlux dlg = TestWorkspace.showing(DlgNewFlux.class);
        DlgNewFluxTest.fillAndSave(dlg, "124");
        assertEquals(2, table.getRowCount());

        // The sealed flux is copied; the table gains a third row.
        TestWorkspace.act(() -> panel.duplicateFlux(sealed));
        assertEquals(3, table.getRowCount());

        // The flux created through the dialog is deleted, not the sealed one, leaving the original
        // and its copy.
        TestWorkspace.act(() -> panel.deleteFlux(dlg.getFluxModel()));
        assertEquals(2, table.getRowCount());
    }
}
