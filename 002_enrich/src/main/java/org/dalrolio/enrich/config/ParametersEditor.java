package org.dalrolio.enrich.config;

import java.util.Properties;

/**
 * Form panels that load settings into their fields and hand back the edited settings as a
 * Properties object.
 */
public interface ParametersEditor
{

    /**
     * Rafraichi l'ensemble des composants graphiques du panneau pour les renseigner avec 
     * les nouvelles valeurs de propriétés. 
     * @param props valeurs de propriétés à afficher
     */
    public void setProperties(Properties props);
    
    /**
     * Retourne l'ensemble des propriétés nouvelles, après édition des données du panneau
     * @return les propriétés éditées
     */
    public Properties getEditedProperties();
}
