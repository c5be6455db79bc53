/*
 * Builds a list of DialogAd records from parsed XML and decides, once per reset, whether a dialog
 * ad is due. onResourceStart appends a fresh DialogAd for each root element, and onElementText
 * fills that newest entry by element name, so a start event must come before its text. isAdDue
 * reads a stored date from SharedPreferences named after the app id. reset empties the list and
 * re-arms the check, while release drops the list and the activity and fragment manager
 * references.
 */
package app.model;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentManager;

import app.util.DateUtils;
import app.xml.BaseXmlParser;

import java.util.ArrayList;

import jp.gartador.kobeshoes.RootActivityImpl;

public class DialogAdParser extends BaseXmlParser {

    private String tag = "DialogAdList";
    private ArrayList ads = new ArrayList();
    RootActivityImpl activity;
    FragmentManager fragmentManager;
    /**
     * Set by the first isAdDue call, so later calls return false until reset clears it.
     */
    boolean checked = false;


    @Override
    protected void onElementText(String parent, String name, String value) {
        if(parent.equals("root")) {
            // Text that arrives before any root start has no ad to fill and is dropped; element
            // names not matched below are ignored.
            if(this.ads.size() <= 0) {
                return;
            }
            ArrayList list = this.ads;
            DialogAd ad = (DialogAd)list.get(list.size() - 1);
            if(name.equals("id")) {
                ad.setId(value);
            }
            else if(name.equals("ad_name")) {
                ad.setAdName(value);
            }
            else if(name.equals("title")) {
                ad.setTitle(value);
            }
            else if(name.equals("content")) {
                ad.setContent(value);
            }
            else if(name.equals("link_title")) {
                ad.setLinkTitle(value);
            }
            else if(name.equals("link_url")) {
                ad.setLinkUrl(value);
            }
            else if(name.equals("image_files_id")) {
                ad.setImageFilesId(value);
            }
            else if(name.equals("always_display_flag")) {
                ad.setAlwaysDisplayFlag(value);
            }
            else if(name.equals("message_flag")) {
                ad.setMessageFlag(value);
            }
            else if(name.equals("message")) {
                ad.setMessage(value);
            }
        }
    }

    @Override
    protected void onElementText(String name) {

    }

    @Override
    protected void onResourceStart(String name) {
        if(name.equals("root")) {
            this.ads.add(new DialogAd());
        }

    }

    public boolean isAdDue(Context context){

        if(checked) return false;
        checked = true;
        context.getResources();
        // The context must be a RootActivityImpl because its appId names the preference file; any
        // other Context throws ClassCastException here.
        this.activity = (RootActivityImpl)context;

        SharedPreferences sharedPref = context.getSharedPreferences(AppConfig.getInstance().getPrefsPrefix()+"_"+this.activity.appId, Context.MODE_PRIVATE);
        // Stays empty when the key is absent, which falls through to true below.
        String strDialogAdShow = new String();

        if(sharedPref.contains("DIALOG_AD_DATE")){
            strDialogAdShow = sharedPref.getString("DIALOG_AD_DATE", "-1");
        }

        // Returns false only when the stored value is non-empty, not -1, contains a slash and
        // fails DateUtils.isDateValid; a missing key or a stored -1 means the ad is due.
        if(strDialogAdShow != null && strDialogAdShow.length() != 0 && !strDialogAdShow.equals("-1")
                && strDialogAdShow.indexOf("/") != -1 && !DateUtils.isDateValid(strDialogAdShow))
            return false;
        else
            return true;
    }

    public ArrayList getAds(){
        return ads;
    }

    public void reset(){
        if(this.ads != null && this.ads.size() != 0) {
            this.ads.clear();
        }

        this.ads = new ArrayList();
        this.checked = false;
    }

    /**
     * After this getAds returns null; reset tolerates the null list and builds a new one, so it
     * can follow release.
     */
    public void release() {
        if(this.ads != null) {
            this.ads.clear();
            this.ads = null;
        }

        this.fragmentManager = null;
        this.activity = null;
    }

}
