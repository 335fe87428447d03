// Stand-in for the app's backend (not part of the app): one zone's transit data, read from the
// same CSV files the app downloads (stubs/data/<zoneId>/), with the route geometry the server
// needs to place vehicles, compute arrivals and plan trips.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class ZoneData {

    static class Stop {
        String code, name;
        int mode;
        double lat, lon;
    }

    /** One route in one direction, with its shape measured in metres along the way. */
    static class Line {
        String code, direction, headsign, color;
        int mode, resourceId;
        List<String> stops = new ArrayList<>();
        double[] lat, lon, along;

        double length() {
            return along[along.length - 1];
        }

        /** Distance along the shape of the point on it nearest to (lat, lon). */
        double project(double plat, double plon) {
            double best = Double.MAX_VALUE, at = 0;
            for (int i = 0; i + 1 < lat.length; i++) {
                double ex = dx(lat[i], lon[i], lon[i + 1]), ey = dy(lat[i], lat[i + 1]);
                double px = dx(lat[i], lon[i], plon), py = dy(lat[i], plat);
                double len2 = ex * ex + ey * ey;
                double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, (px * ex + py * ey) / len2));
                double d = Math.hypot(px - t * ex, py - t * ey);
                if (d < best) {
                    best = d;
                    at = along[i] + t * (along[i + 1] - along[i]);
                }
            }
            return at;
        }

        /** {lat, lon, bearing in degrees} of the point at distance d along the shape. */
        double[] pointAt(double d) {
            int i = 0;
            while (i + 2 < along.length && along[i + 1] < d) i++;
            double seg = along[i + 1] - along[i];
            double t = seg == 0 ? 0 : Math.max(0, Math.min(1, (d - along[i]) / seg));
            double bearing = Math.toDegrees(Math.atan2(dx(lat[i], lon[i], lon[i + 1]), dy(lat[i], lat[i + 1])));
            return new double[]{lat[i] + t * (lat[i + 1] - lat[i]), lon[i] + t * (lon[i + 1] - lon[i]), (bearing + 360) % 360};
        }

        /** Shape points between two distances along it, for a leg's geometry. */
        List<double[]> slice(double from, double to) {
            List<double[]> points = new ArrayList<>();
            points.add(pointAt(from));
            for (int i = 0; i < along.length; i++) {
                if (along[i] > from && along[i] < to) points.add(new double[]{lat[i], lon[i]});
            }
            points.add(pointAt(to));
            return points;
        }
    }

    final String id, name;
    final double lat, lon, lowerLat, lowerLon, upperLat, upperLon;
    final File dir;
    final Map<String, Stop> stops = new LinkedHashMap<>();
    final List<Line> lines = new ArrayList<>();

    ZoneData(String[] zoneRow, File dir) throws IOException {
        id = zoneRow[0];
        name = zoneRow[1];
        lat = Double.parseDouble(zoneRow[2]);
        lon = Double.parseDouble(zoneRow[3]);
        lowerLat = Double.parseDouble(zoneRow[4]);
        lowerLon = Double.parseDouble(zoneRow[5]);
        upperLat = Double.parseDouble(zoneRow[6]);
        upperLon = Double.parseDouble(zoneRow[7]);
        this.dir = dir;
        for (String[] s : rows(new File(dir, "stop.csv"), ";")) {
            Stop stop = new Stop();
            stop.mode = Integer.parseInt(s[0]);
            stop.code = s[1];
            stop.name = s[2];
            stop.lat = Double.parseDouble(s[3]);
            stop.lon = Double.parseDouble(s[4]);
            stops.put(stop.code, stop);
        }
        Map<String, List<double[]>> shapes = new LinkedHashMap<>();
        for (String[] s : rows(new File(dir, "shape.csv"), ";")) {
            shapes.computeIfAbsent(s[0], k -> new ArrayList<>())
                    .add(new double[]{Integer.parseInt(s[3]), Double.parseDouble(s[1]), Double.parseDouble(s[2])});
        }
        // route.csv has one row per day type; the server keeps one line per code and direction
        Map<String, Line> byKey = new LinkedHashMap<>();
        for (String[] r : rows(new File(dir, "route.csv"), ";")) {
            if (byKey.containsKey(r[1] + "|" + r[2]) || !shapes.containsKey(r[5])) continue;
            Line line = new Line();
            line.mode = Integer.parseInt(r[0]);
            line.code = r[1];
            line.direction = r[2];
            line.color = r[7];
            line.headsign = r[8];
            line.stops = List.of(r[9].split("\\|"));
            line.resourceId = Integer.parseInt(r[10]);
            List<double[]> points = shapes.get(r[5]);
            points.sort((a, b) -> Double.compare(a[0], b[0]));
            int n = points.size();
            line.lat = new double[n];
            line.lon = new double[n];
            line.along = new double[n];
            for (int i = 0; i < n; i++) {
                line.lat[i] = points.get(i)[1];
                line.lon[i] = points.get(i)[2];
                if (i > 0) line.along[i] = line.along[i - 1] + meters(line.lat[i - 1], line.lon[i - 1], line.lat[i], line.lon[i]);
            }
            byKey.put(r[1] + "|" + r[2], line);
        }
        lines.addAll(byKey.values());
    }

    boolean contains(double la, double lo) {
        return la >= lowerLat && la <= upperLat && lo >= lowerLon && lo <= upperLon;
    }

    List<Line> linesServing(String stopCode) {
        List<Line> result = new ArrayList<>();
        for (Line line : lines) if (line.stops.contains(stopCode)) result.add(line);
        return result;
    }

    /** The zone's CSV files, zipped flat as the app unpacks them. */
    byte[] zip() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (File f : csvFiles()) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** Checksum of the zone's files, so the version changes whenever the data does. */
    String version() throws IOException {
        CRC32 crc = new CRC32();
        for (File f : csvFiles()) crc.update(Files.readAllBytes(f.toPath()));
        return Long.toHexString(crc.getValue());
    }

    private File[] csvFiles() {
        File[] files = dir.listFiles((d, n) -> n.endsWith(".csv"));
        java.util.Arrays.sort(files);
        return files;
    }

    static List<String[]> rows(File file, String separator) throws IOException {
        List<String[]> rows = new ArrayList<>();
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            if (!line.isEmpty()) rows.add(line.split(separator, -1));
        }
        return rows;
    }

    private static double dx(double atLat, double lon1, double lon2) {
        return (lon2 - lon1) * 111320 * Math.cos(Math.toRadians(atLat));
    }

    private static double dy(double lat1, double lat2) {
        return (lat2 - lat1) * 110540;
    }

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        return Math.hypot(dx(lat1, lon1, lon2), dy(lat1, lat2));
    }
}
