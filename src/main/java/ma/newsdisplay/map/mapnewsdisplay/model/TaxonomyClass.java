package ma.newsdisplay.map.mapnewsdisplay.model;

/**
 * A taxonomy term of the site (agency, rubrique or alert): tid, name, uuid and field_label, plus
 * whether it is checked in a list. Stored with Gson in the session. A new term is unchecked.
 */
public class TaxonomyClass {
    int tid;
    String name;
    String uuid;
    String label;
    boolean checked = false;

    public TaxonomyClass() {
    }

    public TaxonomyClass(int tid) {
        this.tid = tid;
    }

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
