/*
 * Reads coupon definitions from [coupons] elements and per-user coupon uses from [root] elements.
 * The onResourceStart, onElementText and onEndElement callbacks build one Coupon or CouponUse per
 * element, and each writes into the last entry of its list, so text lands on the element opened
 * most recently. When a [root] element closes, its use is linked to a copy of the coupon with the
 * matching ID. An expiry date is then derived from the coupon's month term, and court sets the
 * expired flag. Coupons must therefore be parsed before the uses that refer to them. After
 * parsing, callers filter and order the lists with the remove and sort methods and read them
 * through the getters.
 */
package app.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import app.xml.BaseXmlParser;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

// Parses coupon data [coupons] and coupon use data [root]
public class CouponListParser extends BaseXmlParser {

	/**
	 * onElementText maps the XML category strings to these values: normal, sales, birthday, expiry
	 * (COUPON_STAMP), download (COUPON_INSTALL), introduce and campaign.
	 */
	public enum CouponCategory {
		COUPON_NORMAL,
		COUPON_PROMOTION,
		COUPON_BIRTH,
		COUPON_STAMP,
		COUPON_INSTALL,
		COUPON_INTRODUCE,
		COUPON_CAMPAIGN
	};	
	private String dataListName="CouponDataList";
	
	// coupons
	private ArrayList<Coupon> coupons = new ArrayList<Coupon>();
	/**
	 * One coupon definition whose fields the outer parser writes directly; each linked CouponUse
	 * gets its own field-by-field copy.
	 */
	public class Coupon {
		private CouponCategory category;	// coupon category
		private int id;						// coupon ID
		private String stampRank = "";		// stamp rank
		private Date reserveDate;			// reservation date
		private Date expirationDateStart;	// use start date
		private Date expirationDateEnd;		// use end date
		private String expirationTerm = ""; // number of months until usage expires
		private String remark = "";			// remarks
		private String title = "";			// title
		private int imageId = 0;			// image ID
		private String content = "";		// content
		private String requirement = "";	// usage requirements
		private String attention = "";		// coupon notes
		private Date created;				// created date and time

		// Getters
		public CouponCategory getCategory() {
			return category;
		}
		
		public int getId() {
			return id;
		}
		
		public Date getExpirationDateStart() {
			return expirationDateStart;
		}

		public Date getExpirationDateEnd() {
			return expirationDateEnd;
		}
		
		public String getTitle() {
			return title;
		}
		
		public int getImageId() {
			return imageId;
		}
		
		public String getContent() {
			return content;
		}

		public String getRequirement() {
			return requirement;
		}
		
		public String getAttention() {
			return attention;
		}
	}
	
	// coupons use
	private ArrayList<CouponUse> couponUses = new ArrayList<CouponUse>();
	/**
	 * One coupon use: reserveDate and createdDate both come from the same created text,
	 * expirationDate is derived in onEndElement, and expired is set by court.
	 */
	public class CouponUse {
		private int id;						// coupon use ID
		private int couponsId;				// coupon ID
		private Coupon coupon;				// coupon
		private Date reserveDate;			// reservation date
		private Date expirationDate;		// expiry date
		private Date createdDate;			// coupon use created date and time
		/**
		 * removeDuplicateUses compares this value to spot repeated uses.
		 */
		private String groupKey;			// raw [created] value
		private boolean scratched;			// scratch off flag
		private boolean used;				// used flag
		private boolean expired;			// expired flag
		/**
		 * When set, replaces the device clock in court's expiry test.
		 */
		private Date currentTime;			// current time
		private String barcode1;			// barcode
		private String barcode2;			// second barcode
		private String barcodeColorFlag;	// barcode color flag

		// Getters
		public Date getCreatedDate() {
			return createdDate;
		}
		public Date getCurrentTime() {
			return currentTime;
		}
		public Date getExpirationDate() {
			return expirationDate;
		}
		public int getId() {
			return id;
		}
		public boolean getScratched() {
			return scratched;
		}
		public Date getReserveDate() {
			return reserveDate;
		}
		public String getBarcode1() {
			return barcode1;
		}
		public String getBarcode2() {
			return barcode2;
		}
		public String getBarcodeColorFlag() {
			return barcodeColorFlag;
		}
		public Coupon getCoupon() {
			return coupon;
		}
		public int getCouponsId() {
			return couponsId;
		}
	}
	// parse level
	// 1: coupons
	// 2: coupon uses (root)
	private int level;
	
	/**
	 * Each opening [coupons] or [root] appends an empty record and sets level. Later text
	 * callbacks fill that last record, so an element's text must arrive before the next element of
	 * the same kind opens.
	 */
	@Override
	protected void onResourceStart(String tagName) {
		if(tagName.equals("coupons")) {
			level = 1;
			coupons.add(new Coupon());
		} else if(tagName.equals("root")) {
			level = 2;
			couponUses.add(new CouponUse());
		}
	}

	/**
	 * The merge runs only when [root] closes while level is still 2 from onResourceStart. Any
	 * other end tag just resets level to 0.
	 */
	@Override
	protected void onEndElement(String tagName) {
		if(tagName.equals("root") && level == 2) {
			// combine coupon_uses and coupons information by table ID
			if(couponUses.size() <= 0) return;
			CouponUse couponUse =(CouponUse) couponUses.get(couponUses.size()-1);
			// Linear search where the first coupon with a matching ID wins; the copy is a new
			// Coupon, but its Date fields refer to the same Date objects as the source.
			for(Coupon coupon : coupons) {
				if(coupon.getId()!=couponUse.getCouponsId()) continue;
				couponUse.coupon = new Coupon();
				couponUse.coupon.category = coupon.category;
				couponUse.coupon.stampRank = coupon.stampRank;
				couponUse.coupon.id = coupon.id;
				couponUse.coupon.expirationTerm = coupon.expirationTerm;
				couponUse.coupon.remark = coupon.remark;
				couponUse.coupon.title = coupon.title;
				couponUse.coupon.imageId = coupon.imageId;
				couponUse.coupon.content = coupon.content;
				couponUse.coupon.requirement = coupon.requirement;
				couponUse.coupon.attention = coupon.attention;
				couponUse.coupon.reserveDate = coupon.reserveDate;
				couponUse.coupon.expirationDateStart = coupon.expirationDateStart;
				couponUse.coupon.expirationDateEnd = coupon.expirationDateEnd;
				couponUse.coupon.created = coupon.created;
				break;
			}
			// With no matching coupon the use keeps a null coupon, gets no expiry and is not
			// judged by court; removeInvalidUses later drops it.
			if(couponUse.coupon == null)
			{
				return;
			}
			if(couponUse.coupon.expirationTerm == null)
			{
				return;
			}
			// compute the expiration date from the expiration term (months) and the reserve date
			if(!couponUse.coupon.expirationTerm.isEmpty()
					&& !couponUse.coupon.expirationTerm.equals("")
					&& couponUse.reserveDate != null){
				// A term of "3" moves the reserve date three calendar months ahead at the same
				// time of day, and Calendar clamps the day when the target month is shorter. A
				// non-numeric term throws NumberFormatException from Integer.valueOf.
				final Calendar cal = Calendar.getInstance();
				cal.setTime(couponUse.reserveDate);
				cal.add(Calendar.MONTH, Integer.valueOf(couponUse.coupon.expirationTerm));
				couponUse.expirationDate = cal.getTime();
			}
			court(couponUse);
		}
		level = 0;
	}

	/**
	 * Sets expired on a use whose coupon is already linked. Birthday, stamp, install and introduce
	 * coupons are judged by the term-based expirationDate. Every other category, including a null
	 * one, is judged by the coupon's own end date.
	 */
	private void court(CouponUse couponUse)
	{
		if(couponUse.coupon.category != CouponCategory.COUPON_BIRTH &&
				couponUse.coupon.category != CouponCategory.COUPON_STAMP &&
				couponUse.coupon.category != CouponCategory.COUPON_INSTALL &&
				couponUse.coupon.category != CouponCategory.COUPON_INTRODUCE) {
			// [COUPON_NORMAL] [COUPON_PROMOTION] [COUPON_CAMPAIGN]
			if(couponUse.coupon.expirationDateEnd != null) {
				// compare period of validity and current time (from API) when period of validity exist
				Date dateNow = new Date();
				// The API's current_time wins when present, so expiry follows the server clock
				// rather than the device.
				Long longDate = (couponUse.getCurrentTime() == null) ? dateNow.getTime() : couponUse.getCurrentTime().getTime();
				if(couponUse.coupon.expirationDateEnd.getTime() < longDate) {
					couponUse.expired = true;
				}
			} else {
				// no end date, no start date and no created date: treat as expired
				if(couponUse.coupon.expirationDateStart == null && couponUse.coupon.created == null) {
					couponUse.expired = true;
				}
			}
		} else {
			// A term of "0" leaves expirationDate equal to reserveDate, and that equality is read
			// as no limit, so such a use never expires by date. Without a term, expirationDate
			// stays null and the use is not marked expired.
			if(couponUse.expirationDate != null
					&& couponUse.reserveDate.compareTo(couponUse.expirationDate) != 0) {
				// compare the computed expiration date with the current time
				Date dateNow = new Date();
				Long longDate = (couponUse.getCurrentTime() == null) ? dateNow.getTime() : couponUse.getCurrentTime().getTime();
				if(couponUse.expirationDate.getTime() < longDate) {
					couponUse.expired = true;
				}
			}
		}
	}
	
	/**
	 * Each date field is parsed with the wire pattern yyyy-MM-dd HH:mm:ss and reformatted into a
	 * locale pattern as result. That result is then handed to BitmapScaler.parseDate with the same
	 * locale pattern. The locale is matched on Locale.getDefault().toString(); for example "th_TH"
	 * contains "th" and takes dd-MM-yyyy.
	 */
	@Override
	protected void onElementText(String tagName, String key, String value) {
		// date values reformatted for the current locale
		String result = null;

		// result is computed for these keys under either tag; for any other key it stays null.
		if(key.equals("reserve_date") || key.equals("expiration_date_start") || key.equals("expiration_date_end") ||  key.equals("created") || key.equals("current_time")){
			final DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date input = null;
			// A ParseException is swallowed, leaving input and therefore result null.
			try {
				input = inputFormat.parse(value);
			} catch (ParseException e) {
			}
			SimpleDateFormat df;
			// yyyy-MM-dd for ja, zh_TW and yo; dd-MM-yyyy for th and vi; MM-dd-yyyy otherwise
			if(Locale.getDefault().toString().contains("ja")
					|| Locale.getDefault().toString().equals("zh_TW")
					|| Locale.getDefault().toString().equals("yo")) {
				df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			} else if(Locale.getDefault().toString().contains("th")
					|| Locale.getDefault().toString().contains("vi")) {
				df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			} else {
				df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
			}
			if(input != null) result = df.format(input);
		}

		// Text for [coupons] goes to the most recently opened coupon; with no coupon opened yet it
		// is dropped.
		if(tagName.equals("coupons")) {
			if(coupons.size() <= 0) return;

			Coupon coupon = coupons.get(coupons.size()-1);
			// An unknown category string leaves category null, and court then treats the coupon
			// like the normal group because null differs from all four special categories.
			if(key.equals("category")) {
				// category
				if(value.equals("normal")) {
					coupon.category = CouponCategory.COUPON_NORMAL;
				} else if(value.equals("birthday")) {
					coupon.category = CouponCategory.COUPON_BIRTH;
				} else if(value.equals("sales")) {
					coupon.category = CouponCategory.COUPON_PROMOTION;
				} else if(value.equals("expiry")) {
					coupon.category = CouponCategory.COUPON_STAMP;
				} else if(value.equals("download")) {
					coupon.category = CouponCategory.COUPON_INSTALL;
				} else if(value.equals("introduce")) {
					coupon.category = CouponCategory.COUPON_INTRODUCE;
				} else if(value.equals("campaign")) {
					coupon.category = CouponCategory.COUPON_CAMPAIGN;
				}
			} else if(key.equals("stamp_rank")) {
				// stamp rank
				if(value==null || value.length()==0 || value.equals("")) {
					// An empty rank becomes "regular", which removeDuplicateCoupons does not
					// track, so all such stamp coupons are kept.
					coupon.stampRank = "regular";
				} else {
					coupon.stampRank = value;
				}
			} else if(key.equals("id")) {
				// ID
				coupon.id = Integer.valueOf(value);
			} else if(key.equals("reserve_date")) {
				if(Locale.getDefault().toString().contains("ja")
						|| Locale.getDefault().toString().equals("zh_TW")
						|| Locale.getDefault().toString().equals("yo")) {
					coupon.reserveDate = BitmapScaler.parseDate(result,"yyyy-MM-dd HH:mm:ss");
				} else if(Locale.getDefault().toString().contains("th")
						|| Locale.getDefault().toString().contains("vi")) {
					coupon.reserveDate = BitmapScaler.parseDate(result,"dd-MM-yyyy HH:mm:ss");
				} else {
					coupon.reserveDate = BitmapScaler.parseDate(result,"MM-dd-yyyy HH:mm:ss");
					}
			} else if(key.equals("expiration_date_start")) {
				// start date of use
				if(!value.isEmpty() && !value.equals("")){
					if(Locale.getDefault().toString().contains("ja")
							|| Locale.getDefault().toString().equals("zh_TW")
							|| Locale.getDefault().toString().equals("yo")){
						coupon.expirationDateStart = BitmapScaler.parseDate(result,"yyyy-MM-dd HH:mm:ss");
					}else if(Locale.getDefault().toString().contains("th")
							|| Locale.getDefault().toString().contains("vi")) {
						coupon.expirationDateStart = BitmapScaler.parseDate(result,"dd-MM-yyyy HH:mm:ss");
					} else {
						coupon.expirationDateStart = BitmapScaler.parseDate(result,"MM-dd-yyyy HH:mm:ss");
					}
					
				}
			} else if(key.equals("expiration_date_end")) {
				// end date of use
				if(!value.isEmpty() && !value.equals("")){
					if(Locale.getDefault().toString().contains("ja")
							|| Locale.getDefault().toString().equals("zh_TW")
							|| Locale.getDefault().toString().equals("yo")) {
						coupon.expirationDateEnd = BitmapScaler.parseDate(result,"yyyy-MM-dd HH:mm:ss");
					} else if(Locale.getDefault().toString().contains("th")
							|| Locale.getDefault().toString().contains("vi")) {
						coupon.expirationDateEnd = BitmapScaler.parseDate(result,"dd-MM-yyyy HH:mm:ss");
					} else {
						coupon.expirationDateEnd = BitmapScaler.parseDate(result,"MM-dd-yyyy HH:mm:ss");
					}
					
				} else {
					// An empty end date clears any earlier value, so court falls back to the
					// start-date and created checks.
					coupon.expirationDateEnd = null;
				}
			} else if (key.equals("expiration_term")) {
				// Expiration Term
				coupon.expirationTerm = value;
			} else if (key.equals("title")) {
				// Title
				coupon.title = value;
			} else if (key.equals("image_id")) {
				// Image ID
				if(value != null && !value.equals(""))
					coupon.imageId = Integer.valueOf(value);
			} else if (key.equals("content")) {
				// Coupon Content
				coupon.content = value;
			} else if (key.equals("requirement")) {
				// Coupon Usage Requirement
				coupon.requirement = value;
			}else if (key.equals("attention")) {
				// Coupon Attention
				coupon.attention = value;
			}else if (key.equals("created")) {
				// Created Date
				if(Locale.getDefault().toString().contains("ja")
						|| Locale.getDefault().toString().equals("zh_TW")
						|| Locale.getDefault().toString().equals("yo")) {
					coupon.created = BitmapScaler.parseDate(result,"yyyy-MM-dd HH:mm:ss");
				} else if(Locale.getDefault().toString().contains("th")
						|| Locale.getDefault().toString().contains("vi")) {
					coupon.created = BitmapScaler.parseDate(result,"dd-MM-yyyy HH:mm:ss");
				} else {
					coupon.created = BitmapScaler.parseDate(result,"MM-dd-yyyy HH:mm:ss");
				}
			}
		} else if(tagName.equals("root")) {
			if(couponUses.size() <= 0) return;

			// Text for [root] goes to the most recently opened use.
			CouponUse couponUse = couponUses.get(couponUses.size()-1);
			// This is a separate if ahead of the chain below; no key in that chain is id, so the
			// result is the same.
			if (key.equals("id")) {
				// ID
				couponUse.id = Integer.valueOf(value);
			}
			if(key.equals("coupons_id")) {
				// coupon ID
				couponUse.couponsId = Integer.valueOf(value);
			} else if (key.equals("created")) {
				// register date and time
				if(Locale.getDefault().toString().contains("ja")
						|| Locale.getDefault().toString().equals("zh_TW")
						|| Locale.getDefault().toString().equals("yo")){
					// The single created value fills both reserveDate and createdDate, and its raw
					// text is kept as groupKey.
					couponUse.reserveDate = BitmapScaler.parseDate(result,"yyyy-MM-dd HH:mm:ss");
					couponUse.createdDate = BitmapScaler.parseDate(result,"yyyy-MM-dd HH:mm:ss");
				} else if(Locale.getDefault().toString().contains("th")
						|| Locale.getDefault().toString().contains("vi")) {
					couponUse.reserveDate = BitmapScaler.parseDate(result,"dd-MM-yyyy HH:mm:ss");
					couponUse.createdDate = BitmapScaler.parseDate(result,"dd-MM-yyyy HH:mm:ss");
				} else {
					couponUse.reserveDate = BitmapScaler.parseDate(result,"MM-dd-yyyy HH:mm:ss");
					couponUse.createdDate = BitmapScaler.parseDate(result,"MM-dd-yyyy HH:mm:ss");
				}
				couponUse.groupKey = value;
			} else if (key.equals("coupon_barcode1")) {
				// barcode1
				couponUse.barcode1 = value;
			} else if (key.equals("coupon_barcode2")) {
				// barcode2
				couponUse.barcode2 = value;
			} else if(key.equals("coupon_barcode1_color_flag")) {
				// barcode color flag
				couponUse.barcodeColorFlag = value;
			} else if(key.equals("scratched_flag")) {
				// scratched flag
				couponUse.scratched = (Integer.valueOf(value) != 0) ? true : false;
			} else if (key.equals("used_flag")) {
				// used flag
				couponUse.used = (Integer.valueOf(value) != 0) ? true : false;
			} else if(key.equals("current_time")) {
				// An empty current_time leaves currentTime null, so court uses the device clock.
				if(!value.isEmpty() && !value.equals("")){
					// This check uses the same locale tests as the formatting branch above.
					if(Locale.getDefault().toString().contains("ja")
							|| Locale.getDefault().toString().equals("zh_TW")
							|| Locale.getDefault().toString().equals("yo")){
						couponUse.currentTime = BitmapScaler.parseDate(result,"yyyy-MM-dd HH:mm:ss");
					} else if(Locale.getDefault().toString().contains("th")
							|| Locale.getDefault().toString().contains("vi")) {
						couponUse.currentTime = BitmapScaler.parseDate(result,"dd-MM-yyyy HH:mm:ss");
					} else {
						couponUse.currentTime = BitmapScaler.parseDate(result,"MM-dd-yyyy HH:mm:ss");
					}
					
				}
			}
		}
	}

	/**
	 * Empties and nulls each list that has entries but keeps a list that is already empty, so
	 * getCoupons and getCouponUses may afterwards return null or an empty list.
	 */
	public void release() {
		if(coupons != null && coupons.size() != 0) { 
			coupons.clear();
			coupons = null;
		}
		if(couponUses != null && couponUses.size() != 0) {
			couponUses.clear();
			couponUses = null;
		}
	}
		
	// sorting for [couponUses]
	public void sortCouponUses() {
		// Orders uses by descending ID through IdComparator; with zero or one use nothing is done.
		if(couponUses.size() > 1) {
			IdComparator c = new IdComparator(couponUses);
			Collections.sort(couponUses, c);
		}
	}
	
	// Getters for [coupons] and [couponUses] classes
	public ArrayList getCoupons() {
		return coupons;
	}
	
	public ArrayList getCouponUses() {
		return couponUses;
	}
	
	/**
	 * Always leaves a fresh empty list, so it can follow release or clearAll before parsing again.
	 */
	public void resetCoupons() {
		if(coupons != null && coupons.size() != 0) {
			coupons.clear();
			coupons=null;
		}
		coupons=new ArrayList<Coupon>();
	}
	public void resetCouponUses() {
		// remove current ArrayList and add new ArrayList
		if(couponUses != null && couponUses.size() != 0) { 
			couponUses.clear();
		}
		couponUses = new ArrayList<CouponUse>();
	}

	// clear both lists and release them
	public void clearAll() {
		// Unlike release, this nulls both lists even when they are empty. resetCoupons and
		// resetCouponUses must run before onResourceStart or the sort and remove methods use the
		// lists again.
		if(coupons != null) {
			coupons.clear();
			coupons=null;
		}
		if(couponUses != null) {
			couponUses.clear();
			couponUses=null;
		}
	}
	
	// sorts coupon uses by descending ID
	class IdComparator implements Comparator {
		ArrayList uses;

		public IdComparator(ArrayList couponUses) {
			this.uses = couponUses;
		}

		/**
		 * Subtraction gives descending order: with IDs 5 and 9, 9 - 5 = 4 is positive, so the use
		 * with ID 9 sorts first.
		 */
		public int compareId(CouponUse a, CouponUse b) {
			return b.id - a.id;
		}
 
		@Override
		public int compare(Object o1, Object o2) {
			return compareId((CouponUse) o1, (CouponUse) o2);
		}
		
	}
	// removes repeated uses with the same created value
	public void removeDuplicateUses() {
		// Only runs of consecutive uses with the same groupKey collapse, keeping the first use of
		// each run. A later use is dropped only if it is a birthday, stamp, install or introduce
		// coupon, and the first use in the list is always kept. Because use.coupon is read
		// directly, removeInvalidUses must first remove uses without a coupon.
		ArrayList newCouponUses = new ArrayList();
		String prevCoupon="";
		for(CouponUse use : couponUses) {
			if(!prevCoupon.equals("") && prevCoupon.equals(use.groupKey)
					&&(use.coupon.category==CouponCategory.COUPON_BIRTH ||
					   use.coupon.category == CouponCategory.COUPON_STAMP  ||
					   use.coupon.category == CouponCategory.COUPON_INSTALL||
					   use.coupon.category == CouponCategory.COUPON_INTRODUCE
					   )){
				continue;
			}
			// Only kept uses update prevCoupon; a skipped use has the same key, so the run
			// continues unchanged.
			prevCoupon=use.groupKey;
			newCouponUses.add(use);
		}
		couponUses.clear();
		couponUses = newCouponUses;
	}

	// sorts coupons by newest created date first
	class CreatedDateComparator implements Comparator {
		ArrayList coupons;

		public CreatedDateComparator(ArrayList coupons) {
			this.coupons = coupons;
		}
		public int compareCreated(Coupon a, Coupon b) {
			// Newest first. Equal dates compare as 0, and a null
			// created date throws NullPointerException.
			return Long.compare(b.created.getTime(), a.created.getTime());
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareCreated((Coupon) o1, (Coupon) o2);
		}
		
	}
	// keeps one stamp coupon per rank
	public void removeDuplicateCoupons() {
		// sort by created date first
		if(coupons.size() > 1) {
			// latest update date and time sorting
			CreatedDateComparator c = new CreatedDateComparator(coupons);
			// Sorting newest created first means the stamp filter below keeps the newest coupon of
			// each rank.
			Collections.sort(coupons, c);
		}
		ArrayList newCoupons = new ArrayList();
		boolean stampNone	= false;
		boolean stampBronze	= false;
		boolean stampSilver	= false;
		boolean stampGold	= false;
		boolean stampPlatinum= false;
		for(Coupon coupon : coupons) {
			// keep every coupon without removing duplicate stamps
			if(RootActivityImpl.sessionHolder.isLoggedIn())
			{
				// Logged-in sessions keep the whole sorted list.
				newCoupons.add(coupon);
				continue;
			}
			// Only the five listed ranks are limited to one coupon each. For example, with two
			// gold stamp coupons the newer one sets stampGold and the older is skipped. Other
			// ranks and non-stamp coupons always pass.
			if(coupon.category == CouponCategory.COUPON_STAMP) {
				// one coupon per stamp rank
				    if( coupon.stampRank == null||
						coupon.stampRank.equals("")||
						coupon.stampRank.length()==0){
					  if(stampNone == true)continue;
					  stampNone = true;
				} else if(coupon.stampRank.equals("bronze")) {
					if(stampBronze == true) continue;
	    			stampBronze = true;
				} else if(coupon.stampRank.equals("silver")) {
					if(stampSilver == true) continue;
					stampSilver = true;
    			} else if(coupon.stampRank.equals("gold")) {
    				if(stampGold == true) continue;
    				stampGold = true;
    			} else if(coupon.stampRank.equals("platinum")) {
    				if(stampPlatinum == true) continue;
    				stampPlatinum = true;
    			}
			}
			newCoupons.add(coupon);
		}
		coupons.clear();
		coupons = newCoupons;
	}
	// removes uses whose coupon has neither a start date nor a created date
	public void removeUnavailableUses() {
		// Builds a fresh list and swaps it in. Like removeDuplicateUses it reads use.coupon, so
		// uses without a coupon must be removed first.
		ArrayList newCouponUses = new ArrayList();
		for(CouponUse use : couponUses) {
			if(use.coupon.category == CouponCategory.COUPON_BIRTH  ||
			   use.coupon.category == CouponCategory.COUPON_STAMP   ||
			   use.coupon.category == CouponCategory.COUPON_INSTALL ||
			   use.coupon.category == CouponCategory.COUPON_INTRODUCE) {
				// birthday, stamp, install and introduce coupons are always kept
				newCouponUses.add(use);
			} else {
				// other coupons need a start date or a created date
				if(use.coupon.expirationDateStart != null || use.coupon.created != null) {
					newCouponUses.add(use);
				}
			}
		}
		couponUses.clear();
		couponUses = newCouponUses;
	}
	// removes uses without coupon, already used or expired
	public void removeInvalidUses() {
		ArrayList newCouponUses = new ArrayList();
		for(CouponUse use : couponUses) {
			// expired was set by court while parsing, so it reflects the time in effect when the
			// [root] element closed.
			if(use.coupon == null || use.used || use.expired) continue;
			newCouponUses.add(use);
		}
		couponUses.clear();
		couponUses = newCouponUses;
	}
}
