package org.dalrolio.enrich.client.facade;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.dalrolio.enrich.Version;
import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.auth.UnauthorizedException;
import org.dalrolio.enrich.server.ConcurrentAccessException;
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
 * All operations accessible from the server
 * 
 */
public interface ServerFacade {
	
		
	boolean isSiteOdmAvailable() throws UnauthorizedException;
	
	boolean isClientUpToDate(Version clientVersion);
	
	String getVersionRemat(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException;

	RepositoryModel getRepository(EnrichUser user) throws UnauthorizedException;
	
	FluxModel getFluxModel(String fluxId, EnrichUser user) throws UnauthorizedException;
	
	List<Pair> getNormes(int exercice, EnrichUser user) throws UnauthorizedException;

	/**
	 * Returned ServerError chains can be passed to ClientUtils.displayErrors, which shows only
	 * entries with a non-zero code.
	 */
	ServerError saveFlux(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException;
	
	/**
	 * Also throws IOException when reading the given file fails.
	 */
	ServerError createFluxFromFile(File file, EnrichUser user) throws IOException, UnauthorizedException;

	
	/**
	 * Returns informations about the annexes for a flux
	 * @param fluxModel the flux
	 * @param user the user
	 * @return the list of AnnexeDTOs
	 * @throws UnauthorizedException if the user is not authorized
	 * @throws ServerLogicException if an error occurred 
	 */
	List<AnnexeDTO> getAnnexes(FluxModel fluxModel, EnrichUser user)
			throws UnauthorizedException, ServerLogicException;
	
	/**
	 * Returns a description of the fields of the given annexe.
	 * @param fluxModel the flux model
	 * @param annexe the attributes of the annexe
	 * @return the definition of the annexe's fields
	 * @throws ServerLogicException if there is an error
	 */
	AnnexeDefDTO getChampsAnnexe(FluxModel fluxModel, AnnexeDTO annexe)
			throws ServerLogicException;

	
	/**
	 * Returns the data of an annexe of a specified flux
	 * @param fluxModel the flux model
	 * @param annexe the attributes of the annexe
	 * @param user the user
	 * 
	 * @return the XML DOM Document containing the data
	 * @throws UnauthorizedException if the user is not authorized
	 * @throws ServerLogicException if there is an error in the server logic
	 * @throws ParserConfigurationException if there is an error in the internal parsing
	 */
	Document getAnnexeData(FluxModel fluxModel, AnnexeDTO annexe, EnrichUser user)
			throws UnauthorizedException, ServerLogicException,
					ParserConfigurationException;
	
	
	/**
	 * Saves the XML data in the server
	 * @param fluxModel the flux model
	 * @param annexe the attributes of the annexe
	 * @param data the XML document with the data
	 * @param empreinte the empreinte of the data as it was read, to detect a concurrent change
	 * @param user the user
	 * 
	 * @return the new version number
	 * @throws UnauthorizedException if the user is not authorized
	 * @throws ServerLogicException if there is an error in the server logic
	 * @throws UnauthorizedValueException if the data contains non conform values
	 * @throws ConcurrentAccessException if the data was modified concurrently
	 */
	int setAnnexeData(FluxModel fluxModel, AnnexeDTO annexe, Document data, String empreinte, EnrichUser user)
			throws UnauthorizedException, ServerLogicException,
				UnauthorizedValueException, ConcurrentAccessException;


	int getNbLignesBudget(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException;


	int getInfosGeneNbLignes(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException;


	int getSommaireNbLignes(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException;


	int getAnnexeNbLignes(FluxModel fluxModel, String annexeCode, EnrichUser user) throws UnauthorizedException;


	/**
	 * The getChamps methods take no user and check no authorization.
	 */
	AnnexeDefDTO getChampsInfosGene(FluxModel fluxModel)throws ServerLogicException;
	
	Document getInfosGenesData(FluxModel fluxModel, EnrichUser user)
			throws UnauthorizedException, ParserConfigurationException;
	
	int setInfosGenesData(FluxModel fluxModel, Document data, String empreinte,
			EnrichUser user) throws UnauthorizedException, ConcurrentAccessException;

	AnnexeDefDTO getChampsSommaire(FluxModel fluxModel) throws ServerLogicException;

	AnnexeDefDTO getChampsGenerationSommaire(FluxModel fluxModel) throws ServerLogicException;

	Document getSommaireData(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException, ParserConfigurationException;

	Document getSommaireGenerationData(FluxModel fluxModel, EnrichUser user)throws UnauthorizedException, ParserConfigurationException ;

	int setSommaireData(FluxModel fluxModel, Document data, String empreinte, EnrichUser user)throws UnauthorizedException, ConcurrentAccessException;

	int setSommaireGenerationData(FluxModel fluxModel, Document data, String empreinte, EnrichUser user)throws UnauthorizedException, ConcurrentAccessException;

	FluxInfoDTO analyseFlux(File file, EnrichUser user) throws UnauthorizedException, ServerLogicException, IOException;

	/**
	 * Takes no user and declares no checked exception.
	 */
	String getVersionSchema(Integer exercice, String norme);


	/**
	 * Imports a file into a flux
	 */
	ServerError importFile(FluxModel flux, String analysedFluxId, boolean lignes, boolean infosGenes, boolean sommaire, boolean annexes, EnrichUser user) throws UnauthorizedException;

	/**
	 * PnlVoter reads 0 and 1 as unavailable, 2 as available, 3 as generating and 4 as error.
	 * VisuCellRenderer draws the same 0 to 4 range.
	 */
	int getStatutVisualisation(FluxModel flux, EnrichUser user) throws UnauthorizedException;

	/**
	 * PnlVoter shows PnlEnCours for 0 and PnlEnVote for 1. For any other value it falls back to
	 * FluxModel.getStatut, where 2 means sealed.
	 */
	int getFluxStatut(FluxModel flux, EnrichUser user) throws UnauthorizedException;

	/**
	 * PnlVoter shows PnlEnVote for a flux whose getFluxStatut is 1.
	 */
	void setFluxEnVote(FluxModel flux, EnrichUser user) throws UnauthorizedException;

	/**
	 * PnlVoter shows PnlEnCours for a flux whose getFluxStatut is 0.
	 */
	void setFluxEnCours(FluxModel flux, EnrichUser user) throws UnauthorizedException;

	Date scellerFlux(FluxModel flux, EnrichUser user) throws UnauthorizedException;
	
	/**
	 * Procedure d'effacement d'un flux.
	 */
	ServerError deleteFlux(FluxModel flux, EnrichUser user) throws UnauthorizedException;

	ServerError duplicateFlux(FluxModel flux, EnrichUser user) throws UnauthorizedException;

	/**
	 * The whole backup comes back as one byte array held in memory.
	 */
	byte[] getSauvegarde(EnrichUser user) throws UnauthorizedException;

	/**
	 * Returns the generated file as one byte array held in memory.
	 */
	byte[] getFichierGenere(FluxModel flux, EnrichUser user) throws UnauthorizedException, ServerLogicException;

	/**
	 * While generation runs, PnlVoter shows PnlGenerating for visualisation status 3.
	 */
	void startGenerateVisu(FluxModel flux, EnrichUser user) throws UnauthorizedException, ServerLogicException;

	void openPdf(FluxModel flux, EnrichUser user, String destTempDir) throws UnauthorizedException;

	void openXhtml(FluxModel flux, EnrichUser user, String destTempDir) throws UnauthorizedException;

	void openRapport(FluxModel flux, EnrichUser user) throws UnauthorizedException, ServerLogicException;

	boolean isRapportAvailable(FluxModel flux, EnrichUser user) throws UnauthorizedException;

	int getTimeForRefreshVisualisationflux();

	void setApplicationProperties(Properties properties);
	
	Properties getApplicationProperties();
	
	String getName();

	/**
	 * Unlike most methods here, it declares no checked exception. Failures come back only through
	 * the returned ServerError.
	 */
	ServerError isAnnexeValid(FluxModel flux, String xpath, File file, EnrichUser user);

	InfosGeneralesMoyNatModel getMoyennesNationales(FluxModel flux, EnrichUser user) throws ServerLogicException;







}
