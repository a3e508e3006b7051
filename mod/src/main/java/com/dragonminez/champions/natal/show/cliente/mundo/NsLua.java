package com.dragonminez.champions.natal.show.cliente.mundo;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.cliente.AmPalcoLote;
import com.dragonminez.champions.colheita.cliente.AmPalcoQuadro;
import com.dragonminez.champions.colheita.cliente.AmPalcoRuido;
import com.dragonminez.champions.natal.show.cliente.NsChaves;
import com.dragonminez.champions.natal.show.cliente.NsQualidade;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * A LUA do show:
 *  - nt.lua              → esfera lunar irregular (icosfera subdividida com crateras), rachando conforme nt.lua.racha.
 *  - nt.lua.estoura      → a esfera se rompe em cacos que voam, giram, encolhem e caem, com chuva de fagulhas.
 *  - evento nt_meteoro   → fragmento sai da superfície da lua rumo ao alvo "para", com rastro e brilho.
 *  - qualidade gráfica (grau) escolhe a malha e a quantidade de fagulhas.
 */
public final class NsLua implements NsMundo.Extra {

    @Override public String nome() { return "lua"; }

    //  malha orgânica (icosfera quebrada por ruído) 

    static double h(int i, int s) { return AmPalcoRuido.hash(i + 3, s + 11, 6778); }
    static double clamp(double v, double a, double b) { return v < a ? a : (v > b ? b : v); }
    /**
     * Smoothstep. e0 and e1 must differ.
     */
    static double ss(double e0, double e1, double x) { double t = clamp((x - e0) / (e1 - e0), 0, 1); return t * t * (3 - 2 * t); }
    /**
     * The tiny addend avoids dividing by zero; a zero vector stays zero.
     */
    static double[] norm(double[] v) { double m = Math.sqrt(v[0]*v[0] + v[1]*v[1] + v[2]*v[2]) + 1e-12; v[0] /= m; v[1] /= m; v[2] /= m; return v; }

    // paleta da lua
    static final double[] SOMBRA = { 0.030, 0.050, 0.160 };
    static final double[] GELO   = { 0.42, 0.62, 0.95 };
    static final double[] VIOLETA= { 0.55, 0.32, 0.95 };
    static final double[] BORDA  = { 0.75, 0.90, 1.25 };
    static final double[] RACHA_C= { 0.55, 1.25, 1.45 };   // racha: tom inicial (ciano)
    static final double[] RACHA_O= { 1.55, 1.15, 0.45 };   // racha: tom final ao longo de τ
    static final double[] POCO   = { 0.12, 0.17, 0.25 };
    static final double[] OURO   = { 1.60, 1.25, 0.60 };   // brilhos e fagulhas
    static final double[] ESCURO = { 0.0, 0.010, 0.040 };  // sombra sob a lua (quase preta)
    static final double LX, LY, LZ;
    static { double[] l = norm(new double[]{0.75, 0.55, 0.25}); LX = l[0]; LY = l[1]; LZ = l[2]; }
    /** Eixo fixo de rotação da lua; também marca a região dos fachos (triângulos voltados pra ele). */
    static final double CX, CY, CZ;
    static { double[] s = norm(new double[]{ 0.0, -0.90, 0.40 }); CX = s[0]; CY = s[1]; CZ = s[2]; }

    /** Malha da superfície lunar: icosfera subdividida com crateras, vizinhança por aresta e trilhas de racha. */
    static final class Malha {
        final int nv, nf;
        final double[] p;      // vértices (esfera quebrada), unitários deformados
        final int[] f;         // índices por triângulo
        final double[] fn;     // normal por triângulo [tri][0..2]
        final double[] fc;     // centro por triângulo
        final byte[] tipo;     // 0 = comum, 1 = cratera, 2 = borda de cratera
        /**
         * τ = 2 means never, because the crack curve is clamped to at most 1.
         */
        final double[] tau;    // tempo (τ) em que a racha alcança ESSE triângulo (2 = nunca)
        final int[] baixas;    // triângulos voltados pro eixo C (região dos fachos)
        final int[][] trilhas; // faixas contínuas de triângulos seguidas pela racha
        final double[] dp;     // direção do fragmento por triângulo (média dos centros do grupo de 4)
        Malha(int subdiv, int nCaco, int nTrilhas, int passosTrilha) {
            double phi = (1 + Math.sqrt(5)) / 2;
            List<double[]> verts = new ArrayList<>();
            double[][] base = { {-1, phi, 0}, {1, phi, 0}, {-1, -phi, 0}, {1, -phi, 0},
                {0, -1, phi}, {0, 1, phi}, {0, -1, -phi}, {0, 1, -phi},
                {phi, 0, -1}, {phi, 0, 1}, {-phi, 0, -1}, {-phi, 0, 1} };
            for (double[] v : base) verts.add(norm(v.clone()));
            int[][] tri = { {0,11,5},{0,5,1},{0,1,7},{0,7,10},{0,10,11},{1,5,9},{5,11,4},{11,10,2},
                {10,7,6},{7,1,8},{3,9,4},{3,4,2},{3,2,6},{3,6,8},{3,8,9},{4,9,5},{2,4,11},{6,2,10},{8,6,7},{9,8,1} };
            for (int s = 0; s < subdiv; s++) {
                Map<Long, Integer> cache = new HashMap<>();
                int[][] nt = new int[tri.length * 4][];
                int ti = 0;
                for (int[] t : tri) {
                    int a = t[0], b = t[1], c = t[2];
                    int ab = meio(verts, cache, a, b), bc = meio(verts, cache, b, c), ca = meio(verts, cache, c, a);
                    nt[ti++] = new int[]{a, ab, ca}; nt[ti++] = new int[]{b, bc, ab};
                    nt[ti++] = new int[]{c, ca, bc}; nt[ti++] = new int[]{ab, bc, ca};
                }
                tri = nt;
            }
            nv = verts.size(); nf = tri.length;
            // RUGOSIDADE + CRATERAS: escala por vértice; crateras afundam vértices sorteados.
            double[] escala = new double[nv];
            for (int i = 0; i < nv; i++) escala[i] = 1.0 + 0.10 * (h(i, 11) - 0.5);    // mordidinha suave
            boolean[] cratera = new boolean[nv];
            // The meteor mesh has no subdivision, so only the 12 icosahedron vertices exist and no
            // crater can be placed.
            if (nv > 12) {
                for (int k = 0; k < nCaco; k++) {
                    int v = 12 + (int)(h(k, 23) * (nv - 12));     // só vértices criados na subdivisão (não os 12 do icosaedro)
                    // Repeated draws of the same vertex are skipped, so a vertex sinks at most
                    // once and a mesh may end with fewer than nCaco craters.
                    if (!cratera[v]) { cratera[v] = true; escala[v] *= 0.80; }
                }
            }
            p = new double[nv * 3];
            for (int i = 0; i < nv; i++) { double[] v = verts.get(i); p[i*3] = v[0]*escala[i]; p[i*3+1] = v[1]*escala[i]; p[i*3+2] = v[2]*escala[i]; }
            f = new int[nf * 3];
            for (int t = 0; t < nf; t++) { f[t*3] = tri[t][0]; f[t*3+1] = tri[t][1]; f[t*3+2] = tri[t][2]; }
            // borda de cratera (vizinhos dos afundados) → triângulos adjacentes ficam "claros"
            boolean[] bordaCrat = new boolean[nv];
            for (int t = 0; t < nf; t++) {
                for (int j = 0; j < 3; j++) { int a = f[t*3+j], b = f[t*3+(j+1)%3];
                    if (cratera[a]) bordaCrat[b] = true; if (cratera[b]) bordaCrat[a] = true; }
            }
            fn = new double[nf * 3]; fc = new double[nf * 3]; tipo = new byte[nf];
            for (int t = 0; t < nf; t++) {
                int a = f[t*3], b = f[t*3+1], c = f[t*3+2];
                double e1x = p[b*3]-p[a*3], e1y = p[b*3+1]-p[a*3+1], e1z = p[b*3+2]-p[a*3+2];
                double e2x = p[c*3]-p[a*3], e2y = p[c*3+1]-p[a*3+1], e2z = p[c*3+2]-p[a*3+2];
                double nx = e1y*e2z - e1z*e2y, ny = e1z*e2x - e1x*e2z, nz = e1x*e2y - e1y*e2x;
                double m = Math.sqrt(nx*nx + ny*ny + nz*nz) + 1e-12;
                double cx = (p[a*3]+p[b*3]+p[c*3]) / 3, cy = (p[a*3+1]+p[b*3+1]+p[c*3+1]) / 3, cz = (p[a*3+2]+p[b*3+2]+p[c*3+2]) / 3;
                nx /= m; ny /= m; nz /= m;
                // The icosahedron table does not promise a consistent winding, so the normal is
                // flipped when it points toward the origin (the sphere's centre).
                if (nx * cx + ny * cy + nz * cz < 0) { nx = -nx; ny = -ny; nz = -nz; }     // aponta pra fora
                fn[t*3] = nx; fn[t*3+1] = ny; fn[t*3+2] = nz;
                fc[t*3] = cx; fc[t*3+1] = cy; fc[t*3+2] = cz;
                // Crater wins over rim when a triangle touches both.
                tipo[t] = (byte)(cratera[a] || cratera[b] || cratera[c] ? 1 : bordaCrat[a] || bordaCrat[b] || bordaCrat[c] ? 2 : 0);
            }
            // região dos fachos = triângulos voltados pro eixo C
            List<Integer> bx = new ArrayList<>();
            for (int t = 0; t < nf; t++) {
                double d = fn[t*3] * CX + fn[t*3+1] * CY + fn[t*3+2] * CZ;
                if (d > 0.35) bx.add(t);
            }
            baixas = new int[bx.size()];
            for (int i = 0; i < baixas.length; i++) baixas[i] = bx.get(i);
            // adjacência (vizinho por aresta), tempo da racha τ = 2 (nunca) e trilhas que a racha percorre
            Map<Long, int[]> edge = new HashMap<>();
            for (int t = 0; t < nf; t++) for (int j = 0; j < 3; j++) {
                int a = f[t*3+j], b = f[t*3+(j+1)%3];
                // Orders the pair so edge (a,b) and (b,a) share one key. The key stays unique only
                // while vertex indices are below 100000; three subdivisions give 642 vertices.
                long key = a < b ? a * 100000L + b : b * 100000L + a;
                int[] e = edge.get(key); if (e == null) edge.put(key, new int[]{t, -1}); else e[1] = t;
            }
            int[] nb = new int[nf * 3];
            for (int t = 0; t < nf; t++) for (int j = 0; j < 3; j++) {
                int a = f[t*3+j], b = f[t*3+(j+1)%3];
                long key = a < b ? a * 100000L + b : b * 100000L + a;
                int[] e = edge.get(key);
                // An edge seen by only one triangle keeps -1 here; the trail walk skips those
                // neighbours.
                nb[t*3+j] = e[0] == t ? e[1] : e[0];
            }
            tau = new double[nf]; Arrays.fill(tau, 2.0);
            // With no triangles facing C there is nowhere to start a trail, so no trails are built
            // and indexing the empty array is avoided.
            trilhas = new int[baixas.length == 0 ? 0 : nTrilhas][];
            for (int k = 0; k < trilhas.length; k++) {
                int cur = baixas[(int)(h(k, 71) * baixas.length)];
                // direção preferida da trilha (aleatória por trilha)
                double tx = h(k, 73) - 0.5, ty = h(k, 79) - 0.5, tz = h(k, 83) - 0.5;
                double tm = Math.sqrt(tx*tx + ty*ty + tz*tz) + 1e-9; tx /= tm; ty /= tm; tz /= tm;
                boolean[] vis = new boolean[nf];
                int[] s = new int[passosTrilha]; int len = 0;
                double offs = 0.08 * h(k, 89);          // escalonamento: a racha nasce em momentos diferentes
                for (int i = 0; i < passosTrilha; i++) {
                    s[len++] = cur; vis[cur] = true;
                    // Example with passosTrilha = 17 and offs = 0.04: step 0 gets 0.07 and step 16
                    // gets about 0.823. τ always stays below 0.91, while untouched triangles keep
                    // 2, so a crack curve clamped to 1 never reaches them.
                    double tc = 0.03 + offs + 0.80 * i / passosTrilha;     // τ cresce ao longo da trilha
                    // When trails cross, the triangle keeps the earliest arrival.
                    if (tc < tau[cur]) tau[cur] = tc;
                    int melhor = -1; double bs = -1e9;
                    for (int e = 0; e < 3; e++) {
                        int j = nb[cur * 3 + e]; if (j < 0 || vis[j]) continue;
                        double dx = fc[j*3] - fc[cur*3], dy = fc[j*3+1] - fc[cur*3+1], dz = fc[j*3+2] - fc[cur*3+2];
                        double dn = Math.sqrt(dx*dx + dy*dy + dz*dz) + 1e-12;
                        double sc = (dx*tx + dy*ty + dz*tz) / dn + 0.5 * (h(k * 997 + i * 31 + e, 97) - 0.5);
                        if (sc > bs) { bs = sc; melhor = j; }
                    }
                    // The walk stops early when every neighbour is already visited, so a trail may
                    // hold fewer than passosTrilha triangles.
                    if (melhor < 0) break; cur = melhor;
                }
                trilhas[k] = Arrays.copyOf(s, len);
            }
            // direção do FRAGMENTO por triângulo: média normalizada dos centros do seu grupo de 4
            // (os 4 filhos de uma subdivisão voam juntos).
            dp = new double[nf * 3];
            for (int t = 0; t < nf; t++) {
                // Relies on the last subdivision writing the four children of each parent in
                // consecutive slots, so t/4 is the parent.
                int base4 = (t / 4) * 4;
                double x = 0, y = 0, z = 0;
                for (int j = base4; j < Math.min(nf, base4 + 4); j++) { x += fc[j*3]; y += fc[j*3+1]; z += fc[j*3+2]; }
                double m = Math.sqrt(x*x + y*y + z*z) + 1e-12; x /= m; y /= m; z /= m;
                dp[t*3] = x; dp[t*3+1] = y; dp[t*3+2] = z;
            }
        }
        static int meio(List<double[]> verts, Map<Long, Integer> cache, int a, int b) {
            // Same order-independent edge key as the adjacency map, so each shared edge gets its
            // midpoint only once and neighbouring triangles reuse it without cracks.
            long k = a < b ? a * 100000L + b : b * 100000L + a;
            Integer m = cache.get(k); if (m != null) return m;
            double[] va = verts.get(a), vb = verts.get(b);
            // The midpoint is pushed back onto the unit sphere before any roughness is applied, so
            // every subdivision level stays round.
            verts.add(norm(new double[]{(va[0]+vb[0])/2, (va[1]+vb[1])/2, (va[2]+vb[2])/2}));
            cache.put(k, verts.size() - 1);
            return verts.size() - 1;
        }
    }

    private static Malha M3, M2, MET;
    static Malha malha(int grau) {                       // grau 0 → 2 subdivisões; acima → 3
        // Each mesh is built on first use and kept. The arguments are subdivisions, crater draws,
        // trail count and steps per trail.
        if (grau <= 0) { if (M2 == null) M2 = new Malha(2, 10, 5, 17); return M2; }
        if (M3 == null) M3 = new Malha(3, 16, 7, 34);    // mais crateras + trilhas
        return M3;
    }
    static Malha meteoro() {                             // icosaedro sem subdivisão
        if (MET == null) MET = new Malha(0, 0, 0, 0);
        return MET;
    }

    /** Cor do triângulo = luz fixa (L) + céu (normal y) + FRESNEL com a câmera + tipo + brilho girante (grau ≥ 1)
     *  + racha (τ ≤ clara). itens multiplica o resultado. */
    static void cor(Malha malha, int t, double tx, double ty, double tz, double wx, double wy, double wz,
            double time, double clara, int grau, double itens, double[] out) {
        double ld = Math.max(0, tx * LX + ty * LY + tz * LZ);
        double ht = Math.pow(Math.max(0, ty), 1.5);
        // Fresnel term: 0 when the face looks straight at the camera, 1 at grazing view. A dot of
        // 0.5 gives 0.125.
        double fr = Math.pow(1.0 - Math.min(1, Math.abs(tx * wx + ty * wy + tz * wz)), 3.0);
        double lum = (0.12 + 1.05 * ld) * (0.7 + 0.6 * h(t, 31));
        for (int i = 0; i < 3; i++) out[i] = SOMBRA[i] + GELO[i] * lum + VIOLETA[i] * 0.6 * ht + BORDA[i] * 0.7 * fr;
        // tipo 1 = cratera (escurece pro tom de poço) · 2 = borda de cratera (mais clara) · 0 = não muda.
        if (malha.tipo[t] == 1) { for (int i = 0; i < 3; i++) out[i] = out[i] * 0.40 + POCO[i]; }
        else if (malha.tipo[t] == 2) { for (int i = 0; i < 3; i++) out[i] *= 1.35; }
        // The power of 40 leaves only a short spike near the sine's peak, so each triangle
        // twinkles briefly at its own phase.
        if (grau >= 1) { double r = Math.pow(Math.max(0, Math.sin(time * 1.7 + 6.283 * h(t, 37))), 40.0) * 1.4;
            out[0] += r; out[1] += r; out[2] += r; }
        if (malha.tau[t] <= clara) {                     // a racha já alcançou ESSE triângulo
            // Glow is 0.7 when the crack has just arrived and fades to 0.42 once clara is a full
            // unit past τ.
            double g = 0.7 * (1.0 - 0.4 * clamp(clara - malha.tau[t], 0, 1));
            // Early triangles take the cyan start tone and late ones move toward the final tone: τ
            // = 0.5 gives the midpoint of the two.
            double k = clamp(malha.tau[t], 0, 1);
            for (int i = 0; i < 3; i++) out[i] += (RACHA_C[i] + (RACHA_O[i] - RACHA_C[i]) * k) * g;
        }
        if (itens != 1.0) for (int i = 0; i < 3; i++) out[i] *= itens;     // multiplicador de intensidade
    }

    private final NsGlobo.LoteV corpo = new NsGlobo.LoteV();
    /**
     * Shared scratch vectors. G is overwritten by the shadow anchor, the shard centres and each
     * meteor target in turn, so every pass must refill it before reading.
     */
    private static final double[] P0 = new double[3], P1 = new double[3], P2 = new double[3], P3 = new double[3], COR = new double[3], G = new double[3], E = new double[3], S = new double[3];
    /** Vértice rotacionado + transladado pro mundo = centro + rot(p)*raio. */
    static void vert(Malha malha, int vi, double[] c, double raio, double cs, double sn, double[] dst) {
        rot(malha.p, vi * 3, cs, sn, dst); dst[0] = c[0] + dst[0] * raio; dst[1] = c[1] + dst[1] * raio; dst[2] = c[2] + dst[2] * raio;
    }

    @Override public void mundo(AmPalcoQuadro q, boolean levar, MultiBufferSource.BufferSource source) {
        if (levar || q.est == null || !NsChaves.ligado("lua")) return;
        double lua = clamp(q.curva("nt.lua", 0), 0, 1);
        double estObj = clamp(q.curva("nt.lua.estoura", 0), 0, 1);
        boolean temMet = false;
        for (AmMotor.EventoS es : q.eventos()) if ("nt_meteoro".equals(es.e().tipo)) { temMet = true; break; }
        // The thresholds keep a curve that has barely left 0 from drawing anything. The whole moon
        // and the shattering never show together.
        boolean luaNorm = lua > 0.001 && estObj <= 0.001;        // a LUA inteira (antes do estouro)
        boolean estAtivo = estObj > 0.001 && estObj < 0.999;
        if (!luaNorm && !estAtivo && !temMet) return;
        double[] c = q.vetor("nt.lua.centro"); if (c == null) return;
        int grau = NsQualidade.grau();
        Malha mLua = malha(grau);
        // The radius is held at 1 or more so the mesh never collapses.
        double raioLua = Math.max(1, q.curva("nt.lua.raio", 36.0));
        double time = NsMundo.relogio();
        double sombra = clamp(q.curva("nt.lua.sombra", 0.0), 0, 1);
        double clara  = clamp(q.curva("nt.lua.racha", 0.0), 0, 1);     // curva = TEMPO τ da racha
        double fogo = clamp(q.curva("nt.lua.fogo", 0.0), 0, 1);

        double rot = 0.020 * time, cs = Math.cos(rot), sn = Math.sin(rot);

        //  halo da lua 
        NsEfeitos.comecar();
        if (luaNorm) {
            double bA = 2.90 * raioLua;
            NsEfeitos.L_BRILHO.sprite(q, c[0], c[1], c[2], bA, 0.22, 0.32, 0.70, 0.35 * lua);
        }
        NsEfeitos.terminar(q);

        // sombra sob a lua: disco escuro na altura da âncora alt_lago_coracao, raio 1.5× o da lua.
        corpo.limpar();
        if (sombra > 0.003 && NsEfeitos.temAncora(q, "alt_lago_coracao")) {
            NsEfeitos.anc(q, "alt_lago_coracao", 0, 0.30, 0, G);
            double rS = 1.50 * raioLua, a = 0.38 * sombra;
            int nSeg = 24;
            for (int i = 0; i < nSeg; i++) {
                double a0 = i * Math.PI * 2 / nSeg, a1 = (i + 1) * Math.PI * 2 / nSeg;
                P0[0] = c[0]; P0[1] = G[1]; P0[2] = c[2];      // centro do disco
                P2[0] = c[0] + Math.cos(a0) * rS; P2[1] = G[1]; P2[2] = c[2] + Math.sin(a0) * rS;
                P3[0] = c[0] + Math.cos(a1) * rS; P3[1] = G[1]; P3[2] = c[2] + Math.sin(a1) * rS;
                corpo.quad(q, P0, P0, P2, P3, ESCURO, a, a, 0, 0, false);   // sombra escura, some na borda
            }
        }

        double vcx = q.cam[0], vcy = q.cam[1], vcz = q.cam[2];

        //  A LUA: cada triângulo virado pra câmera, rotacionado em torno do eixo C. Com a racha avançada (> 0.8)
        //    alguns triângulos já alcançados se soltam e deixam de ser desenhados. 
        if (luaNorm) for (int t = 0; t < mLua.nf; t++) {
            // The share of reached triangles that come loose grows from 0 at clara 0.80 to 0.30 at
            // clara 1.0. This test must match the golden sparkle test below so each missing
            // triangle is replaced by a sparkle.
            if (clara > 0.80 && mLua.tau[t] <= clara && h(t, 101) < (clara - 0.80) * 1.5) continue;   // triângulo solto
            rot(mLua.fn, t*3, cs, sn, E);                 // normal rotacionada
            rot(mLua.fc, t*3, cs, sn, S);
            double wx = c[0] + S[0]*raioLua, wy = c[1] + S[1]*raioLua, wz = c[2] + S[2]*raioLua;     // centro no mundo
            double vx = vcx - wx, vy = vcy - wy, vz = vcz - wz, vm = Math.sqrt(vx*vx + vy*vy + vz*vz) + 1e-9;
            // Hand-made back-face cull, needed because culling is turned off for the draw.
            if (E[0]*vx + E[1]*vy + E[2]*vz <= 0) continue;
            cor(mLua, t, E[0], E[1], E[2], vx / vm, vy / vm, vz / vm, time, clara, grau, 1.0, COR);
            vert(mLua, mLua.f[t*3], c, raioLua, cs, sn, P0); vert(mLua, mLua.f[t*3+1], c, raioLua, cs, sn, P1); vert(mLua, mLua.f[t*3+2], c, raioLua, cs, sn, P2);
            // Passing P2 twice turns the quad into a triangle.
            corpo.quad(q, P0, P1, P2, P2, COR, lua, lua, lua, lua, false);
        }

        //  O ESTOURO: cada triângulo vira um caco que voa na direção do seu grupo (e cai), ganha empurrão pela
        //    normal, gira em torno de um eixo aleatório e encolhe no fim. 
        if (estAtivo) {
            // e4 runs from 0 to 4 over the shattering.
            double e4 = estObj * 4.0;
            double encolhe = 1.0 - ss(0.65, 1.00, estObj);           // cacos encolhem até sumir no fim
            // Flash at full strength at the start: about 0.37 at e4 = 0.3 and about 0.036 at e4 =
            // 1.
            double brGlob = Math.exp(-e4 / 0.30);                     // brilho da explosão (pico → 0)
            for (int t = 0; t < mLua.nf; t++) {
                int grp = t / 4;
                rot(mLua.dp, t * 3, cs, sn, E);                          // direção do fragmento (grupo de 4)
                double vel = 16.0 + 30.0 * h(grp, 61);
                // At e4 = 4 a shard has travelled 64 to 184 blocks along its group direction and
                // dropped a further 112.
                double ox = E[0] * vel * e4, oy = E[1] * vel * e4 - 7.0 * e4 * e4, oz = E[2] * vel * e4;   // voo + queda
                rot(mLua.fn, t * 3, cs, sn, S);
                if (e4 > 0.5) {                                          // empurrão extra ao longo da normal da face
                    double ex = (e4 - 0.5) * (6.0 + 14.0 * h(t, 63));
                    ox += S[0] * ex; oy += S[1] * ex; oz += S[2] * ex;
                }
                double ang = e4 > 0.4 ? (e4 - 0.4) * (1.5 + 4.0 * h(t, 67)) * 2.0 : 0.0;   // giro do caco
                double ax = h(t, 69) - 0.5, ay = h(t, 71) - 0.5, az = h(t, 73) - 0.5;
                double am = Math.sqrt(ax*ax + ay*ay + az*az) + 1e-9; ax /= am; ay /= am; az /= am;
                rot(mLua.fc, t * 3, cs, sn, G);
                double gx = c[0] + G[0] * raioLua, gy = c[1] + G[1] * raioLua, gz = c[2] + G[2] * raioLua;   // centro original
                double fx = gx + ox, fy = gy + oy, fz = gz + oz;
                double[][] tri = { P0, P1, P2 };
                for (int vi = 0; vi < 3; vi++) {
                    vert(mLua, mLua.f[t * 3 + vi], c, raioLua, cs, sn, tri[vi]);
                    // Order matters: shrink around the original centre, spin, then move to the
                    // flown centre. Shrinking after the move would pull the shard toward the moon.
                    rodrigues((tri[vi][0] - gx) * encolhe, (tri[vi][1] - gy) * encolhe, (tri[vi][2] - gz) * encolhe,
                        ax, ay, az, ang, tri[vi]);
                    tri[vi][0] += fx; tri[vi][1] += fy; tri[vi][2] += fz;
                }
                rodrigues(S[0], S[1], S[2], ax, ay, az, ang, E);
                double vx = vcx - fx, vy = vcy - fy, vz = vcz - fz, vm = Math.sqrt(vx*vx + vy*vy + vz*vz) + 1e-9;
                // Culling is off, so a spinning shard can show its back. The flip keeps lighting
                // on the side the camera sees.
                if (E[0]*vx + E[1]*vy + E[2]*vz < 0) { E[0] = -E[0]; E[1] = -E[1]; E[2] = -E[2]; }   // face sempre virada pra câmera
                // clara 1.0 tints every triangle a trail reached; those left at τ = 2 stay
                // untinted.
                cor(mLua, t, E[0], E[1], E[2], vx / vm, vy / vm, vz / vm, time, 1.0, grau, 1.0 + 0.8 * brGlob, COR);
                COR[0] += 0.3 + 0.5 * brGlob; COR[1] += 0.42 + 0.5 * brGlob; COR[2] += 0.62 + 0.45 * brGlob;
                corpo.quad(q, P0, P1, P2, P2, COR, 1, 1, 1, 1, false);
            }
        }

        //  O METEORO: parte da superfície da lua voltada pro alvo G e acelera até ele (t² ease-in),
        //    girando em torno de um eixo fixo ao longo do voo. 
        Malha mMet = meteoro();
        for (AmMotor.EventoS es : q.eventos()) {
            if (!"nt_meteoro".equals(es.e().tipo)) continue;
            // An event with no positive duration lasts 1.2.
            double dr = es.e().dur > 0 ? es.e().dur : 1.2, tLin = es.idade() / dr;
            if (tLin < 0 || tLin >= 1 || !NsEfeitos.evPos(q, es.e(), "para", G)) continue;
            double sx = G[0] - c[0], sy = G[1] - c[1], sz = G[2] - c[2], sm = Math.sqrt(sx*sx + sy*sy + sz*sz) + 1e-9;
            // The meteor starts on the moon's surface at the point facing its target.
            double pxe = c[0] + sx / sm * raioLua, pye = c[1] + sy / sm * raioLua, pze = c[2] + sz / sm * raioLua;
            // Halfway through the event the meteor has covered a quarter of the distance.
            double evct = tLin * tLin;                    // ease-in: acelera até o alvo
            double fxM = pxe + (G[0] - pxe) * evct, fyM = pye + (G[1] - pye) * evct, fzM = pze + (G[2] - pze) * evct;
            // Seeded by the event's start time, so the size stays the same on every frame of one
            // event.
            double epM = 3.20 + 1.0 * h((int)(es.e().t * 10), 5);     // tamanho do meteoro
            double yaw = tLin * 9.0;                     // ângulo de giro ao longo do voo
            for (int t = 0; t < mMet.nf; t++) {
                // The axis (0.6, 0.64, 0.48) is already unit length: 0.36 + 0.4096 + 0.2304 = 1.
                rodrigues(mMet.fn[t * 3], mMet.fn[t * 3 + 1], mMet.fn[t * 3 + 2], 0.6, 0.64, 0.48, yaw, E);
                double[][] tri = { P0, P1, P2 };
                for (int vi = 0; vi < 3; vi++) {
                    int v = mMet.f[t * 3 + vi];
                    rodrigues(mMet.p[v * 3] * epM, mMet.p[v * 3 + 1] * epM, mMet.p[v * 3 + 2] * epM, 0.6, 0.64, 0.48, yaw, tri[vi]);
                    tri[vi][0] += fxM; tri[vi][1] += fyM; tri[vi][2] += fzM;
                }
                double vx = vcx - fxM, vy = vcy - fyM, vz = vcz - fzM, vm = Math.sqrt(vx*vx + vy*vy + vz*vz) + 1e-9;
                if (E[0]*vx + E[1]*vy + E[2]*vz <= 0) continue;
                cor(mMet, t, E[0], E[1], E[2], vx / vm, vy / vm, vz / vm, time, 0.0, grau, 1.25, COR);
                corpo.quad(q, P0, P1, P2, P2, COR, 1, 1, 1, 1, false);
            }
        }
        // Culling is turned back on right after the draw so later rendering is not affected.
        RenderSystem.disableCull();                      // desenha as duas faces dos triângulos
        corpo.desenhar(q, AmPalcoLote.Mistura.ALFA);
        RenderSystem.enableCull();

        //  efeitos: rachas, brilhos e fagulhas 
        NsEfeitos.comecar();
        if (luaNorm) {
            // RACHAS: feixes entre centros de triângulos das trilhas, só até onde a racha (τ ≤ clara) já chegou.
            for (int tk = 0; tk < mLua.trilhas.length; tk++) {
                int[] s = mLua.trilhas[tk];
                for (int seg = 1; seg < s.length; seg++) {
                    // Beams stop at the first step the crack has not reached yet, even if later
                    // steps were lowered by a crossing trail.
                    if (mLua.tau[s[seg]] > clara) break;
                    rot(mLua.fc, s[seg - 1] * 3, cs, sn, P0);    // = o triângulo da MALHA (consistente)
                    rot(mLua.fc, s[seg] * 3, cs, sn, P1);
                    double tf = (double) seg / s.length;
                    double flick = lua * (0.6 + 0.4 * Math.sin(time * 3.0 + seg * 0.7 + tk));
                    // Triangle centres sit slightly inside the surface, so beam ends are pushed
                    // out by 0.4%.
                    double fxA = c[0] + P0[0] * raioLua * 1.004, fyA = c[1] + P0[1] * raioLua * 1.004, fzA = c[2] + P0[2] * raioLua * 1.004;
                    double fxB = c[0] + P1[0] * raioLua * 1.004, fyB = c[1] + P1[1] * raioLua * 1.004, fzB = c[2] + P1[2] * raioLua * 1.004;
                    double rr = RACHA_C[0] + (RACHA_O[0] - RACHA_C[0]) * tf, rgg = RACHA_C[1] + (RACHA_O[1] - RACHA_C[1]) * tf, rb = RACHA_C[2] + (RACHA_O[2] - RACHA_C[2]) * tf;
                    NsEfeitos.L_BRILHO.traco(q, fxA, fyA, fzA, fxB, fyB, fzB, 3.2, 3.2, rr, rgg, rb, 0.35 * flick);
                    NsEfeitos.L_FEIXE.traco(q, fxA, fyA, fzA, fxB, fyB, fzB, 0.9, 0.9, 1.35, 1.40, 1.45, 0.75 * flick);
                }
            }
            // triângulos soltos (não desenhados na esfera) viram brilhos dourados
            if (clara > 0.80) for (int t = 0; t < mLua.nf; t++) if (mLua.tau[t] <= clara && h(t, 101) < (clara - 0.80) * 1.5) {
                rot(mLua.fc, t * 3, cs, sn, S);
                NsEfeitos.L_BRILHO.sprite(q, c[0] + S[0]*raioLua*0.97, c[1] + S[1]*raioLua*0.97, c[2] + S[2]*raioLua*0.97,
                    9.0, OURO[0], OURO[1], OURO[2], 0.7 * lua);
            }
            // fagulhas saindo de triângulos da região dos fachos (quantidade segue nt.lua.fogo e o grau)
            int nFo = (int) Math.round(fogo * (grau >= 2 ? 16 : grau == 1 ? 10 : 5));
            if (nFo > 0 && mLua.baixas.length > 0) {
                double tt = time * 7.0;
                for (int i = 0; i < nFo; i++) {
                    // The whole part of u picks a new triangle each cycle and lt is the spark's
                    // life from 0 to 1. Each spark restarts 7 times per clock unit, offset by its
                    // own phase.
                    double u = tt + h(i, 57); int ms = (int) Math.floor(u); double lt = u - ms;
                    int t = mLua.baixas[(int)(h(ms * 13 + i, 53) * mLua.baixas.length)];
                    rot(mLua.fc, t * 3, cs, sn, S);
                    double epx = c[0] + S[0] * raioLua * 1.02, epy = c[1] + S[1] * raioLua * 1.02, epz = c[2] + S[2] * raioLua * 1.02;
                    double k = 1.0 - lt, sz = 4.0 + 5.0 * h(i, 59);
                    NsEfeitos.L_BRILHO.sprite(q, epx, epy, epz, sz, OURO[0], OURO[1], OURO[2], 0.9 * k);
                    NsEfeitos.L_FAISCA.sprite(q, epx, epy, epz, sz * 2.2, 1.4, 1.4, 1.3, 0.7 * k);
                    if (grau > 0) for (int sp = 0; sp < 3; sp++)
                        NsEfeitos.L_FAISCA.sprite(q, epx + (h(i * 3 + sp, 61) - 0.5) * 6 * lt, epy - 9 * lt * lt - 2 * lt, epz + (h(i * 3 + sp, 63) - 0.5) * 6 * lt,
                            1.3, 0.9, 1.1, 1.4, 0.8 * k);
                }
            }
        }
        // RASTRO do meteoro: feixe da cabeça de volta rumo à superfície da lua (no máximo 28 blocos) + brilho na ponta.
        for (AmMotor.EventoS es : q.eventos()) {
            if (!"nt_meteoro".equals(es.e().tipo)) continue;
            double dr = es.e().dur > 0 ? es.e().dur : 1.2, tLin = es.idade() / dr;
            if (tLin < 0 || tLin >= 1 || !NsEfeitos.evPos(q, es.e(), "para", G)) continue;
            double sx = G[0] - c[0], sy = G[1] - c[1], sz = G[2] - c[2], sm = Math.sqrt(sx*sx + sy*sy + sz*sz) + 1e-9;
            double pxe = c[0] + sx / sm * raioLua, pye = c[1] + sy / sm * raioLua, pze = c[2] + sz / sm * raioLua;
            double evc = tLin * tLin;                     // mesma posição do meteoro
            double fxm = pxe + (G[0] - pxe) * evc, fym = pye + (G[1] - pye) * evc, fzm = pze + (G[2] - pze) * evc;
            // o feixe cresce com a distância já percorrida (limitado a 28)
            double cauda = Math.min(28.0, Math.sqrt((fxm - pxe) * (fxm - pxe) + (fym - pye) * (fym - pye) + (fzm - pze) * (fzm - pze)));
            double wx2 = pxe - fxm, wy2 = pye - fym, wz2 = pze - fzm, wm2 = Math.sqrt(wx2*wx2 + wy2*wy2 + wz2*wz2) + 1e-9;
            double txA = fxm, tyA = fym, tzA = fzm, txB = fxm + wx2 / wm2 * cauda, tyB = fym + wy2 / wm2 * cauda, tzB = fzm + wz2 / wm2 * cauda;
            NsEfeitos.L_RASTRO.traco(q, txA, tyA, tzA, txB, tyB, tzB, 2.2, 0.4, 0.80, 1.2, 1.5, 0.9);
            NsEfeitos.L_BRILHO.sprite(q, fxm, fym, fzm, 9.0, 0.5, 0.8, 1.3, 0.5);                        // brilho na ponta do meteoro
        }

        //  FAGULHAS no estoura 
        if (estAtivo) {
            double e4 = estObj * 4.0;
            // The central flash dies out over the first 18% of the shattering, and the sparks fade
            // over the last 25%.
            double vAteVcM = 1.0 - ss(0.0, 0.18, estObj), clar = 1.0 - ss(0.75, 1.00, estObj);  // clarão inicial · fade-out no fim
            if (vAteVcM > 0.003) {
                NsEfeitos.L_BRILHO.sprite(q, c[0], c[1], c[2], 3.2 * raioLua, OURO[0], OURO[1], OURO[2], 0.85 * vAteVcM);
                NsEfeitos.L_BRILHO.sprite(q, c[0], c[1], c[2], 1.30 * raioLua, 1.60, 1.55, 1.4, 1.0 * vAteVcM);
                NsEfeitos.L_FAISCA.sprite(q, c[0], c[1], c[2], 5.00 * raioLua, 1.5, 1.3, 1.0, 0.8 * vAteVcM);
            }
            int nF = grau >= 2 ? 320 : grau == 1 ? 180 : 80;   // chuva de FAGULHAS desce lenta
            // Sparks reach full strength once estObj reaches 0.04.
            double ab = clamp(estObj / 0.04, 0.0, 1.0);      // fade-in rápido no início do estouro
            for (int i = 0; i < nF; i++) {
                double ex = h(i, 201), ey = h(i, 203), ez = h(i, 207), eg = h(i, 209);
                double px = c[0] + (ex - 0.5) * 520 + Math.sin(e4 * 2 + i) * 1.5;
                double py = c[1] + (ey - 0.5) * 80 - (6 + 4 * eg) * e4;   // desce lentamente
                double pz = c[2] + (ez - 0.5) * 520;
                // Sparks farther than 420 by NsEfeitos.dist are skipped.
                if (NsEfeitos.dist(q, px, py, pz) > 420) continue;
                double tw = 0.5 + 0.5 * Math.sin(time * 9 + i);
                NsEfeitos.L_FAISCA.sprite(q, px, py, pz, 2.2 + 2.4 * eg,
                    OURO[0] + (RACHA_C[0] - OURO[0]) * eg, OURO[1] + (RACHA_C[1] - OURO[1]) * eg, OURO[2] + (RACHA_C[2] - OURO[2]) * eg, ab * clar * tw);
            }
        }
        NsEfeitos.terminar(q);
    }

    /** Rotação em torno do eixo fixo C pela fórmula de Rodrigues; cs/sn PRECALCULADOS (um seno/cos por frame).
     *  dst = rot(src[i..i+2]). */
    static void rot(double[] src, int i, double cs, double sn, double[] dst) {
        double x = src[i], y = src[i + 1], z = src[i + 2];
        double d = CX * x + CY * y + CZ * z;
        dst[0] = x * cs + (CY * z - CZ * y) * sn + CX * d * (1 - cs);
        dst[1] = y * cs + (CZ * x - CX * z) * sn + CY * d * (1 - cs);
        dst[2] = z * cs + (CX * y - CY * x) * sn + CZ * d * (1 - cs);
    }

    /** FÓRMULA DE RODRIGUES: gira o vetor v em torno do eixo unitário a pelo ângulo ang. */
    static void rodrigues(double vx, double vy, double vz, double ax, double ay, double az, double ang, double[] dst) {
        double c = Math.cos(ang), s = Math.sin(ang);
        double dot = ax*vx + ay*vy + az*vz;
        double cx = ay*vz - az*vy, cy = az*vx - ax*vz, cz = ax*vy - ay*vx;
        dst[0] = vx*c + cx*s + ax*dot*(1-c);
        dst[1] = vy*c + cy*s + ay*dot*(1-c);
        dst[2] = vz*c + cz*s + az*dot*(1-c);
    }

    @Override public void limpar() { }

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() { }
        @SubscribeEvent
        public static void setupNsLua(FMLClientSetupEvent event) { NsMundo.registrar(new NsLua()); }
    }
}
