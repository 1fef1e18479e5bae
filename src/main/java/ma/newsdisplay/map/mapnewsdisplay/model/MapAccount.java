/*
 * A mutable holder of an account: MapNom, MapPrenom, mail, login, two arrays of integer ids and
 * the DurreAbn, StartAbn and EndAbn strings. Constructors and setters store these with no checks.
 */
package ma.newsdisplay.map.mapnewsdisplay.model;

public class MapAccount {

    /**
     * The fields are package-private, so classes in this package can read and write them without
     * the accessors.
     */
    String MapNom, MapPrenom, MapMail, MapLogin; int[] MapRubriques, MapAgences;
    /**
     * No constructor sets these three, so they stay null until their setters run.
     */
    String DurreAbn, StartAbn, EndAbn;

    public String getDurreAbn() {
        return DurreAbn;
    }

    public void setDurreAbn(String durreAbn) {
        DurreAbn = durreAbn;
    }

    public String getStartAbn() {
        return StartAbn;
    }

    public void setStartAbn(String startAbn) {
        StartAbn = startAbn;
    }

    public String getEndAbn() {
        return EndAbn;
    }

    public void setEndAbn(String endAbn) {
        EndAbn = endAbn;
    }

    public MapAccount() {
    }

    /**
     * Sets only MapMail; every other field stays null.
     */
    public MapAccount(String MapMail) {
        this.MapMail = MapMail;
    }

    /**
     * Both arrays are kept by reference, so later changes to the caller's arrays show through the
     * getters.
     */
    public MapAccount(String MapNom, String MapPrenom, String MapMail, String MapLogin, int[] MapRubriques, int[] MapAgences) {
        this.MapNom = MapNom;
        this.MapPrenom = MapPrenom;
        this.MapMail = MapMail;
        this.MapLogin = MapLogin;
        this.MapRubriques = MapRubriques;
        this.MapAgences = MapAgences;
    }

    public String getMapNom() {
        return MapNom;
    }

    public void setMapNom(String MapNom) {
        this.MapNom = MapNom;
    }

    public String getMapPrenom() {
        return MapPrenom;
    }

    public void setMapPrenom(String MapPrenom) {
        this.MapPrenom = MapPrenom;
    }

    public String getMapLogin() {
        return MapLogin;
    }

    public void setMapLogin(String MapLogin) {
        this.MapLogin = MapLogin;
    }

    public String getMapMail() {
        return MapMail;
    }

    public void setMapMail(String MapMail) {
        this.MapMail = MapMail;
    }

    /**
     * Returns the stored array itself, so writing into it changes this account.
     */
    public int[] getMapRubriques() {
        return MapRubriques;
    }

    public void setMapRubriques(int[] MapRubriques) {
        this.MapRubriques = MapRubriques;
    }

    public int[] getMapAgences() {
        return MapAgences;
    }

    public void setMapAgences(int[] MapAgences) {
        this.MapAgences = MapAgences;
    }
}
