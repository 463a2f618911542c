package org.dalrolio.enrich.client.facade.impl.basic;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.dalrolio.enrich.Constants;
import org.dalrolio.enrich.Version;
import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.auth.UnauthorizedException;
import org.dalrolio.enrich.client.facade.AbstractServerFacade;
import org.dalrolio.enrich.errors.UnexpectedException;
import org.dalrolio.enrich.server.ConcurrentAccessException;
import org.dalrolio.enrich.server.Server;
import org.dalrolio.enrich.server.ServerError;
import org.dalrolio.enrich.server.ServerLogicException;
import org.dalrolio.enrich.server.common.AnnexeDTO;
import org.dalrolio.enrich.server.common.AnnexeDefDTO;
import org.dalrolio.enrich.server.common.FluxInfoDTO;
import org.dalrolio.enrich.server.common.Pair;
import org.dalrolio.enrich.server.common.UnauthorizedValueException;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.dalrolio.enrich.server.impl.conf.models.InfosGeneralesMoyNatModel;
import org.dalrolio.enrich.server.impl.conf.models.RepositoryModel;
import org.w3c.dom.Document;

/**
 * Facade du mode "basic" : le serveur tourne dans le même processus que le client.
 * The client's FluxModel instances are the server's own, so they are passed through as they are;
 * documents cross as bytes on the server side and as modifiable DOMs on the client side.
 */
public class BasicServerFacade extends AbstractServerFacade {

	/**
	 * The only state this class holds. It is final, so a facade always talks to the same server.
	 */
	private final Server server;

	public BasicServerFacade(Server server) {
		this.server = server;
	}

	public boolean isSiteOdmAvailable() throws UnauthorizedException {
		return server.isSiteOdmAvailable();
	}

	public boolean isClientUpToDate(Version clientVersion) {
		return server.isClientUpToDate(clientVersion);
	}

	public String getVersionRemat(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException {
		return server.readVersionOutilRematFlux(fluxModel, user);
	}

	public RepositoryModel getRepository(EnrichUser user) throws UnauthorizedException {
		return server.getRepository(user);
	}

	public FluxModel getFluxModel(String fluxId, EnrichUser user) throws UnauthorizedException {
		// Loads the whole repository to look up a single flux. For an unknown id the result is
		// whatever getFluxById returns.
		return server.getRepository(user).getFluxById(fluxId);
	}

	public List<Pair> getNormes(int exercice, EnrichUser user) throws UnauthorizedException {
		return server.getNormes(exercice, user);
	}

	public ServerError saveFlux(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException {
		// the server's flag means "new flux": a flux without id is created
		return server.saveFlux(fluxModel, fluxModel.getId() == null, user);
	}

	public ServerError createFluxFromFile(File file, EnrichUser user) throws IOException, UnauthorizedException {
		// The whole file is read into memory before the server sees it. A read failure reaches the
		// caller as the checked IOException, which PnlListFlux reports in a dialog.
		return server.createFluxFromDocBudg(FileUtils.readFileToByteArray(file), user);
	}

	public List<AnnexeDTO> getAnnexes(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException, ServerLogicException {
		// Only the flux id goes to the server, unlike getChampsAnnexe, which takes the whole
		// model.
		return server.getAnnexesActions(fluxModel.getId(), user);
	}

	public AnnexeDefDTO getChampsAnnexe(FluxModel fluxModel, AnnexeDTO annexe) throws ServerLogicException {
		// No user is involved, so this call cannot fail for lack of authorisation.
		return server.getChampsAnnexe(fluxModel, annexe);
	}

	public Document getAnnexeData(FluxModel fluxModel, AnnexeDTO annexe, EnrichUser user) throws UnauthorizedException, ServerLogicException, ParserConfigurationException {
		return toDocument(server.getAnnexeData(fluxModel, annexe, user));
	}

	public int setAnnexeData(FluxModel fluxModel, AnnexeDTO annexe, Document data, String empreinte, EnrichUser user) throws UnauthorizedException, ServerLogicException, UnauthorizedValueException, ConcurrentAccessException {
		// The DOM is serialised with a default Transformer. The empreinte goes along with the
		// bytes, and the int result and any ConcurrentAccessException come straight from the
		// server.
		return server.setAnnexeData(fluxModel, annexe, toBytes(data), empreinte, user);
	}

	public int getNbLignesBudget(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException {
		return server.getNbLignesBudget(fluxModel, user);
	}

	public int getInfosGeneNbLignes(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException {
		return server.getInfosGeneNbLignes(fluxModel, user);
	}

	public int getSommaireNbLignes(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException {
		return server.getSommaireNbLignes(fluxModel, user);
	}

	public int getAnnexeNbLignes(FluxModel fluxModel, String annexeCode, EnrichUser user) throws UnauthorizedException {
		return server.getAnnexeNbLignes(fluxModel, annexeCode, user);
	}

	public AnnexeDefDTO getChampsInfosGene(FluxModel fluxModel) throws ServerLogicException {
		return server.getChampsInfosGene(fluxModel);
	}

	public Document getInfosGenesData(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException, ParserConfigurationException {
		// Same conversion as getAnnexeData: null stays null, and unparsable bytes throw
		// UnexpectedException.
		return toDocument(server.getInfosGenesData(fluxModel, user));
	}

	public int setInfosGenesData(FluxModel fluxModel, Document data, String empreinte, EnrichUser user) throws UnauthorizedException, ConcurrentAccessException {
		return server.setInfosGenesData(fluxModel, toBytes(data), empreinte, user);
	}

	public AnnexeDefDTO getChampsSommaire(FluxModel fluxModel) throws ServerLogicException {
		return server.getChampsSommaire(fluxModel);
	}

	public AnnexeDefDTO getChampsGenerationSommaire(FluxModel fluxModel) throws ServerLogicException {
		return server.getChampsGenerationSommaire(fluxModel);
	}

	public Document getSommaireData(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException, ParserConfigurationException {
		return toDocument(server.getSommaireData(fluxModel, user));
	}

	public Document getSommaireGenerationData(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException, ParserConfigurationException {
		return toDocument(server.getSommaireGenerationData(fluxModel, user));
	}

	public int setSommaireData(FluxModel fluxModel, Document data, String empreinte, EnrichUser user) throws UnauthorizedException, ConcurrentAccessException {
		return server.setSommaireData(fluxModel, toBytes(data), empreinte, user);
	}

	public int setSommaireGenerationData(FluxModel fluxModel, Document data, String empreinte, EnrichUser user) throws UnauthorizedException, ConcurrentAccessException {
		return server.setSommaireGenerationData(fluxModel, toBytes(data), empreinte, user);
	}

	public FluxInfoDTO analyseFlux(File file, EnrichUser user) throws UnauthorizedException, ServerLogicException, IOException {
		// Reads the file whole, like createFluxFromFile, and returns the server's analysis as it
		// is.
		return server.analyseFlux(FileUtils.readFileToByteArray(file), user);
	}

	public String getVersionSchema(Integer exercice, String norme) {
		return server.getVersionSchema(exercice, norme);
	}

	public ServerError importFile(FluxModel flux, String analysedFluxId, boolean lignes, boolean infosGenes, boolean sommaire, boolean annexes, EnrichUser user) throws UnauthorizedException {
		return server.importFile(flux, analysedFluxId, lignes, infosGenes, sommaire, annexes, user);
	}

	public int getStatutVisualisation(FluxModel flux, EnrichUser user) throws UnauthorizedException {
		// This call and the lifecycle calls below pass only flux.getId(), so the server works from
		// the id rather than the client's model.
		return server.getStatutVisualisation(flux.getId(), user);
	}

	public int getFluxStatut(FluxModel flux, EnrichUser user) throws UnauthorizedException {
		return server.getFluxStatut(flux.getId(), user);
	}

	public void setFluxEnVote(FluxModel flux, EnrichUser user) throws UnauthorizedException {
		server.setFluxEnVote(flux.getId(), user);
	}

	public void setFluxEnCours(FluxModel flux, EnrichUser user) throws UnauthorizedException {
		server.setFluxEnCours(flux.getId(), user);
	}

	public Date scellerFlux(FluxModel flux, EnrichUser user) throws UnauthorizedException {
		return server.scellerFlux(flux.getId(), user);
	}

	public ServerError deleteFlux(FluxModel flux, EnrichUser user) throws UnauthorizedException {
		return server.deleteFlux(flux.getId(), user);
	}

	public ServerError duplicateFlux(FluxModel flux, EnrichUser user) throws UnauthorizedException {
		return server.duplicateFlux(flux.getId(), user);
	}

	public byte[] getSauvegarde(EnrichUser user) throws UnauthorizedException {
		// The whole backup archive comes back as a single byte array, which PnlListFlux writes to
		// disk.
		return server.getSauvegarde(user);
	}

	public byte[] getFichierGenere(FluxModel flux, EnrichUser user) throws UnauthorizedException, ServerLogicException {
		return server.getFichierGenere(flux, user);
	}

	public void startGenerateVisu(FluxModel flux, EnrichUser user) throws UnauthorizedException, ServerLogicException {
		server.startGenerateVisu(flux, user);
	}

	/**
	 * @param fileName the PDF of one état (its LienVisuPdf), or null for the whole flux
	 */
	public void openPdf(FluxModel flux, EnrichUser user, String fileName) throws UnauthorizedException {
		// When the server returns no bytes, open shows the "nothing generated" message instead of
		// writing an empty file.
		open(server.getPdf(flux, user, fileName), ".pdf");
	}

	/**
	 * @param dirName the XHTML folder of one état (its LienVisuHtml), or null for the whole flux
	 */
	public void openXhtml(FluxModel flux, EnrichUser user, String dirName) throws UnauthorizedException {
		// XHTML is not copied into a temporary file; the URL from the server is opened in the
		// browser directly.
		URL url = server.getXhtml(flux, user, dirName);
		if (url == null) {
			// A null URL gives the same message as a missing PDF.
			nothingToShow();
			return;
		}
		try {
			Desktop.getDesktop().browse(url.toURI());
		} catch (Exception ex) {
			// Any failure is rethrown unchecked, whether a URL that cannot become a URI or a
			// desktop without browse support.
			throw new UnexpectedException(ex);
		}
	}

	public void openRapport(FluxModel flux, EnrichUser user) throws UnauthorizedException, ServerLogicException {
		// The .html suffix lets the desktop open the report with the application registered for
		// HTML.
		open(server.getRapport(flux, user), ".html");
	}

	public boolean isRapportAvailable(FluxModel flux, EnrichUser user) throws UnauthorizedException {
		return server.isRapportAvailable(flux, user);
	}

	public String getName() {
		return Constants.FACADE_BASIC;
	}

	/**
	 * @param xpath the path of the rows to check in the file
	 */
	public ServerError isAnnexeValid(FluxModel flux, String xpath, File file, EnrichUser user) {
		try {
			// The user is not passed to the server here. A read failure becomes an
			// UnexpectedException, unlike the checked IOException that createFluxFromFile lets
			// through.
			return server.isAnnexeValid(flux, xpath, FileUtils.readFileToByteArray(file));
		} catch (IOException ex) {
			throw new UnexpectedException(ex);
		}
	}

	public InfosGeneralesMoyNatModel getMoyennesNationales(FluxModel flux, EnrichUser user) throws ServerLogicException {
		// The user argument is passed through to the server unchanged.
		return server.getMoyennesNationales(flux, user);
	}
}
