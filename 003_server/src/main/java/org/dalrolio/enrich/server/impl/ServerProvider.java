/*
 * Serves budget-document fluxes from a root folder: flux records form an in-memory repository
 * saved to repository.xml, and each flux owns a folder of part files indexed by flux-config.xml.
 * The constructor builds Saxon DOM, XPath and XSLT factories before initialize loads the
 * repository and merges norm files, which are kept in step with an update site through MD5 checks.
 * An uploaded document is read for header values, split into part files, edited part by part under
 * SHA-1 fingerprints, and reassembled into one timestamped XML file. Schemas are fetched per
 * version, parsed with XSOM into a small cache, and walked to build field definitions.
 */
package org.dalrolio.enrich.server.impl;

import com.sun.xml.xsom.XSComplexType;
import com.sun.xml.xsom.XSContentType;
import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSModelGroup;
import com.sun.xml.xsom.XSParticle;
import com.sun.xml.xsom.XSSchema;
import com.sun.xml.xsom.XSSchemaSet;
import com.sun.xml.xsom.impl.AttributeUseImpl;
import com.sun.xml.xsom.parser.XSOMParser;

import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import jonelo.jacksum.algorithm.AbstractChecksum;
import jonelo.jacksum.algorithm.MD;

import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.Version;
import net.sf.saxon.dom.DocumentBuilderFactoryImpl;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.pull.NamespaceContextImpl;
import net.sf.saxon.xpath.XPathFactoryImpl;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.dalrolio.enrich.Constants;
import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.auth.UnauthorizedException;
import org.dalrolio.enrich.errors.UnexpectedException;
import org.dalrolio.enrich.server.ConcurrentAccessException;
import org.dalrolio.enrich.server.Server;
import org.dalrolio.enrich.server.ServerError;
import org.dalrolio.enrich.server.ServerLogicException;
import org.dalrolio.enrich.server.common.AnnexeDTO;
import org.dalrolio.enrich.server.common.AnnexeDefDTO;
import org.dalrolio.enrich.server.common.ChampDTO;
import org.dalrolio.enrich.server.common.EmptyDocHelper;
import org.dalrolio.enrich.server.common.FluxInfoDTO;
import org.dalrolio.enrich.server.common.Pair;
import org.dalrolio.enrich.server.common.UnauthorizedValueException;
import org.dalrolio.enrich.server.errors.ErrorMessagesProvider;
import org.dalrolio.enrich.server.impl.assemble.Assembler;
import org.dalrolio.enrich.server.impl.computation.VisuGenerator;
import org.dalrolio.enrich.server.impl.conf.models.AnnexeModel;
import org.dalrolio.enrich.server.impl.conf.models.AnnexeUtiliseeModel;
import org.dalrolio.enrich.server.impl.conf.models.AnnexesModel;
import org.dalrolio.enrich.server.impl.conf.models.DecisionModel;
import org.dalrolio.enrich.server.impl.conf.models.DeclinaisonNormeModel;
import org.dalrolio.enrich.server.impl.conf.models.ExerciceModel;
import org.dalrolio.enrich.server.impl.conf.models.FluxConfigModel;
import org.dalrolio.enrich.server.impl.conf.models.FluxConfigParser;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.dalrolio.enrich.server.impl.conf.models.InfoGeneModel;
import org.dalrolio.enrich.server.impl.conf.models.InfosGeneralesModel;
import org.dalrolio.enrich.server.impl.conf.models.InfosGeneralesMoyNatModel;
import org.dalrolio.enrich.server.impl.conf.models.LigneSommaireModel;
import org.dalrolio.enrich.server.impl.conf.models.LigneSommaireObligatoireModel;
import org.dalrolio.enrich.server.impl.conf.models.NormesModel;
import org.dalrolio.enrich.server.impl.conf.models.NormesParser;
import org.dalrolio.enrich.server.impl.conf.models.RepositoryModel;
import org.dalrolio.enrich.server.impl.conf.models.RepositoryParser;
import org.dalrolio.enrich.server.impl.conf.models.SommaireModel;
import org.dalrolio.enrich.server.impl.conf.models.SommaireObligatoireModel;
import org.dalrolio.enrich.server.impl.conf.models.VoteModel;
import org.dalrolio.enrich.server.impl.split.DocBudgSplitter;
import org.dalrolio.enrich.server.impl.split.XmlValidatorSchemaHandler;
import org.dalrolio.enrich.server.impl.xsomSchema.Documentation;
import org.dalrolio.enrich.server.impl.xsomSchema.Noeud;
import org.dalrolio.enrich.utils.ZipUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ServerProvider implements Constants, Server {

    /**
     * Regular expression matched against file names in the local normes folder. loadNormes parses
     * only the matching files, and each one must appear in the remote file list unless fetching
     * that list failed with a network error.
     */
    public static final String PATTERN_LOAD_NORMES = "normv2.*\\.xml";
    public static final String PATTERN_LOAD_NORMES_EXER = "normv2-{0}.xml";
    /**
     * Name of the list fetched from the update URL's normes folder; each file entry in it becomes
     * one NormeFileDefinition keyed by target name.
     */
    public static final String NORMES_FILE_LIST_NAME_FILE = "file-list-v2.xml";
    /**
     * Budget document namespace. The shared namespace context resolves every prefix to it,
     * getSchema keeps the XSOM schema for it, and readVersionOutilRemat searches VersionOutil
     * elements in it.
     */
    public static final String XML_NAMESPACE = "http://www.minefi.gouv.fr/cp/demat/docbudgetaire";
    final private static Logger logger = LoggerFactory.getLogger(ServerProvider.class);
    /**
     * Set by initialize from the root.location property; repository.xml and the repository-flux,
     * normes and schemas folders are all resolved beneath it.
     */
    protected File configRootLocation = null;
    /**
     * Created on first use by getRepositoryFile while both locks are held.
     */
    protected File repositoryFile = null;
    // Représentation mémoire de la config, i.e. fichier "repository.xml"
    protected RepositoryModel repositoryData = null;
    // Synchronisation lecture / écriture fichier, le lock est pris pour qu'il soit posé pour toute opération disque
    private final Object configLocker = new Object();
    // Synchronisation lorsque ce n'est que l'état de la représentation mémoire qui change
    private final Object memoryStateLocker = new Object();
    /**
     * Namespace-aware Saxon DOM factory used to parse flux data and generated files;
     * setAnnexeData, setSommaire, the schema-list readers and isAnnexeValid build their own
     * factories instead.
     */
    DocumentBuilderFactory domFactory = null;
    XPathFactory xpathFactory = null;
    TransformerFactory tFactory = null;
    private NamespaceContext docBudgNsSCtx;
    /**
     * Parsed XSOM schemas keyed by schema version, filled by getSchema. The map keeps insertion
     * order, so eviction drops the entry stored first, not the one read least recently.
     */
    private LinkedHashMap<String, XSSchema> schemaCache;
    /**
     * Default cache bound. initialize overrides it from odm.schema.cache.size before the cache map
     * exists, and the eviction check reads this field on every insertion.
     */
    private int schemaCacheSize = 2;
    /**
     * Merged norm models from every parsed norm file. It stays null until loadNormes parses its
     * first file, and lookups such as getNormes dereference it directly.
     */
    private NormesModel normes = null;
    private Properties configuration;
    /**
     * Fixed pool exposed through getTaskRunner; stop shuts it down.
     */
    private ExecutorService taskRunner = null;
    private SAXParserFactory saxFactory = null;
    /**
     * Shared Saxon configuration passed to the DOM, XPath and transformer factories when the Saxon
     * version is not 9.1.
     */
    private net.sf.saxon.Configuration saxonConfig = null;

    /**
     * Factories are built before initialize because loadNormes, reached from it, parses with
     * saxFactory and queries with xpathFactory. The schema cache and the thread pool are created
     * afterwards, so the cache bound read by initialize is already in place when the cache starts
     * evicting.
     */
    public ServerProvider(Properties configuration) throws InitializationException {
        saxonConfig = new net.sf.saxon.Configuration();
        saxFactory = SAXParserFactory.newInstance();
        saxFactory.setNamespaceAware(true);

        // Saxon 9.1 factories are built with their no-argument constructors. For other versions
        // the DOM factory constructor taking a Configuration is found by reflection, and the XPath
        // and transformer factories receive saxonConfig, so all three share one configuration.
        if (Version.getProductVersion().startsWith("9.1")) {
            domFactory = new DocumentBuilderFactoryImpl();
        } else {
            try {
                Constructor<net.sf.saxon.dom.DocumentBuilderFactoryImpl> constructor = net.sf.saxon.dom.DocumentBuilderFactoryImpl.class.getConstructor(net.sf.saxon.Configuration.class);
                domFactory = constructor.newInstance(saxonConfig);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        logger.info(Version.getProductName() + " " + Version.getProductVersion());
        domFactory.setNamespaceAware(true);
        if (Version.getProductVersion().startsWith("9.1")) {
            xpathFactory = new XPathFactoryImpl();
        } else {
            xpathFactory = new XPathFactoryImpl(saxonConfig);
        }

        if (Version.getProductVersion().startsWith("9.1")) {
            tFactory = new TransformerFactoryImpl();
        } else {
            tFactory = new TransformerFactoryImpl(saxonConfig);
        }
        // Loads the repository and the norms; any failure here aborts construction with
        // InitializationException.
        initialize(configuration);
        schemaCache = new LinkedHashMap<String, XSSchema>() {

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, XSSchema> eldest) {
                // The check runs after the new entry is added. With the default bound of 2, the
                // first put leaves size 1 and nothing is removed; the second put reaches size 2,
                // so the first entry is removed. At most bound - 1 schemas therefore stay cached.
                return size() >= schemaCacheSize;
            }
        };

        // Taille du pool de threads, configurable, 5 par défaut
        int threadPoolSize = 5;
        // odm.threadpool.size overrides the default of 5. A value that is not an integer is
        // ignored and 5 is kept, while zero or a negative number makes newFixedThreadPool throw
        // IllegalArgumentException.
        try {
            String threadSize = configuration.getProperty("odm.threadpool.size");
            if (threadSize != null) {
                threadPoolSize = Integer.parseInt(threadSize);
            }
        } // Rien à faire
        catch (NumberFormatException ex) {
        }
        taskRunner = Executors.newFixedThreadPool(threadPoolSize);
        // Missing external tool settings only produce warnings; construction still succeeds.
        if (configuration.getProperty("odm.dsc.jar.file") == null) {
            logger.warn("DSC n'est pas configuré");
        }
        if (configuration.getProperty("odm.print-comp.jar.file") == null) {
            logger.warn("PRINT-COMP n'est pas configuré");
        }
    }

    @Override
    public void stop() {
        logger.info("Terminaison des tâches en cours...");
        // shutdown lets queued and running tasks finish but rejects new ones, and it returns
        // without waiting for them.
        taskRunner.shutdown();
        logger.info("Arret du serveur");
    }

    /**
     * Role check first. The returned object is the live repositoryData field, which other methods
     * change through this getter before calling saveRepository.
     */
    @Override
    public RepositoryModel getRepository(EnrichUser user) throws UnauthorizedException {
        if (!user.hasRole("FCT_LISDOCBUDG_GEST")) {
            throw new UnauthorizedException("Cet utilisateur n'a pas les droits suffisants pour éxecuter cette action");
        }
        return repositoryData;
    }

    /**
     * Lists the norms declared for the exercise, then the norms of the previous exercise with the
     * year appended to the label: for exercise 2016, a norm declared only in 2015 appears with the
     * suffix ' (2015)'. A Pair already in the list, by Pair.equals, is not added again. When
     * neither year has an entry, the list is empty.
     */
    @Override
    public List<Pair> getNormes(int exercice, EnrichUser user) throws UnauthorizedException {
        if (!user.hasRole("FCT_LIST_NORMES")) {
            throw new UnauthorizedException("Cet utilisateur n'a pas les droits suffisants pour éxecuter cette action");
        }
        ArrayList<Pair> data = new ArrayList<Pair>();

        String sExercice = Integer.toString(exercice);
        if (normes.getExercice(sExercice) != null) {
            for (DeclinaisonNormeModel dnm : normes.getExercice(sExercice).getNormes()) {
                Pair p = new Pair(dnm.getCode(), dnm.getLibelle().getText());
                data.add(p);
            }
        }
        // Ajout des données si déclinée depuis
        String exerPrec = Integer.toString(exercice - 1);
        if (normes.getExercice(exerPrec) != null) {
            for (DeclinaisonNormeModel dnm : normes.getExercice(exerPrec).getNormes()) {
                Pair p = new Pair(dnm.getCode(), dnm.getLibelle().getText() + " (" + exerPrec + ")");
                if (!data.contains(p)) {
                    data.add(p);
                }
            }
        }
        return data;
    }

    /**
     * Looks up the schema version declared for the norm in the exercise and falls back one year:
     * for exercise 2016 and a norm known only in 2015, the 2015 schema version is returned.
     * Returns null when neither year declares the norm.
     */
    @Override
    public String getVersionSchema(Integer exercice, String norme) {
        String ret = null;

        String sExercice = Integer.toString(exercice);
        if ((normes.getExercice(sExercice) != null) && (normes.getExercice(sExercice).getNormeById(norme) != null)) {
            ret = normes.getExercice(sExercice).getNormeById(norme).getSchema();
        }

        // Si pas défini pour l'exercice en cours, regarder 1 an en arrière
        if (ret == null) {
            String exerPrec = Integer.toString(exercice - 1);
            if ((normes.getExercice(exerPrec) != null) && (normes.getExercice(exerPrec).getNormeById(norme) != null)) {
                ret = normes.getExercice(exerPrec).getNormeById(norme).getSchema();
            }
        }
        return ret;
    }

    /**
     * Returns the parsed schema for a version and parses it on a cache miss. The annotation parser
     * installed here turns xs:annotation content into the Documentation objects that the annex
     * methods cast to. When getSchemaFile yields no existing file, null is returned and nothing is
     * cached. Parse and IO failures become UnexpectedException.
     */
    public XSSchema getSchema(String version) {
        XSSchema schema = schemaCache.get(version);
        if (schema == null) {
            XSOMParser parser = new XSOMParser();
            parser.setAnnotationParser(Noeud.MyAnnotationParserFactory.newInstance());
            // Parser warnings and errors are only logged, so parsing continues past them.
            parser.setErrorHandler(new ErrorHandler() {

                public void warning(SAXParseException exception) throws SAXException {
                    logger.warn("parsing schema", exception);
                }

                public void error(SAXParseException exception) throws SAXException {
                    logger.error("parsing schema", exception);
                }

                public void fatalError(SAXParseException exception) throws SAXException {
                    logger.error("parsing schema", exception);
                }
            });
            try {
                File schemaFile = getSchemaFile(version);
                if ((schemaFile != null) && schemaFile.exists()) {
                    parser.parse(schemaFile);
                } else {
                    return null;
                }
                XSSchemaSet sset = parser.getResult();
                // Only the component for the budget namespace is kept from the parsed set. If the
                // set has none, null is stored, and the next call parses again because a null
                // lookup counts as a miss.
                schema = sset.getSchema(XML_NAMESPACE);

                schemaCache.put(version, schema);
            } catch (SAXException ex) {
                throw new UnexpectedException(ex);
            } catch (IOException ex) {
                throw new UnexpectedException(ex);
            }
        }
        return schema;
    }

    /**
     * Creates or updates a flux record. For an update, a different flux that already holds the
     * same primary key gives error 4. Otherwise the listed fields are copied onto the stored
     * instance, so the caller's object may be a separate copy. For a new flux, the creation date
     * and a fresh folder name used as id are set before the key check. Success saves
     * repository.xml and returns an empty ServerError, never null.
     */
    @Override
    public ServerError saveFlux(FluxModel fm, boolean isNew, EnrichUser user) throws UnauthorizedException {
        if (!user.hasRole("FCT_SAVE_FLUX")) {
            throw new UnauthorizedException("Cet utilisateur n'a pas les droits suffisants pour éxecuter cette action");
        }

        ServerError ret = null;
        if (!isNew) {
            // Vérifier clé primaire
            FluxModel checkPK = getRepository(user).getFluxByPK(fm.getPK());
            // Finding the flux itself under the key is not a conflict; only a match with another
            // id is.
            if (checkPK != null && !checkPK.getId().equals(fm.getId())) {
                ret = new ServerError(4, ErrorMessagesProvider.getErrorMessage(4));
            } else {
                FluxModel existing = getRepository(user).getFluxById(fm.getId());
                existing.setCodeBudget(fm.getCodeBudget());
                existing.setCodeCollectivite(fm.getCodeCollectivite());
                existing.setCodePoste(fm.getCodePoste());
                existing.setCommentaire(fm.getCommentaire());
                existing.setDateScellement(fm.getDateScellement());
                existing.setLibellePoste(fm.getLibellePoste());
                existing.setLibelleBudget(fm.getLibelleBudget());
                existing.setLibelleCollectivite(fm.getLibelleCollectivite());
                existing.setNatVote(fm.getNatVote());
                existing.setNatDec(fm.getNatDec());
                existing.setNumDM(fm.getNumDM());
                existing.setStatutVisualisation(fm.getStatutVisualisation());
                existing.setLastFluxGeneration(fm.getLastFluxGeneration());
                existing.setLastPdfGeneration(fm.getLastPdfGeneration());
                existing.setLastModification(fm.getLastModification());
                existing.setConserverPlanCompte(fm.getConserverPlanCompte());
                existing.setPresentationSimplifie(fm.getPresentationSimplifie());
                existing.invalidatePk();
                // Le flux ne doit pas changer son code
                saveRepository();
            }
        } else {
            // Créer la clé dans le nouveau flux
            fm.setDateCreation(new Date());
            try {
                // The id is the name of the folder just created under repository-flux, so no
                // existing folder already has it.
                fm.setId(createFluxDirectory());
            } catch (IOException ex) {
                throw new UnexpectedException(ex);
            }
            if (getRepository(user).getFluxByPK(fm.getPK()) != null) {
                // Existe !!!
                ret = new ServerError(4, ErrorMessagesProvider.getErrorMessage(4));
            } else {
                getRepository(user).addNewFlux(fm);
                saveRepository();
            }
        }

        if (ret == null) {
            ret = new ServerError();
        }
        return ret;
    }

    /**
     * Refreshes schemas/schemas.xml from the update URL's schemas folder. The current copy is
     * renamed to schemas.xml.save first. On any download failure the partial file is deleted and
     * the saved copy renamed back, and the finally block then removes any leftover .save. The
     * returned file may not exist when there was no earlier copy and the download failed.
     * odm.update.url must be set.
     */
    private File downloadSchemaFile() {
        String baseUrl = configuration.getProperty("odm.update.url");
        // Removing one trailing slash keeps a single separator: 'base/' and 'base' both yield
        // 'base/schemas/schemas.xml'.
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        baseUrl = baseUrl.concat("/schemas/");
        String urlVersionXmlFile = baseUrl.concat("schemas.xml");

        File schemasDirectory = new File(getConfigRootLocation(), "schemas");
        if (!schemasDirectory.exists()) {
            schemasDirectory.mkdir();
        }
        File fileSchemaSave = new File(schemasDirectory, "schemas.xml.save");
        
        // An old .save is removed first so the rename below does not meet an existing target.
        if (fileSchemaSave.exists()) fileSchemaSave.delete();
        
        File fileSchema = new File(schemasDirectory, "schemas.xml");
        if (fileSchema.exists()) {
            fileSchema.renameTo(new File(schemasDirectory, "schemas.xml.save"));
        }

        try {
            downloadFile(urlVersionXmlFile, fileSchema);
        } catch (Exception ex) {
            logger.error("Erreur durant la récupération du fichier \"schemas.xml\", on utilisera la version local du fichier.");
            fileSchema.delete();
            fileSchema = new File(schemasDirectory, "schemas.xml.save");
            fileSchema.renameTo(new File(schemasDirectory, "schemas.xml"));
            fileSchema = new File(schemasDirectory, "schemas.xml");
            return fileSchema;
        } finally {
            new File(schemasDirectory, "schemas.xml.save").delete();
        }

        return fileSchema;
    }

    /**
     * Allocates a folder for an uploaded document that is not yet imported and registers a
     * shutdown hook built with that folder, to run when the JVM exits. analyseFlux writes data.xml
     * into this folder.
     */
    private String saveTempFlux(FluxModel fm) throws IOException {
        String id = createFluxDirectory();
        createDeleter(id);
        return id;
    }

    /**
     * Parses the document bytes with the Saxon DOM factory and reads header values by XPath, with
     * prefix n bound to the budget namespace. A string XPath result is empty when the node is
     * missing, so a missing Exer value, or a missing NumDec for a DM decision, makes
     * Integer.parseInt throw NumberFormatException. NatDec is translated by
     * convertNatDecFromSchema, so '02' becomes 'DM' and triggers the NumDec read.
     */
    private FluxModel getInformationsFromFlux(byte[] data) throws SAXException, ParserConfigurationException, IOException, XPathExpressionException, NumberFormatException {
        FluxModel fm = new FluxModel();
        DocumentBuilder domBuilder = newDocumentBuilder(domFactory);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        Document doc = domBuilder.parse(bais);
        XPath xp = xpathFactory.newXPath();
        xp.setNamespaceContext(getDocBudgNamespaceContext());
        fm.setVersionSchema(xp.evaluate("/n:DocumentBudgetaire/n:VersionSchema/@V", doc));
        // A non-empty Scellement date marks the flux sealed; otherwise the status keeps the
        // FluxModel default.
        if (!StringUtils.isEmpty(xp.evaluate("/n:DocumentBudgetaire/n:Scellement/@date", doc))) {
            // scellé
            fm.setStatut(FluxModel.STATUS_SCELLE);
        }
        String exercice = xp.evaluate("/n:DocumentBudgetaire/n:Budget/n:BlocBudget/n:Exer/@V", doc);
        fm.setExercice(Integer.parseInt(exercice));
        fm.setCodeBudget(xp.evaluate("/n:DocumentBudgetaire/n:Budget/n:EnTeteBudget/n:CodBud/@V", doc));
        fm.setCodeCollectivite(xp.evaluate("/n:DocumentBudgetaire/n:Budget/n:EnTeteBudget/n:CodColl/@V", doc));
        fm.setCodePoste(xp.evaluate("/n:DocumentBudgetaire/n:EnTeteDocBudgetaire/n:IdPost/@V", doc));
        fm.setLibellePoste(xp.evaluate("/n:DocumentBudgetaire/n:EnTeteDocBudgetaire/n:LibellePoste/@V", doc));
        fm.setLibelleBudget(xp.evaluate("/n:DocumentBudgetaire/n:Budget/n:EnTeteBudget/n:LibelleEtab/@V", doc));
        fm.setLibelleCollectivite(xp.evaluate("/n:DocumentBudgetaire/n:EnTeteDocBudgetaire/n:LibelleColl/@V", doc));
        fm.setNorme(xp.evaluate("/n:DocumentBudgetaire/n:Budget/n:EnTeteBudget/n:Nomenclature/@V", doc));
        fm.setNatDec(convertNatDecFromSchema(xp.evaluate("/n:DocumentBudgetaire/n:Budget/n:BlocBudget/n:NatDec/@V", doc)));
        if ("DM".equals(fm.getNatDec())) {
            fm.setNumDM(Integer.parseInt(xp.evaluate("/n:DocumentBudgetaire/n:Budget/n:BlocBudget/n:NumDec/@V", doc)));
        }
        fm.setNatVote(xp.evaluate("/n:DocumentBudgetaire/n:Budget/n:BlocBudget/n:NatFonc/@V", doc));
        fm.setConserverPlanCompte(xp.evaluate("/n:DocumentBudgetaire/n:VersionOutil[@outil='REMAT']/@version", doc));
        fm.setPresentationSimplifie(xp.evaluate("/n:DocumentBudgetaire/n:Budget/n:BlocBudget/n:PresentationSimplifiee/@V", doc));

        return fm;
    }

    /**
     * Creates a flux from a full budget document. Header values are read, a duplicate key returns
     * error 4, the flux is saved to obtain its id and folder, and the document is split into part
     * files. If splitting reports errors, the record is removed from the repository and
     * repository.xml is saved again. Failures are returned as nested errors rather than thrown.
     */
    @Override
    public ServerError createFluxFromDocBudg(byte[] data, EnrichUser user) throws UnauthorizedException {
        if (!user.hasRole("FCT_CREATE_FLUX_FROM_FILE")) {
            throw new UnauthorizedException("Cet utilisateur n'a pas les droits suffisants pour éxecuter cette action");
        }

        ServerError errors = new ServerError();
        FluxModel fm = null;

        // Créer le flux et le sauvegarder -> son id servira à identifier le flux
        try {
            // Récupérer les informations de base
            try {
                fm = getInformationsFromFlux(data);

            } catch (NumberFormatException nfEx) {
                // An unparsable number, such as the exercise or the DM number, returns error 10 at
                // once.
                errors.addError(new ServerError(10, ErrorMessagesProvider.getErrorMessage(10)));
                return errors;
            } catch (Exception ex) {
                // Any other read failure records error 6 and rethrows, so an outer handler adds a
                // second error by type: malformed XML yields errors 6 and 2, an IO failure 6 and
                // 1, and anything else 6 and 3.
                errors.addError(new ServerError(6, ErrorMessagesProvider.getErrorMessage(6)));
                throw ex;
            }

            // Vérifier que ce flux n'existe pas déjà, sinon on ne fait rien
            if (getRepository(user).getFluxByPK(fm.getPK()) != null) {
                // Returns error 4 alone; nothing has been written yet at this point.
                return new ServerError(4, ErrorMessagesProvider.getErrorMessage(4));
            } else {
                // Sauvegarder le flux pour obtenir son id
                saveFlux(fm, true, user);

                // Splitter le flux
                // renseigner le fichier de config du flux et les fichiers du flux d'annexes, lignes-budget, etat-sommaire et infogenerales
                ServerError error = splitDocument(fm, data, true, true, true, true);
                // The split ran with all four overwrite flags set because every part file of a new
                // flux must be written. If it reports errors, the repository entry is taken back
                // out.
                if (error != null) {
                    errors.addError(error);
                    repositoryData.removeFlux(fm);
                    saveRepository();
                }
            }
        } catch (IOException ioEx) {
            logger.error("while creating flux from document budgetaire", ioEx);
            errors.addError(new ServerError(1, ErrorMessagesProvider.getErrorMessage(1)));
        } catch (SAXException saxEx) {
            logger.error("while creating flux from document budgetaire", saxEx);
            errors.addError(new ServerError(2, ErrorMessagesProvider.getErrorMessage(2)));
        } catch (Exception ex) {
            logger.error("while creating flux from document budgetaire", ex);
            errors.addError(new ServerError(3, ErrorMessagesProvider.getErrorMessage(3)));
        }

        return errors;
    }

    public File getConfigRootLocation() {
        return configRootLocation;
    }

    /**
     * Reads root/repository-flux/<id>/flux-config.xml. When the file is absent, an empty model is
     * returned. In both cases the base directory is set to the flux folder, which the file getters
     * resolve against. Reads and saves are synchronized: a visualisation task saves the file while
     * the client reads it.
     */
    public synchronized FluxConfigModel getFluxConfig(FluxModel fm) {
        FluxConfigModel ret = null;
        // The path is root/repository-flux/<flux id>/flux-config.xml; the flux id is the folder
        // name.
        File configFile = new File(new File(new File(configRootLocation, "repository-flux"), fm.getId()), "flux-config.xml");

        if (configFile.exists()) {
            try {
                FluxConfigParser parser = new FluxConfigParser(saxFactory);
                parser.parse(configFile);
                ret = (FluxConfigModel) parser.getMarshallable();
            } catch (ParserConfigurationException ex) {
                throw new UnexpectedException(ex);
            } catch (FactoryConfigurationError ex) {
                throw new UnexpectedException(ex);
            } catch (SAXException ex) {
                throw new UnexpectedException(ex);
            } catch (IOException ex) {
                throw new UnexpectedException(ex);
            }
        } else {
            // A flux without a config file gets an empty model. The base directory set below still
            // lets its file getters resolve into the flux folder, and saveFluxConfig creates the
            // file on the first save.
            ret = new FluxConfigModel(FluxConfigModel.QN);
        }

        ret.setBaseDirectory(configFile.getParentFile());
        return ret;
    }

    /**
     * Writes the config as ISO-8859-1 and gives XmlOutputter the same encoding name, so the
     * declared and actual encodings match. It shares the instance monitor with getFluxConfig, so a
     * read never overlaps a write from this object. The flux folder must exist; otherwise
     * FileOutputStream throws FileNotFoundException, which duplicateFlux reports with its own
     * message.
     */
    public synchronized void saveFluxConfig(FluxModel fm, FluxConfigModel config) throws IOException {
        File configFile = new File(new File(new File(configRootLocation, "repository-flux"), fm.getId()), "flux-config.xml");
        Charset cs = Charset.forName("ISO-8859-1");
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(configFile), cs);
        XmlOutputter output = new XmlOutputter(writer, cs.name());
        config.marshall(output);
        writer.flush();
        writer.close();
    }

    /**
     * Refreshes schemas.xml through downloadSchemaFile on every call and returns the version
     * attribute of the first schema element, so the first entry of the list is taken as the latest
     * published schema. The list is read with a default JAXP factory and XPath without prefixes.
     */
    @Override
    public String getLastPublishedSchemaVersion() {
        File fileSchema = downloadSchemaFile();

        try {
            DocumentBuilder domParser = newDocumentBuilder(DocumentBuilderFactory.newInstance());
            // An absolute path has no '://' in its first eight characters, so getInputStream opens
            // it as a local file.
            Document xmlFile = domParser.parse(getInputStream(fileSchema.getAbsolutePath()));

            XPath xp = xpathFactory.newXPath();
            Element versionSchema = (Element) xp.evaluate("/schemas/schema[1]", xmlFile, XPathConstants.NODE);
            return versionSchema.getAttribute("version");
        } catch (ParserConfigurationException ex) {
            throw new UnexpectedException(ex);
        } catch (XPathExpressionException ex) {
            throw new UnexpectedException(ex);
        } catch (SAXException ex) {
            throw new UnexpectedException(ex);
        } catch (IOException ex) {
            throw new UnexpectedException(ex);
        }
    }

    /**
     * Returns root/schemas/<version>/SchemaDocBudg/DocumentBudgetaire.xsd after syncing it with
     * the update site. The schemas.xml entry for the version names a zip and its MD5; the zip is
     * fetched into SchemaDocBudg when it is absent or different, and unpacked into the version
     * folder when just fetched or when the XSD is missing. Host, timeout and routing errors are
     * only logged, so the returned path may not exist; callers check exists().
     */
    public File getSchemaFile(String version) {
        File referentiel = new File(configRootLocation, "schemas");
        File schemaDirectory = new File(referentiel, version);
        File schemaDir = new File(schemaDirectory, "SchemaDocBudg");
        File schema = new File(schemaDir, "DocumentBudgetaire.xsd");
        String baseUrl = configuration.getProperty("odm.update.url");
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        baseUrl = baseUrl.concat("/schemas/");
        String fileName = null;
        try {
            File fileSchema = downloadSchemaFile();

            DocumentBuilder domParser = newDocumentBuilder(DocumentBuilderFactory.newInstance());
            Document xmlFile = domParser.parse(getInputStream(fileSchema.getAbsolutePath()));

            XPath xp = xpathFactory.newXPath();
            // The entry is selected by its version attribute; its file attribute names the archive
            // and its md5 attribute gives the expected checksum.
            Element versionSchema = (Element) xp.evaluate("/schemas/schema[@version='" + version + "']", xmlFile, XPathConstants.NODE);

            fileName = versionSchema.getAttribute("file");
            String md5 = versionSchema.getAttribute("md5");

            File downloadedFile = new File(schemaDir, fileName);
            // downloadFileTo returns false when the local archive already has the expected MD5. An
            // unchanged archive is then neither fetched nor unpacked again, unless the XSD is
            // missing.
            boolean justDownloaded = downloadFileTo(compactPath(baseUrl.concat(fileName)), downloadedFile, md5);
            if (justDownloaded || !schema.exists()) {
                schemaDirectory.mkdirs();
                ZipUtils.extractZipTo(new ZipFile(downloadedFile.getCanonicalFile()), schemaDirectory);
            }
        } catch (NoSuchAlgorithmException ex) {
            throw new UnexpectedException(ex);
        } catch (ParserConfigurationException ex) {
            throw new UnexpectedException(ex);
        } catch (XPathExpressionException ex) {
            throw new UnexpectedException(ex);
        } catch (SAXException ex) {
            throw new UnexpectedException(ex);
        } catch (UnknownHostException ex) {
            // These network exceptions are IOException subclasses and are listed before the
            // IOException clause, as Java requires. They end with a log line instead of an
            // UnexpectedException.
            logger.info("Erreur lors de la récupération du schéma depuis le serveur !", ex);
        } catch (SocketTimeoutException ex) {
            logger.info("Erreur lors de la récupération du schéma depuis le serveur !", ex);
        } catch (NoRouteToHostException ex) {
            logger.info("Erreur lors de la récupération du schéma depuis le serveur !", ex);
        } catch (IOException ex) {
            throw new UnexpectedException(ex);
        }

        return schema;
    }

    /**
     * Lists the annexes offered for a flux from the children of the schema's TAnnexes type.
     * DATA_SOMMAIRE is skipped. An annex named in the vote model appears only when that model
     * marks it present; annexes absent from the model, or all annexes when there is no model, are
     * kept. Results are sorted by label, then code, and the TreeSet drops entries equal on both. A
     * missing schema gives an empty list.
     */
    @Override
    public List<AnnexeDTO> getAnnexesActions(String fluxId, EnrichUser user) throws UnauthorizedException, ServerLogicException {
        // Raw comparator ordering by label and breaking ties by code.
        Comparator comp = new Comparator() {

            public int compare(Object o1, Object o2) {
                AnnexeDTO a1 = (AnnexeDTO) o1;
                AnnexeDTO a2 = (AnnexeDTO) o2;
                int ret = a1.getLibelle().compareTo(a2.getLibelle());
                if (ret == 0) {
                    ret = a1.getCode().compareTo(a2.getCode());
                }
                return ret;
            }
        };
        ArrayList<AnnexeDTO> ret = new ArrayList<AnnexeDTO>();
        TreeSet<AnnexeDTO> tree = new TreeSet<AnnexeDTO>(comp);

        FluxModel fm = getRepository(user).getFluxById(fluxId);
        FluxConfigModel config = getFluxConfig(fm);

        AnnexesModel annexes = getVoteModel(fm).getAnnexes();
        //TODO: à revoir avec getVoteModel
        if (fm != null) {
            // The schema version comes from the flux's norm and exercise, with the one-year
            // fallback of getVersionSchema.
            XSSchema schema = getSchema(getVersionSchema(fm.getExercice(), fm.getNorme()));
            if (schema != null) {
                XSComplexType TAnnexes = schema.getComplexType("TAnnexes");
                XSContentType xsCT = TAnnexes.asComplexType().getContentType();
                // TAnnexes content is read as a particle whose term is a model group; each child
                // particle is then taken as an element declaration.
                XSModelGroup xsMG = xsCT.asParticle().getTerm().asModelGroup();

                for (int i = 0; i < xsMG.getSize(); i++) {
                    XSElementDecl eChild = xsMG.getChild(i).asParticle().getTerm().asElementDecl();
                    if (!eChild.getName().equals("DATA_SOMMAIRE")) {
                        if (annexes == null || (annexes.getAnnexeByCode(eChild.getName()) == null)
                                || (annexes.getAnnexeByCode(eChild.getName()) != null && annexes.getAnnexeByCode(eChild.getName()).isPresente())) {

                            // The cast relies on the annotation parser set in getSchema producing
                            // Documentation objects.
                            Documentation doc = (Documentation) eChild.getAnnotation().getAnnotation();
                            AnnexeDTO ax = new AnnexeDTO(eChild.getName(), doc.getLibelle(), 0, doc.getPathToElement());
                            ax.setDescription(doc.getDescription());
                            ax.setType(eChild.getType().getName());
                            // Nb lignes
                            Integer nbLignes = config.getFileNbLignes(ax.getCode());
                            // Line counts come from flux-config.xml; an annex that was never saved
                            // has no count and shows 0.
                            ax.setNbLignes(nbLignes != null ? nbLignes : 0);
                            // Ajout au resultat
                            tree.add(ax);
                        }
                    }
                }
            }
        }
        ret.addAll(tree);
        return ret;
    }

    /**
     * Same walk as getAnnexesActions, but in schema order, with DATA_SOMMAIRE included, and
     * further limited to the codes from getAnnexesRequises when that returns a list. assembleFlux
     * uses this list to choose the annex files that go into the generated document.
     */
    @Override
    public ArrayList<AnnexeDTO> getAnnexesSchema(String fluxId, EnrichUser user) throws UnauthorizedException, ServerLogicException {
        ArrayList<AnnexeDTO> ret = new ArrayList<AnnexeDTO>();
        FluxModel fm = getRepository(user).getFluxById(fluxId);
        FluxConfigModel config = getFluxConfig(fm);
        // The result is unused. The call throws ServerLogicException when the norm is found for
        // neither the exercise nor the year before, which stops the method before any schema work.
        getDeclinaisonNormePourExercice(fm.getExercice(), fm.getNorme());

        List<String> annexesRequises = getAnnexesRequises(fm);

        AnnexesModel annexes = getVoteModel(fm).getAnnexes();
        //TODO: à revoir avec getVoteModel
        if (fm != null) {
            XSSchema schema = getSchema(getVersionSchema(fm.getExercice(), fm.getNorme()));
            if (schema != null) {
                XSComplexType TAnnexes = schema.getComplexType("TAnnexes");
                XSContentType xsCT = TAnnexes.asComplexType().getContentType();
                XSModelGroup xsMG = xsCT.asParticle().getTerm().asModelGroup();

                for (int i = 0; i < xsMG.getSize(); i++) {
                    XSElementDecl eChild = xsMG.getChild(i).asParticle().getTerm().asElementDecl();
                    // si annexes == null alors toute est valide, sinon selon code présent
                    // si annexe existe & requis == vrai => ok
                    if ((annexes == null || (annexes.getAnnexeByCode(eChild.getName()) == null)
                            || (annexes.getAnnexeByCode(eChild.getName()) != null && annexes.getAnnexeByCode(eChild.getName()).isPresente()))
                            && (annexesRequises == null || annexesRequises.contains(eChild.getName()))) {

                        Documentation doc = (Documentation) eChild.getAnnotation().getAnnotation();

                        AnnexeDTO ax = new AnnexeDTO(eChild.getName(), doc.getLibelle(), 0, doc.getPathToElement());
                        ax.setDescription(doc.getDescription());
                        ax.setType(eChild.getType().getName());
                        // Nb lignes
                        Integer nbLignes = config.getFileNbLignes(ax.getCode());
                        ax.setNbLignes(nbLignes != null ? nbLignes : 0);
                        // Ajout au resultat
                        ret.add(ax);
                    }
                }
            }
        }

        return ret;
    }

    // Déterminer les annexes à afficher dans l'écran de génération de visu
    private List<String> getAnnexesRequises(FluxModel fm) throws ServerLogicException {
        // Returns null, meaning no restriction, before 2013 or when no state codes are selected.
        // Otherwise each mandatory-summary line whose code is selected adds 'DATA_' plus the code
        // of each annex it uses: a selected line using annexes X and Y gives DATA_X and DATA_Y,
        // and DATA_SOMMAIRE is appended. The same annex can appear twice when two lines use it;
        // callers only test contains.
        if ((fm.getExercice().compareTo(2013) >= 0) && !fm.getListCodeEtat().isEmpty()) {
            List<String> ret = new ArrayList<String>();

            SommaireObligatoireModel som = getVoteModel(fm).getSommaireObligatoire();

            for (LigneSommaireObligatoireModel lso : som.getLignes()) {
                if (fm.getListCodeEtat().containsKey(lso.getCode())) {
                    for (AnnexeUtiliseeModel am : lso.getAnnexes()) {
                        ret.add("DATA_".concat(am.getCode()));
                    }
                }
            }

            ret.add("DATA_SOMMAIRE");

            // DATA_SOMMAIRE was just added, so the list is non-empty here and is returned as is.
            return ret.isEmpty() ? null : ret;
        } else {
            return null;
        }
    }

    /**
     * Builds the field definitions of one annex. The matching TAnnexes child is explored into a
     * Noeud tree, non-repeated levels are folded into their parents, and the remaining attributes
     * become ChampDTO entries filtered by the annex model. Returns null when the code names no
     * TAnnexes child.
     */
    @Override
    public AnnexeDefDTO getChampsAnnexe(FluxModel fm, AnnexeDTO annexe) throws ServerLogicException {
        ArrayList<ChampDTO> champs = new ArrayList<ChampDTO>();
        AnnexeDefDTO ret = null;

        XSSchema schema = getSchema(getVersionSchema(fm.getExercice(), fm.getNorme()));
        XSComplexType TAnnexes = schema.getComplexType("TAnnexes");
        XSContentType xsCT = TAnnexes.asComplexType().getContentType();
        XSModelGroup xsMG = xsCT.asParticle().getTerm().asModelGroup();
        AnnexesModel annexes = getVoteModel(fm).getAnnexes();
        AnnexeModel annexeModel = null;
        if (annexes != null) {
            annexeModel = annexes.getAnnexeByCode(annexe.getCode());
        }
        for (int i = 0; i < xsMG.getSize(); i++) {
            XSElementDecl eChild = xsMG.getChild(i).asParticle().getTerm().asElementDecl();

            if (eChild.getName().equals(annexe.getCode())) {
                XSParticle particle = xsMG.getChild(i).asParticle();
                Noeud noeud = explore(eChild, 0, "", particle.getMinOccurs(), particle.getMaxOccurs());
                compactNoeud(noeud);
                champs = convertNoeudToChampDTO(noeud, annexeModel);
                boolean multiChildrenAllowed = false;

                // Multiplicity is read only when the annex element has particle content, and then
                // from its first child particle. A maxOccurs of 5 or unbounded allows several
                // lines. A maxOccurs of 1 allows one, and setAnnexeData then refuses documents
                // with more than one line.
                if (eChild.getType().asComplexType().getContentType().asParticle() != null) {
                    XSContentType xsCTChild = eChild.getType().asComplexType().getContentType();
                    XSModelGroup xsMGChild = xsCTChild.asParticle().getTerm().asModelGroup();
                    XSParticle partChild = xsMGChild.getChild(0).asParticle();
                    // Si max occurs > 1 ou = -1 alors multichildren == vrai
                    multiChildrenAllowed = partChild.getMaxOccurs() > 1 || partChild.getMaxOccurs() == XSParticle.UNBOUNDED;
                }

                ret = new AnnexeDefDTO(champs, multiChildrenAllowed);
                break;
            }
        }

        return ret;
    }

    /**
     * Depth-first conversion, so a node's own attributes come before those of its children. Each
     * field code is the node name, a dot and the attribute name: attribute Nature on node LIGNE
     * gives 'LIGNE.Nature'. The XPath, type facets and enumeration values are copied from the
     * attribute.
     */
    private static ArrayList<ChampDTO> convertNoeudToChampDTO(Noeud noeud, AnnexeModel am) {
        ArrayList<ChampDTO> ret = new ArrayList<ChampDTO>();

        for (Noeud.Attribut a : noeud.getAttributs()) {
            // Un attribut facultatif marqué absent dans le modèle d'annexe est ignoré
            if ((a.isRequired()) || (am == null) || (am.getChamp(a.getNom()) == null) || ((am.getChamp(a.getNom()) != null) && (am.getChamp(a.getNom()).isPresent()))) {

                ChampDTO champ = new ChampDTO();
                champ.setCode(noeud.getNom() + "." + a.getNom());
                Documentation doc = a.getDocumentation();
                champ.setLibelle(doc.getLibelle());
                champ.setDescription(doc.getDescription());
                champ.setDisplay(doc.isDisplay());
                champ.setRequired(a.isRequired());
                champ.setPath(a.getPath());
                if (a.getTheType().getAllowedValues() != null) {
                    for (Pair p : a.getTheType().getAllowedValues()) {
                        champ.addEnumerationValue(p);
                    }
                }
                champ.setPattern(a.getTheType().getPattern());
                champ.setDatatype(a.getTheType().getDatatype());
                champ.setMaxLength(a.getTheType().getMaxLength());
                champ.setMinLength(a.getTheType().getMinLength());
                champ.setTotalDigits(a.getTheType().getTotalDigits());
                champ.setFractionDigits(a.getTheType().getFractionDigits());
                ret.add(champ);
            }
        }
        if (noeud.getFils() != null && noeud.getFils().size() > 0) {
            // Tous ses fils également
            for (Noeud fils : noeud.getFils()) {
                ret.addAll(convertNoeudToChampDTO(fils, am));
            }
        }
        return ret;
    }

    private static Noeud explore(XSElementDecl e, int niveau, String parent, int minOccurs, int maxOccurs) {
        Noeud ret = new Noeud();

        ret.setNom(e.getName());

        ret.setType(e.getType().getName());
        ret.setNiveau(niveau);
        ret.setPath(parent + "/n:" + ret.getNom());
        Documentation documentation = null;
        if (e.getAnnotation() != null) {
            documentation = (Documentation) e.getAnnotation().getAnnotation();
        }
        // A simple-typed element is represented as one attribute named like the element, addressed
        // through text(), and never required.
        if (e.getType().isSimpleType()) {
            Noeud.Attribut attr = new Noeud.Attribut(ret.getNom(), new Noeud.Type(e.getType().asSimpleType()), ret.getPath() + "/text()", documentation);

            attr.setRequired(false);
            ret.addAttribut(attr);
        }

        // Attribute uses are read only when XSOM returns them as an ArrayList.
        if (e.getType().isComplexType()) {
            if (e.getType().asComplexType().getAttributeUses() instanceof ArrayList) {
                ArrayList attrs = (ArrayList) e.getType().asComplexType().getAttributeUses();
                Iterator it = attrs.iterator();

                while (it.hasNext()) {
                    AttributeUseImpl att = (AttributeUseImpl) it.next();
                    Documentation doc = null;
                    if (att.getAnnotation() != null) {
                        doc = (Documentation) att.getAnnotation().getAnnotation();
                    }
                    // An attribute without its own annotation borrows the element's documentation.
                    if (doc == null) {
                        doc = documentation;
                    }
                    Noeud.Attribut attr = null;
                    if (att.getDecl().getType().asSimpleType() != null) {
                        attr = new Noeud.Attribut(att.getDecl().getName(), new Noeud.Type(att.getDecl().getType().asSimpleType()), ret.getPath() + "/@" + att.getDecl().getName(), doc);
                    } else {
                        attr = new Noeud.Attribut(att.getDecl().getName(), att.getDecl().getType().getName(), ret.getPath() + "/@" + att.getDecl().getName(), doc);
                    }
                    // An attribute is required only when its element is mandatory (minOccurs above
                    // 0) and the schema requires the attribute, so attributes of optional elements
                    // are always optional.
                    attr.setRequired((minOccurs > 0) && att.isRequired());

                    ret.addAttribut(attr);
                }
            }

            if (e.getType().asComplexType().getContentType().asParticle() != null) {
                XSContentType xsCT = e.getType().asComplexType().getContentType();
                XSModelGroup xsMG = xsCT.asParticle().getTerm().asModelGroup();

                for (int i = 0; i < xsMG.getSize(); i++) {
                    // Children whose term is not an element declaration give null and are skipped.
                    XSElementDecl eChild = xsMG.getChild(i).asParticle().getTerm().asElementDecl();
                    XSParticle particle = xsMG.getChild(i).asParticle();
                    // The repetition flag is passed with the child to addFils; compactNoeud keeps
                    // a child level only when isRepeated is true.
                    boolean isRepeated = xsMG.getChild(i).asParticle().isRepeated();
                    if (eChild != null) {
                        ret.addFils(explore(eChild, niveau + 1, ret.getPath(), particle.getMinOccurs(), particle.getMaxOccurs()), isRepeated);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Post-order folding. Children are compacted first, then each non-repeated child is dissolved
     * into this node: its attributes move up and its repeated children are re-attached here.
     * Afterwards only repeated children remain below a node, so each remaining level matches one
     * repeatable XML element. Removals and additions are applied after the loop so the children
     * list is not changed while it is being iterated.
     */
    private static void compactNoeud(Noeud n) {
        ArrayList<Noeud> toRemove = new ArrayList<Noeud>();
        ArrayList<Noeud> toAddToThis = new ArrayList<Noeud>();

        for (Noeud fils : n.getFils()) {
            compactNoeud(fils);
            if (!fils.isRepeated()) {
                toAddToThis.addAll(remonteAttributs(fils, n));
                toRemove.add(fils);
            }
        }

        for (Noeud fils : toRemove) {
            n.getFils().remove(fils);
        }

        for (Noeud fils : toAddToThis) {
            n.addFils(fils, fils.isRepeated());
        }
    }

    private static ArrayList<Noeud> remonteAttributs(Noeud fils, Noeud pere) {
        for (Noeud.Attribut a : fils.getAttributs()) {
            if ("V".equals(a.getNom())) {
                a.setNom(fils.getNom());
            }
            pere.addAttribut(a);
        }
        ArrayList<Noeud> toAddToPere = new ArrayList<Noeud>();
        for (Noeud pfils : fils.getFils()) {
            if (pfils.isRepeated()) {
                toAddToPere.add(pfils);
            }
        }
        return toAddToPere;
    }

    // ___________________________________________________________________
    // |                                                                 |
    // |     Opérations internes                                         |
    // |_________________________________________________________________|
    protected String createFluxDirectory() throws IOException {
        // Makes a uniquely named folder under repository-flux and returns its name as the flux id.
        // createTempFile reserves a name made of 'flux-' and a generated suffix; that file is then
        // deleted and a directory is created under the same name.
        File repoFlux = new File(configRootLocation, "repository-flux");
        repoFlux.mkdirs();
        File newDir = File.createTempFile("flux-", "", repoFlux);
        newDir.delete();
        newDir.mkdirs();
        return newDir.getName();
    }

    /**
     * The hook thread receives the flux folder and is registered with the JVM to run at shutdown.
     */
    private void createDeleter(String fileName) {
        File repoFlux = new File(configRootLocation, "repository-flux");
        File newDir = new File(repoFlux, fileName);
        DeleterShutDownHook deleter = new DeleterShutDownHook(newDir);
        Runtime.getRuntime().addShutdownHook(deleter);
    }

    /**
     * Built once and reused. Every prefix, with or without a default, resolves to XML_NAMESPACE,
     * which is why every XPath query in this class writes its steps as 'n:Name'.
     */
    protected NamespaceContext getDocBudgNamespaceContext() {
        if (docBudgNsSCtx == null) {
            docBudgNsSCtx = new NamespaceContextImpl(new NamespaceResolver() {

                @Override
                public String getURIForPrefix(String prefix, boolean useDefault) {
                    return XML_NAMESPACE;
                }

                @Override
                public Iterator iteratePrefixes() {
                    return new Scanner(" |n").useDelimiter("|");
                }
            });
        }

        return docBudgNsSCtx;
    }

    /**
     * Maps the decision nature to its schema code. BP, DM and BS give 01, 02 and 03; any other
     * value, null included, gives 09.
     */
    public static String convertNatDecToSchema(String natDec) {
        if ("BP".equals(natDec)) {
            return "01";
        }
        if ("DM".equals(natDec)) {
            return "02";
        }
        if ("BS".equals(natDec)) {
            return "03";
        }
        return "09";
    }

    /**
     * Reverses the mapping for the three known codes. Every other value becomes CA, including an
     * empty string from a missing NatDec. CA round-trips: CA goes to 09 and back to CA.
     */
    public static String convertNatDecFromSchema(String natDec) {
        if ("01".equals(natDec)) {
            return "BP";
        }
        if ("02".equals(natDec)) {
            return "DM";
        }
        if ("03".equals(natDec)) {
            return "BS";
        }
        return "CA";
    }

    // ___________________________________________________________________
    // |                                                                 |
    // |     Opérations d'initialisation                                 |
    // |_________________________________________________________________|
    /**
     *
     * @param configuration Fichier de conf "général" du server
     * @throws InitializationException
     */
    protected void initialize(Properties configuration) throws InitializationException {
        // Requires root.location. A missing root folder is created together with an empty
        // repository.xml; an existing root loads repository.xml, or creates it when it is absent.
        // Norms are then loaded, and any failure there is rethrown with a message for the user.
        // When odm.schema.cache.size is set it must be an integer, otherwise NumberFormatException
        // leaves the constructor.
        this.configuration = configuration;
        String rootLocation = configuration.getProperty("root.location");
        if (rootLocation == null) {
            throw new InitializationException("Propriété root.location non définie");
        }
        configRootLocation = new File(rootLocation);
        try {
            if (!configRootLocation.exists()) {
                // mkdirs returning false stops initialisation.
                if (!configRootLocation.mkdirs()) {
                    throw new InitializationException(String.format("Le dossier \"%s\" n'a pu être créé.", configRootLocation.getAbsolutePath()));
                }
                createRepository();
            } else if (getRepositoryFile().exists()) {
                loadRepository();
            } else {
                createRepository();
            }
        } catch (ServerSaveException ex) {
            throw new InitializationException(ex.getMessage(), ex);
        }
        try {
            loadNormes();
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();

            sb.append("Le paramétrage de TotEM semble incorrect.\n");
            sb.append("\nVérifiez que l'URL de mise à jour présente dans l'onglet \"Général\" des paramètres de configuration est correcte.");
            sb.append("\nExemple : http://update-site.example/composants/");
            sb.append("\n\nVérifiez également les URLs présentes dans les onglets DSC et PRINT-COMP de l'écran des paramètres\nde configuration.");
            sb.append("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
            sb.append("Trace technique à destination du support si besoin :\n");

            throw new InitializationException(sb.toString(), ex);
        }

        // Initialisation de la taille du cache de représentation des schèmas en mémoire
        String cacheSize = configuration.getProperty("odm.schema.cache.size");

        if (cacheSize != null) {
            schemaCacheSize = Integer.parseInt(cacheSize);
        }
    }

    /**
     * Charge en mémoire les informations de configuration (i.e. le fichier
     * "repository.xml").
     */
    protected void loadRepository() throws InitializationException {
        // A parse failure of repository.xml aborts initialisation. A parse that yields no model is
        // replaced by an empty one, so repositoryData is non-null afterwards.
        File f = getRepositoryFile();
        try {
            repositoryData = loadRepository(f);
        } catch (Exception ex) {
            throw new InitializationException("Pendant la lecture du fichier de conf du repository", ex);
        }
        if (repositoryData == null) {
            repositoryData = new RepositoryModel(RepositoryModel.QN);
        }
    }

    /**
     * Crée un nouveau fichier "repository.xml"
     *
     * @throws InitializationException
     * @throws ServerSaveException
     */
    protected void createRepository() throws InitializationException, ServerSaveException {
        // The empty model is written at once, so the next start finds repository.xml and loads it.
        repositoryData = new RepositoryModel(RepositoryModel.QN);
        saveRepository();
    }

    /**
     * Lazily builds the repository.xml path. Locks are taken in the order configLocker, then
     * memoryStateLocker; any code that holds both must follow the same order to avoid deadlock.
     */
    protected File getRepositoryFile() {
        synchronized (configLocker) {
            if (repositoryFile == null) {
                synchronized (memoryStateLocker) {
                    repositoryFile = new File(configRootLocation, "repository.xml");
                }
            }
        }
        return repositoryFile;
    }

    /**
     * Sauve l'état du repository (fichier repository.xml) sur
     * disque. Obtient le lock sur disque.
     *
     * @throws ServerSaveException
     */
    public void saveRepository() throws ServerSaveException {
        // The path is resolved before the lock is taken; getRepositoryFile takes configLocker
        // itself, and Java monitors are reentrant, so nesting would also work.
        File f = getRepositoryFile();
        // configLocker serialises the writes of repository.xml made by this instance; the model is
        // marshalled as it stands when the lock is obtained.
        synchronized (configLocker) {
            try {
                saveRepository(repositoryData, f);
            } catch (Exception ex) {
                throw new ServerSaveException("Pendant l'enregistrement de la configuration", ex);
            }
        }
    }

    // ___________________________________________________________________
    // |                                                                 |
    // |     Opérations de gestion des flux                              |
    // |_________________________________________________________________|
    protected ServerError splitDocument(FluxModel fm, byte[] data, boolean overwriteHeaderLines, boolean overwriteInfoGene, boolean overwriteSommaire, boolean overwriteAnnexes) {
        // Splitting is handed to DocBudgSplitter, and null is returned on success. On failure the
        // splitter's own collected errors are returned when it has any. Otherwise a generic error
        // 3 is built, with the InvalidDataException message added as a sub-error. The four flags
        // choose which part files the split may overwrite.
        ServerError ret = null;
        DocBudgSplitter splitter = new DocBudgSplitter(fm, this);
        try {
            splitter.split(data, overwriteHeaderLines, overwriteInfoGene, overwriteSommaire, overwriteAnnexes);
        } catch (InvalidDataException idEx) {
            logger.error("splitDocument(...)", idEx);
            ServerError splitErrors = splitter.getErrors();

            if (splitErrors != null) {
                ret = splitErrors;
            } else {
                ret = new ServerError(3, ErrorMessagesProvider.getErrorMessage(3));
                ret.addError(new ServerError(3, idEx.getMessage()));
            }
        } catch (Exception ex) {
            logger.error("splitDocument(...)", ex);
            ServerError splitErrors = splitter.getErrors();
            if (splitErrors != null) {
                ret = splitErrors;
            } else {
                ret = new ServerError(3, ErrorMessagesProvider.getErrorMessage(3));
            }
        }

        return ret;
    }

    // ___________________________________________________________________
    // |                                                                 |
    // |     IHM                                                         |
    // | Data fichier retourné pré-formaté : fichier physique mis à jour |
    // |_________________________________________________________________|
    /**
     * Récupère les données d'une annexe. Le document est pré-formaté.
     *
     * @param fm
     * @param annexe
     * @param user
     * @return
     */
    @Override
    public byte[] getAnnexeData(FluxModel fm, AnnexeDTO annexe, EnrichUser user) throws UnauthorizedException {
        //TODO: Y-a-t-il des contrôles à faire ?
        byte[] ret = null;

        // The annex file comes from flux-config.xml, which resolves it inside the flux folder.
        FluxConfigModel fcm = getFluxConfig(fm);
        File f = fcm.getAnnexeFile(annexe.getCode());
        // Returns null when the annex file does not exist yet; the file on disk is only read,
        // never modified here.
        if (f.exists()) {
            // Calcul de l'empreinte
            String empreinte = getSha1(f);
            // The SHA-1 of the file on disk is passed to empreinte-setter.xsl as parameter
            // empreinte. setAnnexeData later compares a submitted empreinte with the SHA-1 of the
            // file at that moment and throws ConcurrentAccessException when another save changed
            // the file in between. Try-with-resources closes both streams.
            try (InputStream xsl = this.getClass().getClassLoader().getResourceAsStream("org/dalrolio/enrich/server/impl/empreinte-setter.xsl");
                    FileInputStream fis = new FileInputStream(f)) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Transformer t = tFactory.newTransformer(new StreamSource(xsl));
                t.setParameter("empreinte", empreinte);
                t.transform(new StreamSource(fis), new StreamResult(baos));
                baos.flush();
                baos.close();
                ret = baos.toByteArray();
            } catch (TransformerException ex) {
                throw new UnexpectedException(ex);
            } catch (IOException ex) {
                logger.error("getAnnexeData(" + fm.getId() + "," + annexe.getCode() + ")", ex);
                throw new UnexpectedException(ex);
            }
        }
        return ret;
    }

    /**
     * Enregistre le contenu des annexes, filtre le document.
     *
     * @param fm
     * @param annexe
     * @param data
     * @param empreinte
     * @param user
     * @return
     */
    @Override
    public int setAnnexeData(FluxModel fm, AnnexeDTO annexe, byte[] data, String empreinte, EnrichUser user) throws UnauthorizedException, UnauthorizedValueException, ConcurrentAccessException, ServerLogicException {
        // Saves one annex after checks run in this order: the fingerprint against the file on disk
        // (skipped when no file exists, so a first save needs no token), the line count of the new
        // data, and the single-line rule from getChampsAnnexe. Only then are the bytes written,
        // the count stored in flux-config.xml, and the flux marked modified and saved to
        // repository.xml. Returns the line count.
        int ret = 0;
        // Vérifier l'empreinte de la version courante sur le disque !!!
        FluxConfigModel fcm = getFluxConfig(fm);
        File f = fcm.getAnnexeFile(annexe.getCode());
        if (f.exists()) {
            String localEmpreinte = getSha1(f);
            if (!empreinte.equals(localEmpreinte)) {
                // Leve une exception, un message doit préciser à l'utilisateur qu'il se pose un problème de concurrence d'accès aux données
                throw new ConcurrentAccessException();
            }
        }

        // ret = nombre de ligne du document enregistré
        try {
            // A local default JAXP factory, made namespace aware, shadows the Saxon field for this
            // parse.
            DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
            domFactory.setNamespaceAware(true);
            DocumentBuilder parser = newDocumentBuilder(domFactory);
            Document doc = parser.parse(new ByteArrayInputStream(data));
            XPath xp = xpathFactory.newXPath();
            xp.setNamespaceContext(getDocBudgNamespaceContext());
            // Counts matching nodes anywhere in the document: an annex XPath 'DATA_X/LIGNE'
            // becomes 'count(//n:DATA_X/n:LIGNE)', whose string result, such as '3', is parsed as
            // an integer.
            String xpath = "count(//" + namespacisePath(annexe.getXpath()) + ")";
            String nbLignes = xp.evaluate(xpath, doc);
            ret = Integer.parseInt(nbLignes);
        } catch (ParserConfigurationException ex) {
            throw new UnexpectedException(ex);
        } catch (SAXException ex) {
            throw new UnexpectedException(ex);
        } catch (IOException ex) {
            throw new UnexpectedException(ex);
        } catch (XPathExpressionException ex) {
            throw new UnexpectedException(ex);
        }

        // Vérifier le nombre de lignes contenues dans le docuement
        AnnexeDefDTO def = getChampsAnnexe(fm, annexe);
        // For a single-line annex, a document with three matching lines raises
        // UnauthorizedValueException and the file stays untouched.
        if (!def.isMultiChildrenAllowed() && (ret > 1)) {
            throw new UnauthorizedValueException("Une seule ligne est autorisée dans l'annexe ".concat(annexe.getLibelle()));
        }
        // écrire le fichier physique
        try {
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(data);
            fos.flush();
            fos.close();
            fcm.setFileNbLignes(annexe.getCode(), ret);
            fm.setModified();
            saveFluxConfig(fm, fcm);
        } catch (IOException ex) {
            throw new UnexpectedException(ex);
        }
        // mettre à jour la date de dernière modif du flux
        saveFlux(fm, false, user);
        return ret;
    }

    private String namespacisePath(String path) {
        StringBuffer sb = new StringBuffer();
        StringTokenizer t = new StringTokenizer(path, "/");
        while (t.hasMoreTokens()) {
            String noeud = t.nextToken();
            if (noeud.startsWith("@")) {
                sb.append(noeud);
            } else {
                sb.append("n:").append(noeud);
            }
            sb.append("/");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    @Override
    public int getInfosGeneNbLignes(FluxModel fm, EnrichUser user) throws UnauthorizedException {
        FluxConfigModel fcm = getFluxConfig(fm);
        Integer ret = fcm.getInfosGenesNbLignes();
        // A flux with no recorded count reports 0 rather than null.
        if (ret == null) {
            return 0;
        }
        return ret;
    }

    @Override
    public int getSommaireNbLignes(FluxModel fm, EnrichUser user) throws UnauthorizedException {
        FluxConfigModel fcm = getFluxConfig(fm);
        Integer ret = fcm.getSommaireNbLignes();
        // A summary never saved has no count and reports 0.
        if (ret == null) {
            return 0;
        }
        return ret;
    }

    @Override
    public int getAnnexeNbLignes(FluxModel fm, String annexeCode, EnrichUser user) throws UnauthorizedException {
        FluxConfigModel fcm = getFluxConfig(fm);
        Integer ret = fcm.getFileNbLignes(annexeCode);
        // An unknown annex code or an annex never saved reports 0.
        if (ret == null) {
            return 0;
        }
        return ret;
    }

    /**
     * Fixed two-column definition for general information lines: Code, limited to the InfoGene
     * codes of the norm with their short labels, and the free value V. Several lines are allowed.
     * Throws ServerLogicException when the norm is found for neither the exercise nor the year
     * before.
     */
    @Override
    public AnnexeDefDTO getChampsInfosGene(FluxModel fm) throws ServerLogicException {
        DeclinaisonNormeModel dnm = getDeclinaisonNormePourExercice(fm.getExercice(), fm.getNorme());
        InfosGeneralesModel igm = dnm.getInfosGene();
        ArrayList<ChampDTO> champs = new ArrayList<ChampDTO>();

        ChampDTO code = new ChampDTO();
        code.setCode("InformationsGenerales.Information.@Code");
        code.setDatatype("string");
        code.setDescription("Information");
        code.setDisplay(true);
        code.setLibelle("Information");
        code.setMaxLength(30);
        code.setPath("/n:InformationsGenerales/n:Information/@Code");
        code.setRequired(true);
        ArrayList<Pair> allowedValues = new ArrayList<Pair>();
        for (InfoGeneModel i : igm.getInfosGene()) {
            allowedValues.add(new Pair(i.getCode(), i.getLibelleCourt().getText()));
        }
        code.setEnumerationValues(allowedValues);
        champs.add(code);

        ChampDTO value = new ChampDTO();
        value.setCode("InformationsGenerales.Information.@V");
        value.setDatatype("string");
        value.setDescription("Valeur");
        value.setDisplay(true);
        value.setLibelle("Valeur");
        value.setMaxLength(100);
        value.setPath("/n:InformationsGenerales/n:Information/@V");
        value.setRequired(true);
        champs.add(value);
        return new AnnexeDefDTO(champs, true);
    }

    /**
     * Same pattern as getAnnexeData, applied to the general information file: null when the file
     * is absent, otherwise the content transformed with its current SHA-1 as parameter empreinte.
     */
    @Override
    public byte[] getInfosGenesData(FluxModel fm, EnrichUser user) throws UnauthorizedException {
        byte[] ret = null;

        FluxConfigModel fcm = getFluxConfig(fm);
        File f = fcm.getInfosGenesFile();
        if (f.exists()) {
            // Calcul de l'empreinte
            String empreinte = getSha1(f);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (InputStream xsl = this.getClass().getClassLoader().getResourceAsStream("org/dalrolio/enrich/server/impl/empreinte-setter.xsl");
                    FileInputStream fis = new FileInputStream(f)) {
                Transformer t = tFactory.newTransformer(new StreamSource(xsl));
                t.setParameter("empreinte", empreinte);
                t.transform(new StreamSource(fis), new StreamResult(baos));
                baos.flush();
                baos.close();
                ret = baos.toByteArray();
            } catch (TransformerException ex) {
                throw new UnexpectedException(ex);
            } catch (IOException ex) {
                throw new UnexpectedException(ex);
            }
        }

        return ret;
    }

    /**
     * Same pattern for the summary file, whose fingerprint setSommaireData checks.
     */
    @Override
    public byte[] getSommaireData(FluxModel fm, EnrichUser user) throws UnauthorizedException {
        byte[] ret = null;

        FluxConfigModel fcm = getFluxConfig(fm);
        File f = fcm.getSommaireFile();
        if (f.exists()) {
            //calcul de l'empreinte
            String empreinte = getSha1(f);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (InputStream xsl = this.getClass().getClassLoader().getResourceAsStream("org/dalrolio/enrich/server/impl/empreinte-setter.xsl");
                    FileInputStream fis = new FileInputStream(f)) {
                Transformer t = tFactory.newTransformer(new StreamSource(xsl));
                t.setParameter("empreinte", empreinte);
                t.transform(new StreamSource(fis), new StreamResult(baos));
                baos.flush();
                baos.close();
                ret = baos.toByteArray();
            } catch (TransformerException ex) {
                logger.error("getSommaireData(" + fm.getId() + ")", ex);
                throw new UnexpectedException(ex);
            } catch (IOException ex) {
                logger.error("getSommaireData(" + fm.getId() + ")", ex);
                throw new UnexpectedException(ex);
            }
        }
        return ret;
    }

    /**
     * Same pattern for the generation summary; its fingerprint is sent as well, although
     * setSommaireGenerationData does not check it.
     */
    @Override
    public byte[] getSommaireGenerationData(FluxModel fm, EnrichUser user) throws UnauthorizedException {
        byte[] ret = null;

        FluxConfigModel fcm = getFluxConfig(fm);
        File f = fcm.getSommaireGenerationFile();
        if (f.exists()) {
            //calcul de l'empreinte
            String empreinte = getSha1(f);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (InputStream xsl = this.getClass().getClassLoader().getResourceAsStream("org/dalrolio/enrich/server/impl/empreinte-setter.xsl");
                    FileInputStream fis = new FileInputStream(f)) {
                Transformer t = tFactory.newTransformer(new StreamSource(xsl));
                t.setParameter("empreinte", empreinte);
                t.transform(new StreamSource(fis), new StreamResult(baos));
                baos.flush();
                baos.close();
                ret = baos.toByteArray();
            } catch (TransformerException ex) {
                logger.error("getSommaireGenerationData(" + fm.getId() + ")", ex);
                throw new UnexpectedException(ex);
            } catch (IOException ex) {
                logger.error("getSommaireGenerationData(" + fm.getId() + ")", ex);
                throw new UnexpectedException(ex);
            }
        }
        return ret;
    }

    /**
     * Checks the fingerprint as setAnnexeData does, then writes the bytes before parsing them, so
     * a parse failure leaves the new content on disk and the stored count unchanged. The count is
     * the number of n:Information elements anywhere in the document; it is stored in
     * flux-config.xml before repository.xml is saved.
     */
    @Override
    public int setInfosGenesData(FluxModel fm, byte[] data, String empreinte, EnrichUser user) throws UnauthorizedException, ConcurrentAccessException {
        int ret = 0;

        FluxConfigModel fcm = getFluxConfig(fm);
        File f = fcm.getInfosGenesFile();
        if (f.exists()) {
            String localEmpreinte = getSha1(f);
            if (!empreinte.equals(localEmpreinte)) {
                // Leve une exception, un message doit préciser à l'utilisateur qu'il se pose un problème de concurrence d'accès aux données
                throw new ConcurrentAccessException();
            }
        }
        // écrire le fichier physique
        try {
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(data);
            fos.flush();
            fos.close();

            DocumentBuilder parser = newDocumentBuilder(domFactory);
            Document doc = parser.parse(new ByteArrayInputStream(data));
            XPath xp = xpathFactory.newXPath();
            xp.setNamespaceContext(getDocBudgNamespaceContext());
            String xpath = "count(//n:Information)";
            String nbLignes = xp.evaluate(xpath, doc);
            ret = Integer.parseInt(nbLignes);

            fcm.setInfosGenesNbLignes(ret);
            fm.setModified();
            saveFluxConfig(fm, fcm);
        } catch (XPathExpressionException ex) {
            throw new UnexpectedException(ex);
        } catch (SAXException ex) {
            throw new UnexpectedException(ex);
        } catch (ParserConfigurationException ex) {
            throw new UnexpectedException(ex);
        } catch (IOException ex) {
            throw new UnexpectedException(ex);
        }
        saveFlux(fm, false, user);

        return ret;
    }

    /**
     * Summary edited by the user: the fingerprint is checked and the line count recorded.
     */
    @Override
    public int setSommaireData(FluxModel fm, byte[] data, String empreinte, EnrichUser user) throws UnauthorizedException, ConcurrentAccessException {
        FluxConfigModel fcm = getFluxConfig(fm);
        File f = fcm.getSommaireFile();
        return setSommaire(fm, data, empreinte, user, f, true, true);
    }

    /**
     * Summary used for visualisation generation: it is written without a fingerprint check and
     * without updating the stored count, but the flux record is still saved.
     */
    @Override
    public int setSommaireGenerationData(FluxModel fm, byte[] data, String empreinte, EnrichUser user) throws UnauthorizedException, ConcurrentAccessException {
        FluxConfigModel fcm = getFluxConfig(fm);
        File f = fcm.getSommaireGenerationFile();
        return setSommaire(fm, data, empreinte, user, f, false, false);
    }

    /**
     * Shared summary writer. The fingerprint check applies only when the file exists and
     * verifEmpreinte is set. The data is written, then 'count(//n:DATA_SOMMAIRE/n:SOMMAIRE)' is
     * evaluated, and the count goes into flux-config.xml only when setNbLigne is set. saveFlux
     * runs on every successful path, refreshing repository.xml.
     */
    private int setSommaire(FluxModel fm, byte[] data, String empreinte, EnrichUser user, File f, boolean verifEmpreinte, boolean setNbLigne) throws UnauthorizedException, ConcurrentAccessException {
        int ret = 0;

        FluxConfigModel fcm = getFluxConfig(fm);
        if (f.exists() && (verifEmpreinte)) {
            String localEmpreinte = getSha1(f);
            if (!empreinte.equals(localEmpreinte)) {
                // Leve une exception, un message doit préciser à l'utilisateur qu'il se pose un problème de concurrence d'accès aux données
                throw new ConcurrentAccessException();
            }
        }
        // écrire le fichier physique
        try {
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(data);
            fos.flush();
            fos.close();

            DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
            domFactory.setNamespaceAware(true);
            DocumentBuilder parser = newDocumentBuilder(domFactory);
            Document doc = parser.parse(new ByteArrayInputStream(data));
            XPath xp = xpathFactory.newXPath();
            xp.setNamespaceContext(getDocBudgNamespaceContext());
            String xpath = "count(//" + namespacisePath("DATA_SOMMAIRE/SOMMAIRE") + ")";
            String nbLignes = xp.evaluate(xpath, doc);
            ret = Integer.parseInt(nbLignes);

            if (setNbLigne) {
                fcm.setSommaireNbLignes(ret);
                fm.setModified();
                saveFluxConfig(fm, fcm);
            }
        } catch (XPathExpressionException ex) {
            throw new UnexpectedException(ex);
        } catch (SAXException ex) {
            throw new UnexpectedException(ex);
        } catch (ParserConfigurationException ex) {
            throw new UnexpectedException(ex);
        } catch (IOException ex) {
            throw new UnexpectedException(ex);
        }
        // mettre à jour la date de dernière modif du flux
        saveFlux(fm, false, user);

        return ret;
    }

    /**
     * Makes at most two lookups. On the first pass millesime equals exercice. If nothing is found,
     * 'millesime-- == exercice' compares the old value, succeeds, and leaves millesime one lower,
     * so the second pass tries the previous year. After a second miss the comparison fails and the
     * loop ends: for 2016 the tries are 2016, then 2015, and the error names both.
     */
    private DeclinaisonNormeModel getDeclinaisonNormePourExercice(int exercice, String norme) throws ServerLogicException {

        int millesime = exercice;
        DeclinaisonNormeModel dnm;
        ExerciceModel em;

        // Recherche pour l'exercice, puis pour l'exercice précédent
        do {
            em = normes.getExercice(Integer.toString(millesime));
            dnm = (em != null) ? em.getNormeById(norme) : null;
        } while (dnm == null && (millesime-- == exercice));

        if (dnm == null) {
            throw new ServerLogicException(String.format("La norme %s n'a été trouvée ni pour %s, ni pour %s.", norme, exercice, exercice - 1));
        }
        return dnm;
    }

    // ___________________________________________________________________
    // |                                                                 |
    // |     Opérations sur la fenêtre "New flux"                        |
    // |_________________________________________________________________|
    @Override
    public FluxInfoDTO analyseFlux(byte[] data, EnrichUser user) throws UnauthorizedException, ServerLogicException {
        // Prepares an upload for the new-flux screen without creating a flux. It reads the header,
        // resolves the norm label (ServerLogicException if the norm is unknown for the exercise
        // and the year before), allocates a temporary folder with a shutdown hook, and writes the
        // raw bytes there as data.xml. The returned identifier is what importFile later takes as
        // idFlux to read that data.xml. Reporting the latest schema version refreshes schemas.xml
        // from the update site.
        FluxInfoDTO ret = new FluxInfoDTO();
        try {
            FluxModel fm = getInformationsFromFlux(data);
            ret.setExercice(fm.getExercice());
            String codeNorme = fm.getNorme();
            DeclinaisonNormeModel dnm = getDeclinaisonNormePourExercice(ret.getExercice(), codeNorme);
            Pair norme = new Pair(codeNorme, dnm.getLibelle().getText());
            ret.setNorme(norme);

            ret.setDecision(fm.getNatDec());
            fm.setId(saveTempFlux(fm));
            ret.setIdentifiant(fm.getId());
            ret.setVote(fm.getNatVote());

            ret.setVersionSchema(getLastPublishedSchemaVersion());

            File dataFile = new File(new File(new File(configRootLocation, "repository-flux"), ret.getIdentifiant()), "data.xml");
            FileOutputStream fos = new FileOutputStream(dataFile);
            fos.write(data);
            fos.flush();
            fos.close();
            return ret;
        } catch (SAXException ex) {
            throw new UnexpectedException(ex);
        } catch (ParserConfigurationException ex) {
            throw new UnexpectedException(ex);
        } catch (XPathExpressionException ex) {
            throw new UnexpectedException(ex);
        } catch (NumberFormatException ex) {
            throw new UnexpectedException(ex);
        } catch (IOException ex) {
            throw new UnexpectedException(ex);
        }
    }

    /**
     * assembleFlux treats 0 here, including a count that was never recorded, as 'no budget lines'
     * and writes empty part files.
     */
    @Override
    public int getNbLignesBudget(FluxModel fm, EnrichUser user) throws UnauthorizedException {
        FluxConfigModel fcm = getFluxConfig(fm);
        Integer ret = fcm.getLignesBudgetNbLignes();
        if (ret == null) {
            return 0;
        }
        return ret;
    }

    @Override
    public int getStatutVisualisation(String fluxId, EnrichUser user) throws UnauthorizedException {
        return getRepository(user).getFluxById(fluxId).getStatutVisualisation();
    }

    // ___________________________________________________________________
    // |                                                                 |
    // |     Opérations de manipulation des flux                         |
    // |_________________________________________________________________|
    @Override
    public int getFluxStatut(String fluxId, EnrichUser user) throws UnauthorizedException {
        return getRepository(user).getFluxById(fluxId).getStatut();
    }

    /**
     * Status changes are saved to repository.xml at once.
     */
    @Override
    public void setFluxEnVote(String fluxId, EnrichUser user) throws UnauthorizedException {
        getRepository(user).getFluxById(fluxId).setStatut(FluxModel.STATUS_EN_VOTE);
        saveRepository();
    }

    @Override
    public void setFluxEnCours(String fluxId, EnrichUser user) throws UnauthorizedException {
        getRepository(user).getFluxById(fluxId).setStatut(FluxModel.STATUS_EN_COURS);
        saveRepository();
    }

    /**
     * Seals a flux. The status and sealing date are saved first; then the visualisation status is
     * set to generating in memory and a VisuGenerator is constructed with the sealing date. If
     * construction throws, the previous visualisation status is restored and the throwable
     * rethrown unchanged. The sealing date is returned.
     */
    @Override
    public Date scellerFlux(String fluxId, EnrichUser user) throws UnauthorizedException {
        Date ret = null;
        FluxModel fm = getRepository(user).getFluxById(fluxId);
        fm.setStatut(FluxModel.STATUS_SCELLE);
        ret = new Date();
        fm.setDateScellement(ret);
        saveRepository();

        FluxConfigModel fcm = getFluxConfig(fm);

        // --- Génération des fichiers PDF et XHTML ---
        int statutAvantTacheVisu = fm.getStatutVisualisation();
        // The previous value was kept just above so that a failing construction can restore it.
        fm.setStatutVisualisation(VISU_GENERATING);

        try {
            VisuGenerator vg = new VisuGenerator(fm, fcm, ret, user, this);
            // Naturellement terminée, la sauvegarde du statut intervient ensuite dans le thread de gestion de l'UI
            return ret;
        } catch (RuntimeException ex) {
            fm.setStatutVisualisation(statutAvantTacheVisu);
            throw ex;
        } catch (Error err) {
            fm.setStatutVisualisation(statutAvantTacheVisu);
            throw err;
        }
    }

    /**
     * Refuses with error 5 when the flux is in vote or sealed. Otherwise the record is removed and
     * repository.xml saved before the folder is deleted, so a folder left behind by a failed
     * deletion no longer belongs to any flux. Returns null on success, unlike saveFlux, which
     * returns an empty ServerError.
     */
    @Override
    public ServerError deleteFlux(String fluxId, EnrichUser user) throws UnauthorizedException {
        logger.debug("->ServerProvider.deleteFlux id=" + fluxId);
        ServerError ret = null;

        FluxModel fm = getRepository(user).getFluxById(fluxId);
        // Un flux scellé ou en cours de vote ne peut être supprimé
        if (fm.getStatut() == FluxModel.STATUS_EN_VOTE || fm.getStatut() == FluxModel.STATUS_SCELLE) {
            logger.info(String.format("Le flux d'id %s ne peut être supprimé car il est scellé ou en cours de vote.", fluxId));
            ret = new ServerError(5, ErrorMessagesProvider.getErrorMessage(5));

        } else {
            logger.debug(String.format("Retrait du flux %s du repository.", fm.getId()));
            getRepository(user).removeFlux(fm);
            saveRepository();

            File dir = new File(new File(configRootLocation, "repository-flux"), fm.getId());
            deleteRecurse(dir);
        }

        return ret;
    }

    /**
     * Deletes a folder tree in up to five attempts. FileUtils.deleteQuietly reports failure by
     * returning false instead of throwing. From the second attempt on, the loop sleeps one second
     * first, so five failures wait about four seconds in total before the warning. A folder that
     * vanished between attempts counts as deleted.
     */
    public void deleteRecurse(File place) {
        /*
         --------------------------------------------------------------
         Algorithme : Suppression d'un répertoire physique
         --------------------------------------------------------------
         */
        if (!place.exists()) {
            return;
        }

        final int numOfTries = 5;
        int currTry = 0;
        boolean isDeleted = false;

        while (++currTry <= numOfTries && !isDeleted) {
            if (currTry > 1) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // An interrupt is only logged; the retry loop carries on.
                    logger.error(ex.getMessage(), ex);
                }
            }

            logger.debug(String.format("Suppression (tentative %s) du répertoire %s", currTry, place.getAbsolutePath()));
            if (place.exists()) {
                isDeleted = FileUtils.deleteQuietly(place);
            } else {
                isDeleted = true;
                logger.debug(String.format("Le répertoire %s n'existe pas.", place.getAbsolutePath()));
            }
        }

        if (!isDeleted) {
            logger.warn(String.format("Le répertoire %s n'a pu être entièrement supprimé.", place.getAbsolutePath()));
        }
    }

    /**
     * Only sealed fluxes can be duplicated; any other status gives error 8. The copied model is
     * saved as a new flux, which gives it its own id and folder, and a non-empty result from that
     * save stops here. The flux config is then copied for the new flux and written into its
     * folder, with error 9 reporting a failure; repository.xml is saved again in both cases.
     */
    @Override
    public ServerError duplicateFlux(String fluxId, EnrichUser user) throws UnauthorizedException {
        logger.debug("->ServerProvider.duplicateFlux id=" + fluxId);
        ServerError ret = null;

        FluxModel fm = getRepository(user).getFluxById(fluxId);
        // Duplication du flux, seulement s'il est scellé
        if (fm.getStatut() != FluxModel.STATUS_SCELLE) {
            logger.info(String.format("Le flux d'id %s ne peut être dupliqué car il n'est pas scellé.", fluxId));
            ret = new ServerError(8, ErrorMessagesProvider.getErrorMessage(8));
        } else {
            logger.info(String.format("Duplication du flux %s.", fm.getId()));
            FluxModel duplicatedFluxModel = fm.duplicate();
            // Sauvegarde du nouveau flux
            ret = saveFlux(duplicatedFluxModel, true, user);
            if (!ret.isEmpty()) {
                return ret;
            }
            logger.info(String.format("Flux %s dupliqué dans le flux %s", fm.getId(), duplicatedFluxModel.getId()));

            // Duplication de la configuration du flux
            logger.info(String.format("Duplication de la configuration du flux %s.", fm.getId()));
            FluxConfigModel fcm = getFluxConfig(fm);

            try {
                FluxConfigModel duplicatedFluxConfigModel = fcm.duplicate(duplicatedFluxModel);
                saveFluxConfig(duplicatedFluxModel, duplicatedFluxConfigModel);
            } catch (FileNotFoundException ex) {
                logger.error(ex.getMessage(), ex);
                ret = new ServerError(9, ErrorMessagesProvider.getErrorMessage(9) + "<br/>Le fichier général de celui-ci est introuvable.");
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                ret = new ServerError(9, ErrorMessagesProvider.getErrorMessage(9));
            }
            saveRepository();
        }

        return ret;
    }

    /**
     * Enregistre le repository courant en zip. Le repository est donc contitué
     * d'une liste de tous les répertoires de flux
     */
    @Override
    public byte[] getSauvegarde(EnrichUser user) throws UnauthorizedException {
        //TODO: synchronisation sur le lock de la conf et sur tous les fichiers de flux
        //      et écriture sur le flux de sortie
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Zips every file under the root folder into memory. Entry names start with a slash and
        // the root folder's own name: a root named data holding repository.xml yields the entry
        // '/data/repository.xml'. Empty folders produce no entries, because only files create one.
        ZipOutputStream zos = new ZipOutputStream(baos);

        File root = configRootLocation;
        try {
            recurseBackup(zos, root, "");
            zos.flush();
            zos.close();
        } catch (IOException ioEx) {
            throw new UnexpectedException(ioEx);
        }
        return baos.toByteArray();
    }

    /**
     * name accumulates the path of the parent folders; each directory level appends '/' and its
     * own name before recursing into its children.
     */
    private void recurseBackup(ZipOutputStream zos, File f, String name) throws IOException {
        if (f.isDirectory()) {
            for (File child : f.listFiles()) {
                recurseBackup(zos, child, name + "/" + f.getName());
            }
        } else {
            ZipEntry ze = new ZipEntry(name + "/" + f.getName());
            zos.putNextEntry(ze);
            byte[] buff = new byte[2048];
            FileInputStream fis = new FileInputStream(f);
            // Copies in 2048-byte chunks until read returns -1.
            for (int read = fis.read(buff); read > 0; read = fis.read(buff)) {
                zos.write(buff, 0, read);
            }
            fis.close();
            zos.closeEntry();
        }
    }

    /**
     * Makes sure the generated file is current through generateFluxIfRequired, then returns the
     * bytes of the file named in flux-config.xml.
     */
    @Override
    public byte[] getFichierGenere(FluxModel fm, EnrichUser user) throws UnauthorizedException, ServerLogicException {

        generateFluxIfRequired(fm, user);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FluxConfigModel fcm = getFluxConfig(fm);
        // Lire le flux !!!
        try {
            FileInputStream fis = new FileInputStream(new File(fcm.getBaseDirectory(), fcm.getGeneratedFileName()));
            byte[] buffer = new byte[2048];
            for (int read = fis.read(buffer); read > 0; read = fis.read(buffer)) {
                baos.write(buffer, 0, read);
            }
            fis.close();
            baos.flush();
            baos.close();
            return baos.toByteArray();
        } catch (IOException ex) {
            throw new UnexpectedException(ex);
        }
    }

    /**
     * The previous generated file is deleted before regenerating, so only the latest timestamped
     * file remains. A flux generated at 10:00 and modified at 10:05 has lastFluxGeneration before
     * lastModification and is rebuilt.
     */
    protected void generateFluxIfRequired(FluxModel fm, EnrichUser user) throws UnauthorizedException, ServerLogicException {
        // Le flux est refabriqué s'il n'a jamais été généré, s'il a été modifié depuis,
        // si des états sont sélectionnés, ou si le statut de visualisation n'est pas 2
        if (((fm.getLastFluxGeneration() == null))
                || ((fm.getLastModification() != null) && fm.getLastFluxGeneration().before(fm.getLastModification()))
                || !fm.getListCodeEtat().isEmpty()
                || (fm.getListCodeEtat().isEmpty() && (fm.getStatutVisualisation() != VISU_AVAILABLE))) {
            // Supprimer le fichier existant
            FluxConfigModel fcm = getFluxConfig(fm);
            if (fcm.getGeneratedFileName() != null) {
                File f = new File(fcm.getBaseDirectory(), fcm.getGeneratedFileName());
                f.delete();
            }
            generateFlux(fm, user);
        }
    }

    /**
     * Assembles the document and writes it as '<flux id>-yyyyMMdd-HHmmss.xml' in the flux folder.
     * The same Date stamps the name and lastFluxGeneration, so both agree. Two generations within
     * the same second reuse the name and overwrite the file. flux-config.xml is saved before
     * repository.xml.
     */
    protected void generateFlux(FluxModel fm, EnrichUser user) throws UnauthorizedException, ServerLogicException {
        byte[] buffer = assembleFlux(fm, user);
        FluxConfigModel fcm = getFluxConfig(fm);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        Date date = new Date();
        String fileName = fm.getId() + "-" + sdf.format(date) + ".xml";

        try {
            FileOutputStream fos = new FileOutputStream(new File(fcm.getBaseDirectory(), fileName));
            fos.write(buffer);
            fos.flush();
            fos.close();
            fcm.setGeneratedFileName(fileName);
            fm.setLastFluxGeneration(date);
            saveFluxConfig(fm, fcm);
            saveRepository();
        } catch (IOException ex) {
            logger.error("generateFlux(fm,user)", ex);
            throw new UnexpectedException(ex);
        }
    }

    @Override
    public String readVersionOutilRematFlux(FluxModel fm, EnrichUser user) throws UnauthorizedException{
        return readVersionOutilRemat(fm, user);
    }

    /**
     * Parses the generated file and returns the version attribute of the first VersionOutil
     * element, anywhere under the root in the budget namespace, whose outil attribute is REMAT;
     * returns null when there is none. Every failure, including a flux with no generated file
     * name, becomes UnexpectedException.
     */
    protected String readVersionOutilRemat(FluxModel fm, EnrichUser user) throws UnauthorizedException {
        try {
            FluxConfigModel fcm = getFluxConfig(fm);
            File flux = new File(fcm.getBaseDirectory(), fcm.getGeneratedFileName());
            DocumentBuilder domBuilder = newDocumentBuilder(domFactory);
            Document dom = domBuilder.parse(flux);
            Element docBudgElt = dom.getDocumentElement();
            NodeList versionOutilNodes = docBudgElt.getElementsByTagNameNS(ServerProvider.XML_NAMESPACE, "VersionOutil");
            for (int i = 0; i < versionOutilNodes.getLength(); i++) {
                Node n = versionOutilNodes.item(i);
                NamedNodeMap attributes = n.getAttributes();
                String outil = null;
                String versionOutil = null;
                for (int g = 0; g < attributes.getLength(); g++) {
                    Attr attribute = (Attr) attributes.item(g);
                    if ("outil".equals(attribute.getName())) {
                        outil = attribute.getValue();
                    }
                    if ("version".equals(attribute.getName())) {
                        versionOutil = attribute.getValue();
                    }
                }
                if ("REMAT".equals(outil)) {
                    return versionOutil;
                }
            }
            return null;
        } catch (Exception ex) {
            throw new UnexpectedException(ex);
        }

    }

    /**
     * Collects the annexes to include through getAnnexesSchema, whose ServerLogicException
     * propagates as declared because the call is outside the try. With no recorded budget lines,
     * empty general, budget-line and general-information files are created first, and the general
     * file receives the latest published schema version. The Assembler is built with the namespace
     * context and XPath factory and holds the result in its byte buffer.
     */
    private byte[] assembleFlux(FluxModel fm, EnrichUser user) throws UnauthorizedException, ServerLogicException {

        FluxConfigModel fcm = getFluxConfig(fm);
        ArrayList<org.dalrolio.enrich.server.common.AnnexeDTO> annexes = getAnnexesSchema(fm.getId(), user);
        try {
            // Sans lignes budgétaires, les fichiers requis par le schéma sont créés vides
            if (getNbLignesBudget(fm, user) == 0) {
                logger.debug("Création du fichier 'general.xml'.");
                EmptyDocHelper.createGeneralFile(fcm.getGeneralFile(), fm, getLastPublishedSchemaVersion());
                logger.debug("Création du fichier 'lignes-budget.xml' vide.");
                EmptyDocHelper.createLigneBudgetFile(fcm.getLignesBudgetFile(), fm);
                logger.debug("Création du fichier 'infosGenes.xml' vide.");
                EmptyDocHelper.createInfoGenFile(fcm.getInfosGenesFile(), fm);
            }
            Assembler ass = new Assembler(fm, fcm, annexes, xpathFactory, getDocBudgNamespaceContext(), this);
            return ass.getBaos().toByteArray();
        } catch (Exception ex) {
            throw new UnexpectedException(ex);
        }
    }

    /**
     * Records the request date and saves it, regenerates the flux if required, then marks
     * visualisation as generating and constructs a VisuGenerator with two true flags. When state
     * codes are selected, the status is put back right after construction. Any throwable from
     * construction restores the previous status and is rethrown.
     */
    @Override
    public void startGenerateVisu(FluxModel fm, EnrichUser user) throws UnauthorizedException, ServerLogicException {
        // générer le flux
        // générer le html
        // générer le PDF
        fm.setLastGenerationAsk(new Date());
        saveRepository();
        generateFluxIfRequired(fm, user);
        FluxConfigModel fcm = getFluxConfig(fm);

        // --- Génération des fichiers PDF et XHTML ---
        int statutAvantTacheVisu = fm.getStatutVisualisation();
        fm.setStatutVisualisation(VISU_GENERATING);

        try {
            VisuGenerator vg = new VisuGenerator(fm, fcm, true, true, user, this);
            // Naturellement terminée, la sauvegarde du statut intervient ensuite dans le thread de gestion de l'UI
            if (fm.getListCodeEtat() != null && !fm.getListCodeEtat().isEmpty()) {
                if (statutAvantTacheVisu == VISU_GENERATING) {
                    // Only a previous status of generating is changed, to modified; any other
                    // previous value is restored as it was.
                    statutAvantTacheVisu = VISU_MODIFIED;
                }
                fm.setStatutVisualisation(statutAvantTacheVisu);
            }

        } catch (RuntimeException ex) {
            fm.setStatutVisualisation(statutAvantTacheVisu);
            throw ex;
        } catch (Error err) {
            fm.setStatutVisualisation(statutAvantTacheVisu);
            throw err;
        }

    }

    /**
     * Shared pool for background work; after stop, new submissions are rejected with
     * RejectedExecutionException.
     */
    public ExecutorService getTaskRunner() {
        return taskRunner;
    }

    // ___________________________________________________________________
    // |                                                                 |
    // |     Opérations de sauvegarde / chargement fichiers de flux      |
    // |_________________________________________________________________|
    public static void saveRepository(RepositoryModel rm, File f) throws Exception {
        // Overwrites f with the marshalled model in ISO-8859-1, the same encoding name given to
        // XmlOutputter. This method takes no lock itself; the instance saveRepository wraps it in
        // configLocker.
        Charset cs = Charset.forName("ISO-8859-1");
        OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(f), cs);
        XmlOutputter output = new XmlOutputter(osw, cs.name());
        rm.marshall(output);
        osw.flush();
        osw.close();
    }

    /**
     * Parses repository.xml with the shared SAX factory and returns the model built by the parser.
     */
    public RepositoryModel loadRepository(File f) throws SAXException, IOException, ParserConfigurationException {
        RepositoryParser parser = new RepositoryParser(saxFactory);
        parser.parse(f);

        return (RepositoryModel) parser.getMarshallable();
    }

    /**
     * Builds the merged norm model. The remote file list is fetched when odm.update.url is
     * non-empty; a socket, unknown-host or timeout error switches to offline use of the local
     * files. Each local file matching PATTERN_LOAD_NORMES must be in the list unless offline, is
     * downloaded again when its MD5 differs from the listed unpacked MD5, and is parsed. Listed
     * files never seen locally are then downloaded and parsed. The first model parsed becomes
     * normes, and later ones are merged into it.
     */
    protected void loadNormes() throws IOException, SAXParseException, SAXException, ParserConfigurationException, NoSuchAlgorithmException, XPathExpressionException {
        File normesDirectory = new File(getConfigRootLocation(), "normes");
        normesDirectory.mkdirs();
        Hashtable<String, NormeFileDefinition> fileSignatures = null;
        boolean errorDuringDownloadNorme = false;

        if ((configuration.getProperty("odm.update.url") != null) && (configuration.getProperty("odm.update.url").length() > 0)) {
            try {
                // UnknownHostException and SocketTimeoutException are not SocketException
                // subclasses, hence three catch clauses; NoRouteToHostException falls under
                // SocketException. Other failures propagate to initialize.
                fileSignatures = getUpdateFileList();
            } catch (SocketException exceptionHost) {
                logger.error("Erreur lors de la récupération du fichier : \"" + NORMES_FILE_LIST_NAME_FILE + "\"", exceptionHost);
                logger.info("Une erreur de réseau est survenu lors du téléchargement des fichiers de normes !\n\tLes traitements futurs seront réalisés avec les fichiers en local.");
                errorDuringDownloadNorme = true;
            } catch (UnknownHostException exceptionHost) {
                logger.error("Erreur lors de la récupération du fichier : \"" + NORMES_FILE_LIST_NAME_FILE + "\"", exceptionHost);
                logger.info("Une erreur de réseau est survenu lors du téléchargement des fichiers de normes !\n\tLes traitements futurs seront réalisés avec les fichiers en local.");
                errorDuringDownloadNorme = true;
            } catch (SocketTimeoutException exceptionHost) {
                logger.error("Erreur lors de la récupération du fichier : \"" + NORMES_FILE_LIST_NAME_FILE + "\"", exceptionHost);
                logger.info("Une erreur de réseau est survenu lors du téléchargement des fichiers de normes !\n\tLes traitements futurs seront réalisés avec les fichiers en local.");
                errorDuringDownloadNorme = true;
            }
        }
        // Without an update URL the map is empty and the offline flag stays false, so any local
        // norm file fails the presence check below.
        if (fileSignatures == null) {
            fileSignatures = new Hashtable<String, NormeFileDefinition>();
        }
        for (File f : normesDirectory.listFiles(new FileFilter() {

            public boolean accept(File pathname) {
                return pathname.getName().matches(PATTERN_LOAD_NORMES);
            }
        })) {
            if (fileSignatures.get(f.getName()) == null && !errorDuringDownloadNorme) {
                throw new RuntimeException(String.format("Le fichier %s présent dans le cache local n'est pas présent sur le site %s", f.getAbsolutePath(), configuration.getProperty("odm.update.url")));
            } else {
                logger.debug(String.format("Le fichier %s présent dans le cache local est présent sur le site %s", f.getAbsolutePath(), configuration.getProperty("odm.update.url")));
            }

            NormesParser parser = new NormesParser(saxFactory);
            //_________________________________________________________________________________
            //| Téléchargement du fichier de normes si nécessaires
            //----------------------------------------------------
            String localMd5 = getLocalMd5(f);
            // remoteMD5 is null only when the list lacks the file, which can happen here only
            // offline, and the offline flag then skips the download.
            String remoteMD5 = fileSignatures.get(f.getName()) != null ? fileSignatures.get(f.getName()).unpackedMd5 : null;
            if (localMd5.equals(remoteMD5) || errorDuringDownloadNorme) {
                logger.info("skipping download of " + f.getName() +
                        "\n localMD5 =" + localMd5 +
                        "\n remoteMD5="  + remoteMD5);
            } else {
                // downloadNormeFile rewrites this same file, because the map key is the file name,
                // so the parse below reads the refreshed content.
                downloadNormeFile(fileSignatures.get(f.getName()));
            }

            // Removing the handled names leaves only the files absent locally for the loop below.
            fileSignatures.remove(f.getName());

            logger.debug("parsing " + f.getAbsolutePath());
            parser.parse(f);
            NormesModel nm = (NormesModel) parser.getMarshallable();
            if (normes == null) {
                normes = nm;
            } else {
                normes.merge(nm);
            }
        }

        Iterator iterator = fileSignatures.keySet().iterator();
        while (iterator.hasNext()) {
            Object fileName = iterator.next();
            // These names have no local copy yet; downloadNormeFile fetches and unpacks them
            // before they are parsed.
            File f = downloadNormeFile(fileSignatures.get(fileName.toString()));

            NormesParser parser = new NormesParser(saxFactory);
            parser.parse(f);
            NormesModel nm = (NormesModel) parser.getMarshallable();

            if (normes == null) {
                normes = nm;
            } else {
                normes.merge(nm);
            }
        }
    }

    /**
     * Returns the national averages attached to the norm's decision for the flux's decision
     * nature, converted to its schema code, so DM is looked up as 02.
     */
    @Override
    public InfosGeneralesMoyNatModel getMoyennesNationales(FluxModel fm, EnrichUser user) throws ServerLogicException {

        //get declinaison de norme
        DeclinaisonNormeModel dnm = getDeclinaisonNormePourExercice(fm.getExercice(), fm.getNorme());

        return dnm.getDecision(convertNatDecToSchema(fm.getNatDec())).getInfoGeneralesMoyNat();
    }

    /**
     * Selects the vote model for the flux: the norm for the exercise or the year before, the
     * decision for its converted nature, then the vote. Nature 3 is looked up as 1, and simplified
     * presentation overrides everything with 0: nature 3 gives 1, nature 2 gives 2, and either
     * gives 0 when simplified. A missing decision or vote raises ServerLogicException.
     */
    private VoteModel getVoteModel(FluxModel fm) throws ServerLogicException {
        //getDeclinaisonNorme
        DeclinaisonNormeModel dnm = getDeclinaisonNormePourExercice(fm.getExercice(), fm.getNorme());

        //nature vote sommaire 3 ==1
        String natVoteSommaire = "3".equals(fm.getNatVote()) ? "1" : fm.getNatVote();
        natVoteSommaire = fm.usePresentationSimplifie() ? "0" : natVoteSommaire;

        DecisionModel dm = dnm.getDecision(convertNatDecToSchema(fm.getNatDec()));
        if (dm == null) {
            throw new ServerLogicException(String.format("Pas d'élément [Decision: %s] pour cette maquette\n[Norme: %s, Exercice: %s]", fm.getNatDec(), fm.getNorme(), fm.getExercice()));
        } else {
            VoteModel vm = dm.getVoteByNature(natVoteSommaire);
            if (vm == null) {
                throw new ServerLogicException(String.format("Pas d'élément [Vote: %s] pour cette maquette\n[Decision: %s , Norme: %s, Exercice: %s]\n", fm.usePresentationSimplifie() ? "0" : fm.getNatVote(), fm.getNatDec(), fm.getNorme(), fm.getExercice()));
            } else {
                return vm;
            }
        }
    }

    /**
     * When the vote model has a mandatory summary, its definition is used instead. Otherwise three
     * fields are returned: the annex code, limited to the optional summary's line codes, a present
     * flag, and a comment. A ServerLogicException while the summary lines are read leaves the code
     * field without allowed values.
     */
    @Override
    public AnnexeDefDTO getChampsSommaire(FluxModel fm) throws ServerLogicException {
        if (getVoteModel(fm).getSommaireObligatoire() != null) {
            return getChampsSommaireObligatoire(fm);
        }
        ArrayList<ChampDTO> champs = new ArrayList<ChampDTO>();

        ChampDTO code = new ChampDTO();
        code.setCode("DATA_SOMMAIRE.SOMMAIRE.CodeAnnexe.@V");
        code.setDatatype("string");
        code.setDescription("Annexe");
        code.setDisplay(true);
        code.setLibelle("Annexe");
        code.setMaxLength(30);
        code.setPath("/n:DATA_SOMMAIRE/n:SOMMAIRE/n:CodeAnnexe/@V");
        code.setRequired(true);
        ArrayList<Pair> allowedValues = new ArrayList<Pair>();
        try {
            SommaireModel sm = getVoteModel(fm).getSommaire();

            for (LigneSommaireModel l : sm.getLignes()) {
                allowedValues.add(new Pair(l.getCode(), l.getLibelle()));
            }
            code.setEnumerationValues(allowedValues);
        } catch (ServerLogicException ex) {
            //si erreur le sommaire sera exécuté autre partie du code.
        }
        champs.add(code);

        ChampDTO present = new ChampDTO();
        present.setCode("DATA_SOMMAIRE.SOMMAIRE.Present.@V");
        present.setDatatype("boolean");
        present.setDescription("Présente");
        present.setDisplay(true);
        present.setLibelle("Présente");
        present.setMaxLength(100);
        present.setPath("/n:DATA_SOMMAIRE/n:SOMMAIRE/n:Present/@V");
        champs.add(present);

        ChampDTO comment = new ChampDTO();
        comment.setCode("DATA_SOMMAIRE.SOMMAIRE.Champ_Editeur.@V");
        comment.setDatatype("string");
        comment.setDescription("Commentaire");
        comment.setDisplay(true);
        comment.setLibelle("Commentaire");
        comment.setMaxLength(100);
        comment.setPath("/n:DATA_SOMMAIRE/n:SOMMAIRE/n:Champ_Editeur/@V");
        champs.add(comment);

        return new AnnexeDefDTO(champs, true);
    }

    /**
     * Same three fields as getChampsSommaire, with the allowed codes taken from the mandatory
     * summary, whose lines are iterated as LigneSommaireModel. The vote model must have a
     * mandatory summary; getChampsSommaire checks that before delegating.
     */
    public AnnexeDefDTO getChampsSommaireObligatoire(FluxModel fm) {
        ArrayList<ChampDTO> champs = new ArrayList<ChampDTO>();

        ChampDTO code = new ChampDTO();
        code.setCode("DATA_SOMMAIRE.SOMMAIRE.CodeAnnexe.@V");
        code.setDatatype("string");
        code.setDescription("Annexe");
        code.setDisplay(true);
        code.setLibelle("Annexe");
        code.setMaxLength(30);
        code.setPath("/n:DATA_SOMMAIRE/n:SOMMAIRE/n:CodeAnnexe/@V");
        code.setRequired(true);
        ArrayList<Pair> allowedValues = new ArrayList<Pair>();
        try {
            SommaireObligatoireModel som = getVoteModel(fm).getSommaireObligatoire();

            for (LigneSommaireModel l : som.getLignes()) {
                allowedValues.add(new Pair(l.getCode(), l.getLibelle()));
            }
            code.setEnumerationValues(allowedValues);
        } catch (ServerLogicException ex) {
            //si erreur le sommaire sera exécuté autre partie du code.
        }
        champs.add(code);

        ChampDTO present = new ChampDTO();
        present.setCode("DATA_SOMMAIRE.SOMMAIRE.Present.@V");
        present.setDatatype("boolean");
        present.setDescription("Présente");
        present.setDisplay(true);
        present.setLibelle("Présente");
        present.setMaxLength(100);
        present.setPath("/n:DATA_SOMMAIRE/n:SOMMAIRE/n:Present/@V");
        champs.add(present);

        ChampDTO comment = new ChampDTO();
        comment.setCode("DATA_SOMMAIRE.SOMMAIRE.Champ_Editeur.@V");
        comment.setDatatype("string");
        comment.setDescription("Commentaire");
        comment.setDisplay(true);
        comment.setLibelle("Commentaire");
        comment.setMaxLength(100);
        comment.setPath("/n:DATA_SOMMAIRE/n:SOMMAIRE/n:Champ_Editeur/@V");
        champs.add(comment);

        return new AnnexeDefDTO(champs, true);
    }

    /**
     * Eight columns for the generation summary: the state code (limited to mandatory-summary lines
     * when there are any), the request and last generation dates, the HTML and PDF links, the
     * status, a hidden error column, and a generate flag. The false flag in the result marks the
     * definition as not allowing several lines.
     */
    @Override
    public AnnexeDefDTO getChampsGenerationSommaire(FluxModel fm) throws ServerLogicException {
        ArrayList<ChampDTO> champs = new ArrayList<ChampDTO>();

        ChampDTO code = new ChampDTO();
        code.setCode("DATA_SOMMAIRE.SOMMAIRE.CodeAnnexe.@V");
        code.setDatatype("string");
        code.setDescription("Etat");
        code.setDisplay(true);
        code.setLibelle("Etat");
        code.setMaxLength(30);
        code.setPath("/n:DATA_SOMMAIRE/n:SOMMAIRE/n:CodeAnnexe/@V");
        code.setRequired(true);
        ArrayList<Pair> allowedValues = new ArrayList<Pair>();
        try {
            SommaireObligatoireModel som = getVoteModel(fm).getSommaireObligatoire();

            if (som != null) {
                for (LigneSommaireObligatoireModel l : som.getLignes()) {
                    allowedValues.add(new Pair(l.getCode(), l.getLibelle()));
                }
            }
            code.setEnumerationValues(allowedValues);
        } catch (ServerLogicException ex) {
            //si erreur le sommaire sera exécuté autre partie du code.
        }
        champs.add(code);

        ChampDTO dateDemGeneration = new ChampDTO();
        dateDemGeneration.setCode("DATA_SOMMAIRE.SOMMAIRE.DateDemandeGeneration.@V");
        dateDemGeneration.setDatatype("datetime");
        dateDemGeneration.setDescription("Date dem.\n génération");
        dateDemGeneration.setDisplay(true);
        dateDemGeneration.setLibelle("Date dem.\n génération");
        dateDemGeneration.setMaxLength(100);
        dateDemGeneration.setPath("/n:DATA_SOMMAIRE/n:SOMMAIRE/n:DateDemandeGeneration/@V");
        champs.add(dateDemGeneration);

        ChampDTO dateDerniereGeneration = new ChampDTO();
        dateDerniereGeneration.setCode("DATA_SOMMAIRE.SOMMAIRE.DateDerniereGeneration.@V");
        dateDerniereGeneration.setDatatype("datetime");
        dateDerniereGeneration.setDescription("Date denière\n génération");
        dateDerniereGeneration.setDisplay(true);
        dateDerniereGeneration.setLibelle("Date denière\n génération");
        dateDerniereGeneration.setMaxLength(100);
        dateDerniereGeneration.setPath("/n:DATA_SOMMAIRE/n:SOMMAIRE/n:DateDerniereGeneration/@V");
        champs.add(dateDerniereGeneration);

        ChampDTO lienVisuHtml = new ChampDTO();
        lienVisuHtml.setCode("DATA_SOMMAIRE.SOMMAIRE.LienVisuHtml.@V");
        lienVisuHtml.setDatatype("link");
        lienVisuHtml.setDescription("Afficher dans\n le navigateur");
        lienVisuHtml.setDisplay(true);
        lienVisuHtml.setLibelle("Afficher dans\n le navigateur");
        lienVisuHtml.setMaxLength(100);
        lienVisuHtml.setPath("/n:DATA_SOMMAIRE/n:SOMMAIRE/n:LienVisuHtml/@V");
        champs.add(lienVisuHtml);

        ChampDTO lienVisuPdf = new ChampDTO();
        lienVisuPdf.setCode("DATA_SOMMAIRE.SOMMAIRE.LienVisuPdf.@V");
        lienVisuPdf.setDatatype("link");
        lienVisuPdf.setDescription("Lien visu.\n PDF");
        lienVisuPdf.setDisplay(true);
        lienVisuPdf.setLibelle("Lien visu.\n PDF");
        lienVisuPdf.setMaxLength(100);
        lienVisuPdf.setPath("/n:DATA_SOMMAIRE/n:SOMMAIRE/n:LienVisuPdf/@V");
        champs.add(lienVisuPdf);

        ChampDTO statut = new ChampDTO();
        statut.setCode("DATA_SOMMAIRE.SOMMAIRE.Statut.@V");
        statut.setDatatype("integer");
        statut.setDescription("Visu.");
        statut.setDisplay(true);
        statut.setLibelle("Visu.");
        statut.setMaxLength(1);
        statut.setPath("/n:DATA_SOMMAIRE/n:SOMMAIRE/n:Statut/@V");
        champs.add(statut);

        ChampDTO erreur = new ChampDTO();
        erreur.setCode("DATA_SOMMAIRE.SOMMAIRE.Erreur.@V");
        erreur.setDatatype("string");
        erreur.setDescription("Erreur");
        // The error text is carried with the line but not displayed.
        erreur.setDisplay(false);
        erreur.setLibelle("Erreur");
        erreur.setMaxLength(100);
        erreur.setPath("/n:DATA_SOMMAIRE/n:SOMMAIRE/n:Erreur/@V");
        champs.add(erreur);

        ChampDTO present = new ChampDTO();
        present.setCode("DATA_SOMMAIRE.SOMMAIRE.Generer.@V");
        present.setDatatype("boolean");
        present.setDescription("Générer");
        present.setDisplay(true);
        present.setLibelle("Générer");
        present.setMaxLength(100);
        present.setPath("/n:DATA_SOMMAIRE/n:SOMMAIRE/n:Generer/@V");
        champs.add(present);

        return new AnnexeDefDTO(champs, false);
    }

    /**
     * Imports the data.xml that analyseFlux saved under idFlux into flux fm, overwriting only the
     * parts whose flags are set. Split errors are returned nested; on success the flux is marked
     * modified and saved. A missing data.xml gives error 7. The result is never null and is empty
     * on success.
     */
    @Override
    public ServerError importFile(FluxModel fm, String idFlux, boolean overwriteLignes, boolean overwriteInfosGenes, boolean overwriteSommaire, boolean overwriteAnnexes, EnrichUser user) throws UnauthorizedException {
        ServerError ret = new ServerError();

        try {
            File f = new File(new File(new File(configRootLocation, "repository-flux"), idFlux), "data.xml");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            FileInputStream fis = new FileInputStream(f);
            byte[] buffer = new byte[2048];
            for (int read = fis.read(buffer); read > 0; read = fis.read(buffer)) {
                baos.write(buffer, 0, read);
            }
            baos.flush();
            baos.close();
            ServerError se = splitDocument(fm, baos.toByteArray(), overwriteLignes, overwriteInfosGenes, overwriteSommaire, overwriteAnnexes);
            if ((se != null) && !se.isEmpty()) {
                ret.addError(se);
            } else {
                // Nécessaire pour la gestion du cache géré sur cette date
                fm.setModified();
                saveFlux(fm, false, user);
            }
        } catch (IOException ex) {
            logger.error("importFile(fm,idFlux,boolean,boolean,boolean,user)", ex);
            ret.addError(new ServerError(7, ErrorMessagesProvider.getErrorMessage(7)));
            // File not found 
        }

        return ret;
    }

    /**
     * Returns the live Properties object passed to the constructor.
     */
    @Override
    public Properties getConfiguration() {
        return configuration;
    }

    /**
     * An explicit file name takes precedence over the PDF name recorded in flux-config.xml;
     * returns null when neither is known or when the file does not exist.
     */
    @Override
    public byte[] getPdf(FluxModel fm, EnrichUser user, String fileName) throws UnauthorizedException {
        FluxConfigModel fcm = getFluxConfig(fm);
        if ((fcm.getPdfFileName() == null) && (fileName == null)) {
            //TODO: générer le PDF!!!
            return null;
        }

        fileName = fileName != null ? fileName : fcm.getPdfFileName();
        File f = new File(fcm.getBaseDirectory(), fileName);
        if (!f.exists()) {
            return null;
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            try {
                FileInputStream fis = new FileInputStream(f);
                for (int read = fis.read(buffer); read > 0; read = fis.read(buffer)) {
                    baos.write(buffer, 0, read);
                }
                fis.close();
                baos.flush();
                baos.close();
                return baos.toByteArray();
            } catch (IOException ioEx) {
                logger.error("getPdf(fm,user)", ioEx);
                throw new UnexpectedException(ioEx);
            }
        }
    }

    /**
     * Returns a URL into the XHTML folder named by dirName, or else by flux-config.xml. An
     * existing index.html is returned directly. In a folder holding exactly one file, that file is
     * renamed to index.html, and the first listed file is then returned. With several files and no
     * index.html, the first entry of listFiles is returned, and that order is unspecified.
     */
    @Override
    public URL getXhtml(FluxModel fm, EnrichUser user, String dirName) throws UnauthorizedException {
        FluxConfigModel fcm = getFluxConfig(fm);
        if ((fcm.getXhtmlDirName() == null) && (dirName == null)) {
            //TODO: Doit-on renvoyer le chemin du dossier ou le chemin du fichier index.xhtml ???
            return null;
        }
        dirName = dirName != null ? dirName : fcm.getXhtmlDirName();
        File dir = new File(fcm.getBaseDirectory(), dirName);
        File index = new File(dir, "index.html");
        try {
            if (index.exists()) {
                return index.toURI().toURL();
            } else if (dir.listFiles().length == 1) {
                dir.listFiles()[0].renameTo(new File(dir, "index.html"));
            }
            return dir.listFiles()[0].toURI().toURL();
        } catch (MalformedURLException ex) {
            logger.error("returning URL: ", ex);
            throw new UnexpectedException(ex);
        }
    }

    /**
     * Only checks that an errors file name is recorded, not that the file exists.
     */
    @Override
    public boolean isRapportAvailable(FluxModel fm, EnrichUser user) {
        FluxConfigModel fcm = getFluxConfig(fm);
        return fcm.getErrorsFileName() != null;
    }

    /**
     * Regenerates the flux if required, then recreates the validation report when none is recorded
     * or the flux changed after the last report; the request date is recorded first. The errors
     * file is transformed with etatRapport.xsl and the result returned, or null when the file is
     * absent.
     */
    @Override
    public byte[] getRapport(FluxModel fm, EnrichUser user) throws UnauthorizedException, ServerLogicException {
        generateFluxIfRequired(fm, user);
        FluxConfigModel fcm = getFluxConfig(fm);
        if ((fcm.getErrorsFileName() == null) || (fm.getLastModification().after(fm.getLastRapportGeneration()))) {
            // Créer le rapport de validation du flux
            fm.setLastGenerationAsk(new Date());
            saveRepository();
            VisuGenerator vg = new VisuGenerator(fm, fcm, user, this);
        }

        File f = new File(fcm.getBaseDirectory(), fcm.getErrorsFileName());
        if (!f.exists()) {
            return null;
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                FileInputStream fis = new FileInputStream(f);
                // Transformation XSLT
                URL xsl = this.getClass().getClassLoader().getResource("org/dalrolio/enrich/server/common/etatRapport.xsl");
                InputStream is = xsl.openStream();
                javax.xml.transform.Transformer trans = tFactory.newTransformer(new StreamSource(is));
                trans.transform(new StreamSource(fis), new StreamResult(baos));
                fis.close();
                baos.flush();
                baos.close();
                return baos.toByteArray();
            } catch (TransformerException ex) {
                throw new UnexpectedException(ex);
            } catch (IOException ex) {
                throw new UnexpectedException(ex);
            }
        }
    }

    /**
     * One entry of the remote norm list. sourceName is the zip on the server, targetName the XML
     * file inside it and also its local name, packedMd5 the checksum of the zip, and unpackedMd5
     * the checksum of the XML.
     */
    private class NormeFileDefinition {

        String sourceName;
        String targetName;
        String packedMd5;
        String unpackedMd5;

        public NormeFileDefinition() {
        }

        public NormeFileDefinition(String sourceName, String targetName, String packedMd5, String unpackedMd5) {
            this();
            this.sourceName = sourceName;
            this.targetName = targetName;
            this.packedMd5 = packedMd5;
            this.unpackedMd5 = unpackedMd5;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("\nsourceName=").append(sourceName);
            sb.append("\n\tpackedMd5=").append(packedMd5);
            sb.append("\n\ttargetName=").append(targetName);
            sb.append("\n\tunpackedMd5=").append(unpackedMd5);
            return sb.toString();
        }
    }

    /**
     * Downloads and reads the remote norm list. The base URL loses one trailing slash, then a
     * trailing 'remat' together with the character before it, so 'base/remat/' becomes 'base'. The
     * list is fetched from the normes folder under that base into a temporary file in the root,
     * and each /files/file element becomes a NormeFileDefinition keyed by target name; a later
     * duplicate replaces an earlier one.
     */
    private Hashtable<String, NormeFileDefinition> getUpdateFileList() throws IOException, ParserConfigurationException, SAXException, XPathExpressionException, UnknownHostException, NoSuchAlgorithmException {
        Hashtable<String, NormeFileDefinition> ret = new Hashtable<String, NormeFileDefinition>();

        String baseUrl = configuration.getProperty("odm.update.url");
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        if (baseUrl.endsWith("remat")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 6);
        }
        String url = new StringBuilder().append(baseUrl).append("/normes/").append(NORMES_FILE_LIST_NAME_FILE).toString();
        File tmp = File.createTempFile("upd-", ".xml", configRootLocation);
        downloadFile(compactPath(url), tmp);
        Document dom = newDocumentBuilder(DocumentBuilderFactory.newInstance()).parse(tmp);
        XPath xp = xpathFactory.newXPath();
        Object xpRet = xp.evaluate("/files/file", dom, XPathConstants.NODESET);
        // The NODESET result is handled both as a java.util.List and as a DOM NodeList, the two
        // shapes an XPath implementation may return.
        if (xpRet instanceof List) {
            List list = (List) xpRet;
            for (Object o : list) {
                String sourceName = xp.evaluate("@source-name", o);
                String packedMd5 = xp.evaluate("@packed-md5", o);
                String targetName = xp.evaluate("@target-name", o);
                String unpackedMd5 = xp.evaluate("@unpacked-md5", o);

                ret.put(targetName, new NormeFileDefinition(sourceName, targetName, packedMd5, unpackedMd5));
            }
        } else if (xpRet instanceof NodeList) {
            NodeList nl = (NodeList) xpRet;

            for (int i = 0; i < nl.getLength(); i++) {
                Node node = nl.item(i);
                final String sourceName = xp.evaluate("@source-name", node);
                final String packedMd5 = xp.evaluate("@packed-md5", node);
                final String targetName = xp.evaluate("@target-name", node);
                final String unpackedMd5 = xp.evaluate("@unpacked-md5", node);
                ret.put(targetName, new NormeFileDefinition(sourceName, targetName, packedMd5, unpackedMd5));
            }
        }
        tmp.delete();
        return ret;
    }

    /**
     * Copies source to target while computing an MD5 over the bytes, and returns the checksum for
     * callers to compare. Sources starting with 'http' go through a GET built by NetAccess from
     * the configuration; a status above 300 raises IOException, so 404 gives 'HTTP ret: 404 ...'.
     * Other sources open through java.net.URL. The target is opened before the request, so it is
     * created or truncated even when the request fails.
     */
    private AbstractChecksum downloadFile(String source, File target) throws IOException, UnknownHostException, NoSuchAlgorithmException {
        AbstractChecksum checksum = new MD("MD5");
        InputStream is = null;
        FileOutputStream fos = null;

        source = compactPath(source);

        try {
            fos = new FileOutputStream(target);
            if (source.startsWith("http")) {
                logger.debug("Téléchargement de " + source + " vers " + target.getPath());
                HttpMethod meth = NetAccess.newGetMethod(configuration, source);
                HttpClient client = NetAccess.getHttpClient(configuration);
                int returnCode = client.executeMethod(meth);
                if (returnCode > 300) {
                    throw new IOException("HTTP ret: " + returnCode + " " + meth.getStatusText());
                }
                is = meth.getResponseBodyAsStream();
                byte[] buffer = new byte[1024];
                //Lecture du flux
                for (int read = is.read(buffer); read > 0; read = is.read(buffer)) {
                    fos.write(buffer, 0, read);
                    checksum.update(buffer, 0, read);
                }
                is.close();
                fos.flush();
                fos.close();
            } else {
                logger.debug("Copie du fichier " + source + " vers " + target.getPath());
                is = new URL(source).openStream();
                byte[] buffer = new byte[1024];
                //Lecture du flux
                for (int read = is.read(buffer); read > 0; read = is.read(buffer)) {
                    fos.write(buffer, 0, read);
                    checksum.update(buffer, 0, read);
                }
                is.close();
                fos.flush();
                fos.close();
            }
        } finally {
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
        return checksum;
    }

    /**
     * Fetches the zip into a temporary file in the normes folder. When its MD5 matches packedMd5,
     * the old XML is deleted and the entry named targetName extracted; a wrong unpacked MD5 then
     * deletes the result. A wrong packed MD5 only logs and leaves the old file. The file is then
     * parsed with an empty SAX handler as a well-formedness check. Host, timeout and route errors
     * return the local path unchanged. The temporary zip is deleted in every case.
     */
    private File downloadNormeFile(NormeFileDefinition nfd) throws IOException, NoSuchAlgorithmException, SAXException, ParserConfigurationException {
        logger.info("downloading " + nfd);
        File normesDirectory = new File(getConfigRootLocation(), "normes");
        String shortFileName = nfd.targetName;
        File normeFile = new File(normesDirectory, shortFileName);

        String baseUrl = configuration.getProperty("odm.update.url");
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        String url = baseUrl + "/normes/" + nfd.sourceName;

        File zipFile = File.createTempFile("dwn-", ".zip", normesDirectory);

        try {
            AbstractChecksum chk = downloadFile(compactPath(url), zipFile);
            InputStream is = null;
            if (nfd.packedMd5.equals(chk.getFormattedValue())) {
                if (normeFile.exists()) {
                    normeFile.delete();
                }
                ZipFile zf = new ZipFile(zipFile);
                ZipEntry ze = zf.getEntry(nfd.targetName);
                is = null;
                FileOutputStream outXml = null;
                try {
                    outXml = new FileOutputStream(normeFile);
                    is = zf.getInputStream(ze);
                    // The same checksum object is reset so that it now measures the extracted
                    // bytes against unpackedMd5.
                    chk.reset();

                    byte[] buffer = new byte[1024];
                    //Lecture du flux
                    for (int read = is.read(buffer); read > 0; read = is.read(buffer)) {
                        outXml.write(buffer, 0, read);
                        chk.update(buffer, 0, read);
                    }
                    outXml.flush();
                } finally {
                    if (is != null) {
                        is.close();
                    }
                    if (outXml != null) {
                        outXml.close();
                    }
                }
                if (!chk.getFormattedValue().equals(nfd.unpackedMd5)) {
                    logger.error("signature du fichier " + nfd.targetName + " du zip " + nfd.sourceName + " incorrecte");
                    normeFile.delete();
                }
            } else {
                logger.error("fichier incorrectement téléchargé - skipping " + url);
            }

            // A missing or malformed file makes this parse throw, which stops loadNormes and so
            // initialisation.
            SAXParser saxParser = saxFactory.newSAXParser();
            saxParser.parse(normeFile, new DefaultHandler());

            return normeFile;
        } catch (UnknownHostException exceptionHost) {
            logger.debug("Utilisation des fichiers locaux de : \"" + url + "\"");
            logger.error("Erreur lors de la récupération du fichier : \"" + url + "\"", exceptionHost);
            normeFile = new File(normesDirectory, shortFileName);
            return normeFile;
        } catch (SocketTimeoutException exceptionHost) {
            logger.debug("Utilisation des fichiers locaux de : \"" + url + "\"");
            logger.error("Erreur lors de la récupération du fichier : \"" + url + "\"", exceptionHost);
            normeFile = new File(normesDirectory, shortFileName);
            return normeFile;
        } catch (NoRouteToHostException exceptionHost) {
            logger.debug("Utilisation des fichiers locaux de : \"" + url + "\"");
            logger.error("Erreur lors de la récupération du fichier : \"" + url + "\"", exceptionHost);
            normeFile = new File(normesDirectory, shortFileName);
            return normeFile;
        } finally {
            zipFile.delete();
        }
    }

    /**
     * Formatted MD5 of a local file, compared with the list's unpackedMd5; any failure becomes
     * UnexpectedException.
     */
    private static String getLocalMd5(File f) {
        try {
            AbstractChecksum localChecksum = new MD("MD5");
            FileInputStream fis = new FileInputStream(f);
            byte[] buffer = new byte[1024];

            for (int read = fis.read(buffer); read > 0; read = fis.read(buffer)) {
                localChecksum.update(buffer, 0, read);
            }
            fis.close();
            return localChecksum.getFormattedValue();
        } catch (Exception ex) {
            throw new UnexpectedException(ex);
        }
    }

    /**
     * Télécharge le fichier nommé par source dans target. Le téléchargement est effectué seulement si le fichier n'existe pas
     * ou s'il existe et que sa signature MD5 diffère de celle attendue.
     * @param source l'URL du fichier à télécharger
     * @param target le fichier local à créer
     * @param md5 la signature MD5 attendue
     * @return true si téléchargement a été effectué
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    protected boolean downloadFileTo(String source, File target, String md5) throws NoSuchAlgorithmException, IOException {
        // Parent folders are created only when the target is absent. After a download whose MD5
        // differs, IOException is thrown and the mismatching file stays, so the next call finds a
        // differing checksum and downloads again.
        if (target.exists()) {
            AbstractChecksum localChecksum = new MD("MD5");
            FileInputStream fis = new FileInputStream(target);
            byte[] buffer = new byte[1024];

            for (int read = fis.read(buffer); read > 0; read = fis.read(buffer)) {
                localChecksum.update(buffer, 0, read);
            }
            fis.close();
            if (localChecksum.getFormattedValue().equals(md5)) {
                logger.debug("" + target.getAbsolutePath() + " existe est identique au fichier distant, téléchargement abandonné.");
                return false;
            }
        } else {
            target.getParentFile().mkdirs();
        }


        AbstractChecksum checksum = downloadFile(source, target);
        if (!md5.equals(checksum.getFormattedValue())) {
            throw new IOException("Signature de fichier téléchargé invalide - " + source);
        }
        return true;
    }

    /**
     * Retourne un Inputstrem sur le contenu du fichier repéré par url
     * @param url
     * @return
     * @throws IOException
     */
    protected InputStream getInputStream(String url) throws IOException {
        logger.debug("getInputStream(" + url + ")");
        if (url.startsWith("http:")) {
            HttpClient hc = NetAccess.getHttpClient(configuration);
            GetMethod meth = NetAccess.newGetMethod(configuration, compactPath(url));
            int httpRet = hc.executeMethod(meth);
            if (httpRet > 300) {
                logger.error("getInputStream(" + url + ")");
                throw new IOException(url + ": " + meth.getStatusText());
            }
            return meth.getResponseBodyAsStream();
        } else if (url.substring(0, 8).indexOf("://") > 0) {
            return new URL(url).openStream();
        } else {
            File f = new File(url);
            if (!f.exists()) {
                logger.error(f.getAbsolutePath() + " does not exists");
                throw new FileNotFoundException(f.getAbsolutePath());
            } else {
                return new FileInputStream(url);
            }
        }
    }

    private static String compactPath(String path) {

        String url = null;
        String header = null;
        int pos = path.indexOf(":///");

        if (pos >= 0) {
            header = path.substring(0, pos + 4);
            url = path.substring(pos + 4);
        } else {
            pos = path.indexOf("://");
            if (pos >= 0) {
                header = path.substring(0, pos + 3);
                url = path.substring(pos + 3);
            } else {
                url = path;
            }
        }
        String[] items = url.split("/");
        Stack<String> st = new Stack<String>();

        for (String s : items) {
            if ("..".equals(s)) {
                st.pop();
            } else if (s == null || s.length() == 0 || ".".equals(s)) {
            //rien à ajouter
            } else {
                st.push(s);
            }
        }

        StringBuffer sb = new StringBuffer();
        if (header != null) {
            sb.append(header);
        }
        Enumeration<String> enumer = st.elements();
        while (enumer.hasMoreElements()) {
            sb.append(enumer.nextElement()).append("/");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Any completed request counts as available, whatever its HTTP status; only an exception gives
     * false.
     */
    @Override
    public boolean isSiteOdmAvailable() throws UnauthorizedException {
        HttpMethod meth = NetAccess.newGetMethod(configuration, configuration.getProperty("odm.update.url"));
        HttpClient client = NetAccess.getHttpClient(configuration);
        try {
            client.executeMethod(meth);
            return true;
        } catch (Exception e) {
            logger.error("Test de connexion au site ODM-BUDGETAIRE", e);
            return false;
        }
    }

    /**
     * Reads the version file under odm.update.url. The result is true when the root element has a
     * version child equal to the client's version. The published version, date and description are
     * then copied into the passed object, replacing the client's version. Any failure is logged
     * and treated as up to date.
     */
    @Override
    public boolean isClientUpToDate(org.dalrolio.enrich.Version version) {
        logger.debug("Recherche de nouvelle version.");
        final String fileUrl = new StringBuilder().append(configuration.getProperty("odm.update.url")).append("/").append("versionTotem.xml").toString();
        logger.debug("Fichier de version disponible : " + fileUrl);
        try {
            DocumentBuilder builder = newDocumentBuilder(DocumentBuilderFactory.newInstance());
            Document document = builder.parse(fileUrl);
            XPath xpath = xpathFactory.newXPath();

            Element element = (Element) xpath.evaluate("/totem[version='" + version.getVersion() + "']", document, XPathConstants.NODE);
            version.setVersion(xpath.evaluate("//totem/version/text()", document, XPathConstants.STRING).toString());
            version.setDate(xpath.evaluate("//totem/date-maj/text()", document, XPathConstants.STRING).toString());
            version.setDescription(xpath.evaluate("//totem/description/text()", document, XPathConstants.STRING).toString());

            return element != null;
        } catch (Exception ex) {
            logger.error("Une erreur est survenue lors de la vérification de version du client.", ex);
        }
        return true;
    }

    /**
     * Hex-formatted SHA-1 of a file's current bytes, used as the edit fingerprint that the getters
     * hand out and the setters check.
     */
    private String getSha1(File f) {
        try {
            AbstractChecksum checksum = new MD("SHA1");
            FileInputStream fis = new FileInputStream(f);
            byte[] buffer = new byte[1024];

            for (int read = fis.read(buffer); read > 0; read = fis.read(buffer)) {
                checksum.update(buffer, 0, read);
            }
            fis.close();
            return checksum.getFormattedValue();
        } catch (NoSuchAlgorithmException ex) {
            throw new UnexpectedException(ex);
        } catch (IOException ex) {
            throw new UnexpectedException(ex);
        }
    }

    /**
     * Validates annex lines before import. Lines are found with '//' and the path prefixed by
     * getElementName, so 'DATA_X/LIGNE' gives '//n:DATA_X/n:LIGNE', and no match gives error 11.
     * Each line is validated on its own against the import XSD stored next to the latest published
     * schema's XSD. Handler errors turn the result into error 11; a missing import XSD returns
     * NO_ERROR with an explanation, and any exception gives error 11 with its message.
     */
    @Override
    public ServerError isAnnexeValid(FluxModel fm, String xPath, byte[] data) {
        ServerError ret = new ServerError(ServerError.NO_ERROR, "L'annexe est correcte");
        try {
            // Parsing uses a Xerces factory and the JDK's XPath implementation rather than the
            // Saxon factories held in fields.
            DocumentBuilderFactory xercesDomFactory = new org.apache.xerces.jaxp.DocumentBuilderFactoryImpl();
            xercesDomFactory.setNamespaceAware(true);
            DocumentBuilder domBuilder = newDocumentBuilder(xercesDomFactory);
            Document document = domBuilder.parse(new ByteArrayInputStream(data));

            // Compter le nombre de lignes de l'annexe à valider
            XPathFactory defaultXPathFactory = new com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl();
            XPath xp = defaultXPathFactory.newXPath();
            xp.setNamespaceContext(getDocBudgNamespaceContext());
            NodeList list = (NodeList) xp.evaluate("//" + getElementName(xPath), document, XPathConstants.NODESET);

            if (list.getLength() == 0) {
                ret.addError(new ServerError(11, "Aucune ligne d'annexe à importer"));
            } else {
                SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
                String versionSchema = getLastPublishedSchemaVersion();
                File schemaFile = new File(getSchemaFile(versionSchema).getParentFile(), "ImportAnnexeTotem.xsd");

                if (schemaFile.exists()) {
                    Schema schema = sf.newSchema(schemaFile);
                    XmlValidatorSchemaHandler handler = new XmlValidatorSchemaHandler();
                    Validator schemaValidator = schema.newValidator();
                    schemaValidator.setErrorHandler(handler);

                    for (int i = 0; i < list.getLength(); i++) {
                        Node node = list.item(i);
                        // A validation exception adds the handler's errors collected so far. When
                        // the handler holds any errors after the loop, the result is replaced by
                        // that collection with code 11.
                        try {
                            schemaValidator.validate(new DOMSource(node));
                        } catch (Exception ex) {
                            ret.addError(handler.getServerErrors());
                        }
                    }
                    if (!handler.getServerErrors().isEmpty()) {
                        ret = handler.getServerErrors();
                        ret.setCode(11);
                        ret.setMessage("L'annexe n'est pas conforme au schéma.");
                    }
                } else {
                    ret = new ServerError(ServerError.NO_ERROR, "Il n'était pas possible de valider les annexes avec cette version de schéma");
                }
            }
        } catch (Exception ex) {
            logger.error("isAnnexeValid", ex);
            ret = new ServerError(11, "L'annexe n'a pas pu être validée : " + ex.getMessage());
        }
        return ret;
    }

    /**
     * Every external entity or DTD the parser requests is answered with empty content, so
     * documents that reference one are parsed without reading it.
     */
    private static DocumentBuilder newDocumentBuilder(DocumentBuilderFactory factory) throws ParserConfigurationException {
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver(new EntityResolver() {

            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return builder;
    }

    /**
     * Prefixes every step with 'n:', attribute steps included, unlike namespacisePath: '/A/B'
     * gives 'n:A/n:B'. An empty path returns an empty string instead of throwing.
     */
    private static String getElementName(String path) {
        StringBuffer sb = new StringBuffer();
        StringTokenizer t = new StringTokenizer(path, "/");
        while (t.hasMoreTokens()) {
            String s = t.nextToken();
            sb.append("n:").append(s);
            sb.append("/");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }
}
