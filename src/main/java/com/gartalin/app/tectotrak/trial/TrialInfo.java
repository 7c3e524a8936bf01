/*
 * Keeps a single in-process record of the trial: its length in days and its start and end times.
 * getInstance creates it on first use. The setters clamp negatives to zero, so zero reads as
 * unset.
 */
package com.gartalin.app.tectotrak.trial;

public class TrialInfo {
    private static TrialInfo instance;

    /* duration given in days. */
    private int duration;
    private long startDate;
    private long endDate;

    private TrialInfo(){

    }
    public static TrialInfo getInstance(){
        if(instance == null){
            instance = new TrialInfo();
        }
        return instance;
    }
    public long getId(){
        // Fixed at 1, since there is only one trial record.
        return 1;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public int getDuration() {
        return duration;
    }
    public void setStartDate(long startDate){
        this.startDate = Math.max(0, startDate);
    }
    public void setEndDate(long endDate){
        this.endDate = Math.max(0, endDate);
    }
    public void setDuration(int duration){
        this.duration = Math.max(0, duration);
    }
}
