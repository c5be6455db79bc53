package app.model;

import java.util.ArrayList;

/**
 * The app's beacons ({@code <beacons>}, one {@code <resource>} a beacon): its UUID (in two parts),
 * its id, the notice it shows and the stamp it gives.
 */
public class BeaconStampItems extends XmlRecords<BeaconStampItems.Item> {
    public BeaconStampItems() {
        super("beacons", Item::new);
    }

    /** A beacon; its notice is read from the same record. */
    public static class Item extends BeaconPromo {
        public String getUuid() { return text("uuid"); }
        public String getUuidSuffix() { return text("uuid_suffix"); }
        public int getBeaconId() { return number("beacon_id"); }
        /**
         * The beacon is its own notice, because its notice fields live in the same record.
         */
        public BeaconPromo getNews() { return this; }

        /** The stamp the beacon gives. */
        public Stamp getStamp() {
            // Each call returns a new Stamp with only its id set, taken from the record's
            // stamp_id.
            Stamp stamp = new Stamp();
            stamp.stampId = number("stamp_id");
            return stamp;
        }
    }

    public static class Stamp {
        private int stampId;

        public int getStampId() {
            return stampId;
        }
    }

    public ArrayList<Item> getBeaconItems() {
        return records;
    }

    /** The notices of the beacons, found by their news id. */
    public ArrayList<BeaconPromo> getNewsItems() {
        // This is a new list holding the same items, so adding to it or removing from it leaves
        // the beacon list unchanged.
        return new ArrayList<>(records);
    }
}
