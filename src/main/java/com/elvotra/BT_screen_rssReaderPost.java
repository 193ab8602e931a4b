/*
 * A value holder for one parsed feed item, filled through its setters, with no logic beyond them.
 */
package com.elvotra;

/**
 * One item of an RSS feed. Title, date, URL and description stay null until the parser sets them;
 * the thumbnail and the full image are "" when the item has none.
 */
public class BT_screen_rssReaderPost {
	private String title = null;
	private String pubDate = null;
	private String url = null;
	private String description = null;
	/**
	 * link starts empty. Unlike the image fields, a null passed to setLink is stored as null.
	 */
	private String link = "";
	private String image = "";
	private String imageFull = "";

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getPubDate() { return pubDate; }
	public void setPubDate(String pubDate) { this.pubDate = pubDate; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getLink() { return link; }
	public void setLink(String link) { this.link = link; }
	/**
	 * getThumbnail returns the field named image, which is set through setImage.
	 */
	public String getThumbnail() { return image; }
	/**
	 * Null becomes an empty string, so callers can check the length without a null test:
	 * setImage(null) followed by getThumbnail() gives "".
	 */
	public void setImage(String image) { this.image = image == null ? "" : image; }
	public String getImageFull() { return imageFull; }
	public void setImageFull(String imageFull) { this.imageFull = imageFull == null ? "" : imageFull; }
}
