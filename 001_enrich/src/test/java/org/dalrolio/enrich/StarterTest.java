/*
 * Checks that Starter, run with a config file and --open-flux, opens the flux editor on that flux:
 * the test saves a flux through an in-process server, writes the same settings to a properties
 * file, then starts the program on it.
 */
package org.dalrolio.enrich;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.dalrolio.enrich.client.S510.FrmEditFlux;
import org.dalrolio.enrich.client.facade.impl.basic.BasicServerFacade;
import org.dalrolio.enrich.server.impl.ServerProvider;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.dalrolio.enrich.stubs.site.UpdateSite;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Starting the program on a config file, with a flux to open from the command line. */
public class StarterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void close() throws Exception {
        // The windows go first, then the update site that TestWorkspace.configuration started for
        // this test.
        TestWorkspace.closeWindows();
        UpdateSite.stop();
    }

    @Test
    public void openFluxOptionOpensTheFluxEditor() throws Exception {
        Properties configuration = TestWorkspace.configuration(folder.getRoot());
        ServerProvider server = new ServerProvider(configuration);
        FluxModel fm = TestWorkspace.newFlux(new BasicServerFacade(server), "123");
        // The flux is saved before the server stops, and the stored settings point at the same
        // work folder.
        server.stop();
        File config = new File(folder.getRoot(), "enrich.properties");
        try (OutputStream out = new FileOutputStream(config)) {
            configuration.store(out, null);
        }
        FileUtils.copyFileToDirectory(new File("config/log4j.xml"), folder.getRoot());

        new Starter(new String[] {"--config-file", config.getPath(), "--open-flux", fm.getId()});

        // The editor's flux has no other handle than its private "flux" field; a matching id shows
        // the command-line flux was opened.
        assertEquals(fm.getId(), TestWorkspace.<FluxModel>field(TestWorkspace.showing(FrmEditFlux.class), "flux").getId());
    }
}
