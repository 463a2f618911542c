package org.dalrolio.enrich.client.S510;

import java.io.File;

import org.dalrolio.enrich.errors.TotemException;

/**
 * Declares the callbacks a flux editing window offers its panels: line counts for annexes, general
 * info and summary, annexe editability, disabling everything, and a shared current directory.
 */
public interface EditFlux {
    public void updateNbLignes() throws TotemException;
    
    public void setAnnexeNbLignes(String annexeCode, int nbLignes);
    public void setInfosGeneNbLignes(int nbLignes);
    public void setSommaireNbLignes(int nbLignes);
    
    public boolean setAnnexesEditable(boolean editable);
    
    public void disableAll();

    public void observeStatutVisualisationChange();

    public void setCurrentDirectory(File f);

    public File getCurrentDirectory();

}
