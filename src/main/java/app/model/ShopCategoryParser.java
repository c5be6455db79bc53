/*
 * Parses [shop_categories] elements into a list of ShopCategoryParser records, appending one per
 * opening tag and writing id and name into the last one.
 */
package app.model;

import java.util.ArrayList;

import app.xml.BaseXmlParser;

// Parses the shop category list [shop_categories]
public class ShopCategoryParser extends BaseXmlParser { 
	private String shopCategoryName="ShopCategoryData";
	private boolean enabled=false;
	private int id=0;
	private String name="";
	private ArrayList<ShopCategoryParser> categories = new ArrayList<ShopCategoryParser>();
	
	@Override
	protected void onResourceStart(String tagName) {
		if(tagName.equals("shop_categories")) {
			categories.add(new ShopCategoryParser());
		}
	}
	
	@Override
	protected void onEndElement(String tagName) {
	}
	
	@Override
	protected void onElementText(String tagName, String key, String value) {
		if(tagName.equals("shop_categories")) {
			if(categories.size() <= 0) return;
		
			ShopCategoryParser category = categories.get(categories.size()-1);
			if(key.equals("id")) {
				// A non-numeric id throws NumberFormatException from Integer.valueOf.
				category.id = Integer.valueOf(value);
			} else if (key.equals("name")) {
				category.name=value;
			}
		}
	}

	public ArrayList getCategoryList() {
		return categories;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	public void resetCategories() {
		if(categories != null && categories.size() != 0) {
			categories.clear();
		}
		categories=new ArrayList<ShopCategoryParser>();
	}
	/**
	 * Nulls the list, so resetCategories must run before another parse adds entries.
	 */
	public void release() {
		if(categories != null) { 
			categories.clear();
			categories = null;
		}
	}
}
