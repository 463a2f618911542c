package org.dalrolio.enrich.client.facade.impl.http;

import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshalParser;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.io.FileUtils;
import org.dalrolio.enrich.Constants;
import org.dalrolio.enrich.Version;
import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.auth.UnauthorizedException;
import org.dalrolio.enrich.client.facade.AbstractServerFacade;
import org.dalrolio.enrich.client.facade.InternalServerError;
import org.dalrolio.enrich.errors.BasicExceptionDTO;
import org.dalrolio.enrich.errors.UnexpectedException;
import org.dalrolio.enrich.server.ConcurrentAccessException;
import org.dalrolio.enrich.server.ServerError;
import org.dalrolio.enrich.server.ServerLogicException;
import org.dalrolio.enrich.server.common.AnnexeDTO;
import org.dalrolio.enrich.server.common.AnnexeDefDTO;
import org.dalrolio.enrich.server.common.DTOParser;
import org.dalrolio.enrich.server.common.FluxInfoDTO;
import org.dalrolio.enrich.server.common.Pair;
import org.dalrolio.enrich.server.common.UnauthorizedValueException;
import org.dalrolio.enrich.server.impl.NetAccess;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.dalrolio.enrich.server.impl.conf.models.InfosGeneralesMoyNatModel;
import org.dalrolio.enrich.server.impl.conf.models.ListModel;
import org.dalrolio.enrich.server.impl.conf.models.RepositoryModel;
import org.dalrolio.enrich.server.impl.conf.models.RepositoryParser;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Facade du mode "http" : le serveur partagé, joint à l'URL odm.server.url.
 * <p>
 * Every method is one request, POST &lt;url&gt;/&lt;method name&gt;, in multipart/form-data with
 * one part per argument, named after it: a plain value as its text, the user as its id ("user")
 * and the roles it has ("roles", comma-separated), a FluxModel ("flux") or AnnexeDTO ("annexe")
 * marshalled to XML, a document as its XML, a file as its content. The answer is 200 with the
 * result (a model, transfer object, list or ServerError marshalled to XML, a document as its
 * XML, bytes as they are, a plain value as its text), 204 for null or nothing, or 500 with the
 * BasicExceptionDTO of the exception the server raised.
 * <p>
 * The server works on its own live flux of the same id. What the callers change on their copy
 * before a call that relies on it goes across: the états chosen for generation (listCodeEtat),
 * which startGenerateVisu and saveFlux put on the live flux, and the header fields, which the
 * server's saveFlux copies itself. Only startGenerateVisu brings the live flux back onto the copy
 * (PnlGenerating saves that copy right after); elsewhere the callers set what the server changed
 * themselves (statut, date of sealing, visualisation status) or read the flux again.
 */
public class HttpServerFacade extends AbstractServerFacade {

	private static final SAXParserFactory SAX_FACTORY = SAXParserFactory.newInstance();

	static {
		SAX_FACTORY.setNamespaceAware(true);
	}

	private static final String[] ROLES = {EnrichUser.ROLE_LISDOCBUDG_GEST, EnrichUser.ROLE_LIST_NORMES,
			EnrichUser.ROLE_SAVE_FLUX, EnrichUser.ROLE_CREATE_FLUX_FROM_FILE};

	private final String url;

	public HttpServerFacade(URL url) {
		this.url = url.toString();
	}

	public boolean isSiteOdmAvailable() throws UnauthorizedException {
		return Boolean.parseBoolean(text(post("isSiteOdmAvailable", null)));
	}

	/**
	 * The server answers a Pair: whether the client is up to date, and the version it knows.
	 */
	public boolean isClientUpToDate(Version clientVersion) {
		Pair answer = (Pair) dto(post("isClientUpToDate", null, part("version", clientVersion.getVersion())));
		clientVersion.setVersion(answer.libelle);
		return Boolean.parseBoolean(answer.key);
	}

	public String getVersionRemat(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException {
		return text(post("getVersionRemat", user, part("flux", fluxModel)));
	}

	public RepositoryModel getRepository(EnrichUser user) throws UnauthorizedException {
		return (RepositoryModel) model(post("getRepository", user));
	}

	public FluxModel getFluxModel(String fluxId, EnrichUser user) throws UnauthorizedException {
		return (FluxModel) model(post("getFluxModel", user, part("fluxId", fluxId)));
	}

	@SuppressWarnings("unchecked")
	public List<Pair> getNormes(int exercice, EnrichUser user) throws UnauthorizedException {
		return (List<Pair>) (List<?>) ((ListModel) dto(post("getNormes", user, part("exercice", exercice)))).getData();
	}

	public ServerError saveFlux(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException {
		return (ServerError) model(post("saveFlux", user, part("flux", fluxModel)));
	}

	public ServerError createFluxFromFile(File file, EnrichUser user) throws IOException, UnauthorizedException {
		return (ServerError) model(post("createFluxFromFile", user, part("file", FileUtils.readFileToByteArray(file))));
	}

	@SuppressWarnings("unchecked")
	public List<AnnexeDTO> getAnnexes(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException, ServerLogicException {
		return (List<AnnexeDTO>) (List<?>) ((ListModel) dto(post("getAnnexes", user, part("flux", fluxModel)))).getData();
	}

	public AnnexeDefDTO getChampsAnnexe(FluxModel fluxModel, AnnexeDTO annexe) throws ServerLogicException {
		return (AnnexeDefDTO) dto(post("getChampsAnnexe", null, part("flux", fluxModel), part("annexe", annexe)));
	}

	public Document getAnnexeData(FluxModel fluxModel, AnnexeDTO annexe, EnrichUser user) throws UnauthorizedException, ServerLogicException, ParserConfigurationException {
		return toDocument(post("getAnnexeData", user, part("flux", fluxModel), part("annexe", annexe)));
	}

	public int setAnnexeData(FluxModel fluxModel, AnnexeDTO annexe, Document data, String empreinte, EnrichUser user) throws UnauthorizedException, ServerLogicException, UnauthorizedValueException, ConcurrentAccessException {
		return Integer.parseInt(text(post("setAnnexeData", user, part("flux", fluxModel), part("annexe", annexe), part("data", toBytes(data)), part("empreinte", empreinte))));
	}

	public int getNbLignesBudget(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException {
		return Integer.parseInt(text(post("getNbLignesBudget", user, part("flux", fluxModel))));
	}

	public int getInfosGeneNbLignes(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException {
		return Integer.parseInt(text(post("getInfosGeneNbLignes", user, part("flux", fluxModel))));
	}

	public int getSommaireNbLignes(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException {
		return Integer.parseInt(text(post("getSommaireNbLignes", user, part("flux", fluxModel))));
	}

	public int getAnnexeNbLignes(FluxModel fluxModel, String annexeCode, EnrichUser user) throws UnauthorizedException {
		return Integer.parseInt(text(post("getAnnexeNbLignes", user, part("flux", fluxModel), part("annexeCode", annexeCode))));
	}

	public AnnexeDefDTO getChampsInfosGene(FluxModel fluxModel) throws ServerLogicException {
		return (AnnexeDefDTO) dto(post("getChampsInfosGene", null, part("flux", fluxModel)));
	}

	public Document getInfosGenesData(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException, ParserConfigurationException {
		return toDocument(post("getInfosGenesData", user, part("flux", fluxModel)));
	}

	public int setInfosGenesData(FluxModel fluxModel, Document data, String empreinte, EnrichUser user) throws UnauthorizedException, ConcurrentAccessException {
		return Integer.parseInt(text(post("setInfosGenesData", user, part("flux", fluxModel), part("data", toBytes(data)), part("empreinte", empreinte))));
	}

	public AnnexeDefDTO getChampsSommaire(FluxModel fluxModel) throws ServerLogicException {
		return (AnnexeDefDTO) dto(post("getChampsSommaire", null, part("flux", fluxModel)));
	}

	public AnnexeDefDTO getChampsGenerationSommaire(FluxModel fluxModel) throws ServerLogicException {
		return (AnnexeDefDTO) dto(post("getChampsGenerationSommaire", null, part("flux", fluxModel)));
	}

	public Document getSommaireData(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException, ParserConfigurationException {
		return toDocument(post("getSommaireData", user, part("flux", fluxModel)));
	}

	public Document getSommaireGenerationData(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException, ParserConfigurationException {
		return toDocument(post("getSommaireGenerationData", user, part("flux", fluxModel)));
	}

	public int setSommaireData(FluxModel fluxModel, Document data, String empreinte, EnrichUser user) throws UnauthorizedException, ConcurrentAccessException {
		return Integer.parseInt(text(post("setSommaireData", user, part("flux", fluxModel), part("data", toBytes(data)), part("empreinte", empreinte))));
	}

	public int setSommaireGenerationData(FluxModel fluxModel, Document data, String empreinte, EnrichUser user) throws UnauthorizedException, ConcurrentAccessException {
		return Integer.parseInt(text(post("setSommaireGenerationData", user, part("flux", fluxModel), part("data", toBytes(data)), part("empreinte", empreinte))));
	}

	public FluxInfoDTO analyseFlux(File file, EnrichUser user) throws UnauthorizedException, ServerLogicException, IOException {
		return (FluxInfoDTO) dto(post("analyseFlux", user, part("file", FileUtils.readFileToByteArray(file))));
	}

	public String getVersionSchema(Integer exercice, String norme) {
		return text(post("getVersionSchema", null, part("exercice", exercice), part("norme", norme)));
	}

	public ServerError importFile(FluxModel flux, String analysedFluxId, boolean lignes, boolean infosGenes, boolean sommaire, boolean annexes, EnrichUser user) throws UnauthorizedException {
		return (ServerError) model(post("importFile", user, part("flux", flux), part("analysedFluxId", analysedFluxId),
				part("lignes", lignes), part("infosGenes", infosGenes), part("sommaire", sommaire), part("annexes", annexes)));
	}

	public int getStatutVisualisation(FluxModel flux, EnrichUser user) throws UnauthorizedException {
		return Integer.parseInt(text(post("getStatutVisualisation", user, part("flux", flux))));
	}

	public int getFluxStatut(FluxModel flux, EnrichUser user) throws UnauthorizedException {
		return Integer.parseInt(text(post("getFluxStatut", user, part("flux", flux))));
	}

	public void setFluxEnVote(FluxModel flux, EnrichUser user) throws UnauthorizedException {
		post("setFluxEnVote", user, part("flux", flux));
	}

	public void setFluxEnCours(FluxModel flux, EnrichUser user) throws UnauthorizedException {
		post("setFluxEnCours", user, part("flux", flux));
	}

	/**
	 * The date comes as its milliseconds, so the caller's copy gets the very date the server set.
	 */
	public Date scellerFlux(FluxModel flux, EnrichUser user) throws UnauthorizedException {
		return new Date(Long.parseLong(text(post("scellerFlux", user, part("flux", flux)))));
	}

	public ServerError deleteFlux(FluxModel flux, EnrichUser user) throws UnauthorizedException {
		return (ServerError) model(post("deleteFlux", user, part("flux", flux)));
	}

	public ServerError duplicateFlux(FluxModel flux, EnrichUser user) throws UnauthorizedException {
		return (ServerError) model(post("duplicateFlux", user, part("flux", flux)));
	}

	public byte[] getSauvegarde(EnrichUser user) throws UnauthorizedException {
		return post("getSauvegarde", user);
	}

	public byte[] getFichierGenere(FluxModel flux, EnrichUser user) throws UnauthorizedException, ServerLogicException {
		return post("getFichierGenere", user, part("flux", flux));
	}

	/**
	 * The server answers the live flux as it left it (date of the request, visualisation status,
	 * date of the generated file), which is copied onto the caller's flux, as PnlGenerating saves
	 * that flux afterwards.
	 */
	public void startGenerateVisu(FluxModel flux, EnrichUser user) throws UnauthorizedException, ServerLogicException {
		FluxModel live = (FluxModel) model(post("startGenerateVisu", user, part("flux", flux)));
		live.copyTo(flux);
		flux.setListCodeEtat(live.getListCodeEtat());
	}

	/**
	 * @param fileName the PDF of one état (its LienVisuPdf), or null for the whole flux
	 */
	public void openPdf(FluxModel flux, EnrichUser user, String fileName) throws UnauthorizedException {
		open(post("openPdf", user, part("flux", flux), part("fileName", fileName)), ".pdf");
	}

	/**
	 * The server's XHTML lies in its own folders, so the index file's content is fetched and opened
	 * here.
	 *
	 * @param dirName the XHTML folder of one état (its LienVisuHtml), or null for the whole flux
	 */
	public void openXhtml(FluxModel flux, EnrichUser user, String dirName) throws UnauthorizedException {
		open(post("openXhtml", user, part("flux", flux), part("dirName", dirName)), ".html");
	}

	public void openRapport(FluxModel flux, EnrichUser user) throws UnauthorizedException, ServerLogicException {
		open(post("openRapport", user, part("flux", flux)), ".html");
	}

	public boolean isRapportAvailable(FluxModel flux, EnrichUser user) throws UnauthorizedException {
		return Boolean.parseBoolean(text(post("isRapportAvailable", user, part("flux", flux))));
	}

	public String getName() {
		return Constants.FACADE_HTTP;
	}

	/**
	 * @param xpath the path of the rows to check in the file
	 */
	public ServerError isAnnexeValid(FluxModel flux, String xpath, File file, EnrichUser user) {
		try {
			return (ServerError) model(post("isAnnexeValid", user, part("flux", flux), part("xpath", xpath), part("file", FileUtils.readFileToByteArray(file))));
		} catch (IOException ex) {
			throw new UnexpectedException(ex);
		}
	}

	public InfosGeneralesMoyNatModel getMoyennesNationales(FluxModel flux, EnrichUser user) throws ServerLogicException {
		return (InfosGeneralesMoyNatModel) model(post("getMoyennesNationales", user, part("flux", flux)));
	}

	/**
	 * Sends one request and returns the body of the answer, or null.
	 * <p>
	 * The server sends back only the checked exceptions that the Server method it called declares,
	 * and each facade method declares those of its Server method, so the rebuilt exception is
	 * thrown as it is: E lets this one method serve them all. An exception that cannot be rebuilt
	 * (no constructor taking the message) comes as an InternalServerError.
	 *
	 * @param user null for the calls that take none
	 * @param parts the arguments; a null part (null argument) is not sent
	 */
	@SuppressWarnings("unchecked")
	private <E extends Exception> byte[] post(String method, EnrichUser user, Part... parts) throws E {
		List<Part> sent = new ArrayList<Part>();
		if (user != null) {
			StringBuilder roles = new StringBuilder();
			for (String role : ROLES) {
				if (user.hasRole(role)) {
					roles.append(role).append(',');
				}
			}
			sent.add(part("user", user.getUserId()));
			sent.add(part("roles", roles));
		}
		for (Part part : parts) {
			if (part != null) {
				sent.add(part);
			}
		}
		PostMethod request = NetAccess.newPostMethod(getApplicationProperties(), url + "/" + method);
		try {
			request.setRequestEntity(new MultipartRequestEntity(sent.toArray(new Part[sent.size()]), request.getParams()));
			int status = NetAccess.getHttpClient(getApplicationProperties()).executeMethod(request);
			byte[] body = request.getResponseBody();
			if (status == 500) {
				BasicExceptionDTO dto = (BasicExceptionDTO) model(body);
				try {
					throw (E) dto.createException();
				} catch (ReflectiveOperationException ex) {
					throw new InternalServerError(dto.getClassName() + " : " + dto.getMessage());
				}
			}
			return status == 204 ? null : body;
		} catch (IOException ex) {
			throw new UnexpectedException(ex);
		} finally {
			request.releaseConnection();
		}
	}

	/** A plain value as its text, or null for null. */
	private static Part part(String name, Object value) {
		return value == null ? null : new StringPart(name, value.toString(), "UTF-8");
	}

	private static Part part(String name, byte[] content) {
		return new FilePart(name, new ByteArrayPartSource(name, content));
	}

	private static Part part(String name, XmlMarshallable object) {
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		// the outputter flushes the writer when the root element ends
		object.marshall(new XmlOutputter(new OutputStreamWriter(xml, StandardCharsets.UTF_8), "UTF-8"));
		return part(name, xml.toByteArray());
	}

	private static String text(byte[] body) {
		return body == null ? null : new String(body, StandardCharsets.UTF_8);
	}

	/** A model, ServerError or BasicExceptionDTO. */
	private static XmlMarshallable model(byte[] xml) {
		try {
			return unmarshal(new RepositoryParser(SAX_FACTORY), xml);
		} catch (SAXException | ParserConfigurationException ex) {
			throw new UnexpectedException(ex);
		}
	}

	/** A transfer object of server.common, or a list of them. */
	private static XmlMarshallable dto(byte[] xml) {
		try {
			return unmarshal(new DTOParser(SAX_FACTORY), xml);
		} catch (SAXException | ParserConfigurationException ex) {
			throw new UnexpectedException(ex);
		}
	}

	private static XmlMarshallable unmarshal(XmlMarshalParser parser, byte[] xml) throws SAXException {
		if (xml == null) {
			return null;
		}
		try {
			parser.parse(new ByteArrayInputStream(xml));
		} catch (IOException ex) {
			throw new UnexpectedException(ex);
		}
		return parser.getMarshallable();
	}
}
