/*
 * Writes informations générales for a new flux through the facade over an in-process server, reads
 * them back with their empreinte, saves a change with that empreinte, then repeats the same save
 * to check that it is refused. The documents are parsed namespace-aware in the budget namespace.
 * information() looks up the first Information element in that namespace, so the written and read
 * documents are searched the same way.
 */
package org.dalrolio.enrich.client.facade.impl.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dalrolio.enrich.Constants;
import org.dalrolio.enrich.TestWorkspace;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.server.ConcurrentAccessException;
import org.dalrolio.enrich.server.impl.ServerProvider;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.dalrolio.enrich.stubs.site.UpdateSite;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** The client's facade over a real in-process server: informations générales read, changed, saved. */
public class BasicServerFacadeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stopSite() {
        UpdateSite.stop();
    }

    @Test
    public void savesInformationsGeneralesAndRefusesAStaleEmpreinte() throws Exception {
        // A facade over a server on this test's own temporary folder, holding the one flux newFlux
        // creates.
        ServerFacade facade = new BasicServerFacade(new ServerProvider(TestWorkspace.configuration(folder.getRoot())));
        FluxModel fm = TestWorkspace.newFlux(facade, "123");

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document written = factory.newDocumentBuilder().parse(new InputSource(new StringReader(
                "<data xmlns='" + Constants.DOC_BUDG_NS_URI + "'><InformationsGenerales><Information Code='POP' V='1000'/></InformationsGenerales></data>")));
        // The first write passes a null empreinte and returns 1 for the single Information
        // element.
        assertEquals(1, facade.setInfosGenesData(fm, written, null, TestWorkspace.USER));

        Document dom = facade.getInfosGenesData(fm, TestWorkspace.USER);
        // The empreinte comes back as an attribute of the root element; it is taken out before the
        // document is sent back, and passed as its own argument instead.
        String empreinte = dom.getDocumentElement().getAttribute("empreinte");
        dom.getDocumentElement().removeAttribute("empreinte");
        information(dom).setAttribute("V", "2000");
        // Saving with the empreinte just read is accepted and stores V="2000".
        facade.setInfosGenesData(fm, dom, empreinte, TestWorkspace.USER);

        assertEquals("2000", information(facade.getInfosGenesData(fm, TestWorkspace.USER)).getAttribute("V"));
        try {
            // The same empreinte is stale after the save above, so the facade must throw
            // ConcurrentAccessException; fail() runs only if it does not.
            facade.setInfosGenesData(fm, dom, empreinte, TestWorkspace.USER);
            fail();
        } catch (ConcurrentAccessException expected) {
        }
    }

    private static Element information(Document dom) {
        return (Element) dom.getElementsByTagNameNS(Constants.DOC_BUDG_NS_URI, "Information").item(0);
    }
}
