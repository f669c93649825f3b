/*
 * Checks AirportIndex against small CSV texts built in memory. Parsing is checked for quoting,
 * skipped rows and the order in which airport codes are chosen. Lookups are checked for a per-type
 * radius (findAt) and for no radius at all (nearest). The binary cache written by writeCache is
 * checked to read back the same fields, and to be refused once its header bytes change. Each test
 * parses its own text, so no state is shared between tests.
 */
package com.welrira.mach1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class AirportIndexTest {

    /**
     * Column names in the order the sample rows below fill them; the tests that need fewer columns
     * give their own shorter header.
     */
    private static final String HEADER = "ident,type,name,latitude_deg,longitude_deg,iso_country,"
            + "municipality,gps_code,iata_code,local_code,icao_code\n";

    /**
     * Wraps the text in a StringReader, so parseCsv reads it exactly as it would read a file.
     */
    private static AirportIndex parse(String csv) throws IOException {
        return AirportIndex.parseCsv(new StringReader(csv));
    }

    @Test
    public void parseCsvReadsQuotesSkipsRowsAndPrefersCodes() throws IOException {
        // The header ends in CRLF while rows mix CRLF and LF, and the last row has no line end and
        // stops after longitude. Of the eight rows, H1 (heliport), B1 (empty latitude) and B2 (NaN
        // latitude) are expected to be dropped, leaving five.
        AirportIndex index = parse(HEADER.replace("\n", "\r\n")
                + "A1,large_airport,\"Comma, Field\",10,20,XX,Town,G1,IAT,L1,ICA\r\n"
                + "A2,medium_airport,\"Two\nLines \"\"Quoted\"\"\",11,21,XX,,G2,,L2,ICA2\n"
                + "H1,heliport,Pad,15,25,XX,,,,,\n"
                + "B1,small_airport,Empty,,26,XX,,,,,\n"
                + "B2,small_airport,Not a number,NaN,27,XX,,,,,\n"
                + "A3,small_airport,Gps,12,22,XX,,G3,,L3,\n"
                + "A4,seaplane_base,Local,13,23,XX,,,,L4,\n"
                + "A5,small_airport,Short row,14,24");

        // A1, A2, A3, A4 and A5 survive, in file order, so get(i) follows the row order of the
        // text.
        assertEquals(5, index.size());
        assertEquals("Comma, Field", index.get(0).name);
        assertEquals("Town", index.get(0).town);
        // The quoted field spans a line break and holds doubled quotes, which must come back as
        // single quotes without ending the row.
        assertEquals("Two\nLines \"Quoted\"", index.get(1).name);
        // Code preference traced row by row: A1 has IATA, so IAT; A2 has no IATA, so ICAO ICA2; A3
        // has only GPS and local, so G3; A4 has only local, so L4; A5 has none, so its ident A5.
        String[] codes = {"IAT", "ICA2", "G3", "L4", "A5"};
        // Large and medium airports both map to TYPE_MAIN and small ones to TYPE_STRIP.
        int[] types = {AirportIndex.TYPE_MAIN, AirportIndex.TYPE_MAIN, AirportIndex.TYPE_STRIP,
                AirportIndex.TYPE_SEAPLANE, AirportIndex.TYPE_STRIP};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], index.get(i).code);
            assertEquals(types[i], index.get(i).type);
        }
        // The short row A5 has no iso_country field at all, and it gets an empty country rather
        // than null.
        assertEquals("", index.get(4).country);
    }

    @Test
    public void parseCsvRefusesEmptyInputAndMissingColumns() {
        // Input with no header line at all must be refused, not turned into an empty index.
        assertThrows(IOException.class, () -> parse(""));
        // This header lacks latitude_deg, so the parse must fail even though the row itself is
        // well formed.
        assertThrows(IOException.class, () -> parse("ident,type,name,longitude_deg\nA,small_airport,N,1\n"));
    }

    /** km north of a latitude, on the index's own sphere. */
    private static double north(double lat, double km) {
        // 111.195 km per degree is the arc of one degree on a 6371 km sphere. For example,
        // north(50, 4.5) gives 50 + 4.5 / 111.195 ≈ 50.04047.
        return lat + km / 111.195;
    }

    @Test
    public void findAtUsesEachTypesRadiusAndTheClosest() throws IOException {
        // The three airports are one degree of latitude apart (about 111 km), so each probe near
        // one of them is out of reach of the others. N and C sit 0.02 degrees apart to test the
        // choice of the closest.
        AirportIndex index = parse(HEADER
                + "M,large_airport,Main,50,0,,,,,,\n"
                + "S,small_airport,Strip,51,0,,,,,,\n"
                + "W,seaplane_base,Water,52,0,,,,,,\n"
                + "N,medium_airport,Near,10,0,,,,,,\n"
                + "C,medium_airport,Closer,10,0.02,,,,,,\n");

        // The main airport matches at 4.5 km but not at 5.5 km, so its radius lies between those
        // two values.
        assertEquals("M", index.findAt(north(50, 4.5), 0).airport.code);
        assertNull(index.findAt(north(50, 5.5), 0));
        // The strip and the seaplane base both match at 2 km and miss at 3 km, a smaller reach
        // than the main airport's.
        assertEquals("S", index.findAt(north(51, 2), 0).airport.code);
        assertNull(index.findAt(north(51, 3), 0));
        assertNull(index.findAt(north(52, 3), 0));
        assertEquals("W", index.findAt(north(52, 2), 0).airport.code);
        // The probe is 0.005 degrees of longitude from C and 0.015 from N. At latitude 10 that is
        // 0.005 × 111.195 × cos 10° ≈ 0.55 km against about 1.64 km, so C wins.
        AirportIndex.Match closer = index.findAt(10, 0.015);
        assertEquals("C", closer.airport.code);
        assertEquals(0.55, closer.km, 0.01);
    }

    @Test
    public void nearestHasNoRadius() throws IOException {
        AirportIndex index = parse(HEADER
                + "S,small_airport,Strip,51,0,,,,,,\n"
                + "M,large_airport,Main,50,0,,,,,,\n");
        // A point 100 km south of M is far outside every radius, yet nearest still returns M. The
        // strip S lies about 211 km away.
        AirportIndex.Match m = index.nearest(north(50, -100), 0);
        assertEquals("M", m.airport.code);
        assertEquals(100, m.km, 0.1);
        // On an index with a header but no rows, nearest returns null rather than throwing.
        assertNull(parse(HEADER).nearest(0, 0));
    }

    @Test
    public void cacheRoundTripsAndRefusesAnotherVersion() throws IOException {
        // One row holding a quoted comma, negative latitude and fractional longitude, so the round
        // trip covers text and sign.
        AirportIndex index = parse(HEADER + "X,seaplane_base,\"Bay, Dock\",-33.5,151.25,AU,Sydney,,,,YBAY\n");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        index.writeCache(new DataOutputStream(bytes));
        AirportIndex.Airport back = AirportIndex.readCache(new DataInputStream(
                new ByteArrayInputStream(bytes.toByteArray()))).get(0);
        AirportIndex.Airport a = index.get(0);
        // All seven fields are joined into one string, so a single comparison covers every field
        // the cache stores.
        assertEquals(a.code + a.name + a.country + a.town + a.lat + a.lon + a.type,
                back.code + back.name + back.country + back.town + back.lat + back.lon + back.type);

        byte[] other = bytes.toByteArray();
        // The copy's fourth byte is set to 2, which the test treats as a different cache version.
        // readCache must then throw an IOException instead of returning entries.
        other[3] = 2;
        assertThrows(IOException.class, () -> AirportIndex.readCache(
                new DataInputStream(new ByteArrayInputStream(other))));
    }
}
