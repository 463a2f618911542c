/*
 * Edits the sommaire rows of a flux. The outer panel builds the column model from the server's
 * sommaire field definitions. It puts the table above and a row editor with annexe-refresh buttons
 * below, and it listens to table selection. The inner table loads rows from server XML and keeps
 * the empreinte attribute in a shared field. On save it rejects duplicate annexe codes, sends the
 * rows back as XML with that empreinte, then reloads. Because of this, loadData must have run
 * before save sends anything.
 */
package org.dalrolio.enrich.client.S532;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.TransformerFactoryImpl;

import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.auth.UnauthorizedException;
import org.dalrolio.enrich.client.S510.EditFlux;
import org.dalrolio.enrich.client.S530.PnlEditAnnexe;
import org.dalrolio.enrich.client.S530.PnlEditRow;
import org.dalrolio.enrich.client.S530.PnlTable;
import org.dalrolio.enrich.client.S530.XmlRowHelper;
import org.dalrolio.enrich.client.S550.DlgImport;
import org.dalrolio.enrich.client.common.ClientUtils;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.errors.TotemException;
import org.dalrolio.enrich.errors.UnexpectedException;
import org.dalrolio.enrich.server.ConcurrentAccessException;
import org.dalrolio.enrich.server.ServerLogicException;
import org.dalrolio.enrich.server.common.AnnexeDefDTO;
import org.dalrolio.enrich.server.common.ChampDTO;
import org.dalrolio.enrich.server.common.Pair;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Editing panel for the sommaire of a flux.
 * @see EditFlux
 */
public class PnlEditSommaire extends PnlEditAnnexe {

    private static final Logger logger = LoggerFactory.getLogger(PnlEditSommaire.class);

    /**
     * Holds the root element's empreinte from the last loadData, or null when the server returned
     * no document. save passes it back unchanged.
     */
    private String empreinte;

    /**
     * Order matters here. The model and table must exist before initSplitter() and the
     * splitter, and pnlRow needs the table. The third PnlEditRow argument is true only when the
     * flux statut differs from 2.
     */
    public PnlEditSommaire(EditFlux editorFrame, ServerFacade facade, EnrichUser user, FluxModel flux) throws TotemException {
        super(editorFrame, facade, user, flux);
        // Other code relies on the order of these champs: save takes annexe labels from the first
        // champ's enumeration values.
        AnnexeDefDTO sommaireDef = facade.getChampsSommaire(flux);
        model = new PnlTable.AnnexeTableModel(sommaireDef.getChamps());
        table = new PnlTableInfosGene(editorFrame, facade, flux, model, "Sommaire", true, user);
        initSplitter();
        getSplitter().setTopComponent(table);
        pnlRow = new PnlEditRow(table, sommaireDef.getChamps(), flux.getStatut() != FluxModel.STATUS_SCELLE);
        getSplitter().setBottomComponent(new SsPnlEditSommaire(pnlRow, facade, flux, model));
        table.addTableSelectionListener(this);
    }

    /**
     * Table of sommaire rows whose load, save, example export and import all work on the
     * DATA_SOMMAIRE/SOMMAIRE path.
     */
    private class PnlTableInfosGene extends PnlTable {

        /**
         * title is set before createTable() and initPanel() run. Data loads last, once the table,
         * panel and button listener all exist.
         */
        public PnlTableInfosGene(EditFlux editorFrame, ServerFacade facade, FluxModel flux, AnnexeTableModel model, String title, boolean multiChildrenAllowed, EnrichUser user) {
            super(editorFrame, facade, flux, model, multiChildrenAllowed, user);
            this.title = title;
            createTable();

            // fixer la taille de la table
            getTable().setSize(getTable().getSize().width, 105);
            // The viewport's preferred size copies the table size just set, so the scroll area
            // asks for a 105-pixel height.
            getTable().setPreferredScrollableViewportSize(getTable().getSize());
            initPanel();

            getButtonPane().setActionListener(this);
            loadData();
        }

        @Override
        protected void save() {
            // Counts non-removed rows per annexe code. Example: codes A, B, A plus a status-4 A
            // give A=2 and B=1, so only A is reported.
            Hashtable<String, Integer> compteurs = new Hashtable<String, Integer>();
            for (Row row : model.getData()) {
                // statut 4 : ligne retirée
                if (row.getStatus() == 4) {
                    continue;
                }
                String code = (String) row.getValue("DATA_SOMMAIRE.SOMMAIRE.CodeAnnexe.@V");
                Integer val = compteurs.get(code);
                if (val == null) {
                    compteurs.put(code, new Integer(1));
                } else {
                    compteurs.put(code, new Integer(val.intValue() + 1));
                }
            }
            ArrayList<String> errors = new ArrayList<String>();
            // Labels come from the first champ's enumeration. If no pair key matches a code, null
            // is added for it.
            ArrayList<Pair> values = model.getChamps().get(0).getEnumerationValues();

            for (String code : compteurs.keySet()) {
                if (compteurs.get(code).intValue() > 1) {
                    String libelle = null;
                    for (Pair p : values) {
                        if (p.key.equals(code)) {
                            libelle = p.libelle;
                            break;
                        }
                    }
                    errors.add(libelle);
                }
            }
            // Any duplicate stops the save before the server call and before the reload, so the
            // user's edits stay in the table.
            if (errors.size() > 0) {
                StringBuffer sb = new StringBuffer("<html><p>Chaque ligne de sommaire ne doit apparaitre<br/>qu'une fois. Les lignes suivantes apparaissent<br/>plusieurs fois :</p><ul>");
                for (String s : errors) {
                    sb.append("<li>").append(s).append("</li>");
                }
                sb.append("</ul></html>");
                JOptionPane.showMessageDialog(this, sb.toString(), "Erreur", JOptionPane.ERROR_MESSAGE);
                return;
            }

            Document dom = XmlRowHelper.convertRowsToXml("DATA_SOMMAIRE/SOMMAIRE", model.getChamps(), model.getData());
            int nbLignes = 0;
            try {
                // This runs before the server save. Its declared ConcurrentAccessException or
                // UnauthorizedException skips the save and goes to the catches below.
                updateSommaireGeneration();

                nbLignes = getFacade().setSommaireData(getFlux(), dom, empreinte, getUser());
                // A negative count leaves the row statuses unchanged.
                if (nbLignes >= 0) {
                    // ok on a enregistré !
                    for (int i = model.getData().size() - 1; i >= 0; i--) {
                        Row row = model.getData().get(i);
                        if (row.getStatus() == 4) {
                            model.getData().remove(i);
                        } else {
                            row.setStatus(0);
                        }
                    }
                    model.fireTableDataChanged();
                    getEditorFrame().setSommaireNbLignes(nbLignes);
                }
            } catch (UnauthorizedException uEx) {
                ClientUtils.displayExpectedException(uEx, SwingUtilities.getWindowAncestor(this));
            } catch (ConcurrentAccessException caEx) {
              JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this),
              "Un autre utilisateur a modifié les données sur lesquelles vous travaillez.\n"+
              "Votre travail n'a pas été enregistré.",
              "Accès concurrent", JOptionPane.WARNING_MESSAGE);
            }
            // Reloading replaces the model with server data and a fresh empreinte. This happens
            // after success and after either caught exception.
            loadData();
        }

        @Override
        protected void loadData() {
            try {
                Document dom = getFacade().getSommaireData(getFlux(), getUser());
                if (dom != null) {
                    empreinte = dom.getDocumentElement().getAttribute("empreinte");
                    // The attribute is taken off the root before the rows are converted, so its
                    // value lives only in the field.
                    dom.getDocumentElement().removeAttribute("empreinte");
                    // les lignes obligatoires ne sont pas affichées
                    ArrayList<Row> rows = XmlRowHelper.convertXmlToRows("DATA_SOMMAIRE/SOMMAIRE", "@obligatoire!='O' or not(@obligatoire)", model.getChamps(), dom);
                    model.setData(rows);
                } else {
                    empreinte = null;
                    model.setData(new ArrayList<Row>());
                }
            } catch (ParserConfigurationException ex) {
                // A parser setup failure becomes unchecked. A TotemException is shown in a dialog
                // and leaves the model as it was.
                throw new UnexpectedException(ex);
            } catch (TotemException ex) {
                ClientUtils.displayExpectedException(ex, SwingUtilities.getWindowAncestor(this));
            }
        }

        @Override
        protected void getXmlExample() {
            // construire un arbre avec un peu de tout
            ArrayList<Row> rows = new ArrayList<Row>();
            // Math.random()*5 lies in [0,5), and rounding gives 0 to 5, so the example has 1 to 6
            // rows. For example, 0.93 gives 4.65, which rounds to 5, so 6 rows.
            int limit = Math.round((float) (Math.random() * 5.0)) + 1;
            for (int i = 0; i < limit; i++) {
                Row r = new Row();
                for (ChampDTO champ : model.getChamps()) {
                    // Required champs are always filled. Each other champ is filled when the
                    // random draw is at most 0.5.
                    if (champ.isRequired() || Math.random() <= 0.5) {
                        r.setValue(champ.getCode(), champ.getXmlExample());
                    }
                }
                rows.add(r);
            }
            Document doc = XmlRowHelper.convertRowsToXml("DATA_SOMMAIRE/SOMMAIRE", model.getChamps(), rows);
            JFileChooser fc = new JFileChooser();
            fc.addChoosableFileFilter(new FileFilter() {

                public boolean accept(File f) {
                    return f.isDirectory() || f.getName().toUpperCase().endsWith(".XML");
                }

                public String getDescription() {
                    return "Fichiers XML";
                }
            });
            if (editorFrame.getCurrentDirectory() != null) {
                fc.setCurrentDirectory(editorFrame.getCurrentDirectory());
            }
            if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                File target = fc.getSelectedFile();
                // ".xml" is appended only when the XML filter is selected, not the accept-all
                // filter. For example, "export" becomes "export.xml".
                if (fc.getFileFilter() != fc.getAcceptAllFileFilter()) {
                    if (!target.getName().toUpperCase().endsWith(".XML")) {
                        target = new File(target.getAbsolutePath() + ".xml");
                    }
                }
                // The target is remembered so the next chooser starts there.
                editorFrame.setCurrentDirectory(target);
                try (FileOutputStream fos = new FileOutputStream(target)) {
                    // Saxon's factory is used directly, and the output is written in ISO-8859-1.
                    TransformerFactory tf = new TransformerFactoryImpl();
                    Transformer t = tf.newTransformer();
                    t.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
                    t.transform(new DOMSource(doc), new StreamResult(fos));
                    fos.flush();
                } catch (TransformerException ex) {
                    throw new UnexpectedException(ex);
                } catch (IOException ex) {
                    throw new UnexpectedException(ex);
                }
            }
        }

        @Override
        protected void importFile() throws UnauthorizedException {
            // DlgImport needs its owner as a JDialog or a JFrame. Any window that is not a JDialog
            // is cast to JFrame.
            Object ancestor = SwingUtilities.getWindowAncestor(this);
            DlgImport dlgImport = null;
            if (ancestor instanceof JDialog) {
                dlgImport = new DlgImport((JDialog) ancestor, getFlux(), "Sommaire", "DATA_SOMMAIRE/SOMMAIRE", model, getFacade(), getUser());
            } else {
                dlgImport = new DlgImport((JFrame) ancestor, getFlux(), "Sommaire", "DATA_SOMMAIRE/SOMMAIRE", model, getFacade(), getUser());
            }

            dlgImport.setVisible(true);
        }

        /**
         * Queries the generation data and generation champs, then walks the rows in reverse. It
         * collects the codes of status-4 rows into lstCodeSuppr and logs status-1 rows at debug
         * level.
         */
        private void updateSommaireGeneration() throws ConcurrentAccessException, UnauthorizedException {
            logger.debug("updateSommaireGeneration");
            try {
                getFacade().getSommaireGenerationData(getFlux(), getUser());
                getFacade().getChampsGenerationSommaire(getFlux());
                List<String> lstCodeSuppr = new ArrayList<String>();
                // Parcours des lignes de la table
                for (int i = model.getData().size() - 1; i >= 0; i--) {
                    Row row = model.getData().get(i);
                    if (row.getStatus() == 4) {
                        // On note le code de la ligne retirée
                        lstCodeSuppr.add((String) row.getValue("DATA_SOMMAIRE.SOMMAIRE.CodeAnnexe.@V"));
                        logger.debug((String) row.getValue("DATA_SOMMAIRE.SOMMAIRE.CodeAnnexe.@V") + " retirée.");
                    } else if (row.getStatus() == 1) {
                        logger.debug((String) row.getValue("DATA_SOMMAIRE.SOMMAIRE.CodeAnnexe.@V") + " ajoutée.");
                    }
                 }
              } catch (ServerLogicException ex) {
                // Both exceptions are logged through java.util.logging and swallowed, so save goes
                // on to the server call.
                java.util.logging.Logger.getLogger(PnlEditSommaire.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ParserConfigurationException ex) {
                java.util.logging.Logger.getLogger(PnlEditSommaire.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
