package app.model;

import java.io.Serializable;

/** The header title a web page is shown under: its text, size, colour and weight. */
public class NavigationTitleData implements Serializable {
    /**
     * Serializable, so every field must stay serializable; all four are a String or a primitive.
     */
    public String titleText;
    public int textSize;
    public int textColor;
    public boolean isBold;

    public NavigationTitleData(String titleText, int textSize, int textColor, boolean isBold) {
        this.titleText = titleText;
        this.textSize = textSize;
        this.textColor = textColor;
        this.isBold = isBold;
    }
}
