/*
 * An API error with a code, a description and optional extra info, plus a readable one-line form
 * of it.
 */
package com.evvemex.sdk.model;

import android.text.TextUtils;

public class ErrorModel {

    private String code;
    private String description;
    private String extraInfo;

    public ErrorModel() {
    }

    public ErrorModel(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    @Override
    public String toString() {
        // Leaves out the code and extra parts when they are null or empty. Code "E1", description
        // "Bad" and extra "x" give "API Error: code E1. Bad. x". A null description is printed as
        // "null".
        StringBuilder str = new StringBuilder("API Error:");
        if (!TextUtils.isEmpty(code)) {
            str.append(" code ").append(code).append(".");
        }
        str.append(" ").append(description);
        if (!TextUtils.isEmpty(extraInfo)) {
            str.append(". ").append(extraInfo);
        }
        return str.toString();
    }
}
