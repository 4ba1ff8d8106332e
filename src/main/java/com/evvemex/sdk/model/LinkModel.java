/*
 * A link model that declares no fields.
 */
package com.evvemex.sdk.model;

public class LinkModel {
}
