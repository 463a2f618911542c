/*
 * Describes one field of an annex: its code, label, datatype and constraints (length, digit
 * counts, pattern, allowed values), and reads and writes itself as XML. getClasseChamp turns the
 * datatype text into a Java class, and that choice picks the branch taken by formatValue,
 * getXmlExample, getDataFromCsv and getDataFromExcelCell. XML reading goes through getAttributes,
 * then addChild once per Pair child; marshall writes the same attributes and Pairs back. The two
 * parsers turn CSV text or spreadsheet cells into typed values and throw on the first broken rule,
 * using validateDecimal and validateInteger for numbers.
 */
package org.dalrolio.enrich.server.common;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.xml.namespace.QName;

import nl.flotsam.xeger.Xeger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.poi.hssf.usermodel.HSSFHyperlink;
import org.apache.poi.ss.usermodel.Cell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Définition d'un champs d'annexe */
public class ChampDTO implements Serializable, XmlMarshallable {
	
	/**
	 * Output patterns used by formatValue for date, datetime and gYearMonth; input parsing in
	 * getDataFromCsv and getDataFromExcelCell uses dd/MM/yyyy instead.
	 */
	private static final String XML_DATETIME_FMT = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String XML_DATE_FMT = "yyyy-MM-dd";
	private static final String XML_YM_FMT = "yyyy-MM";
	
	/**
	 * Element name written by marshall, returned by getQName and mapped to this class by
	 * DTOParser.
	 */
	public static final QName QN = new QName("odm:enrichissement", "champ");
	
	/**
	 * Samples picked at random by getXmlExample when no enumeration or pattern applies.
	 */
	private static final transient String[] STRINGS = new String[] {
			"Chaîne exemple 1", 
			"Chaîne exemple 2", 
			"Chaîne exemple 3", 
			"Chaîne exemple 4", 
			"Chaîne exemple 5", 
			"Chaîne exemple 6", 
			"Chaîne exemple 7", 
			"Chaîne exemple 8", 
			"Chaîne exemple 9",
	};

	private static final Logger logger = LoggerFactory.getLogger(ChampDTO.class);
	
	private String code;
	private String libelle;
	private String description;
	private String datatype;
	private String primitiveType;
	private boolean required;
	/**
	 * Starts empty rather than null so toString and marshall can iterate it; filled by addChild
	 * while XML is read.
	 */
	private ArrayList<Pair> enumerationValues = new ArrayList<Pair>();
	private String path;
	private String pattern;
	private Integer minLength, maxLength;
	private Integer totalDigits, fractionDigits;
	/**
	 * Defaults to false here, but getAttributes sets true when the XML attribute is absent.
	 */
	private boolean display;

	public ChampDTO() {
		super();
	}
	
	// constructeur technique obligatoire pour le déserialiseur XML
	public ChampDTO(QName name) {
		this();
	}

	/** @return code du champ */
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/** @return type de donnée */
	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	/** @return libellé du champ */
	public String getLibelle() {
		return libelle;
	}

	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}

	public boolean isRequired() {
		return required;
	}

	/**
	 * @param required
	 */
	public void setRequired(boolean required) {
		this.required = required;
	}

	/** @return le type primitif */
	public String getPrimitiveType() {
		return primitiveType;
	}

	public void setPrimitiveType(String primitiveType) {
		this.primitiveType = primitiveType;
	}

	/** @see java.lang.Object#toString() */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append(code).append(": ").append(libelle).append("\n");
		sb.append("\t").append(isRequired() ? "required" : "optional")
				.append("\n");
		sb.append("\t").append(getDatatype()).append(" -> ")
				.append(getPrimitiveType()).append("\n");
		if (enumerationValues.size() > 0) {
			sb.append("\t[ ");
			for (Pair p : enumerationValues)
				sb.append("'").append(p.key).append("-").append(p.libelle)
						.append("' ");
			sb.append("]\n");
		}
		if (pattern != null) {
			sb.append("\tpattern = ").append(pattern).append("\n");
		}
		sb.append(path).append("\n");
		return sb.toString();
	}

	public void addEnumerationValue(Pair val) {
		this.enumerationValues.add(val);
	}

	public ArrayList<Pair> getEnumerationValues() {
		return enumerationValues;
	}

	public void setEnumerationValues(ArrayList<Pair> enumerationValues) {
		this.enumerationValues = enumerationValues;
	}
	
	public String getPattern() {
		return pattern;
	}
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	public Integer getMaxLength() {
		return maxLength;
	}
	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}
	public Integer getMinLength() {
		return minLength;
	}
	public void setMinLength(Integer minLength) {
		this.minLength = minLength;
	}

	/**
	 * A null text keeps the current value; non-numeric text throws NumberFormatException.
	 */
	public void setMinLength(String value) {
		if (value != null) this.minLength = Integer.parseInt(value);
	}

	public void setMaxLength(String value) {
		if (value != null)maxLength =  Integer.parseInt(value);
	}

	public Integer getTotalDigits() {
		return totalDigits;
	}

	public void setTotalDigits(Integer totalDigits) {
		this.totalDigits = totalDigits;
	}
	public void setTotalDigits(String totalDigits) {
		if (totalDigits != null) this.totalDigits = Integer.parseInt(totalDigits);
	}

	public Integer getFractionDigits() {
		return fractionDigits;
	}

	public void setFractionDigits(Integer fractionDigits) {
		this.fractionDigits = fractionDigits;
	}
	public void setFractionDigits(String fractionDigits) {
		if (fractionDigits != null) this.fractionDigits = Integer.parseInt(fractionDigits);
	}
	/**
	 * Unknown or null datatypes are logged and give Object.class, which sends both parsers to
	 * their text branch. gYear maps to Integer and gYearMonth to Date, so they are parsed like
	 * integers and dates.
	 */
	public Class getClasseChamp() {
		String datatype = getDatatype();
		if ("string".equals(datatype)) {
			return String.class;
		} else if ("decimal".equals(datatype)) {
			return BigDecimal.class;
		} else if ("integer".equals(datatype)) {
			return Integer.class;
		} else if ("date".equals(datatype)) {
			return Date.class;
		} else if ("datetime".equals(datatype)) {
			return Date.class;
		} else if ("date".equals(datatype)) {
			return Date.class;
		} else if ("gYear".equals(datatype)) {
			return Integer.class;
		} else if ("gYearMonth".equals(datatype)) {
			return Date.class;
		} else if ("boolean".equals(datatype)) {
			return Boolean.class;
		} else if ("link".equals(datatype)) {
			return HSSFHyperlink.class;
		}
		logger.error("type inconnu: " + getDatatype());
		return Object.class;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isDisplay() {
		return display;
	}

	public void setDisplay(boolean display) {
		this.display= display;
	}
	
	/**
	 * The value must already have the class getClasseChamp gives, since each branch casts it.
	 * Empty text gives null for string, and for date or datetime when the value is the empty
	 * string. An unknown datatype gives a marker text instead of an exception. Example: a decimal
	 * of 1E+3 is written as 1000 by toPlainString.
	 */
	public String formatValue(Object value) {
		String datatype = getDatatype();

		if ("string".equals(datatype)) {
			String s = value.toString();
			if (s.length() == 0) {
				return null;
			}
			return s;
		} else if ("decimal".equals(datatype)) {
			return ((BigDecimal) value).toPlainString();
		} else if ("integer".equals(datatype)) {
			return value.toString();
		} else if ("date".equals(datatype)) {
			return "".equals(value)?null:new SimpleDateFormat(XML_DATE_FMT).format((Date) value);
		} else if ("datetime".equals(datatype)) {
			return "".equals(value)?null:new SimpleDateFormat(XML_DATETIME_FMT).format((Date) value);
		} else if ("gYear".equals(datatype)) {
			return value.toString();
		} else if ("gYearMonth".equals(datatype)) {
			return new SimpleDateFormat(XML_YM_FMT).format((Date) value);
		} else if ("boolean".equals(datatype)) {
			return ((Boolean) value).toString();
		} else if ("link".equals(datatype)) {
			return ((String)value).toString();
		}
		
		return "__unknown_datatype:" + datatype + "__";
	}

	/**
	 * Branches are chosen by class first, so enumeration values and pattern are only used for
	 * string, link or unknown datatypes.
	 */
	public Object getXmlExample() {
		Class clazz = getClasseChamp();
		if ( clazz.equals(BigDecimal.class) ) {
			// Defaults: 6 digits in all and min(2, len-1) decimals. With totalDigits 5 and no
			// fractionDigits, dlen is 2 and the random power is 0..3, so 0.4567 × 10^3 = 456.7
			// becomes 456.70 (scale 2, rounding up).
			int len = (this.totalDigits == null )? 6: totalDigits.intValue();
			int dlen = (this.fractionDigits == null) ? Math.min(2, len-1): fractionDigits.intValue();
			
			int randomPow = new Random().nextInt( len - dlen + 1);
			return new BigDecimal(Math.random() * Math.pow(10, randomPow)).setScale(dlen, RoundingMode.UP);
		}
		else if ( clazz.equals(Integer.class) ) {
			int len = (this.totalDigits == null )? 6: totalDigits.intValue();
			// nextInt(10^len) gives 0 to 10^len - 1, so len 3 gives 0..999, at most len digits.
			return new Integer( new Random().nextInt((int) Math.pow( 10, len)) );
		}
		else if ( clazz.equals(Date.class) ) {
			if ( "datetime".equals( getDatatype()) ) {
				return new Date(); 
			}
			// Plain dates are cut to midnight; only datetime keeps the time of day.
			return DateUtils.truncate( new Date(), Calendar.DAY_OF_MONTH);
		}
		else if ( clazz.equals( Boolean.class)  ) {
			if( new Random().nextInt( 2) == 1) {
				return Boolean.TRUE;
			}
			else {
				return Boolean.FALSE;
			}
		}
		else if ( getEnumerationValues() != null && getEnumerationValues().size() > 0 ) {
			Pair p = getEnumerationValues().get( (int) (Math.random() * getEnumerationValues().size()));
			return p.key;
		}
		else if ( pattern != null && pattern.length() > 0) {
			Xeger generator = new Xeger(pattern);
			return generator.generate();
		}
		else {
			// The sample is padded with dots, then cut. "Chaîne exemple 1" has 16 characters:
			// minLength 20 gives "Chaîne exemple 1...."; maxLength 10 gives "Chaîne exe".
			String example = STRINGS[ (int) (Math.random() * STRINGS.length) ];
			if ( getMinLength() != null && example.length() < getMinLength() ) {
				example = StringUtils.rightPad( example, getMinLength(), "." );
			}
			if ( getMaxLength() != null && example.length() > getMaxLength() ) {
				example = StringUtils.left( example, getMaxLength() );
			}
			return example;
		}
	}

	/**
	 * Convertit et vérifie une valeur lue dans un fichier CSV.
	 * 
	 * @param s valeur lue
	 * @return la valeur convertie, ou null si elle est vide et facultative
	 */
	public Object getDataFromCsv(String s) throws NumberFormatException,	ParseException, UnauthorizedValueException, InvalidLengthException, MissingValueException, NumberOutOfRangeException {
		// An absent value is never checked against the other constraints: it throws
		// MissingValueException only when required, else gives null.
		if (s == null || s.length() == 0) {
			if (isRequired()) {
				throw new MissingValueException();
			}
			return null;
		}

		// Decimals are read with a comma separator and as BigDecimal, so "1234,5" gives 1234.5
		// without passing through double.
		DecimalFormat df = new DecimalFormat("#0.00");
		DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
		dfs.setDecimalSeparator(',');
		df.setDecimalFormatSymbols(dfs);
		df.setParseBigDecimal(true);

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		Class clazz = this.getClasseChamp();

		if (clazz.equals(BigDecimal.class)) {
			try {
				ParsePosition pos = new ParsePosition(0);
				BigDecimal val = (BigDecimal) df.parse(s, pos);
				// The whole text must be consumed: "12,5x" stops parsing at index 4, before its
				// end, so a ParseException is thrown.
				boolean ok = (pos.getIndex() == s.length() && pos
						.getErrorIndex() == -1);
				if (!ok)
					throw new ParseException(s + " n'est pas un nombre valide.",
							pos.getErrorIndex());

				// vérifie les contraintes de totalDigits et fractionDigit
				validateDecimal( val, totalDigits, fractionDigits);

				return val;

			} catch (ParseException ex) {
				throw ex;
			}
		} else if (Integer.class.equals(clazz)) {
			// Text that is not a plain integer, such as "1,5" or " 12", throws
			// NumberFormatException.
			Integer val = new Integer(s);
			// vérifie les contraintes de totalDigits
			validateInteger(val, totalDigits);
			return val;
		} else if (Date.class.equals(clazz)) {
			try {
				return sdf.parse(s);
			} catch (ParseException ex) {
				throw ex;
			}
		} else if (Boolean.class.equals(clazz)) {
			// Only "true", in any case, gives true; any other text gives false without error.
			return Boolean.parseBoolean(s);
		} else {
			// vérifie la liste des valeurs possibles
			if (enumerationValues != null && !enumerationValues.isEmpty()) {
			    // Membership is tested with Pair.equals against a pair whose key and label are
			    // both s.
			    Pair p = new Pair(s, s); 
				if (!enumerationValues.contains(p))
					throw new UnauthorizedValueException(s);
			}

			// Vérifie les contraintes de longueur
			if (getMinLength() != null && getMaxLength() != null) {
				if (getMinLength().intValue() > s.length()
						|| getMaxLength().intValue() < s.length()) {
					throw new InvalidLengthException(
							" a une longueur de " + s.length()
									+ " caractères," + " alors qu'il faut "
									+ "que la longueur soit entre " + getMinLength()
									+ " et " + getMaxLength() + " caractères.");
				}
			} else if(getMinLength() != null) {
				if (getMinLength().intValue() > s.length()) {
					throw new InvalidLengthException(
							" doit faire au moins " + getMinLength() + " caractères");
				}
			} else if(getMaxLength() != null)
				if (getMaxLength().intValue() < s.length()) {
					throw new InvalidLengthException(
							" doit faire au plus "
							+ getMaxLength() + " caractères");
				}
		}
		return s;
	}

	public Object getDataFromExcelCell(Cell cell) throws NumberFormatException,
			ParseException, UnauthorizedValueException,
			InvalidLengthException, MissingValueException, NumberOutOfRangeException {

		// A blank cell, or one whose text is empty, counts as absent, with the same required rule
		// as the CSV path.
		if (cell == null
				|| cell.getCellType() == Cell.CELL_TYPE_BLANK
				|| StringUtils.isEmpty(cell.toString())) {
			if (isRequired()) {
				throw new MissingValueException();
			}
			return null;
		}

		DecimalFormat df = new DecimalFormat("#0.00");
		DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
		dfs.setDecimalSeparator(',');
		df.setDecimalFormatSymbols(dfs);
		df.setParseBigDecimal(true);

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		Class clazz = this.getClasseChamp();

		if (clazz.equals(BigDecimal.class)) {
			BigDecimal val = null;
			if ( cell.getCellType() == Cell.CELL_TYPE_NUMERIC ) {
				// A numeric cell goes through Double.toString so BigDecimal gets the short decimal
				// form: 0.1 becomes 0.1, not the long binary expansion. Text cells are parsed like
				// CSV, with a comma.
				val = new BigDecimal( new Double(cell.getNumericCellValue()).toString());
			} else {
				String textToParse = cell.toString();
				ParsePosition pos = new ParsePosition(0);
				val = (BigDecimal) df.parse(textToParse, pos);
				boolean ok = (pos.getIndex() == textToParse.length() && pos
						.getErrorIndex() == -1);
				if (!ok)
					throw new ParseException(textToParse + " n'est pas un nombre valide.",	pos.getErrorIndex());
			}
			
			// vérifie les contraintes de totalDigits et fractionDigit
			validateDecimal( val, totalDigits, fractionDigits);
			return val;
			
		} else if (Integer.class.equals(clazz)) {
			Integer numValue;
			// Only a numeric cell holding a whole number is taken directly; a numeric 12.5 falls
			// to the text path, and "12.5" throws NumberFormatException.
			if ( cell.getCellType() == Cell.CELL_TYPE_NUMERIC && cell.getNumericCellValue() == (int) cell.getNumericCellValue()) {
				numValue = new Integer( (int) cell.getNumericCellValue());
			} else {
				numValue = new Integer( cell.toString());
			}
			// vérifie les contraintes de totalDigits
			validateInteger(numValue, totalDigits);
			return numValue;
		} else if (Date.class.equals(clazz)) {
			// Numeric cells are read as spreadsheet dates; text cells must be dd/MM/yyyy.
			if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
				return cell.getDateCellValue();						
			} else {
				return sdf.parse(cell.toString());						
			}
		} else if (Boolean.class.equals(clazz)) {
			// A boolean cell is used as is; any other cell follows the parseBoolean rule on its
			// text.
			if (cell.getCellType() == Cell.CELL_TYPE_BOOLEAN) {
				return cell.getBooleanCellValue();
			} else {
				return Boolean.parseBoolean(cell.toString());
			}
		} else {
			// Vérifie l'énumération des valeurs possibles
			if (enumerationValues != null && !enumerationValues.isEmpty()) {
				String s = null;
				// A whole numeric code is written without ".0" (3.0 becomes "3") so it can match
				// an enumeration key. After a match the value is returned without length checks.
				if ( cell.getCellType() == Cell.CELL_TYPE_NUMERIC && cell.getNumericCellValue() == (int) cell.getNumericCellValue()) {
					s = String.valueOf((int)cell.getNumericCellValue());
				} else {
					s = cell.toString();
				}
			    Pair p = new Pair(s, s); // on reprend le code en libellé
				if (!enumerationValues.contains( p  ))
					throw new UnauthorizedValueException(s);
				return s;
			}

			// Free text must come from a string cell; a numeric or boolean cell here throws
			// ParseException with offset 0.
			if (cell.getCellType() == Cell.CELL_TYPE_STRING ) {
				String s = cell.getStringCellValue();

				if (getMinLength() != null && getMaxLength() != null) {
					if (getMinLength().intValue() > s.length()
							|| getMaxLength().intValue() < s.length()) {
						throw new InvalidLengthException(
								" a une longueur de " + s.length()
										+ " caractères," + " alors qu'il faut "
										+ "que la longueur soit entre " + getMinLength()
										+ " et " + getMaxLength()
										+ " caractères.");
					}
				} else if(getMinLength() != null) {
					if (getMinLength().intValue() > s.length()) {
						throw new InvalidLengthException(
							" doit faire au moins " + getMinLength() + " caractères");
					}
				} else if(getMaxLength() != null)
					if (getMaxLength().intValue() < s.length()) {
						throw new InvalidLengthException(
							" doit faire au plus "
								+ getMaxLength() + " caractères");
					}
				return s;
			} else {
				throw new ParseException(cell.toString(), 0);
			}
		}
	}
	
	/**
	 * Trailing zeros are removed before counting, so 123.4500 becomes 123.45: six characters less
	 * the point gives 5 digits. A leading zero counts: -0.05 gives 3 digits. The decimal count is
	 * the scale after stripping, so 1.250 has 2.
	 */
	static public void validateDecimal( BigDecimal val, Integer totalDigits, Integer fractionDigits) throws NumberOutOfRangeException {
		// Vérifie les totalDigits et fraction digits
		BigDecimal clean = val.stripTrailingZeros();

		if (totalDigits != null) {
			String temp = clean.toPlainString();
			int length = temp.length();
			if (temp.indexOf('-') == 0) { // on retire le moins
				length--;
			}
			if (temp.indexOf('.') != -1) { // on retire le point décimal
				length--;
			}
			if (length > totalDigits ) {
				throw new NumberOutOfRangeException( temp + " a plus de " + totalDigits + " chiffres significatifs.");
			}
			temp = null;
		}
		if (fractionDigits != null
				&& clean.scale() > fractionDigits.intValue()) {
			throw new NumberOutOfRangeException(clean.toPlainString() + " a plus de " + fractionDigits	+ " chiffres après la virgule.");
		}
	}
	/**
	 * Counts characters less the minus sign: -123 has 3 digits.
	 */
	static public void validateInteger( Integer val, Integer totalDigits) throws NumberOutOfRangeException {
		// Vérifie les contraintes de totalDigits de l'entier
		if (totalDigits != null) {
			int length = val.toString().length();
			if (val.intValue() < 0) {
				length--;
			}
			if (length > totalDigits.intValue()) {
				throw new NumberOutOfRangeException(val.toString() + " a plus de " + totalDigits + " chiffres significatifs.");
			}
		}
	}

	/**
	 * Text content of the element is ignored; all data comes from attributes and Pair children.
	 */
	@Override
	public void addCharacterData(String text) throws SAXException {
	}

	/**
	 * Every child is cast to Pair; a child of any other class fails with ClassCastException.
	 */
	@Override
	public void addChild(XmlMarshallable aChild, QName aQName) throws SAXException {
		this.enumerationValues.add( (Pair)aChild);
	}

	/**
	 * Numeric attributes are set only when present, so absent ones keep their current value.
	 * display defaults to true and required to false. Returns this, so the parser keeps filling
	 * the same instance.
	 */
	@Override
	public XmlMarshallable getAttributes(XmlAttributes attributes) throws SAXException {
		this.code = attributes.getValue( "code");
		this.datatype = attributes.getValue( "datatype");
		this.description = attributes.getValue( "description");
		this.display = ( attributes.getValue( "display") != null) ? attributes.getBooleanValue( "display"): true;
		this.libelle = attributes.getValue( "libelle");
		if ( attributes.getValue( "max-length") != null )
			this.maxLength = new Integer( attributes.getIntValue( "max-length"));
		if ( attributes.getValue( "min-length") != null )
			this.minLength = new Integer( attributes.getIntValue( "min-length"));
		if ( attributes.getValue( "total-digits") != null )
			this.totalDigits = new Integer( attributes.getIntValue( "total-digits"));
		if ( attributes.getValue( "fraction-digits") != null )
			this.fractionDigits = new Integer( attributes.getIntValue( "fraction-digits"));
		this.path = attributes.getValue( "path");
		this.pattern = attributes.getValue( "pattern");
		this.primitiveType = attributes.getValue( "primitive-type");
		this.required = (attributes.getValue( "required") != null) ? attributes.getBooleanValue( "required"): false;
		return this;
	}

	/**
	 * Returns null for every child.
	 */
	@Override
	public XmlMarshallable getChildToModify(String namespaceURI, String localName, String qName, Attributes attributes) {
		return null;
	}

	/**
	 * Optional attributes are written only when non-null. display and required are always written,
	 * so reading the output back gives the same booleans. Pairs follow as children, in list order.
	 */
	@Override
	public void marshall(XmlOutputter out) {
		out.startTag( QN);
		if ( this.code != null)
			out.addAttribute( "code", this.code);
		if ( this.datatype != null)
			out.addAttribute( "datatype", this.datatype);
		if ( this.description != null)
			out.addAttribute( "description", this.description);
		out.addAttribute( "display", display? "true":"false");
		if ( this.libelle != null)
			out.addAttribute( "libelle", this.libelle);
		if ( this.maxLength != null)
			out.addAttribute( "max-length", this.maxLength.toString());
		if ( this.minLength != null)
			out.addAttribute( "min-length", this.minLength.toString());
		if ( this.totalDigits != null)
			out.addAttribute( "total-digits", this.totalDigits.toString());
		if ( this.fractionDigits != null)
			out.addAttribute( "fraction-digits", this.fractionDigits.toString());
		if ( this.path != null)
			out.addAttribute( "path", this.path);
		if ( this.pattern != null)
			out.addAttribute( "pattern", this.pattern);
		if ( this.primitiveType != null)
			out.addAttribute( "primitive-type", this.primitiveType);
		out.addAttribute( "required", this.required? "true": "false");
		
		for ( Pair p: enumerationValues ) {
			p.marshall( out);
		}

		out.endTag( QN);
	}

	/**
	 * No checks are made after reading.
	 */
	@Override
	public void validate() throws InvalidXmlDefinition {
	}

	@Override
	public QName getQName() {
		return QN;
	}

	/**
	 * Returns the same instance, so changes made through the result also change this object.
	 */
	@Override
	public ChampDTO clone() {
		return this;
	}
	
}
