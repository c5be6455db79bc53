package app.model;

import java.util.ArrayList;

/**
 * The app's beacons ({@code <beacons>}, one {@code <resource>} a beacon): its UUID (in two parts),
 * its id and the notice it shows.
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
        public BeaconPromo getNews() { return this; }
    }

    public ArrayList<Item> getBeaconItems() {
        return records;
    }

    /** The notices of the beacons, found by their news id. */
    public ArrayList<BeaconPromo> getNewsItems() {
        return new ArrayList<>(records);
    }
}
