package com.gartalin.app.tectotrak.util;

/**
 * How the list of finds is arranged; passed on to the full-image view so it shows the same order.
 */
public enum FindingsClassListArrangementSpecifier {
    NONE,
    SORT_BY_FINDINGS_NAME,
    SORT_BY_DATE,
    GROUP_BY_COORDINATES,
    GROUP_BY_WITH_PHOTOS,
    GROUP_BY_SEARCH_AREA_NAME
}
