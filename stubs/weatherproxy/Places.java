// Place list of the local stand-in for the weather proxy and the IP lookup (see WeatherProxyServer):
// real cities with region, country, ISO country code, coordinates and IANA time zone. The stand-in
// searches it for geocode requests, takes the nearest entry for coordinates and picks the home
// place of /me from it.
package weatherproxy;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class Places {

    public static final class Place {
        public final String name;
        public final String region;
        public final String country;
        public final String countryCode;
        public final double lat;
        public final double lng;
        public final String zone;

        Place(String name, String region, String country, String countryCode, double lat, double lng, String zone) {
            this.name = name;
            this.region = region;
            this.country = country;
            this.countryCode = countryCode;
            this.lat = lat;
            this.lng = lng;
            this.zone = zone;
        }

        /** "City, Region, Country", leaving out a part equal to the one before it. */
        public String formattedAddress() {
            StringBuilder sb = new StringBuilder(name);
            if (!region.equals(name)) sb.append(", ").append(region);
            if (!country.equals(region)) sb.append(", ").append(country);
            return sb.toString();
        }
    }

    public static final List<Place> ALL = Arrays.asList(
            new Place("New York", "New York", "United States", "US", 40.7128, -74.0060, "America/New_York"),
            new Place("Los Angeles", "California", "United States", "US", 34.0522, -118.2437, "America/Los_Angeles"),
            new Place("Chicago", "Illinois", "United States", "US", 41.8781, -87.6298, "America/Chicago"),
            new Place("Seattle", "Washington", "United States", "US", 47.6062, -122.3321, "America/Los_Angeles"),
            new Place("Denver", "Colorado", "United States", "US", 39.7392, -104.9903, "America/Denver"),
            new Place("Anchorage", "Alaska", "United States", "US", 61.2181, -149.9003, "America/Anchorage"),
            new Place("Honolulu", "Hawaii", "United States", "US", 21.3069, -157.8583, "Pacific/Honolulu"),
            new Place("Toronto", "Ontario", "Canada", "CA", 43.6532, -79.3832, "America/Toronto"),
            new Place("Vancouver", "British Columbia", "Canada", "CA", 49.2827, -123.1207, "America/Vancouver"),
            new Place("Mexico City", "Mexico City", "Mexico", "MX", 19.4326, -99.1332, "America/Mexico_City"),
            new Place("Bogotá", "Bogotá", "Colombia", "CO", 4.7110, -74.0721, "America/Bogota"),
            new Place("São Paulo", "São Paulo", "Brazil", "BR", -23.5505, -46.6333, "America/Sao_Paulo"),
            new Place("Buenos Aires", "Buenos Aires", "Argentina", "AR", -34.6037, -58.3816, "America/Argentina/Buenos_Aires"),
            new Place("Reykjavík", "Capital Region", "Iceland", "IS", 64.1466, -21.9426, "Atlantic/Reykjavik"),
            new Place("London", "England", "United Kingdom", "GB", 51.5074, -0.1278, "Europe/London"),
            new Place("Paris", "Île-de-France", "France", "FR", 48.8566, 2.3522, "Europe/Paris"),
            new Place("Madrid", "Community of Madrid", "Spain", "ES", 40.4168, -3.7038, "Europe/Madrid"),
            new Place("Amsterdam", "North Holland", "Netherlands", "NL", 52.3676, 4.9041, "Europe/Amsterdam"),
            new Place("Berlin", "Berlin", "Germany", "DE", 52.5200, 13.4050, "Europe/Berlin"),
            new Place("Rome", "Lazio", "Italy", "IT", 41.9028, 12.4964, "Europe/Rome"),
            new Place("Stockholm", "Stockholm County", "Sweden", "SE", 59.3293, 18.0686, "Europe/Stockholm"),
            new Place("Istanbul", "Istanbul", "Turkey", "TR", 41.0082, 28.9784, "Europe/Istanbul"),
            new Place("Moscow", "Moscow", "Russia", "RU", 55.7558, 37.6173, "Europe/Moscow"),
            new Place("Cairo", "Cairo Governorate", "Egypt", "EG", 30.0444, 31.2357, "Africa/Cairo"),
            new Place("Nairobi", "Nairobi County", "Kenya", "KE", -1.2921, 36.8219, "Africa/Nairobi"),
            new Place("Johannesburg", "Gauteng", "South Africa", "ZA", -26.2041, 28.0473, "Africa/Johannesburg"),
            new Place("Dubai", "Dubai", "United Arab Emirates", "AE", 25.2048, 55.2708, "Asia/Dubai"),
            new Place("Mumbai", "Maharashtra", "India", "IN", 19.0760, 72.8777, "Asia/Kolkata"),
            new Place("Delhi", "Delhi", "India", "IN", 28.7041, 77.1025, "Asia/Kolkata"),
            new Place("Bangkok", "Bangkok", "Thailand", "TH", 13.7563, 100.5018, "Asia/Bangkok"),
            new Place("Hanoi", "Hanoi", "Vietnam", "VN", 21.0285, 105.8542, "Asia/Ho_Chi_Minh"),
            new Place("Ho Chi Minh City", "Ho Chi Minh City", "Vietnam", "VN", 10.8231, 106.6297, "Asia/Ho_Chi_Minh"),
            new Place("Singapore", "Singapore", "Singapore", "SG", 1.3521, 103.8198, "Asia/Singapore"),
            new Place("Manila", "Metro Manila", "Philippines", "PH", 14.5995, 120.9842, "Asia/Manila"),
            new Place("Hong Kong", "Hong Kong", "Hong Kong", "HK", 22.3193, 114.1694, "Asia/Hong_Kong"),
            new Place("Beijing", "Beijing", "China", "CN", 39.9042, 116.4074, "Asia/Shanghai"),
            new Place("Shanghai", "Shanghai", "China", "CN", 31.2304, 121.4737, "Asia/Shanghai"),
            new Place("Seoul", "Seoul", "South Korea", "KR", 37.5665, 126.9780, "Asia/Seoul"),
            new Place("Tokyo", "Tokyo", "Japan", "JP", 35.6762, 139.6503, "Asia/Tokyo"),
            new Place("Sydney", "New South Wales", "Australia", "AU", -33.8688, 151.2093, "Australia/Sydney"),
            new Place("Auckland", "Auckland", "New Zealand", "NZ", -36.8485, 174.7633, "Pacific/Auckland"));

    private Places() {
    }

    /**
     * Case- and accent-insensitive search. The text before the first comma must start a city name
     * (those come first) or occur in it; every later comma-separated part must start the region,
     * the country or the country code.
     */
    public static List<Place> search(String text) {
        String[] parts = fold(text).split(",");
        String city = parts.length == 0 ? "" : parts[0].trim();
        List<Place> prefix = new ArrayList<>();
        List<Place> inside = new ArrayList<>();
        if (city.isEmpty()) return prefix;
        for (Place p : ALL) {
            String name = fold(p.name);
            if (!name.contains(city) || !qualifies(p, parts)) continue;
            (name.startsWith(city) ? prefix : inside).add(p);
        }
        prefix.addAll(inside);
        return prefix;
    }

    private static boolean qualifies(Place p, String[] parts) {
        for (int i = 1; i < parts.length; i++) {
            String q = parts[i].trim();
            if (!q.isEmpty() && !fold(p.region).startsWith(q) && !fold(p.country).startsWith(q)
                    && !fold(p.countryCode).equals(q)) return false;
        }
        return true;
    }

    public static Place nearest(double lat, double lng) {
        Place best = null;
        for (Place p : ALL) {
            if (best == null || distanceKm(lat, lng, p.lat, p.lng) < distanceKm(lat, lng, best.lat, best.lng)) best = p;
        }
        return best;
    }

    /** Great-circle distance (haversine, mean earth radius 6371 km). */
    public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }
}
