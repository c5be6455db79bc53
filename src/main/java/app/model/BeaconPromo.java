package app.model;

/** A notice shown for a beacon or a news item: image, title, body, detail and note. */
public class BeaconPromo extends XmlRecords.Record {
    /**
     * Each getter reads the named field of this record, so a subclass reading the same record
     * shares these values.
     */
    public int getNewsId() { return number("news_id"); }
    public int getImageId() { return number("image_id"); }
    public String getTitle() { return text("title"); }
    public String getBody() { return text("body"); }
    public String getDetail() { return text("detail"); }
    public String getNote() { return text("note"); }
}
