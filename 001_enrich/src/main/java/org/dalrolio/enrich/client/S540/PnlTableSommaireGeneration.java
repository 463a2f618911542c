/*
 * Shows and edits, one row per annex code, the generation state of a flux's summary: request and
 * last-generation dates, HTML and PDF links, status, error text and a "generate" flag. The
 * constructor builds the table through the inherited PnlTable and then calls loadData, which fills
 * the model from three server sources in a fixed order: generation rows first, then missing annex
 * codes from the field enumeration, then missing codes from the summary data. Clicking a link cell
 * opens the file through the facade, and the status cell's tooltip shows the error text. save
 * marks checked rows as generating, records them on the flux, sends the rows as XML and reloads.
 * The external "generate composition" checkbox is cleared when a selection lands in the last table
 * column.
 */
package org.dalrolio.enrich.client.S540;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.TransformerFactoryImpl;

import org.jdesktop.swingx.JXTable;
import org.dalrolio.enrich.Constants;
import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.auth.UnauthorizedException;
import org.dalrolio.enrich.client.S510.EditFlux;
import org.dalrolio.enrich.client.S530.PnlTable;
import org.dalrolio.enrich.client.S530.XmlRowHelper;
import org.dalrolio.enrich.client.common.ClientUtils;
import org.dalrolio.enrich.client.common.renderer.SomGenHeaderRenderer;
import org.dalrolio.enrich.client.common.renderer.VisuCellRenderer;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.errors.TotemException;
import org.dalrolio.enrich.errors.UnexpectedException;
import org.dalrolio.enrich.server.ConcurrentAccessException;
import org.dalrolio.enrich.server.ServerLogicException;
import org.dalrolio.enrich.server.common.AnnexeDefDTO;
import org.dalrolio.enrich.server.common.ChampDTO;
import org.dalrolio.enrich.server.common.Pair;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.dalrolio.enrich.server.impl.conf.models.LigneSommaireGenerationModel;
import org.w3c.dom.Document;

/**
 * Classe de caractérisation de l'interface graphique de l'onglet sommaire généré.
 */
public class PnlTableSommaireGeneration extends PnlTable {

	/**
	 * Row keys in display order; the click handler indexes this array directly with the view
	 * column number, so entries 3 and 4 must stay the HTML and PDF link keys and entry 5 the
	 * status key.
	 */
	public static String[] mapCodeColonne = {
    "DATA_SOMMAIRE.SOMMAIRE.CodeAnnexe.@V",
    "DATA_SOMMAIRE.SOMMAIRE.DateDemandeGeneration.@V",
    "DATA_SOMMAIRE.SOMMAIRE.DateDerniereGeneration.@V",
    "DATA_SOMMAIRE.SOMMAIRE.LienVisuHtml.@V",
    "DATA_SOMMAIRE.SOMMAIRE.LienVisuPdf.@V",
    "DATA_SOMMAIRE.SOMMAIRE.Statut.@V",
    "DATA_SOMMAIRE.SOMMAIRE.Erreur.@V",
    "DATA_SOMMAIRE.SOMMAIRE.Generer.@V"
	};	
	
	// Colonne Statut (pour tooltip)
	private static int COLUMN_NUMBER_STATUT = 5;

	/** la checkbox "générer la composition du flux". */
	private JCheckBox genComp;
	
	/**
	 * The field layout is supplied by the model, and the checkbox cleared by the selection
	 * listener is supplied later through setGenCompCheckBox.
	 */
	public PnlTableSommaireGeneration(EditFlux editorFrame, ServerFacade facade, FluxModel flux, AnnexeTableModel model, boolean multiChildrenAllowed, EnrichUser user) {
		super(editorFrame, facade, flux, model, multiChildrenAllowed, user);

		// The table must exist before initPanel, the button pane and the column loops below use
		// it.
		createTable();
		initPanel();
		setBorder(BorderFactory.createTitledBorder("Etats à visualiser"));
		getButtonPane().setActionListener(this);

		// Rows come only from the server merge in loadData, so add, delete, save, open and help
		// are hidden; saving is reached through the inherited action handling.
		getButtonPane().getPbAddRow().setVisible(false);
		getButtonPane().getPbDeleteRows().setVisible(false);
		getButtonPane().getPbSave().setVisible(false);
		getButtonPane().getPbOpen().setVisible(false);
		getButtonPane().getPbHelp().setVisible(false);

		getTable().setEditable(true);

		// Data is loaded before the header renderers are set, so the loop below walks the columns
		// present once the model is filled.
		loadData();

		// on modifie les headers du tableau
	    SomGenHeaderRenderer renderer = new SomGenHeaderRenderer();
	    Enumeration columns = getTable().getColumnModel().getColumns();
	    while (columns.hasMoreElements()) {
	      TableColumn column = (TableColumn) columns.nextElement();
	      column.setHeaderRenderer(renderer);
	    }
	    // Only the height matters here: 40 pixels leaves room for the header labels, and the width
	    // of 0 is left to the layout.
	    getTable().getTableHeader().setPreferredSize(new Dimension(0, 40));
	    // on modifie les listener, en particulier cela permet de décocher la case du bas
	    getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
	      // Runs once the selection settles, since events with getValueIsAdjusting true are
	      // skipped.
	      public void valueChanged(ListSelectionEvent e) {
	        ListSelectionModel lsm = (ListSelectionModel)e.getSource();    
	        if (!e.getValueIsAdjusting()) {
	          // getColumnCount(false) counts only the visible columns, so this targets the last
	          // visible column; genComp is read without a null check, so setGenCompCheckBox must
	          // have been called by then.
	          if (!lsm.isSelectionEmpty() && getTable().getSelectedColumn() == getTable().getColumnCount(false) - 1) { 
	            // le changement de selection se rapporte à la dernière colonne
	            // si elle était déjà cochée et qu'on vient d'ajouter un test à cocher,
	            // on la décoche
	            if (genComp.isSelected())
	            	genComp.setSelected(false);
	          }
	        }
	      }
	    });
	    // on modifie le listener de la souris afin d'afficher les liens Html et pdf quand on clique dessus
	    getTable().addMouseListener(new MouseAdapter() {
	      public void mouseClicked(MouseEvent e) {
	    	// The check uses the current selection rather than the clicked point, so a click
	    	// counts only once it has selected a cell.
	    	int viewRow = getTable().getSelectedRow();
		    int viewColumn = getTable().getSelectedColumn();
		    if (viewRow == -1 || viewColumn == -1)
		      return;
		    // The view row can differ from the model row once the table is sorted or filtered; the
		    // converted index is needed to reach the right Row.
		    int modelRow = getTable().convertRowIndexToModel(viewRow); // on a les vraies lignes
		    Row row =  getModel().getRow(modelRow);
		    // Columns 3 and 4 are the HTML and PDF link columns through mapCodeColonne; empty or
		    // missing links do nothing, and an UnauthorizedException is shown to the user instead
		    // of propagating.
		    if (viewColumn == 3 || viewColumn == 4) {
		    	String code = mapCodeColonne[viewColumn];
		    	if(row.getValue(code) != null && !"".equals(row.getValue(code))) {
		    		String urlFile = (String) row.getValue(code);
		    		try {
			    		switch(viewColumn) {
				    		case 3:
				    			getFacade().openXhtml(getFlux(), getUser(), urlFile);
				    			break;
				    		case 4:
				    			getFacade().openPdf(getFlux(), getUser(), urlFile);
				    			break;
				    		}
		    		} catch (UnauthorizedException uEx) {
				         ClientUtils.displayExpectedException(uEx, PnlTableSommaireGeneration.this);
			        }
		    	}			    		
		    }
		    super.mouseClicked(e);
		    return;
	      }
	    });
	    
	    // Column 5 is the status column; VisuCellRenderer draws its values, and the table's
	    // getToolTipText uses the same index.
	    TableColumn tc = getTable().getColumn(PnlTableSommaireGeneration.COLUMN_NUMBER_STATUT);
		tc.setCellRenderer(new VisuCellRenderer());	    
	}
	
	/**
	 * Copies every field of the line into the row under the same keys that initByRow reads back.
	 */
	public static void modifyRow(Row row, LigneSommaireGenerationModel ligne) {
        row.setValue("DATA_SOMMAIRE.SOMMAIRE.CodeAnnexe.@V",ligne.getCode());
        row.setValue("DATA_SOMMAIRE.SOMMAIRE.DateDemandeGeneration.@V",ligne.getDateDemandeGeneration());
        row.setValue("DATA_SOMMAIRE.SOMMAIRE.DateDerniereGeneration.@V",ligne.getDateDerniereGeneration());
        row.setValue("DATA_SOMMAIRE.SOMMAIRE.LienVisuHtml.@V",ligne.getLienVisuHtml());
        row.setValue("DATA_SOMMAIRE.SOMMAIRE.LienVisuPdf.@V",ligne.getLienVisuPdf());
        row.setValue("DATA_SOMMAIRE.SOMMAIRE.Generer.@V",ligne.getGenerer());
        row.setValue("DATA_SOMMAIRE.SOMMAIRE.Statut.@V",ligne.getStatut());
        row.setValue("DATA_SOMMAIRE.SOMMAIRE.Erreur.@V",ligne.getErreur());
    }
	
    /**
     * The code is always copied; the other fields are copied only when the request date is
     * non-null and not the "" literal. Rows added by loadDataSommaireObligatoire store "" there
     * and rows from loadDataSommaire leave it unset, so for both the result carries only the code.
     */
    public static LigneSommaireGenerationModel initByRow(Row row) {
    	LigneSommaireGenerationModel ligne = new LigneSommaireGenerationModel();
        ligne.setCode((String)row.getValue("DATA_SOMMAIRE.SOMMAIRE.CodeAnnexe.@V"));
        if(row.getValue("DATA_SOMMAIRE.SOMMAIRE.DateDemandeGeneration.@V")!= null && row.getValue("DATA_SOMMAIRE.SOMMAIRE.DateDemandeGeneration.@V")!= "") {
        	ligne.setDateDemandeGeneration((Date)row.getValue("DATA_SOMMAIRE.SOMMAIRE.DateDemandeGeneration.@V"));
        	ligne.setDateDerniereGeneration((Date)row.getValue("DATA_SOMMAIRE.SOMMAIRE.DateDerniereGeneration.@V"));
        	ligne.setLienVisuHtml((String)row.getValue("DATA_SOMMAIRE.SOMMAIRE.LienVisuHtml.@V"));
        	ligne.setLienVisuPdf((String)row.getValue("DATA_SOMMAIRE.SOMMAIRE.LienVisuPdf.@V"));
        	ligne.setStatut((Integer)row.getValue("DATA_SOMMAIRE.SOMMAIRE.Statut.@V"));
	        ligne.setErreur((String)row.getValue("DATA_SOMMAIRE.SOMMAIRE.Erreur.@V"));
	        ligne.setGenerer((Boolean)row.getValue("DATA_SOMMAIRE.SOMMAIRE.Generer.@V"));
        }	        
        return ligne;
    }

	/**
	 * With generationComplete every generate flag is cleared and an empty map is still stored on
	 * the flux. Otherwise each checked row is reset to "generating" with a fresh request date, and
	 * its code is put in the map.
	 */
	public void modifyValues(boolean generationComplete) {
		HashMap<String, LigneSommaireGenerationModel> listCodeEtat = new HashMap<String, LigneSommaireGenerationModel>();
		// cas de la génération complète
		if(generationComplete) {
			for (Row row : getModel().getData()) {
				row.setValue("DATA_SOMMAIRE.SOMMAIRE.Generer.@V",false);
			}
		} else {
			for (Row row : getModel().getData()) {
				// The line is built before the row is reset below, so the map holds the row's
				// earlier values, not the reset ones.
				LigneSommaireGenerationModel ligne = initByRow(row);
				if(row.getValue("DATA_SOMMAIRE.SOMMAIRE.Generer.@V") != null && (Boolean)row.getValue("DATA_SOMMAIRE.SOMMAIRE.Generer.@V")) {
					row.setValue("DATA_SOMMAIRE.SOMMAIRE.DateDemandeGeneration.@V",new Date());
					row.setValue("DATA_SOMMAIRE.SOMMAIRE.DateDerniereGeneration.@V",null);
					row.setValue("DATA_SOMMAIRE.SOMMAIRE.Erreur.@V",null);
					row.setValue("DATA_SOMMAIRE.SOMMAIRE.LienVisuHtml.@V",null);
					row.setValue("DATA_SOMMAIRE.SOMMAIRE.LienVisuPdf.@V",null);
					row.setValue("DATA_SOMMAIRE.SOMMAIRE.Statut.@V",Constants.VISU_GENERATING);
					// Keyed by annex code; if two checked rows share a code, the later one
					// replaces the earlier entry.
					listCodeEtat.put((String)row.getValue("DATA_SOMMAIRE.SOMMAIRE.CodeAnnexe.@V"), ligne);		
		        }
			}
		}
		// The map replaces whatever list the flux held before, so unchecked codes are not carried
		// over from an earlier call.
		getFlux().setListCodeEtat(listCodeEtat);
	}

	/**
	 * Customised JXTable: re-broadcasts selection changes, limits editing and gives the status
	 * column an error tooltip.
	 */
	protected JXTable createJXTableInstance() {
		return new JXTable(getModel()) {
			// The inherited handler runs first, then every ListSelectionListener registered on
			// this component gets the same event.
			public void valueChanged(ListSelectionEvent e) {
				super.valueChanged(e);
				// we notify listeners that user has changed table row selection, as in fact the underlying JTable has done
				for (ListSelectionListener l : getListeners(ListSelectionListener.class))
					l.valueChanged(e);
			}
			// Only view column 6 accepts edits; every other column, link and status included, is
			// read-only.
			public boolean isCellEditable(int row, int column) {
				if (column == 6)
					return true;
				else
					return false;
			}
			// Returns null, so no tooltip, outside the status column or on a point below the last
			// row (rowAtPoint gives -1).
			public String getToolTipText(MouseEvent event) {
		        int viewRow = rowAtPoint(event.getPoint());
			    int viewColumn = columnAtPoint(event.getPoint());
			    if (viewRow == -1 || viewColumn != PnlTableSommaireGeneration.COLUMN_NUMBER_STATUT)
			      return null;
			    else {
				    // Converted for the same reason as in the click handler: sorting or filtering
				    // changes view order.
				    int modelRow = PnlTableSommaireGeneration.this.getTable().convertRowIndexToModel(viewRow); // on a les vraies lignes
				    Row row =  PnlTableSommaireGeneration.this.getModel().getRow(modelRow);
				    LigneSommaireGenerationModel ligne = initByRow(row);
				    // The error text shows only when the status equals VISU_ERROR; a missing
				    // status or any other value gives no tooltip.
				    if(ligne.getStatut() != null && ligne.getStatut().intValue() == Constants.VISU_ERROR)
				    	return ligne.getErreur();
				    else
				    	return null;
			    }
			}
		};
	}

  /**
   * modifyValues(false) must run before the XML conversion so that the checked rows go out with
   * their generating status and new request date.
   */
  protected void save() {
	// on modifie les valeurs dans les résultats
	modifyValues(false);	  
    // Every row in the model is sent, not just the changed ones.
    Document dom = XmlRowHelper.convertRowsToXml("DATA_SOMMAIRE/SOMMAIRE", getModel().getChamps(), getModel().getData());

    try {
      getFacade().setSommaireGenerationData(getFlux(), dom, null, getUser());
    } catch (UnauthorizedException uEx) {
      ClientUtils.displayExpectedException(uEx, SwingUtilities.getWindowAncestor(this));
    } catch (ConcurrentAccessException caEx) {
      JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this),
              "Un autre utilisateur a modifié les données sur lesquelles vous travaillez.\n" +
              "Votre travail n'a pas été enregistré.",
              "Accès concurrent", JOptionPane.WARNING_MESSAGE);
    }
    // Reloads even after an unauthorized or concurrent-access failure, so unsaved local changes
    // are replaced by the server's state.
    loadData(); // re-charge table
  }

  /**
   * The order matters: loadDataSommaireGeneration replaces the model data, while the two later
   * steps only add missing codes to it, so moving it later would drop their rows.
   */
  protected void loadData() {
    loadDataSommaireGeneration();
    loadDataSommaireObligatoire();
    loadDataSommaire();
    
  }

  protected void loadDataSommaireGeneration() {
    try {
      Document dom = getFacade().getSommaireGenerationData(getFlux(), getUser());
      if (dom != null) {
        // The "empreinte" attribute on the root element is removed before the rows are converted.
        dom.getDocumentElement().removeAttribute("empreinte");
	    ArrayList<Row> rows = XmlRowHelper.convertXmlToRows("DATA_SOMMAIRE/SOMMAIRE", getModel().getChamps(), dom);
	    getModel().setData(rows);
      } else {
        // No document from the server means an empty table; the two merge steps then add a row for
        // each annex code they find.
        getModel().setData(new ArrayList<Row>());
      }
    } catch (ParserConfigurationException ex) {
        throw new UnexpectedException(ex);
    } catch (TotemException ex) {
      ClientUtils.displayExpectedException(ex, SwingUtilities.getWindowAncestor(this));
    }
  }
  
  /**
   * Fields are taken by fixed position (0 to 4 for code, dates and links, 7 for the generate
   * flag), matching the order of mapCodeColonne.
   */
  protected void loadDataSommaireObligatoire() {
	  try {
        @SuppressWarnings("unchecked")
	  	ArrayList<ChampDTO> tmpChamps = getFacade().getChampsGenerationSommaire(getFlux()).getChamps();
        // The enumeration values of this first field give the list of annex codes that should have
        // a row.
        ChampDTO listAnnexe = tmpChamps.get(0);
        ChampDTO dateDemGeneration = tmpChamps.get(1);
        ChampDTO dateDerniereGeneration = tmpChamps.get(2);
        ChampDTO lienHtml = tmpChamps.get(3);
        ChampDTO lienPdf = tmpChamps.get(4);
        ChampDTO coche = tmpChamps.get(7);
	    ArrayList<Row> lst = getModel().getData();
	    @SuppressWarnings("unchecked")
	  	ArrayList<Row> lstTmp = new ArrayList<Row>(getModel().getData());
        int nbLigneInsert = 0;
        for (Pair pair : listAnnexe.getEnumerationValues()) {
        	boolean ajouterNvlleLigne = true;
            for (Row row : lstTmp) {
                String codeAnnexe = (String)row.getValue(listAnnexe.getCode());
                // The stored code is dereferenced, so every existing row must carry an annex code.
                if (codeAnnexe.equals(pair.key)) {
                	ajouterNvlleLigne = false;
                	break;
                }
            }       
            if (ajouterNvlleLigne) {
        	    // Dates and links are set to "" and the flag to false; the "" date is what makes
        	    // initByRow skip everything but the code for these rows.
        	    Row newrow = new Row();
        	    newrow.setValue(listAnnexe.getCode(), pair.key);
        	    newrow.setValue(dateDemGeneration.getCode(), "");
        	    newrow.setValue(dateDerniereGeneration.getCode(), "");
        	    newrow.setValue(lienHtml.getCode(), "");
        	    newrow.setValue(lienPdf.getCode(), "");
        	    newrow.setValue(coche.getCode(), false);
                newrow.setStatus(0);
                lst.add(newrow);
        	    nbLigneInsert++;
            }		
		}
        // Sorted with Row's natural ordering before being handed back to the model.
        Collections.sort(lst);
        getModel().setData(lst);
	  } catch (ServerLogicException ex) {
		throw new RuntimeException(ex);
	  } 
  }	  

  /**
   * Adds a row, holding only its annex code and status 0, for each code in the summary data that
   * the table doesn't have yet.
   */
  protected void loadDataSommaire() {
	  try {
      AnnexeDefDTO champsSommaire  = getFacade().getChampsSommaire(getFlux());
      ArrayList<ChampDTO> tmpChamps = champsSommaire.getChamps();
      ArrayList<Row> rows = new ArrayList<Row>(); 
      // If reading the summary data fails, the error is shown and rows stays empty; the list is
      // still sorted and set again below.
      try {
        Document dom = getFacade().getSommaireData(getFlux(), getUser());
        if (dom != null) {
          dom.getDocumentElement().removeAttribute("empreinte");
          rows = XmlRowHelper.convertXmlToRows("DATA_SOMMAIRE/SOMMAIRE", tmpChamps, dom);
        }
      } catch (ParserConfigurationException ex) {
          throw new UnexpectedException(ex);
      } catch (TotemException ex) {
        ClientUtils.displayExpectedException(ex, SwingUtilities.getWindowAncestor(this));
      }
      // The annex code key comes from the summary field definitions, not from the table model's
      // fields.
      ChampDTO listAnnexe = tmpChamps.get(0);
      ArrayList<Row> lst = getModel().getData();
      @SuppressWarnings("unchecked")
    	ArrayList<Row> lstTmp = new ArrayList<Row>(getModel().getData());
      int nbLigneInsert = 0;
      for (Row rowSommaire : rows) {
      	boolean ajouterNvlleLigne = true;
          for (Row row : lstTmp) {
              String codeAnnexe = (String)row.getValue(listAnnexe.getCode());
              if (codeAnnexe.equals(rowSommaire.getValue(listAnnexe.getCode()))) {
              	ajouterNvlleLigne = false;
              	break;
              }
          }       
          if (ajouterNvlleLigne) {
      	    Row newrow = new Row();
      	    newrow.setValue(listAnnexe.getCode(), rowSommaire.getValue(listAnnexe.getCode()));
      	    newrow.setStatus(0);
              lst.add(newrow);
      	    nbLigneInsert++;
          }		
      }
      Collections.sort(lst);
      getModel().setData(lst);

	  } catch (TotemException ex) {
	        ClientUtils.displayExpectedException(ex, SwingUtilities.getWindowAncestor(this));
	    }
  }
  
  
  /**
   * Builds sample rows and writes them as an XML file chosen by the user; cancelling the dialog
   * writes nothing.
   */
  protected void getXmlExample() {
    ArrayList<Row> rows = new ArrayList<Row>();
    // Math.random()*5 lies in [0, 5), rounds to 0..5, plus one gives 1 to 6 rows; for example 0.37
    // gives 1.85, rounded to 2, so 3 rows.
    int limit = Math.round((float) (Math.random() * 5)) + 1;
    for (int i=0; i<limit; i++) {
      Row r = new Row();
      for (ChampDTO champ : getModel().getChamps()) {
        // Required fields always get their example value; each optional field is filled with a
        // probability of about one half.
        if (champ.isRequired() || Math.random() <= 0.5) {
          r.setValue(champ.getCode(), champ.getXmlExample());
        }
      }
      rows.add(r);
    }

    Document doc = XmlRowHelper.convertRowsToXml("DATA_SOMMAIRE/SOMMAIRE", getModel().getChamps(), rows);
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

    int option = fc.showSaveDialog(this);
    if (option == JFileChooser.APPROVE_OPTION) {
      File target = fc.getSelectedFile();
      // Adds ".xml" only when a specific filter is selected and the name lacks that extension in
      // any case; "export" under the XML filter becomes "export.xml", while "export" under "All
      // files" stays as typed.
      if ((fc.getFileFilter() != fc.getAcceptAllFileFilter())
        && !target.getName().toUpperCase().endsWith(".XML")) {
        target = new File(target.getAbsolutePath() + ".xml");
      }
      editorFrame.setCurrentDirectory(target);

      // try-with-resources closes the stream even when the transform fails; both failures are
      // rethrown as UnexpectedException.
      try (FileOutputStream fos = new FileOutputStream(target)) {
        TransformerFactory tf = new TransformerFactoryImpl();
        Transformer t = tf.newTransformer();
        // Uses the Saxon factory explicitly and writes ISO-8859-1 output.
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

  /**
   * Specifie la case "générer le flux"
   * @param genComp la case "générer le flux"
   */
  public void setGenCompCheckBox(JCheckBox genComp) {
    // Must be set before any selection in the last column, because the selection listener reads
    // this field without a null check.
    this.genComp = genComp;
  }

}
