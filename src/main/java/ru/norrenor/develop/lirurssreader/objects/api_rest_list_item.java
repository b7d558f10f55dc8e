/*
 * Read-only record of one topic list entry: identifiers, title, date, comment and like counts,
 * blog and author data, and a preview image, all held as strings. Values are set once by the
 * constructor and only read back through getters, with no parsing or checks, so null or empty
 * inputs pass through unchanged.
 */
package ru.norrenor.develop.lirurssreader.objects;

public class api_rest_list_item {
	private String topicId;
    private String title;
    private String date;
    private String countComments;
    private String blogUrl;
    private String bbuserid;
    private String authorName;
    private String likes;
    private String previewImage;
 
    /**
     * All nine arguments are strings, so callers must pass them in the declared order; a swapped
     * pair is not detected.
     */
    public api_rest_list_item(String topicId, String title, String date, String countComments, String blogUrl, String bbuserid, String authorName, String likes, String previewImage) {
    	this.topicId = topicId;
        this.title = title;
        this.date = date;
        this.countComments = countComments;
        this.blogUrl = blogUrl;
        this.bbuserid = bbuserid;
        this.authorName = authorName;
        this.likes = likes;
        this.previewImage = previewImage;
    }
 
    public String getTopicId() {
        return topicId;
    }
    
    public String getTitle() {
        return title;
    }
 
    public String getDate() {
        return date;
    }
    
    public String getCountComments() {
        return countComments;
    }
    
    public String getBlogUrl() {
        return blogUrl;
    }
    
    public String getBbuserid() {
        return bbuserid;
    }
    
    public String getAuthorName() {
        return authorName;
    }
    
    public String getLikes() {
    	return likes;
    }
    
    public String getPreviewImage() {
    	return previewImage;
    }
 
}
