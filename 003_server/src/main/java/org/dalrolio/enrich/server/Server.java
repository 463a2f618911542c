package org.dalrolio.enrich.server;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.dalrolio.enrich.Version;
import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.auth.UnauthorizedException;
import org.dalrolio.enrich.server.common.AnnexeDTO;
import org.dalrolio.enrich.server.common.AnnexeDefDTO;
import org.dalrolio.enrich.server.common.FluxInfoDTO;
import org.dalrolio.enrich.server.common.Pair;
import org.dalrolio.enrich.server.common.UnauthorizedValueException;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.dalrolio.enrich.server.impl.conf.models.InfosGeneralesMoyNatModel;
import org.dalrolio.enrich.server.impl.conf.models.RepositoryModel;

/**
 * Operations the client calls on the server. Most take the connected EnrichUser and declare
 * UnauthorizedException. The field-definition getters (getChamps*), isAnnexeValid and
 * getConfiguration take no user.
 */
public interface Server {
  /** indique si le site odm est connu */
  boolean isSiteOdmAvailable() throws UnauthorizedException;

  /**
   * Indique si le client est à jour par rapport au serveur
   *
   * @param clientVersion
   * @return
   */
  boolean isClientUpToDate(Version clientVersion);

  /** arret du serveur */
  void stop();

  // *****************************
  // * Gestion du repository xml *
  // *****************************
  RepositoryModel getRepository(EnrichUser user) throws UnauthorizedException;

  // **************************
  // * Gestion du combo norme *
  // **************************
  List<Pair> getNormes(int normeId, EnrichUser user) throws UnauthorizedException;

  // *********************
  // * Gestion des flux  *
  // *********************
  ServerError saveFlux(FluxModel flux, boolean allowOverwrite, EnrichUser user) throws UnauthorizedException;

  /**
   * zipData is the raw archive content. Apart from authorization, the outcome comes back as a
   * ServerError, whose isEmpty() also looks at chained causes.
   */
  ServerError createFluxFromDocBudg(byte[] zipData, EnrichUser user) throws UnauthorizedException;

  // ****************************
  // * Gestion du flux demat    *
  // ****************************
  List<AnnexeDTO> getAnnexesActions(String normeId, EnrichUser user) throws UnauthorizedException, ServerLogicException;

  /**
   * Same parameters as getAnnexesActions. The norme id is a String here, while getNormes takes an
   * int.
   */
  List<AnnexeDTO> getAnnexesSchema(String normeId, EnrichUser user) throws UnauthorizedException, ServerLogicException;

  /**
   * Takes no user and cannot throw UnauthorizedException, unlike the data getters.
   */
  AnnexeDefDTO getChampsAnnexe(FluxModel flux, AnnexeDTO annexeDto) throws ServerLogicException;

  /**
   * récupération des données d'une annexe de type action
   *
   * @param flux : le flux dematerialisation
   * @param annexe : l'annexe demandee
   * @param user : l'utilisateur connecte
   * @return donnees
   * @throws UnauthorizedException
   */
  byte[] getAnnexeData(FluxModel flux, AnnexeDTO annexe, EnrichUser user) throws UnauthorizedException;

  /**
   * Enregistrement d'une annexe
   *
   * @param flux : le flux dematerialisation
   * @param annexe : l'annexe demandee
   * @param user : l'utilisateur connecte
   * @return le nombre de ligne de data
   * @throws UnauthorizedException
   * @throws UnauthorizedValueException
   * @throws ServerLogicException
   * @throws ConcurrentAccessException
   */
  int setAnnexeData(FluxModel flux, AnnexeDTO annexe, byte[] data, String xpath, EnrichUser user)
      throws UnauthorizedException, UnauthorizedValueException, ServerLogicException, ConcurrentAccessException;

  /**
   * The line-count getters take the same flux and user as the matching data getters.
   * getAnnexeNbLignes picks the annexe by its code string, not by an AnnexeDTO.
   */
  int getNbLignesBudget(FluxModel flux, EnrichUser user) throws UnauthorizedException;

  int getInfosGeneNbLignes(FluxModel flux, EnrichUser user) throws UnauthorizedException;

  int getSommaireNbLignes(FluxModel flux, EnrichUser user) throws UnauthorizedException;

  int getAnnexeNbLignes(FluxModel flux, String annexeCode, EnrichUser user) throws UnauthorizedException;

  // -------------
  // Informations generales
  // -------------
  AnnexeDefDTO getChampsInfosGene(FluxModel flux) throws ServerLogicException;

  /**
   * Data moves as raw bytes both ways. The matching setter also needs the xpath of the target
   * node.
   */
  byte[] getInfosGenesData(FluxModel flux, EnrichUser user) throws UnauthorizedException;

  /**
   * Declares ConcurrentAccessException but, unlike setAnnexeData, neither
   * UnauthorizedValueException nor ServerLogicException.
   */
  int setInfosGenesData(FluxModel flux, byte[] data, String xpath, EnrichUser user)
      throws UnauthorizedException, ConcurrentAccessException;

  // -------------
  // Sommaire
  // -------------
  AnnexeDefDTO getChampsSommaire(FluxModel flux) throws ServerLogicException;

  /**
   * Sommaire has two field definitions, plain and generation, each with its own data getter and
   * setter.
   */
  AnnexeDefDTO getChampsGenerationSommaire(FluxModel flux) throws ServerLogicException;

  byte[] getSommaireData(FluxModel flux, EnrichUser user) throws UnauthorizedException;

  byte[] getSommaireGenerationData(FluxModel flux, EnrichUser user) throws UnauthorizedException;

  int setSommaireData(FluxModel flux, byte[] data, String xpath, EnrichUser user)
      throws UnauthorizedException, ConcurrentAccessException;

  int setSommaireGenerationData(FluxModel flux, byte[] data, String xpath, EnrichUser user)
      throws UnauthorizedException, ConcurrentAccessException;

  /**
   * Receives zip bytes like createFluxFromDocBudg. Problems are thrown as ServerLogicException
   * rather than returned as a ServerError.
   */
  FluxInfoDTO analyseFlux(byte[] zipData, EnrichUser user) throws UnauthorizedException, ServerLogicException;

  /**
   * lecture de la version de l'outil Remat utilisee pour generer le flux
   *
   * @param flux
   * @param user
   * @return
   * @throws UnauthorizedException
   */
  String readVersionOutilRematFlux(FluxModel flux, EnrichUser user) throws UnauthorizedException;

  /**
   * Recuperation de la derniere version de schema publiee.
   *
   * @return
   */
  String getLastPublishedSchemaVersion();

  /**
   * Récupération du nom du fichier pour le schéma de type "type" dans la version "version" du schéma odm.
   * @param version de la norme odm
   * @param type de schema xsd
   * @return le nom du schéma
   */
  String getVersionSchema(Integer version, String type);

  /**
   * The four flags choose what is taken from the file at path. Failures other than authorization
   * come back in the returned ServerError.
   */
  ServerError importFile(FluxModel flux, String path, boolean entete, boolean annexes, boolean sommaire, boolean tout, EnrichUser user)
      throws UnauthorizedException;

  // **********************
  // * Etat de visualisation
  // **********************
  /**
   * Lecture de l'etat de la visualisation
   *
   * @param fluxId
   * @param user
   * @return
   * @throws UnauthorizedException
   */
  int getStatutVisualisation(String fluxId, EnrichUser user) throws UnauthorizedException;

  /**
   * Statuses are plain ints, and the flux is named by its id string, not by a FluxModel.
   */
  int getFluxStatut(String fluxId, EnrichUser user) throws UnauthorizedException;

  void setFluxEnVote(String fluxId, EnrichUser user) throws UnauthorizedException;

  void setFluxEnCours(String fluxId, EnrichUser user) throws UnauthorizedException;

  /**
   * The id parameter is spelled idflux here, but it plays the same role as fluxId in the
   * neighbouring calls.
   */
  Date scellerFlux(String idflux, EnrichUser user) throws UnauthorizedException;

  // ***********************************************
  // * Gestion des operations generales
  // ***********************************************
  /**
   * Suppression d'un flux
   *
   * @param fluxId
   * @param user
   * @return
   * @throws UnauthorizedException
   */
  ServerError deleteFlux(String fluxId, EnrichUser user) throws UnauthorizedException;

  /**
   * Duplication d'un flux
   *
   * @param fluxId
   * @param user
   * @return
   * @throws UnauthorizedException
   */
  ServerError duplicateFlux(String fluxId, EnrichUser user) throws UnauthorizedException;

  /**
   * Fourniture d'une sauvegarde
   *
   * @param user
   * @return
   * @throws UnauthorizedException
   */
  byte[] getSauvegarde(EnrichUser user) throws UnauthorizedException;

  // *****************************
  // Pdf
  // *****************************
  /**
   * diverses informations liées à l'acces aux fichiers html, pdf...
   *
   * @param flux
   * @param user
   * @return
   * @throws UnauthorizedException
   */
  byte[] getFichierGenere(FluxModel flux, EnrichUser user) throws UnauthorizedException, ServerLogicException;

  void startGenerateVisu(FluxModel flux, EnrichUser user) throws UnauthorizedException, ServerLogicException;

  /**
   * Needs no user and declares no exception.
   */
  Properties getConfiguration();

  // **************************************
  // * Affichage de la visualisation
  // **************************************
  /**
   * Fourniture de la visualisation Pdf
   *
   * @param flux
   * @param user
   * @return
   * @throws UnauthorizedException
   */
  byte[] getPdf(FluxModel flux, EnrichUser user, String typeFlux) throws UnauthorizedException;

  /**
   * Fournit l'URL permettant d'acceder aux recapitulatifs xhtml d'un flux. C'est l'index xhtml qui est fourni
   *
   * @param flux
   * @param user
   * @return l'URL permettant de recuperer l'index du fichier xhtml
   * @throws org.dalrolio.enrich.auth.UnauthorizedException
   */
  URL getXhtml(FluxModel flux, EnrichUser user, String typeFlux) throws UnauthorizedException;

  /**
   * Fournit le rapport de controle de flux ou null si le rapport de controle n'existe pas ou n'est pas accessible
   *
   * @param fluxModel
   * @param user
   * @return le rapport de controle de flux ou null si le rapport de controle n'existe pas ou n'est pas accessible
   * @throws UnauthorizedException
   */
  byte[] getRapport(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException, ServerLogicException;

  /**
   * Indique si le rapport de controle de flux existe et est accessible
   *
   * @param fluxModel
   * @param user
   * @return true si le rapport existe et est accessible
   * @throws UnauthorizedException
   */
  boolean isRapportAvailable(FluxModel fluxModel, EnrichUser user) throws UnauthorizedException;

  /**
   * Takes no user and declares no exception; the validation result is carried by the ServerError.
   */
  ServerError isAnnexeValid(FluxModel flux, String codeAnnexe, byte[] data);

  // donnees moyennes nationales
  InfosGeneralesMoyNatModel getMoyennesNationales(FluxModel fluxModel, EnrichUser user) throws ServerLogicException;
}
