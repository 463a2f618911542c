package org.dalrolio.enrich.client.common.renderer;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Draws the header of the generation sommaire table with the table header look. A column name
 * holding "\n", such as "Lien visu.\n PDF", gives two centred lines. The table reuses this one
 * label for every column.
 */
public class SomGenHeaderRenderer extends JLabel implements TableCellRenderer {

	public SomGenHeaderRenderer() {
		setHorizontalAlignment(CENTER);
		setOpaque(true);
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		setFont(UIManager.getFont("TableHeader.font"));
		setForeground(UIManager.getColor("TableHeader.foreground"));
		setBackground(UIManager.getColor("TableHeader.background"));
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		setText("<html><center>" + String.valueOf(value).replace("\n", "<br>") + "</center></html>");
		return this;
	}
}
