/*
 * Static helpers that turn ints, doubles and booleans into their text form as bytes and back
 * again. They also escape binary data with a reversible scheme in which byte 1 marks an escape and
 * runs of zero bytes are shortened to a marker and a length.
 */
package com.draleza.cfa.transport;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/*
 * Convert provides a set of static methods for converting between bytes (raw representation of a value),
 * strings (printable representation) and the int, double and boolean types, plus binary encoding/decoding.
 */

public class Convert {

	/**
	 * Up to 29 fraction digits, with no trailing zeros and no grouping; for example 2.50 becomes
	 * "2.5" and 3.0 becomes "3". The decimal point is always '.', whatever the default locale,
	 * so that StrToDbl reads the text back.
	 */
	static DecimalFormat df = new DecimalFormat("#.#############################",
		DecimalFormatSymbols.getInstance(Locale.ROOT));

	// bytes
	public static String BytesToStr(byte[] pBytes) {
		// Both this and StrToBytes use the platform default charset.
		return new String(pBytes);
	}

	public static int BytesToInt(byte[] pBytes) {
		return StrToInt(new String(pBytes));
	}

	public static double BytesToDbl(byte[] pBytes) {
		return StrToDbl(new String(pBytes));
	}

	// Str
	public static byte[] StrToBytes(final String pStr) {
		return pStr.getBytes();
	}

	public static int StrToInt(final String pStr) {
		// An empty string reads as 0 instead of failing; other non-numeric text still makes
		// Integer.parseInt throw NumberFormatException.
		if (pStr.length() == 0)
			return 0;
		return Integer.parseInt(pStr);
	}

	public static double StrToDbl(final String pStr) {
		if (pStr.length() == 0)
			return 0;

		return Double.valueOf(pStr).doubleValue();
	}

	// Int
	public static byte[] IntToBytes(final int pInt) {
		return String.valueOf(pInt).getBytes();
	}

	public static String IntToStr(final int pInt)
	{
	    return String.valueOf(pInt);
	}

	public static double IntToDbl(final int pInt) {
		return pInt;
	}

	// Dbl etc.
	public static byte[] DblToBytes(final double pDbl) {
		return DblToStr(pDbl).getBytes();
	}

	public static String DblToStr(final double pDbl) {
		return df.format(pDbl);
	}

	public static int DblToInt(final double pDbl) {
		// The cast drops the fraction toward zero, so 2.9 gives 2 and -2.9 gives -2.
		return (int) pDbl;
	}

	// Booleans
	public static byte[] BoolToBytes(final boolean pBool) {
		final byte lResult[] = new byte[1];
		// Encoded as the single character '1' for true or '0' for false.
		lResult[0] = pBool ? (byte) '1' : (byte) '0';
		return lResult;
	}

	public static boolean BytesToBool(final byte[] pBytes) {
		// Only the first byte is read, and any value other than '0' counts as true.
		return pBytes[0] != '0';
	}

	/**
	 * Binary encoding.
	 * <p/>
	 * <b>Code</b>
	 * <ul>
	 * <li>(Ascii 1) -> (Ascii 1) (Ascii 1)
	 * <li>(Ascii 0) repeated n times -> (Ascii 1) (n+1) (runs of up to 254)
	 * </ul>
	 */
	public static byte[] encodeBinary(final byte[] pValue) // encodeBinary
	{
		final ByteArrayOutputStream lBuffer = new ByteArrayOutputStream(pValue.length);

		byte lChar; // What are we looking at
		int lCharCount; // length of the current run of ascii 0

		lCharCount = 0;
		for ( int lIndex = 0; lIndex < pValue.length; lIndex++ ) // For everything in array
		{
			lChar = pValue[ lIndex ];
			// Example: {0,0,0,5,1} encodes to {1,4,5,1,1}: three zeros give marker 1 and length
			// 3+1, 5 is copied, and 1 is escaped as 1,1. A run stops at 254 zeros so that its
			// length byte, 255, still fits in one byte, and the next zero starts a new run.
			if (lChar == (byte) 0 && lCharCount < 254) // Only support a maximum of 254
			{
				lCharCount++; // keep a count of how many empty chars
			} else { // Not a null, or run is full: flush the run
				if (lCharCount > 0)
				{
					lBuffer.write(1);
					lBuffer.write(lCharCount + 1);
					lCharCount = 0; // Reset count
				}
				if (lChar == (byte) 0) {
					lCharCount = 1; // Start a run again
				} else if (lChar == (byte) 1) { // 1 is the special character, so escape it
					lBuffer.write(1);
					lBuffer.write(1);
				} else {
					lBuffer.write(lChar);
				}
			}
		} // for
		// A run that reaches the end of the input has not been written by the loop, so it is
		// flushed here.
		if (lCharCount > 0) // we must have a run still
		{
			lBuffer.write(1);
			lBuffer.write(lCharCount + 1);
		}
		return lBuffer.toByteArray();
	} // encodeBinary

	/**
	 * Binary decoding, the reverse of encodeBinary.
	 */
	public static byte[] decodeBinary(final byte[] pValue) // decodeBinary
	{
		byte lChar;
		int lCount;

		final ByteArrayOutputStream lBuffer = new ByteArrayOutputStream(pValue.length);
		for ( int lIndex = 0; lIndex < pValue.length; lIndex++ ) {
			lChar = pValue[ lIndex ];
			if (lChar != 1) {
				lBuffer.write(lChar);
			} else // need to get next char
			{
				lIndex++;
				// The byte after a marker is masked because lengths above 127 are negative as Java
				// bytes. A value of 1 means a literal 1, and any larger n means n minus 1 zeros.
				lCount = pValue[ lIndex ] & 0xFF; // run lengths go up to 255
				if (lCount == 1) { // single char
					lBuffer.write(1);
				} else { // MUST be a run
					for ( int lIndex2 = 0; lIndex2 < lCount - 1; lIndex2++ ) // add empty bytes
					{
						lBuffer.write(0);
					}
				}

			}
		}
		return lBuffer.toByteArray();
	} // decodeBinary

}
