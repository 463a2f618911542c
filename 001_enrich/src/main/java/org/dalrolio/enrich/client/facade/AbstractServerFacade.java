package org.dalrolio.enrich.client.facade;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.dalrolio.enrich.Constants;
import org.dalrolio.enrich.errors.UnexpectedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * What the facades share on the client side: the application properties and the refresh period
 * read from them, documents as bytes and back, and the opening of a generated document with the
 * desktop's application.
 */
public abstract class AbstractServerFacade implements ServerFacade {

	private static final Logger logger = LoggerFactory.getLogger(AbstractServerFacade.class);

	/** Refresh period of the visualisation status, in seconds, when the configuration sets none. */
	private static final int DEFAULT_REFRESH_INTERVAL = 5;

	private Properties applicationProperties;

	public int getTimeForRefreshVisualisationflux() {
		String interval = applicationProperties == null ? null : applicationProperties.getProperty(Constants.TIME_REFRESH_VISUALISATION_FLUX);
		return interval == null ? DEFAULT_REFRESH_INTERVAL : Integer.parseInt(interval.trim());
	}

	public void setApplicationProperties(Properties properties) {
		this.applicationProperties = properties;
	}

	public Properties getApplicationProperties() {
		return applicationProperties;
	}

	/**
	 * A DOM the client can modify (the client removes the empreinte attribute of the root).
	 */
	protected static Document toDocument(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(data));
		} catch (ParserConfigurationException | SAXException | IOException ex) {
			throw new UnexpectedException(ex);
		}
	}

	protected static byte[] toBytes(Document data) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(data), new StreamResult(baos));
			return baos.toByteArray();
		} catch (TransformerException ex) {
			throw new UnexpectedException(ex);
		}
	}

	/**
	 * Writes the content to a temporary file and opens it with the desktop's application.
	 */
	protected void open(byte[] content, String suffix) {
		if (content == null) {
			nothingToShow();
			return;
		}
		try {
			String tmp = applicationProperties == null ? null : applicationProperties.getProperty(Constants.PROP_ROOT_LOCATION_TMP);
			File dir = tmp == null || tmp.trim().isEmpty() ? null : new File(tmp);
			if (dir != null) {
				dir.mkdirs();
			}
			File f = File.createTempFile("enrich", suffix, dir);
			f.deleteOnExit();
			FileUtils.writeByteArrayToFile(f, content);
			Desktop.getDesktop().open(f);
		} catch (IOException ex) {
			logger.error("open", ex);
			throw new UnexpectedException(ex);
		}
	}

	protected static void nothingToShow() {
		JOptionPane.showMessageDialog(null, "Aucun document n'a encore été généré pour ce flux.",
				"Visualisation", JOptionPane.INFORMATION_MESSAGE);
	}
}
