/*
 * Builds the http facade through Starter's private createFacade, with odm.totem.facade set to http
 * and the server URL returned by SharedServer.start. The tests then run informations générales
 * saves and a flux save across that connection. Each test starts from a fresh temporary folder
 * holding one flux with collectivité 123. That flux is read back from the list, so the tests work
 * on the copy the server returns. A Starter instance is obtained by stopping its constructor at
 * parseArgs, and both servers are stopped after each test.
 */
package org.dalrolio.enrich.client.facade.impl.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dalrolio.enrich.Constants;
import org.dalrolio.enrich.Starter;
import org.dalrolio.enrich.TestWorkspace;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.server.ConcurrentAccessException;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.dalrolio.enrich.server.impl.conf.models.LigneSommaireGenerationModel;
import org.dalrolio.enrich.stubs.server.SharedServer;
import org.dalrolio.enrich.stubs.site.UpdateSite;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Mode http as Starter sets it up (odm.totem.facade=http), against the shared-server stand-in on a
 * free local port, itself on the update-site stand-in.
 */
public class HttpServerFacadeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServerFacade facade;

    /** The flux as the list shows it, created through the facade. */
    private FluxModel flux;

    @Before
    public void connect() throws Exception {
        Properties configuration = new Properties();
        configuration.setProperty(Constants.PROP_TOTEM_FACADE, Constants.FACADE_HTTP);
        // Port 0 is passed to start, and the URL it returns is what the facade connects to.
        configuration.setProperty(Constants.PROP_HTTP_CLIENT_SERVER_URL, SharedServer.start(TestWorkspace.configuration(folder.getRoot()), 0));
        // getDeclaredMethod finds the private method, and setAccessible lets it be invoked from
        // this test.
        Method createFacade = Starter.class.getDeclaredMethod("createFacade", Properties.class);
        createFacade.setAccessible(true);
        // createFacade is an instance method, so it needs a Starter target; a null one would make
        // invoke throw NullPointerException.
        facade = (ServerFacade) createFacade.invoke(starter(), configuration);
        TestWorkspace.newFlux(facade, "123");
        // Exactly one flux must be listed, and its collectivité code must be 123, before any test
        // runs.
        List<FluxModel> listed = facade.getRepository(TestWorkspace.USER).getFlux();
        assertEquals(1, listed.size());
        flux = listed.get(0);
        assertEquals("123", flux.getCodeCollectivite());
    }

    @After
    public void stopServers() {
        SharedServer.stop();
        UpdateSite.stop();
    }

    /**
     * createFacade uses nothing of the Starter it runs on, and the constructor would go on to open
     * the main window: the instance is taken at the constructor's first step, which then stops.
     */
    private static Starter starter() {
        // A one-element array lets the anonymous class store the instance, since it can only
        // capture effectively final locals.
        final Starter[] starter = new Starter[1];
        try {
            new Starter(new String[0]) {
                @Override
                protected void parseArgs(String[] args) {
                    // this is recorded before the throw; the object is already allocated, so it
                    // can be returned even though its construction never finishes.
                    starter[0] = this;
                    // The exception ends the constructor right away and is swallowed by the catch
                    // below.
                    throw new IllegalStateException();
                }
            };
        } catch (Exception stopped) {
        }
        // Holds the instance only if the constructor called parseArgs; otherwise it stays null.
        return starter[0];
    }

    @Test
    public void savesAndReadsBackInformationsGenerales() throws Exception {
        // The first write passes no empreinte and returns 1 for the one Information element.
        assertEquals(1, facade.setInfosGenesData(flux, informationsGenerales("1000"), null, TestWorkspace.USER));

        Document dom = facade.getInfosGenesData(flux, TestWorkspace.USER);
        Element information = (Element) dom.getElementsByTagNameNS(Constants.DOC_BUDG_NS_URI, "Information").item(0);
        assertEquals("1000", information.getAttribute("V"));
        // The line count read over http matches the single element written.
        assertEquals(1, facade.getInfosGeneNbLignes(flux, TestWorkspace.USER));
    }

    @Test(expected = ConcurrentAccessException.class)
    public void aSaveWithAStaleEmpreinteIsRefused() throws Exception {
        facade.setInfosGenesData(flux, informationsGenerales("1000"), null, TestWorkspace.USER);
        String empreinte = facade.getInfosGenesData(flux, TestWorkspace.USER).getDocumentElement().getAttribute("empreinte");
        facade.setInfosGenesData(flux, informationsGenerales("2000"), empreinte, TestWorkspace.USER);

        facade.setInfosGenesData(flux, informationsGenerales("3000"), empreinte, TestWorkspace.USER);
    }

    /** The état choice the panels put on their copy reaches the server's flux when they save it. */
    @Test
    public void saveFluxCarriesTheEtatsChosenForGeneration() throws Exception {
        // The line is keyed by its own code, DATA_EMPRUNT, in the flux's état map.
        LigneSommaireGenerationModel ligne = new LigneSommaireGenerationModel();
        ligne.setCode("DATA_EMPRUNT");
        flux.getListCodeEtat().put("DATA_EMPRUNT", ligne);
        // Only the local copy is changed before saveFlux, so the check below shows that the map
        // was carried to the server.
        facade.saveFlux(flux, TestWorkspace.USER);

        // The flux is fetched again by id from the server, not taken from the local copy.
        assertTrue(facade.getFluxModel(flux.getId(), TestWorkspace.USER).getListCodeEtat().containsKey("DATA_EMPRUNT"));
    }

    private static Document informationsGenerales(String value) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // The value is placed in the V attribute of a single Information element coded POP, in the
        // budget namespace.
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(
                "<data xmlns='" + Constants.DOC_BUDG_NS_URI + "'><InformationsGenerales><Information Code='POP' V='" + value + "'/></InformationsGenerales></data>")));
    }
}
