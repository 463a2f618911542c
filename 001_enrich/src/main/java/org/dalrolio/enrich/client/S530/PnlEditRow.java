/*
 * Swing panel that shows one table row as a column of labelled input fields and writes the edits
 * back into that row. PnlChamps builds one label and one typed field per ChampDTO and registers
 * them in the outer labels, fields and referencesChamps collections, which the other methods then
 * read. setRow loads a row: the panel edits a clone and keeps the original in oldSet. Field
 * property changes enable Ok and Annuler; Ok validates every field and copies the values into
 * oldSet, and Annuler either restores from oldSet or deletes a new row. Input verifiers on the
 * text fields supply the HTML error messages that Ok shows.
 */
package org.dalrolio.enrich.client.S530;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.DocumentFilter;
import javax.swing.text.NumberFormatter;

import org.jdesktop.swingx.JXDatePicker;
import org.dalrolio.enrich.auth.TotemUtils;
import org.dalrolio.enrich.client.S530.ScrollableHeaderedTable.HeaderedTableModel;
import org.dalrolio.enrich.client.common.DlgHelp;
import org.dalrolio.enrich.server.common.ChampDTO;
import org.dalrolio.enrich.server.common.NumberOutOfRangeException;
import org.dalrolio.enrich.server.common.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Panel used to edit a PnlTable.Row
 * The inner components of PnlChamps are created by calling its initComponents after the panel's own initComponents
 * @see PnlTable
 */
public class PnlEditRow extends JPanel implements FocusListener, PropertyChangeListener {
	private static Logger logger = LoggerFactory.getLogger(PnlEditRow.class);
	
	/**
	 * Working copy shown in the fields: a clone of the row passed to setRow, or null when no row
	 * is loaded.
	 */
	private PnlTable.Row row;
	/**
	 * The row passed to setRow itself; Ok writes the field values into it and Annuler restores
	 * from it.
	 */
	private PnlTable.Row oldSet;
	private ArrayList<ChampDTO> champs;
	//associate labels with their respective value fields
	private ArrayList<LabelComponent> labels;
	/**
	 * Input components in the same order as champs and labels, filled by PnlChamps.initComponents;
	 * enableFields walks this list to enable and clear them.
	 */
	private ArrayList<JComponent> fields;
	/**
	 * Maps each champ code to its label and field; displayValues and the Ok handler look fields up
	 * here, so every champ needs an entry.
	 */
	private Hashtable<String, FieldReference> referencesChamps;
	/**
	 * Placeholder first item shared by every combo box; JValuableComboBox.getValue turns it into
	 * null, and enableFields selects it to clear a combo.
	 */
	private static Object EMPTY = new Pair(TotemUtils.NULL_VALUE,"");
	
	/**
	 * Used by Annuler to delete a row whose status is new.
	 */
	private PnlTable table = null;
	//if I am editing, the row buttons must be enabled by default
	
	private boolean editable = false; 

	/**
	 * Creates new form PnlEditRow
	 * @param table table la table a laquelle le panel est associe
	 * @param champs champs --  
	 * @param editable editable --  
	 */
	public PnlEditRow(PnlTable table,ArrayList<ChampDTO> champs, boolean editable) {
		this.table = table;
		this.champs=champs;
		this.editable = editable;
		// The collections are created before the field panel is built because
		// PnlChamps.initComponents adds every label, field and reference to them.
		this.labels = new ArrayList<LabelComponent>();
		this.fields = new ArrayList<JComponent>();
		this.referencesChamps = new Hashtable<String, FieldReference>();
		initComponents();
		((PnlChamps) this.pnlChamps).initComponents();
		// Starts with no row loaded: fields disabled and cleared and both buttons off until setRow
		// supplies a row.
		enableFields(false);
		// Sets a smaller scroll step for the field list, UNIT_INCREMENT being 3.
		scrollChamps.getVerticalScrollBar().setUnitIncrement(PnlChamps.UNIT_INCREMENT);
	}
	
	// Variables declaration - do not modify
	private javax.swing.JScrollPane scrollChamps;
	private javax.swing.JPanel pnlChamps;
	private javax.swing.JButton pbAnnuler;
	private javax.swing.JButton pbOk;
	// End of variables declaration

	/**
	 * initialisation du row
	 * @param newRow newRow l'objet DTOWithFields a editer
	 * @return retourne l'ancien row 
	 */
	public PnlTable.Row setRow(PnlTable.Row newRow) {
		// Returns the previous original rather than the working copy, so the caller gets back the
		// object that Ok wrote into.
		PnlTable.Row oldRow = this.oldSet;
		// The fields show a clone, so edits do not touch newRow until Ok copies them in.
		this.row = newRow != null ? newRow.clone() : null;
		this.oldSet = newRow;
		if(this.row!=null) {
			displayValues();
		}
		// A null row disables and empties every field and turns off both buttons.
		enableFields(this.row!=null);
		return oldRow;
	}
	
	/**
	 * Enabling turns on only labels and fields; the buttons are turned on later by propertyChange
	 * when a value changes.
	 */
	protected void enableFields(boolean enable) {
		for(LabelComponent lbl:labels) {
			lbl.setEnabled(enable);
		}
		for(JComponent comp:fields) {
			comp.setEnabled(enable);
			// Disabling also clears each field so no value from the previous row stays visible;
			// combo boxes go back to the EMPTY placeholder.
			if(!enable) {
				// The picker test comes first; each field that matches none of the three tested
				// types is a JValuableComboBox, so the cast in the last branch holds for the
				// components createComponent builds.
				if(comp instanceof JXDatePicker) {
					((JXDatePicker) comp).setDate(null);
				} else if (comp instanceof JFormattedTextField) {
					((JFormattedTextField) comp).setValue(null);
				} else if (comp instanceof JCheckBox) {
					((JCheckBox) comp).setSelected(false);
				} else { //OPTION + ENUM -- combo
					((JComboBox) comp).setSelectedItem(EMPTY);
				}
			}
		}
		// The buttons are turned off after the loop because clearing the fields fires value
		// changes that propertyChange can use to enable them.
		if(!enable) {
			pbAnnuler.setEnabled(enable);
			pbOk.setEnabled(enable);
		}
	}
	
	/**
	 * Requires a non-null row; each champ's value is read by code from the working copy and pushed
	 * into its field through ValuableField.setValue.
	 */
	protected void displayValues() {
		for(ChampDTO champ:this.champs) {
			Object value = this.row.getValue(champ.getCode());
			FieldReference ref = referencesChamps.get(champ.getCode());
			ValuableField comp = ref.field;
			
			comp.setValue(value);
		}
		// This must run after the loop: loading values through setValue fires "value" or "date"
		// property changes, which in an editable panel enable both buttons in propertyChange.
		// Resetting here leaves Ok and Annuler disabled until the user edits a field.
		this.pbOk.setEnabled(false);
		this.pbAnnuler.setEnabled(this.pbOk.isEnabled());
	}
	

	/**
	 * check if a ligne as been edited
	 * @return true si la ligne a ete modifie 
	 */
	public boolean isEdited() {
		// Ok is enabled only after a field changed in an editable panel, so its state serves as
		// the dirty flag.
		return pbOk.isEnabled();
	}
	
	/**
	 * sauvegarde de la modification d'une ligne
	 */
	public void save() {
		// Runs the Ok handler synchronously; a disabled button ignores doClick, so nothing is
		// saved when no field has changed.
		pbOk.doClick();
	}
	
	/**
	 * Builds the outer layout only: a scroll pane holding PnlChamps above a right-aligned Annuler
	 * then Ok pair.
	 */
	private void initComponents() {

		scrollChamps = new javax.swing.JScrollPane();
		pnlChamps = new PnlChamps(champs);
		pbOk = new javax.swing.JButton();
		pbAnnuler = new javax.swing.JButton();

		// PnlChamps replaces this null layout with its own GroupLayout when its initComponents
		// runs from the constructor.
		pnlChamps.setLayout(null);

		scrollChamps.setViewportView(pnlChamps);

		pbOk.setText("Ok");
		pbOk.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				pbOkActionPerformed(evt);
			}
		});

		pbAnnuler.setText("Annuler");
		pbAnnuler.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				pbAnnulerActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(
				this);
		this.setLayout(layout);
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								layout
										.createSequentialGroup()
										.addContainerGap(390,
												Short.MAX_VALUE)
										.addComponent(pbAnnuler)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(pbOk)
										.addContainerGap())
						.addGroup(
								layout
										.createParallelGroup(
												javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(scrollChamps, -1, 498,
												Short.MAX_VALUE)));
		// Vertically the scroll pane leaves a 47 pixel gap at the bottom, in which the buttons sit
		// aligned on their baselines.
		layout
				.setVerticalGroup(layout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								javax.swing.GroupLayout.Alignment.TRAILING,
								layout
										.createSequentialGroup()
										.addContainerGap(143,
												Short.MAX_VALUE)
										.addGroup(
												layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(pbOk)
														.addComponent(pbAnnuler))
										.addContainerGap())
						.addGroup(
								layout
										.createParallelGroup(
												javax.swing.GroupLayout.Alignment.LEADING)
										.addGroup(
												layout
														.createSequentialGroup()
														.addComponent(
																scrollChamps,
																-1, 137,
																Short.MAX_VALUE)
														.addGap(47, 47, 47))));
	}

	/**
	 * A row whose status equals ROW_STATUS_NEW exactly is removed from the table through
	 * deleteRows; any other row gets a fresh clone of oldSet, and displayValues turns both buttons
	 * off again.
	 */
	private void pbAnnulerActionPerformed(java.awt.event.ActionEvent evt) {
		if(this.oldSet.getStatus()==HeaderedTableModel.ROW_STATUS_NEW) {
			table.deleteRows();
		} else {
			// After an Ok, oldSet already holds the saved values, so Annuler returns to them
			// rather than to the values first loaded.
			this.row = this.oldSet.clone();
			displayValues();
		}
	}

	/**
	 * Works in two passes: first every field is checked and all errors are gathered, then, only if
	 * none was found, every value is copied into oldSet.
	 */
	private void pbOkActionPerformed(java.awt.event.ActionEvent evt) {
		
		// The model is kept so it can be reattached after the values are written while the row is
		// detached from it.
		PnlTable.AnnexeTableModel model = this.oldSet.getModel();
		StringBuffer errors = new StringBuffer();
		for(ChampDTO champ:champs) {
			String code = champ.getCode();
			FieldReference ref = referencesChamps.get(code);
			Object value = ref.field.getValue();
			if(champ.isRequired()) {
				// A required field fails on null, or for String champs on empty text; string
				// fields return their text, so an untouched one yields an empty string. The cast
				// holds because LabelComponent gives every required champ a JRequiredLabel.
				if(value==null || (champ.getClasseChamp().equals(String.class) && value.toString().length()==0)) {
					((JRequiredLabel) ref.lbl).setWarning(true);
					errors.append(champ.getLibelle() + " est obligatoire<br/>");
				} else {
					((JRequiredLabel) ref.lbl).setWarning(false);
				}
			}
			//check inputverifier
			JComponent jc = (JComponent) ref.field;
			// Running the verifier here also checks fields the user never left; RangeInputVerifier
			// also commits the typed text into the field's value.
			if(jc.getInputVerifier()!=null) {
				if(!jc.getInputVerifier().verify(jc)) {
					errors.append(champ.getLibelle() +":<br/><ul>");
					// The cast holds because every verifier that createComponent installs is a
					// CompositeInputVerifier.
					errors.append(((MessageInputVerifier) jc.getInputVerifier()).getErrorMessage() + "</ul>");
				}
			}
		}
		// Any error stops the save: nothing is written and the buttons keep their state, so the
		// user can correct the fields and press Ok again.
		if(errors.length()>0) {
			JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), "<html>Les champs suivants ont des erreurs :<br/>"+errors.toString()+"</html>", "Erreur", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		//calcul de la modification
		oldSet.setModel(null);
		for(ChampDTO champ : champs) {
			String code = champ.getCode();
			FieldReference ref = referencesChamps.get(code);
			Object value = ref.field.getValue();
			// A field whose write throws NullPointerException is reported on standard error and
			// skipped, so the others are still written.
			try {
				oldSet.setValue(code,value);
			} catch(NullPointerException npEx) {
				System.err.print("while saving "+code+" : "+value+" ");
				npEx.printStackTrace();
			}
		}
		// The never-edited flag is removed only when it is set, then the modified flag is added; a
		// status of NEW plus NEVER_EDITED becomes NEW plus MODIFIED.
		int oldStatus = oldSet.getStatus();
		if((oldStatus&HeaderedTableModel.ROW_NEVER_EDITED)>0) {
			oldStatus -= HeaderedTableModel.ROW_NEVER_EDITED;
		}
		oldSet.setStatus(oldStatus | HeaderedTableModel.ROW_STATUS_MODIFIED);
		//restauration du model
		oldSet.setModel(model);
		if(oldSet.getModel()==null) {
			logger.error("model is null !");
		}
		// One table-wide change event tells the model's listeners to redisplay the written values.
		oldSet.getModel().fireTableDataChanged();
		
	}
	
	/**
	 * focusGained
	 * @param e e --  
	 */
	public void focusGained(FocusEvent e) {
	
	}
	
	/**
	 * focusLost
	 * @param e e --  
	 */
	public void focusLost(FocusEvent e) {
	
	}
	
	
	/**
	 * propertyChange
	 * @param evt evt --  
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// Only the property names "value" and "date" count as edits. Buttons are only ever enabled
		// here; displayValues and enableFields turn them off.
		if((editable)&&("value".equals(evt.getPropertyName())||("date".equals(evt.getPropertyName())))) {
			this.pbOk.setEnabled(true);
			this.pbAnnuler.setEnabled(true);
		}
	}
	
	
	/**
	 * Common view over the four field kinds, so the panel can read and write values without
	 * knowing the component type; the last two methods are already provided by JComponent.
	 */
	private interface ValuableField {
		Object getValue();
		void setValue(Object value);
		void addPropertyChangeListener(PropertyChangeListener listener);
		void setMinimumSize(Dimension v);
	}
	
	/**
	 * Values are Dates: setValue casts, so a value of any other type throws ClassCastException,
	 * and null clears the picker.
	 */
	private class JXValuableDatePicker extends JXDatePicker implements ValuableField {
		public Object getValue() { return getDate(); }
		public void setValue(Object value) { setDate((Date) value); }
	}
	
	/**
	 * getValue and setValue are JFormattedTextField's own, so the value is whatever the installed
	 * formatter produces, unless an anonymous subclass in createComponent overrides them.
	 */
	private class JValuableFormattedTextField extends JFormattedTextField implements ValuableField {
	     public JValuableFormattedTextField() {
	    	 super();
	     }
	     public JValuableFormattedTextField(Format f) {
	    	 super(f);
	     }
	}
	
	/**
	 * Items are the EMPTY placeholder followed by Pair entries.
	 */
	private class JValuableComboBox extends JComboBox implements ValuableField {
		public JValuableComboBox() {
			super();
			// Selection changes are republished as a "value" property change, so propertyChange
			// treats them like text edits. A new selection produces item events for both the
			// deselected and the selected item, so this fires twice.
			addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent e) {
					firePropertyChange("value",null,e.getItem());
				}
				
			});
		}
		/**
		 * Returns null for the placeholder, the key of a chosen Pair, and any other item
		 * unchanged.
		 */
		public Object getValue() {
			Object ret = getSelectedItem();
			if(ret instanceof Pair) {
				Pair p = (Pair) ret;
				if(p.equals(EMPTY)) {
					return null;
				} else {
					return p.key;
				}
			} else { return ret;	}
		}
		/**
		 * The value is matched against the items with equals; when nothing matches, the current
		 * selection stays. Null selects index 0, the EMPTY placeholder.
		 */
		public void setValue(Object value) {
			if(value != null) {
				for(int i=0; i<getItemCount(); i++) {
					Object item = getItemAt(i);
					if(item.equals(value)) {
						setSelectedIndex(i);
						return;
					}
				}
			} else {
				setSelectedIndex(0);
			}
		}
	}
	
	private class JValuableCheckBox extends JCheckBox implements ValuableField {
		public JValuableCheckBox() {
			super();
			// Old and new values always differ, so firePropertyChange cannot drop the event as a
			// no-change.
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					boolean newValue = isSelected();
					firePropertyChange("value",(newValue ? Boolean.TRUE : Boolean.FALSE),(newValue ? Boolean.FALSE : Boolean.TRUE));
				}
			});
		}
		
		public Object getValue() {
			// Always a Boolean and never null, so an unchecked box reads as false.
			return new Boolean(isSelected());
		}
		/**
		 * Null is treated as unchecked; any other value must be a Boolean.
		 */
		public void setValue(Object value) 
		{ 
			if(value == null)
		        setSelected(false); 
			else
				 setSelected((Boolean) value);				 
		}		
	}
	/**
	 * Label cell for one field: the field name, plus a help icon when the champ has a description
	 * that differs from its name.
	 */
	private class LabelComponent extends JPanel {
		private JLabel lbl = null;
		private JLabel lblHelp = null;
		public LabelComponent(final ChampDTO champ) {
			super();
			setLayout(new FlowLayout(FlowLayout.LEFT));
			if(champ.isRequired()) {
				lbl = new JRequiredLabel(champ.getLibelle());
			} else {
				lbl = new JLabel(champ.getLibelle());
			}
			if(champ.getDescription()!=null && !champ.getDescription().equals(champ.getLibelle())) {
				// The icon is loaded from the classpath; hovering shows the description as a
				// tooltip, and a click opens DlgHelp over the window holding this panel.
				lblHelp = new JLabel(new ImageIcon(getClass().getResource("/org/dalrolio/enrich/client/common/help.png")));
				final String description = champ.getDescription();
				final String libelle = champ.getLibelle();
				lblHelp.setToolTipText(description);
				lblHelp.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						DlgHelp dlg = new DlgHelp(SwingUtilities.getWindowAncestor(PnlEditRow.this), libelle, description);
						dlg.setVisible(true);
					}
				});
			}
			initComponents();
		}
		public JLabel getLabel() {
			return lbl;
		}
		public void setLabelFor(JComponent c) {
			getLabel().setLabelFor(c);
		}
		private void initComponents() {
			add(lbl);
			if(lblHelp!=null) add(lblHelp);
		}
		/**
		 * Passes the state on to the inner labels, which for a JRequiredLabel also switches its
		 * text style.
		 */
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			lbl.setEnabled(enabled);
			if(lblHelp!=null) 
				lblHelp.setEnabled(enabled);
		}
	}
	
	
	/**
	 * PnlChamps
	 *
	 */
	private class PnlChamps extends JPanel {
		/**
		 * Same list the outer panel holds, so the rows built here match the champs that
		 * displayValues and the Ok handler iterate.
		 */
		private ArrayList<ChampDTO> champs;
		/**
		 * Preferred field width in pixels; fields can still grow to fill the column.
		 */
		private final int FIELDS_PREFERED_SIZE = 400;
		private final static int UNIT_INCREMENT = 3;
		private Logger logger = LoggerFactory.getLogger(PnlChamps.class);

		/**
		 * PnlChamps
		 * @param champs champs -
		 */
		public PnlChamps(ArrayList<ChampDTO> champs) {
			this.champs = champs;
		}
		
		/**
		 * initialisation des composants du PnlChamps
		 */
		protected void initComponents() {
			
			// Attached to every field, but does nothing on either event.
			FocusListener fl = new FocusListener(){
				public void focusLost(FocusEvent e) {
				}
				public void focusGained(FocusEvent e) {
				}
			};
			
			GroupLayout layout = new GroupLayout(this);
			this.setLayout(layout);
			
			GroupLayout.ParallelGroup labelsGroups = null;
			GroupLayout.ParallelGroup fieldsGroups = null;
			GroupLayout.SequentialGroup rowsGroup = null;
			
			// Two columns, labels then fields, both left aligned; the true flag makes the field
			// column resizable.
			layout.setHorizontalGroup(layout
					.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
							layout.createSequentialGroup().addContainerGap()
									.addGroup(labelsGroups = layout.createParallelGroup(GroupLayout.Alignment.LEADING))
									.addGroup(fieldsGroups = layout.createParallelGroup(GroupLayout.Alignment.LEADING, true)).addContainerGap()));

			// Vertically a single sequential group, filled in the loop with one baseline-aligned
			// label and field pair per champ.
			layout.setVerticalGroup(layout
					.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
							rowsGroup = layout.createSequentialGroup().addContainerGap()));
			for (int i = 0; i < champs.size(); i++) {
				ChampDTO champ = champs.get(i);
				LabelComponent lblComp = new LabelComponent(champ);
				ValuableField cp = createComponent(champ);
				lblComp.setLabelFor((JComponent) cp);
				((JComponent) cp).addFocusListener(fl);
				labelsGroups.addComponent(lblComp);
				// Fields are at least their preferred size, prefer 400 pixels and can stretch to
				// any width; in the row group they stay at their preferred height.
				fieldsGroups.addComponent((JComponent) cp, GroupLayout.PREFERRED_SIZE, FIELDS_PREFERED_SIZE, Short.MAX_VALUE);
				rowsGroup.addGroup(layout
					.createParallelGroup(
							GroupLayout.Alignment.BASELINE).addComponent(lblComp).addComponent((JComponent) cp, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
				// A spacing gap goes only between rows, not after the last one.
				if(i<champs.size()-1) {
					rowsGroup.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED);
				}
				
				// The outer collections are filled only here, so they stay empty until this method
				// runs; a repeated champ code would overwrite its map entry while both fields stay
				// in the lists.
				PnlEditRow.this.labels.add(lblComp);
				PnlEditRow.this.fields.add((JComponent) cp);
				PnlEditRow.this.referencesChamps.put(champ.getCode(),new FieldReference(champ,lblComp.getLabel(),cp));
			}

			// The trailing gap can grow, so extra height goes below the last row instead of
			// spreading the rows apart.
			rowsGroup.addContainerGap(-1, Short.MAX_VALUE);
			//resize
			layout.layoutContainer(this);
		}
		
		/**
		 * Chooses the component from the champ, first match winning: date and gYearMonth give a
		 * date picker, boolean a check box, no enumeration values a formatted text field typed by
		 * datatype, and anything else a combo box. Every branch registers the outer panel as a
		 * property change listener.
		 */
		private ValuableField createComponent(ChampDTO champ) {
			ValuableField ret = null;
			if(champ.getDatatype().equals("date") ||
				champ.getDatatype().equals("gYearMonth")) {
				JXValuableDatePicker picker = new JXValuableDatePicker();
				picker.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The call resolves to PnlChamps' own firePropertyChange, since
						// ActionListener has none, so the event goes to listeners of PnlChamps and
						// not of the picker.
						if("datePickerCommit".equals(e.getActionCommand())) {
							firePropertyChange("value",null,null);
						}
					}
				});
				ret = picker;
			} 
			else if (champ.getDatatype().equals("boolean")) {
				JValuableCheckBox chk = new JValuableCheckBox();
				ret= chk;
				
			} 
			else if(champ.getEnumerationValues().isEmpty()) { 
					//DECIMAL --
					JValuableFormattedTextField ftf = null;
					if("decimal".equals(champ.getDatatype())) { 
						// Comma decimals and space grouping: 1234.5 displays as "1 234,50", and
						// the comma is the decimal separator when typing.
						final DecimalFormat df = new DecimalFormat("#,##0.00");
						DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
						dfs.setDecimalSeparator(',');
						dfs.setGroupingSeparator(' ');
						df.setDecimalFormatSymbols(dfs);
						ftf = new JValuableFormattedTextField(df) {
							public Object getValue() {
								Object value = super.getValue();
								if(value != null) {
									// DecimalFormat parses whole numbers to Long and others to
									// Double; both become BigDecimal so the Ok handler and
									// validateDecimal get one type, for example "12" gives
									// BigDecimal 12.
									if(value instanceof Long) {
										value = new BigDecimal(((Long) value).longValue());
									} else if(value instanceof Double) {
										// BigDecimal.valueOf keeps the decimal digits read, so
										// 0.1 stays 0.1. When fractionDigits is set, the result
										// is rounded HALF_UP, so 12.5 with 2 digits becomes 12.50
										// and 1.005 becomes 1.01.
										value = BigDecimal.valueOf(((Double) value).doubleValue());
										if(champ.getFractionDigits()!=null) {
											value = ((BigDecimal) value).setScale(champ.getFractionDigits().intValue(),RoundingMode.HALF_UP);
										}
									}
								}
								return value;
							}
						};
						
						ftf.setHorizontalAlignment(JTextField.RIGHT);
						DefaultFormatterFactory dff  = (DefaultFormatterFactory) ftf.getFormatterFactory();
						((DefaultFormatter) ftf.getFormatter()).setValueClass(BigDecimal.class);
						// The same null-aware formatter serves null and non-null values, so
						// clearing the text gives a null value instead of a parse failure.
						dff.setNullFormatter(new NullNumberFormatter(df));
						dff.setDefaultFormatter(dff.getNullFormatter());
						//replace the comma
						DefaultFormatter formatter = (DefaultFormatter) dff.getDefaultFormatter();
						// Reflection reads DefaultFormatter's private documentFilter from the
						// current formatter and stores a CommaFilter wrapping it in the default
						// formatter, so a typed "." becomes ","; if the field cannot be reached,
						// the error is logged and the field works without the replacement.
						try {
							Field field = DefaultFormatter.class.getDeclaredField("documentFilter");
							field.setAccessible(true);
							DocumentFilter filter = (DocumentFilter) field.get(ftf.getFormatter());
							CommaFilter mFilter = new CommaFilter(filter);
							field.set(formatter,mFilter);
						} catch(Exception ex) {
							logger.error(ex.getMessage(),ex);
						}
					} 
					//INTEGER
					else if("integer".equals(champ.getDatatype())) {
						// Integer fields use the platform locale's integer format, with its
						// grouping separator.
						NumberFormat nf = NumberFormat.getIntegerInstance();
						ftf = new JValuableFormattedTextField(nf);
						ftf.setHorizontalAlignment(JTextField.RIGHT);
						DefaultFormatterFactory dff  = (DefaultFormatterFactory) ftf.getFormatterFactory();
						NullNumberFormatter nif = new NullNumberFormatter(nf);
						dff.setNullFormatter(nif);
						dff.setDefaultFormatter(nif);
					} else if ("gYear".equals(champ.getDatatype())) {
						NumberFormat nf = NumberFormat.getIntegerInstance();
						nf.setGroupingUsed(false); //no grouping separator
						ftf = new JValuableFormattedTextField(nf);
						ftf.setHorizontalAlignment(JTextField.RIGHT);
						DefaultFormatterFactory dff  = (DefaultFormatterFactory) ftf.getFormatterFactory();
						NullNumberFormatter nif = new NullNumberFormatter(nf);
						dff.setNullFormatter(nif);
						dff.setDefaultFormatter(nif);
						
					}
					else { //STRING
						logger.debug(champ.getCode()+ ": creating a JValuableFormattedTextField");
						ftf = new  JValuableFormattedTextField() {
							public Object getValue() { return getText(); }
							public void setValue(Object value) { 
								if(value != null) {
									setText(value.toString());
								} else { 
									setText(null); 
								}
							}
						};
					}
					//listeners
					ftf.addPropertyChangeListener(PnlEditRow.this);
					//verification des donnees
					ArrayList<MessageInputVerifier> verifiers = new ArrayList<MessageInputVerifier>();
					// One verifier is collected per constraint present on the champ, and they run
					// in this order: length, pattern, then digit range.
					if(champ.getMinLength()!=null || champ.getMaxLength()!=null) {
						logger.debug(champ.getCode() + ": adding LengthInputVerifier");
						verifiers.add(new LengthInputVerifier(champ.getMinLength(),champ.getMaxLength()));
					}
					if(champ.getPattern()!=null) {
						verifiers.add(new PatternInputVerifier(champ.getPattern()));
					}
					//total and fraction digit
					if(champ.getTotalDigits()!=null || champ.getFractionDigits()!=null) {
						logger.debug(champ.getCode() +": adding RangeInputVerifier");
						verifiers.add(new RangeInputVerifier(champ.getTotalDigits(),champ.getFractionDigits()));
					}
					// Fields without any constraint get no verifier, so the Ok handler skips that
					// check for them.
					if(verifiers.size()>0) {
						CompositeInputVerifier civ = new CompositeInputVerifier(verifiers);
						ftf.setInputVerifier(civ);
					}
					ret = ftf;
				}
			else { //creation de la ComboBox
				// Combo boxes are not editable, so the value is always one of the listed items.
				JValuableComboBox cbx = new JValuableComboBox();
				cbx.setEditable(false);
				//create items
				cbx.addItem(EMPTY);
				for(Pair p:champ.getEnumerationValues()) {
					cbx.addItem(p);
				}
				ret = cbx;
			}
			ret.addPropertyChangeListener(PnlEditRow.this);
			ret.setMinimumSize(new Dimension(100,4));
			return ret;
		}
		
	}
	
	/**
	 * FieldReference
	 *
	 */
	private class FieldReference {
		private JLabel lbl;
		private ValuableField field;
		private ChampDTO champ;
		/**
		 * Links a champ's label and field for lookup by code; a null field is refused here, so
		 * entries in referencesChamps always hold a component.
		 */
		public FieldReference(ChampDTO champ,JLabel lbl,ValuableField comp) {
			this.champ = champ;
			this.lbl = lbl; this.field = comp;
			if(comp==null) {
				throw new RuntimeException("comp must not be null for "+champ.getCode()); 
			}
		}
	}

	
	/**
	 * Checks the text length only when the text is non-empty; emptiness is left to the required
	 * check in the Ok handler.
	 */
	private class LengthInputVerifier extends InputVerifier implements MessageInputVerifier {
		Integer minLength = null;
		Integer maxLength = null;
		StringBuilder errorMessage;
		public LengthInputVerifier(Integer minLength,Integer maxLength) {
			this.minLength = minLength;
			this.maxLength = maxLength;
		}
		public boolean verify(JComponent input) {
			boolean valid = true;
			errorMessage = new StringBuilder(); 
			if(input instanceof JFormattedTextField) {
				JFormattedTextField ftf = (JFormattedTextField) input;
				String value = ftf.getText();
				if(value!=null && value.length()>0) {
					if(minLength != null) {
						// With minLength 3, "ab" fails and adds the minimum message; with
						// maxLength 5, "abcdef" fails the other test. Both messages can be
						// reported together.
						boolean longEnough = minLength.compareTo(value.length())<=0;
						if(!longEnough) {
							errorMessage.append("<li>Le champ doit faire au minimum " + minLength + " caractères</li>");
						}
						valid = valid && longEnough;
					}
					if(maxLength != null) {
						boolean shortEnough = maxLength.compareTo(value.length())>=0;
						if(!shortEnough) {
							errorMessage.append("<li>Le champ doit faire au maximum " + maxLength + " caractères</li>");
						}
						valid = valid && shortEnough;
					}
				}
			}
			return valid;
		}
		/**
		 * Returns null when the last verify found nothing; it needs a prior verify call, which
		 * creates the buffer.
		 */
		public String getErrorMessage() {
			if(errorMessage.length() == 0) {
				return null;
			}
			return errorMessage.toString();
		}
	}
	
	/**
	 * Checks a numeric value's digits against totalDigits and fractionDigits through
	 * ChampDTO.validateDecimal.
	 */
	private class RangeInputVerifier extends InputVerifier implements MessageInputVerifier {
		Integer totalDigits = null;
		Integer fractionDigits = null;
		StringBuilder errorMessage;
		public RangeInputVerifier(Integer totalDigits,Integer fractionDigits) {
			this.totalDigits = totalDigits;
			this.fractionDigits = fractionDigits;
		}
		public boolean verify(JComponent input) {
			boolean valid = true;
			errorMessage = new StringBuilder();
			if(input instanceof JValuableFormattedTextField) {
				JValuableFormattedTextField ftf = (JValuableFormattedTextField) input;
				try {
					// commitEdit first moves the typed text into the field's value, so the check
					// sees what is on screen; text that does not parse leaves the field valid
					// here.
					ftf.commitEdit();
					Object value = ftf.getValue();
					if(value!=null) {
						// Integer fields yield Long, which is turned into BigDecimal for
						// validateDecimal; decimal fields already return BigDecimal from their
						// getValue override.
						if(value instanceof Long) {
							value = new BigDecimal(((Long) value).longValue());
						}
						
						try {
							ChampDTO.validateDecimal((BigDecimal) value,totalDigits,fractionDigits);
							} catch(NumberOutOfRangeException ex) {
								valid = false;
								errorMessage.append("<li>Le champ est hors plage. " + ex.getMessage() + "</li>");
							}
						}
					} catch(ParseException pEx) { //cannot commit - not my problem 
					}
				}
				return valid;
			}
		public String getErrorMessage() {
			if(errorMessage.length() == 0) {
				return null;
			}
			return errorMessage.toString();
		}		
	}

	/**
	 * The message is kept after a failure until the next failure replaces it; it is read only
	 * after verify returned false.
	 */
	private class PatternInputVerifier extends InputVerifier implements MessageInputVerifier {
		String pattern;
		private String errorMessages;

		public PatternInputVerifier(String pattern) { this.pattern = pattern; 	}
		public boolean verify(JComponent input) {
			JFormattedTextField ftf = (JFormattedTextField) input;
			String value = ftf.getText();
			// String.matches requires the whole text to match the pattern. Empty text passes, as
			// in LengthInputVerifier, because emptiness is handled by the required check.
			boolean ret = value.length() == 0 || value.matches(pattern);
			if(!ret) {
				errorMessages = "<li>La valeur saisie ne respècte pas le format définit : ".concat(pattern).concat("</li>");
			}
			return ret;
		}
		public String getErrorMessage() {
			return errorMessages;
		}
		
		}
	
	/**
	 * JRequiredLabel
	 *
	 */
	@SuppressWarnings("serial")
	public class JRequiredLabel extends JLabel {
		/**
		 * Plain field name; each state rebuilds the displayed text from it.
		 */
		private String lbl;
		public JRequiredLabel(String lbl) {
			super();
			this.lbl = lbl;
			String newLbl =  "<html>" + lbl + " <font color=\"red\">*</font></html>";
			setText(newLbl);
		}
		public void setEnabled(boolean enabled) {
			// A disabled label gets plain text without HTML, so the asterisk is not red; enabling
			// restores the red asterisk and also clears any warning styling.
			String newLbl = enabled ? "<html>" + lbl + " <font color=\"red\">*</font></html>" : lbl + " *";
			setText(newLbl);
			super.setEnabled(enabled);
		}
		public void setWarning(boolean warn) {
			// A warning shows the whole name and asterisk in red; clearing it returns to the
			// normal enabled look.
			String newLbl = warn ? "<html><font color=\"red\">" + lbl + " *</font></html>" : "<html>" + lbl + " <font color=\"red\">*</font></html>";
			setText(newLbl);
		}
	}
	
	/**
	 * Gives each verifier a readable message after verify; the verify signature matches
	 * InputVerifier's, so the implementing classes satisfy both.
	 */
	private interface MessageInputVerifier {
		public String getErrorMessage();
		public boolean verify(JComponent c);	
	}
	
	private class CompositeInputVerifier extends InputVerifier implements MessageInputVerifier {
		private StringBuilder errorMessage = null;
		private List<MessageInputVerifier> verifiers;
		public CompositeInputVerifier(List<MessageInputVerifier> verifiers) {
			this.verifiers = verifiers;
		}
		/**
		 * Runs the verifiers in order and stops at the first that fails, keeping only its message:
		 * a field that is too long and off-pattern reports just the length message. The field
		 * turns red on failure and white after each verifier that passes.
		 */
		public boolean verify(JComponent input) {
			//si le message d'erreur vaut pas null, y a une erreur
			errorMessage = new StringBuilder();
			for(MessageInputVerifier iv:verifiers) {
				if(!iv.verify(input)) {
					errorMessage.append(iv.getErrorMessage());
					input.setBackground(Color.red);
					return false;
				} else {
					input.setBackground(Color.white);
				}
			}
			return true;
		}
		public String getErrorMessage() {
			// Needs a prior verify call, which creates the buffer.
			return errorMessage.toString();
		}
	}
	
	/**
	 * Wraps the formatter's own filter and rewrites every "." to "," in inserted or replaced text
	 * before passing it on, so "3.14" pasted becomes "3,14"; removals pass through unchanged.
	 */
	private class CommaFilter extends DocumentFilter {
		private DocumentFilter parent; 
		public CommaFilter(DocumentFilter parent) {
			this.parent = parent;
		}
		public void insertString(FilterBypass fb, int offset, String string,AttributeSet attr) throws BadLocationException {
			this.parent.insertString(fb,offset,string.replaceAll("\\.",","),attr);
		}
		public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
			parent.remove(fb,offset,length);
		}
		public void replace(FilterBypass fb, int offset, int length, String text,AttributeSet attrs) throws BadLocationException {
			parent.replace(fb,offset,length,text.replaceAll("\\.",","),attrs);
		}
	}
	/**
	 * Number formatter that maps empty text to a null value and a null value to empty text, so a
	 * numeric field can be left blank.
	 */
	private static class NullNumberFormatter extends NumberFormatter {
		public Object stringToValue(String text) throws ParseException {
			if(text!=null && !"".equals(text)) {
				return super.stringToValue(text);
			} else {
				return null;
			}
		}
		public String valueToString(Object value) throws ParseException {
			if(value==null) { return ""; 	} else { 	return super.valueToString(value);
			}
		}
		public NullNumberFormatter() {
			super();
		}
		public NullNumberFormatter(NumberFormat nf) {
			super(nf);
		}
		
		/**
		 * Exposes the protected getDocumentFilter.
		 */
		public DocumentFilter getMyDocumentFilter() {
			return super.getDocumentFilter();
		}
	}
	
	}
