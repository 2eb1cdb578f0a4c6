package eu.lanletix.daccosim;

import org.javafmi.modeldescription.v2.ScalarVariable;

public enum DataType {
    Real, Integer, Boolean, String;

    /**
     * Enumerations are handled as integers.
     */
    public static DataType of(ScalarVariable variable) {
        // Other types go by their type name, which must match a constant name exactly.
        return variable.isEnumeration() ? Integer : valueOf(variable.getTypeName());
    }

    /**
     * An empty value gives the type's zero. Integers accept a decimal point, as in "0.0".
     */
    public Object parse(String value) {
        // Null or blank counts as empty.
        boolean empty = value == null || value.trim().isEmpty();
        switch (this) {
            case Real:
                return empty ? 0.0 : Double.parseDouble(value);
            case Integer:
                // Truncates toward zero: "2.7" gives 2 and "-2.7" gives -2.
                return empty ? 0 : (int) Double.parseDouble(value);
            case Boolean:
                // Only "true", in any case, gives true. Empty or null gives false.
                return java.lang.Boolean.parseBoolean(value);
            default:
                return empty ? "" : value;
        }
    }
}
