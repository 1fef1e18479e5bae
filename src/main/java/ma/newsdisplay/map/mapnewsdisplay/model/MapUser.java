/*
 * Carries one user's data: a numeric uid, name, user and pass strings, language, uuid, an abonne
 * flag, a picture url, a list of field_rubriques items and lastlogin text. Eight filling
 * constructors set overlapping subsets of these fields. Fields they skip keep Java defaults, so
 * uid is 0, isAbonne is false and every object field is null. Gson can fill an instance from JSON,
 * with uid and name bound to explicit keys.
 */
package ma.newsdisplay.map.mapnewsdisplay.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MapUser {
    /**
     * The explicit JSON keys keep uid and name bound to the same keys even if the Java fields are
     * renamed. Fields without the annotation use their own field names as keys.
     */
    @SerializedName("uid")
    int uid;
    @SerializedName("name")
    String name;
    String user;
    String pass;
    String language;
    String uuid ;
    /**
     * Read through isAbonne() and written through setAbonne; the constructors that take the flag
     * assign it directly.
     */
    boolean isAbonne ;

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    String pictureUrl;
    /**
     * Stored by reference in the constructors and in setProducts, so the caller's list and this
     * object share changes.
     */
    ArrayList<field_rubriques> products;
    String lastlogin;

    /**
     * Gson uses a no-argument constructor like this one when it can, so every field starts at its
     * default before JSON values are copied in.
     */
    public MapUser() {
    }

    public MapUser(int uid, String name, String user, String pass, String language, String uuid, boolean abonne, String pictureUrl, ArrayList<field_rubriques> products, String lastlogin) {
        this.uid = uid;
        this.name = name;
        this.user = user;
        this.pass = pass;
        this.language = language;
        this.uuid = uuid;
        // The parameter is named abonne, so the field is assigned without this.
        isAbonne = abonne;
        this.pictureUrl = pictureUrl;
        this.products = products;
        this.lastlogin = lastlogin;
    }

    /**
     * Leaves products and lastlogin null.
     */
    public MapUser(int uid, String name, String user, String pass, String language, String uuid, boolean abonne, String pictureUrl) {
        this.uid = uid;
        this.name = name;
        this.user = user;
        this.pass = pass;
        this.language = language;
        this.uuid = uuid;
        isAbonne = abonne;
        this.pictureUrl = pictureUrl;
    }

    /**
     * Leaves lastlogin null; only the ten-argument constructor sets it.
     */
    public MapUser(int uid, String name, String user, String pass, String language, String uuid, boolean abonne, String pictureUrl, ArrayList<field_rubriques> products) {
        this.uid = uid;
        this.name = name;
        this.user = user;
        this.pass = pass;
        this.language = language;
        this.uuid = uuid;
        isAbonne = abonne;
        this.pictureUrl = pictureUrl;
        this.products = products;
    }

    public ArrayList<field_rubriques> getProducts() {
        return products;
    }

    public void setProducts(ArrayList<field_rubriques> products) {
        this.products = products;
    }

    /**
     * Leaves language, uuid, pictureUrl, products and lastlogin null, and isAbonne false.
     */
    public MapUser(int uid, String name, String user, String pass) {
        this.uid = uid;
        this.name = name;
        this.user = user;
        this.pass = pass;
    }

    public MapUser(int uid, String name, String user, String pass, String language) {
        this.uid = uid;
        this.name = name;
        this.user = user;
        this.pass = pass;
        this.language = language;
    }

    public MapUser(int uid, String name, String user, String pass, String language, String uuid) {
        this.uid = uid;
        this.name = name;
        this.user = user;
        this.pass = pass;
        this.language = language;
        this.uuid = uuid;
    }

    public MapUser(int uid, String name, String user, String pass, String language, String uuid, boolean isAbonne) {
        this.uid = uid;
        this.name = name;
        this.user = user;
        this.pass = pass;
        this.language = language;
        this.uuid = uuid;
        this.isAbonne = isAbonne;
    }

    public boolean isAbonne() {
        return isAbonne;
    }

    public void setAbonne(boolean abonne) {
        isAbonne = abonne;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Sets only uid and name; every other field keeps its default.
     */
    public MapUser(int uid, String name) {
        this.uid = uid;
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getLastlogin() {
        return lastlogin;
    }

    public void setLastlogin(String lastlogin) {
        this.lastlogin = lastlogin;
    }
}
