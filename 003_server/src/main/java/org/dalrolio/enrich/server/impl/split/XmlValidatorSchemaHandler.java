package org.dalrolio.enrich.server.impl.split;

import org.dalrolio.enrich.server.ServerError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Validation du fichier XML avec Schéma
 * Gestion des erreurs à remonter
 */
public class XmlValidatorSchemaHandler extends DefaultHandler {

	/**
	 * allows the caller to determine whether the XML corresponding to an XML Schema has been validated against the namespace of
	 * that XML Schema
	 */
	private boolean xmlvalid = true;

	private static Logger logger = LoggerFactory.getLogger(XmlValidatorSchemaHandler.class);

	private StringBuilder sbErrors;

	private int nbErrorsLogged = 0;

	public static final int MAX_ERRORS = 2;

	private ServerError serverErrors;

	public XmlValidatorSchemaHandler() {
		super();
		sbErrors = new StringBuilder();
		serverErrors = new ServerError();
	}

	/**
	 * Receive notification of a recoverable error.
	 */
	public void error(SAXParseException exception) throws SAXException {
		logError(exception);
		xmlvalid = false;
	}

	/**
	 * Report a fatal XML parsing error.
	 */
	public void fatalError(SAXParseException exception) throws SAXException {
		logError(exception);
		xmlvalid = false;
	}

	/**
	 * Receive notification of a warning.
	 */
	public void warning(SAXParseException exception) throws SAXException {
		// Warnings also mark the document invalid, just like errors.
		logError(exception);
		xmlvalid = false;
	}

	public boolean isXmlvalid() {
		return xmlvalid;
	}

	/**
	 * Récupere les erreurs
	 * @param exception
	 */
	private void logError(SAXParseException exception) {
		// Keeps the text after the first ":" and one more character. Without a ":", indexOf gives
		// -1 and only the first character is dropped. Example: "cvc-type: bad value" gives "bad
		// value".
		String msg = exception.getMessage().substring(exception.getMessage().indexOf(":") + 2, exception.getMessage().length());
		msg = formatMessage(msg);
		String err = "Line : " + exception.getLineNumber() + " : " + msg;
		// The error list gets the message without the line number, unlike the log and getErrors().
		serverErrors.addError(new ServerError(3, msg));
		logger.error(err);
		// Every problem is logged and added to serverErrors, but only the first MAX_ERRORS (2)
		// appear in getErrors().
		if (nbErrorsLogged < MAX_ERRORS) {
			sbErrors.append(err).append("\n");
			nbErrorsLogged++;
		}
	}

	/**
	 * Formate le message d'erreur
	 * @param msg
	 * @return
	 */
	protected static String formatMessage(String msg) {
		StringBuilder b = new StringBuilder();

		// Text between the first "{" and the next "}" is split on commas into an HTML list.
		// Example: "one of {a,b}." gives "one of <ul><li>a</li><li>b</li></ul>.". A "{" with no
		// later "}" leaves the message as it is.
		int ix = msg.indexOf("{");
		if (ix >= 0 && msg.indexOf("}", ix) > ix) {
			b.append(msg.substring(0, ix));
			String s = msg.substring(ix + 1);
			int ix2 = s.indexOf("}");
			String fin = s.substring(ix2 + 1);
			s = s.substring(0, ix2);
			b.append("<ul>");
			for (String item : s.split(",")) {
				b.append("<li>").append(item).append("</li>");
			}
			b.append("</ul>").append(fin);
		} else {
			b.append(msg);
		}

		return b.toString();
	}

	/**
	 * @return erreur en chaine de caractère
	 */
	public String getErrors() {
		return sbErrors.toString();
	}

	/**
	 * @return object server Error
	 */
	public ServerError getServerErrors() {
		return serverErrors;
	}

}
