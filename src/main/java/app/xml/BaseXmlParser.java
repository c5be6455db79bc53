/*
 * Turns an XML string into callbacks for subclasses, which override the empty hooks below. parse
 * walks the XmlPullParser events once, keeping the innermost open tag in latestTag and the
 * enclosing tags, other than resource, in tagNames. Text is reported together with its parent key
 * and tag name. A resource element triggers onResourceStart and onEndElement for the key that
 * encloses it. The parsed and parsing flags let callers see whether a run has finished.
 */
package app.xml;

import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import lombok.SneakyThrows;

import org.xmlpull.v1.XmlPullParser;

public abstract class BaseXmlParser {
    HashMap values = new HashMap();
    public boolean parsed = false;
    public boolean parsing = false;

    @SneakyThrows
    public void parse(String xml){
        parsing = true;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader (xml.toString()));
        int evt = parser.getEventType();
        String latestTag = "";
        ArrayList<String> tagNames = new ArrayList<String>();

        while (evt != XmlPullParser.END_DOCUMENT) {
            switch (evt) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                // Example: <items><resource><name>x</name></resource></items> gives
                // onResourceStart("items") when name opens and onElementText("items","name","x").
                // It then gives onEndElement("items") once when resource closes and again when
                // items closes.
                case XmlPullParser.START_TAG:
                    if (!latestTag.equals("") && !latestTag.equals("resource")) {
                        tagNames.add(latestTag);
                    }
                    if (latestTag.equals("resource")) {
                        onResourceStart(tagNames.get(tagNames.size() - 1));
                    }
                    latestTag = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if (tagNames.size() != 0) {
                        if ((tagNames.get(tagNames.size() - 1)).equals(parser.getName())) {
                            onEndElement(tagNames.get(tagNames.size() - 1));
                        } else {
                            if (parser.getName().equals("resource")) {
                                onEndElement(tagNames.get(tagNames.size() - 1));
                            }
                        }
                    }
                    if (!tagNames.isEmpty()) {
                        if (tagNames.contains(parser.getName())) {
                            // remove(Object) drops only the first entry with this name.
                            tagNames.remove(parser.getName());
                        }
                    }
                    latestTag = "";
                    break;
                // Whitespace between tags also arrives here. After an end tag latestTag is empty,
                // so that text is reported with an empty tag name.
                case XmlPullParser.TEXT:
                    if (!tagNames.isEmpty()) {
                        onElementText(tagNames.get(tagNames.size() - 1), latestTag, parser.getText());
                    }else{
                        onElementText("", latestTag, parser.getText());
                    }
                    break;
            }

            evt = parser.next();
        }
        parsed = true;
        parsing = false;
    }

    /**
     * End element event
     */
    protected void onEndElement(String keyName){}

    /**
     * Element text event
     */
    protected void onElementText(String keyName, String text, String value){
    }

    protected void onElementText(String keyName){}

    /**
     * Resource start event
     */
    protected void onResourceStart(String keyName){}

}
