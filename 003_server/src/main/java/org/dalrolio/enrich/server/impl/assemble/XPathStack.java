/*
 * Represents an element path as a stack of qualified names, root first; toString renders it as
 * /a/b from local parts only, and clone builds a new stack holding the same QName objects.
 */
package org.dalrolio.enrich.server.impl.assemble;

import java.util.Stack;

import javax.xml.namespace.QName;

public class XPathStack extends Stack<QName> {
	public String toString() {
		StringBuffer sb = new StringBuffer() ;
		for(int i = 0 ; i < size() ; i++){
			QName qn = elementAt(i) ;
			sb.append("/") ;
			sb.append(qn.getLocalPart()) ;			
		}
		return sb.toString() ;
	}
	
	/**
	 * Overloads rather than overrides Object.equals, so it is chosen only when the argument's
	 * static type is XPathStack.
	 */
	public synchronized boolean equals(XPathStack other) {
		if(other == null) return false ;
		if(size() != other.size()) return false ;
		
		for(int i = 0 ; i < size() ; i++){
			QName here = elementAt(i) ;
			QName qn = other.elementAt(i) ;
			// Namespace URIs must both be null or be equal; prefixes are never compared.
			if(here.getNamespaceURI() == null && qn.getNamespaceURI() != null) return false ;
			if(here.getNamespaceURI() != null && qn.getNamespaceURI() == null) return false ;
			if(here.getNamespaceURI() != null && qn.getNamespaceURI() != null){
				if(!here.getNamespaceURI().equals(qn.getNamespaceURI())) return false ;
			}
			if(!here.getLocalPart().equals(qn.getLocalPart())) return false ;
		}
		
		return true ;
	}
	
	public XPathStack clone() {
		XPathStack other = new XPathStack() ;
		for(int i = 0 ; i < size() ; i++){
			other.push(elementAt(i)) ;
		}
		return other ;
	}
}
