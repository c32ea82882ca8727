// Stand-in for the Baidu search SDK: a place; places() reads the small place list the search stand-ins work over.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PoiInfo {
    public String name, address, city, postCode;
    public LatLng location;

    private static List<PoiInfo> places;

    /** Class-path resource places.txt beside this class: city, name, address, lat, lng, post code (tab-separated). */
    public static synchronized List<PoiInfo> places() {
        if (places == null) {
            InputStream stream = PoiInfo.class.getResourceAsStream("places.txt");
            if (stream == null) { throw new IllegalStateException("places.txt is not on the class path"); }
            List<PoiInfo> list = new ArrayList<PoiInfo>();
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    String[] f = line.split("\t");
                    if (!line.startsWith("#") && f.length == 6) {
                        PoiInfo p = new PoiInfo();
                        p.city = f[0];
                        p.name = f[1];
                        p.address = f[2];
                        p.location = new LatLng(Double.parseDouble(f[3]), Double.parseDouble(f[4]));
                        p.postCode = f[5];
                        list.add(p);
                    }
                }
                in.close();
                places = list;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return places;
    }

    /** True for an empty city or one naming this place's city, with or without the trailing 市. */
    public boolean inCity(String cityName) {
        return cityName == null || cityName.trim().isEmpty() || strip(city).equals(strip(cityName));
    }

    /** True when the name or the address contains the keyword, ignoring case; never for an empty keyword. */
    public boolean matches(String keyword) {
        String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        return !k.isEmpty() && (name.toLowerCase(Locale.ROOT).contains(k) || address.toLowerCase(Locale.ROOT).contains(k));
    }

    private static String strip(String s) {
        s = s.trim();
        return s.endsWith("市") ? s.substring(0, s.length() - 1) : s;
    }
}
