/*
 * Collects reservation records from XML through the parser's start and text callbacks. Each root
 * element starts a new ReserveItem that the following field texts fill, and every shops_id value
 * is also appended to a separate list. reset replaces both lists with fresh ones.
 */
package app.model;

import app.xml.BaseXmlParser;

import java.util.ArrayList;

/**
 * 予約データ用ＸＭＬデータ
 */
public class ReserveData2 extends BaseXmlParser {

    public String dataName = "ReserveData";

    private ArrayList items = null;
    private ArrayList shopIds = null;

    private ReserveItem current;

    public ReserveData2() {
        this.reset();
    }

    @Override
    protected void onResourceStart(String name) {
        // A root start must come before any field text, since text arriving while current is null
        // would throw.
        if (name.equals( "root" )) {
            this.items.add( new ReserveItem() );
            this.current = (ReserveItem) this.items.get( this.items.size() - 1 );
        }
    }

    @Override
    protected void onElementText(String tag, String attName, String text) {
        // Integer.valueOf throws NumberFormatException on non-numeric text, and nothing here
        // catches it.
        if (attName.equals( "id" )) {
            this.current.id = Integer.valueOf( text );
        } else if (attName.equals( "shops_id" )) {
            this.current.shopsId = Integer.valueOf( text );
            this.shopIds.add( Integer.valueOf( text ) );
        } else if (attName.equals( "shop_name" )) {
            this.current.shopName = text;
        }

    }


    public ArrayList getItems() {
        return this.items;
    }

    public ArrayList getShopIds() {
        return this.shopIds;
    }

    public void reset() {
        // Clearing before replacing also empties lists that callers already got from getItems or
        // getShopIds.
        if ((this.items != null) && (this.items.size() != 0))
            this.items.clear();

        this.items = new ArrayList();

        if ((this.shopIds != null) && (this.shopIds.size() != 0))
            this.shopIds.clear();

        this.shopIds = new ArrayList();
    }

    public class ReserveItem {
        private int id;
        private int shopsId;
        private String shopName;

        public int getShopsId() {
            return this.shopsId;
        }
    }


}
