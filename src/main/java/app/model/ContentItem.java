/*
 * Holds one item that its ContentType marks as either a category or a content entry, with an id, a
 * title and body text, all set through plain setters.
 */
package app.model;

public class ContentItem {

    public enum ContentType {
        CATEGORY,
        CONTENT
    }

    /**
     * Starts at -1 and keeps it until setId is called; the type starts as CONTENT and the strings
     * as empty, so getters return no null until a setter passes one.
     */
    private int id = -1;

    // カテゴリ or コンテンツ
    private ContentType type = ContentType.CONTENT;

    // コンテンツタイトル
    private String title = "";

    // コンテンツコンテンツ
    private String content = "";

    public int
    getId() {
        return id;
    }

    public ContentType
    getType() {
        return type;
    }

    public String
    getTitle() {
        return title;
    }

    public String
    getContent() {
        return content;
    }

    //setter
    public void
    setId(int id) {
        this.id = id;
    }

    public void
    setType(ContentType type) {
        this.type = type;
    }

    public void
    setTitle(String title) {
        this.title = title;
    }

    public void
    setContent(String content) {
        this.content = content;
    }

}
