package org.dalrolio.enrich.client.common;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.SystemColor;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.dalrolio.enrich.server.ServerError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A set of common methods or constants used by client modules
 * 
 */
public class ClientUtils {
	private static final Logger logger = LoggerFactory.getLogger(ClientUtils.class);


	/**
	 * Displays a dialog error box with all the ServerError messages composing the given problem
	 * @param error the root of the ServerError list
	 * @param comp the component using the dialog
	 */
	public static void displayErrors(ServerError error, Component comp) {
		boolean containsHtml = false;
		StringBuffer buff = new StringBuffer("<html>");
		ServerError err = error;
		// Walks the cause chain from the root. Entries with code 0 are skipped, so a null root or
		// an all-zero chain shows an empty dialog.
		while (err != null) {
			if (err.getCode() != 0) {
				// Messages are inserted as they are, so any markup they contain is rendered as
				// HTML.
				buff.append("<p>").append(err.getMessage()).append("</p>");
			}
			err = err.getCause();			
		}
		buff.append("</html>");

		logger.info(buff.toString());
		JEditorPane htmlPane = new JEditorPane("text/html", buff.toString());
		// Puts the caret at the start of the text.
		htmlPane.select(0, 0);
		htmlPane.setEditable(false);
		htmlPane.setBackground(SystemColor.control);

		JScrollPane scrollPane = new JScrollPane(htmlPane);
		// The fixed 800x400 size keeps a long chain inside the scroll pane instead of growing the
		// dialog.
		scrollPane.setPreferredSize(new Dimension(800,400));
		JOptionPane.showMessageDialog(comp, scrollPane, "Erreur", JOptionPane.ERROR_MESSAGE);

	}
	
	/**
	 * Displays a dialog with the message of an expected exception.
	 * 
	 * @param e the expected exception
	 * @param comp the component hosting this dialog
	 */
	public static void displayExpectedException(Exception e, Component comp) {
		
		JOptionPane.showMessageDialog(comp, e.getMessage(), "Erreur", JOptionPane.ERROR_MESSAGE);
	}

	

}
