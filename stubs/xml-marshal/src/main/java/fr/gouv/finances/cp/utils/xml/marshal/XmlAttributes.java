/*
 * Stand-in written for this project for the fr.gouv.finances.cp.utils.xml.marshal library
 * (which no package registry serves). Only the members the project uses are provided.
 */
package fr.gouv.finances.cp.utils.xml.marshal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The attributes of one start tag, with typed getters. Only attributes without a namespace are
 * looked up.
 */
public class XmlAttributes {

    /** yyyy-MM-dd, optionally followed by THH:mm:ss, optional fraction, optional zone. */
    private static final Pattern DATE_PATTERN = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2})(?:T(\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d+))?)?(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    private final Attributes atts;

    public XmlAttributes(Attributes atts) {
        this.atts = atts;
    }

    /**
     * @return the value of the attribute without namespace named {@code name}, or null if absent
     */
    public String getValue(String name) {
        String v = atts.getValue("", name);
        return v != null ? v : atts.getValue(name);
    }

    /**
     * @return the attribute as an int, or 0 if it is absent
     */
    public int getIntValue(String name) throws SAXException {
        String v = getValue(name);
        if (v == null) {
            return 0;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new SAXException("Attribute " + name + " is not an integer: " + v, e);
        }
    }

    /**
     * @return true if the attribute is "true" (any case) or "1"; false otherwise, also when absent
     */
    public boolean getBooleanValue(String name) {
        String v = getValue(name);
        if (v == null) {
            return false;
        }
        v = v.trim();
        return "true".equalsIgnoreCase(v) || "1".equals(v);
    }

    /**
     * Reads a date written as yyyy-MM-dd (a full date-time is accepted too).
     *
     * @return the date, or null if the attribute is absent
     */
    public Date getDateValue(String name) throws SAXException {
        return parseDate(name);
    }

    /**
     * Reads a date-time written as yyyy-MM-dd'T'HH:mm:ss (milliseconds and a zone suffix are
     * accepted too).
     *
     * @return the date, or null if the attribute is absent
     */
    public Date getDateTimeValue(String name) throws SAXException {
        return parseDate(name);
    }

    private Date parseDate(String name) throws SAXException {
        String v = getValue(name);
        if (v == null) {
            return null;
        }
        Matcher m = DATE_PATTERN.matcher(v.trim());
        if (!m.matches()) {
            throw new SAXException("Attribute " + name + " is not a date: " + v);
        }
        boolean hasTime = m.group(2) != null;
        SimpleDateFormat format = new SimpleDateFormat(
                hasTime ? XmlOutputter.DATE_TIME_FORMAT : XmlOutputter.DATE_FORMAT);
        format.setLenient(false);
        String zone = m.group(4);
        if (zone != null) {
            format.setTimeZone(TimeZone.getTimeZone("Z".equals(zone) ? "UTC" : "GMT" + zone));
        }
        try {
            Date d = format.parse(hasTime ? m.group(1) + "T" + m.group(2) : m.group(1));
            String fraction = m.group(3);
            if (fraction != null) {
                int millis = Integer.parseInt((fraction + "00").substring(0, 3));
                d = new Date(d.getTime() + millis);
            }
            return d;
        } catch (ParseException e) {
            throw new SAXException("Attribute " + name + " is not a date: " + v, e);
        }
    }
}
