package jp.gartador.kobeshoes;

import java.util.HashMap;

import app.xml.BaseXmlParser;

/**
 * The app's settings answer from the server (`<settings>`): every element's text under its
 * tag name, read through the getters the screens call.
 */
public class SessionHolder extends BaseXmlParser {
    private final HashMap<String, String> settings = new HashMap<>();

    @Override
    protected void onElementText(String parent, String tag, String value) {
        if (parent.equals("settings") && !tag.isEmpty()) {
            settings.put(tag, value);
        }
    }

    private boolean flag(String key) {
        return "1".equals(settings.get(key));
    }

    public boolean isLoggedIn() {
        return flag("login_flag");
    }
}
