/*
 * Converts between byte arrays, strings, ints and doubles, with numbers carried as decimal text in
 * the platform default charset. The byte forms always pass through the string forms, so an empty
 * byte array reads as 0 or 0.0, just as an empty string does.
 */
package com.draleza.remote;

class Convert {
    public static String BytesToStr(byte[] value) { return new String(value); }
    public static int BytesToInt(byte[] value) { return StrToInt(BytesToStr(value)); }
    public static double BytesToDbl(byte[] value) { return StrToDbl(BytesToStr(value)); }

    public static byte[] StrToBytes(String value) { return value.getBytes(); }
    public static int StrToInt(String value) {
        if (value.length() == 0) return 0;
        return Integer.parseInt(value);
    }
    public static double StrToDbl(String value) {
        if (value.length() == 0) return 0.0;
        return Double.valueOf(value).doubleValue();
    }
    public static byte[] IntToBytes(int value) { return StrToBytes(IntToStr(value)); }
    public static String IntToStr(int value) { return String.valueOf(value); }
    public static double IntToDbl(int value) { return value; }
    public static byte[] DblToBytes(double value) { return StrToBytes(DblToStr(value)); }
    public static String DblToStr(double value) { return String.valueOf(value); }
    /**
     * The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
     */
    public static int DblToInt(double value) { return (int)value; }
}
