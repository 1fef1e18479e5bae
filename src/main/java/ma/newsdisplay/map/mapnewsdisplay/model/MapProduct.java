/*
 * Holds one product as strings plus a checked flag that starts false. Three filling constructors
 * add nid and then field_categorie_langue in turn, and any field they skip stays null. The nested
 * comparator groups products by field_categorie_langue in string order. Within a group it orders
 * them by the whole-number part of price, lowest first.
 */
package ma.newsdisplay.map.mapnewsdisplay.model;

import java.util.Comparator;

public class MapProduct {
    /**
     * All fields are package-private. Prices are kept as text, and the comparator reads price in a
     * form like "95.50".
     */
    String uc_product_image,title,display_price,changed ,langcode,price, langcode_1,nid ;
    String field_categorie_langue;
    /**
     * Stays false unless a constructor argument or setChecked changes it.
     */
    boolean checked = false;

    /**
     * Leaves every string null and checked false.
     */
    public MapProduct() {
    }

    /**
     * Leaves nid and field_categorie_langue null, so products built this way cannot go through the
     * comparator.
     */
    public MapProduct(String uc_product_image, String title, String display_price, String changed, String langcode, String price, boolean checked, String langcode_1) {
        this.uc_product_image = uc_product_image;
        this.title = title;
        this.display_price = display_price;
        this.changed = changed;
        this.langcode = langcode;
        this.price = price;
        this.checked = checked;
        this.langcode_1 = langcode_1;
    }

    /**
     * Leaves field_categorie_langue null.
     */
    public MapProduct(String uc_product_image, String title, String display_price, String changed, String langcode, String price, boolean checked, String langcode_1, String nid) {
        this.uc_product_image = uc_product_image;
        this.title = title;
        this.display_price = display_price;
        this.changed = changed;
        this.langcode = langcode;
        this.price = price;
        this.checked = checked;
        this.langcode_1 = langcode_1;
        this.nid = nid;
    }

    /**
     * The only constructor that sets all ten fields.
     */
    public MapProduct(String uc_product_image, String title, String display_price, String changed, String langcode, String price, boolean checked, String langcode_1, String nid, String field_categorie_langue) {
        this.uc_product_image = uc_product_image;
        this.title = title;
        this.display_price = display_price;
        this.changed = changed;
        this.langcode = langcode;
        this.price = price;
        this.checked = checked;
        this.langcode_1 = langcode_1;
        this.nid = nid;
        this.field_categorie_langue = field_categorie_langue;
    }

    public String getUc_product_image() {
        return uc_product_image;
    }

    public void setUc_product_image(String uc_product_image) {
        this.uc_product_image = uc_product_image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplay_price() {
        return display_price;
    }

    public void setDisplay_price(String display_price) {
        this.display_price = display_price;
    }

    public String getChanged() {
        return changed;
    }

    public void setChanged(String changed) {
        this.changed = changed;
    }

    public String getLangcode() {
        return langcode;
    }

    public void setLangcode(String langcode) {
        this.langcode = langcode;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getLangcode_1() {
        return langcode_1;
    }

    public void setLangcode_1(String langcode_1) {
        this.langcode_1 = langcode_1;
    }

    public String getNid() {
        return nid;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public String getField_categorie_langue() {
        return field_categorie_langue;
    }

    public void setField_categorie_langue(String field_categorie_langue) {
        this.field_categorie_langue = field_categorie_langue;
    }

    /**
     * Both products need a non-null field_categorie_langue. When their categories match, each
     * price must also contain a dot; otherwise compare throws NullPointerException or
     * StringIndexOutOfBoundsException, because indexOf gives -1 and substring(0, -1) fails.
     */
    public static class sort implements Comparator<MapProduct> {

        @Override
        public int compare(MapProduct mt, MapProduct mt1) {
            // Prices "120.00" and "95.50" in one category give 120 - 95 = 25, which is positive,
            // so 95.50 comes first. The digits after the dot are ignored, so "12.10" and "12.90"
            // tie.
            if (mt.getField_categorie_langue().equals(mt1.getField_categorie_langue())) {
                // Same category: order by the integer part of the price
                return (Integer.parseInt(mt.getPrice().substring(0, mt.getPrice().indexOf("."))) - Integer.parseInt(mt1.getPrice().substring(0, mt1.getPrice().indexOf("."))));
            }
            // Different categories are ordered by String.compareTo, which is case-sensitive and
            // compares character codes, not locale rules.
            return mt.getField_categorie_langue().compareTo(mt1.getField_categorie_langue());
        }
    }
}
