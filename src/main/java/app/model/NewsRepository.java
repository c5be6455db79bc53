package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The news answer of the XML API ({@code <news>}, one {@code <resource>} a news item): the news
 * list, the member's favourites and the ids the member has not read yet. The app info's news (a
 * push's) may each name the attributes it is for, and only the member's are kept.
 */
public class NewsRepository extends XmlRecords<NewsRepository.NewsItem> {
    private final ArrayList<NewsItem> favoriteList = new ArrayList<>();
    /**
     * Public, and replaced rather than cleared by buildSettings, so a reference taken before a
     * rebuild keeps the old ids.
     */
    public List<Integer> unreadNewsIds = new ArrayList<>();
    /** The member's attributes (gender, age, work, prefecture) the app info's news are kept for. */
    private String[] userAttributes = {};

    public NewsRepository() {
        super("news", NewsItem::new);
    }

    /** One news item; its date is "yyyy/MM/dd". */
    public static class NewsItem extends XmlRecords.Record {
        public int getId() { return number("id"); }
        public String getTitle() { return text("title"); }
        public String getBody() { return text("body"); }
        public String getSubtitle() { return text("subtitle"); }
        public String getLinkUrl() { return text("link_url"); }
        public String getDate() { return text("date"); }
        public String getUpdatedDate() { return text("updated_date"); }
        /**
         * These need the full "yyyy/MM/dd" form and keep leading zeros, such as month "05"; a date
         * with fewer than three parts throws ArrayIndexOutOfBoundsException.
         */
        public String getYear() { return getDate().split("/")[0]; }
        public String getMonth() { return getDate().split("/")[1]; }
        public String getDay() { return getDate().split("/")[2]; }
        public int getNewsImageId() { return number("news_image_id"); }
        public int getInfoImageId() { return number("info_image_id"); }
        public int getSaleImageId() { return number("sale_image_id"); }
        public int getOtherImageId() { return number("other_image_id"); }
        public int getImageId1() { return number("image_id1"); }
        public int getImageId2() { return number("image_id2"); }
        public int getImageId3() { return number("image_id3"); }
        public int getImageId4() { return number("image_id4"); }

        /** Whether it is for a member of these attributes: each attributeN it names (none: any) is the Nth. */
        boolean isFor(String[] attributes) {
            // Only as many attributes as the member has are compared. A missing attributeN reads
            // as "", which matches any member.
            for (int i = 0; i < attributes.length; i++) {
                String target = text("attribute" + (i + 1));
                if (!target.isEmpty() && !target.equals(attributes[i])) return false;
            }
            return true;
        }
    }

    /**
     * Both derived lists are rebuilt after every parse, so they always match the parsed records.
     */
    @Override
    public void parse(String xml) {
        super.parse(xml);
        buildSettings();
        buildOptions();
    }

    public void clear() {
        records.clear();
        // Rebuilt from the emptied records, so the unread ids and favourites are empty too.
        buildSettings();
        buildOptions();
    }

    /** The ids of the news the member has not read yet. */
    public void buildSettings() {
        unreadNewsIds = new ArrayList<>();
        for (NewsItem item : records) {
            // Only the exact text "1" marks an item unread; "true" or " 1" do not.
            if (item.text("unread").equals("1")) unreadNewsIds.add(item.getId());
        }
    }

    /** The member's favourite news. */
    public void buildOptions() {
        favoriteList.clear();
        for (NewsItem item : records) {
            if (item.text("favorite").equals("1")) favoriteList.add(item);
        }
    }

    /**
     * Kept as given, in the order gender, age, work, prefecture. It must not be null, because
     * isFor reads its length.
     */
    public void setUserAttributes(String[] attributes) {
        userAttributes = attributes;
    }

    /** Keeps the news meant for the member's attributes. */
    public void applySettings() {
        // Removes from records in place, so the list from getNewsList shrinks too. Unread ids and
        // favourites stay as they were until applyOptions.
        records.removeIf(item -> !item.isFor(userAttributes));
    }

    /** The unread marks and favourites of the news kept. */
    public void applyOptions() {
        buildSettings();
        buildOptions();
    }

    /**
     * This is the live list, so changes made through it, or by applySettings, show on both sides.
     */
    public List<NewsItem> getNewsList() {
        return records;
    }

    public List<NewsItem> getFavoriteList() {
        return favoriteList;
    }

    public boolean isUnread(int newsId) {
        return unreadNewsIds.contains(newsId);
    }
}
