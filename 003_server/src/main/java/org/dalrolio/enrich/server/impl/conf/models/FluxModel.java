/*
 * Holds one enrichment flux record (identity of the post, collectivity and budget, exercise,
 * declaration kind, status, generation timestamps, free properties and per-state summary lines),
 * read from and written to a "rep:Flux" XML element. The parser calls getAttributes with the
 * element's attributes and then addChild for each nested PropertyModel or
 * LigneSommaireGenerationModel. marshall writes the same attribute names back, followed by the
 * properties and the summary lines. Identity is the string built by getPK, which both equals and
 * hashCode use. clone, copyTo and duplicate copy the scalar fields, with duplicate also resetting
 * the ones that change from one enrichment to the next.
 */
package org.dalrolio.enrich.server.impl.conf.models;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.namespace.QName;

import org.dalrolio.enrich.Constants;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FluxModel 
        implements XmlMarshallable, Constants {
    
	/**
	 * Pattern day/month/year, used only by toString to print the sealing date.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Status codes stored in both statut and statutVisualisation; toString shows them as "En
     * cours", "En validation" and "Scellé le …".
     */
    public final static transient int STATUS_EN_COURS = 0;
    public final static transient int STATUS_EN_VOTE = 1;
    public final static transient int STATUS_SCELLE = 2; 
    /**
     * Element name for both reading and writing, in the repository namespace with prefix "rep";
     * getQName returns it whatever QName a constructor was given.
     */
    public final static transient QName QN = 
            new QName("fr:gouv:interieur:odm:enrichissement:server:repository", "Flux", "rep");
    
    private String versionSchema;
    private String codePoste;
    private String codeCollectivite;
    private String codeBudget;
    private String commentaire;
    private Date dateScellement;
    private Date dateCreation;
    private Integer exercice;
    private String id;
    private String libelleCollectivite;
    private String libelleBudget;
    private String libellePoste;
    private String norme;
    private String natDec;
    private String natVote;
    private Integer numDM;
    private int statutVisualisation;
    /**
     * Stays at STATUS_EN_COURS when the parsed element has no "statut" attribute.
     */
    private int statut = STATUS_EN_COURS;
    
    /**
     * Free name/value pairs, filled from "property" child elements and written back as one
     * "property" tag per entry. As a Hashtable it rejects null names and values.
     */
    private Hashtable<String, Object> props;
    private String pk;	// Primary key
    private Date lastFluxGeneration;
    private Date lastPdfGeneration;
    private Date lastModification;
    private Date lastGenerationAsk;
    private Date lastRapportGeneration;
    private String errorMessage;
    private String conserverPlanCompte;
    private String presentationSimplifie;
    /**
     * Only setGenerationTotal and isGenerationTotal use this; it is neither parsed nor marshalled,
     * and copyTo does not copy it.
     */
    private boolean generationTotal = true;
    /**
     * Summary lines keyed by their code. Null after setGenerationTotal(true); getListCodeEtat and
     * addChild recreate an empty map on demand.
     */
    private HashMap<String, LigneSommaireGenerationModel> listCodeEtat = null;

    public FluxModel() {
    	this(QN);
    }
    
    /**
     * The QName argument is not kept. Only the two collections are created, so every other field
     * starts null or at its declared default.
     */
    public FluxModel(QName qn) {
        this.props = new Hashtable<String , Object>();
        this.listCodeEtat = new HashMap<String, LigneSommaireGenerationModel>();
    }
    
    @Override
    public boolean equals(Object obj) {
        // Any FluxModel, including a subclass, is compared by primary key; any other object falls
        // back to Object identity.
        if(obj instanceof FluxModel)
            return this.equals((FluxModel)obj);
        else
            return super.equals(obj);
    }
    
    /**
     * Two fluxes are equal when their getPK strings match, even if labels, comments or timestamps
     * differ. obj must not be null.
     */
    public boolean equals(FluxModel obj) {
        return this.getPK().equals(obj.getPK());
    }

    @Override
    public int hashCode() {
        // Consistent with equals because both use getPK. Setting dateScellement, exercice or any
        // other key field changes the hash, so an instance already stored in a hash-based set or
        // map key will no longer be found there.
        return this.getPK().hashCode();
    }

    public void addCharacterData(String text) throws SAXException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Only two child kinds are kept and any other child is dropped. A repeated property name or
     * state code overwrites the earlier entry, so the last one parsed wins.
     */
    public void addChild(XmlMarshallable child, QName qName) throws SAXException {
        if(PropertyModel.QN.equals(qName)) {
            PropertyModel pm = (PropertyModel)child;
            this.props.put(pm.getName() , pm.getValue());
        }
        else if(LigneSommaireGenerationModel.QN.equals(qName)) {
        	LigneSommaireGenerationModel lsgm = (LigneSommaireGenerationModel) child;
        	// The map can be null here if setGenerationTotal(true) ran before parsing.
        	if (this.listCodeEtat == null) {
        		this.listCodeEtat = new HashMap<String, LigneSommaireGenerationModel>();
        	}
        	this.listCodeEtat.put(lsgm.getCode(), lsgm);
        }
    }

    public XmlMarshallable getAttributes(XmlAttributes xmla) throws SAXException {
        this.versionSchema = xmla.getValue("version-schema");
        this.codePoste = xmla.getValue("code-poste");
        this.codeCollectivite = xmla.getValue("code-coll");
        this.codeBudget = xmla.getValue("code-budget");
        this.commentaire = xmla.getValue("commentaire");
        this.dateScellement = xmla.getDateTimeValue("date-scellement");
        this.dateCreation = xmla.getDateValue("date-creation");
        this.lastFluxGeneration = xmla.getDateTimeValue("last-flux-generation");
        this.lastPdfGeneration = xmla.getDateTimeValue("last-pdf-generation");
        this.lastModification = xmla.getDateTimeValue("last-modification");
        this.lastGenerationAsk = xmla.getDateTimeValue("last-generation-ask");
        this.lastRapportGeneration = xmla.getDateTimeValue("last-rapport-generation");
        // getIntValue's result is boxed, so exercice is non-null after parsing, which marshall
        // relies on.
        this.exercice = new Integer(xmla.getIntValue("exercice"));
        this.id = xmla.getValue("id");
        this.libellePoste = xmla.getValue("libelle-poste");
        this.libelleCollectivite = xmla.getValue("libelle-coll");
        this.libelleBudget = xmla.getValue("libelle-budget");
        this.norme = xmla.getValue("norme");
        this.natDec = xmla.getValue("natDec");
        // numDM is read only for a "DM" declaration and is otherwise left as it was.
        if("DM".equals(natDec))
            this.numDM = new Integer(xmla.getIntValue("numDM"));
        this.statutVisualisation = xmla.getIntValue("statut-visu");
        // The current value is kept when the attribute is absent, so a freshly built model
        // defaults to STATUS_EN_COURS.
        this.statut = xmla.getValue("statut")!=null?xmla.getIntValue("statut"):this.statut;
        this.natVote = xmla.getValue("natVote");
        this.errorMessage = xmla.getValue("error-message");
        this.conserverPlanCompte = xmla.getValue("conserver-plan-compte");
        this.presentationSimplifie = xmla.getValue("presentation-simplifie");
        return this;
    }

    public XmlMarshallable getChildToModify(String uri, String localName, String qName, Attributes atts) 
    {
        return null;
    }

    @Override
    public void marshall(XmlOutputter xo) {
        // All attributes are added before the first child tag is started, since XML attributes
        // belong to the open start tag.
        xo.startTag(QN);
        if(id!=null)
            xo.addAttribute("id", id);
        xo.addAttribute("version-schema", versionSchema);
        xo.addAttribute("code-poste", codePoste);
        xo.addAttribute("code-coll", codeCollectivite);
        xo.addAttribute("code-budget", codeBudget);
        // An empty comment is treated like a missing one and not written.
        if(commentaire!=null && commentaire.length()>0)
            xo.addAttribute("commentaire", commentaire);
        // The creation date goes through the plain Date attribute, matching getDateValue on read.
        // The other timestamps use the date-time form, matching getDateTimeValue.
        if(dateCreation != null)
            xo.addAttribute("date-creation", dateCreation);
        if(dateScellement!=null)
            xo.addDateTimeAttribute("date-scellement", dateScellement);
        if(lastFluxGeneration!=null)
            xo.addDateTimeAttribute("last-flux-generation", lastFluxGeneration);
        if(lastPdfGeneration!=null)
            xo.addDateTimeAttribute("last-pdf-generation", lastPdfGeneration);
        if(lastModification!=null)
            xo.addDateTimeAttribute("last-modification", lastModification);
        if(lastGenerationAsk!=null)
            xo.addDateTimeAttribute("last-generation-ask", lastGenerationAsk);
        if(lastRapportGeneration!=null)
            xo.addDateTimeAttribute("last-rapport-generation", lastRapportGeneration);
        // exercice must be non-null here because it is unboxed.
        xo.addAttribute("exercice", exercice.intValue());
        xo.addAttribute("libelle-poste", libellePoste);
        xo.addAttribute("libelle-coll", libelleCollectivite);
        xo.addAttribute("libelle-budget", libelleBudget);
        xo.addAttribute("norme", norme);
        xo.addAttribute("natDec", natDec);
        xo.addAttribute("natVote", natVote);
        // When natDec is "DM", numDM must be set, since it is unboxed. For example, natDec "DM"
        // with numDM 2 writes numDM="2".
        if("DM".equals(natDec))
            xo.addAttribute("numDM", numDM.intValue());
        xo.addAttribute("statut-visu", statutVisualisation);
        xo.addAttribute("statut", statut);
        if(errorMessage != null)
            xo.addAttribute("error-message", errorMessage);
        if(conserverPlanCompte != null)
            xo.addAttribute("conserver-plan-compte", conserverPlanCompte);
        // Either "true" or "1" is written as "true", and any other value omits the attribute.
        // After a write-then-read cycle, "1" therefore comes back as "true", which is the only
        // value usePresentationSimplifie accepts.
        if("true".equals(this.presentationSimplifie) |
                        "1".equals(this.presentationSimplifie))
            xo.addAttribute("presentation-simplifie", "true");
        // Each value is written via toString, so a non-String property is read back as its string
        // form.
        for(String propName:this.props.keySet()) {
            xo.startTag("property");
            xo.addAttribute("name", propName);
            xo.addAttribute("value", props.get(propName).toString());
            xo.endTag("property");
        }
        // Nothing is written for a null or empty map, so a total generation produces no summary
        // lines.
        if (this.listCodeEtat != null && !this.listCodeEtat.isEmpty()) {
        	for (LigneSommaireGenerationModel ligne: this.listCodeEtat.values()) {
        		ligne.marshall(xo);
        	}
        }

        xo.endTag(QN);
    }

    public void validate() throws InvalidXmlDefinition {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public QName getQName() {
        return FluxModel.QN;
    }

    @Override
    public FluxModel clone() {
        // The new instance gets fresh, empty props and listCodeEtat from the constructor, and
        // copyTo fills in only the scalar fields.
        FluxModel flux = new FluxModel(QN);
        this.copyTo(flux);
        return flux;
    }
    
    /**
     * Assigns each scalar field by reference, so the Date objects end up shared with dest. It does
     * not touch props, listCodeEtat, generationTotal or pk, which keep dest's own values.
     */
    public void copyTo(FluxModel dest) {
        dest.id = id;
        dest.versionSchema = versionSchema;
        dest.codePoste = codePoste;
        dest.codeCollectivite = codeCollectivite;
        dest.codeBudget = codeBudget;
        dest.commentaire = commentaire;
        dest.dateCreation = dateCreation;
        dest.dateScellement = dateScellement;
        dest.exercice = exercice;
        dest.libellePoste = libellePoste;
        dest.libelleCollectivite = libelleCollectivite;
        dest.libelleBudget = libelleBudget;
        dest.natDec = natDec;
        dest.natVote = natVote;
        dest.norme = norme;
        dest.numDM = numDM;
        dest.statutVisualisation = statutVisualisation;
        dest.statut = statut;
        dest.lastFluxGeneration = lastFluxGeneration;
        dest.lastPdfGeneration = lastPdfGeneration;
        dest.lastModification = lastModification;
        dest.lastGenerationAsk = lastGenerationAsk;
        dest.lastRapportGeneration = lastRapportGeneration;
        dest.errorMessage = errorMessage;
        dest.conserverPlanCompte = conserverPlanCompte;
        dest.presentationSimplifie = presentationSimplifie;
    }

    /**
     * Crée une équivalente a {@link #clone()},
     *   mais dont les champs changeant d'une enrichissement
     * a l'autre sont réinitialisés.
     * @return Le nouveau FluxModel
     */
    public FluxModel duplicate() {
        // Starts from clone, so properties and summary lines are not carried over.
        FluxModel flu = this.clone();
        // Because id is null, marshall will write no "id" attribute for the copy.
        flu.id = null;
        flu.dateCreation = new Date();
        flu.dateScellement = null;
        flu.statut = STATUS_EN_COURS;
        flu.statutVisualisation = STATUS_EN_COURS;
        flu.lastFluxGeneration = null;
        flu.lastPdfGeneration = null;
        // The same Date instance as dateCreation, so the copy's creation and last-modification
        // times are equal.
        flu.lastModification = flu.dateCreation;
        flu.lastGenerationAsk = null;
        flu.lastRapportGeneration = null;
        flu.errorMessage = null;
        flu.conserverPlanCompte = null;
        return flu;
    }

    public String getVersionSchema() {
        return versionSchema;
    }

    public void setVersionSchema(String versionSchema) {
        this.versionSchema = versionSchema;
    }

    public String getCodeBudget() {
        return codeBudget;
    }

    public void setCodeBudget(String codeBudget) {
        this.codeBudget = codeBudget;
    }

    public String getCodeCollectivite() {
        return codeCollectivite;
    }

    public void setCodeCollectivite(String codeCollectivite) {
        this.codeCollectivite = codeCollectivite;
    }

    public String getCodePoste() {
        return codePoste;
    }

    public void setCodePoste(String codePoste) {
        this.codePoste = codePoste;
    }

    public String getCommentaire() {
        return commentaire;
    }

    public void setCommentaire(String commentaire) {
        this.commentaire = commentaire;
    }

    public Date getDateCreation() {
        return dateCreation;
    }

    public void setDateCreation(Date dateCreation) {
        this.dateCreation = dateCreation;
    }

    public Date getDateScellement() {
        return dateScellement;
    }

    public void setDateScellement(Date dateScellement) {
        this.dateScellement = dateScellement;
    }

    public Integer getExercice() {
        return exercice;
    }

    public void setExercice(Integer exercice) {
        this.exercice = exercice;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLibelleBudget() {
        return libelleBudget;
    }

    public void setLibelleBudget(String libelleBudget) {
        this.libelleBudget = libelleBudget;
    }

    public String getLibelleCollectivite() {
        return libelleCollectivite;
    }

    public void setLibelleCollectivite(String libelleCollectivite) {
        this.libelleCollectivite = libelleCollectivite;
    }

    public String getNatDec() {
        return natDec;
    }

    public void setNatDec(String natDec) {
        this.natDec = natDec;
    }

    public String getNorme() {
        return norme;
    }

    public void setNorme(String norme) {
        this.norme = norme;
    }

    public Integer getNumDM() {
        return numDM;
    }

    public void setNumDM(Integer numDM) {
        this.numDM = numDM;
    }

    public int getStatutVisualisation() {
        return statutVisualisation;
    }

    public void setStatutVisualisation(int statutVisualisation) {
        this.statutVisualisation = statutVisualisation;
    }

    public void setModified() {
        // Only a sealed visualisation status is moved back to "in vote"; the other statuses are
        // left as they are. The modification time is always refreshed.
        if ( this.statutVisualisation == STATUS_SCELLE )
        	this.statutVisualisation = STATUS_EN_VOTE;
        this.lastModification = new Date();
    }

    public String getIdColl() {
        // Returns null when codePoste is null. Otherwise codeCollectivite and codeBudget must be
        // non-null, since String.concat throws on null. For example, "P1", "C2" and "B3" give
        // "P1-C2-B3".
        if(codePoste!=null)
            return codePoste.concat("-").concat(codeCollectivite).concat("-").concat(codeBudget);
        else
            return null;
    }

    public Object getProperty(String propName) {
        return props.get(propName);
    }
    
    public Object setProperty(String propName, Object propValue) {
        // Returns the value previously stored under that name, or null if there was none.
        return props.put(propName, propValue);
    }
    
    protected void removeProperties() {
        this.props.clear();
    }
	
	/**
	 * Builds the key from exercice, codePoste, codeCollectivite, codeBudget, natDec, numDM and
	 * dateScellement in that order. Each non-null part is followed by "-" and null parts are
	 * skipped. For example, exercice 5, poste "P", collectivity "C", budget "B", natDec "DM",
	 * numDM 2 and no sealing date give "5-P-C-B-DM-2-". Skipping nulls means differently filled
	 * models can produce the same string.
	 */
	public String getPK() {

		StringBuilder ret = new StringBuilder();

		if (exercice != null){
			ret.append(this.exercice).append("-");
		}

		if (codePoste != null){
			ret.append(this.codePoste).append("-");
		}
		
		if (codeCollectivite != null){
			ret.append(this.codeCollectivite).append("-");
		}
		
		if(codeBudget != null){
			ret.append(this.codeBudget).append("-");
		}
		
		if(natDec != null){
			ret.append(this.natDec).append("-");
		}
		
		if(numDM != null){
			ret.append(this.numDM).append("-");
		}
		

		if(dateScellement != null){
			// Date.toString follows the JVM's default time zone, so the key for a sealed flux
			// depends on that setting.
			ret.append(this.dateScellement.toString()).append("-");
		}
		return ret.toString();

	}
    
    /**
     * numDM is appended only for a "DM" declaration.
     */
    public String getShortLibelle() {
        // Null labels print as "null". For example, "Coll", "Bud", exercice 5 and "DM" 2 give
        // "Coll - Bud - 5 DM 2".
        return libelleCollectivite + " - " + libelleBudget + " - " +
                exercice + " " + natDec + ("DM".equals(natDec)?(" "+numDM):"");
    }
    
    public String getNatVote() {
        return natVote;
    }

    public int getStatut() {
        return statut;
    }

    public void setStatut(int statut) {
        this.statut = statut;
    }

    public void setNatVote(String natVote) {
        this.natVote = natVote;
    }
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.getNorme()).append(" ").
                append(this.getExercice()).append(": ").
                append(this.getLibelleCollectivite()).append("-").
                append(this.getLibelleBudget());
        sb.append(" : ").append(this.getNatDec());
        if("DM".equals(this.getNatDec()))
            sb.append(" ").append(this.getNumDM());
        sb.append(" : ");
        // A status of STATUS_SCELLE with no sealing date, or any unknown status, leaves the text
        // ending in " : ".
        if(this.getStatut()==STATUS_EN_COURS)
            sb.append("En cours");
        else if(this.getStatut()==STATUS_EN_VOTE)
            sb.append("En validation");
        else if(this.getStatut()==STATUS_SCELLE && this.getDateScellement()!=null)
            sb.append("Scellé le ").append(sdf.format(this.getDateScellement()));
        return sb.toString();
    }

    public Date getLastFluxGeneration() {
        return lastFluxGeneration;
    }

    public void setLastFluxGeneration(Date lastGeneration) {
        this.lastFluxGeneration = lastGeneration;
    }

    public Date getLastModification() {
        return lastModification;
    }

    public void setLastModification(Date lastModification) {
        this.lastModification = lastModification;
    }

    public String getLibellePoste() {
        return libellePoste;
    }

    public void setLibellePoste(String libellePoste) {
        this.libellePoste = libellePoste;
    }

    /**
     * @return the lastPdfGeneration
     */
    public Date getLastPdfGeneration() {
        return lastPdfGeneration;
    }

    /**
     * @param lastPdfGeneration the lastPdfGeneration to set
     */
    public void setLastPdfGeneration(Date lastPdfGeneration) {
        this.lastPdfGeneration = lastPdfGeneration;
    }

    /**
     * @return the errorMessage
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @param errorMessage the errorMessage to set
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * @return the lastGenerationAsk
     */
    public Date getLastGenerationAsk() {
        return lastGenerationAsk;
    }

    /**
     * @param lastGenerationAsk the lastGenerationAsk to set
     */
    public void setLastGenerationAsk(Date lastGenerationAsk) {
        this.lastGenerationAsk = lastGenerationAsk;
    }

    /**
     * @return the lastRapportGeneration
     */
    public Date getLastRapportGeneration() {
        // The default is stored in the field, so once this getter has run, marshall writes it as a
        // last-rapport-generation attribute.
        if(lastRapportGeneration == null) {
            Calendar c = Calendar.getInstance();
            // 1 February 1900, keeping the current time of day.
            c.set(1900, Calendar.FEBRUARY, 1);
            lastRapportGeneration = c.getTime();
        }
        return lastRapportGeneration;
    }

    /**
     * @param lastRapportGeneration the lastRapportGeneration to set
     */
    public void setLastRapportGeneration(Date lastRapportGeneration) {
        this.lastRapportGeneration = lastRapportGeneration;
    }

    /**
     * Resets the stored primary key.
     */
    public void invalidatePk() {
    	this.pk = null;
    }

    /**
     * @return the conserverPlanCompte
     */
    public String getConserverPlanCompte() {
        return conserverPlanCompte;
    }

    /**
     * @param conserverPlanCompte the conserverPlanCompte to set
     */
    public void setConserverPlanCompte(String conserverPlanCompte) {
        this.conserverPlanCompte = conserverPlanCompte;
    }

	/**
	 * Ask if the "presentation simplifie" is set
	 * @return true only if the flux's presentation simplifié is set to "true"
	 */
	public boolean usePresentationSimplifie() {
		// Only the exact string "true" counts here, while marshall also accepts "1".
		return "true".equals(this.presentationSimplifie);
	}

	public String getPresentationSimplifie() {
		return presentationSimplifie;
	}

	public void setPresentationSimplifie(String presentationSimplifie) {
		this.presentationSimplifie = presentationSimplifie;
	}

	public boolean isGenerationTotal() {
		return generationTotal;
	}

	public void setGenerationTotal(boolean generationTotal) {
		this.generationTotal = generationTotal;
		// Switching to total generation discards the per-state lines. Switching back to partial
		// starts from an empty map through getListCodeEtat.
		if (this.generationTotal)
			this.listCodeEtat = null;
	}

	/**
	 * @return the listCodeEtat dont l'initialisation de la liste est FORCEE si la liste est null
	 */
	public HashMap<String, LigneSommaireGenerationModel> getListCodeEtat() {
		if (this.listCodeEtat == null)
			this.listCodeEtat = new HashMap<String, LigneSommaireGenerationModel>();
		return listCodeEtat;
	}

	public void setListCodeEtat(
			HashMap<String, LigneSommaireGenerationModel> listCodeEtat) {
		this.listCodeEtat = listCodeEtat;
	}

}
