package com.evvemex.sdk.model;

/**
 * Holds a title and a description text
 */
public class TextModel {
    /**
     * Both fields default to empty text rather than null, so the getters return "" when nothing
     * was supplied.
     */
    private String title = "";
    private String description = "";

    /**
     * Retrieve a description.
     * @return Description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Retrieve a title.
     * @return Title
     */
    public String getTitle() {
        return title;
    }

}
