package ru.norrenor.develop.lirurssreader.objects;

/**
 * One item of a feed. jidPid is the post's comments address on www.li.ru, url the feed it came
 * from.
 */
public class post {
	private String title;
	private String descr;
	private String link;
	private String pubDate;
	private String images;
	private String jidPid;
	private String url;

	/**
	 * The last three arguments are passed by the callers and not read.
	 */
	public post(String title, String descr, String link, String pubDate, String images, String jidPid, String url,
			String a, String b, String c) {
		this.title = title;
		this.descr = descr;
		this.link = link;
		this.pubDate = pubDate;
		this.images = images;
		this.jidPid = jidPid;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getDescr() {
		return descr;
	}

	public String getPdaUrl() {
		return link;
	}

	public String getpubDate() {
		return pubDate;
	}

	public String getImages() {
		return images;
	}

	public String getJidPid() {
		return jidPid;
	}

	public String getUrl() {
		return url;
	}
}
