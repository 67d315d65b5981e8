package de.softquadrat.datasqill.entity.validate;

/**
 * Stand-in for the host framework's attribute of an action.
 */
public class ActionAttribute {

    private String name;
    private String value;
    private String type;

    private ActionAttribute() {
    }

    public ActionAttribute(String name, String value, String type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
