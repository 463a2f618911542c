/*
 * SAX handler that forwards events to a TransformerHandler only while copying is on, so a window
 * of the input document can be copied to another output. currentPath tracks the open elements as
 * QNames. Copying starts when that path equals startPath, or at document start when startPath is
 * null. It stops after the end tag whose path equals stopPath, or after endDocument when stopPath
 * is null. Character data also needs handlingText, which subclasses switch on.
 */
package org.dalrolio.enrich.server.impl.assemble;

import javax.xml.namespace.QName;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class CopyHandler extends DefaultHandler2 {
	private TransformerHandler tHandler;
	private XPathStack startPath;
	private XPathStack stopPath;
	private boolean running;
	private XPathStack currentPath;
	private boolean handlingText;
	
	public CopyHandler(TransformerHandler tHandler, XPathStack startPath,
			XPathStack stopPath) {
		super();
		this.tHandler = tHandler;
		this.startPath = startPath;
		this.stopPath = stopPath;
		this.currentPath = new XPathStack();
		this.handlingText = false;
	}

	@Override
	public void startElement(String uri,
			String localName,
			String qName,
			Attributes attributes)
			 throws SAXException {
		
		// The path is pushed before the comparison, so the start element's own tag and attributes
		// are copied.
		currentPath.push(new QName(uri, localName));
		if (currentPath.equals(startPath) ) {
			running = true;
		}
		if ( running ) {
			tHandler.startElement(uri, localName, qName, attributes);
		}
	}

	@Override
	public void startDocument()
			 throws SAXException {
		if (startPath == null) {
			running = true;
		}
		if ( running ) {
			tHandler.startDocument();
		}
	}

	@Override
	public void characters(char[] ch,
			int start,
			int length)
			 throws SAXException {
		
		// Text passes only while handlingText is also on. It starts off, so text is dropped unless
		// a subclass enables it.
		if ( running  && handlingText) {
			tHandler.characters(ch, start, length);
		}
	}

	@Override
	public void comment(char[] ch,
			int start,
			int length)
			 throws SAXException {
		if ( running ) {
			tHandler.comment(ch, start, length);
		}
	}

	@Override
	public void endDocument()
			 throws SAXException {
		if ( running) {
			tHandler.endDocument();
		}
		if (stopPath == null) {
			running = false;
		}
	}

	@Override
	public void endElement(String uri,
			String localName,
			String qName)
			 throws SAXException {
		if ( running) {
			tHandler.endElement(uri, localName, qName);
		}

		// The comparison runs before the pop, so the matching end tag is still emitted and copying
		// stops right after it.
		if (currentPath.equals(stopPath) ) {
			running = false;
		}
		currentPath.pop();
	}

	@Override
	public void endPrefixMapping(String prefix)
			 throws SAXException {
		// Prefix mappings are forwarded whether or not copying is on.
		tHandler.endPrefixMapping(prefix);	}

	@Override
	public void ignorableWhitespace(char[] ch,
			int start,
			int length)
			 throws SAXException {
		if ( running) {

			tHandler.ignorableWhitespace(ch,start,length);}
	}

	@Override
	public void notationDecl(String name,
			String publicId,
			String systemId)
			 throws SAXException {
		if ( running) {

			tHandler.notationDecl(name, publicId, systemId);}

	}

	@Override
	public void processingInstruction(String target,
			String data)
			 throws SAXException {

		if ( running) {
			tHandler.processingInstruction(target, data);
		}
	}

	@Override
	public void startPrefixMapping(String prefix,
			String uri)
			 throws SAXException {
		// Forwarded even outside the copied window, like endPrefixMapping.
		tHandler.startPrefixMapping(prefix, uri);
	}

	public TransformerHandler gettHandler() {
		return tHandler;
	}

	public XPathStack getCurrentPath() {
		return currentPath;
	}

	protected void setHandlingText(boolean handlingText) {
		this.handlingText = handlingText;
	}

	protected boolean isHandlingText() {
		return handlingText;
	}
	
}
