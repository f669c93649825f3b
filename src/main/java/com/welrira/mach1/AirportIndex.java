/*
 * Holds a set of airports as parallel column arrays, built either by parsing an airport CSV with
 * parseCsv or by reading a binary snapshot with readCache, and answers position lookups over them.
 * findAt returns the closest airport whose type-specific radius contains a point, nearest returns
 * the closest one with no distance limit, and both measure with distKm. writeCache and readCache
 * share one record layout, so an index can be parsed once and reloaded later from its binary form.
 * Instances are not changed after construction; get builds a fresh Airport view for one index.
 */
package com.welrira.mach1;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public final class AirportIndex {
    /**
     * Written first in the binary cache; readCache rejects any other value, so it must change
     * whenever the record layout shared by writeCache and readCache changes.
     */
    private static final int CACHE_VERSION = 1;
    /**
     * Stored as one byte per airport; findAt gives TYPE_MAIN the MAIN_RADIUS_KM limit and every
     * other type, strips and seaplane bases alike, STRIP_RADIUS_KM.
     */
    public static final int TYPE_MAIN = 0;
    public static final int TYPE_STRIP = 1;
    public static final int TYPE_SEAPLANE = 2;
    public static final double MAIN_RADIUS_KM = 5.0;
    public static final double STRIP_RADIUS_KM = 2.5;

    /**
     * All seven arrays have the same length, and index i in each describes the same airport; size
     * reports that shared length.
     */
    private final double[] lat;
    private final double[] lon;
    private final byte[] type;
    private final String[] code;
    private final String[] name;
    private final String[] country;
    private final String[] town;

    private AirportIndex(double[] lat, double[] lon, byte[] type, String[] code, String[] name,
            String[] country, String[] town) {
        this.lat = lat;
        this.lon = lon;
        this.type = type;
        this.code = code;
        this.name = name;
        this.country = country;
        this.town = town;
    }

    public int size() {
        return lat.length;
    }

    /**
     * Allocates a new Airport on every call; an index outside 0 to size()-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public Airport get(int index) {
        return new Airport(code[index], name[index], country[index], town[index], lat[index], lon[index], type[index]);
    }

    /**
     * Returns the closest airport whose own radius contains the point, or null if none does; on
     * equal distances the lower index wins because only a strictly smaller distance replaces the
     * best.
     */
    public Match findAt(double plat, double plon) {
        int bestIndex = -1;
        double bestKm = Double.MAX_VALUE;
        for (int index = 0; index < lat.length; index += 1) {
            // Cheap bounding-box rejection before the exact distance
            if (Math.abs(lat[index] - plat) > 0.1) continue;
            // The longitude window widens by 1/cos(latitude) so it stays about as wide on the
            // ground as the 0.1-degree latitude window: at 60 degrees cos is 0.5 and the window
            // becomes 0.2 degrees, while the 0.05 floor caps it at 2 degrees near the poles, where
            // the cosine approaches zero.
            if (Math.abs(lon[index] - plon) > 0.1 / Math.max(0.05, Math.cos(Math.toRadians(plat)))) continue;
            double km = distKm(plat, plon, lat[index], lon[index]);
            // A main airport 3 km away is accepted, but a strip or seaplane base at the same
            // distance is rejected.
            double limit = type[index] == TYPE_MAIN ? MAIN_RADIUS_KM : STRIP_RADIUS_KM;
            if (km > limit) continue;
            if (km < bestKm) {
                bestKm = km;
                bestIndex = index;
            }
        }
        return bestIndex < 0 ? null : new Match(get(bestIndex), bestKm);
    }

    /**
     * Unlike findAt, it applies no box or radius, so it returns the closest airport at any
     * distance and gives null only when the index is empty.
     */
    public Match nearest(double plat, double plon) {
        int bestIndex = -1;
        double bestKm = Double.MAX_VALUE;
        for (int index = 0; index < lat.length; index += 1) {
            double km = distKm(plat, plon, lat[index], lon[index]);
            if (km < bestKm) {
                bestKm = km;
                bestIndex = index;
            }
        }
        return bestIndex < 0 ? null : new Match(get(bestIndex), bestKm);
    }

    /**
     * Haversine great-circle distance on a sphere: inputs are in degrees, and the result is in
     * kilometres because the angle is multiplied by the radius constant.
     */
    public static double distKm(double lat1, double lon1, double lat2, double lon2) {
        double deltaLat = Math.toRadians(lat2 - lat1);
        double deltaLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(deltaLat / 2.0) * Math.sin(deltaLat / 2.0)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(deltaLon / 2.0) * Math.sin(deltaLon / 2.0);
        // Clamping sqrt(a) to 1 stops rounding error from pushing the asin argument past 1, which
        // would give NaN for nearly antipodal points.
        return 2.0 * 6371.0088 * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /**
     * Reads the source in 64K-char chunks through a quote-aware state machine; quoted, quoteSeen,
     * current and fields persist across chunks, so a field or row split between two reads is
     * joined back together. The first record becomes the header row, and every later one becomes a
     * data row.
     */
    public static AirportIndex parseCsv(Reader source) throws IOException {
        List<String[]> rows = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean quoteSeen = false;
        char[] buffer = new char[65536];
        int length;
        String[] headers = null;
        while ((length = source.read(buffer)) > 0) {
            for (int index = 0; index < length; index += 1) {
                char ch = buffer[index];
                // A quote inside a quoted field is either an escaped quote ("") or the closing quote
                if (quoteSeen) {
                    quoteSeen = false;
                    if (ch == '"') {
                        current.append('"');
                        continue;
                    }
                    // The previous char closed the quoted part, so this char falls through to
                    // normal handling, and a comma right after a closing quote still ends the
                    // field.
                    quoted = false;
                }
                // Inside quotes, commas, newlines and carriage returns are kept as field text;
                // outside quotes a quote opens quoting even in mid-field, and a lone carriage
                // return is dropped, so CRLF lines parse like LF lines.
                if (quoted) {
                    if (ch == '"') quoteSeen = true;
                    else current.append(ch);
                } else if (ch == '"') quoted = true;
                else if (ch == ',') {
                    fields.add(current.toString());
                    current.setLength(0);
                } else if (ch == '\n') {
                    fields.add(current.toString());
                    current.setLength(0);
                    if (headers == null) headers = fields.toArray(new String[0]);
                    else rows.add(fields.toArray(new String[0]));
                    fields = new ArrayList<>();
                } else if (ch != '\r') current.append(ch);
            }
        }
        // Flushes a last record that has no trailing newline; input ending in a newline leaves
        // both empty, so no extra row is added.
        if (current.length() > 0 || !fields.isEmpty()) {
            fields.add(current.toString());
            if (headers == null) headers = fields.toArray(new String[0]);
            else rows.add(fields.toArray(new String[0]));
        }
        // Reached only when the input held no record at all.
        if (headers == null) throw new IOException("Empty airport list");
        // Columns are found by header name, so their order in the file does not matter; a missing
        // optional column reads as an empty string through at.
        int typeColumn = col(headers, "type");
        int nameColumn = col(headers, "name");
        int latColumn = col(headers, "latitude_deg");
        int lonColumn = col(headers, "longitude_deg");
        int countryColumn = col(headers, "iso_country");
        int townColumn = col(headers, "municipality");
        int iataColumn = col(headers, "iata_code");
        int icaoColumn = col(headers, "icao_code");
        int gpsColumn = col(headers, "gps_code");
        int localColumn = col(headers, "local_code");
        int identColumn = col(headers, "ident");
        if (typeColumn < 0 || latColumn < 0 || lonColumn < 0 || nameColumn < 0)
            throw new IOException("Not an OurAirports airport list");
        // Sized for every row; the unused tail slots left by skipped rows are dropped by trim.
        double[] tempLat = new double[rows.size()];
        double[] tempLon = new double[rows.size()];
        byte[] tempType = new byte[rows.size()];
        String[] tempCode = new String[rows.size()];
        String[] tempName = new String[rows.size()];
        String[] tempCountry = new String[rows.size()];
        String[] tempTown = new String[rows.size()];
        int count = 0;
        for (String[] row : rows) {
            int pointType;
            // Rows of any other type, including an empty one, are skipped entirely.
            switch (at(row, typeColumn)) {
                case "large_airport":
                case "medium_airport":
                    pointType = TYPE_MAIN;
                    break;
                case "small_airport":
                    pointType = TYPE_STRIP;
                    break;
                case "seaplane_base":
                    pointType = TYPE_SEAPLANE;
                    break;
                default:
                    continue;
            }
            double latitude;
            double longitude;
            // An empty or malformed coordinate throws NumberFormatException and skips the row; NaN
            // is checked separately because parseDouble accepts the text NaN.
            try {
                latitude = Double.parseDouble(at(row, latColumn));
                longitude = Double.parseDouble(at(row, lonColumn));
            } catch (NumberFormatException error) {
                continue;
            }
            if (Double.isNaN(latitude) || Double.isNaN(longitude)) continue;
            // Takes the first non-empty code in this order, so an empty IATA value with a
            // non-empty ICAO value gives the ICAO value, and all-empty gives an empty string.
            String codeValue = firstNonEmpty(at(row, iataColumn), at(row, icaoColumn),
                    at(row, gpsColumn), at(row, localColumn), at(row, identColumn));
            tempLat[count] = latitude;
            tempLon[count] = longitude;
            tempType[count] = (byte) pointType;
            tempCode[count] = codeValue;
            tempName[count] = at(row, nameColumn);
            tempCountry[count] = at(row, countryColumn);
            tempTown[count] = at(row, townColumn);
            count += 1;
        }
        return new AirportIndex(trim(tempLat, count), trim(tempLon, count), trim(tempType, count),
                trim(tempCode, count), trim(tempName, count), trim(tempCountry, count), trim(tempTown, count));
    }

    /**
     * Returns the index of the first header equal to name after trimming surrounding whitespace,
     * or -1; the match is case-sensitive.
     */
    private static int col(String[] headers, String name) {
        for (int index = 0; index < headers.length; index += 1) {
            if (headers[index].trim().equals(name)) return index;
        }
        return -1;
    }

    /**
     * Maps a missing column (-1) or a short row to the empty string, so the caller never sees null
     * or an out-of-range index.
     */
    private static String at(String[] row, int index) {
        return index >= 0 && index < row.length ? row[index] : "";
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) if (value != null && !value.isEmpty()) return value;
        return "";
    }

    /**
     * Copies the first count entries into an exact-length array, so size() counts only accepted
     * rows.
     */
    private static double[] trim(double[] array, int count) {
        double[] result = new double[count];
        System.arraycopy(array, 0, result, 0, count);
        return result;
    }

    private static byte[] trim(byte[] array, int count) {
        byte[] result = new byte[count];
        System.arraycopy(array, 0, result, 0, count);
        return result;
    }

    private static String[] trim(String[] array, int count) {
        String[] result = new String[count];
        System.arraycopy(array, 0, result, 0, count);
        return result;
    }

    /**
     * Layout: version, record count, then per airport two doubles, a type byte, and code, name,
     * country and town as modified-UTF-8 strings; readCache reads exactly this order, so the two
     * must change together.
     */
    public void writeCache(DataOutputStream out) throws IOException {
        out.writeInt(CACHE_VERSION);
        out.writeInt(lat.length);
        for (int index = 0; index < lat.length; index += 1) {
            out.writeDouble(lat[index]);
            out.writeDouble(lon[index]);
            out.writeByte(type[index]);
            out.writeUTF(code[index]);
            out.writeUTF(name[index]);
            out.writeUTF(country[index]);
            out.writeUTF(town[index]);
        }
    }

    /**
     * A count outside 0 to 1,000,000 is rejected before the arrays are allocated, and a stream
     * that ends early makes the read calls throw EOFException.
     */
    public static AirportIndex readCache(DataInputStream in) throws IOException {
        if (in.readInt() != CACHE_VERSION) throw new IOException("Old cache");
        int count = in.readInt();
        if (count < 0 || count > 1_000_000) throw new IOException("Bad cache");
        double[] tempLat = new double[count];
        double[] tempLon = new double[count];
        byte[] tempType = new byte[count];
        String[] tempCode = new String[count];
        String[] tempName = new String[count];
        String[] tempCountry = new String[count];
        String[] tempTown = new String[count];
        for (int index = 0; index < count; index += 1) {
            tempLat[index] = in.readDouble();
            tempLon[index] = in.readDouble();
            tempType[index] = in.readByte();
            tempCode[index] = in.readUTF();
            tempName[index] = in.readUTF();
            tempCountry[index] = in.readUTF();
            tempTown[index] = in.readUTF();
        }
        return new AirportIndex(tempLat, tempLon, tempType, tempCode, tempName, tempCountry, tempTown);
    }

    /**
     * Snapshot of one index entry; type holds the stored type byte, which is one of the TYPE_
     * values when the index came from parseCsv.
     */
    public static final class Airport {
        public final String code;
        public final String name;
        public final String country;
        public final String town;
        public final double lat;
        public final double lon;
        public final int type;

        Airport(String code, String name, String country, String town, double lat, double lon, int type) {
            this.code = code;
            this.name = name;
            this.country = country;
            this.town = town;
            this.lat = lat;
            this.lon = lon;
            this.type = type;
        }
    }

    /**
     * Pairs an airport with its distance in kilometres from the queried point, as computed by
     * distKm.
     */
    public static final class Match {
        public final Airport airport;
        public final double km;

        Match(Airport airport, double km) {
            this.airport = airport;
            this.km = km;
        }
    }
}
