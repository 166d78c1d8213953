// Stand-in for the machine maker's metrics library: unit conversions used to show imperial units.
package com.pafers.metrics;

public class UnitConverter {

    private static final double MILES_PER_KM = 0.621371;
    private static final double CM_PER_INCH = 2.54;
    private static final double POUNDS_PER_KG = 2.20462;

    public static double kmToMiles(double km) {
        return km * MILES_PER_KM;
    }

    public static double cmToInches(double cm) {
        return cm / CM_PER_INCH;
    }

    public static double inchesToCm(double inches) {
        return inches * CM_PER_INCH;
    }

    public static double kgToPounds(double kg) {
        return kg * POUNDS_PER_KG;
    }

    public static double poundsToKg(double pounds) {
        return pounds / POUNDS_PER_KG;
    }
}
