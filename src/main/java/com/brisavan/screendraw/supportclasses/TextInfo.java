package com.brisavan.screendraw.supportclasses;

/**
 * The tag of a text on the overlay: its index in the service's text list and its font name.
 */
public class TextInfo {

    private final int id;
    private final String font;

    public TextInfo(int id, String font) {
        this.id = id;
        this.font = font;
    }

    public int getId() {
        return id;
    }

    public String getFont() {
        return font;
    }
}
