/*
 * Stand-in written for this project for the fr.gouv.finances.cp.utils.xml.marshal library
 * (which no package registry serves). Only the members the project uses are provided.
 */
package fr.gouv.finances.cp.utils.xml.marshal;

/**
 * Thrown by XmlMarshallable.validate() when an object does not hold a valid definition.
 */
public class InvalidXmlDefinition extends Exception {

    private static final long serialVersionUID = 1L;
}
