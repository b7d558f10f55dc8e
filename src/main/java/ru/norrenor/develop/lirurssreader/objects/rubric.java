/*
 * Rubric entry with a title and number, a checked flag, and optional account fields; only the
 * checked flag can change after construction.
 */
package ru.norrenor.develop.lirurssreader.objects;

public class rubric {
	private boolean checked;
	private String r_number;
    private String title;
    private String jurl;
    private String bbuserid;
    private String bbpassword;
    private String bbusername;
 
    /**
     * The short form leaves the account fields and jurl null, so their getters return null.
     */
    public rubric(String title, String r_number) {
        this.title = title;
        this.r_number = r_number;
        this.checked = false;
    }
    
    /**
     * The argument order differs from the field order: password comes before userid.
     */
    public rubric(String title, String r_number, String bbusername, String bbpassword, String bbuserid, String jurl) {
        this.title = title;
        this.r_number = r_number;
        this.checked = false;
        this.bbusername = bbusername;
        this.bbpassword = bbpassword;
        this.bbuserid = bbuserid;
        this.jurl = jurl;
    }
 
    /**
     * setDone and getDone write and read the checked flag, which both constructors start as false.
     */
    public void setDone(boolean res) {
        checked = res;
    }
 
    public boolean getDone() {
        return checked;
    }
    
    public String getTitle() {
        return title;
    }
    
    public String getNumber() {
        return r_number;
    }
 
    public String getBbusername() {
        return bbusername;
    }
    
    public String getBbuserid() {
        return bbuserid;
    }
    
    public String getBbpassword() {
        return bbpassword;
    }
    
    public String getJurl() {
        return jurl;
    }
 
}
