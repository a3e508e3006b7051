/*
 * Builds the geometry and animation for a sphere broken into 32 fragments, laid out as 4 latitude
 * bands by 8 longitude sectors. Each fragment is a shell between radius 0.64 and 1.0 with warped
 * edges. mesh emits triangles, six vertices per quad, and flags inner faces and side walls as
 * interior. uv gives outer vertices spherical coordinates and projects interior ones onto the
 * plane their face mostly lies in. motion moves a fragment along direction(index) with a staggered
 * delay, spins it and fades it out.
 */
package com.dragonminez.champions.cosmos;

import java.util.ArrayList;
import java.util.List;

public final class CosmosPlanetFracture {
    /**
     * index / 8 is the band from north, and index % 8 is the sector eastward from longitude 0.
     */
    public static final int COUNT = 32;

    public record Vertex(double x, double y, double z, boolean interior) {
        public double u(int index) {
            double longitude = Math.atan2(z, x);
            // atan2 spans (-π, π], so negative angles shift by 2π; in the last sector, a longitude
            // within 1e-9 of zero also becomes 2π, so that seam edge maps to u = 1 instead of 0.
            if (longitude < -1.0e-9 || index % 8 == 7 && longitude <= 1.0e-9) longitude += Math.PI * 2;
            return Math.max(0.0, Math.min(1.0, longitude / (Math.PI * 2)));
        }

        /**
         * v is the polar angle from +y divided by π, running from 0 at the north pole to 1 at the
         * south; the clamp stops rounding from pushing acos past ±1.
         */
        public double v() {
            return Math.acos(Math.max(-1.0, Math.min(1.0,
                    y / Math.sqrt(x * x + y * y + z * z)))) / Math.PI;
        }
    }

    public record Motion(double x, double y, double z, double spin, double opacity) {}

    private CosmosPlanetFracture() {
    }

    /**
     * offset is a vertex position in the mesh list; interior vertices find their triangle through
     * offset - offset % 3, which relies on mesh writing each triangle as three consecutive
     * vertices.
     */
    public static double[] uv(List<Vertex> mesh, int offset, int index) {
        Vertex p = mesh.get(offset);
        if (!p.interior()) return new double[]{p.u(index), p.v()};
        int base = offset - offset % 3;
        Vertex a = mesh.get(base);
        Vertex b = mesh.get(base + 1);
        Vertex c = mesh.get(base + 2);
        double ux = b.x() - a.x();
        double uy = b.y() - a.y();
        double uz = b.z() - a.z();
        double vx = c.x() - a.x();
        double vy = c.y() - a.y();
        double vz = c.z() - a.z();
        // The largest absolute component of the cross product picks the projection plane; e.g. a
        // normal mostly along x projects onto z and y. Scaling by 0.45 plus 0.5 maps coordinates
        // in ±1 to 0.05..0.95.
        double nx = Math.abs(uy * vz - uz * vy);
        double ny = Math.abs(uz * vx - ux * vz);
        double nz = Math.abs(ux * vy - uy * vx);
        if (nx >= ny && nx >= nz) return new double[]{p.z() * 0.45 + 0.5, p.y() * 0.45 + 0.5};
        return ny >= nz
                ? new double[]{p.x() * 0.45 + 0.5, p.z() * 0.45 + 0.5}
                : new double[]{p.x() * 0.45 + 0.5, p.y() * 0.45 + 0.5};
    }

    public static double[] direction(int index) {
        // Returns the fragment's centre direction; index 0 gives latitude 3π/8 and longitude π/8,
        // which point then warps.
        double lat = Math.PI / 2 - Math.PI * (index / 8 + 0.5) / 4;
        double lon = Math.PI * 2 * (index % 8 + 0.5) / 8;
        return point(lat, lon, 1.0);
    }

    public static Motion motion(int index, double seconds, long seed) {
        // The stagger is 0.16 * k / 7 seconds, with k from 0 to 6 depending on seed and index.
        double delay = 0.16 * Math.floorMod(seed + index * 19L, 7) / 7.0;
        // Outward travel starts after a 0.72 s build-up plus the stagger.
        double t = Math.max(0.0, seconds - 0.72 - delay);
        // In the first 0.72 s the fragment creeps out by up to 0.045, eased by smooth.
        double pressure = 0.045 * smooth(Math.max(0.0, Math.min(1.0, seconds / 0.72)));
        // Speed runs from 0.7 to 1.08.
        double speed = 0.7 + 0.38 * Math.floorMod(seed + index * 31L, 11) / 10.0;
        // t - 0.22(1 - e^(-t/0.22)) starts with zero slope and tends to t - 0.22, so the fragment
        // eases up to full speed; at t = 1 the factor is about 0.782.
        double distance = pressure + speed * (t - 0.22 * (1.0 - Math.exp(-t / 0.22)));
        double[] dir = direction(index);
        // Opacity stays 1 until 4.8 s and fades to 0 by 8.0 s.
        double opacity = 1.0 - smooth(Math.max(0.0, Math.min(1.0, (seconds - 4.8) / 3.2)));
        return new Motion(dir[0] * distance, dir[1] * distance, dir[2] * distance,
                (index % 2 == 0 ? 1 : -1) * 19 * (t - 0.20 * (1.0 - Math.exp(-t / 0.20))), opacity);
    }

    public static List<Vertex> mesh(int index) {
        if (index < 0 || index >= COUNT) throw new IllegalArgumentException("Fragment index");
        List<Vertex> vertices = new ArrayList<>();
        // Band and sector edges before warping; each tile spans π/4 in both latitude and
        // longitude.
        double north = Math.PI / 2 - Math.PI * (index / 8) / 4;
        double south = north - Math.PI / 4;
        double west = Math.PI * 2 * (index % 8) / 8;
        double east = west + Math.PI / 4;
        int steps = 8;
        for (int y = 0; y < steps; y++) {
            for (int x = 0; x < steps; x++) {
                double a = north + (south - north) * y / steps;
                double b = north + (south - north) * (y + 1) / steps;
                double c = west + (east - west) * x / steps;
                double d = west + (east - west) * (x + 1) / steps;
                // The inner quad lists its corners in reverse order, so it faces the opposite way
                // from the outer one.
                quad(vertices, point(a, c, 1.0), point(b, c, 1.0), point(b, d, 1.0), point(a, d, 1.0), false);
                quad(vertices, point(a, d, 0.64), point(b, d, 0.64), point(b, c, 0.64), point(a, c, 0.64), true);
            }
        }
        // The four side walls join radius 1.0 to 0.64 along the west, east, north and south edges,
        // each split into 8 pieces; a fragment has 960 vertices in all.
        for (int step = 0; step < steps; step++) {
            double a = north + (south - north) * step / steps;
            double b = north + (south - north) * (step + 1) / steps;
            double c = west + (east - west) * step / steps;
            double d = west + (east - west) * (step + 1) / steps;
            quad(vertices, point(a, west, 1.0), point(a, west, 0.64), point(b, west, 0.64), point(b, west, 1.0), true);
            quad(vertices, point(a, east, 0.64), point(a, east, 1.0), point(b, east, 1.0), point(b, east, 0.64), true);
            quad(vertices, point(north, c, 0.64), point(north, c, 1.0), point(north, d, 1.0), point(north, d, 0.64), true);
            quad(vertices, point(south, c, 1.0), point(south, c, 0.64), point(south, d, 0.64), point(south, d, 1.0), true);
        }
        return List.copyOf(vertices);
    }

    private static void quad(List<Vertex> out, double[] a, double[] b, double[] c, double[] d, boolean interior) {
        // Each quad becomes triangles a-b-c and a-c-d.
        for (double[] p : new double[][]{a, b, c, a, c, d}) out.add(new Vertex(p[0], p[1], p[2], interior));
    }

    private static double[] point(double lat, double lon, double radius) {
        // The warp depends only on lat and lon, so neighbouring fragments compute the same shared
        // edge points and stay seamless.
        double warpedLat = lat + 0.075 * Math.sin(lon * 3.0 + lat * 2.0) * Math.cos(lat);
        double warpedLon = lon + 0.11 * Math.sin(lat * 3.0 + lon * 2.0) * Math.sin(lon);
        return new double[]{
                Math.cos(warpedLat) * Math.cos(warpedLon) * radius,
                Math.sin(warpedLat) * radius,
                Math.cos(warpedLat) * Math.sin(warpedLon) * radius
        };
    }

    private static double smooth(double t) {
        // Smoothstep, 3t² - 2t³, which rises from 0 to 1 with zero slope at both ends.
        return t * t * (3.0 - 2.0 * t);
    }
}
