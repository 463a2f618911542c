/*
 * Swing panel that fills an annex table model with rows taken either from a chosen file (XML, CSV,
 * or a spreadsheet with one or two header rows) or from the same annex of another budget document
 * fetched through the server facade. The Ok handler dispatches on the selected radio buttons to
 * one loader, and each loader turns its source into PnlTable.Row objects. CSV and spreadsheet rows
 * are first rebuilt into an XML document and checked by the server, and an XML file is checked by
 * the server before it is parsed. Rows then go into the shared model, which is cleared first when
 * "Annule et remplace" is chosen. The target is described either by an annex object or by an
 * explicit title and xpath, and an explicit xpath takes priority over the annex's. The hosting
 * dialog must be supplied through setParent, because cancelling and a successful import both hide
 * it.
 */
package org.dalrolio.enrich.client.S550;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.dom.DocumentBuilderFactoryImpl;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.auth.UnauthorizedException;
import org.dalrolio.enrich.client.S530.PnlTable;
import org.dalrolio.enrich.client.S530.XmlRowHelper;
import org.dalrolio.enrich.client.common.ClientUtils;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.errors.TotemException;
import org.dalrolio.enrich.server.ServerError;
import org.dalrolio.enrich.server.common.AnnexeDTO;
import org.dalrolio.enrich.server.common.ChampDTO;
import org.dalrolio.enrich.server.common.InvalidLengthException;
import org.dalrolio.enrich.server.common.MissingValueException;
import org.dalrolio.enrich.server.common.NumberOutOfRangeException;
import org.dalrolio.enrich.server.common.UnauthorizedValueException;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Ouffff tout est dans le nom
 * 
 */
@SuppressWarnings("unchecked")
public class PnlImport extends javax.swing.JPanel {

	private static final Logger logger = LoggerFactory.getLogger(PnlImport.class);
	/**
	 * The flux being edited: it is left out of the source-document list and is passed to the
	 * server when validating.
	 */
	private FluxModel fm;
	/**
	 * Set only by the first constructor; when it is null, the title and xpath fields describe the
	 * target instead.
	 */
	private AnnexeDTO annexe;
	/**
	 * Table model shared with the calling table; every loader appends to it and fires the insert
	 * event itself.
	 */
	private PnlTable.AnnexeTableModel model;
	/**
	 * Dialog hosting this panel; it stays null until setParent is called.
	 */
	private JDialog parent;
	private ServerFacade facade;
	private EnrichUser user;
	private String title;
	/**
	 * Set only by the second constructor; wherever both could apply, a non-null xpath is used
	 * instead of annexe.getXpath().
	 */
	private String xpath;
	public static final int MAX_MSG_DISPLAY = 6;
	private static final String CODE_CHAMP_DTO = "@Code";
	private static final String VALEUR_CHAMP_DTO = "@V";

	/** Creates new form PnlImport */
    public PnlImport(FluxModel fm, AnnexeDTO annexe,  PnlTable.AnnexeTableModel model, ServerFacade facade, EnrichUser user) {
        // The fields must be assigned before initComponents, which reads title and annexe to fill
        // the second title label; here title stays null, so the annex label is shown.
        this.fm = fm;
        this.annexe = annexe;
        this.model = model;
        this.facade = facade;
        this.user = user;
        initComponents();
        // Drops the placeholder items that the generated code puts in the combo box.
        cbxDocument.removeAllItems();

		// Lists every other flux of the user's repository as a possible source; the current flux
		// is skipped by equals.
		try {
			for (FluxModel fx : facade.getRepository(user).getFlux()) {
				if (!fm.equals(fx)) {
					cbxDocument.addItem(fx);
				}
			}
			// With no other document to copy from, the "existing document" option is disabled and
			// only file import remains.
			if (cbxDocument.getItemCount() == 0) {
				rbExists.setEnabled(false);
			}
		} catch (UnauthorizedException uEx) {
			// Unlike the other constructor, an authorization failure is shown to the user here
			// rather than thrown, and leaves the existing-document option disabled.
			rbExists.setEnabled(false);
			ClientUtils.displayExpectedException(uEx, null);
		}

        // Starts in file mode, matching rbFile being preselected in initComponents.
        enableFirst(true);
        	
    }

	/**
	 * Variant for targets without an annex object, identified by a title and an xpath;
	 * loadDataFromAnnexe accepts only two xpath values in this mode. An UnauthorizedException from
	 * the repository lookup propagates to the caller.
	 */
	public PnlImport(FluxModel fm, String title, String xpath, PnlTable.AnnexeTableModel model, ServerFacade facade, EnrichUser user) throws UnauthorizedException {
		this.fm = fm;
        this.title = title;
        this.xpath = xpath;
        this.model = model;
        this.facade = facade;
        this.user = user;
        initComponents();
        cbxDocument.removeAllItems();
        // Same source-document filling as in the first constructor, without the error handling.
        for (FluxModel fx : facade.getRepository(user).getFlux()) {
        	if (!fm.equals(fx)) {
		        cbxDocument.addItem(fx);
        	}
        }
        if (cbxDocument.getItemCount() == 0) {
        	rbExists.setEnabled(false);
        }

        enableFirst(true);        
	}

    /**
     * Must be called before the user can click Annuler or Ok, since both hide this dialog
     * directly.
     */
    public void setParent(JDialog parent) {
        this.parent = parent;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Generated form code: builds the title, the source choice, the file panel with its type
        // choice, the document combo box, the append/replace choice and the buttons, then lays
        // them out with GroupLayout.
        buttonGroup = new javax.swing.ButtonGroup();
        jLabel1 = new javax.swing.JLabel();
        bgFileType = new javax.swing.ButtonGroup();
        bgMethod = new javax.swing.ButtonGroup();
        lblTitre1 = new javax.swing.JLabel();
        lblTitre2 = new javax.swing.JLabel();
        rbFile = new javax.swing.JRadioButton();
        rbExists = new javax.swing.JRadioButton();
        pnlFile = new javax.swing.JPanel();
        lblStarFile = new javax.swing.JLabel();
        lblFile = new javax.swing.JLabel();
        dfFileName = new javax.swing.JTextField();
        pbSelectFile = new javax.swing.JButton();
        rbXml = new javax.swing.JRadioButton();
        lblFileType = new javax.swing.JLabel();
        rbCsv = new javax.swing.JRadioButton();
        rbExcel = new javax.swing.JRadioButton();
        jLabel2 = new javax.swing.JLabel();
        rbExcelNonAmeliore = new javax.swing.JRadioButton();
        pnlExisting = new javax.swing.JPanel();
        lblDocument = new javax.swing.JLabel();
        lblStarDoc = new javax.swing.JLabel();
        cbxDocument = new javax.swing.JComboBox();
        pbAnnuler = new javax.swing.JButton();
        pbOk = new javax.swing.JButton();
        pnlMethod = new javax.swing.JPanel();
        lblMethod = new javax.swing.JLabel();
        rbReplace = new javax.swing.JRadioButton();
        rbAppend = new javax.swing.JRadioButton();

        jLabel1.setText("jLabel1");

        lblTitre1.setFont(new java.awt.Font("DejaVu Sans", java.awt.Font.BOLD, 13)); // NOI18N
        lblTitre1.setText("Importer des données : ");

        lblTitre2.setFont(new java.awt.Font("DejaVu Sans", java.awt.Font.BOLD, 13)); // NOI18N
        // Relies on the constructor having set title or annexe beforehand; with title null, this
        // reads the label from annexe.
        lblTitre2.setText(title != null ? title : annexe.getLibelle());

        // buttonGroup makes "file" and "existing document" mutually exclusive; their handlers
        // switch which panel is enabled.
        buttonGroup.add(rbFile);
        rbFile.setSelected(true);
        rbFile.setText("A partir d'un fichier");
        rbFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rbFileActionPerformed(evt);
            }
        });

        buttonGroup.add(rbExists);
        rbExists.setText("A partir d'un document budgétaire existant");
        rbExists.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rbExistsActionPerformed(evt);
            }
        });

        pnlFile.setBorder(javax.swing.BorderFactory.createTitledBorder("A partir d'un fichier"));

        lblStarFile.setForeground(java.awt.Color.red);
        lblStarFile.setLabelFor(lblFile);
        lblStarFile.setText("*");

        lblFile.setLabelFor(dfFileName);
        lblFile.setText("Fichier");

        dfFileName.setEditable(false);

        pbSelectFile.setText("...");
        pbSelectFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pbSelectFileActionPerformed(evt);
            }
        });

        // bgFileType holds four exclusive types; the selection picks both the chooser filter and
        // the loader in pbOkActionPerformed, and the two-header spreadsheet is the default.
        bgFileType.add(rbXml);
        rbXml.setText("XML");

        lblFileType.setLabelFor(rbXml);
        lblFileType.setText("Type de fichier");

        bgFileType.add(rbCsv);
        rbCsv.setText("CSV");

        bgFileType.add(rbExcel);
        rbExcel.setSelected(true);
        rbExcel.setText("Tableur (2 lignes d'entête)");

        jLabel2.setForeground(new java.awt.Color(255, 0, 0));
        jLabel2.setText("<html></html>");
        jLabel2.setFocusable(false);
        jLabel2.setVerticalTextPosition(javax.swing.SwingConstants.TOP);

        // Selecting this makes loadExcelData run in its one-header, by-position mode.
        bgFileType.add(rbExcelNonAmeliore);
        rbExcelNonAmeliore.setActionCommand("Tableur (2 lignes d'entête)");
        rbExcelNonAmeliore.setLabel("Tableur (1 ligne d'entête)");
        rbExcelNonAmeliore.setName("Tableur (1 ligne d'entête)");
        rbExcelNonAmeliore.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rbExcelNonAmelioreActionPerformed(evt);
            }
        });

        GroupLayout pnlFileLayout = new GroupLayout(pnlFile);
        pnlFile.setLayout(pnlFileLayout);
        pnlFileLayout.setHorizontalGroup(
            pnlFileLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlFileLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlFileLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(pnlFileLayout.createSequentialGroup()
                        .addComponent(lblStarFile)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblFile)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(dfFileName)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(pbSelectFile))
                    .addGroup(pnlFileLayout.createSequentialGroup()
                        .addGroup(pnlFileLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(pnlFileLayout.createSequentialGroup()
                                .addComponent(lblFileType)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(rbXml)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(rbCsv)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(rbExcel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(rbExcelNonAmeliore))
                            .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        pnlFileLayout.setVerticalGroup(
            pnlFileLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlFileLayout.createSequentialGroup()
                .addGroup(pnlFileLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblStarFile)
                    .addComponent(lblFile)
                    .addComponent(dfFileName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(pbSelectFile))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlFileLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblFileType)
                    .addComponent(rbXml)
                    .addComponent(rbCsv)
                    .addComponent(rbExcel)
                    .addComponent(rbExcelNonAmeliore))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel2))
        );

        // Forces the file name field and the browse button to the same height.
        pnlFileLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {dfFileName, pbSelectFile});

        pnlExisting.setBorder(javax.swing.BorderFactory.createTitledBorder("A partir d'un document budgétaire existant"));

        lblDocument.setLabelFor(cbxDocument);
        lblDocument.setText("Document");

        lblStarDoc.setForeground(java.awt.Color.red);
        lblStarDoc.setLabelFor(lblDocument);
        lblStarDoc.setText("*");

        // Placeholder entries, removed by the constructors and replaced with FluxModel objects.
        cbxDocument.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        GroupLayout pnlExistingLayout = new GroupLayout(pnlExisting);
        pnlExisting.setLayout(pnlExistingLayout);
        pnlExistingLayout.setHorizontalGroup(
            pnlExistingLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlExistingLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlExistingLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cbxDocument, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(pnlExistingLayout.createSequentialGroup()
                        .addComponent(lblStarDoc)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblDocument)))
                .addContainerGap())
        );
        pnlExistingLayout.setVerticalGroup(
            pnlExistingLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlExistingLayout.createSequentialGroup()
                .addGroup(pnlExistingLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblStarDoc)
                    .addComponent(lblDocument))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbxDocument, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pbAnnuler.setText("Annuler");
        pbAnnuler.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pbAnnulerActionPerformed(evt);
            }
        });

        pbOk.setText("Ok");
        pbOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pbOkActionPerformed(evt);
            }
        });

        lblMethod.setLabelFor(rbReplace);
        lblMethod.setText("Méthode d'import");

        // bgMethod decides whether a loader clears the model before adding rows; append is the
        // default.
        bgMethod.add(rbReplace);
        rbReplace.setText("Annule et remplace");

        bgMethod.add(rbAppend);
        rbAppend.setSelected(true);
        rbAppend.setText("Ajoute");

        GroupLayout pnlMethodLayout = new GroupLayout(pnlMethod);
        pnlMethod.setLayout(pnlMethodLayout);
        pnlMethodLayout.setHorizontalGroup(
            pnlMethodLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlMethodLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblMethod)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rbAppend)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rbReplace)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        pnlMethodLayout.setVerticalGroup(
            pnlMethodLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlMethodLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlMethodLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblMethod)
                    .addComponent(rbAppend)
                    .addComponent(rbReplace))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Stacks the title, source choice, file panel, document panel, method panel and buttons
        // vertically, with the two buttons aligned to the right.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(pnlMethod, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pnlExisting, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pnlFile, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(pbAnnuler)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(pbOk))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                .addComponent(lblTitre1)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(lblTitre2))
                            .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                .addComponent(rbFile)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(rbExists)))
                        .addGap(0, 297, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblTitre1)
                    .addComponent(lblTitre2))
                .addGap(11, 11, 11)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(rbFile)
                    .addComponent(rbExists))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlExisting, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlMethod, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(pbOk, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pbAnnuler, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Each source radio button flips the two panels through enableFirst.
     */
    private void rbFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rbFileActionPerformed
        enableFirst(true);
       
    }//GEN-LAST:event_rbFileActionPerformed

    /**
     * Switching to an existing document disables the file controls but keeps the typed path and
     * the chosen type.
     */
    private void rbExistsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rbExistsActionPerformed
        enableFirst(false);
    }//GEN-LAST:event_rbExistsActionPerformed

    /**
     * Hides the dialog without touching the model.
     */
    private void pbAnnulerActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_pbAnnulerActionPerformed
        parent.setVisible(false);
    }//GEN-LAST:event_pbAnnulerActionPerformed

    private void pbSelectFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_pbSelectFileActionPerformed
        // Lets the user browse for the file; only the path text is stored here, and the file is
        // opened when Ok is pressed.
        JFileChooser fc = new JFileChooser();
            if (rbXml.isSelected()) {
                fc.addChoosableFileFilter(new FileNameExtensionFilter("Fichiers XML", "xml"));
            } else if (rbCsv.isSelected()) {
                fc.addChoosableFileFilter(new FileNameExtensionFilter("Fichiers CSV", "csv"));
            } else {
                // Both spreadsheet choices share this filter, which matches the three extensions
                // loadExcelData accepts.
                fc.addChoosableFileFilter(new FileNameExtensionFilter("Fichiers Tableur (2 lignes d'entête)", "xls", "xlsx", "xlsm"));
            }

            fc.setMultiSelectionEnabled(false);

            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                File f = fc.getSelectedFile();

                // The path field is not editable, so the chooser is the only way to fill it;
                // cancelling the chooser leaves the previous path in place.
                dfFileName.setText(f.getAbsolutePath());
            }
    }//GEN-LAST:event_pbSelectFileActionPerformed

    /**
     * La fonction qui fait tout !
     * @param evt 
     */
    private void pbOkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_pbOkActionPerformed

        
        // Each branch overwrites ret with its loader's result. The loaders show their own error
        // messages, so on failure nothing more happens and the dialog stays open for another try.
        boolean ret = true;

        if (rbFile.isSelected()) {
            // c'est un fichier que nous voulons charger
            File f = new File(dfFileName.getText());
            if (rbXml.isSelected()) {
                ret = loadXmlData(f);
            } else if (rbCsv.isSelected()){
                ret = loadCsvData(f);
            } else {
            	// Both spreadsheet choices land in this branch; the flag picks one-header mode
            	// when the "1 ligne d'entête" button is selected.
            	ret = loadExcelData(f, rbExcelNonAmeliore.isSelected());
            }
        } else {
            // nous en sommes au document budgétaire
            ret = loadDataFromAnnexe();
        }

        // msg de fin;
        if (ret) {
        	 // Success is reported and the dialog hidden only when the loader returned true.
        	 JOptionPane.showMessageDialog(this, "Import terminé avec succés.", "Import de données d'annexe", JOptionPane.INFORMATION_MESSAGE);
            parent.setVisible(false);
        }
    }//GEN-LAST:event_pbOkActionPerformed

    /**
     * Empty handler; the one-header choice is read only when Ok is pressed.
     */
    private void rbExcelNonAmelioreActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rbExcelNonAmelioreActionPerformed

    }//GEN-LAST:event_rbExcelNonAmelioreActionPerformed

    /**
     * La lecture d'un fichier CSV
     * @param f
     * Le chemin d'accès au fichier
     * @return 
     * Vrai / Faux indiquant la réussite de l'opération 
     */
    protected boolean loadCsvData(File f){

            // The whole file is read and every field error gathered into one message before any
            // row reaches the model, so on any local or server-side error the model is left as it
            // was.
            boolean ret = true;
            ArrayList<PnlTable.Row> data = new ArrayList<PnlTable.Row>();
            // The reader decodes with the platform default charset, and try-with-resources closes
            // the file on every path.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {

                // pour simplifier la tâche, je jette la première ligne
                String line = br.readLine();
                // rowCount counts physical lines, including the skipped header and blank lines, so
                // messages cite line numbers as they appear in the file.
                int rowCount = 0;
                StringBuffer errors = new StringBuffer();

                while (line != null) {
                    rowCount++;

                    // The first line is the header and is never parsed.
                    if (rowCount == 1) {
                        line = br.readLine();
                        continue;
                    }

                    // Lines that are blank, or made only of semicolons such as ";;;;", hold no
                    // data and are skipped.
                    if ((line.trim().length() == 0) || line.matches("^;+$")) {
                        // vide !
                        line = br.readLine();
                        continue;
                    }

                    // on splite sur ;
                    String[] tokens = line.split(";");

                    PnlTable.Row row = new PnlTable.Row();

                    int count = 0;
                    // Columns map to fields by position: the n-th token goes to the n-th champ of
                    // the model.
                    for (ChampDTO champ : model.getChamps()) {

                        if (count >= tokens.length) {
                            break;
                        }

                        String s = tokens[count];
                        try {
                            // getDataFromCsv converts and checks the text. Each failure type
                            // becomes a French message with the line number and field label, and
                            // parsing continues so that all errors are reported together.
                            row.setValue(champ.getCode(), champ.getDataFromCsv(s));
                        } catch (MissingValueException mvEx) {
                            errors.append("Ligne ").append(rowCount).append(": Le champ \"").append(champ.getLibelle()).append("\" est obligatoire, et aucune valeur n'a été trouvée\n");
                        } catch (UnauthorizedValueException uvEx) {
                            errors.append("Ligne ").append(rowCount).append(": Le champ \"").append(champ.getLibelle()).append("\" a une valeur interdite : \"").append(uvEx.getMessage()).append("\"\n");
                        } catch (InvalidLengthException ilEx) {
                            errors.append("Ligne ").append(rowCount).append(": Le champ \"").append(champ.getLibelle()).append("\"").append(ilEx.getMessage()).append("\n");
                        } catch (NumberFormatException nfEx) {
                            errors.append("Ligne ").append(rowCount).append(": Le champ \"").append(champ.getLibelle()).append("\" n'a pas le bon format ; un ").append(champ.getDatatype()).append(" est attendu ; trouvé : ").append(s).append("\n");
                        } catch (ParseException ex) {
                            errors.append("Ligne ").append(rowCount).append(": Le champ \"").append(champ.getLibelle()).append("\" n'a pas le bon format ; un ").append(champ.getDatatype()).append(" est attendu ; trouvé : ").append(s).append("\n");
                        } catch (NumberOutOfRangeException ex) {
                            errors.append("Ligne ").append(rowCount).append(": Le champ \"").append(champ.getLibelle()).append("\" est hors plage ; ").append(ex.getMessage()).append("\n");
                        }

                        count++;
                    }

                    // Every parsed row gets status 1 before it joins the list, as in the other
                    // loaders.
                    row.setStatus(1);
                    data.add(row);

                    line = br.readLine();
                }

                // Any local format error stops here; server validation runs only on rows that
                // parsed cleanly.
                if (errors.length() > 0) {
                    JOptionPane.showMessageDialog(this, errors.toString(), "Format de fichier CSV incorrect", JOptionPane.ERROR_MESSAGE);
                    ret = false;
                } else {

                    // The rows are turned back into XML and checked by the server before anything
                    // is added.
                    ServerError error = validateAnnexeData(data);

                    if (error.isEmpty()) {
                        // tout s'est bien passé ; je peux charger en mémoire

                        // je vérifie si je vide la table
                        if (rbReplace.isSelected()) {
                            model.removeAll();
                        }

                        // j'ajoute les lignes
                        for (PnlTable.Row row : data) {
                            model.addRow(row);
                            row.setModel(model);
                        }
                        // Reports the appended range. With 3 existing rows and 2 added, the count
                        // is 5 and rows 3 to 4 are reported; after a replace, the count is 2 and
                        // rows 0 to 1 are reported.
                        model.fireTableRowsInserted(model.getRowCount() - data.size(), model.getRowCount() - 1);

                    } else {

                        // la propale de tableau d'erreur ...
                        ClientUtils.displayErrors(error, this);
                        ret = false;
                    }

                }

            } catch (Throwable t) {
            	// Any other failure, including I/O errors and runtime errors, is logged and shown
            	// as an unreadable file.
            	logger.error(t.getMessage(), t);
                JOptionPane.showMessageDialog(this, "Impossible de lire ce fichier", "Erreur", JOptionPane.ERROR_MESSAGE);
                ret = false;
            }

            return ret;
    }

    /**
     * Reads the first sheet of an .xls, .xlsx or .xlsm workbook. With oldVersion, the first row is
     * a header and columns map to fields by position. Otherwise row 0 holds column names matched
     * to field codes, row 1 is a second header that is skipped, and data starts at row 2. As with
     * CSV, all errors are collected, and the model changes only when there are none and the server
     * accepts the rows.
     */
    protected boolean loadExcelData(File f, boolean oldVersion) {

        boolean ret = true;
        ArrayList<PnlTable.Row> data = new ArrayList<PnlTable.Row>();
        FileInputStream fis = null;

        try {
        	Workbook workbook;
            fis = new FileInputStream(f);
            // The format is chosen by extension alone, case-sensitively: "data.XLS" matches
            // neither suffix and is refused.
            if (f.getName().endsWith(".xls")) {
                
        		// HSSFWorkbook reads the binary .xls format; XSSFWorkbook reads the XML-based
        		// .xlsx and .xlsm formats.
        		workbook = new HSSFWorkbook(fis);
            } else if (f.getName().endsWith(".xlsx") || f.getName().endsWith(".xlsm")) {
        		workbook = new XSSFWorkbook(fis);
            } else {
                JOptionPane.showMessageDialog(this, "Ce type de fichier n'est pas supporté. Seuls les fichiers " +
                        "xls, xlsx et xlsm sont supportés.", "Erreur", JOptionPane.ERROR_MESSAGE);
                // The finally block still closes the stream on this early return.
                return false;
            }

            // Only the first sheet is read; any further sheets are ignored.
            Sheet sheet = workbook.getSheetAt(0);

            StringBuilder errors = new StringBuilder();
            // header is used only in one-header mode, to drop whichever row the iterator yields
            // first.
            boolean header = true;
            ArrayList<String> cellNames = new ArrayList<String>();
            // The row iterator skips rows that were never created, so getRowNum() may jump.
            // Messages add 1 to turn the 0-based index into the row number the spreadsheet shows,
            // e.g. index 4 becomes "Ligne 5".
            for (Row row : sheet) {

                // ancien format : seule la première ligne d'entête est sautée
                if (header && oldVersion) {
                    header = false;
                    continue;
                }
                // nouveau format : la seconde ligne d'entête est sautée
                if (row.getRowNum() == 1 && !oldVersion) {
                    continue;
                }
                if (row.getRowNum() > sheet.getLastRowNum()) {
                    break;
                }

                PnlTable.Row rowAnx = new PnlTable.Row();
                
                if (oldVersion) {

                    int count = 0;
                    // secondRowEmpty can only become true on row index 1: a missing mandatory
                    // value there sets it and nothing later in that row resets it, so the row is
                    // dropped without an error. On other rows, a missing value is reported.
                    boolean secondRowEmpty = false;
                    // charger les colonnes;
                    for (ChampDTO champ : model.getChamps()) {

                        // Column n goes to the n-th field; POI's getCell returns null for a cell
                        // that was never created, and that null is passed on as is.
                        Cell currentCell = row.getCell(count);
                        try {
                            rowAnx.setValue(champ.getCode(), champ.getDataFromExcelCell(currentCell));
                        } catch (MissingValueException mvEx) {
                            if (row.getRowNum() != 1) {
                                errors.append("Ligne ").append(row.getRowNum() + 1).append(": Le champ \"").append(champ.getLibelle()).append("\" est obligatoire, et aucune valeur n'a été trouvée\n");
                                secondRowEmpty = false;
                            } else {
                                secondRowEmpty = true;
                            }
                        } catch (UnauthorizedValueException uvEx) {
                            errors.append("Ligne ").append(row.getRowNum() + 1).append(": Le champ \"").append(champ.getLibelle()).append("\" a une valeur interdite : \"").append(uvEx.getMessage()).append("\"\n");
                        } catch (InvalidLengthException ilEx) {
                            errors.append("Ligne ").append(row.getRowNum() + 1).append(": Le champ \"").append(champ.getLibelle()).append("\"").append(ilEx.getMessage()).append("\n");
                        } catch (NumberFormatException nfEx) {
                            errors.append("Ligne ").append(row.getRowNum() + 1).append(": Le champ \"").append(champ.getLibelle()).append("\" n'a pas le bon format ; un ").append(champ.getDatatype()).append(" est attendu ; trouvé : ").append(currentCell.toString()).append("\n");
                        } catch (ParseException ex) {
                            errors.append("Ligne ").append(row.getRowNum() + 1).append(": Le champ \"").append(champ.getLibelle()).append("\" n'a pas le bon format ; un ").append(champ.getDatatype()).append(" est attendu ; trouvé : ").append(currentCell.toString()).append("\n");
                        } catch (NumberOutOfRangeException ex) {
                            errors.append("Ligne ").append(row.getRowNum() + 1).append(": Le champ \"").append(champ.getLibelle()).append("\" est hors plage ; ").append(ex.getMessage()).append("\n");
                        }

                        count++;
                    }

                    // A row flagged above is left out of data, so it is neither validated nor
                    // imported.
                    if(!secondRowEmpty){
							rowAnx.setStatus(1);
							data.add(rowAnx);
					}

                } else {
                    // For each field, the row's cells are scanned until one whose column name
                    // matches; the scan stops at the first successful match.
                    for (ChampDTO champ : model.getChamps()) {
                        Boolean cellFound = false;
                        for (int i = 0; i < row.getLastCellNum() && !cellFound; i++) {

                            Cell currentCell = row.getCell(i);
                            try {
                                // On row 0, nothing is converted and the cell texts are collected
                                // as column names. Because this runs inside the field loop, the
                                // names are appended once per field, and the lookup by index i
                                // reads the first pass, which is in column order.
                                if (row.getRowNum() == 0) {
                                    cellNames.add(currentCell.getStringCellValue());
                                } else if (champ.getCode().substring(champ.getCode().indexOf(".") + 1).toUpperCase().equals(cellNames.get(i).toUpperCase())) {
                                    // A failing conversion leaves cellFound false, so the scan
                                    // goes on to later columns; a field with no matching column is
                                    // simply left unset in the row.
                                    rowAnx.setValue(champ.getCode(), champ.getDataFromExcelCell(currentCell));
                                    cellFound = true;
                                }

                            } catch (MissingValueException mvEx) {
                                errors.append("Ligne ").append(row.getRowNum() + 1).append(": Le champ \"").append(champ.getLibelle()).append("\" est obligatoire, et aucune valeur n'a été trouvée\n");
                            } catch (UnauthorizedValueException uvEx) {
                                errors.append("Ligne ").append(row.getRowNum() + 1).append(": Le champ \"").append(champ.getLibelle()).append("\" a une valeur interdite : \"").append(uvEx.getMessage()).append("\"\n");
                            } catch (InvalidLengthException ilEx) {
                                errors.append("Ligne ").append(row.getRowNum() + 1).append(": Le champ \"").append(champ.getLibelle()).append("\"").append(ilEx.getMessage()).append("\n");
                            } catch (NumberFormatException nfEx) {
                                errors.append("Ligne ").append(row.getRowNum() + 1).append(": Le champ \"").append(champ.getLibelle()).append("\" n'a pas le bon format ; un ").append(champ.getDatatype()).append(" est attendu ; trouvé : ").append(currentCell.toString()).append("\n");
                            } catch (ParseException ex) {
                                errors.append("Ligne ").append(row.getRowNum() + 1).append(": Le champ \"").append(champ.getLibelle()).append("\" n'a pas le bon format ; un ").append(champ.getDatatype()).append(" est attendu ; trouvé : ").append(currentCell.toString()).append("\n");
                            } catch (NumberOutOfRangeException ex){
                                    errors.append("Ligne ").append(row.getRowNum() + 1).append(": Le champ \"").append(champ.getLibelle()).append("\" est hors plage ; ").append(ex.getMessage()).append("\n");
                            }
                        }
                    }

                    // Row 0 only supplied names, so it is not added as data.
                    if (row.getRowNum() != 0) {
                        rowAnx.setStatus(1);
                        data.add(rowAnx);
                    }

                }
            }

            // Local conversion errors are shown together and stop the import before any server
            // call.
            if (errors.length() > 0) {
                JOptionPane.showMessageDialog(this, errors.toString(), "Données du fichier tableur incorrectes", JOptionPane.ERROR_MESSAGE);
                ret = false;
            } else {

                // Validated by the server like the CSV rows; on rejection, the method returns
                // before the model is cleared.
                ServerError error = validateAnnexeData(data);

                if (!error.isEmpty()) {
                    ClientUtils.displayErrors(error, this);
                    return false;
                }

                // je vérifie si je vide la table
                if (rbReplace.isSelected()) {
                    model.removeAll();
                }

                // j'ajoute les lignes
                for (PnlTable.Row row : data) {
                    model.addRow(row);
                    row.setModel(model);
                }
                // Same appended-range notification as in loadCsvData.
                model.fireTableRowsInserted(model.getRowCount() - data.size(), model.getRowCount() - 1);

            }

        } catch (Throwable t) {
        	logger.error(t.getMessage(), t);
            JOptionPane.showMessageDialog(this, "Impossible de lire ce fichier", "Erreur", JOptionPane.ERROR_MESSAGE);
            ret = false;
        } finally {
            // Closes the input stream on every path, including the unsupported-extension return
            // and exceptions.
            IOUtils.closeQuietly(fis);
        }

        return ret;
    }

    /**
     * Builds the annex XML for the rows at the target xpath, writes it to a temporary file and
     * asks the server to validate it. The temporary file is deleted whether validation returns or
     * throws. An empty ServerError means the rows are accepted.
     */
    protected ServerError validateAnnexeData(ArrayList<PnlTable.Row> data) throws IOException {
        Document doc = XmlRowHelper.convertRowsToXml(xpath == null ? annexe.getXpath() : xpath, model.getChamps(), data);
        File tempFile = generateXMLTempFile(doc);
        try {
            return validateAnnexeXmlFile(tempFile);
        } finally {
            FileUtils.deleteQuietly(tempFile);
        }
    }

    /**
     * Serializes the DOM to a new temporary file with an identity Transformer. A
     * TransformerException is only logged and the file is still returned, possibly empty; an
     * IOException from creating the file propagates.
     */
    protected File generateXMLTempFile(Document doc) throws IOException {
        File tempFile = null;
        try {

            tempFile = File.createTempFile("totem-valid-annexe-", ".xml");

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(tempFile);

            transformer.transform(source, result);
        } catch (TransformerException ex) {
            java.util.logging.Logger.getLogger(PnlImport.class.getName()).log(Level.SEVERE, null, ex);
        }

        return tempFile;
    }

    /**
     * Sends the file to the server for validation against flux fm at the target xpath, on behalf
     * of the current user.
     */
    protected ServerError validateAnnexeXmlFile(File f) {
        return facade.isAnnexeValid(fm, xpath == null ? annexe.getXpath() : xpath, f, user);
    }

    /**
     * Unlike the other file loaders, the raw file is validated by the server first and only then
     * parsed locally; rows come from the XML nodes at the target xpath.
     */
    protected boolean loadXmlData(File f) {

        boolean ret = true;

        try {


            ServerError error = validateAnnexeXmlFile(f);

            if (!error.isEmpty()) {
                ClientUtils.displayErrors(error, this);
                return false;
            }


            //Using factory get an instance of document builder
            DocumentBuilderFactory domFactory = DocumentBuilderFactoryImpl.newInstance();
            domFactory.setNamespaceAware(true);
            // pas de résolution d'entités ni de DTD externes
            domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // If the parser found does not recognize one of these features, setFeature throws
            // ParserConfigurationException, which the generic catch reports as an unreadable file.
            domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            DocumentBuilder parser = domFactory.newDocumentBuilder();
            //parse using builder to get DOM representation of the XML file
            Document dom = parser.parse(f);

            ArrayList<PnlTable.Row> rows = null;

            // A non-null xpath field takes priority over the annex's xpath.
            if (xpath != null) {
                rows = XmlRowHelper.convertXmlToRows(xpath, model.getChamps(), dom);
            } else {
                rows = XmlRowHelper.convertXmlToRows(annexe.getXpath(), model.getChamps(), dom);
            }

            // je vérifie si je vide la table
            if (rbReplace.isSelected()) {
                // Clearing happens only after validation and parsing have succeeded.
                model.removeAll();
            }

            // j'ajoute les lignes
            for (PnlTable.Row row : rows) {
                row.setModel(model);
                row.setStatus(1);
                model.addRow(row);
            }
            // Same appended-range notification as the other loaders.
            model.fireTableRowsInserted(model.getRowCount() - rows.size(), model.getRowCount() - 1);

        } catch(SAXException saxEx) {
            // Malformed XML gets its own message; any other failure falls through to the generic
            // one.
            ret = false;
            logger.error(saxEx.getMessage(), saxEx);
            JOptionPane.showMessageDialog(this, "Ce fichier ne contient pas du XML valide", "Erreur", JOptionPane.ERROR_MESSAGE);                
        } catch (Throwable t) {
            ret = false;
        	logger.error(t.getMessage(), t);
            JOptionPane.showMessageDialog(this, "Impossible de lire ce fichier", "Erreur", JOptionPane.ERROR_MESSAGE);
        }

        return ret;

    }

    /**
     * Copies the target's rows from the document chosen in the combo box, fetched from the server.
     * An annex object selects getAnnexeData; without one, the xpath must be one of two known
     * values selecting the summary or general-information fetch, and any other value throws a
     * RuntimeException that is not caught here. These rows are not passed through isAnnexeValid.
     */
    private boolean loadDataFromAnnexe() {

        boolean ret = true;

        try {
            Document dom = null;

            if (annexe != null) {
	        	dom = facade.getAnnexeData((FluxModel) cbxDocument.getSelectedItem(), annexe, user);
            } else if (xpath.equals("DATA_SOMMAIRE/SOMMAIRE")) {
                dom = facade.getSommaireData((FluxModel) cbxDocument.getSelectedItem(), user);
            } else if (xpath.equals("InformationsGenerales/Information")) {
                dom = facade.getInfosGenesData((FluxModel) cbxDocument.getSelectedItem(), user);
            } else {
                throw new RuntimeException("mais de quoi parle-t-on ?");
            }

            // Replace clears the model after the fetch succeeded but before the rows are
            // converted.
            if (rbReplace.isSelected()) {
                model.removeAll();
            }

            // Recorded after the optional clear, so it is the index of the first appended row,
            // which is 0 after a replace.
            int firstPos = model.getRowCount();

            for (PnlTable.Row row : XmlRowHelper.convertXmlToRows(annexe != null ? annexe.getXpath() : xpath, model.getChamps(), dom)) {
                row.setModel(model);
                row.setStatus(1);
                model.addRow(row);
            }

            model.fireTableRowsInserted(firstPos, model.getRowCount() - 1);

        } catch (ParserConfigurationException ex) {
            // Only these two exception types are handled; any other exception propagates to the
            // Swing event handler.
            JOptionPane.showMessageDialog(this, "Ce fichier ne contient pas du XML valide", "Erreur", JOptionPane.ERROR_MESSAGE);
            ret = false;
        } catch (TotemException ex) {
            // The TotemException is shown over the window that contains this panel.
            ClientUtils.displayExpectedException(ex, SwingUtilities.getWindowAncestor(this));
            ret = false;
        }

        return ret;
    }

    /**
     * Enables the file controls when enable is true and the existing-document controls otherwise,
     * so exactly one source is editable. Disabled widgets stay visible and keep their values.
     */
    private void enableFirst(boolean enable) {
        pnlFile.setEnabled(enable);
        lblStarFile.setEnabled(enable);
        lblFile.setEnabled(enable);
        dfFileName.setEnabled(enable);
        pbSelectFile.setEnabled(enable);
        lblFileType.setEnabled(enable);
        rbCsv.setEnabled(enable);
        rbXml.setEnabled(enable);
        rbExcel.setEnabled(enable);
        rbExcelNonAmeliore.setEnabled(enable);        

        pnlExisting.setEnabled(!enable);
        lblStarDoc.setEnabled(!enable);
        lblDocument.setEnabled(!enable);
        cbxDocument.setEnabled(!enable);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup bgFileType;
    /**
     * Generated component fields, all created in initComponents before either constructor uses
     * them.
     */
    private javax.swing.ButtonGroup bgMethod;
    private javax.swing.ButtonGroup buttonGroup;
    private javax.swing.JComboBox cbxDocument;
    private javax.swing.JTextField dfFileName;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel lblMethod;
    private javax.swing.JLabel lblDocument;
    private javax.swing.JLabel lblFile;
    private javax.swing.JLabel lblFileType;
    private javax.swing.JLabel lblStarDoc;
    private javax.swing.JLabel lblStarFile;
    private javax.swing.JLabel lblTitre1;
    private javax.swing.JLabel lblTitre2;
    private javax.swing.JButton pbAnnuler;
    private javax.swing.JButton pbOk;
    private javax.swing.JButton pbSelectFile;
    private javax.swing.JPanel pnlExisting;
    private javax.swing.JPanel pnlFile;
    private javax.swing.JPanel pnlMethod;
    private javax.swing.JRadioButton rbAppend;
    private javax.swing.JRadioButton rbCsv;
    private javax.swing.JRadioButton rbExcel;
    private javax.swing.JRadioButton rbExcelNonAmeliore;
    private javax.swing.JRadioButton rbExists;
    private javax.swing.JRadioButton rbFile;
    private javax.swing.JRadioButton rbReplace;
    private javax.swing.JRadioButton rbXml;
    // End of variables declaration//GEN-END:variables
}
