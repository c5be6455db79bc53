/*
 * Holds one dialog advertisement's values as plain strings, each read and written through its own
 * getter and setter with no checking or conversion.
 */
package app.model;

/**
 * One dialog advertisement of the server's ad list (DialogAdParser).
 */
public class DialogAd {
    /**
     * Every field stays null until its setter is called, and each getter returns whatever was last
     * set, null included.
     */
    private String id;
    private String adName;
    private String title;
    private String content;
    private String linkTitle;
    private String linkUrl;
    /**
     * The image id is kept as text, so nothing here parses it and a malformed id is stored exactly
     * as given.
     */
    private String imageFilesId;
    /**
     * Both flags are stored as the raw strings given, and this class never compares them to any
     * value.
     */
    private String alwaysDisplayFlag;
    private String messageFlag;
    private String message;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getAdName() { return adName; }
    public void setAdName(String adName) { this.adName = adName; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getLinkTitle() { return linkTitle; }
    public void setLinkTitle(String linkTitle) { this.linkTitle = linkTitle; }
    public String getLinkUrl() { return linkUrl; }
    public void setLinkUrl(String linkUrl) { this.linkUrl = linkUrl; }
    public String getImageFilesId() { return imageFilesId; }
    public void setImageFilesId(String imageFilesId) { this.imageFilesId = imageFilesId; }
    public String getAlwaysDisplayFlag() { return alwaysDisplayFlag; }
    public void setAlwaysDisplayFlag(String alwaysDisplayFlag) { this.alwaysDisplayFlag = alwaysDisplayFlag; }
    public String getMessageFlag() { return messageFlag; }
    public void setMessageFlag(String messageFlag) { this.messageFlag = messageFlag; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
