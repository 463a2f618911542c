/*
 * Shows a JXTable in a scroll pane whose row header is a second, one-column JTable that draws a
 * status icon for each row. The header's model reads its row count and each row's status from the
 * main table's model, which must implement the nested HeaderedTableModel. Change events from the
 * main model are forwarded to the header table so both keep the same length. Selecting rows in the
 * header replaces the main table's row selection with the same row indices.
 */
package org.dalrolio.enrich.client.S530;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LookAndFeel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;

/**
 * Scroll pane showing a table with a row header displaying the status of each row.
 */
public class ScrollableHeaderedTable extends JScrollPane {

	/** main table */
	private JXTable maintable = null;
	private JTable headerTable = null;

	private static final Icon EMPTY_ICON = new ImageIcon(
			ScrollableHeaderedTable.class.getResource("/org/dalrolio/enrich/client/common/rowNormal.png"), "empty");
	private static final Icon NEW_ICON = new ImageIcon(
			ScrollableHeaderedTable.class.getResource("/org/dalrolio/enrich/client/common/rowNew.png"), "new");
	private static final Icon MODIFIED_ICON = new ImageIcon(
			ScrollableHeaderedTable.class.getResource("/org/dalrolio/enrich/client/common/rowModified.png"),
			"modified");
	private static final Icon DELETED_ICON = new ImageIcon(
			ScrollableHeaderedTable.class.getResource("/org/dalrolio/enrich/client/common/rowDeleted.png"),
			"deleted");
	private static final Icon MANDATORY_ICON = new ImageIcon(
			ScrollableHeaderedTable.class.getResource("/org/dalrolio/enrich/client/common/green-dot.png"),
			"mandatory");

	public ScrollableHeaderedTable( JXTable maintable ) {
		super(maintable);

		this.maintable = maintable;

		final TableModel tm = maintable.getModel();
		// The check runs before the header table is built, because RowHeaderTableModel needs
		// getRowStatus from the main model.
		if (!(tm instanceof HeaderedTableModel)) {
			throw new RuntimeException(
					"The table of a ScrollableHeaderedTable must have a model that implements "
							+ "org.dalrolio.tests.editableTable.ScrollableHeaderedTable.HeaderedTableModel");
		}
		// set Row Header Table Render
		final TableCellRenderer renderer = new RowHeaderCellRenderer();

		// create rowHeader table and add renderers
		headerTable = new JTable(new RowHeaderTableModel((HeaderedTableModel) tm)) {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				super.valueChanged(e);
				// Acts only once the selection has settled. For example, with header rows 1 and 3
				// selected, the main selection is first cleared over 0..n-1, then the intervals
				// 1–1 and 3–3 are added.
				if (!e.getValueIsAdjusting()) {
					// On an empty table, n-1 would be -1, so the clearing interval would be
					// invalid.
					if (maintable.getRowCount() > 0) { // care about empty tables
						maintable.removeRowSelectionInterval(0, maintable.getRowCount() - 1);
						int[] selectedRows = getSelectedRows();
						for (int i : selectedRows) {
							maintable.addRowSelectionInterval(i, i);
						}
					}
				}
			}
		};
		LookAndFeel.installColorsAndFont(headerTable,
				"TableHeader.background", "TableHeader.foreground", "TableHeader.font");

		headerTable.setDefaultRenderer(Integer.class, renderer);
		headerTable.setIntercellSpacing(new Dimension(0, 0));
		Dimension d = headerTable.getPreferredScrollableViewportSize();
		// The header is fixed at 20 pixels wide, just enough for the icon, instead of the table's
		// default viewport width.
		d.width = 20;
		headerTable.setPreferredScrollableViewportSize(d);
		// Header rows use the same height so they line up with main rows. The height is copied
		// once, here, so later changes to the main table's row height do not reach the header.
		headerTable.setRowHeight(maintable.getRowHeight());

		setRowHeaderView(headerTable);

		maintable.getModel().addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				// Events from the main model are re-targeted at the header's model with the same
				// rows and type, over its one column. This keeps the header's row count and
				// repaint in step with the main table.
				headerTable.tableChanged(new TableModelEvent(headerTable.getModel(), e.getFirstRow(), e.getLastRow(),
						TableModelEvent.ALL_COLUMNS, e.getType()));
			}
		});

	}

	/**
	 * row header table model
	 */
	private class RowHeaderTableModel extends AbstractTableModel {

		private HeaderedTableModel model;

		public RowHeaderTableModel( HeaderedTableModel model ) {
			this.model = model;
		}

		@Override
		public int getRowCount() {
			return model.getRowCount();
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public Object getValueAt( final int rowIndex, final int columnIndex ) {
			// The column index is ignored. The raw status int is the cell value, and
			// getColumnClass returns Integer so that JTable picks the renderer registered for
			// Integer.
			return model.getRowStatus(rowIndex);
		}

		@Override
		public String getColumnName( int column ) {
			return "";
		}

		@Override
		public Class<?> getColumnClass( final int columnIndex ) {
			return Integer.class;
		}

		@Override
		public boolean isCellEditable( int rowIndex, int columnIndex ) {
			return false;
		}

	}

	/**
	 * interface aditionelle à un TableModel que doit implémenter le modèle de la table
	 *
	 */
	public interface HeaderedTableModel extends TableModel {

		/**
		 * The statuses are bit flags that can be combined, which is why the renderer tests them
		 * with & rather than equality.
		 */
		public static final int ROW_STATUS_NONE = 0;
		public static final int ROW_STATUS_NEW = 1;
		public static final int ROW_STATUS_MODIFIED = 2;
		public static final int ROW_STATUS_DELETED = 4;
		public static final int ROW_NEVER_EDITED = 8;

		public int getRowStatus( int row );
	}

	/**
	 * renderer displaying an icon
	 */
	private class RowHeaderCellRenderer extends DefaultTableCellRenderer {

		public RowHeaderCellRenderer() {
			// EMPTY_ICON is set up front as the default before any cell is rendered.
			setIcon(EMPTY_ICON);
			setAlignmentY(TOP_ALIGNMENT);
			setOpaque(true);
			setBorder(noFocusBorder);
		}

		@Override
		public Component getTableCellRendererComponent( JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column ) {

			// The deleted flag takes precedence, then new, then modified. For example, status 5
			// (NEW|DELETED) shows the deleted icon. Status 8 or 0 sets no checked bit, so it falls
			// to the empty icon.
			int status = (Integer) value;
			// set icon
			if ((status & HeaderedTableModel.ROW_STATUS_DELETED) > 0) {
				setIcon(DELETED_ICON);
			} else if ((status & HeaderedTableModel.ROW_STATUS_NEW) > 0) {
				setIcon(NEW_ICON);
			} else if ((status & HeaderedTableModel.ROW_STATUS_MODIFIED) > 0) {
				setIcon(MODIFIED_ICON);
			}	else {
				setIcon(EMPTY_ICON);
			}
			// The same component is returned for every cell, so each call must set the icon in
			// every branch to avoid keeping the previous row's icon.
			return this;
		}

	}

}
