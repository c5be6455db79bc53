package app.model;

import java.util.Date;
import java.util.List;

import jp.gartador.kobeshoes.common.method.BitmapScaler;

/**
 * The member's reservations answer ({@code <reserves>}, one {@code <resource>} a reservation):
 * a title with its start and, if set, end time ("yyyy/MM/dd HH:mm").
 */
public class ReserveData extends XmlRecords<ReserveData.ReserveItem> {
    public ReserveData() {
        super("reserves", ReserveItem::new);
    }

    public static class ReserveItem extends XmlRecords.Record {
        public int getId() { return number("id"); }
        public String getContent() { return text("content"); }
        public Date getStartDate() { return BitmapScaler.parseDate(text("start"), "yyyy/MM/dd HH:mm"); }
        /**
         * Reads the map with get, so a missing end passes null to parseDate, while a missing start
         * passes "".
         */
        public Date getEndDate() { return BitmapScaler.parseDate(values.get("end"), "yyyy/MM/dd HH:mm"); }
    }

    public List<ReserveItem> getReserveList() {
        return records;
    }
}
