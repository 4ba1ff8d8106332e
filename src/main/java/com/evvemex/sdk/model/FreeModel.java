/*
 * A free-text model that implements FreeText with no fields of its own.
 */
package com.evvemex.sdk.model;

import api.FreeText;

public class FreeModel implements FreeText {
}
