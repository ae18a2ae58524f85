/*
 * Holds one parameter's name, type code, precision and scale together with its value as serialized
 * bytes. The setValue methods turn a Java value into those bytes through Convert, and setValueObj
 * picks the conversion from the value's class. getValueObj turns the bytes back into a Java object
 * chosen by type code, precision and scale. Binary data is kept in its escaped form and decoded on
 * read.
 */
package com.draleza.cfa.transport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dataitem is a single input or output parameter. It stores the parameter value
 * internally as a byte array (serialized). It allows the parameter to be
 * set or retrieved from the object i.e. deserialised to the appropriate type.
 * <p>
 * This data type is used internally.
 */

public final class DataItem {

	private String name;
	private int type;
	private int precision;
	private int scale;
	private byte[] value;
	/**
	 * Dates travel as eight-digit year, month and day text with no time part, so the time of day
	 * is lost on a round trip.
	 */
	private static SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

	public DataItem(String name, int type, int precision, int scale) {
		this.name = name;
		this.type = type;
		this.precision = precision;
		this.scale = scale;

		value = null;
	}

	/**
	 * Sets the underlying serialized data value to Byte array provided.
	 * 
	 * @param pValue Internal bytes containing serialized form of data.
	 */
	public void setValue(final byte[] pValue) {
		value = pValue;
	}

	/**
	 * Sets the underlying serialized representation of the data item as a
	 * byte array, where the binary data is provided as a regular byte
	 * array (not encoded).
	 * 
	 * @param pValue Binary data to be encoded into internal byte
	 *            array representation.
	 */
	public void setValueBin(final byte[] pValue) {
		// The stored bytes are the escaped form; getValueBin undoes it, while getBytes returns the
		// escaped bytes as they are.
		value = Convert.encodeBinary(pValue);
	}

	/**
	 * Sets the underlying serialized representation of the data item using
	 * a string.
	 * 
	 * @param pValue
	 */
	public void setValueStr(final String pValue) {
		value = Convert.StrToBytes(pValue);
	}

	public void setValueInt(final int pValue) {
		value = Convert.IntToBytes(pValue);
	}

	public void setValueDbl(final double pValue) {
		value = Convert.DblToBytes(pValue);
	}

	public void setValueBool(final boolean pValue) // setValueBool
	{
		value = Convert.BoolToBytes(pValue);
	}

	/**
	 * Checks run in this order; Long, BigDecimal and any other type not listed fall through to
	 * toString, so a Long 5 is stored as the text "5".
	 */
	public void setValueObj(final Object pValue) {
		if (pValue instanceof String) {
			setValueStr((String) pValue);
		} else if (pValue instanceof Integer || pValue instanceof Short) {
			setValueInt(((Number) pValue).intValue());
		} else if (pValue instanceof Double || pValue instanceof Float) {
			setValueDbl(((Number) pValue).doubleValue());
		} else if (pValue instanceof Date) {
			setValueStr(df.format((Date) pValue));
		} else if (pValue instanceof Boolean) {
			setValueBool(((Boolean) pValue).booleanValue());
		} else if (pValue instanceof byte[]) {
			setValueBin((byte[]) pValue);
		} else { // default
			setValueStr(pValue.toString());
		}
	}

	public byte[] getBytes() {
		return value;
	}

	public byte[] getValueBin() {
		return Convert.decodeBinary(value);
	}

	public String getValueStr() {
		return Convert.BytesToStr(value);
	}

	public int getValueInt() {
		return Convert.BytesToInt(value);
	}

	public double getValueDbl() {
		return Convert.BytesToDbl(value);
	}

	public boolean getValueBool() {
		return Convert.BytesToBool(value);
	}

	public void setBytes(byte[] value) {
		this.value = value;
	}

	public Object getValueObj() {
		// A type code outside the five constants leaves the result null.
		Object result = null;

		// Use the type field to determine the return type
		switch (type) {
			case Constants.CHARACTER:
				result = getValueStr();
				break;
			case Constants.NUMBER:
				// Precision 10 or more comes back as a String, since such values may not fit an
				// int; otherwise a positive scale gives a Double and scale 0 an Integer. For
				// example, precision 5 with scale 2 yields a Double, and precision 12 yields a
				// String.
				if (precision >= 10)
				{
					result = this.getValueStr(); // large numbers are returned as strings
				} else
					// integer or double
					if (scale > 0) {
						result = new Double(getValueDbl());
					} else {
						result = new Integer(getValueInt());
					}

				break;
			case Constants.DATE:
				try {
					// Uses the same yyyyMMdd format as setValueObj, so a stored Date reads back at
					// midnight of that day in the default time zone.
					result = df.parse(getValueStr());
				} catch (ParseException e) {
					// invalid dates are returned as the epoch
					result = new Date(0);
				}
				break;
			case Constants.BOOLEAN:
				result = new Boolean(getValueBool());
				break;
			case Constants.BINARY:
				// Returns the decoded bytes, not the escaped form held in value.
				result = getValueBin();
				break;

		} // switch

		return result;
	}

	public String getName() {
		return name;
	}

	/**
	 * Constants for the data item types.
	 */
	public interface Constants {

		/**
		 * Character data, mapped to Java type <tt>String</tt>.
		 */
		public static final int CHARACTER = 1;

		/**
		 * Numeric data, mapped to <tt>Integer</tt>, <tt>Double</tt> or
		 * <tt>String</tt> depending on precision and scale.
		 */
		public static final int NUMBER = 2;

		/**
		 * Date data, mapped to Java type <tt>java.util.Date</tt>.
		 */
		public static final int DATE = 3;

		/**
		 * Boolean data, mapped to Java type <tt>Boolean</tt>.
		 */
		public static final int BOOLEAN = 4;

		/**
		 * Binary data, mapped to Java type <tt>byte[]</tt>.
		 */
		public static final int BINARY = 5;
	} // Constants

}
