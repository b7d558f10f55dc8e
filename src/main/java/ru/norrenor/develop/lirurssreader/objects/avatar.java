/*
 * Pairs an image URL with a second string, both fixed at construction and read-only.
 */
package ru.norrenor.develop.lirurssreader.objects;

public class avatar {
	private String url;
	private String ac;
 
    public avatar(String url, String ac) {
    	this.url = url;
    	this.ac = ac;
    }
    
    public String getUrl() {
    	return url;
    }
    
    public String getAc() {
    	return ac;
    }
}
