package app.model;

import java.util.List;

import jp.gartador.kobeshoes.common.method.BitmapScaler;

/**
 * The member's timeline answer ({@code <timeline>}, one {@code <resource>} an entry, oldest
 * first): the shop's entries and the member's own posts ("user") with up to 4 photos.
 */
public class TimelineData extends XmlRecords<TimelineData.TimelineItem> {
    public TimelineData() {
        super("timeline", TimelineItem::new);
    }

    /** One entry; its date is "yyyy-MM-dd HH:mm:ss". */
    public static class TimelineItem extends XmlRecords.Record {
        public int getTimelineId() { return number("id"); }
        /**
         * This format uses dashes and seconds, unlike the slashes of the news and reservations.
         */
        public java.util.Date getDate() { return BitmapScaler.parseDate(text("date"), "yyyy-MM-dd HH:mm:ss"); }
        public String getType() { return text("type"); }
        public String getComment() { return text("content"); }
        /**
         * Each photo id reads 0 when its tag is missing or not a number, because number() falls
         * back to 0.
         */
        public int getPhotoId1() { return number("image1_id"); }
        public int getPhotoId2() { return number("image2_id"); }
        public int getPhotoId3() { return number("image3_id"); }
        public int getPhotoId4() { return number("image4_id"); }
    }

    public List<TimelineItem> getTimelineItems() {
        return records;
    }
}
