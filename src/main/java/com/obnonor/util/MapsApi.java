package com.obnonor.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Calls Google's map web services (XML output) and decodes encoded polylines. The base address
 * comes from the system property runonearth.maps, read each time a URL is built.
 */
public class MapsApi {
    private static final String BASE_PROPERTY = "runonearth.maps";
    private static final String DEFAULT_BASE = "http://maps.googleapis.com";

    private MapsApi() {
    }

    /**
     * Returns the county (administrative_area_level_2) of the first geocode result for the point,
     * or an empty string when the answer has none. A failed fetch surfaces as the exception, so
     * the caller keeps its old name.
     */
    public static String reverseGeocodeCounty(LatLng p) throws XPathExpressionException {
        String url = base() + "/maps/api/geocode/xml?latlng=" + format(p) + "&sensor=false";
        String xml = HttpClient.fetchString(url);
        XPath xpath = XPathFactory.newInstance().newXPath();
        return xpath.evaluate(
                "/GeocodeResponse/result[1]/address_component[type='administrative_area_level_2'][1]/long_name",
                new InputSource(new StringReader(xml == null ? "" : xml)));
    }

    /**
     * Asks the directions service for a walking route from waypoint 0 to waypoint 1 through the
     * others in list order. Returns the overview polyline, or null on any failure.
     */
    public static String getRoutePolyline(List<LatLng> waypoints) {
        if (waypoints == null || waypoints.size() < 2) {
            return null;
        }
        StringBuilder url = new StringBuilder(base())
                .append("/maps/api/directions/xml?origin=").append(format(waypoints.get(0)))
                .append("&destination=").append(format(waypoints.get(1)));
        if (waypoints.size() > 2) {
            url.append("&waypoints=");
            for (int i = 2; i < waypoints.size(); i++) {
                if (i > 2) {
                    url.append("%7C");
                }
                url.append(format(waypoints.get(i)));
            }
        }
        url.append("&sensor=false&mode=walking");

        Document document = parse(HttpClient.fetchString(url.toString()));
        if (document == null) {
            return null;
        }
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            String status = xpath.evaluate("/DirectionsResponse/status", document);
            if (!"OK".equals(status.trim())) {
                return null;
            }
            String points = xpath.evaluate("/DirectionsResponse/route/overview_polyline/points",
                    document);
            return points.isEmpty() ? null : points;
        } catch (XPathExpressionException e) {
            return null;
        }
    }

    /**
     * Decodes Google's encoded polyline format (five decimal places).
     */
    public static LinkedList<LatLng> decodePolyline(String encoded) {
        LinkedList<LatLng> points = new LinkedList<LatLng>();
        if (encoded == null) {
            return points;
        }
        int index = 0;
        int length = encoded.length();
        int lat = 0;
        int lng = 0;
        while (index < length) {
            int[] result = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0;
                int value = 0;
                int b;
                do {
                    if (index >= length) {
                        return points;
                    }
                    b = encoded.charAt(index++) - 63;
                    value |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                result[k] = (value & 1) != 0 ? ~(value >> 1) : (value >> 1);
            }
            lat += result[0];
            lng += result[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }

    /**
     * Asks the elevation service for samples evenly spaced along the polyline. Returns the
     * elevations in metres in order, or an empty list on failure.
     */
    public static LinkedList<Double> fetchElevations(String polyline, int samples) {
        LinkedList<Double> elevations = new LinkedList<Double>();
        if (polyline == null) {
            return elevations;
        }
        String url;
        try {
            url = base() + "/maps/api/elevation/xml?path=enc:" + URLEncoder.encode(polyline, "UTF-8")
                    + "&samples=" + samples + "&sensor=false";
        } catch (UnsupportedEncodingException e) {
            return elevations;
        }
        Document document = parse(HttpClient.fetchString(url));
        if (document == null) {
            return elevations;
        }
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            NodeList nodes = (NodeList) xpath.evaluate("/ElevationResponse/result/elevation",
                    document, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                elevations.add(Double.valueOf(nodes.item(i).getTextContent().trim()));
            }
        } catch (XPathExpressionException | NumberFormatException e) {
            return new LinkedList<Double>();
        }
        return elevations;
    }

    /**
     * Looks the text up with the platform Geocoder, up to 10 matches.
     */
    @SuppressWarnings("deprecation")
    public static List<Address> geocodeAddress(String text, Context context) {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocationName(text, 10);
            return addresses != null ? addresses : new ArrayList<Address>();
        } catch (IOException e) {
            return new ArrayList<Address>();
        }
    }

    private static String base() {
        return System.getProperty(BASE_PROPERTY, DEFAULT_BASE);
    }

    private static String format(LatLng p) {
        return String.format(Locale.US, "%.7f,%.7f", p.latitude, p.longitude);
    }

    private static Document parse(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            return null;
        }
    }
}
