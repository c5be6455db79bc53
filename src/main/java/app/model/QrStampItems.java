package app.model;

import java.util.ArrayList;
import java.util.HashMap;

import app.xml.BaseXmlParser;

/**
 * The member's stamp card from the stamp answer: the stamps on the card, in order (each with the
 * tag of how it was got: install, introduce, beacon.(id), StampPlus, qr,(id) or QR), and each card
 * type's grid layout, background image and comment.
 */
public class QrStampItems extends BaseXmlParser {
    private final ArrayList<StampItem> stamps = new ArrayList<>();
    private final HashMap<String, HashMap<String, String>> types = new HashMap<>();
    /**
     * The types resource being read. It is filed under its key once its type text arrives.
     */
    private HashMap<String, String> currentType;

    public static class StampItem {
        private String tag = "";
        private int qrId;
        private String label = "";

        public int getQrId() {
            return qrId;
        }

        /** The text written on the stamp (its date). */
        public String getLabel() {
            return label;
        }
    }

    @Override
    public void parse(String xml) {
        // Both are cleared so the stamps and types belong to this answer alone.
        stamps.clear();
        types.clear();
        super.parse(xml);
    }

    @Override
    protected void onResourceStart(String parent) {
        if (parent.equals("stamps")) {
            stamps.add(new StampItem());
        } else if (parent.equals("types")) {
            currentType = new HashMap<>();
        }
    }

    @Override
    protected void onElementText(String parent, String tag, String value) {
        // Text that comes before any stamp resource is dropped instead of throwing.
        if (parent.equals("stamps") && !stamps.isEmpty()) {
            StampItem item = stamps.get(stamps.size() - 1);
            // Fields go to the last stamp opened. qr_id must be an integer, or Integer.parseInt
            // throws NumberFormatException out of the parse.
            if (tag.equals("tag")) item.tag = value;
            else if (tag.equals("qr_id")) item.qrId = Integer.parseInt(value);
            else if (tag.equals("label")) item.label = value;
        } else if (parent.equals("types") && currentType != null && !tag.isEmpty()) {
            currentType.put(tag, value);
            // Keys read after type still land in the same map, so tag order within the resource
            // does not matter. A resource without type is never reachable.
            if (tag.equals("type")) types.put(value, currentType);
        }
    }

    public int getStampCount() {
        return stamps.size();
    }

    public String getStampTag(int index) {
        // The index must lie from 0 to getStampCount() - 1, or get throws
        // IndexOutOfBoundsException.
        return stamps.get(index).tag;
    }

    public StampItem getStampItem(int index) {
        return stamps.get(index);
    }

    /** The count shown beside the card. */
    public String getStampCountText() {
        return String.valueOf(stamps.size());
    }

    private String typeValue(String type, String key) {
        // A null or empty type falls back to "regular"; an unknown type or key gives "".
        HashMap<String, String> values = types.get(type == null || type.isEmpty() ? "regular" : type);
        return values == null ? "" : values.getOrDefault(key, "");
    }

    /** The card type's comment shown under the card. */
    public String getComment(String type) {
        return typeValue(type, "comment");
    }

    /** The card type's background, under the template folder. */
    public String getBackgroundFile(String type) {
        return typeValue(type, "background");
    }

    /** The card type's grid: 5×5, 3×1, 3×2, 3×3, 4×4, 3＋2, 5×2, 5×4, 5×8, 5×6, 5×10, 4×3＋1 or 5×20. */
    public String getLayoutType(String type) {
        return typeValue(type, "layout");
    }
}
