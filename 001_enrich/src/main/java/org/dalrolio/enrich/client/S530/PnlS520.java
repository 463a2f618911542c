/*
 * Swing panel that imports a flux XML file into the flux being edited, in three button-driven
 * steps. Choosing a file puts its absolute path in a read-only field, enables analysis and
 * disables import. Analysis sends that file to the server facade, shows exercice, norme, decision,
 * vote and schema version, keeps the norme, vote and identifier in fields, and unlocks the section
 * options and the import button. Import compares those analysed values with the current FluxModel,
 * asks for confirmation if any differ, then asks the server to import by identifier with one
 * replace flag per section. A successful import clears the panel and asks the parent editor to
 * refresh its line count.
 */
package org.dalrolio.enrich.client.S530;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.client.S510.EditFlux;
import org.dalrolio.enrich.client.common.ClientUtils;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.errors.TotemException;
import org.dalrolio.enrich.server.ServerError;
import org.dalrolio.enrich.server.common.FluxInfoDTO;
import org.dalrolio.enrich.server.common.Pair;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the current flux model, facade, user and parent given at construction; the analysed fields
 * carry results from the analysis step to the import step, and the buttons' enabled states enforce
 * the choose, analyse, import order.
 */
public class PnlS520 extends javax.swing.JPanel {
    
    /**
     * Shared by all instances; records unreadable files and unknown vote codes.
     */
    private static final Logger logger = LoggerFactory.getLogger(PnlS520.class);
    
    /**
     * Current flux: the reference for the exercice, norme, vote and decision checks before import,
     * and the target handed to importFile.
     */
    private FluxModel fm;
    /**
     * Every server exchange in this panel goes through this facade: analyseFlux, getVersionSchema
     * and importFile.
     */
    private ServerFacade facade;
    /**
     * Passed along with analyseFlux and importFile.
     */
    private EnrichUser user;
    
    // valeurs du flux à importer
    private Pair analysedNorme;
    /**
     * Raw vote code from the last successful analysis; it is compared as-is with the current
     * flux's vote, and getTextVote turns it into a label only for display.
     */
    private String analysedVote;
    /**
     * Identifier returned by the analysis; import sends this identifier rather than the file, so
     * it must come from an analysis of the file the user means to import.
     */
    private String analysedId;
    
    // valeurs parentes
    private EditFlux parent;
    
    /** Creates new form PnlS520 */
    public PnlS520(EditFlux parent, FluxModel fm, ServerFacade facade, EnrichUser user) {
        // Only stores references; no server call happens until the user analyses a file.
        this.parent = parent;
        this.fm = fm;
        this.facade = facade;
        this.user = user;
        
        // Builds the widgets with analysis and import disabled, so choosing a file is the first
        // action that can lead anywhere.
        initComponents();
    }
    
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Each group makes Skip and Replace exclusive within one section; rbLignes is added to no
        // group, so it behaves as a lone toggle.
        bgInfosGenes = new javax.swing.ButtonGroup();
        bgSommaire = new javax.swing.ButtonGroup();
        bgAnnexes = new javax.swing.ButtonGroup();
        lblTitle = new javax.swing.JLabel();
        lblStarFile = new javax.swing.JLabel();
        lblFile = new javax.swing.JLabel();
        dfFileName = new javax.swing.JTextField();
        pbChooseFile = new javax.swing.JButton();
        pnlLignes = new javax.swing.JPanel();
        rbLignes = new javax.swing.JRadioButton();
        pbAnalyse = new javax.swing.JButton();
        pnlInfos = new javax.swing.JPanel();
        lblExercice = new javax.swing.JLabel();
        dfExercice = new javax.swing.JLabel();
        lblNorme = new javax.swing.JLabel();
        dfNorme = new javax.swing.JLabel();
        lblDecision = new javax.swing.JLabel();
        dfDecision = new javax.swing.JLabel();
        lblVote = new javax.swing.JLabel();
        dfVote = new javax.swing.JLabel();
        lblSchema = new javax.swing.JLabel();
        dfSchema = new javax.swing.JLabel();
        pnlInfosGenes = new javax.swing.JPanel();
        rbInfosGenesSkip = new javax.swing.JRadioButton();
        rbInfosGenesReplace = new javax.swing.JRadioButton();
        pnlSommaire = new javax.swing.JPanel();
        rbSommaireSkip = new javax.swing.JRadioButton();
        rbSommaireReplace = new javax.swing.JRadioButton();
        pnlAnnexes = new javax.swing.JPanel();
        rbAnnexesSkip = new javax.swing.JRadioButton();
        rbAnnexesReplace = new javax.swing.JRadioButton();
        pbImport = new javax.swing.JButton();

        // Bold 13-point title; if the named font is missing, Swing substitutes a default one.
        lblTitle.setFont(new java.awt.Font("DejaVu Sans", java.awt.Font.BOLD, 13));
        lblTitle.setText("Lignes budgétaires et bloc d'entête");

        lblStarFile.setForeground(java.awt.Color.red);
        lblStarFile.setLabelFor(lblFile);
        lblStarFile.setText("*");

        lblFile.setLabelFor(dfFileName);
        lblFile.setText("Fichier à importer");

        // Read-only, so the path can only come from the file chooser and always matches what the
        // user approved.
        dfFileName.setEditable(false);

        pbChooseFile.setText("...");
        pbChooseFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pbChooseFileActionPerformed(evt);
            }
        });

        pnlLignes.setBorder(javax.swing.BorderFactory.createTitledBorder("Lignes budgétaires et bloc d'entête"));

        // Selected and locked at start; its selection is the lines flag sent to importFile, and
        // once analysis enables it, having no group, a click can turn it off.
        rbLignes.setSelected(true);
        rbLignes.setText("Annule et remplace");
        rbLignes.setEnabled(false);

        javax.swing.GroupLayout pnlLignesLayout = new javax.swing.GroupLayout(pnlLignes);
        pnlLignes.setLayout(pnlLignesLayout);
        pnlLignesLayout.setHorizontalGroup(pnlLignesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlLignesLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(rbLignes)
                .addContainerGap(306, Short.MAX_VALUE))
        );
        pnlLignesLayout.setVerticalGroup(pnlLignesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(rbLignes)
        );

        pbAnalyse.setText("Analyser le flux");
        // Stays disabled until a file has been approved in the chooser.
        pbAnalyse.setEnabled(false);
        pbAnalyse.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pbAnalyseActionPerformed(evt);
            }
        });

        pnlInfos.setBorder(javax.swing.BorderFactory.createTitledBorder("Informations sur le flux"));

        lblExercice.setText("Exercice");
        // Field labels are greyed out until an analysis succeeds.
        lblExercice.setEnabled(false);

        // Value labels use a fixed dark blue so analysed values stand apart from their captions.
        dfExercice.setForeground(new java.awt.Color(30, 37, 157));

        lblNorme.setText("Norme");
        lblNorme.setEnabled(false);

        dfNorme.setForeground(new java.awt.Color(30, 37, 157));

        lblDecision.setText("Décision");
        lblDecision.setEnabled(false);

        dfDecision.setForeground(new java.awt.Color(30, 37, 157));

        lblVote.setText("Vote");
        lblVote.setEnabled(false);

        dfVote.setForeground(new java.awt.Color(30, 37, 157));

        lblSchema.setText("Schéma");
        lblSchema.setEnabled(false);

        dfSchema.setForeground(new java.awt.Color(30, 37, 157));

        javax.swing.GroupLayout pnlInfosLayout = new javax.swing.GroupLayout(pnlInfos);
        pnlInfos.setLayout(pnlInfosLayout);
        pnlInfosLayout.setHorizontalGroup(pnlInfosLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlInfosLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlInfosLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblExercice)
                    .addComponent(lblDecision)
                    .addComponent(lblSchema))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlInfosLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(dfExercice, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(dfDecision)
                    .addComponent(dfSchema))
                .addGap(98, 98, 98)
                .addGroup(pnlInfosLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblVote)
                    .addComponent(lblNorme))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlInfosLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(dfNorme)
                    .addComponent(dfVote))
                .addContainerGap(197, Short.MAX_VALUE))
        );
        pnlInfosLayout.setVerticalGroup(pnlInfosLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlInfosLayout.createSequentialGroup()
                .addGroup(pnlInfosLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblExercice)
                    .addComponent(dfExercice, javax.swing.GroupLayout.PREFERRED_SIZE, 8, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblNorme)
                    .addComponent(dfNorme))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlInfosLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblDecision)
                    .addComponent(dfDecision)
                    .addComponent(lblVote)
                    .addComponent(dfVote))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlInfosLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblSchema)
                    .addComponent(dfSchema))
                .addContainerGap(5, Short.MAX_VALUE))
        );

        // Gives dfExercice and dfNorme the same height so the first row stays aligned even while
        // the labels are empty.
        pnlInfosLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {dfExercice, dfNorme});

        pnlInfosGenes.setBorder(javax.swing.BorderFactory.createTitledBorder("Informations Générales"));

        bgInfosGenes.add(rbInfosGenesSkip);
        rbInfosGenesSkip.setText("Ne pas récupérer les informations");
        rbInfosGenesSkip.setEnabled(false);

        bgInfosGenes.add(rbInfosGenesReplace);
        // General information starts on Replace, while the summary and annex groups start on Skip.
        rbInfosGenesReplace.setSelected(true);
        rbInfosGenesReplace.setText("Annule et remplace");
        rbInfosGenesReplace.setEnabled(false);

        javax.swing.GroupLayout pnlInfosGenesLayout = new javax.swing.GroupLayout(pnlInfosGenes);
        pnlInfosGenes.setLayout(pnlInfosGenesLayout);
        pnlInfosGenesLayout.setHorizontalGroup(pnlInfosGenesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlInfosGenesLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(rbInfosGenesSkip)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rbInfosGenesReplace)
                .addContainerGap(59, Short.MAX_VALUE))
        );
        pnlInfosGenesLayout.setVerticalGroup(pnlInfosGenesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlInfosGenesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(rbInfosGenesSkip)
                .addComponent(rbInfosGenesReplace))
        );

        pnlSommaire.setBorder(javax.swing.BorderFactory.createTitledBorder("Sommaire"));

        bgSommaire.add(rbSommaireSkip);
        // Summary defaults to Skip, so its replace flag is false unless the user changes it after
        // analysis.
        rbSommaireSkip.setSelected(true);
        rbSommaireSkip.setText("Ne pas récupérer les informations");
        rbSommaireSkip.setEnabled(false);

        bgSommaire.add(rbSommaireReplace);
        rbSommaireReplace.setText("Annule et remplace");
        rbSommaireReplace.setEnabled(false);

        javax.swing.GroupLayout pnlSommaireLayout = new javax.swing.GroupLayout(pnlSommaire);
        pnlSommaire.setLayout(pnlSommaireLayout);
        pnlSommaireLayout.setHorizontalGroup(pnlSommaireLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlSommaireLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(rbSommaireSkip)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rbSommaireReplace)
                .addContainerGap(59, Short.MAX_VALUE))
        );
        pnlSommaireLayout.setVerticalGroup(pnlSommaireLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlSommaireLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(rbSommaireSkip)
                .addComponent(rbSommaireReplace))
        );

        // One choice covers every annex at once; Skip is the default.
        pnlAnnexes.setBorder(javax.swing.BorderFactory.createTitledBorder("TOUTES les annexes"));

        bgAnnexes.add(rbAnnexesSkip);
        rbAnnexesSkip.setSelected(true);
        rbAnnexesSkip.setText("Ne pas récupérer les informations");
        rbAnnexesSkip.setEnabled(false);

        bgAnnexes.add(rbAnnexesReplace);
        rbAnnexesReplace.setText("Annule et remplace");
        rbAnnexesReplace.setEnabled(false);

        javax.swing.GroupLayout pnlAnnexesLayout = new javax.swing.GroupLayout(pnlAnnexes);
        pnlAnnexes.setLayout(pnlAnnexesLayout);
        pnlAnnexesLayout.setHorizontalGroup(pnlAnnexesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlAnnexesLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(rbAnnexesSkip)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rbAnnexesReplace)
                .addContainerGap(59, Short.MAX_VALUE))
        );
        pnlAnnexesLayout.setVerticalGroup(pnlAnnexesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlAnnexesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(rbAnnexesSkip)
                .addComponent(rbAnnexesReplace))
        );

        pbImport.setText("Importer");
        // Enabled only at the end of a successful analysis and disabled again whenever a new file
        // is chosen or an import starts.
        pbImport.setEnabled(false);
        pbImport.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pbImportActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(pnlInfos, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblTitle)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblStarFile)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblFile)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(dfFileName, javax.swing.GroupLayout.DEFAULT_SIZE, 318, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(pbChooseFile))
                    .addComponent(pbAnalyse, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(pnlLignes, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pnlInfosGenes, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pnlSommaire, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pnlAnnexes, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pbImport, javax.swing.GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblTitle)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblStarFile)
                    .addComponent(lblFile)
                    .addComponent(dfFileName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(pbChooseFile))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pbAnalyse)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlInfos, javax.swing.GroupLayout.PREFERRED_SIZE, 95, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlLignes, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlInfosGenes, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlSommaire, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlAnnexes, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pbImport)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Keeps the path field and the "..." button the same height on their shared row.
        layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {dfFileName, pbChooseFile});

    }// </editor-fold>//GEN-END:initComponents
    
    /**
     * Opens a single-selection chooser; on approval stores the absolute path, enables analysis and
     * disables import so an earlier analysis can't be imported under the new path.
     */
    private void pbChooseFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_pbChooseFileActionPerformed
        JFileChooser fc = new JFileChooser();
        
        FileFilter ff = new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Directories stay visible for navigation; the suffix test is case-sensitive and
                // has no dot, so "data.xml" and "dataxml" pass but "DATA.XML" does not.
                return f.isDirectory() || f.getName().endsWith("xml");
            }
            @Override
            public String getDescription() {
                return "Fichiers XML";
            }
        };
        
        fc.addChoosableFileFilter(ff);
        fc.setFileFilter(ff);
        fc.setMultiSelectionEnabled(false);
        // The "all files" entry stays available, so the XML filter is a default view rather than a
        // restriction.
        fc.setAcceptAllFileFilterUsed(true);
        
        // Cancel or close leaves the path, buttons and analysed values unchanged.
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = fc.getSelectedFile();
            dfFileName.setText(f.getAbsolutePath());
            pbAnalyse.setEnabled(true);
            pbImport.setEnabled(false);
        }
    }//GEN-LAST:event_pbChooseFileActionPerformed
    
    /**
     * Sends the chosen file to the server for analysis, shows the flux details and stores norme,
     * vote and identifier for the import. The import cannot run until this has succeeded on the chosen file.
     */
    private void pbAnalyseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_pbAnalyseActionPerformed
        try {
            // Runs on the Swing event thread, so the panel does not respond until the facade
            // returns or throws.
            FluxInfoDTO infos = facade.analyseFlux(new File(dfFileName.getText()), user);
            
            // Any exception before the enabling block below leaves every option and the import
            // button in its previous state.
            dfExercice.setText(infos.getExercice().toString());
            // The Pair is kept whole: its key is compared with the current flux's norme at import,
            // its libelle is only displayed.
            analysedNorme = infos.getNorme();
            dfNorme.setText(infos.getNorme().libelle);
            dfDecision.setText(infos.getDecision());
            analysedVote = infos.getVote(); // alimentation du vote du flux a importer
            // Display uses the label from getTextVote, while analysedVote above keeps the raw code
            // for comparison.
            dfVote.setText(this.getTextVote(infos.getVote()));
            dfSchema.setText(infos.getVersionSchema());
            
            // Set last among the analysed values; import sends this identifier, not the path shown
            // in dfFileName.
            analysedId = infos.getIdentifiant();
            
            // Unlocked only after every value above was set, which is why import can rely on
            // analysedNorme and analysedVote being non-null.
            rbLignes.setEnabled(true);
            rbInfosGenesReplace.setEnabled(true);
            rbInfosGenesSkip.setEnabled(true);
            rbSommaireReplace.setEnabled(true);
            rbSommaireSkip.setEnabled(true);
            rbAnnexesReplace.setEnabled(true);
            rbAnnexesSkip.setEnabled(true);
            pbImport.setEnabled(true);

            lblExercice.setEnabled(true);
            lblDecision.setEnabled(true);
            lblNorme.setEnabled(true);
            lblSchema.setEnabled(true);
            lblVote.setEnabled(true);
        } catch (final IOException ioEx) {
            // Read failures are logged with their cause and reported in a generic dialog; fields
            // keep whatever the previous analysis left.
            logger.error("Impossible de lire le fichier", ioEx);
            JOptionPane.showMessageDialog(this, "Impossible de lire le fichier", "Erreur", JOptionPane.ERROR_MESSAGE);
        } catch (final TotemException ex) {
            // Expected server-side errors are shown through the shared client helper rather than a
            // local dialog.
            ClientUtils.displayExpectedException(ex, this);
        }
    }//GEN-LAST:event_pbAnalyseActionPerformed
    
    /**
     * Gathers every mismatch between the analysed flux and the current one into one HTML message,
     * lets the user confirm or abort, then imports and on success resets the panel.
     */
    private void pbImportActionPerformed(ActionEvent evt) {//GEN-FIRST:event_pbImportActionPerformed
        // Each mismatch appends one sentence ending in a <br/> tag, so an empty buffer means all
        // checks passed.
        StringBuffer error = new StringBuffer();
        
        // Compared as text: the current exercice's toString against the label filled from the
        // analysed exercice's toString.
        if (!fm.getExercice().toString().equals(dfExercice.getText())) {
            error.append("L'exercice du flux à importer est différent de celui du flux en cours (").append(fm.getExercice()).append(")<br/>");
        }
        // Only the Pair's key takes part; the libelle shown on screen does not affect the check.
        if (!fm.getNorme().equals(analysedNorme.key)) {
            error.append("La norme du flux à importer est différente de celle du flux en cours (").append(fm.getNorme()).append(")<br/>");
        }
        // Fetched on every import click, from the current flux's exercice and norme, never cached.
        String thisVersion = facade.getVersionSchema(fm.getExercice(), fm.getNorme());
        // The warning is added when compareVersions ranks the current flux's version above the
        // analysed schema text. Both values are ";"-separated strings compared segment by segment.
        if (compareVersions(thisVersion, dfSchema.getText()) > 0) {
            // Worked example: current "2;1" and analysed "2" share the first segment, the current
            // has more segments, so compareVersions returns 1 and this warning is added.
            error.append("La version du schéma du flux à importer est antérieure à celle du flux en cours (").append(thisVersion).append(")<br/>");
        }
        if (!analysedVote.equals(fm.getNatVote())) { // test du vote
            // The message shows the current flux's vote as a label, for example "Fonction" for
            // code "2".
            error.append("Le flux à importer n'a pas été voté suivant la même nature que le flux courant (").append(this.getTextVote(fm.getNatVote())).append(")<br/>");
            
        }
        if (!dfDecision.getText().equals(fm.getNatDec())) { // test de decision
            // The decision is compared with the text displayed from the analysis, not with a
            // stored field.
            error.append("La nature de la décision du flux à importer est différente de celle du flux courant (").append(fm.getNatDec()).append(")<br/>");
            
        }
        
        boolean continueImport = false;
        
        // With mismatches the import goes on only on an explicit Yes; No or closing the dialog
        // (CLOSED_OPTION) both abort with nothing sent.
        if (error.length() > 0) {
            // Wrapping in html makes JOptionPane render the collected <br/> tags as line breaks.
            int input = JOptionPane.showConfirmDialog(this,
                    "<html>" + error.toString() + "<br/>Voulez-vous quand même importer ce flux ?</html>",
                    "Attention !", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (input == JOptionPane.YES_OPTION) {
                continueImport = true;
            }
        } else {
            continueImport = true;
        }
        
        if (continueImport) {
            try {
                // Disabled before the call and not re-enabled on the error paths, so after a
                // failed import the user must run the analysis again to import.
                pbImport.setEnabled(false);
                
                // Each boolean is true only when that section's Replace button is selected; the
                // lines flag is rbLignes' own selected state.
                ServerError se = facade.importFile(fm, analysedId,
                        rbLignes.isSelected(),
                        rbInfosGenesReplace.isSelected(),
                        rbSommaireReplace.isSelected(),
                        rbAnnexesReplace.isSelected(),
                        user);
                
                // A null result and an empty ServerError both count as success.
                if (se != null && !se.isEmpty()) {
                    ClientUtils.displayErrors(se, this);
                } else {
                    // réinitialisation de l'onglet
                    dfDecision.setText(null);
                    // Clearing the path, together with disabling analysis below, forces the user
                    // to choose a file again before another import.
                    dfExercice.setText(null);
                    dfFileName.setText(null);
                    dfNorme.setText(null);
                    dfSchema.setText(null);
                    dfVote.setText(null);
                    
                    pbAnalyse.setEnabled(false);
                    
                    lblExercice.setEnabled(false);
                    lblDecision.setEnabled(false);
                    lblNorme.setEnabled(false);
                    lblSchema.setEnabled(false);
                    lblVote.setEnabled(false);
                    
                    // Disabled without changing its selection, so rbLignes keeps whatever state
                    // the user left it in.
                    rbLignes.setEnabled(false);
                    
                    rbInfosGenesReplace.setEnabled(false);
                    // The reset selects Skip in all three groups, while the initial state selected
                    // Replace for general information.
                    rbInfosGenesSkip.setSelected(true);
                    rbInfosGenesSkip.setEnabled(false);
                    rbSommaireReplace.setEnabled(false);
                    rbSommaireSkip.setEnabled(false);
                    rbSommaireSkip.setSelected(true);
                    rbAnnexesReplace.setEnabled(false);
                    rbAnnexesSkip.setSelected(true);
                    rbAnnexesSkip.setEnabled(false);
                    pbImport.setEnabled(false);
                    
                    // mise à jour du nombre de lignes
                    parent.updateNbLignes();
                    
                    // Reached only when the server reported no error, after the parent has been
                    // asked to refresh.
                    JOptionPane.showMessageDialog(this, "Le flux a été correctement importé.");
                }
            } catch (final TotemException ex) {
                // The panel keeps its analysed values and the import button stays disabled.
                ClientUtils.displayExpectedException(ex, this);
            }
        }
    }//GEN-LAST:event_pbImportActionPerformed
    
    /**
     * Splits both strings on ";" and compares segment by segment as text until one differs; if
     * every shared segment is equal, the string with more segments ranks higher. Returns negative,
     * zero or positive like compareTo.
     */
    private int compareVersions(String v1, String v2) {
        // String.split drops trailing empty segments, so "3;1;" yields two segments, the same as
        // "3;1".
        String[] segments1 = v1.split(";");
        String[] segments2 = v2.split(";");
        
        int i = 0;
        int ret = 0;
        while (i < Math.min(segments1.length, segments2.length) && ret == 0) {
            // Text comparison, not numeric: "10" versus "9" gives a negative result because '1'
            // sorts before '9', so "2;10" ranks below "2;9".
            ret = segments1[i].compareTo(segments2[i]);
            i++;
        }
        
        // Tie-break on length only when all shared segments matched, for example "2;1" against "2"
        // returns 1 and "2" against "2;1" returns -1.
        if (ret == 0) {
            if (segments1.length > segments2.length) {
                ret = 1;
            } else if (segments1.length < segments2.length) {
                ret = -1;
            }
        }
        
        return ret;
    }
    
    /**
     * Maps the vote codes "1", "2" and "3" to display labels; any other value, null included since
     * the literal is the receiver of equals, is logged and shown as "Inconnu".
     */
    private String getTextVote(String vote) {
        if ("1".equals(vote)) {
            return "Nature";
        } else if ("2".equals(vote)) {
            return "Fonction";
        } else if ("3".equals(vote)) {
            return "Nature avec références fonctionnelles";
        } else {
            logger.error("vote inconnu: " + vote);
            return "Inconnu";
        }
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup bgAnnexes;
    private javax.swing.ButtonGroup bgInfosGenes;
    private javax.swing.ButtonGroup bgSommaire;
    private javax.swing.JLabel dfDecision;
    private javax.swing.JLabel dfExercice;
    private javax.swing.JTextField dfFileName;
    private javax.swing.JLabel dfNorme;
    private javax.swing.JLabel dfSchema;
    private javax.swing.JLabel dfVote;
    private javax.swing.JLabel lblTitle;
    private javax.swing.JLabel lblDecision;
    private javax.swing.JLabel lblExercice;
    private javax.swing.JLabel lblFile;
    private javax.swing.JLabel lblNorme;
    private javax.swing.JLabel lblSchema;
    private javax.swing.JLabel lblStarFile;
    private javax.swing.JLabel lblVote;
    private javax.swing.JButton pbAnalyse;
    private javax.swing.JButton pbChooseFile;
    private javax.swing.JButton pbImport;
    private javax.swing.JPanel pnlAnnexes;
    private javax.swing.JPanel pnlInfos;
    private javax.swing.JPanel pnlInfosGenes;
    private javax.swing.JPanel pnlLignes;
    private javax.swing.JPanel pnlSommaire;
    private javax.swing.JRadioButton rbAnnexesReplace;
    private javax.swing.JRadioButton rbAnnexesSkip;
    private javax.swing.JRadioButton rbInfosGenesReplace;
    private javax.swing.JRadioButton rbInfosGenesSkip;
    private javax.swing.JRadioButton rbLignes;
    private javax.swing.JRadioButton rbSommaireReplace;
    private javax.swing.JRadioButton rbSommaireSkip;
    // End of variables declaration//GEN-END:variables
}
