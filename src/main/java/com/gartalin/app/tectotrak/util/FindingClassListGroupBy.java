package com.gartalin.app.tectotrak.util;

import com.gartalin.app.tectotrak.models.FindingClass;

import java.util.Collections;
import java.util.List;

/**
 * Groups a list of finds in place by sorting it, so that finds sharing a key sit together.
 */
public class FindingClassListGroupBy {

    public static void coordinates(List<FindingClass> list) {
        Collections.sort(list, FindingClass.coordinatesGrouping);
    }

    public static void withPhotos(List<FindingClass> list) {
        Collections.sort(list, FindingClass.withPhotosGrouping);
    }

    public static void searchAreaName(List<FindingClass> list) {
        Collections.sort(list, FindingClass.searchAreaNameGrouping);
    }
}
