/*
 * Holds one article as plain strings (title, body, creation text, agency, nid, rubriques,
 * langcode, label, slugline) and can be serialized. Four filling constructors set growing subsets
 * of these fields, and the rest stay null until a setter runs. The nested comparator orders
 * articles by their nid read as an integer, largest first.
 */
package ma.newsdisplay.map.mapnewsdisplay.model;

import java.io.Serializable;
import java.util.Comparator;

public class ArticleClass implements Serializable {
    /**
     * A fixed stream version, so serialized instances keep loading as long as the class stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    private String title;
    private String body;
    private String created;
    private String field_agence;
    public String getLangcode() {
        return langcode;
    }

    public void setLangcode(String langcode) {
        this.langcode = langcode;
    }

    private String nid;
    private String field_rubriques;
    private String langcode;
    private String field_label;
    private String field_slugline;

    public String getField_slugline() {
        return field_slugline;
    }

    public void setField_slugline(String field_slugline) {
        this.field_slugline = field_slugline;
    }

    public String getField_label() {
        return field_label;
    }

    public void setField_label(String field_label) {
        this.field_label = field_label;
    }

    /**
     * Fills every field except field_slugline, which stays null.
     */
    public ArticleClass(String title, String body, String created, String field_agence , String nid, String field_rubriques, String langcode, String field_label) {
        this.title = title;
        this.body = body;
        this.created = created;
        this.field_agence = field_agence;
        this.nid = nid;
        this.field_rubriques = field_rubriques;
        this.langcode = langcode;
        this.field_label = field_label;
    }

    /**
     * The only constructor that sets all nine fields.
     */
    public ArticleClass(String title, String body, String created, String field_agence, String nid, String field_rubriques, String langcode, String field_label, String field_slugline) {
        this.title = title;
        this.body = body;
        this.created = created;
        this.field_agence = field_agence;
        this.nid = nid;
        this.field_rubriques = field_rubriques;
        this.langcode = langcode;
        this.field_label = field_label;
        this.field_slugline = field_slugline;
    }

    /**
     * Leaves every field null, so values come only from the setters.
     */
    public ArticleClass() {
            }

    /**
     * Sets the first six fields; langcode, field_label and field_slugline stay null.
     */
    public ArticleClass(String title, String body, String created, String field_agence , String nid, String field_rubriques) {
        this.title = title;
        this.body = body;
        this.created = created;
        this.field_agence = field_agence;
        this.nid = nid;
        this.field_rubriques = field_rubriques;
    }

    /**
     * Like the six-field constructor plus langcode; field_label and field_slugline stay null.
     */
    public ArticleClass(String title, String body, String created, String field_agence , String nid, String field_rubriques, String langcode) {
        this.title = title;
        this.body = body;
        this.created = created;
        this.field_agence = field_agence;
        this.nid = nid;
        this.field_rubriques = field_rubriques;
        this.langcode = langcode;

    }


    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getCreated() {
        return created;
    }

    public String getField_agence() {
        return field_agence;
    }

    public String getNid() {
        return nid;
    }

    public String getField_rubriques() {
        return field_rubriques;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setField_agence(String field_agence) {
        this.field_agence = field_agence;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public void setField_rubriques(String field_rubriques) {
        this.field_rubriques = field_rubriques;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
    /**
     * Compares articles by nid read as an integer, so a sort puts larger ids first.
     */
    public static class sort implements Comparator<ArticleClass> {

        @Override
        public int compare(ArticleClass ac, ArticleClass ac1) {

            // Subtracting the first id from the second reverses the order: nids "12" and "30" give
            // 30 - 12 = 18, which is positive, so the article with 12 sorts after the one with 30.
            // A null or non-numeric nid makes parseInt throw NumberFormatException, which aborts
            // the sort.
            return Integer.parseInt(ac1.getNid())-Integer.parseInt(ac.getNid());
        }
    }

}
