/*
 * Builds per-shop menu data from XML parser callbacks. Root elements carry shop fields: id, name,
 * sort order and image id. Menus are grouped by shop name in menusByName, and each menu element
 * appends a MenuItem2 to the list for the current name, which that element's field texts then
 * fill. When a root element ends, its id is mapped to its sort order and name, and the current
 * state resets. Lookups take a position in shopIds, turn it into an id, then a name, then the menu
 * list.
 */
package app.model;

import app.xml.BaseXmlParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * ショップメニュー用ＸＭＬデータ
 */
public class ShopMenuData extends BaseXmlParser {
    private String listName = "ShopMenuDataList";
    /**
     * Shop ids in document order; getShopName and getMenus take positions into this list.
     */
    private ArrayList shopIds = new ArrayList();
    private ArrayList imageIds = new ArrayList();
    /**
     * Maps shop id to sort_order, filled when each root element ends.
     */
    private HashMap sortOrders = new HashMap();
    /**
     * Stays empty until sortByOrder fills it.
     */
    private TreeMap sortedSortOrders = new TreeMap();
    private HashMap shopNames = new HashMap();
    /**
     * Maps shop name to a list of MenuItem2. A later shop with the same name replaces the earlier
     * list.
     */
    private HashMap menusByName = new HashMap();

    /**
     * -1 means no id seen for the open root. onEndElement records nothing while it is -1.
     */
    private int currentId = -1;
    private int currentSortOrder = -1;
    private String currentName = null;

    public ShopMenuData() {
    }


    @Override
    protected void onResourceStart(String tag) {
        if (!tag.equals( "menu" )) {
            return;
        }

        // If no name has been seen, currentName is null and the items go under the null key, which
        // HashMap permits.
        if (!this.menusByName.containsKey( this.currentName )) {
            this.menusByName.put( this.currentName, new ArrayList() );
        }

        MenuItem2 item = new MenuItem2();
        ArrayList menu = (ArrayList) this.menusByName.get( this.currentName );
        menu.add( item );
    }

    @Override
    protected void onElementText(String tag, String attName, String text) {
        // Any exception, such as non-numeric text, is swallowed. The field keeps its previous or
        // default value and parsing continues.
        try {
            if (tag.equals( "root" )) {
                if (attName.equals( "id" )) {
                    this.currentId = Integer.valueOf( text );
                    this.shopIds.add( Integer.valueOf( text ) );
                } else if (attName.equals( "name" )) {
                    this.currentName = text;
                    if (this.menusByName == null) {
                        this.menusByName = new HashMap();
                    }

                    // Each name starts a fresh empty list, replacing any list already stored under
                    // that name.
                    this.menusByName.put( this.currentName, new ArrayList() );
                } else if (attName.equals( "sort_order" )) {
                    this.currentSortOrder = Integer.valueOf( text );
                } else if (attName.equals( "image_id" )) {
                    this.imageIds.add( Integer.valueOf( text ) );
                }
            } else if (tag.equals( "menu" )) {
                ArrayList menus = (ArrayList) this.menusByName.get( this.currentName );
                // If no list exists for currentName, get returns null and the resulting exception
                // is swallowed by the catch. An empty list means no menu item was started, so the
                // text is ignored.
                if (menus.size() == 0) {
                    return;
                }

                // Fields always go to the most recently added item, so they attach to the latest
                // menu element.
                MenuItem2 current = (MenuItem2) menus.get( menus.size() - 1 );

                if (attName.equals( "id" )) {
                    current.id = Integer.valueOf( text );
                } else if (attName.equals( "image_id" )) {
                    current.imageId = Integer.valueOf( text );
                } else if (attName.equals( "content" )) {
                    current.content = text;
                } else if (attName.equals( "sub_comment" )) {
                    current.subComment = text;
                } else if (attName.equals( "detail_image_id" )) {
                    current.detailImageId = Integer.valueOf( text );
                    // Any of the four detail fields marks the item as having a detail, even when
                    // its text is empty.
                    current.detailFlag = true;
                } else if (attName.equals( "detail_title" )) {
                    current.detailTitle = text;
                    current.detailFlag = true;
                } else if (attName.equals( "detail_content" )) {
                    current.detailContent = text;
                    current.detailFlag = true;
                } else if (attName.equals( "detail_sub_comment" )) {
                    current.detailSubComment = text;
                    current.detailFlag = true;
                } else if (attName.equals( "sort_order" )) {
                    current.sortOrder = text;
                } else if (attName.equals( "delete_flag" )) {
                    // Only the exact text 0 clears the flag; any other value, including empty
                    // text, sets it.
                    if (text.equals( "0" ))
                        current.deleteFlag = false;
                    else
                        current.deleteFlag = true;
                } else if (attName.equals( "target" )) {
                    current.target = text;
                } else if (attName.equals( "target_url" )) {
                    current.targetUrl = text;
                } else if (attName.equals( "phone_numbers" )) {
                    current.phoneNumbers = text;
                } else if (attName.equals( "shop_names" )) {
                    current.shopNames = text;
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onEndElement(String name) {
        // Records the shop only when an id was parsed. If no sort_order came, the stored sort
        // order is -1.
        if (name.equals( "root" ) && this.currentId != -1) {
            this.sortOrders.put( this.currentId, this.currentSortOrder );
            this.shopNames.put( this.currentId, this.currentName );
            this.currentId = -1;
            this.currentSortOrder = -1;
            this.currentName = null;
        }
    }

    /**
     * public methods
     */

    /**
     * sort_order でソートする
     */

    public void sortByOrder() {
        // The TreeMap is ordered by each id's sort_order value, not by the id. For example, with
        // sortOrders holding 7 to 2 and 3 to 1, id 3 comes before 7.
        ValueComparator bvc = new ValueComparator( this.sortOrders );
        this.sortedSortOrders = new TreeMap( bvc );
        this.sortedSortOrders.putAll( this.sortOrders );
    }

    public String getShopName(int index) {
        // An out-of-range position returns an empty string. A negative one makes get throw
        // IndexOutOfBoundsException.
        if (this.shopIds.size() <= index) {
            return "";
        }

        int key = ((Integer) this.shopIds.get( index )).intValue();
        String shopName = (String) this.shopNames.get( Integer.valueOf( key ) );
        return shopName;
    }

    public ArrayList<Integer> getImageIds() {
        return this.imageIds;
    }

    public ArrayList getShopIds() {
        return this.shopIds;
    }

    public ArrayList getMenus(int shopId) {
        // The argument is used as a position in shopIds, so 0 gives the first shop's menus. An
        // out-of-range position yields a new empty list, and a name with no stored list yields
        // null.
        if (this.shopIds.size() <= shopId) {
            return new ArrayList();
        }

        int key = ((Integer) this.shopIds.get( shopId )).intValue();
        String shopName = (String) this.shopNames.get( Integer.valueOf( key ) );
        return (ArrayList) this.menusByName.get( shopName );
    }

    public void reset() {
        // Each inner menu list is emptied before the map is dropped, which also empties lists
        // already handed out by getMenus.
        if (this.menusByName != null) {
            Iterator iter = this.menusByName.keySet().iterator();
            while (iter.hasNext()) {
                String k = (String) iter.next();
                ArrayList items = (ArrayList) this.menusByName.get( k );
                if ((items != null) && (items.size() != 0)) {
                    items.clear();
                }
            }
            this.menusByName.clear();
            this.menusByName = null;
        }
        this.menusByName = new HashMap();

        if (this.sortOrders != null) {
            this.sortOrders.clear();
            this.sortOrders = null;
        }
        this.sortOrders = new HashMap();

        if (this.sortedSortOrders != null) {
            this.sortedSortOrders.clear();
            this.sortedSortOrders = null;
        }
        this.sortedSortOrders = new TreeMap();

        if (this.shopNames != null) {
            this.shopNames.clear();
            this.shopNames = null;
        }

        this.shopNames = new HashMap();

        if (this.shopIds != null) {
            this.shopIds.clear();
            this.shopIds = null;
        }
        this.shopIds = new ArrayList();

        if (this.imageIds != null) {
            this.imageIds.clear();
            this.imageIds = null;
        }
        this.imageIds = new ArrayList();
    }


    /**
     * Unlike reset, every collection is left null and inner menu lists are not emptied. Getters
     * then return null or throw until reset rebuilds the collections.
     */
    public void release() {
        if (this.menusByName != null) {
            this.menusByName.clear();
            this.menusByName = null;
        }
        if (this.sortOrders != null) {
            this.sortOrders.clear();
            this.sortOrders = null;
        }
        if (this.sortedSortOrders != null) {
            this.sortedSortOrders.clear();
            this.sortedSortOrders = null;
        }
        if (this.shopNames != null) {
            this.shopNames.clear();
            this.shopNames = null;
        }
        if (this.shopIds != null) {
            this.shopIds.clear();
            this.shopIds = null;
        }
        if (this.imageIds != null) {
            this.imageIds.clear();
            this.imageIds = null;
        }
    }

    /**
     * inner class definition
     */

    private class ValueComparator implements Comparator {
        Map base;

        public ValueComparator(Map base) {
            this.base = base;
        }

        /**
         * Orders ids by the values they map to in base. For example, with base holding 5 to 3 and
         * 9 to 1, compare(5, 9) returns 1, so 9 sorts first.
         */
        public int compare(Object a, Object b) {

            return compareValues( (Integer) a, (Integer) b );
        }

        public int compareValues(Integer a, Integer b) {
            // Returns 1 when the values are equal as well, so it never returns 0.
            if (((Integer) this.base.get( a )).intValue() >= ((Integer) this.base.get( b )).intValue()) {
                return 1;
            }
            return -1;
        }
    }

    /**
     * Holds one menu element's fields. A field whose element never appeared keeps its default:
     * detailImageId is 0 and hasDetail is false unless a detail field arrived.
     */
    public class MenuItem2 {
        private int id = -1;
        private int imageId = 0;
        private String content = "";
        private String subComment = "";
        private boolean detailFlag = false;
        private int detailImageId;
        private String detailTitle = "";
        private String detailContent = "";
        private String detailSubComment = "";
        private String sortOrder;
        private boolean deleteFlag;
        private String target = "";
        private String targetUrl = "";
        private String phoneNumbers = "";
        private String shopNames = "";

        public String getSubComment() {
            return this.subComment;
        }

        public String getContent() {
            return this.content;
        }

        public String getPhoneNumbers() {
            return this.phoneNumbers;
        }

        public String getShopNames() {
            return this.shopNames;
        }

        public boolean hasDetail() {
            return this.detailFlag;
        }

        public int getDetailImageId() {
            return this.detailImageId;
        }

        public String getDetailSubComment() {
            return this.detailSubComment;
        }

        public String getDetailContent() {
            return this.detailContent;
        }

        public String getDetailTitle() {
            return this.detailTitle;
        }

        public int getId() {
            return this.id;
        }

        public int getImageId() {
            return this.imageId;
        }

        public String getTarget() {
            return this.target;
        }

        public String getTargetUrl() {
            return this.targetUrl;
        }
    }
}
