/*
 * Renders an integer visualisation state in a table cell as one centred icon with no text. The
 * five icons are loaded once from classpath resources in the constructor. The same label instance
 * is returned for every cell, with only its icon changed.
 */
package org.dalrolio.enrich.client.common.renderer;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.dalrolio.enrich.Constants;

public class VisuCellRenderer extends JLabel implements TableCellRenderer {
	ImageIcon redIcon, orangeIcon, greenIcon, generatingIcon, errorIcon;

	public VisuCellRenderer() {
		setHorizontalAlignment(CENTER);
		redIcon = new ImageIcon(this.getClass().getClassLoader().getResource("org/dalrolio/enrich/client/common/red-dot.png"));
		orangeIcon = new ImageIcon(this.getClass().getClassLoader().getResource("org/dalrolio/enrich/client/common/orange-dot.png"));
		greenIcon = new ImageIcon(this.getClass().getClassLoader().getResource("org/dalrolio/enrich/client/common/green-dot.png"));
		generatingIcon = new ImageIcon(this.getClass().getClassLoader().getResource("org/dalrolio/enrich/client/common/calcul.png"));
		errorIcon = new ImageIcon(this.getClass().getClassLoader().getResource("org/dalrolio/enrich/client/common/error.png"));
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// Both null and Boolean values are turned into 0 before the Integer cast. Any other
		// non-Integer value reaches the cast unchanged.
		if (value == null) {
			value = 0;
		}
		if (value instanceof Boolean) {
			value = 0;
		}
		int status = (Integer) value;
		// There is no default branch, so a code that matches none of the five constants keeps
		// whatever icon the shared label last had. The selection and focus flags are not used.
		switch (status) {
			case Constants.VISU_NOT_AVAILABLE :
				setIcon(redIcon);
				break;
	
			case Constants.VISU_MODIFIED :
				setIcon(orangeIcon);
				break;
	
			case Constants.VISU_AVAILABLE :
				setIcon(greenIcon);
				break;
				
			case Constants.VISU_GENERATING :
				setIcon(generatingIcon);
				break;
				
			case Constants.VISU_ERROR :
				setIcon(errorIcon);
				break;
		}		

		return this;
	}
}
