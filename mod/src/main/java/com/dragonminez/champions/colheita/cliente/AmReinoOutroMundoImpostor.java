/*
 * Builds, in software and in one pass, a 768×768 texture atlas of billboard images for three soul
 * types. For each type it loads the Bedrock geometry, animation and texture (plus an optional
 * glowmask) through LEITOR, samples three animation clips at fixed times, and renders each pose
 * orthographically from eight yaws and two elevations. Modelo turns the JSON into per-bone quads,
 * and pose, faces and mundoDe bake the animated bone hierarchy into world-space quads that carry
 * UVs and a shade factor. rasterFace draws those quads with a z-buffer into a 256×256 supersampled
 * buffer, and escreverCelula reduces each buffer into one 64×64 ABGR cell placed by celula.
 * pintarSeguro runs the same pass but returns null instead of throwing.
 */
package com.dragonminez.champions.colheita.cliente;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Os impostores das almas: lê o geo, a animação e a textura de cada tipo e rasteriza por software, em células de atlas,
 * cada pose vista de 8 ângulos × 2 elevações.
 */
final class AmReinoOutroMundoImpostor {

    private AmReinoOutroMundoImpostor() {
    }

    /** Tipos de alma, na ordem das células. */
    static final String[] TIPOS = {"alma_a", "alma_b", "alma_c"};
    /** Clipes de animação amostrados para as poses (nos tempos de T_POSE). */
    static final String[] POSES = {"alma.flutua", "alma.valsa", "alma.encara"};
    /**
     * Each time pairs with the clip at the same index in POSES; pose() wraps it for looping clips
     * and clamps it to the clip length otherwise, so 1.7 on a looping clip of length 1.0 is
     * sampled at about 0.7.
     */
    static final double[] T_POSE = {0.5, 0.0, 1.7};
    /** Grade da célula e do atlas. */
    static final int CEL = 64, SS = 4, NY = 8, NE = 2, COLS = 12, ROWS = 12;
    /**
     * 64 × 12 = 768 pixels per side.
     */
    static final int W = CEL * COLS, H = CEL * ROWS;
    /** Elevações da câmera: baixa e alta. */
    static final double[] ELEV = {Math.toRadians(8), Math.toRadians(38)};
    /**
     * Lies halfway between the two elevations: (8 + 38) / 2 = 23 degrees.
     */
    static final double ELEV_CORTE = Math.toRadians(23);
    /** Ganho por canal (R, G, B) do glowmask. */
    static final double[] BRILHO = {0.57, 1.083, 1.14};

    /** O atlas pintado (ABGR) + a altura de referência e a escala de cada tipo. */
    static final class Atlas {
        /**
         * One int per pixel, row-major over the whole 768 × 768 atlas, packed as alpha in the top
         * byte, then blue, green and red; escreverCelula writes it.
         */
        final int[] abgr = new int[W * H];
        /**
         * refY is the vertical centre that the type's poses were rendered around, and escala is
         * the model-unit-to-cell-pixel factor (the 256-pixel scale divided by 4); both are indexed
         * like TIPOS.
         */
        final double[] refY = new double[3], escala = new double[3];
    }

    /** Índice da célula no atlas. */
    static int celula(int tipo, int pose, int elev, int yaw) {
        // Yaw varies fastest, then elevation, pose and type. For tipo 1, pose 2, elev 1, yaw 3 the
        // index is ((1·3+2)·2+1)·8+3 = 91, which escreverCelula places at column 91 % 12 = 7, row
        // 91 / 12 = 7.
        return ((tipo * POSES.length + pose) * NE + elev) * NY + yaw;
    }

    /** Fonte dos assets (por padrão, o classloader). */
    static interface Leitor {
        /**
         * A null return means the asset is absent: Modelo.ler treats that as fatal for the geo and
         * ignores it for the animation, and imagem turns it into a null image.
         */
        InputStream abrir(String caminho) throws Exception;
    }

    /**
     * Being volatile, a replacement set from another thread is visible to the next asset read. The
     * default resolves the absolute resource paths through this class's loader.
     */
    static volatile Leitor LEITOR = caminho -> AmReinoOutroMundoImpostor.class.getResourceAsStream(caminho);

    /** Como {@link #pintar()}, mas registra a falha e devolve null. */
    static Atlas pintarSeguro() {
        // LinkageError is caught as well as Exception, so a failure to load or link classes during
        // painting also ends in a null atlas instead of propagating.
        try {
            return pintar();
        } catch (Exception | LinkageError f) {
            // The logging call is guarded too, so a failing logger still leaves the null return in
            // place.
            try {
                AmCliente.LOG.warn("[Amanhecer] outro_mundo: os impostores das almas não pintaram ({}): a fila de longe usa os vultos", f.toString());
            } catch (RuntimeException | LinkageError e) {
            }
            return null;
        }
    }

    /** Pinta o atlas por software. */
    static Atlas pintar() throws Exception {
        Atlas at = new Atlas();
        // N is the supersampled view size, 64-pixel cells × 4 = 256, and escreverCelula assumes
        // exactly this size when it indexes the buffer.
        final int N = 256;
        // The depth and colour buffers are allocated once and refilled before each of the 48 views
        // of a type (3 poses × 2 elevations × 8 yaws).
        float[] z = new float[N * N];
        int[] cor = new int[N * N];
        for (int ti = 0; ti < TIPOS.length; ti++) {
            // A missing geo or texture makes ler throw, which aborts the whole atlas rather than
            // skipping one type.
            Modelo mo = Modelo.ler(TIPOS[ti]);
            // faces de cada pose + faixa vertical combinada do tipo
            List<List<double[][]>> poses = new ArrayList<>();
            // The vertical range is taken over all three poses, so every pose of a type shares one
            // centre and one scale and the poses stay aligned across cells.
            double ymin = 1e9, ymax = -1e9;
            for (int pi = 0; pi < POSES.length; pi++) {
                List<double[][]> f = mo.faces(mo.pose(POSES[pi], T_POSE[pi]));
                poses.add(f);
                for (double[][] fc : f) {
                    for (int k = 0; k < 4; k++) {
                        ymin = Math.min(ymin, fc[k][1]);
                        ymax = Math.max(ymax, fc[k][1]);
                    }
                }
            }
            double yc = (ymin + ymax) / 2.0;
            // R is the largest distance of any corner from the point (0, yc, 0). It starts at 1,
            // so a tiny or empty model never produces a huge scale.
            double R = 1;
            for (List<double[][]> f : poses) {
                for (double[][] fc : f) {
                    for (int k = 0; k < 4; k++) {
                        R = Math.max(R, Math.sqrt(fc[k][0] * fc[k][0] + (fc[k][1] - yc) * (fc[k][1] - yc) + fc[k][2] * fc[k][2]));
                    }
                }
            }
            // Fits that radius into the buffer with an 8-pixel margin: for R = 12 units, s = (128
            // − 8) / 12 = 10 pixels per unit, so every orientation stays inside the 256-pixel
            // view.
            double s = (N / 2.0 - 8) / R;
            at.refY[ti] = yc;
            // Dividing by 4, the SS factor, converts the supersampled scale to cell pixels; with s
            // = 10, one unit spans 2.5 cell pixels.
            at.escala[ti] = s / 4.0;
            for (int pi = 0; pi < POSES.length; pi++) {
                for (int ei = 0; ei < NE; ei++) {
                    for (int yi = 0; yi < NY; yi++) {
                        // Yaw steps are 360 / 8 = 45 degrees, and yaw index 0 looks from +z.
                        double phi = (double) yi * Math.PI * 2.0 / (double) NY;
                        double e = ELEV[ei];
                        // c is the unit camera position on a sphere around the model. The view is
                        // orthographic, so only its direction matters.
                        double cx = Math.sin(phi) * Math.cos(e), cy = Math.sin(e), cz = Math.cos(phi) * Math.cos(e);
                        double fx = -cx, fy = -cy, fz = -cz;
                        // The right vector lies in the horizontal plane, perpendicular to the view
                        // direction. Its length before normalising is cos(e), which is nonzero for
                        // both elevations.
                        double rx = -fz, ry = 0, rz = fx, rl = Math.sqrt(rx * rx + rz * rz);
                        rx /= rl;
                        rz /= rl;
                        // Up is right × forward, so it tilts back as elevation grows; yaw 0 at 8
                        // degrees gives right (1, 0, 0) and up of about (0, 0.99, −0.14).
                        double ux = ry * fz - rz * fy, uy = rz * fx - rx * fz, uz = rx * fy - ry * fx;
                        // Both buffers are cleared for every view because rasterFace only ever
                        // lowers depth and overwrites colour; without the clear, pixels from the
                        // previous view would remain.
                        Arrays.fill(z, Float.MAX_VALUE);
                        Arrays.fill(cor, 0);
                        // Faces are drawn in list order, but the z-buffer decides visibility,
                        // except when depths are exactly equal.
                        for (double[][] fc : poses.get(pi)) {
                            rasterFace(fc, mo, N, s, yc, rx, ry, rz, ux, uy, uz, fx, fy, fz, z, cor);
                        }
                        // Each view's 256 × 256 buffer becomes exactly one 64 × 64 cell.
                        escreverCelula(at.abgr, celula(ti, pi, ei, yi), cor, N);
                    }
                }
            }
        }
        return at;
    }

    /** Rasteriza uma face (2 triângulos) no buffer, com z-buffer. */
    static void rasterFace(double[][] fc, Modelo mo, int N, double s, double yc, double rx, double ry, double rz, double ux, double uy, double uz, double fx, double fy, double fz, float[] zb, int[] cb) {
        // Projects each corner three ways: screen x along right, screen y along up but flipped so
        // larger y is lower on screen, and depth along the view direction, where a smaller value
        // is nearer the camera.
        double[] sx = new double[4], sy = new double[4], sz = new double[4];
        // This is the face's UV bounding box, used below to keep interpolated coordinates from
        // sampling texels outside the face.
        double umin = 1e9, umax = -1e9, vmin = 1e9, vmax = -1e9;
        for (int k = 0; k < 4; k++) {
            double px = fc[k][0], py = fc[k][1] - yc, pz = fc[k][2];
            sx[k] = N / 2.0 + s * (px * rx + py * ry + pz * rz);
            sy[k] = N / 2.0 - s * (px * ux + py * uy + pz * uz);
            sz[k] = px * fx + py * fy + pz * fz;
            umin = Math.min(umin, fc[4 + k][0]);
            umax = Math.max(umax, fc[4 + k][0]);
            vmin = Math.min(vmin, fc[4 + k][1]);
            vmax = Math.max(vmax, fc[4 + k][1]);
        }
        // The shade factor computed in faces() from the world normal; it multiplies the base
        // texture colour.
        double sombra = fc[8][0];
        for (int tri = 0; tri < 2; tri++) {
            // The quad is split along the diagonal from corner 0 to corner 2, giving triangles
            // (0,1,2) and (0,2,3).
            int a = 0, b = tri == 0 ? 1 : 2, c = tri == 0 ? 2 : 3;
            // This is the signed doubled area. Because the barycentric weights are divided by it,
            // both windings work and no face is culled as back-facing; only triangles with
            // near-zero area are skipped.
            double area = (sx[b] - sx[a]) * (sy[c] - sy[a]) - (sx[c] - sx[a]) * (sy[b] - sy[a]);
            if (Math.abs(area) < 1e-9) {
                continue;
            }
            // The triangle's pixel bounding box is clamped to the buffer, so geometry outside the
            // view never indexes out of range.
            int x0 = Math.max(0, (int) Math.floor(Math.min(sx[a], Math.min(sx[b], sx[c]))));
            int x1 = Math.min(N - 1, (int) Math.ceil(Math.max(sx[a], Math.max(sx[b], sx[c]))));
            int y0 = Math.max(0, (int) Math.floor(Math.min(sy[a], Math.min(sy[b], sy[c]))));
            int y1 = Math.min(N - 1, (int) Math.ceil(Math.max(sy[a], Math.max(sy[b], sy[c]))));
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    // Samples are taken at pixel centres.
                    double px = x + 0.5, py = y + 0.5;
                    double w0 = ((sx[b] - px) * (sy[c] - py) - (sx[c] - px) * (sy[b] - py)) / area;
                    double w1 = ((sx[c] - px) * (sy[a] - py) - (sx[a] - px) * (sy[c] - py)) / area;
                    double w2 = 1 - w0 - w1;
                    // The small negative tolerance keeps a pixel lying exactly on the shared
                    // diagonal from falling into neither triangle.
                    if (w0 < -1e-9 || w1 < -1e-9 || w2 < -1e-9) {
                        continue;
                    }
                    double zz = w0 * sz[a] + w1 * sz[b] + w2 * sz[c];
                    int i = y * N + x;
                    // Because equal depth is rejected, the face drawn first keeps a pixel when two
                    // faces tie.
                    if (zz >= zb[i]) {
                        continue;
                    }
                    double u = w0 * fc[4 + a][0] + w1 * fc[4 + b][0] + w2 * fc[4 + c][0];
                    double v = w0 * fc[4 + a][1] + w1 * fc[4 + b][1] + w2 * fc[4 + c][1];
                    // Clamping 0.001 inside the face's UV box stops an edge sample from flooring
                    // onto the neighbouring texel; for a face spanning u from 8 to 16, u = 16
                    // becomes 15.999 and reads texel 15.
                    u = Math.max(umin + 1e-3, Math.min(umax - 1e-3, u));
                    v = Math.max(vmin + 1e-3, Math.min(vmax - 1e-3, v));
                    int tx = Math.max(0, Math.min(mo.tw - 1, (int) Math.floor(u)));
                    int ty = Math.max(0, Math.min(mo.th - 1, (int) Math.floor(v)));
                    int argb = mo.base[ty * mo.tw + tx];
                    // 26 of 255 is about 10% opacity, and faces behind such a cut-out can still
                    // fill the pixel.
                    if (argb >>> 24 < 26) {
                        continue; // texel quase transparente: não pinta nem grava profundidade
                    }
                    double r = ((argb >> 16) & 255) * sombra, g = ((argb >> 8) & 255) * sombra, bl = (argb & 255) * sombra;
                    if (mo.brilho != null) { // soma o glowmask
                        // Glow coordinates rescale base-texture pixels to the glowmask size, so
                        // with a 64-wide base and a 128-wide mask the glow texel read is 2u.
                        int gx = Math.max(0, Math.min(mo.gw - 1, (int) Math.floor(u * mo.gw / mo.tw)));
                        int gy = Math.max(0, Math.min(mo.gh - 1, (int) Math.floor(v * mo.gh / mo.th)));
                        int gl = mo.brilho[gy * mo.gw + gx];
                        // Mask texels with zero alpha add nothing.
                        double ga = (gl >>> 24) / 255.0;
                        if (ga > 0) {
                            r += ((gl >> 16) & 255) * ga * BRILHO[0];
                            g += ((gl >> 8) & 255) * ga * BRILHO[1];
                            bl += (gl & 255) * ga * BRILHO[2];
                        }
                    }
                    zb[i] = (float) zz;
                    // Every painted subpixel gets full alpha. escreverCelula counts any nonzero
                    // alpha as coverage, so the zero left by Arrays.fill marks uncovered
                    // subpixels.
                    cb[i] = 0xFF000000 | (b8(r) << 16) | (b8(g) << 8) | b8(bl);
                }
            }
        }
    }

    static int b8(double v) {
        // Rounds to the nearest integer and clamps to a byte: 300.4 becomes 255, −3 becomes 0 and
        // 127.5 becomes 128.
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    /** Reduz a célula SS× (média só dos subpixels cobertos), espalha a cor para os pixels vazios e grava a alfa pela
     * cobertura (16/16 = sólido). */
    static void escreverCelula(int[] abgr, int celula, int[] cb, int N) {
        // The cell index maps row-major onto the 12-column grid.
        int col = celula % COLS, row = celula / COLS;
        // rgb holds packed colours, with −1 marking empty pixels; real colours are at most
        // 0xFFFFFF, so the marker never collides with one.
        int[] rgb = new int[CEL * CEL], al = new int[CEL * CEL];
        for (int y = 0; y < CEL; y++) {
            for (int x = 0; x < CEL; x++) {
                int n = 0, r = 0, g = 0, b = 0;
                for (int j = 0; j < SS; j++) {
                    for (int i = 0; i < SS; i++) {
                        // Reads the SS × SS block of the 256-pixel buffer that lies under output
                        // pixel (x, y); this indexing only works when N = CEL × SS.
                        int c = cb[(y * SS + j) * N + x * SS + i];
                        if (c >>> 24 != 0) {
                            n++;
                            r += (c >> 16) & 255;
                            g += (c >> 8) & 255;
                            b += c & 255;
                        }
                    }
                }
                // Alpha comes from coverage, not from texture alpha: 6 of 16 subpixels covered
                // gives round(6 · 255 / 16) = 96.
                al[y * CEL + x] = Math.round(n * 255f / (SS * SS));
                // The colour averages only the covered subpixels, so a partly covered edge pixel
                // is not darkened by the empty background.
                rgb[y * CEL + x] = n == 0 ? -1 : (r / n) << 16 | (g / n) << 8 | b / n;
            }
        }
        // espalha a cor 3 passos para os pixels vazios (média dos vizinhos já coloridos)
        for (int passo = 0; passo < 3; passo++) {
            // Each pass reads only the previous pass's colours and writes into a copy, so colour
            // grows by exactly one pixel ring per pass, reaching at most three pixels beyond the
            // silhouette.
            int[] novo = rgb.clone();
            for (int y = 0; y < CEL; y++) {
                for (int x = 0; x < CEL; x++) {
                    if (rgb[y * CEL + x] != -1) {
                        continue;
                    }
                    int n = 0, r = 0, g = 0, b = 0;
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            int xx = x + dx, yy = y + dy;
                            if (xx < 0 || yy < 0 || xx >= CEL || yy >= CEL) {
                                continue;
                            }
                            int c = rgb[yy * CEL + xx];
                            if (c != -1) {
                                n++;
                                r += (c >> 16) & 255;
                                g += (c >> 8) & 255;
                                b += c & 255;
                            }
                        }
                    }
                    // A pixel with no coloured neighbour in this pass stays −1 and may be filled
                    // in a later pass.
                    if (n > 0) {
                        novo[y * CEL + x] = (r / n) << 16 | (g / n) << 8 | b / n;
                    }
                }
            }
            rgb = novo;
        }
        for (int y = 0; y < CEL; y++) {
            for (int x = 0; x < CEL; x++) {
                int c = rgb[y * CEL + x];
                // Pixels more than three rings from any coverage fall back to black; their alpha
                // is already 0 because they had no coverage.
                if (c == -1) {
                    c = 0x000000;
                }
                int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255, a = al[y * CEL + x];
                // Packs alpha, blue, green and red from the high byte to the low byte, at the
                // cell's position in the row-major atlas.
                abgr[(row * CEL + y) * W + col * CEL + x] = (a << 24) | (b << 16) | (g << 8) | r;
            }
        }
    }

    // ===================== O leitor de Bedrock =====================

    /** Osso do geo Bedrock. */
    static final class Osso {
        /**
         * pai is the parent bone's name, or null for a root bone.
         */
        String nome, pai;
        /**
         * pv is the pivot with x negated, rot is the rest rotation in degrees with x and y
         * negated, and base is the pivot's offset from the parent's pivot (from the origin for a
         * root).
         */
        double[] pv, base, rot;
        /**
         * Quad corners are stored relative to the bone's pivot, and their UVs are in real texture
         * pixels.
         */
        final List<double[][]> faces = new ArrayList<>(); // [4 posições, 4 UVs]
    }

    /** O modelo do asset: a malha do geo, as texturas e as animações; a pose de cada clipe é amostrada na mão. */
    static final class Modelo {
        /**
         * ossos keeps every bone in JSON order; porNome maps each name to a bone and keeps only
         * the last one when names repeat.
         */
        final List<Osso> ossos = new ArrayList<>();
        final Map<String, Osso> porNome = new HashMap<>();
        /**
         * base and brilho are row-major ARGB arrays with widths tw and gw; brilho stays null when
         * there is no glowmask.
         */
        int[] base, brilho; // ARGB da textura e do glowmask
        int tw, th, gw, gh;
        /**
         * Holds the animation file's "animations" object, or null when the file is absent, in
         * which case pose() returns empty maps and the model stays in its rest pose.
         */
        JsonObject anims;

        static Modelo ler(String nome) throws Exception {
            Modelo m = new Modelo();
            JsonObject geo;
            // Assets are read through LEITOR from fixed folders, under names built from the type.
            try (InputStream in = LEITOR.abrir("/assets/dragonminez/geo/evento/" + nome + ".geo.json")) {
                if (in == null) {
                    throw new IllegalStateException("sem geo " + nome);
                }
                geo = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            try (InputStream in = LEITOR.abrir("/assets/dragonminez/animations/evento/" + nome + ".animation.json")) {
                if (in != null) {
                    m.anims = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("animations");
                }
            }
            BufferedImage tex = imagem("/assets/dragonminez/textures/evento/" + nome + ".png");
            if (tex == null) {
                throw new IllegalStateException("sem textura " + nome);
            }
            m.tw = tex.getWidth();
            m.th = tex.getHeight();
            m.base = tex.getRGB(0, 0, m.tw, m.th, null, 0, m.tw);
            // glowmask opcional
            BufferedImage gl = imagem("/assets/dragonminez/textures/evento/" + nome + "_glowmask.png");
            if (gl != null) {
                m.gw = gl.getWidth();
                m.gh = gl.getHeight();
                m.brilho = gl.getRGB(0, 0, m.gw, m.gh, null, 0, m.gw);
            }
            // Only the first geometry entry is used.
            JsonObject g = geo.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
            JsonObject desc = g.getAsJsonObject("description");
            double TW = desc.has("texture_width") ? desc.get("texture_width").getAsDouble() : m.tw;
            double TH = desc.has("texture_height") ? desc.get("texture_height").getAsDouble() : m.th;
            // UVs are authored for the description's texture size and are rescaled to the real
            // image; texture_width 64 on an image 128 pixels wide gives ku = 2.
            double ku = m.tw / TW, kv = m.th / TH;
            for (JsonElement eb : g.getAsJsonArray("bones")) {
                JsonObject b = eb.getAsJsonObject();
                Osso o = new Osso();
                o.nome = b.get("name").getAsString();
                o.pai = b.has("parent") ? b.get("parent").getAsString() : null;
                double[] piv = vet(b, "pivot", new double[3]);
                // x is negated for pivots, cube bounds and positions throughout, which mirrors the
                // model on x; to match, rotations negate x and y.
                o.pv = new double[]{-piv[0], piv[1], piv[2]};
                double[] r = vet(b, "rotation", new double[3]);
                o.rot = new double[]{-r[0], -r[1], r[2]}; // graus, x/y invertidos (Bedrock -> Java)
                // This first base uses only parents that were already read; the loop below
                // overwrites it.
                Osso pai = o.pai == null ? null : m.porNome.get(o.pai);
                double[] ppv = pai == null ? new double[3] : pai.pv;
                o.base = new double[]{o.pv[0] - ppv[0], o.pv[1] - ppv[1], o.pv[2] - ppv[2]};
                if (b.has("cubes")) {
                    for (JsonElement ec : b.getAsJsonArray("cubes")) {
                        cubo(o, ec.getAsJsonObject(), ku, kv);
                    }
                }
                m.ossos.add(o);
                m.porNome.put(o.nome, o);
            }
            // recalcula a base relativa ao pai com o mapa completo (o pai pode vir depois no JSON)
            for (Osso o : m.ossos) {
                Osso pai = o.pai == null ? null : m.porNome.get(o.pai);
                double[] ppv = pai == null ? new double[3] : pai.pv;
                o.base = new double[]{o.pv[0] - ppv[0], o.pv[1] - ppv[1], o.pv[2] - ppv[2]};
            }
            return m;
        }

        static void cubo(Osso o, JsonObject c, double ku, double kv) {
            // inflate grows the box by the same amount on every side.
            double inf = c.has("inflate") ? c.get("inflate").getAsDouble() : 0;
            double[] org = vet(c, "origin", new double[3]);
            double[] sz = vet(c, "size", new double[3]);
            // Mirroring x swaps which end is smaller: origin x 2 and size 3 give from x −5 and to
            // x −2, so from stays the minimum corner on every axis.
            double[] from = {-(org[0] + sz[0]) - inf, org[1] - inf, org[2] - inf};
            double[] to = {-org[0] + inf, org[1] + sz[1] + inf, org[2] + sz[2] + inf};
            // The cube pivot is mirrored on x like the bone pivot; a cube without its own pivot
            // rotates about the bone pivot.
            double[] cp = c.has("pivot") ? vet(c, "pivot", new double[3]) : null;
            if (cp != null) {
                cp = new double[]{-cp[0], cp[1], cp[2]};
            } else {
                cp = o.pv;
            }
            double[] cr = c.has("rotation") ? vet(c, "rotation", new double[3]) : new double[3];
            // rotação do cubo em torno do seu pivô
            double[] Rc = rotZYX(-cr[0], -cr[1], cr[2]);
            // Box corners are taken relative to the cube's pivot, so the rotation Rc turns the box
            // around that pivot.
            double fx = from[0] - cp[0], fy = from[1] - cp[1], fz = from[2] - cp[2];
            double tx = to[0] - cp[0], ty = to[1] - cp[1], tz = to[2] - cp[2];
            Map<String, double[][]> C = new HashMap<>();
            // For the side faces, corners 0 and 1 lie on the top edge and corners 2 and 3 on the
            // bottom edge, matching v1 at the top and v2 at the bottom of the UV rectangle
            // assigned below.
            C.put("north", new double[][]{{tx, ty, fz}, {fx, ty, fz}, {fx, fy, fz}, {tx, fy, fz}});
            C.put("south", new double[][]{{fx, ty, tz}, {tx, ty, tz}, {tx, fy, tz}, {fx, fy, tz}});
            C.put("east", new double[][]{{tx, ty, tz}, {tx, ty, fz}, {tx, fy, fz}, {tx, fy, tz}});
            C.put("west", new double[][]{{fx, ty, fz}, {fx, ty, tz}, {fx, fy, tz}, {fx, fy, fz}});
            C.put("up", new double[][]{{fx, ty, fz}, {tx, ty, fz}, {tx, ty, tz}, {fx, ty, tz}});
            C.put("down", new double[][]{{fx, fy, tz}, {tx, fy, tz}, {tx, fy, fz}, {fx, fy, fz}});
            // UVs come in two forms: an object with one entry per face, or a single box-UV origin
            // from which all six rectangles are derived.
            boolean porFace = c.has("uv") && c.get("uv").isJsonObject();
            Map<String, double[]> uvs = new HashMap<>(); // face -> [u, v, w, h]
            if (porFace) {
                for (Map.Entry<String, JsonElement> e : c.getAsJsonObject("uv").entrySet()) {
                    if (!e.getValue().isJsonObject()) {
                        continue;
                    }
                    JsonObject f = e.getValue().getAsJsonObject();
                    // A face given as a non-object, or lacking either uv or uv_size, gets no quad.
                    double[] uv = vet(f, "uv", null), us = vet(f, "uv_size", null);
                    if (uv == null || us == null) {
                        continue;
                    }
                    uvs.put(e.getKey(), new double[]{uv[0], uv[1], us[0], us[1]});
                }
            } else if (c.has("uv")) {
                double[] uv = vet(c, "uv", new double[2]);
                // Box-UV layout with w, h and d as the floored width, height and depth. For uv (0,
                // 0) and size (4, 6, 2): east at (0, 2) 2×6, north at (2, 2) 4×6, west at (6, 2),
                // south at (8, 2), up at (2, 0) 4×2, and down at (6, 2) extending up to v 0.
                double w = Math.floor(sz[0]), h = Math.floor(sz[1]), d = Math.floor(sz[2]);
                double u = uv[0], v = uv[1];
                uvs.put("north", new double[]{u + d, v + d, w, h});
                uvs.put("east", new double[]{u, v + d, d, h});
                uvs.put("south", new double[]{u + d + w + d, v + d, w, h});
                uvs.put("west", new double[]{u + d + w, v + d, d, h});
                uvs.put("up", new double[]{u + d, v, w, d});
                uvs.put("down", new double[]{u + d + w, v + d, w, -d}); // UV em caixa: a 'down' tem altura negativa
            }
            // Only faces present in uvs become quads, so a cube without any uv contributes no
            // faces, and keys other than the six face names are skipped.
            for (Map.Entry<String, double[]> e : uvs.entrySet()) {
                String f = e.getKey();
                double[][] q = C.get(f);
                if (q == null) {
                    continue;
                }
                double[] uv = e.getValue();
                double u1 = uv[0], v1 = uv[1], u2 = u1 + uv[2], v2 = v1 + uv[3];
                // Per-face up and down rectangles are mapped rotated 180 degrees, with both u and
                // v reversed. A box-UV down face only has its v range swapped, which turns its
                // negative height back into an ordinary v1 < v2 range.
                boolean gl = porFace && (f.equals("up") || f.equals("down"));
                if (f.equals("down") && !gl) {
                    double t = v1;
                    v1 = v2;
                    v2 = t;
                }
                double[][] tt = gl ? new double[][]{{u2, v2}, {u1, v2}, {u1, v1}, {u2, v1}} : new double[][]{{u1, v1}, {u2, v1}, {u2, v2}, {u1, v2}};
                double[][] fc = new double[8][];
                for (int k = 0; k < 4; k++) {
                    double[] P = q[k];
                    // Rotates each corner about the cube pivot, then re-expresses it relative to
                    // the bone pivot, which is the space mundoDe's matrices expect.
                    double x = Rc[0] * P[0] + Rc[1] * P[1] + Rc[2] * P[2] + cp[0] - o.pv[0];
                    double y = Rc[3] * P[0] + Rc[4] * P[1] + Rc[5] * P[2] + cp[1] - o.pv[1];
                    double z = Rc[6] * P[0] + Rc[7] * P[1] + Rc[8] * P[2] + cp[2] - o.pv[2];
                    fc[k] = new double[]{x, y, z};
                    // Scaling UVs to real texture pixels here lets rasterFace floor them directly
                    // into texel indices.
                    fc[4 + k] = new double[]{tt[k][0] * ku, tt[k][1] * kv};
                }
                o.faces.add(fc); // a sombra da face é calculada em faces(), pela normal já no mundo
            }
        }

        /** Pose no tempo t: osso -> {rotação, posição, escala} (null onde o clipe não anima). Em laço o tempo dá a volta;
         * fora dele fica limitado a [0, duração]. */
        Map<String, double[][]> pose(String clipe, double t) {
            // Returns a fresh map on each call. Bones the clip does not mention are absent from
            // it, and mundoDe keeps their rest transform.
            Map<String, double[][]> out = new HashMap<>();
            if (anims == null || !anims.has(clipe)) {
                return out;
            }
            JsonObject a = anims.getAsJsonObject(clipe);
            double len = a.has("animation_length") ? a.get("animation_length").getAsDouble() : 0;
            // Only a JSON boolean true counts as looping; any other loop value is treated as
            // non-looping and the time is clamped.
            boolean laco = a.has("loop") && a.get("loop").isJsonPrimitive() && a.get("loop").getAsJsonPrimitive().isBoolean() && a.get("loop").getAsBoolean();
            // Looping time wraps into [0, len), including negative t: len 2 and t −0.5 give 1.5.
            // Without a positive length, the upper bound becomes t itself, so a non-negative t
            // passes unchanged.
            double tt = laco && len > 0 ? ((t % len) + len) % len : Math.min(Math.max(0, t), len > 0 ? len : t);
            if (!a.has("bones")) {
                return out;
            }
            for (Map.Entry<String, JsonElement> e : a.getAsJsonObject("bones").entrySet()) {
                if (!e.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject ch = e.getValue().getAsJsonObject();
                // The channel slots are fixed: 0 is rotation, 1 is position and 2 is scale.
                out.put(e.getKey(), new double[][]{
                        ch.has("rotation") ? amostra(ch.get("rotation"), tt) : null,
                        ch.has("position") ? amostra(ch.get("position"), tt) : null,
                        ch.has("scale") ? amostra(ch.get("scale"), tt) : null});
            }
            return out;
        }

        /** Todas as faces no mundo da pose, com a sombra pela normal em g[8] e o UV intacto. */
        List<double[][]> faces(Map<String, double[][]> pose) {
            // mundo memoizes each bone's world matrix for this pose, so each parent chain is
            // computed only once.
            Map<String, double[]> mundo = new HashMap<>();
            List<double[][]> out = new ArrayList<>();
            // Every matrix is built before any face is transformed, and mundoDe fills in parents
            // on demand, so the order of bones does not matter.
            for (Osso o : ossos) {
                mundoDe(o, pose, mundo);
            }
            for (Osso o : ossos) {
                double[] M = mundo.get(o.nome);
                for (double[][] f : o.faces) {
                    // The output face layout matches what rasterFace reads: corners 0 to 3 in
                    // world units, UVs in 4 to 7 and the shade in 8.
                    double[][] g = new double[9][];
                    for (int k = 0; k < 4; k++) {
                        double[] P = f[k];
                        g[k] = new double[]{
                                M[0] * P[0] + M[1] * P[1] + M[2] * P[2] + M[3],
                                M[4] * P[0] + M[5] * P[1] + M[6] * P[2] + M[7],
                                M[8] * P[0] + M[9] * P[1] + M[10] * P[2] + M[11]};
                        // The UV arrays are shared with the bone's stored faces rather than
                        // copied, so code downstream must not modify them.
                        g[4 + k] = f[4 + k];
                    }
                    // The normal is (corner 3 − corner 0) × (corner 1 − corner 0); for an
                    // unrotated up face it points towards +y.
                    double ax = g[3][0] - g[0][0], ay = g[3][1] - g[0][1], az = g[3][2] - g[0][2];
                    double bx = g[1][0] - g[0][0], by = g[1][1] - g[0][1], bz = g[1][2] - g[0][2];
                    double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
                    double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
                    double ny1 = nl > 1e-12 ? ny / nl : 0;
                    // Only the normal's y component matters: straight up gives 0.62 + 0.38 = 1.0,
                    // sideways gives 0.62, and straight down gives 0.62 − 0.22 = 0.40; a
                    // degenerate face gets 0.62.
                    g[8] = new double[]{ny1 >= 0 ? 0.62 + 0.38 * ny1 : 0.62 + 0.22 * ny1};
                    out.add(g);
                }
            }
            return out;
        }

        double[] mundoDe(Osso o, Map<String, double[][]> pose, Map<String, double[]> memo) {
            // A memo hit returns the matrix already composed with all its parents.
            double[] ja = memo.get(o.nome);
            if (ja != null) {
                return ja;
            }
            double[][] pq = pose.get(o.nome);
            double px = o.base[0], py = o.base[1], pz = o.base[2];
            // Without an animation channel, the bone keeps its rest rotation, its pivot offset and
            // unit scale.
            double rx = o.rot[0], ry = o.rot[1], rz = o.rot[2], sx = 1, sy = 1, sz = 1;
            if (pq != null) {
                if (pq[0] != null) { // rotação: x/y invertidos (Bedrock -> Java), z soma
                    rx = o.rot[0] - pq[0][0];
                    ry = o.rot[1] - pq[0][1];
                    rz = o.rot[2] + pq[0][2];
                }
                if (pq[1] != null) {
                    // An animated position adds to the pivot offset, with x negated like the
                    // geometry.
                    px = o.base[0] - pq[1][0];
                    py = o.base[1] + pq[1][1];
                    pz = o.base[2] + pq[1][2];
                }
                if (pq[2] != null) {
                    // An animated scale replaces the unit scale rather than multiplying it.
                    sx = pq[2][0];
                    sy = pq[2][1];
                    sz = pq[2][2];
                }
            }
            double[] R = rotZYX(rx, ry, rz);
            // The local matrix is a 3×4 row-major affine transform: the rotation with each column
            // multiplied by that axis's scale, plus the pivot offset as translation. Corners are
            // stored relative to the pivot, so the bone rotates and scales about it.
            double[] L = {R[0] * sx, R[1] * sy, R[2] * sz, px, R[3] * sx, R[4] * sy, R[5] * sz, py, R[6] * sx, R[7] * sy, R[8] * sz, pz};
            Osso pai = o.pai == null ? null : porNome.get(o.pai);
            double[] M = L;
            // A missing parent name, or a bone that names itself as its parent, is treated as a
            // root.
            if (pai != null && pai != o) {
                double[] P = mundoDe(pai, pose, memo);
                M = new double[12];
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 4; j++) {
                        // Composes parent · local: the 3×3 parts are multiplied and the parent's
                        // translation is added to the rotated local translation, giving the full
                        // chain up to the root.
                        double v = P[i * 4] * L[j] + P[i * 4 + 1] * L[4 + j] + P[i * 4 + 2] * L[8 + j];
                        M[i * 4 + j] = j == 3 ? v + P[i * 4 + 3] : v;
                    }
                }
            }
            memo.put(o.nome, M);
            return M;
        }
    }

    /** Matriz Rz·Ry·Rx (ângulos em graus), linha a linha. */
    static double[] rotZYX(double xg, double yg, double zg) {
        // Applying the result to a vector rotates it about x first, then y, then z; for example,
        // (0, 0, 90) maps the x axis onto y.
        double x = Math.toRadians(xg), y = Math.toRadians(yg), z = Math.toRadians(zg);
        double a = Math.cos(x), b = Math.sin(x), c = Math.cos(y), d = Math.sin(y), e = Math.cos(z), f = Math.sin(z);
        double ae = a * e, af = a * f, be = b * e, bf = b * f;
        return new double[]{c * e, be * d - af, ae * d + bf, c * f, bf * d + ae, af * d - be, -d, b * c, a * c};
    }

    static double[] amostra(JsonElement ch, double t) {
        // A plain array, or an object with "vector", is a constant channel that has the same value
        // at every time.
        if (ch.isJsonArray() || (ch.isJsonObject() && ch.getAsJsonObject().has("vector"))) {
            return v3(ch);
        }
        // A primitive, whether number or string, goes to v3, which copies the single number to all
        // three axes.
        if (!ch.isJsonObject()) {
            return v3(ch);
        }
        List<double[]> ks = new ArrayList<>();
        List<JsonElement> vs = new ArrayList<>();
        // The remaining object keys are keyframe times; non-numeric keys are ignored. ks pairs
        // each time with the index of its value in vs, so each time keeps its value through the
        // sort.
        for (Map.Entry<String, JsonElement> e : ch.getAsJsonObject().entrySet()) {
            try {
                ks.add(new double[]{Double.parseDouble(e.getKey()), vs.size()});
                vs.add(e.getValue());
            } catch (NumberFormatException ignorado) {
            }
        }
        if (ks.isEmpty()) {
            return new double[3];
        }
        ks.sort((p, q) -> Double.compare(p[0], q[0]));
        // Before the first key or after the last, the end value holds, with no extrapolation.
        if (ks.size() == 1 || t <= ks.get(0)[0]) {
            return v3(vs.get((int) ks.get(0)[1]));
        }
        if (t >= ks.get(ks.size() - 1)[0]) {
            return v3(vs.get((int) ks.get(ks.size() - 1)[1]));
        }
        int i = 0;
        // Stops at the first key whose time is at least t, so key i lies strictly below t and the
        // span stays positive even when times repeat.
        while (t > ks.get(i + 1)[0]) {
            i++;
        }
        double[] A = v3(vs.get((int) ks.get(i)[1])), B = v3(vs.get((int) ks.get(i + 1)[1]));
        // A linear blend: keys at time 0 with (0, 0, 0) and time 1 with (10, 20, 0), sampled at
        // 0.25, give (2.5, 5, 0).
        double k = (t - ks.get(i)[0]) / (ks.get(i + 1)[0] - ks.get(i)[0]);
        return new double[]{A[0] + (B[0] - A[0]) * k, A[1] + (B[1] - A[1]) * k, A[2] + (B[2] - A[2]) * k};
    }

    static double[] v3(JsonElement e) {
        if (e == null) {
            return new double[3];
        }
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            // A keyframe object yields its vector, otherwise its post value, otherwise its pre
            // value; if it has none of these, the null case gives zeros.
            return v3(o.has("vector") ? o.get("vector") : o.has("post") ? o.get("post") : o.has("pre") ? o.get("pre") : null);
        }
        if (e.isJsonPrimitive()) {
            double v = num(e);
            // A single number stands for all three axes; a uniform scale of 2 becomes (2, 2, 2).
            return new double[]{v, v, v};
        }
        if (!e.isJsonArray()) {
            return new double[3];
        }
        JsonArray a = e.getAsJsonArray();
        double[] out = new double[3];
        // Missing axes stay 0, and any entries past the third are ignored.
        for (int i = 0; i < 3 && i < a.size(); i++) {
            out[i] = num(a.get(i));
        }
        return out;
    }

    static double num(JsonElement e) {
        // For a non-numeric string, getAsDouble throws NumberFormatException, so text values such
        // as expressions read as 0.
        if (e == null || !e.isJsonPrimitive()) {
            return 0;
        }
        try {
            return e.getAsDouble();
        } catch (NumberFormatException f) {
            return 0;
        }
    }

    static double[] vet(JsonObject o, String k, double[] padrao) {
        if (o == null || !o.has(k) || !o.get(k).isJsonArray()) {
            return padrao;
        }
        JsonArray a = o.getAsJsonArray(k);
        // The result is at least as long as the default and is zero-padded, so a short array such
        // as [1, 2] given for a pivot still yields three values; with a null default the result
        // has exactly the array's length.
        double[] v = new double[Math.max(a.size(), padrao == null ? 0 : padrao.length)];
        for (int i = 0; i < a.size(); i++) {
            v[i] = num(a.get(i));
        }
        return v;
    }

    static BufferedImage imagem(String caminho) throws Exception {
        // Both a null stream and data that cannot be decoded give null; callers decide whether the
        // image is required.
        try (InputStream in = LEITOR.abrir(caminho)) {
            if (in == null) {
                return null;
            }
            BufferedImage img = ImageIO.read(in);
            if (img == null) {
                return null;
            }
            // Images of any other type are redrawn into TYPE_INT_ARGB, so every returned image has
            // that format.
            if (img.getType() == BufferedImage.TYPE_INT_ARGB) {
                return img;
            }
            BufferedImage c = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = c.createGraphics();
            g.drawImage(img, 0, 0, null);
            g.dispose();
            return c;
        }
    }
}
