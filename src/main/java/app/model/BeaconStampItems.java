package app.model;

import java.util.ArrayList;
import java.util.List;

import app.xml.BaseXmlParser;

/** The beacons of the stamp answer, each with the stamp it gives. */
public class BeaconStampItems extends BaseXmlParser {
    private final ArrayList<Beacon> beacons = new ArrayList<>();

    public static class Stamp {
        private int stampId;

        public int getStampId() {
            return stampId;
        }
    }

    public static class Beacon {
        private int beaconId;
        private final Stamp stamp = new Stamp();

        public int getBeaconId() {
            return beaconId;
        }

        public Stamp getStamp() {
            return stamp;
        }
    }

    @Override
    public void parse(String xml) {
        beacons.clear();
        super.parse(xml);
    }

    @Override
    protected void onResourceStart(String parent) {
        if (parent.equals("beacons")) beacons.add(new Beacon());
    }

    @Override
    protected void onElementText(String parent, String tag, String value) {
        if (!parent.equals("beacons") || beacons.isEmpty()) return;
        Beacon beacon = beacons.get(beacons.size() - 1);
        if (tag.equals("beacon_id")) beacon.beaconId = Integer.parseInt(value);
        else if (tag.equals("stamp_id")) beacon.stamp.stampId = Integer.parseInt(value);
    }

    public List getBeacons() {
        return beacons;
    }
}
