// Stand-in for the machine maker's metrics library: workout estimates (calories, time).
package com.pafers.metrics;

public class WorkoutCalculator {

    /** Running energy in kcal per kg of body weight per km. */
    private static final double KCAL_PER_KG_KM = 1.036;

    public static double calcCalories(double km, double weightKg) {
        return KCAL_PER_KG_KM * weightKg * km;
    }

    /** Seconds to cover km at kmPerHour; 0 when the speed is not positive. */
    public static double calcSeconds(double km, double kmPerHour) {
        if (kmPerHour <= 0) {
            return 0;
        }
        return km / kmPerHour * 3600.0;
    }
}
