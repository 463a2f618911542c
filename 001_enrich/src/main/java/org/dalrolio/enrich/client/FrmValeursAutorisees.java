/*
 * Shows a read-only HTML document in an always-on-top window of 1024 by 768 pixels, and can send
 * that document to a printer. The constructor stores the HTML and then builds the editor pane from
 * it. askForPrinting prints through the editor pane's own printable, not through this class's
 * print method.
 */
package org.dalrolio.enrich.client;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.MessageFormat;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXFrame;
import org.dalrolio.enrich.errors.UnexpectedException;

public class FrmValeursAutorisees extends JXFrame implements Printable {
    private static final Logger logger = Logger.getLogger(FrmEnrichissement.class);
    private String title;
    /**
     * Static, so it holds the content passed to the most recently constructed frame;
     * initComponents reads it just after the constructor has set it.
     */
    private static String htmlContent;
    private JEditorPane editorPane;
	private JScrollPane scrollPane;

    private static final int LARGEUR = 1024;
    private static final int HAUTEUR = 768;
    public FrmValeursAutorisees(String content) {
        super("Description des éléments et listes déroulantes associées", false);
        htmlContent = content;
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        initComponents();
        // Set before pack and setLocationRelativeTo, so the window opens centred on screen and
        // above other windows.
        setAlwaysOnTop(true);
        pack();
        
        addWindowListener(new WindowAdapter() {                        
            @Override
            public void windowClosing(WindowEvent e) {                
            }
        });
        
        setLocationRelativeTo(null);
    }
    
    private void initComponents() {
    	// The "text/html" content type makes the pane render the string as HTML rather than plain
    	// text.
    	editorPane = new JEditorPane("text/html", htmlContent);
    	editorPane.setEditable(false);
    	scrollPane = new JScrollPane(editorPane);
    	scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    	// pack in the constructor sizes the frame from this preferred size; the vertical scroll
    	// bar takes any extra content height.
    	scrollPane.setPreferredSize(new Dimension(LARGEUR, HAUTEUR));
    	scrollPane.setAutoscrolls(false);
    	this.add(scrollPane);
    }

	/**
	 * Reports a single page, index 0, and NO_SUCH_PAGE for any higher index.
	 */
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
			throws PrinterException {
        if (pageIndex > 0) {
            return (NO_SUCH_PAGE);
        } else { 
            return (PAGE_EXISTS);
        }
	}
	
	public void askForPrinting() {    
        PrinterJob pj = PrinterJob.getPrinterJob();
        // Empty header and footer formats, so no text is printed above or below the content.
        pj.setPrintable(editorPane.getPrintable(new MessageFormat(""), new MessageFormat("")));        
        // printDialog returns false when the user cancels, and then nothing is printed.
        if (pj.printDialog()) {
            try { 
                pj.print();                
            } catch (PrinterException pEx) {
                // A printing failure reaches the caller as an unchecked UnexpectedException.
                throw new UnexpectedException(pEx);
            }
        }	
	}

}
