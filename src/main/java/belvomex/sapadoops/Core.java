/*
 * Holds shared helpers for the SAP operations: two parallel language lookup arrays, two functions
 * that strip text down to allowed characters, and ColumnInfo. ColumnInfo stores raw column
 * metadata and derives a type, size and scale from the ABAP type code the first time one is
 * requested. It is an inner class, so each instance needs an enclosing Core.
 */
package belvomex.sapadoops;

import XcoreXsapX10X5296.Utils;

import belvomex.sap.RSBException;

public class Core
{
  // Single-character language keys, paired by index with LANGUAGE_CODES.
  public static final char[] LANGUAGE_KEYS = {'a', 'A', 'W', 'c', '1', 'M', '6', 'C', 'K', 'N', 'E', '9', 'U', 'F',
      'D', 'G', 'B', 'H', 'b', 'i', 'I', 'J', '3', 'Y', 'X', '7', 'O', 'L', 'P', 'Z', '4', 'R', '0', 'd', 'Q', '5',
      'S', 'V', '2', 'T', '8'};

  /**
   * Both arrays hold 41 entries, so adding or removing an entry in either one shifts every pairing
   * after it.
   */
  public static final String[] LANGUAGE_CODES = {"AF", "AR", "BG", "CA", "ZH", "ZF", "HR", "CS", "DA", "NL", "EN",
      "ET", "FI", "FR", "DE", "EL", "HE", "HU", "IS", "ID", "IT", "JA", "KO", "LV", "LT", "MS", "NO", "PL", "PT",
      "Z1", "RO", "RU", "SR", "SH", "SK", "SL", "ES", "SV", "TH", "TR", "UK"};

  /**
   * Keeps only ASCII letters, digits and underscore: 'Mat-Nr 1' becomes 'MatNr1'. Null stays null,
   * and input with no allowed characters yields an empty string.
   */
  public static String validName(String name)
  {
    if (name == null)
    {
    	return null;
    }

    char[] c = name.toCharArray();

    String s = "";

    for (int i = 0; i < c.length; i++)
    {
      if (((c[i] >= 'A') && (c[i] <= 'Z'))
          || ((c[i] >= 'a') && (c[i] <= 'z'))
          || ((c[i] >= '0') && (c[i] <= '9'))
          || ((c[i] == '_')))
      {
        s += c[i];
      }
    }

    return s;
  }

  /**
   * Trims, then keeps ASCII letters, spaces and the characters '(' through '.', and always appends
   * a period. 'Net price (EUR)!' becomes 'Net price (EUR).', digits are dropped, and empty input
   * becomes '.'.
   */
  public static String validDesc(String desc)
  {
    String s = "";

    if (desc == null)
    {
      return null;
    }

    desc = desc.trim();

    char[] c = desc.toCharArray();

    for (int i = 0; i < c.length; i++)
    {
      if (((c[i] >= 'A') && (c[i] <= 'Z'))
          || ((c[i] >= 'a') && (c[i] <= 'z'))
          || ((c[i] >= '(') && (c[i] <= '.'))
          || ((c[i] == ' ')))
      {
        s += c[i];
      }
    }

    return s + ".";
  }



  public class ColumnInfo
  {
    public String name;

    public String originalName;

    public String tooltip;

    public String defaultValue;

    public String abapType;

    public String typeName;

    public String description;

    public String decimalsText;

    public int precision;

    public int outputLength;

    public int size;

    public boolean key;

    public String type = "";

    public int scale;

    public String dataType;

    public String otherDataType = "";

    public int length;

    public int offset;

    public String initialValue;

    /**
     * outputLength and key are not copied.
     */
    public void copyTo(ColumnInfo targetColumn)
    {

      // dataType, otherDataType, length, offset and initialValue are not copied either. Because
      // type is copied, a target taken from an already converted column does not convert again.
      targetColumn.name = name;
      targetColumn.originalName = originalName;
      targetColumn.tooltip = tooltip;
      targetColumn.defaultValue = defaultValue;
      targetColumn.abapType = abapType;
      targetColumn.typeName = typeName;
      targetColumn.description = description;
      targetColumn.decimalsText = decimalsText;
      targetColumn.precision = precision;
      targetColumn.size = size;
      targetColumn.type = type;
      targetColumn.scale = scale;
    }

    /**
     * Conversion is lazy and keyed on an empty type. If the ABAP code matches no branch, type
     * stays empty and convertType runs again on every call.
     */
    public String getType() throws RSBException {

      if ("".equals(type))
        convertType();

      return type;
    }

    public int getScale() throws RSBException {

      if ("".equals(type))
        convertType();

      return scale;
    }

    private void convertType() throws RSBException {
      int decimals = Utils.toInt(decimalsText);

      if ("C".equals(abapType)) {
        type = "string";
      } else if ("N".equals(abapType)) {
        type = "string";
      } else if ("D".equals(abapType)) {
        type = "date";
      } else if ("T".equals(abapType)) {
        type = "time";
      } else if ("X".equals(abapType)) {
        type = "string";
      } else if ("I".equals(abapType)) {
        type = "int";
        scale = 0;
        size = 10;
      } else if ("P".equals(abapType)) {
        type = "double";
        scale = decimals;
        size = (size * 2) - 1;

        if (typeName.equals("QUAN") || typeName.equals("DEC")) {
          type = "decimal";
        }
      } else if ("F".equals(abapType)) {
        type = "double";
        scale = 16;
        size = 16;

      } else if ("b".equals(abapType))	{  // int1

        type = "int";
        size = 3;
      } else if ("s".equals(abapType)) {  // int2
        type = "int";
        size = 6;
      } else if ("g".equals(abapType) || "y".equals(abapType) || "u".equals(abapType)
          || "v".equals(abapType) || "h".equals(abapType) || "l".equals(abapType)) {
        type = "string";
      }
    }
  }


}
