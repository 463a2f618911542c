package org.dalrolio.enrich.server.impl.split;

import com.sun.xml.xsom.XSComplexType;
import com.sun.xml.xsom.XSContentType;
import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSModelGroup;
import com.sun.xml.xsom.XSSchema;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.StringEscapeUtils;
import org.dalrolio.enrich.Constants;
import org.dalrolio.enrich.server.ServerError;
import org.dalrolio.enrich.server.common.Pair;
import org.dalrolio.enrich.server.impl.InvalidDataException;
import org.dalrolio.enrich.server.impl.ServerProvider;
import org.dalrolio.enrich.server.impl.conf.models.FluxConfigModel;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.dalrolio.enrich.server.impl.xsomSchema.Documentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class DocBudgSplitter implements Constants {

	/*
     * Formatteur de date
     */
    private static final SimpleDateFormat dateTimeMillisZoneFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
    private static final SimpleDateFormat dateTimeMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    private FluxModel fm;

    private ServerProvider provider;

    private static final Logger logger = LoggerFactory.getLogger(DocBudgSplitter.class);
    
	private ServerError errors;
    
    public DocBudgSplitter(FluxModel fm, ServerProvider provider) {
        this.fm = fm;
        this.provider = provider;
    }

    public void split(byte[] data, boolean overwriteHeaderLines, boolean overwriteInfoGene, boolean overwriteSommaire, boolean overwriteAnnexes)
            throws InvalidDataException, Exception {
        // Récupération du schéma à appliquer pour le traitement
        String versionSchemaNorme = null;
        try {
            versionSchemaNorme = provider.getVersionSchema(fm.getExercice(), fm.getNorme());
        } catch (Exception ex) {
            throw new InvalidDataException("Cette norme-déclinaison de norme ("+fm.getNorme()+") pour cet exercice ("+fm.getExercice()+") est inconnue");
        }
        // An empty version is rejected with the same message as a failed lookup.
        if(versionSchemaNorme==null || versionSchemaNorme.length()==0)
        	throw new InvalidDataException("Cette norme-déclinaison de norme ("+fm.getNorme()+") pour cet exercice ("+fm.getExercice()+") est inconnue");
        String versionSchemaPourValidation = null;

        // Statut 2 marks a sealed flux, which is validated against the schema version stored with
        // it. Any other flux uses the latest published version. startElement sets statut 2 when it
        // reads a Scellement element.
        if (fm.getStatut() == FluxModel.STATUS_SCELLE)
            // Norme scellée à l'intégration, et déjà chargée dans le fluxModel
            versionSchemaPourValidation = fm.getVersionSchema();
        else
            // Norme pas encore scellée, on va utiliser la dernière version publiée
            try {
            	versionSchemaPourValidation = provider.getLastPublishedSchemaVersion();
            	logger.info(String.format("Utilisation de la dernière version du schéma publiée (v.%s)", versionSchemaPourValidation));
            } catch (Exception ex) {
                logger.error("Erreur lors de la récupération de la dernière version", ex);
                throw new InvalidDataException("Impossible de récupérer la dernière version du schéma sur le serveur et en local.");
            }
        // The schema used for splitting is the validation version, not the norm version read
        // above. It must define the TAnnexes complex type.
        XSSchema schema = provider.getSchema(versionSchemaPourValidation);
        if (schema == null)
            throw new InvalidDataException("Version de schéma non supportée ou absente : " + versionSchemaPourValidation);

        // Validation contre le schéma retenu
        // permet de suspendre la validation pour les phases de développement
        if (!"true".equals(System.getProperty("odm.debug.avoid.schema.validation"))) {
            // When validation is skipped through this system property, the flux model's schema
            // version is left unchanged.
            File schemaFile = provider.getSchemaFile(versionSchemaPourValidation);
            logger.info("Validation par rapport au schéma " + schemaFile.getAbsolutePath());
            // Validation setup
            SchemaFactory xmlsf = SchemaFactory
                    .newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            Schema validatingSchema = null;
            // The handler collects errors instead of throwing, so problems reported without an
            // exception are caught by isXmlvalid below.
            XmlValidatorSchemaHandler handler = new XmlValidatorSchemaHandler();
            // Validation of the file
            try {
                validatingSchema = xmlsf.newSchema(schemaFile);
                // Create a Validator instance, which can be used to
                // validate an instance document
                Validator validateur = validatingSchema.newValidator();
                logger.info("schema validator: " + validateur.getClass().getName());
                // Pas de chargement de DTD externe
                try {
                    // An empty value forbids every protocol for external DTDs. Validators that do
                    // not know the property throw a SAXException, which is logged and ignored.
                    validateur.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                } catch (SAXException propEx) {
                    logger.debug("external DTD access property not supported", propEx);
                }
                // Set the error handler
                validateur.setErrorHandler(handler);
                // Validate
                validateur.validate(new StreamSource(new ByteArrayInputStream(data)));
            } catch (Exception ex) {
                logger.info("validating", ex);
				// Both failure paths keep the collected errors for getErrors before rethrowing.
				errors = handler.getServerErrors();
                throw new InvalidDataException(handler.getErrors());
            }
            // A document that passes also has the validated version recorded on the flux model
            // just after this check.
            if (!handler.isXmlvalid()) {
				errors = handler.getServerErrors();
                throw new InvalidDataException(handler.getErrors());
            }
            // Validé : on mémorise la version du schéma utilisée
            fm.setVersionSchema(versionSchemaPourValidation);
        }

        FluxConfigModel config = provider.getFluxConfig(fm);
        // On va maintenant parcourir l'arborescence XML pour construire les fichiers
        Splitter splitter = new Splitter(schema, config, overwriteHeaderLines, overwriteInfoGene, overwriteSommaire, overwriteAnnexes);
        // Create a new SAX document parser
        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        // Namespace awareness is required: startElement builds QName(uri, localName) paths, and
        // without a uri none of the docbudgetaire section paths or the Scellement and BlocEditeur
        // tests would match.
        saxFactory.setNamespaceAware(true);
        // Pas de résolution des entités externes
        saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser parser = saxFactory.newSAXParser();
        
        // Keypoint : on utilise les lexicalHandlers pour pouvoir récupérer les commentaires
        parser.getXMLReader().setProperty("http://xml.org/sax/properties/lexical-handler", splitter);
        
        // Parse
        try {
            parser.parse(new ByteArrayInputStream(data), splitter);
        } catch (Exception ex) {
            // endDocument did not run to its end, so the output files still open are closed here.
            IOUtils.closeQuietly(splitter.generalWriter);
            IOUtils.closeQuietly(splitter.infosGenesWriter);
            IOUtils.closeQuietly(splitter.lignesBudgetWriter);
            IOUtils.closeQuietly(splitter.sommaireWriter);
            for (TWriter writer : splitter.annexesWriters.values())
                IOUtils.closeQuietly(writer);
            throw ex;
        }

        // The flux is marked modified after the whole document has been parsed. Any sealing date
        // and statut set during parsing are then saved with the config.
        fm.setModified();

        // mise à jour du fichier de config
        provider.saveFluxConfig(fm, config);
    }
    
    /**
     * Stays null unless schema validation failed in split.
     */
    public ServerError getErrors() {
		return errors;
	}

	/**
     * Convenience method to parse a date time string into a java.util.Date
     * 
     * @param sVal
     *            the date time string
     * @return java.util.Date value
     * @throws ParseException
     */
    private static synchronized Date getDateTimeValue(String sVal) throws ParseException {
        Date ret = null;

        try {
            ret = dateTimeMillisZoneFormat.parse(sVal);
        } catch (ParseException pEx1) {

            try {
                ret = dateTimeMillisFormat.parse(sVal);
            } catch (ParseException pEx2) {

                try {
                    ret = dateTimeFormat.parse(sVal);
                } catch (ParseException pEx3) {
                    throw new ParseException("unable to parse date " + sVal, 0);
                }

            }
        }

        return (ret);
    }

	/*  ******************************************************************** */
    /*  ********************** Classe du SAXSplitter *********************** */
    /*  ******************************************************************** */    
    protected class Splitter extends DefaultHandler2 {

        private final Logger logger = LoggerFactory.getLogger(Splitter.class);

        XSSchema schema = null;

        FluxConfigModel config;

        XPathQName infosGenes;

        XPathQName lignesBudget;

        XPathQName annexe;

        XPathQName sommaire;

        Hashtable<String, XPathQName> annexesChildren;

        // les differents fichiers "de sortie"
        TWriter generalWriter;

        TWriter infosGenesWriter;

        TWriter lignesBudgetWriter;

        TWriter sommaireWriter;

        Hashtable<String, TWriter> annexesWriters;

        // writer du flux courant : au début, fichier des infos generales
        TWriter currentOutputWriter;

        XPathQName currentXPath;

        private boolean writeTextToOutput;

        private boolean overwriteHeaderLines;

        private boolean overwriteInfoGene;

        private boolean overwriteSommaire;

        private boolean overwriteAnnexes;

        private String currentPathToElement = null; // correspond a la tag
                                                    // course de l'element en
                                                    // cours - utile pour
                                                    // discerner les tag course
                                                    // de Liste dans un element

        private ArrayList<Pair> prefixes;

        /**
         * Creates a new splitter to parse a docBudgetaire
         * 
         * @param schema
         * @param config
         * @param overwriteHeaderLines
         *            : si set a true : les fichiers des header et des lignes
         *            budgétaires sont (re)créés
         * @param overwriteInfoGene
         *            : si set a true : le fichier des infos générales est
         *            (re)créé
         * @param overwriteSommaire
         *            : si set a true : le fichier des sommaires est (re)créé
         * @param overwriteAnnexes
         *            : si set a true : les fichiers des annexes sont (re)créés
         * 
         */
        public Splitter(XSSchema schema, FluxConfigModel config, boolean overwriteHeaderLines, boolean overwriteInfoGene, boolean overwriteSommaire,
                boolean overwriteAnnexes) {
            super();
            this.schema = schema;
            this.config = config;
            this.writeTextToOutput = false;
            this.overwriteAnnexes = overwriteAnnexes;
            this.overwriteHeaderLines = overwriteHeaderLines;
            this.overwriteInfoGene = overwriteInfoGene;
            this.overwriteSommaire = overwriteSommaire;
            this.annexesWriters = new Hashtable<String, TWriter>();
            XPathQName budget = new XPathQName();
            budget.push(new QName("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", "DocumentBudgetaire"));
            budget.push(new QName("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", "Budget"));

            // Copies are taken because push mutates the stack; budget itself is never used as a
            // section.
            infosGenes = budget.clone();
            infosGenes.push(new QName("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", "InformationsGenerales"));
            lignesBudget = budget.clone();
            lignesBudget.push(new QName("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", "LigneBudget"));
            annexe = budget.clone();
            annexe.push(new QName("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", "Annexes"));
            sommaire = annexe.clone();
            sommaire.push(new QName("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", "DATA_SOMMAIRE"));

            this.annexesChildren = new Hashtable<String, XPathQName>();
            // Parsage de TAnnexes
            XSComplexType TAnnexes = schema.getComplexType("TAnnexes");
            // un peu galere : le contenu du complexType est un ModelGroup (ou 2)
            // le tout étant enrobé par un Particle...
            // Pas encore assez en confiance avec l'API xsom pour etre sur
            // d'éviter un NPE
            XSContentType xsCT = TAnnexes.asComplexType().getContentType();
            // Assumes TAnnexes' content is one model group whose direct children are all element
            // declarations. Nested groups are not explored.
            XSModelGroup xsMG = xsCT.asParticle().getTerm().asModelGroup();
            for (int i = 0; i < xsMG.getSize(); i++) {
                XSElementDecl eChild = xsMG.getChild(i).asParticle().getTerm().asElementDecl();
                // DATA_SOMMAIRE is excluded because it has its own sommaire writer; the path check
                // below excludes it by namespace as well.
                if (!eChild.getName().equals("DATA_SOMMAIRE")) {
                    XPathQName child = annexe.clone();
                    child.push(new QName(eChild.getTargetNamespace(), eChild.getName()));
                    if (!child.equals(sommaire)) {
                        annexesChildren.put(eChild.getName(), child);
                        // et on récupère le taguage correspondant ...
                        String tagsValue = ((Documentation) eChild.getAnnotation().getAnnotation()).getPathToElement();
                        // le pathToElement ressort de la forme
                        // DocumentBudgetaire/<x>/....
                        // il faut insérer l'URI pour chaque élément
                        // on commence fait par fait pour transformer le
                        // pathToElement propre au BAHD en path sax
                        child.setElementPath(tagsValue);
                    }
                }
            }

            prefixes = new ArrayList<Pair>();
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            super.startPrefixMapping(prefix, uri);
            // Prefix mappings arrive before the startElement of the element that declares them.
            // They are buffered here and emitted on that next start tag, because with namespace
            // processing on, SAX does not report xmlns attributes in Attributes.
            prefixes.add(new Pair(prefix, uri));
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.xml.sax.helpers.DefaultHandler#startDocument()
         */
        public void startDocument() throws SAXException {
            try {
                // All output starts in the general file until a section start tag switches it.
                this.currentOutputWriter = getGeneralWriter();
            } catch (Exception ex) {
                logger.error("startDocument()", ex);
                throw new SAXException(ex);
            }
            this.currentXPath = new XPathQName();
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * org.xml.sax.helpers.DefaultHandler#startElement(java.net.URIString,
         * java.net.String, java.net.String, org.xml.sax.Attributes)
         */
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            // The path is pushed before setOutput so that, on a section's own start tag,
            // currentXPath equals that section's path exactly and the switch happens before the
            // tag is written, so the opening tag lands in the section file.
            this.currentXPath.push(new QName(uri, localName));
            try {
                // Récupération infos scellement pour maj config flux
                if ("http://www.minefi.gouv.fr/cp/demat/docbudgetaire".equals(uri) && "Scellement".equals(localName)) {
                    // Date de scellement
                    fm.setDateScellement(getDateTimeValue(attributes.getValue("date")));
                    fm.setStatut(FluxModel.STATUS_SCELLE);
                }

                // on bascule l'output dans le bon fichier
                setOutput(true);
                // on écrit l'élément dans le fichier de sortie
                writeOpenningElement(uri, localName, qName, attributes);
                // si nous sommes dans un BlocEditeur, on écrit les contenus dans le
                // fichier de sortie
                // tag propre au fichier Budget
                if ("http://www.minefi.gouv.fr/cp/demat/docbudgetaire".equals(uri) && "BlocEditeur".equals(localName)) {
                    writeTextToOutput = true;
                }
                // An element is counted when its path string ends with currentPathToElement. For
                // LigneBudget that is the section root itself, set by setOutput just above, so
                // each LigneBudget element adds exactly 1. For InformationsGenerales and
                // DATA_SOMMAIRE it is their Information and SOMMAIRE children. For an annex, an
                // empty element path matches every element inside it.
                if (this.currentXPath != null) {
                    if (this.currentPathToElement != null) {
                        if (this.currentXPath.toString().endsWith(this.currentPathToElement)) {
                            this.currentOutputWriter.incNbElements();
                        }
                    }
                }

            } catch (Exception ex) {
                logger.error("startElement(" + uri + "," + localName + "," + qName + ",...)", ex);
                throw new SAXException(ex);
            }
        }

        public void characters(char[] buffer, int start, int length) throws SAXException {
            try {
                // Character data is copied, escaped, only inside BlocEditeur; text elsewhere is
                // dropped from every output file.
                if (writeTextToOutput)
                    this.currentOutputWriter.write(StringEscapeUtils.escapeXml(new String(buffer, start, length)));
            } catch (IOException ex) {
                logger.error("characters(...)", ex);
                throw new SAXException(ex);
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * org.xml.sax.helpers.DefaultHandler#endElement(java.net.URIString,
         * java.net.String, java.net.String)
         */
        public void endElement(String uri, String localName, String qName) throws SAXException {

            // Order matters here: the closing tag is written first, then setOutput switches back
            // to the general writer, then the path is popped. Popping earlier would stop
            // currentXPath matching the section, and the closing tag would stay in the section
            // file with no switch back.
            try {
                // on ecrit dans le fichier le tag de cloture
                writeClosingElement(uri, localName, qName);
                // puis on bascule l'outputWriter sur le fichier general (apres
                // tagClosing \o/)
                setOutput(false);
                // Only the local name is checked here, while the start test also checks the
                // namespace.
                if ("BlocEditeur".equals(localName))
                    writeTextToOutput = false;
            } catch (Exception ex) {
                logger.error("endElement(" + uri + "," + localName + "," + qName + ")", ex);
                throw new SAXException(ex);
            }
            this.currentXPath.pop();
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.xml.sax.helpers.DefaultHandler#endDocument()
         */
        public void endDocument() throws SAXException {
            try {
                saveAll();
            } catch (Exception ex) {
                logger.error("endDocument()", ex);
                throw new SAXException(ex);
            }
        }

        @Override
        public void comment(char[] ch, int start, int length) throws SAXException {
            try {
                // Comments are copied to whichever file is current, with a leading newline only
                // outside BlocEditeur.
                if (!writeTextToOutput)
                    this.currentOutputWriter.write("\n");
            	this.currentOutputWriter.write("<!-- ");
                this.currentOutputWriter.write(ch, start, length);
            	this.currentOutputWriter.write(" -->");
            } catch (Exception ex) {
                logger.error("comment(...)", ex);
                throw new SAXException(ex);
            }
        }

        /**
         * Write openning tag
         * 
         * @param uri
         *            element namespace
         * @param localName
         *            element name
         * @param qName
         *            qualified name of the element
         * @param atts
         *            attributes
         * @throws IOException
         *             IO exception
         */
        private void writeOpenningElement(String uri, String localName, String qName, Attributes atts)
                throws IOException {
            TWriter w = this.currentOutputWriter;
            // Outside BlocEditeur a newline is added before each tag for readability. Inside it,
            // nothing is added so the copied mixed content stays as it was.
            if (!writeTextToOutput)
                w.write("\n");

            // Start tag
            w.write("<");
            w.write(qName);
            // ecrit les noms de préfixes dans le cas ou on est au debut du
            // document
            if (!prefixes.isEmpty()) {
                for (Pair p : prefixes) {
                    w.write(" xmlns");
                    // An empty or null prefix is the default namespace and is written as plain
                    // xmlns="uri".
                    if (p.key != null && p.key.length() > 0) {
                        w.write(":");
                        w.write(p.key);
                    }
                    w.write("=\"");
                    w.write(p.libelle);
                    w.write("\"");
                }
                // on redéclare un nouveau groupe de préfixes
                prefixes = new ArrayList<Pair>();
            }
            // Prise en compte des attributs
            int nbAtts = atts.getLength();
            for (int i = 0; i < nbAtts; i++) {
                String attName = atts.getQName(i);
                String value = atts.getValue(i);
                w.write(" ");
                w.write(attName);
                w.write("=\"");
                w.write(StringEscapeUtils.escapeXml(value));
                w.write("\"");
            }
            w.write(">");
        }

        /**
         * Write closing tag
         * 
         * @param uri
         *            element namespace
         * @param localName
         *            element name
         * @param qName
         *            qualified name of the element
         * @throws IOException
         *             IO exception
         */
        private void writeClosingElement(String uri, String localName, String qName) throws IOException {
            TWriter w = this.currentOutputWriter;
            if (!writeTextToOutput)
                w.write("\n");

            // Since in start tag the '>' was written, have to put
            // end tag also
            w.write("</");
            w.write(qName);
            w.write(">");
            // Each closing tag is flushed, so data already written reaches the file even if
            // parsing later fails.
            w.flush();
        }

        /**
         * Retourne le writer d'informations générales (le crée si besoin est)
         * 
         * @return le writer
         * @throws IOException
         */
        private TWriter getGeneralWriter() throws IOException {
            if (this.generalWriter == null) {
                File f = this.config.getGeneralFile();
                if (f.exists()) {
                    if (this.overwriteHeaderLines) {
                        f.delete();
                        this.generalWriter = createOutput(f, false);
                    } else
                        this.generalWriter = new NullWriter();
                } else {
                    // le fichier n'existe pas : s'il n'est pas ecrasable,
                    // bascule sur un nullWriter
                    if (this.overwriteHeaderLines)
                        this.generalWriter = createOutput(f, false);
                    else
                        this.generalWriter = new NullWriter();
                }
            }
            return this.generalWriter;
        }

        /**
         * Retourne le writer des InformationsGenerales (le crée si besoin est)
         * 
         * @return le writer
         * @throws IOException
         */
        private TWriter getInfosGeneWriter() throws IOException {
            if (this.infosGenesWriter == null) {
                File f = this.config.getInfosGenesFile();
                if (f.exists()) {
                    if (this.overwriteInfoGene) {
                        f.delete();
                        this.infosGenesWriter = createOutput(f, true);
                    } else
                        this.infosGenesWriter = new NullWriter();
                } else {
                    // le fichier n'existe pas : s'il n'est pas ecrasable,
                    // bascule sur un nullWriter
                    if (this.overwriteInfoGene)
                        this.infosGenesWriter = createOutput(f, true);
                    else
                        this.infosGenesWriter = new NullWriter();
                }
            }
            return this.infosGenesWriter;
        }

        /**
         * Retourne le writer des lignes budgétaires (le crée si besoin est)
         * 
         * @return le writer
         * @throws IOException
         */
        private TWriter getLignesBudgetWriter() throws IOException {
            if (this.lignesBudgetWriter == null) {
                File f = this.config.getLignesBudgetFile();
                if (f.exists()) {
                    if (this.overwriteHeaderLines) {
                        f.delete();
                        this.lignesBudgetWriter = createOutput(f, true);
                    } else
                        this.lignesBudgetWriter = new NullWriter();
                } else {
                    // le fichier n'existe pas : s'il n'est pas ecrasable,
                    // bascule sur un nullWriter
                    if (this.overwriteHeaderLines)
                        this.lignesBudgetWriter = createOutput(f, true);
                    else
                        this.lignesBudgetWriter = new NullWriter();
                }
            }
            return this.lignesBudgetWriter;
        }

        /**
         * Retourne le writer du sommaire (le crée si besoin est)
         * 
         * @return le writer
         * @throws IOException
         */
        private TWriter getSommaireWriter() throws IOException {
            if (this.sommaireWriter == null) {
                File f = this.config.getSommaireFile();
                if (f.exists()) {
                    if (this.overwriteSommaire) {
                        f.delete();
                        this.sommaireWriter = createOutput(f, true);
                    } else
                        this.sommaireWriter = new NullWriter();
                } else {
                    // le fichier n'existe pas : s'il n'est pas ecrasable,
                    // bascule sur un nullWriter
                    if (this.overwriteSommaire)
                        this.sommaireWriter = createOutput(f, true);
                    else
                        this.sommaireWriter = new NullWriter();
                }
            }
            return this.sommaireWriter;
        }

        /**
         * Retourne le writer de l'annexe demandée (le crée si besoin est)
         * 
         * @return le writer
         * @throws IOException
         */
        private TWriter getAnnexeWriter(String annexeKey) throws IOException {
            // Writers are created lazily, once per annex key, and cached. The cached value is
            // never null, as Hashtable requires.
            if (this.annexesWriters.get(annexeKey) == null) {
                TWriter writer = null;
                File f = this.config.getAnnexeFile(annexeKey);
                if (f.exists()) {
                    if (this.overwriteAnnexes) {
                        f.delete();
                        writer = createOutput(f, true);
                    } else
                        writer = new NullWriter();
                } else {
                    // le fichier n'existe pas : s'il n'est pas ecrasable,
                    // bascule sur un nullWriter
                    if (this.overwriteAnnexes)
                        writer = createOutput(f, true);
                    else
                        writer = new NullWriter();
                }
                this.annexesWriters.put(annexeKey, writer);
            }
            return this.annexesWriters.get(annexeKey);
        }

        /**
         * crée et renvoie un writer sur le fichier en question. Ajoute un
         * entete XML si besoin est
         * 
         * @param f
         *            le fichier
         * @param addHeader
         * @return le writer
         * @throws IOException
         *             si pb disque
         */
        private TWriter createOutput(File f, boolean addHeader) throws IOException {
             FileOutputStream fos = new FileOutputStream(f);
             // The declared encoding matches the writer charset. OutputStreamWriter replaces
             // characters that ISO-8859-1 cannot represent with '?'.
             Charset cs = Charset.forName("ISO-8859-1");
             TWriter osw = new TWriter(fos, cs);
             osw.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
             // Section files hold a sequence of fragments, so they are wrapped in a single <data>
             // root in the docbudgetaire default namespace. closeWriter adds the matching </data>
             // when addFooter is true.
             if (addHeader) {
                 osw.write("\n<data xmlns=\"");
                 osw.write("http://www.minefi.gouv.fr/cp/demat/docbudgetaire");
                 osw.write("\">");
             }
             return osw;
        }

        /**
         * clos un writer. Ajoute un clore-balise si besoin est
         * 
         * @param writer
         *            le writer
         * @param addFooter
         * @throws IOException
         *             si pb disque
         */
        private void closeWriter(TWriter writer, boolean addFooter) throws IOException {
            if (writer == null)
                return;
            if (addFooter)
                writer.write("\n</data>");
            writer.flush();
            writer.close();
        }

        /**
         * bascule l'output writer sur le bon fichier (suivant l'element en
         * cours)
         */
        private void setOutput(boolean startTag) throws IOException {
            // recherche de l'élément concerné en mode incrémental
            // on ne compte que les mouvements de l'output d'entrée InformationsGenerale
            if (this.infosGenes.equals(this.currentXPath)) {
                if (startTag) {
                    currentOutputWriter = getInfosGeneWriter();
                    XPathQName xpLocal = infosGenes.clone();
                    xpLocal.push(new QName("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", "Information"));
                    // The counted path has the same form as XPathQName.toString, for example
                    // "/{ns}DocumentBudgetaire/{ns}Budget/{ns}InformationsGenerales/{ns}Information",
                    // so the endsWith test in startElement can match it.
                    currentPathToElement = xpLocal.toString();
                } else {
                    currentOutputWriter = getGeneralWriter();
                    currentPathToElement = null;
                }
            } else if (this.lignesBudget.equals(this.currentXPath)) {
                // on fait la meme chose pour les LigneBudget
                // c'est le rootNode de la LigneBudget qui comatibilise le fait
                // d'avoir une ligne budgét de plus
                if (startTag) {
                    currentOutputWriter = getLignesBudgetWriter();
                    currentPathToElement = lignesBudget.toString();
                } else {
                    currentOutputWriter = getGeneralWriter();
                    currentPathToElement = null;
                }

            } else if (this.sommaire.equals(this.currentXPath)) {
                if (startTag) {
                    currentOutputWriter = getSommaireWriter();
                    XPathQName xpLocal = sommaire.clone();
                    xpLocal.push(new QName("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", "SOMMAIRE"));
                    currentPathToElement = xpLocal.toString();
                } else { // fin de l élément
                    // on ne fait rien, et on bascule vers le outputGeneral
                    currentOutputWriter = getGeneralWriter();
                    currentPathToElement = null;
                }
            } else {
                for (String key : this.annexesChildren.keySet())
                    if (this.annexesChildren.get(key).equals(this.currentXPath)) {
                        if (startTag) {
                            currentOutputWriter = this.getAnnexeWriter(key);
                            // Annex paths come from setElementPath without a leading slash, for
                            // example "{ns}A/{ns}B". endsWith still matches because the current
                            // path string ends in ".../{ns}A/{ns}B".
                            currentPathToElement = annexesChildren.get(key).getElementPath();
                        } else {
                            currentOutputWriter = getGeneralWriter();
                            currentPathToElement = null;
                        }
                        break;
                    }
            }
        }

        /**
         * Sauvegarde les fichiers de sortie
         * 
         * @throws IOException
         */
        private void saveAll() throws IOException {
            closeWriter(this.generalWriter, false);
            closeWriter(this.infosGenesWriter, true);
            // A real writer stores its count. A NullWriter leaves the existing count, except for
            // LigneBudget, where a missing count becomes 0. For infos and sommaire, overwrite
            // requested but no writer means 0.
            if (this.infosGenesWriter != null && !(this.infosGenesWriter instanceof NullWriter))
                config.setInfosGenesNbLignes(this.infosGenesWriter.getNbElements());
            else if (this.overwriteInfoGene)
                config.setInfosGenesNbLignes(0);
            closeWriter(sommaireWriter, true);
            if (sommaireWriter != null && !(sommaireWriter instanceof NullWriter))
                config.setSommaireNbLignes(this.sommaireWriter.getNbElements());
            else if (this.overwriteSommaire)
                config.setSommaireNbLignes(0);
            closeWriter(this.lignesBudgetWriter, true);
            if (this.lignesBudgetWriter != null && !(this.lignesBudgetWriter instanceof NullWriter))
                config.setLignesBudgetNbLignes(this.lignesBudgetWriter.getNbElements());
            else if (config.getLignesBudgetNbLignes() == null)
                config.setLignesBudgetNbLignes(0);

            // Iterates the annex names from the schema rather than the writers, so annexes absent
            // from the document are also handled.
            for (String key : this.annexesChildren.keySet()) {
                TWriter writer = this.annexesWriters.get(key);
                if (writer != null) {
                    if (writer instanceof NullWriter) {
                        // rien n'a été écrit. Si on overwrite, cela signifie la
                        // suppression de l'annexe
                        if (this.overwriteAnnexes) {
                            this.config.setFileNbLignes(key, 0);
                            if (this.config.getFileName(key) != null) {
                                File f = new File(this.config.getBaseDirectory(), this.config.getFileName(key));
                                f.delete();
                                this.config.setFileName(key, null);
                            }
                        }
                    } else {
                        // il y a eu écriture dans le writer : on le met a jour
                        this.config.setFileNbLignes(key, writer.getNbElements());
                    }
                    // on ferme le fichier
                    closeWriter(writer, true);
                } else {
                    // aucun ecriture dans l'annexe
                    if (this.overwriteAnnexes) {
                        // With overwrite requested and the annex missing from this document, its
                        // count is set to 0, its previous file is deleted and its name is cleared.
                        this.config.setFileNbLignes(key, 0);
                        if (this.config.getFileName(key) != null) {
                            File f = new File(this.config.getBaseDirectory(), this.config.getFileName(key));
                            f.delete();
                            this.config.setFileName(key, null);
                        }
                    }
                }
            }
        }

    }
    
    /*  ******************************************************************** */
    /*  ********************** Classes internes **************************** */
    /*  ******************************************************************** */    

    /**
     * classe permettant la gestion du tracking XPath pendant le process XML
     * (c'est un hack de la classe "pile")
     */
    protected class XPathQName extends Stack<QName> {

        /**
         * chemin (avec namespaces) de l'élément à compter, sous forme de
         * "String"
         */
        private String elementPath;

        /**
         * Same depth and the same QName (namespace and local part) at every level. Calls in
         * setOutput pass an XPathQName, so this overload is the one used there.
         */
        public boolean equals(XPathQName other) {
            if (this.size() == other.size()) {
                for (int i = 0; i < this.size(); i++)
                    if (!this.get(i).equals(other.get(i)))
                        return false;
            } else {
                return false;
            }
            return true;
        }

        /**
         * Produces "/{uri}local/{uri}local..." using QName's "{uri}local" form, or just "local"
         * when the namespace is empty. Element counting compares these strings, so this format
         * must match currentPathToElement.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            for (QName qn : this) {
                sb.append("/").append(qn.toString());
            }
            return sb.toString();
        }

        /**
         * permet de recopier l'instance courante
         * 
         * @return la copie
         */
        public XPathQName clone() {
            // Copies the stack entries only; elementPath is not carried over. QName instances are
            // immutable, so sharing them between copies is harmless.
            XPathQName other = new XPathQName();
            for (QName qn : this)
                other.add(qn);
            return other;
        }

        public String getElementPath() {
            return elementPath;
        }

        /**
         * Turns a slash-separated local-name path into the QName string form used by toString:
         * "DocumentBudgetaire/Budget" becomes "{ns}DocumentBudgetaire/{ns}Budget". StringTokenizer
         * skips empty tokens, so leading or doubled slashes add nothing, and an empty input gives
         * "".
         */
        public void setElementPath(String elementPath) {
            StringBuffer sb = new StringBuffer();
            // le elementPath ressort de la forme
            // DocumentBudgetaire/<x>/....
            // il faut insérer l'URI pour chaque élément
            // on commence fait par fait pour transformer le pathToElement
            // propre au BAHD en path sax
            for (StringTokenizer st = new StringTokenizer(elementPath, "/"); st
                    .hasMoreElements();) {
                sb.append("{").append("http://www.minefi.gouv.fr/cp/demat/docbudgetaire").append("}").append(st.nextToken()).append("/");
            }
            // Drops the trailing "/" added after the last token; the length check keeps an empty
            // input from failing here.
            if (sb.length() > 0)
                sb.deleteCharAt(sb.length() - 1);
            this.elementPath = sb.toString();
        }

    }

    /**
     * classe permettant de compter les incrémentations d'un writer
     */
    protected class TWriter extends OutputStreamWriter {

        /**
         * nombre d'éléments ajoutés au writer
         */
        private int nbElements;

        /**
         * @param os
         * @param cs
         */
        public TWriter(OutputStream os, Charset cs) {
            // The counter is separate from the bytes written; only incNbElements changes it.
            super(os, cs);
            this.nbElements = 0;
        }

        /**
         * crée un writer "bouchonné"
         */
        private TWriter() {
            // Used only by NullWriter: everything goes to a discarding stream, so the charset has
            // no effect.
            super(new NullOutputStream(), Charset.forName("UTF-8"));
        }

        public void incNbElements() {
            this.nbElements++;
        }

        /**
         * @return the nbElements
         */
        public int getNbElements() {
            return nbElements;
        }
    }

    /**
     * classe spécifique permettant de créer un faux buffer (qui dit
     * non-stockage !). Utilisée lorsqu'un fichier de sortie ne doit pas être
     * (ré)écrit : si on n'ecrit rien, on stocke rien !
     */
    protected class NullWriter extends TWriter {

        public NullWriter() {
            super();
        }
    }

}
