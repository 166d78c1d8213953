// Stand-in for the fitness machine link: one reading sent by the machine.
package com.pafers.workout;

public class WorkoutSample {

    public int pulse;
    public byte incline;
    /** Elapsed time in seconds. */
    public short time;
    public int calories;
    /** Distance in km. */
    public double distance;
    /** Speed in km/h. */
    public double speed;

    @Override
    public String toString() {
        return "WorkoutSample{pulse=" + pulse + ", incline=" + incline + ", time=" + time
                + ", calories=" + calories + ", distance=" + distance + ", speed=" + speed + "}";
    }
}
