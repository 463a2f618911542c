package org.dalrolio.enrich.auth;

/**
 * Interface pour fournir une base de définition d'utilisateur dans le domaine applicatif de 
 * l'enrichissement d'un flux budgétaire
 */
public interface EnrichUser 
{

    /** Le rôle d'accès aux listes des documents budgétaires */
    public static final String ROLE_LISDOCBUDG_GEST = "FCT_LISDOCBUDG_GEST";    
    /** Le rôle d'accès à la liste des normes */
    public static final String ROLE_LIST_NORMES = "FCT_LIST_NORMES";    
    /** Le rôle permettant de créer un flux budgétaire ou modifier les valeurs d'un flux existant */
    public static final String ROLE_SAVE_FLUX = "FCT_SAVE_FLUX";
    /** Le rôle permettant de créer un flux à partir d'un fichier */
    public static final String ROLE_CREATE_FLUX_FROM_FILE = "FCT_CREATE_FLUX_FROM_FILE";
    
    /**
     * Indique si l'utilisateur possède le rôle donné
     * @param funcId libellé du fonction 
     */
    boolean hasRole(String funcId);

    /**
     * @return l'UID de l'utilisateur.
     */
    String getUserId();

}
