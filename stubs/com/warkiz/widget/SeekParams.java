// Stand-in for the IndicatorSeekBar library's SeekParams: the progress of one change.
package com.warkiz.widget;

public class SeekParams {
    public int progress;
}
