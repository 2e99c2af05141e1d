package com.motorola.android.hostdeviceagent.utility.Actions;

/**
 * A unit of work that runs when act() is called; implementations define the work.
 */
public interface Action {
    /**
     * Perform the action
     */
    void act();
}
