// Stand-in for Google's map web services as the app calls them: directions, elevation and
// reverse geocoding (XML output) and Street View images. Routes are straight segments,
// elevations come from a smooth terrain function, places from gazetteer.tsv (class path), and
// Street View images are one colour taken from the location and heading.
package com.obnonor.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public final class MapsServiceStub extends StubServer {
    private final List<String[]> places = table("/gazetteer.tsv");

    /** Binds a free port on 127.0.0.1 and starts serving. */
    public static MapsServiceStub start() {
        System.setProperty("java.awt.headless", "true");
        return new MapsServiceStub();
    }

    @Override
    protected byte[] answer(String path, Map<String, String> params) throws IOException {
        switch (path) {
            case "/maps/api/directions/xml":
                return xml("DirectionsResponse", directions(params));
            case "/maps/api/elevation/xml":
                return xml("ElevationResponse", elevation(params));
            case "/maps/api/geocode/xml":
                return xml("GeocodeResponse", geocode(params));
            case "/maps/api/streetview":
                return streetView(params);
            default:
                return null;
        }
    }

    /**
     * The route through the origin, the waypoints in the order given and the destination, as
     * straight segments with a point at least every 100 m.
     */
    private String directions(Map<String, String> params) {
        // Each leg is a straight line between the given stops, whereas Google's Directions API
        // follows roads; the reply holds only the overview polyline, without the legs, steps and
        // bounds the real service also sends.
        List<double[]> stops = new ArrayList<>();
        stops.add(point(params.get("origin")));
        if (params.containsKey("waypoints")) {
            for (String waypoint : params.get("waypoints").split("\\|")) {
                stops.add(point(waypoint));
            }
        }
        stops.add(point(params.get("destination")));
        List<double[]> path = new ArrayList<>();
        path.add(stops.get(0));
        for (int i = 1; i < stops.size(); i++) {
            double[] a = stops.get(i - 1);
            double[] b = stops.get(i);
            int parts = Math.max(1, (int) Math.ceil(distance(a, b) / 100));
            for (int k = 1; k <= parts; k++) {
                path.add(between(a, b, (double) k / parts));
            }
        }
        return "<route><overview_polyline><points>" + encode(path) + "</points></overview_polyline></route>";
    }

    /** That many elevations spaced evenly along the encoded path, first and last at its ends. */
    private String elevation(Map<String, String> params) {
        List<double[]> path = decode(params.get("path").substring("enc:".length()));
        int samples = Integer.parseInt(params.get("samples"));
        double[] along = new double[path.size()];
        for (int i = 1; i < path.size(); i++) {
            along[i] = along[i - 1] + distance(path.get(i - 1), path.get(i));
        }
        StringBuilder results = new StringBuilder();
        int segment = 1;
        for (int s = 0; s < samples; s++) {
            double target = along[path.size() - 1] * s / Math.max(1, samples - 1);
            while (segment < path.size() - 1 && along[segment] < target) {
                segment++;
            }
            double span = path.size() < 2 ? 0 : along[segment] - along[segment - 1];
            double[] p = span == 0 ? path.get(Math.min(segment, path.size() - 1))
                    : between(path.get(segment - 1), path.get(segment), (target - along[segment - 1]) / span);
            // Elevation comes from a smooth formula of latitude and longitude rather than terrain
            // data, and each result lacks the resolution field that Google's Elevation API adds.
            results.append(String.format(Locale.US,
                    "<result><location><lat>%.7f</lat><lng>%.7f</lng></location><elevation>%.7f</elevation></result>",
                    p[0], p[1], 40 + 25 * Math.sin(p[0] * 120) + 15 * Math.cos(p[1] * 90)));
        }
        return results.toString();
    }

    /** The nearest gazetteer place, with its county as the administrative_area_level_2. */
    private String geocode(Map<String, String> params) {
        double[] p = point(params.get("latlng"));
        // There is always exactly one result, the nearest gazetteer row, with no geometry or place
        // id, whereas Google's geocoder can return several results or ZERO_RESULTS.
        String[] nearest = places.get(0);
        for (String[] place : places) {
            if (distance(p, point(place[2] + "," + place[3])) < distance(p, point(nearest[2] + "," + nearest[3]))) {
                nearest = place;
            }
        }
        return "<result><formatted_address>" + nearest[0] + ", " + nearest[1] + "</formatted_address>"
                + "<address_component><long_name>" + nearest[0] + "</long_name><type>locality</type></address_component>"
                + "<address_component><long_name>" + nearest[1] + "</long_name>"
                + "<type>administrative_area_level_2</type></address_component></result>";
    }

    /** A PNG of the asked size in one colour taken from the location and heading. */
    private byte[] streetView(Map<String, String> params) throws IOException {
        String[] size = params.get("size").split("x");
        double[] location = point(params.get("location"));
        // A flat colour instead of a photograph; any key, fov or pitch parameter is ignored,
        // though Google's Street View service honours them.
        int colour = Arrays.hashCode(new double[] {location[0], location[1],
                Double.parseDouble(params.get("heading"))}) & 0xFFFFFF;
        BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static byte[] xml(String root, String content) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + "><status>OK</status>" + content
                + "</" + root + ">").getBytes(StandardCharsets.UTF_8);
    }

    private static double[] point(String latLng) {
        String[] parts = latLng.split(",");
        return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    private static double[] between(double[] a, double[] b, double fraction) {
        return new double[] {a[0] + (b[0] - a[0]) * fraction, a[1] + (b[1] - a[1]) * fraction};
    }

    /** Great-circle distance in metres. */
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Google's encoded polyline format, 1e-5 degrees. */
    private static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            for (long value : new long[] {lat - lastLat, lng - lastLng}) {
                long v = value < 0 ? ~(value << 1) : value << 1;
                for (; v >= 0x20; v >>= 5) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                }
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static List<double[]> decode(String encoded) {
        List<double[]> points = new ArrayList<>();
        long[] values = new long[2];
        for (int index = 0, k = 0; index < encoded.length(); k++) {
            long result = 0;
            int shift = 0;
            int b;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (long) (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            values[k % 2] += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            if (k % 2 == 1) {
                points.add(new double[] {values[0] / 1e5, values[1] / 1e5});
            }
        }
        return points;
    }
}
