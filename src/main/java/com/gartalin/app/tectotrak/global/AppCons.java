/*
 * Shared directory names, plus the separator placed between a name and a description.
 */
package com.gartalin.app.tectotrak.global;

public interface AppCons {
    String GALLERY_DIRECTORY ="Gallery";
    String TEMP_DIRECTORY    = "Temp";
    String IMAGE_DIRECTORY   = "Finds";
    String OVERLAY_DIRECTORY = "Overlays";

    String NAME_DESC_SEP = "|";
}
