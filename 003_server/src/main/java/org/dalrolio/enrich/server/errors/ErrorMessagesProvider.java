/*
 * Maps an integer error code and a locale to a message read from an XML resource on the classpath,
 * and caches one message array per locale in a static table. getErrorMessage looks the locale up
 * in the cache, and on a miss loadErrorMessages parses the file. The loader sizes an array from
 * the highest code attribute and fills each slot by its code. When loading fails for a locale
 * other than France, the French messages are loaded and cached under the requested locale.
 */
package org.dalrolio.enrich.server.errors;

import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import net.sf.saxon.xpath.XPathFactoryImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ErrorMessagesProvider
{
	/**
	 * Static cache shared by every caller. It is keyed by Locale equality, so fr_FR and fr are
	 * separate entries, each loaded on its first use.
	 */
	private static Hashtable<Locale, String[]> errorsMap = new Hashtable<Locale, String[]>();
	private static final Logger logger = LoggerFactory.getLogger(ErrorMessagesProvider.class);

	public static String getErrorMessage(int errorCode, Locale locale)
	{
		String[] errorMessages = errorsMap.get(locale);
		// Lookup and load are not done under one lock, so two first calls for the same locale may
		// each parse the file; the later put replaces the earlier array.
		if (errorMessages == null) errorMessages = loadErrorMessages(locale);
		// A code above the highest code in the file lies outside the array, and a code missing
		// from the file gives null.
		return errorMessages[errorCode];
	}

	public static String getErrorMessage(int errorCode)
	{
		return getErrorMessage(errorCode, Locale.getDefault());
	}


	private static String[] loadErrorMessages(Locale l)
	{
		StringBuffer resName = new StringBuffer();
		// Country is appended before language. Locale.FRANCE (country FR, language fr) gives
		// message-FR-fr.xml, and a language-only locale such as fr gives message-fr.xml.
		resName.append("org/dalrolio/enrich/server/errors/message");
		if (l.getCountry().length() > 0)
			resName.append("-").append(l.getCountry());
		if (l.getLanguage().length() > 0)
			resName.append("-").append(l.getLanguage());
		resName.append(".xml");
		DocumentBuilderFactory domFactory =
			DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		String[] msgs = null;
		try
		{
			DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
			Document doc =
				domBuilder.parse(ErrorMessagesProvider.class.getClassLoader().getResourceAsStream(resName.toString()));
			XPathFactory xpf = new XPathFactoryImpl();
			XPath xp = xpf.newXPath();
			Double maxCode =
				(Double) xp.evaluate(
					"max(/ErrorMessages/Error/@code)",
					doc,
					XPathConstants.NUMBER);
			// The length is the highest code plus one so that every code can be used as an index;
			// for example, codes 0 to 11 give 12 slots.
			msgs = new String[maxCode.intValue() + 1];
			Object xpRet =
				xp.evaluate(
					"/ErrorMessages/Error",
					doc,
					XPathConstants.NODESET);
			// selon l'implementation XPath, le resultat est une List ou une NodeList
			if (xpRet instanceof List)
			{
				List<Element> els = (List<Element>) xpRet;
				for (Element el : els)
				{
					String msg = xp.evaluate("./text()", el);
					String sCode = el.getAttribute("code");
					int code = Integer.parseInt(sCode);
					msgs[code] = msg;
				}
			}
			else
			{
				NodeList nl = (NodeList) xpRet;
				for (int i = 0; i < nl.getLength(); i++)
				{
					Element el = (Element) nl.item(i);
					String msg = xp.evaluate("./text()", el);
					String sCode = el.getAttribute("code");
					int code = Integer.parseInt(sCode);
					msgs[code] = msg;
				}

			}
		}
		catch (Exception ex)
		{
			logger.error("while loading error messages", ex);
			// Les messages n'existent qu'en français : ils servent pour toute autre locale.
			if (!Locale.FRANCE.equals(l)) msgs = loadErrorMessages(Locale.FRANCE);
		}
		// The result is cached under the requested locale even when it came from the French
		// fallback, so the fallback file is parsed once per locale.
		errorsMap.put(l, msgs);
		return msgs;
	}
}
