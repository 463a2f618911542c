package org.dalrolio.enrich.server.impl.xsomSchema;

import java.io.Serializable;
import java.util.Properties;

public class Documentation implements Serializable {

	public static final String PROP_DISPLAY = "display";
	private String libelle;
	private String description;
	private String pathToElement;
	private Properties props = new Properties();

	/**
	 * Constructor
	 */
	public Documentation() {
		// display is "true" until setProperty overrides it. isDisplay accepts only the exact,
		// case-sensitive string "true".
		props.put(PROP_DISPLAY, "true");
	}

	/**
	 * getter description
	 * @return null si vide
	 */
	public String getDescription() {
		if (description == null) {
			// The fallback to libelle is stored, so after the first read a later setLibelle no
			// longer changes the description.
			description = libelle;
		}

		return description;
	}

	/**
	 * setter description
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * getter libelle
	 * @return null si vide
	 */
	public String getLibelle() {
		return libelle;
	}

	/**
	 * setter libelle
	 * @param libelle
	 */
	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}

	/**
	 * Set property of an element
	 * @param propName
	 * @param value
	 */
	public void setProperty(String propName, String value) {
		props.put(propName, value);
	}

	/**
	 * getter display
	 * Property display is set to true by default if not set in the property.
	 * @return
	 */
	public boolean isDisplay() {
		return "true".equals(props.getProperty(PROP_DISPLAY));
	}

	/**
	 * Get path to element
	 * @return
	 */
	public String getPathToElement() {
		return pathToElement;
	}

	/**
	 * setter path
	 * @param pathToElement
	 */
	public void setPathToElement(String pathToElement) {
		this.pathToElement = pathToElement;
	}

}
