package ma.newsdisplay.map.mapnewsdisplay.model;

/**
 * One entity reference item of a Drupal field, e.g. {"target_id":12}. Read and written by Gson
 * inside MapUser. The id is kept as text, so both a number and a numeric string are accepted.
 */
public class field_rubriques {
    String target_id;

    public field_rubriques() {
    }

    public String getTarget_id() {
        return target_id;
    }

    public void setTarget_id(String target_id) {
        this.target_id = target_id;
    }
}
