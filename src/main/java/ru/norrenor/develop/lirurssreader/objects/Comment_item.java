/*
 * Holds one comment's author, text, date and link, set once in the constructor and read through
 * getters by CommentAdapter.
 */
package ru.norrenor.develop.lirurssreader.objects;

import java.util.Date;

public class Comment_item {
	private String author;
	private String descr;
	private Date pubDate;
	private String link;

	public Comment_item(String author, String descr, Date pubDate, String link) {
		this.author = author;
		this.descr = descr;
		this.pubDate = pubDate;
		this.link = link;
	}

	public String getAuthor() {
		return author;
	}

	public String getDescr() {
		return descr;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public String getLink() {
		return link;
	}
}
