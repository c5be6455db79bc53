package app.model;

import app.xml.BaseXmlParser;

/** The my-car service's answer to a change (cancel, mail): its result code ("100" done, "203" already gone). */
public class MyCarUpdate extends BaseXmlParser {
    protected String resultCode = "";

    public void clear() {
        resultCode = "";
    }

    public String getResultCode() {
        return resultCode;
    }

    @Override
    protected void onElementText(String parent, String tag, String value) {
        // The code is trimmed, so whitespace around it in the XML still compares equal to "100" or
        // "203".
        if (tag.equals("result_code")) resultCode = value.trim();
    }
}
