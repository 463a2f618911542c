package org.dalrolio.enrich;

/**
 * Définition de constantes de connexion
 */
public interface Constants
{

    /** Liste des propriétés applicables à l'application */
    public static final String PROP_ROOT_LOCATION_TMP = "root.location.temporaire";
    /**
     * Working directory key; the settings panel writes it back only when its field is not blank.
     */
    public static final String PROP_ROOT_LOCATION = "root.location";
    /**
     * The settings panel hides the field for this key but still loads and saves it, so an existing
     * value is kept unchanged.
     */
    public static final String PROP_SCHEMA_CACHE_SIZE = "odm.schema.cache.size";
    public static final String PROP_AVOID_SCHEMA_CHECK = "odm.debug.avoid.schema.validation";
    /**
     * Edited through an Integer formatter in the settings panel, so text that is not a whole
     * number is rejected there.
     */
    public static final String PROP_THREAD_POOL_SIZE = "odm.threadpool.size";
    public static final String PROP_UPDATE_URL = "odm.update.url";
    /**
     * The five TOTEM proxy keys win over the DSC proxy keys: the DSC ones are read only when none
     * of the TOTEM keys is set at all.
     */
    public static final String PROP_TOTEM_PROXY_SERVER = "odm.totem.proxy.server";
    public static final String PROP_TOTEM_PROXY_PORT = "odm.totem.proxy.port";
    public static final String PROP_TOTEM_PROXY_USER = "odm.totem.proxy.user";
    public static final String PROP_TOTEM_PROXY_PASS = "odm.totem.proxy.password";
    public static final String PROP_TOTEM_PROXY_DOMAIN = "odm.totem.proxy.domain";
    public static final String TIME_REFRESH_VISUALISATION_FLUX = "odm.totem.client.refresh.interval";
    public static final String REPOSITORY_FILE_NAME = "repository.xml";
    public static final String REPOSITORY_DIRECTORY = "repository-flux";
    public static final String NORMES_DIRECTORY = "normes";
    public static final String FLUX_CONFIG_FILE_NAME = "flux-config.xml";
    public static final String SCHEMAS_FILE_NAME = "schemas";
    public static final String SCHEMA_DIR_BASE_NAME = "SchemaDocBudg";
    public static final String SCHEMA_BASE_FILE_NAME = "DocumentBudgetaire.xsd";
    public static final String SCHEMA_ZIP_FILE_NAME = "SchemaDocBudg.zip";
    public static final String SERVER_CONFIG_NS = "fr:gouv:interieur:odm:enrichissement:server";
    public static final String SERVER_REPOSITORY_NS = "fr:gouv:interieur:odm:enrichissement:server:repository";
    public static final String NORMES_NS = "odm:enrichissement";
    /**
     * Vote codes are strings; compare them with equals, not as numbers.
     */
    public static final String VOTE_NATURE = "1";
    public static final String VOTE_FONCTION = "2";
    public static final String VOTE_NAT_REF_FONC = "3";
    public static final String VOTE_SIMPLIFIEE = "0";
    /**
     * These codes keep their leading zero, so "01" and "1" are different values; compare them as
     * strings.
     */
    public static final String BP = "01";
    public static final String DM = "02";
    public static final String BS = "03";
    public static final String CA = "09";
    public static final String DOC_BUDG_NS_URI = "http://www.minefi.gouv.fr/cp/demat/docbudgetaire";
    public static final String NOT_ENOUGH_CREDENTIALS = "Cet utilisateur n'a pas les droits suffisants pour éxecuter cette action";
    /**
     * The quoted T is a literal separator; the pattern carries no time zone and no fraction of a
     * second.
     */
    public static final String LONG_DATE_FORMATTER_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String SHORT_DATE_FORMATTER_PATTERN = "yyyy-MM-dd";
    public static final String SHORT_YM_FORMATTER_PATTERN = "yyyy-MM";
    /**
     * Visualisation states are distinct integers from 0 to 4; code comparing states relies on
     * these exact numbers staying distinct.
     */
    public static final int VISU_NOT_AVAILABLE = 0;
    public static final int VISU_MODIFIED = 1;
    public static final int VISU_AVAILABLE = 2;
    public static final int VISU_GENERATING = 3;
    public static final int VISU_ERROR = 4;

    /*
     * Propriétés concernant l'appel au service de visualisation PDF DSC
     * 
     * "odm.dsc.jar.file" : chemin d'acces au jar client DSC. S'il est 
     * présent, le jar est utilisé en classLoader.
     */
    public static final String PROP_DSC_JAR_FILE = "odm.dsc.jar.file";
    /**
     * "odm.dsc.clean.cache": une valeur vraie détruit le cache 
     * avant chaque conversion.
     */
    public static final String PROP_DSC_CLEAN_CACHE = "odm.dsc.clean.cache";

    /*
     * Propriétés commune entre l'appel au service de visualisation PDF DSC et
     * l'appel au service d'impression
     * 
     * "odm.dsc.url" : point d'entrée du service de conversion basique 
     * (Via HTTP POST uniquement).
     */
    public static final String PROP_DSC_URL = "odm.dsc.url";
    /**
     * "odm.dsc.skip.schema.validation": une valeur vraie saute la validation
     * de schema avant une conversion.
     */
    public static final String PROP_DSC_SKIP_SCHEMA_VALIDATION = "odm.dsc.skip.schema.validation";
    /**
     * "odm.dsc.proxy.server": hostname ou IP d'acces a un proxy
     */
    public static final String PROP_DSC_PROXY_SERVER = "odm.dsc.proxy.server";
    /**
     * "odm.dsc.proxy.port": port d'acces au proxy
     */
    public static final String PROP_DSC_PROXY_PORT = "odm.dsc.proxy.port";
    /**
     * "odm.dsc.proxy.user": username d'authentification au proxy
     */
    public static final String PROP_DSC_PROXY_USER = "odm.dsc.proxy.user";
    /**
     * "odm.dsc.proxy.password": password d'authentification au proxy
     */
    public static final String PROP_DSC_PROXY_PASS = "odm.dsc.proxy.password";
    /**
     * "odm.dsc.proxy.domain": domaine windows d'authentification au proxy
     */
    public static final String PROP_DSC_PROXY_DOMAIN = "odm.dsc.proxy.domain";

    /*
     * Propriétés concernant l'appel au service d'impression Print-comp
     * 
     * "odm.print-comp.jar.file" : chemin d'acces au jar client Print-comp.
     * S'il est présent, le jar est utilisé en classLoader.
     */
    public static final String PROP_PRINT_COMP_JAR_FILE = "odm.print-comp.jar.file";
    /**
     * "odm.print-comp.clean.cache": une valeur vraie détruit le cache 
     * avant chaque conversion.
     */
    public static final String PROP_PRINT_COMP_CLEAN_CACHE = "odm.print-comp.clean.cache";

    /**
     * "odm.print-comp.url" : point d'entrée du service d'impression basique
     * (Via HTTP POST uniquement).
     */
    public static final String PROP_PRINT_COMP_URL = "odm.print-comp.url";

    /*
     * Propriétés concernant l'appel en direct du serveur via un client HTTP
     * 
     * "odm.server.url" : Point d'entrée du serveur central (via le serveur
     * d'application : passer par le servlet qui route l'appel vers le serveur
     * central
     */
    public static final String PROP_HTTP_CLIENT_SERVER_URL = "odm.server.url";
    public static final String PROP_HTTP_SERVER_PORT = "odm.server.port";
    public static final String PROP_TOTEM_FACADE = "odm.totem.facade";
    public static final String FACADE_BASIC = "basic";
    public static final String FACADE_HTTP = "http";
    
}
