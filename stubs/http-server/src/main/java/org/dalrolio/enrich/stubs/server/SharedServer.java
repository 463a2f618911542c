/*
 * Stands in for the shared server of mode http (odm.totem.facade=http, reached at odm.server.url),
 * which no registry serves. Written for this project: it answers the requests of the client's
 * HttpServerFacade on 127.0.0.1 by handing each one on to the project's own ServerProvider, built
 * from a config file like the basic mode's.
 */
package org.dalrolio.enrich.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshalParser;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.dalrolio.enrich.Constants;
import org.dalrolio.enrich.Version;
import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.errors.BasicExceptionDTO;
import org.dalrolio.enrich.server.common.AnnexeDTO;
import org.dalrolio.enrich.server.common.DTOParser;
import org.dalrolio.enrich.server.common.Pair;
import org.dalrolio.enrich.server.impl.ServerProvider;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.dalrolio.enrich.server.impl.conf.models.ListModel;
import org.dalrolio.enrich.server.impl.conf.models.RepositoryParser;

/**
 * A request is POST &lt;any path&gt;/&lt;method name of the client's facade&gt;, in
 * multipart/form-data with one part per argument (see HttpServerFacade). The answer is 200 with
 * the result, 204 for null or nothing, or 500 with the BasicExceptionDTO of the exception raised.
 * A flux argument names the server's live flux of that id, which the call works on; saveFlux and
 * startGenerateVisu first put the client's choice of états (listCodeEtat) on it, and
 * startGenerateVisu answers the live flux afterwards. Requests are answered one at a time.
 */
public final class SharedServer {

    private static final SAXParserFactory SAX_FACTORY = SAXParserFactory.newInstance();

    static {
        SAX_FACTORY.setNamespaceAware(true);
    }

    private static HttpServer server;
    private static Provider provider;

    private SharedServer() {
    }

    /** Argument: the config file; the port is its odm.server.port (a free one if absent). */
    public static void main(String[] args) throws Exception {
        Properties configuration = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            configuration.load(in);
        }
        String url = start(configuration, Integer.parseInt(configuration.getProperty(Constants.PROP_HTTP_SERVER_PORT, "0")));
        Runtime.getRuntime().addShutdownHook(new Thread(SharedServer::stop));
        System.out.println("Serveur partagé servi sur " + url);
    }

    /**
     * @param port the port, or 0 for a free one
     * @return the URL to give as odm.server.url, e.g. http://127.0.0.1:18766
     */
    public static synchronized String start(Properties configuration, int port) throws Exception {
        provider = new Provider(configuration);
        // The server is bound to the loopback address only, and with no executor set the JDK's
        // HttpServer runs every exchange on its one dispatcher thread, which is what makes
        // requests answered one at a time.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SharedServer::serve);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            provider.stop();
            server = null;
        }
    }

    /** The ServerProvider, with the lookup of its live flux of a given id. */
    private static final class Provider extends ServerProvider {

        Provider(Properties configuration) throws Exception {
            super(configuration);
        }

        FluxModel live(FluxModel flux) {
            return repositoryData.getFluxById(flux.getId());
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        try {
            // Only the last path segment is read as the method name, so POST /any/prefix/getNormes
            // calls getNormes; the parts are read inside the try, so a malformed body also ends in
            // a 500.
            body = answer(call(path.substring(path.lastIndexOf('/') + 1), parts(exchange)));
        } catch (Exception ex) {
            status = 500;
            body = marshal(new BasicExceptionDTO(ex));
        }
        // A null answer is sent as 204 with length -1, which the JDK server takes as no body; a
        // 500 always carries the marshalled DTO, so it never turns into a 204.
        exchange.sendResponseHeaders(body == null ? 204 : status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static Object call(String method, Map<String, byte[]> parts) throws Exception {
        EnrichUser user = user(parts);
        FluxModel flux = parts.containsKey("flux") ? (FluxModel) unmarshal(new RepositoryParser(SAX_FACTORY), parts.get("flux")) : null;
        // A flux without an id has no live copy, so live stays null for the calls that take it;
        // saveFlux with such a flux creates it, as its second argument is then true.
        FluxModel live = flux == null || flux.getId() == null ? null : provider.live(flux);
        AnnexeDTO annexe = parts.containsKey("annexe") ? (AnnexeDTO) unmarshal(new DTOParser(SAX_FACTORY), parts.get("annexe")) : null;
        switch (method) {
        case "isSiteOdmAvailable":
            return provider.isSiteOdmAvailable();
        case "isClientUpToDate":
            Version version = new Version(text(parts, "version"));
            return new Pair(Boolean.toString(provider.isClientUpToDate(version)), version.getVersion());
        case "getVersionRemat":
            return provider.readVersionOutilRematFlux(live, user);
        case "getRepository":
            return provider.getRepository(user);
        case "getFluxModel":
            return provider.getRepository(user).getFluxById(text(parts, "fluxId"));
        case "getNormes":
            return provider.getNormes(Integer.parseInt(text(parts, "exercice")), user);
        case "saveFlux":
            if (live != null) {
                live.setListCodeEtat(flux.getListCodeEtat());
            }
            return provider.saveFlux(flux, flux.getId() == null, user);
        case "createFluxFromFile":
            return provider.createFluxFromDocBudg(parts.get("file"), user);
        case "getAnnexes":
            return provider.getAnnexesActions(flux.getId(), user);
        case "getChampsAnnexe":
            return provider.getChampsAnnexe(live, annexe);
        case "getAnnexeData":
            return provider.getAnnexeData(live, annexe, user);
        case "setAnnexeData":
            return provider.setAnnexeData(live, annexe, parts.get("data"), text(parts, "empreinte"), user);
        case "getNbLignesBudget":
            return provider.getNbLignesBudget(live, user);
        case "getInfosGeneNbLignes":
            return provider.getInfosGeneNbLignes(live, user);
        case "getSommaireNbLignes":
            return provider.getSommaireNbLignes(live, user);
        case "getAnnexeNbLignes":
            return provider.getAnnexeNbLignes(live, text(parts, "annexeCode"), user);
        case "getChampsInfosGene":
            return provider.getChampsInfosGene(live);
        case "getInfosGenesData":
            return provider.getInfosGenesData(live, user);
        case "setInfosGenesData":
            return provider.setInfosGenesData(live, parts.get("data"), text(parts, "empreinte"), user);
        case "getChampsSommaire":
            return provider.getChampsSommaire(live);
        case "getChampsGenerationSommaire":
            return provider.getChampsGenerationSommaire(live);
        case "getSommaireData":
            return provider.getSommaireData(live, user);
        case "getSommaireGenerationData":
            return provider.getSommaireGenerationData(live, user);
        case "setSommaireData":
            return provider.setSommaireData(live, parts.get("data"), text(parts, "empreinte"), user);
        case "setSommaireGenerationData":
            return provider.setSommaireGenerationData(live, parts.get("data"), text(parts, "empreinte"), user);
        case "analyseFlux":
            return provider.analyseFlux(parts.get("file"), user);
        case "getVersionSchema":
            return provider.getVersionSchema(Integer.valueOf(text(parts, "exercice")), text(parts, "norme"));
        case "importFile":
            return provider.importFile(live, text(parts, "analysedFluxId"), flag(parts, "lignes"), flag(parts, "infosGenes"),
                    flag(parts, "sommaire"), flag(parts, "annexes"), user);
        case "getStatutVisualisation":
            return provider.getStatutVisualisation(flux.getId(), user);
        case "getFluxStatut":
            return provider.getFluxStatut(flux.getId(), user);
        case "setFluxEnVote":
            provider.setFluxEnVote(flux.getId(), user);
            return null;
        case "setFluxEnCours":
            provider.setFluxEnCours(flux.getId(), user);
            return null;
        case "scellerFlux":
            return provider.scellerFlux(flux.getId(), user);
        case "deleteFlux":
            return provider.deleteFlux(flux.getId(), user);
        case "duplicateFlux":
            return provider.duplicateFlux(flux.getId(), user);
        case "getSauvegarde":
            return provider.getSauvegarde(user);
        case "getFichierGenere":
            return provider.getFichierGenere(live, user);
        case "startGenerateVisu":
            live.setListCodeEtat(flux.getListCodeEtat());
            provider.startGenerateVisu(live, user);
            return live;
        case "openPdf":
            return provider.getPdf(live, user, text(parts, "fileName"));
        case "openXhtml":
            // the index file's URL is one on this machine: the client gets its content
            URL index = provider.getXhtml(live, user, text(parts, "dirName"));
            return index == null ? null : IOUtils.toByteArray(index);
        case "openRapport":
            return provider.getRapport(live, user);
        case "isRapportAvailable":
            return provider.isRapportAvailable(live, user);
        case "isAnnexeValid":
            return provider.isAnnexeValid(live, text(parts, "xpath"), parts.get("file"));
        case "getMoyennesNationales":
            return provider.getMoyennesNationales(live, user);
        default:
            throw new IllegalArgumentException("Méthode inconnue : " + method);
        }
    }

    /** The body of the answer for a result, or null for null. */
    private static byte[] answer(Object result) {
        if (result == null || result instanceof byte[]) {
            return (byte[]) result;
        }
        if (result instanceof List) {
            ListModel list = new ListModel();
            for (Object item : (List<?>) result) {
                list.addChild((XmlMarshallable) item);
            }
            result = list;
        }
        if (result instanceof XmlMarshallable) {
            return marshal((XmlMarshallable) result);
        }
        // Whatever is neither bytes, a list nor XmlMarshallable goes as UTF-8 text: a Date as its
        // epoch milliseconds (0 for the epoch itself), anything else by toString, so a Boolean
        // comes out as true or false.
        String text = result instanceof Date ? Long.toString(((Date) result).getTime()) : result.toString();
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** The user as the request names it: its id and the roles it has. */
    private static EnrichUser user(Map<String, byte[]> parts) {
        final String id = text(parts, "user");
        final List<String> roles = Arrays.asList(String.valueOf(text(parts, "roles")).split(","));
        return new EnrichUser() {
            public boolean hasRole(String role) {
                return roles.contains(role);
            }

            public String getUserId() {
                return id;
            }
        };
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] part = parts.get(name);
        return part == null ? null : new String(part, StandardCharsets.UTF_8);
    }

    private static boolean flag(Map<String, byte[]> parts, String name) {
        return Boolean.parseBoolean(text(parts, name));
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String delimiter = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = IOUtils.toByteArray(in);
        }
        // one char per byte, so the positions found in the text are those in the body
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int start = text.indexOf(delimiter);
        // Parsing stops at the delimiter followed by --, the closing one; each turn takes a part's
        // bytes from just after its blank line to just before the CRLF that precedes the next
        // delimiter, and start = end + 2 lands on that delimiter.
        while (!text.startsWith("--", start + delimiter.length())) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int end = text.indexOf("\r\n" + delimiter, headersEnd);
            // Only the name parameter of each part's headers is read; its Content-Type and any
            // filename are dropped, and a repeated name keeps the last part.
            int name = text.indexOf("; name=\"", start) + "; name=\"".length();
            parts.put(text.substring(name, text.indexOf('"', name)), Arrays.copyOfRange(body, headersEnd + 4, end));
            start = end + 2;
        }
        return parts;
    }

    private static XmlMarshallable unmarshal(XmlMarshalParser parser, byte[] xml) throws Exception {
        parser.parse(new ByteArrayInputStream(xml));
        return parser.getMarshallable();
    }

    private static byte[] marshal(XmlMarshallable object) {
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        // the outputter flushes the writer when the root element ends
        object.marshall(new XmlOutputter(new OutputStreamWriter(xml, StandardCharsets.UTF_8), "UTF-8"));
        return xml.toByteArray();
    }
}
