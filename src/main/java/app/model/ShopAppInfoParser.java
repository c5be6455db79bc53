/*
 * Parses shop entries from [list] elements and paging data from [paginator], using the same class
 * both as the parser and as the record for each shop. Each opening [list] appends a new
 * ShopAppInfoParser, and the text callbacks fill the last one. Paginator values go into the outer
 * instance's currentPage and nextPage instead. Callers read the entries through getShopList and
 * the page numbers from the parser itself.
 */
package app.model;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

import app.xml.BaseXmlParser;

// Parses the shop app list [list] and paging [paginator]
public class ShopAppInfoParser extends BaseXmlParser {
	private String shopListName="ShopAppInfoList";
	
	// Saved (Array_Shop) under the names ShopDetail uses, so that one list serves both.
	@SerializedName(value = "APP_ID", alternate = "id")
	private int id=0;
	/**
	 * Gson writes these fields under the value names and also accepts the alternate names when
	 * reading.
	 */
	@SerializedName(value = "SHOP_NAME", alternate = "appName")
	private String appName="";
	private String industryType="";
	private int iconFilesId=0;
	private String appDetail="";
	private String introductionUrl="";
	@SerializedName(value = "SHOP_CODE", alternate = "shopCode")
	private String shopCode="";
	private int shopsId=0;
	private String shopName="";
	private float latitude=0;
	private float longitude=0;
	private String distance="";
	public String label="";
	public int currentPage=0;
	public int nextPage=0;
	/**
	 * Not read from the XML; only setTotal fills it.
	 */
	private int total = 0;
	
	private ArrayList<ShopAppInfoParser> shops = new ArrayList<ShopAppInfoParser>();
	
	@Override
	protected void onResourceStart(String tagName) {
		if(tagName.equals("list")) {
			shops.add(new ShopAppInfoParser());}
	}
	
	@Override
	protected void onEndElement(String tagName) {
	}

	@Override
	protected void onElementText(String tagName, String key, String value) {
		if(tagName.equals("list")) {
			
			// Text arriving before any [list] has opened is dropped.
			if(shops.size() <= 0) return;

			ShopAppInfoParser shop = shops.get(shops.size()-1);
			if(key.equals("id")) {
				// Numeric keys go through Integer.valueOf or Float.valueOf, which throw
				// NumberFormatException on empty or non-numeric text.
				shop.id=Integer.valueOf(value);
			} else if (key.equals("app_name")) {
				shop.appName=value;
			} else if (key.equals("industry_type")) {
				shop.industryType=value;
			} else if (key.equals("icon_files_id")) {
				shop.iconFilesId=Integer.valueOf(value);
			}else if (key.equals("app_detail")) {
				shop.appDetail=value;
			}else if (key.equals("introduction_url")) {
				shop.introductionUrl=value;
			}else if (key.equals("shops_id")) {
				shop.shopsId=Integer.valueOf(value);
			}else if (key.equals("shop_name")) {
				shop.shopName=value;
			}else if (key.equals("shop_code")) {
				shop.shopCode=value;
			}else if (key.equals("latitude")) {
					shop.latitude=Float.valueOf(value);
			}else if (key.equals("longitude")) {
				shop.longitude=Float.valueOf(value);
			}else if (key.equals("distance")) {
				shop.distance=value;
			}
		} else if (tagName.equals("paginator")) {
			// Page numbers are stored on this parser itself, not on a shop entry.
			if(key.equals("current")) {
				currentPage=Integer.valueOf(value);
			} else if (key.equals("next")) {
				nextPage=Integer.valueOf(value);
			}
		}
	}
	public String getAppDetail() {
		return appDetail;
	}
	public String getAppName() {
		return appName;
	}
	public int getCurrentPage() {
		return currentPage;
	}
	public String getDistance() {
		return distance;
	}
	public int getIconFilesId() {
		return iconFilesId;
	}
	public int getTotal() {
		return total;
	}
	public int getId() {
		return id;
	}
	public String getIndustryType() {
		return industryType;
	}
	public String getIntroductionUrl() {
		return introductionUrl;
	}
	
	public int getNextPage() {
		return nextPage;
	}
	
	public ArrayList getShopList() {
		return shops;
	}
	public String getShopCode() {
		return shopCode;
	}

	/**
	 * Always leaves a fresh empty list for the next parse.
	 */
	public void clearShops() {
		if(shops != null && shops.size() != 0) {
			shops.clear();
		}
		shops = new ArrayList<ShopAppInfoParser>();
	}
	public void setTotal(int total) {
		this.total = total;
	}
	
}
