package BelvoVik;

/**
 * An option name with a value to set, or with no value (null) to ask for its current value.
 */
class OptionRequest {
    final String name;
    private final String value;

    OptionRequest(String name, String value) {
        this.name = name;
        this.value = value;
    }

    boolean matches(String option) {
        return name.equalsIgnoreCase(option);
    }

    boolean isQuery() {
        return value == null;
    }

    boolean booleanValue() {
        return Boolean.parseBoolean(value);
    }

    String stringValue() {
        return value;
    }
}
