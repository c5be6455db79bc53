package app.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Supplier;

import app.xml.BaseXmlParser;

/**
 * An answer of the XML API that lists records, one {@code <resource>} each under the list's tag
 * (e.g. {@code <news><resource><id>1</id>...</resource></news>}): each record keeps its texts by tag.
 */
public class XmlRecords<T extends XmlRecords.Record> extends BaseXmlParser {
    private final String listTag;
    private final Supplier<T> factory;
    protected final ArrayList<T> records = new ArrayList<>();

    public XmlRecords(String listTag, Supplier<T> factory) {
        this.listTag = listTag;
        this.factory = factory;
    }

    /** One record: its texts by tag name. */
    public static class Record {
        final HashMap<String, String> values = new HashMap<>();

        protected String text(String key) {
            return values.getOrDefault(key, "");
        }

        protected int number(String key) {
            try {
                // Trimmed before parsing, so " 12 " reads 12; empty, missing or non-numeric text
                // reads 0.
                return Integer.parseInt(text(key).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    @Override
    public void parse(String xml) {
        // Cleared so that a second parse replaces the records instead of appending to them.
        records.clear();
        super.parse(xml);
    }

    @Override
    protected void onResourceStart(String parent) {
        // Each resource directly under the list tag opens a new record; resources under other
        // parents are ignored.
        if (parent.equals(listTag)) records.add(factory.get());
    }

    @Override
    protected void onElementText(String parent, String tag, String value) {
        if (parent.equals(listTag) && !tag.isEmpty() && !records.isEmpty()) {
            // Text goes to the newest record. merge with concat joins pieces or repeated tags,
            // e.g. "ab" then "c" gives "abc".
            records.get(records.size() - 1).values.merge(tag, value, String::concat);
        }
    }
}
