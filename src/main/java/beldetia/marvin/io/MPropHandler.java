package beldetia.marvin.io;

import beldetia.formats.MolFormatException;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MIntegerArrayProp;
import beldetia.struc.prop.MIntegerProp;
import beldetia.struc.prop.MProp;
import beldetia.struc.prop.MStringArrayProp;
import beldetia.struc.prop.MStringProp;

/**
 * Makes property values from their text and data type. The data types are those of CML
 * ("xsd:string", "xsd:integer", "xsd:double", "xsd:boolean"; the "xsd:" prefix may be left out,
 * and no data type means string).
 */
public class MPropHandler {

    public static MProp stringToScalar(String dataType, String value) throws MolFormatException {
        String type = typeName(dataType);
        try {
            if (type.equals("string")) {
                return new MStringProp(value);
            } else if (type.equals("integer") || type.equals("int")) {
                return new MIntegerProp(Integer.parseInt(value.trim()));
            } else if (type.equals("double") || type.equals("float")) {
                return new MDoubleProp(value);
            } else if (type.equals("boolean")) {
                return new MBooleanProp(Boolean.parseBoolean(value.trim()));
            }
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Invalid " + type + " property value: " + value);
        }
        throw new MolFormatException("Unknown property data type: " + dataType);
    }

    /**
     * Reads an array of size values (any number if size is -1) separated by the delimiter
     * character, or by white space if delimiter is -1.
     */
    public static MProp stringToArray(String dataType, String text, int size, int delimiter) throws MolFormatException {
        String type = typeName(dataType);
        try {
            if (type.equals("string")) {
                return new MStringArrayProp(text, size, delimiter);
            } else if (type.equals("integer") || type.equals("int")) {
                return new MIntegerArrayProp(text, size, delimiter);
            } else if (type.equals("double") || type.equals("float")) {
                return new MDoubleArrayProp(text, size, delimiter);
            }
        } catch (IllegalArgumentException ex) {
            throw new MolFormatException("Invalid " + type + " array property: " + ex.getMessage(), ex);
        }
        throw new MolFormatException("Unknown array property data type: " + dataType);
    }

    private static String typeName(String dataType) {
        if (dataType == null) {
            return "string";
        }
        return dataType.startsWith("xsd:") ? dataType.substring(4) : dataType;
    }
}
