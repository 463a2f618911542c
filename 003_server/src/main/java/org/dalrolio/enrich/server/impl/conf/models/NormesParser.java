/*
 * Parses the XML description of the norms by giving XmlMarshalParser a table from element QName to
 * the model class to build for it. The odm:enrichissement elements of the norms models each have
 * an entry. Any other name resolves to UnknownEntity, so the lookup never yields null.
 */
package org.dalrolio.enrich.server.impl.conf.models;

import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshalParser;

import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Parser de la description XML des normes.
 * 
 * Le fichier est parsé et écrit sous la forme d'un arbre de NormesModel.
 * 
 *
 */
public class NormesParser extends XmlMarshalParser {

    /**
     * Libelle, LibelleCourt and Description elements are all built as TextModel.
     */
    public static final QName LIBELLE_QN = new QName("odm:enrichissement", "Libelle");
    public static final QName LIBELLE_COURT_QN = new QName("odm:enrichissement", "LibelleCourt");
    public static final QName DESCRIPTION_QN = new QName("odm:enrichissement", "Description");

    public NormesParser(SAXParserFactory saxFactory) throws SAXException, ParserConfigurationException, FactoryConfigurationError {
        // A new Mapping is built for each parser instance and handed, with the given SAX factory,
        // to the superclass.
        super(new Mapping(), true, saxFactory);
    }

    /**
     * L'association QN -> Marshallable<br>
     *
     * Les QN non référencés sont associés à <code>UnknownEntity</code> (se reporter à <code>get</code> de la Map)<br>
     *
     */
    private static class Mapping extends HashMap<QName, Class> {

        private Mapping() {
            // The root Normes element maps to NormesModel, which collects ExerciceModel children
            // keyed by exercice.
            this.put(NormesModel.QN, NormesModel.class);

            this.put(ExerciceModel.QN, ExerciceModel.class);
            this.put(DeclinaisonNormeModel.QN, DeclinaisonNormeModel.class);
            this.put(LIBELLE_QN, TextModel.class);
            this.put(LIBELLE_COURT_QN, TextModel.class);
            this.put(DESCRIPTION_QN, TextModel.class);

            this.put(AnnexesModel.QN, AnnexesModel.class);
            this.put(AnnexeModel.QN, AnnexeModel.class);
            this.put(ChampModel.QN, ChampModel.class);
            this.put(InfosGeneralesModel.QN, InfosGeneralesModel.class);
            this.put(InfoGeneModel.QN, InfoGeneModel.class);
            this.put(SommaireModel.QN, SommaireModel.class);
            this.put(SommaireObligatoireModel.QN, SommaireObligatoireModel.class);
            this.put(LigneSommaireModel.QN, LigneSommaireModel.class);
            // LigneSommaireObligatoireModel inherits QN from LigneSommaireModel, so this put
            // reuses the same key and replaces the entry above; every Ligne element is therefore
            // built as LigneSommaireObligatoireModel.
            this.put(LigneSommaireObligatoireModel.QN, LigneSommaireObligatoireModel.class);
            this.put(AnnexeUtiliseeModel.QN, AnnexeUtiliseeModel.class);

            this.put(DecisionModel.QN, DecisionModel.class);
            this.put(VoteModel.QN, VoteModel.class);

            this.put(InfosGeneralesMoyNatModel.QN, InfosGeneralesMoyNatModel.class);
            this.put(InfoGeneMoyNatModel.QN, InfoGeneMoyNatModel.class);
        }

        /**
         * Ne doit jamais échouer à retourner une classe (peut retourner UnknownEntity)
        */
        @Override
        public Class get(Object key) {
            // Falls back to UnknownEntity for any key with no entry, including null or keys of
            // another type, since get accepts any Object.
            return super.get(key) != null ? super.get(key) : UnknownEntity.class;
        }
    }
}
