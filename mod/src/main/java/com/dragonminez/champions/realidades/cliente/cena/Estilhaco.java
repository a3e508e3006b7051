/*
 * Draws a broken-screen transition in five phases (crack lines, shards flying apart, a tunnel of
 * photo shards, a slower nexus scene, and a fading opening) onto a PincelCena. Callers move the
 * phase forward with trinca, quebrar, tunel, nexo, abrir and limpar, each given the current time.
 * Each frame they call desenhar, which draws the current phase and switches to NADA on its own
 * once QUEBRA or ABRE has run its course. The crack network, shards and tunnel pieces are built
 * once per seed from Curva.hash, in units of R (half the screen diagonal) measured from a centre.
 * All drawing methods share the px/py/pu/pv scratch buffers.
 */
package com.dragonminez.champions.realidades.cliente.cena;

/**
 * Efecto de pantalla rota: trinca, quiebre en cacos, túnel de fotos, nexo y apertura.
 */
public final class Estilhaco {

    /**
     * Phase codes held in fase; ativo() is true for every code except NADA.
     */
    public static final int NADA=0, TRINCA=1, QUEBRA=2, TUNEL=3, NEXO=4, ABRE=5;

    // 9 rayos, 3 anillos irregulares, 3 ramas por rayo, 36 cacos, hasta 14 fotos,
    // 72 cacos del túnel, 64 riscos de luz y 7 portales de anillo.
    static final int RAIOS = 9;
    /**
     * Number of points on each ray polyline; ray i of a point list is stored at seguimento*PASSOS
     * + i in rx/ry/rr.
     */
    static final int PASSOS = 16;
    static final int ANEIS = 3;
    /**
     * Points per arc piece joining a ring's crossings on two neighbouring rays.
     */
    static final int ARCO = 5;
    static final int RAMOS = 3;
    /**
     * Nominal ring radii in R units; gerarRede scales each ring crossing by a per-ray factor of up
     * to ±8%.
     */
    static final float[] ANEL_R = {0.17f, 0.39f, 0.68f};
    /**
     * Outer ray radius in R units; being above 1, rays run past distance R from the crack centre.
     */
    static final float R_MAX = 1.32f;
    /**
     * Ray point offsets from the crack centre, with their radius in rr; rr rises with the index,
     * which indiceNoRaio relies on.
     */
    private final float[] rx =new float[RAIOS * PASSOS];
    private final float[] ry =new float[RAIOS * PASSOS];
    private final float[] rr =new float[RAIOS * PASSOS];
    /**
     * Arc points, indexed (ring*RAIOS + ray)*ARCO.
     */
    private final float[] ax =new float[RAIOS * ANEIS * ARCO];
    private final float[] ay =new float[RAIOS * ANEIS * ARCO];
    /**
     * Fractional index along each ray where each ring crosses it, indexed ring*RAIOS + ray.
     */
    private final float[] cruza =new float[ANEIS * RAIOS];
    /**
     * Short side branches with 4 points each, indexed branch*4 + point.
     */
    private final float[] bx =new float[(RAIOS * RAMOS) * 4];
    private final float[] by =new float[(RAIOS * RAMOS) * 4];
    /**
     * Radius of each branch root, so that the branch only grows once the crack front has passed
     * that radius.
     */
    private final float[] bBase =new float[RAIOS * RAMOS];

    /**
     * One shard per ray gap in each of the 4 radial bands (inside ring 0, between rings, outside
     * the last ring), giving 36.
     */
    static final int CELULAS = 4 * RAIOS;
    /**
     * Vertex capacity per shard; ponto stops at it, which keeps n + 1 within the 64-entry scratch
     * buffers when desenharCacos closes the outline.
     */
    static final int VMAX = 46;
    private final float[] cvx =new float[VMAX * CELULAS];
    private final float[] cvy =new float[VMAX * CELULAS];
    /**
     * Vertex count per shard; desenharCacos skips shards with fewer than 3.
     */
    private final int[] cn =new int[CELULAS];
    private final float[] cgx =new float[CELULAS], cgy =new float[CELULAS];
    /**
     * Per-shard motion values set in gerarCacos: outward speed, zoom rate, spin, flip rate, flip
     * axis, fade speed, texture drift and light mix.
     */
    private final float[] cvel =new float[CELULAS];
    private final float[] czoom =new float[CELULAS];
    private final float[] cgiro =new float[CELULAS];
    private final float[] cvira =new float[CELULAS];
    private final float[] ceixo =new float[CELULAS];
    private final float[] cfade =new float[CELULAS];
    private final float[] cdu =new float[CELULAS];
    private final float[] cluz =new float[CELULAS];
    /**
     * Shard draw order, sorted by rising czoom, so the fastest-zooming shards are drawn last and
     * end up on top.
     */
    private final int[] cordem =new int[CELULAS];

    static final int TUNEL_N = 72;
    static final int RISCOS = 64;
    static final int PORTAIS = 7;
    /**
     * Tunnel depth range; every depth wraps into [PERTO, LONGE) so pieces loop endlessly.
     */
    static final float PERTO = 0.35f;
    static final float LONGE = 7.5f;
    private final float[] tAng =new float[TUNEL_N];

    private final float[] tRho =new float[TUNEL_N];
    private final float[] tZ0 =new float[TUNEL_N];
    private final float[] tTam =new float[TUNEL_N];

    private final float[] tGiro =new float[TUNEL_N];
    private final float[] tU =new float[TUNEL_N];
    private final float[] tV =new float[TUNEL_N];
    private final float[] tUV =new float[TUNEL_N];
    /**
     * Depth of each tunnel piece for the current frame, recomputed in cacosTunel.
     */
    private final float[] tZ =new float[TUNEL_N];

    /**
     * Four corners per piece, each an (angle, radius factor) pair.
     */
    private final float[] tForma =new float[TUNEL_N * 8];
    /**
     * Hash value picked per piece; taken modulo fotos it selects the photo texture.
     */
    private final int[] tFoto =new int[TUNEL_N];
    /**
     * Tunnel pieces sorted from far to near each frame.
     */
    private final int[] tOrdem =new int[TUNEL_N];
    private final float[] riscoAng =new float[RISCOS];
    private final float[] riscoFase =new float[RISCOS];
    private final float[] portalZ0 =new float[PORTAIS];

    /**
     * Each phase start time is absolute and is compared with the t passed to desenhar.
     */
    private int fase = NADA;
    private double tTrinca, durTrinca = 0.6;
    private double tQuebra;
    private double tTunel, tNexo;
    private double tAbre, durAbre = 0.30;
    /**
     * tDestino is when the destination frame starts growing (-1 means none); durDestino is how
     * long it takes to grow.
     */
    private double tDestino = -1, durDestino = 0.45;

    /**
     * Crack centre as a fraction of screen width and height; trinca clamps it to 0.12–0.88.
     */
    private float cx = 0.5f, cy = 0.5f;
    private int cor = 0xE07CFF, corClara = 0xF2C2FF;

    private int semente = 1;
    /**
     * Number of photo textures in use, clamped to 0–14.
     */
    private int fotos = 0;
    private boolean temDestino;
    /**
     * Depth units per second that tunnel pieces move toward the viewer.
     */
    private float velTunel = 4.4f;
    /**
     * While set, shards from the last break keep being drawn over the tunnel or nexus until 1.6 s
     * after tQuebra.
     */
    private boolean congelado;

    /**
     * Shared scratch vertex buffers: anel fills 49 entries, a shard at most VMAX + 1, and the rest
     * 7 or fewer.
     */
    private final float[] px =new float[64], py =new float[64];
    private final float[] pu =new float[64], pv =new float[64];

    public int fase(){ return fase; }
    public boolean ativo(){ return fase != NADA; }

    /** Si el efecto tapa toda la pantalla en el instante dado. */
    public boolean cobre(double tAgora){
        // ABRE covers the screen during its first half; for example, with durAbre 0.30 it covers
        // for 0.15 s.
        switch (fase){
            case ABRE: return tAgora - tAbre < durAbre * 0.5;
            case QUEBRA: return tAgora - tQuebra > 0.12;
            case TUNEL: case NEXO: return true;
            default: return false;
        }
    }

    /** Si pide mantener congelada la imagen de fondo. */
    public boolean querCongelado(){
        // Frozen background is needed during the break itself, and afterwards only while leftover
        // shards are still shown.
        return fase == QUEBRA || ((fase == TUNEL || fase == NEXO) && congelado);
    }

    /**
     * Starts a new crack: it regenerates the crack network and the shards from the seed, since
     * gerarCacos reads the rays, arcs and crossings that gerarRede writes.
     */
    public void trinca(double t, float cx, float cy, int semente, double dur, int cor){
        this.cx = clamp(cx, 0.12f, 0.88f);
        this.cy = clamp(cy, 0.12f, 0.88f);
        this.semente = semente;
        this.cor = cor & 0xFFFFFF;
        this.corClara = PincelCena.mistura(cor, 0xFFFFFF, 0.55);
        // Duration floor of 0.15 s.
        this.durTrinca = Math.max(0.15, dur);
        this.tTrinca = t;
        this.fase = TRINCA;
        this.congelado = false;
        gerarRede();
        gerarCacos();
    }

    public void quebrar(double t, int semente){
        // When no crack is showing, builds a centred one that started 0.6 s earlier with a 0.6 s
        // duration, so it is already complete at t and shards exist to fly apart.
        if (fase != TRINCA) trinca(t - 0.6, 0.5f, 0.5f, semente, 0.6, cor);
        this.tQuebra = t;
        this.fase = QUEBRA;
        // Tells tunel and nexo to keep drawing these shards on top of their scene.
        this.congelado = true;
    }

    public void tunel(double t, int cor, int fotos, boolean temDestino, double durDestino){
        // Repeated calls while already in TUNEL only update colour, photos and destination. The
        // first call records the start time and clears congelado unless the shards of a break or
        // nexus are still in play.
        if (fase != TUNEL){
            if (fase != QUEBRA && fase != NEXO) this.congelado = false;
            this.tTunel = t;
            // Coming from NEXO keeps the existing tunnel layout so pieces do not jump.
            if (fase != NEXO) gerarTunel(semente * 31 + 7);
        }
        this.cor = cor & 0xFFFFFF;
        this.corClara = PincelCena.mistura(cor, 0xFFFFFF, 0.55);
        this.fotos = Math.max(0, Math.min(14, fotos));
        this.temDestino = temDestino;
        // A negative delay turns the destination frame off; otherwise it starts durDestino seconds
        // after t.
        this.tDestino = durDestino < 0 ? -1 : t + durDestino;
        this.fase = TUNEL;
    }

    public void nexo(double t, int cor, int fotos){
        // The nexus reuses the tunnel layout when entered from TUNEL, and builds a new layout from
        // a different seed mix otherwise.
        if (fase != NEXO){
            this.tNexo = t;
            if (fase != TUNEL) gerarTunel(semente * 17 + 3);
        }
        this.cor = cor & 0xFFFFFF;
        this.corClara = PincelCena.mistura(cor, 0xFFFFFF, 0.55);
        this.fotos = Math.max(0, Math.min(14, fotos));
        this.fase = NEXO;
    }

    public void abrir(double t, double durAbre){
        // Ignored when idle or already opening, so repeated calls do not restart the fade.
        if (fase == NADA || fase == ABRE) return;
        this.tAbre = t;
        this.durAbre = Math.max(0.05, durAbre);
        this.fase = ABRE;
    }

    public void limpar(){ fase = NADA; congelado = false; tDestino = -1; }

    /** true cuando el cuadro destino ya tapó la pantalla. */
    public boolean destinoCheio(double t){
        // Example: tunel(10, …, 1.0) sets tDestino to 11, so with durDestino 0.45 this is true
        // from t = 11.45 on.
        return tDestino >= 0 && t - tDestino >= durDestino;
    }

    public void desenhar(PincelCena g, double t){
        if (fase == NADA) return;
        float w = g.w(), h = g.h();
        // R is half the screen diagonal; for 1920×1080 it is about 1101.4 px, and all generated
        // geometry is scaled by it.
        float R = (float)(0.5 * Math.sqrt(w * w + h * h));
        float cxp = cx * w, cyp = cy * h;
        // In reduced mode most motion and extra layers are dropped.
        boolean lite = g.reduzido();
        switch (fase){
            case TRINCA: desenharTrinca(g, t, cxp, cyp, R, lite, 1f); break;
            case QUEBRA: {
                double q = t - tQuebra;
                fundoEscuro(g, w, h, Curva.ss(0, 0.18, q));
                desenharCacos(g, q, cxp, cyp, R, w, h, lite);
                // A break that no tunel call follows ends on its own 1.6 s after it started.
                if (q > 1.6) fase = NADA;
                break;
            }
            case TUNEL: {
                desenharTunel(g, t - tTunel, w, h, R, lite, 1f);
                if (congelado){
                    double q = t - tQuebra;
                    // Leftover shards from the break keep flying over the tunnel until 1.6 s after
                    // the break, then congelado clears.
                    if (q < 1.6) desenharCacos(g, q, cxp, cyp, R, w, h, lite);
                    else congelado = false;
                }
                // The destination frame grows on top once its start time has passed.
                if (tDestino >= 0 && t >= tDestino) desenharDestino(g, t - tDestino, w, h, lite);
                break;
            }
            case NEXO: {
                desenharNexo(g, t - tNexo, w, h, R, lite);
                if (congelado){
                    double q = t - tQuebra;
                    if (q < 1.6) desenharCacos(g, q, cxp, cyp, R, w, h, lite);
                    else congelado = false;
                }
                break;
            }
            case ABRE: {
                double p = (t - tAbre) / durAbre;
                // Opening is complete, so the effect turns itself off.
                if (p >= 1){ fase = NADA; return; }
                // Alpha falls from 1 to 0 as p goes from 0 to 1.
                float a = (float)(1 - Curva.SUAVE.em(p));
                // textura 15: cuadro destino
                if (temDestino && g.temTex(15)){
                    g.modo(0);
                    g.triTex(15,0,0,0,0, w,0,1,0, w,h,1,1, PincelCena.argb(a, 0xFFFFFF));
                    g.triTex(15,0,0,0,0, w,h,1,1, 0,h,0,1, PincelCena.argb(a, 0xFFFFFF));
                } else {
                    g.modo(0);
                    g.ret(0,0,w,h, PincelCena.argb(a, 0x05030A));
                }
                // Expanding ring whose radius starts at 0.25 R and grows with Curva.SAI of p,
                // fading as p nears 1.
                if (!lite) anel(g, w*0.5f, h*0.5f, (float)(R * (0.25 + 1.10*Curva.SAI.em(p))),
                        Math.max(g.px()*2, R*0.012f), corClara, (float)(0.55*(1-p)));
                break;
            }
        }
        g.fim();
    }

    private void desenharTrinca(PincelCena g, double t, float cxp, float cyp, float R, boolean lite, float intens){
        // Time as a fraction of durTrinca. Reduced mode grows in one eased step; full mode grows
        // in three jumps at 0, 0.34 and 0.62 of the duration, each followed by a flash.
        double cr = (t - tTrinca) / durTrinca;
        double prog, pulsos;
        if (lite){
            prog = Curva.SAI.em(cr);
            pulsos = 0;
        } else {
        // The jump weights add up to 1, so the three jumps together give the full crack.
        double br = 0.36*salto(cr, 0.00) + 0.34*salto(cr, 0.34) + 0.30*salto(cr, 0.62);
            // Sum of the flash decays; it raises the alpha of lines and of the central glow right
            // after each jump.
            pulsos = brilho(cr, 0.00) + brilho(cr, 0.34) + brilho(cr, 0.62);
            prog = br;
        }
        float espessura = Math.max(g.px()*1.1f, R * 0.0034f);
        float espessuraAnel = espessura * 0.55f;
        float espessuraBase = espessura * 0.42f;

        g.modo(0);
        // A dark halo around the centre that spreads with the crack.
        Traco.halo(g, cxp, cyp, (float)(R*0.55*prog), 0x000000, (float)(0.16*prog)*intens);

        float alphaBase = (float)Math.min(1.0, 0.72 + 0.6*pulsos) * intens;
        for (int rm = 0; rm < RAIOS; rm++){
            int o = rm*PASSOS;
            for (int i = 0; i < PASSOS; i++){ px[i] = cxp + rx[o+i]*R; py[i] = cyp + ry[o+i]*R; }
            // The hash input changes 9 times per second, so each ray's brightness flickers in
            // steps.
            double appear = Curva.ss(0.35, 0.85, Curva.hash(rm, (int)(t*9), semente));
            // Each ray grows up to 25% faster than prog, capped at 1, so rays finish at different
            // moments.
            float extent = (float)Math.min(1.0, prog * (1.0 + 0.25*Curva.hash(rm, 3, semente)) / 1.0);
            Traco.trinca(g, px, py, PASSOS, espessura, cor, corClara, (float)(alphaBase*(0.45+0.55*appear)),
                    0.80f, extent);
        }

        for (int a = 0; a < ANEIS; a++){
            // A ring appears once the crack front (prog * R_MAX) passes its nominal radius,
            // reaching full length 0.09 R later. Example: ring 0 at 0.17 with prog 0.2 gives a
            // front of 0.264, so (0.264-0.17)/0.09 ≈ 1.04 and the ring is full.
            double extent = (prog * R_MAX - ANEL_R[a]) / 0.09;
            double e = Curva.c01(extent);
            if (e <= 0) continue;
            for (int s = 0; s < RAIOS; s++){
                int o = (a*RAIOS + s)*ARCO;
                for (int i = 0; i < ARCO; i++){ px[i] = cxp + ax[o+i]*R; py[i] = cyp + ay[o+i]*R; }
                Traco.trinca(g, px, py, ARCO, espessuraAnel, cor, corClara, (float)(alphaBase*0.80),
                        0.60f, (float)e);
            }
        }

        for (int i = 0; i < RAIOS*RAMOS; i++){
            // Branches grow the same way but over 0.05 R past their root radius.
            double extent = (prog * R_MAX - bBase[i]) / 0.05;
            double e = Curva.c01(extent);
            if (e <= 0) continue;
            for (int k = 0; k < 4; k++){ px[k] = cxp + bx[i*4+k]*R; py[k] = cyp + by[i*4+k]*R; }
            Traco.trinca(g, px, py, 4, espessuraBase, cor, corClara, (float)(alphaBase*0.70),
                    1.0f, (float)e);
        }

        // A bright core glow that swells with the flashes.
        Traco.halo(g, cxp, cyp, R*0.05f*(float)(1 + pulsos), corClara, (float)Math.min(0.9, 0.35 + pulsos)*intens);
    }

    private static double salto(double cr, double tk){
        // Eases over 0.08 of the crack duration starting at tk.
        return Curva.SAI.em((cr - tk) / 0.08);
    }
    private static double brilho(double cr, double tk){
        // Zero before tk, then 1 at tk, decaying by a factor of e every 0.18 of the duration.
        return cr < tk ? 0 : Math.exp(-(cr - tk) / 0.18);
    }

    private void desenharCacos(PincelCena g, double q, float cxp, float cyp, float R, float w, float h, boolean lite){
        // Texture 0 is the frozen screen image; without it, shards are drawn as flat dark fans.
        boolean foto = g.temTex(0);
        for (int k = 0; k < CELULAS; k++){
            int c = cordem[k];
            int n = cn[c];
            if (n < 3) continue;
            // cfade speeds up the fade for each shard: a larger value makes it fade out sooner
            // after the break.
            float a = (float)(1 - Curva.ss(0.32, 1.0, q * cfade[c]));
            // Reduced mode fades every shard together over 0.35 s and keeps it still.
            if (lite) a = (float)(1 - Curva.ss(0.0, 0.35, q));
            if (a <= 0.004f) continue;
            float ux = cgx[c], uy = cgy[c];
            float L = (float)Math.sqrt(ux*ux + uy*uy);
            // A shard centred on the crack centre has no outward direction, so it uses a fixed
            // angle of c*2.4 radians.
            if (L < 1e-4f){ ux = (float)Math.cos(c*2.4); uy = (float)Math.sin(c*2.4); } else { ux /= L; uy /= L; }

            float travel, z, spin, vira;
            if (lite){ travel = 0; z = 1; spin = 0; vira = 1; }
            else {
                // Distance travelled is the integral of a speed decaying as e^(-1.6q), levelling
                // off at cvel/1.6; cvel 0.8 tends to 0.5 R.
                travel = (float)(cvel[c] * (1 - Math.exp(-1.6 * q)) / 1.6);
                // Zoom grows as q^1.7 from 1.
                z = (float)(1 + czoom[c] * Math.pow(q, 1.7));
                spin = (float)(cgiro[c] * q);
                // Cosine flip: the shard is seen edge-on when cvira*q reaches π/2 and mirrored
                // beyond that.
                vira = (float)Math.cos(cvira[c] * q);
            }
            float cr = (float)Math.cos(spin), sr = (float)Math.sin(spin);
            float cb = (float)Math.cos(ceixo[c]), sb = (float)Math.sin(ceixo[c]);
            float vox = (cgx[c] + ux*travel)*R + cxp, voy = (cgy[c] + uy*travel)*R + cyp;

            int origem = c * VMAX;
            for (int i = 0; i < n; i++){
                // Each vertex is turned into the shard's flip-axis frame, squashed across that
                // axis by vira, turned back, and then spun by spin around the moved centroid.
                float lx = cvx[origem+i] - cgx[c], ly = cvy[origem+i] - cgy[c];
                float rxp = lx*cb + ly*sb, ryp = -lx*sb + ly*cb;
                float fx = rxp*vira;
                float ox = fx*cb - ryp*sb;
                float oy = fx*sb + ryp*cb;
                float ox2 = ox*cr - oy*sr;
                float oy2 = ox*sr + oy*cr;
                px[i] = vox + ox2*z*R;
                py[i] = voy + oy2*z*R;
                // UVs sample the shard's original screen position plus a small drift along its
                // direction, so the image stays attached to where the glass was.
                pu[i] = ((cxp + cvx[origem+i]*R) / w) + ux*cdu[c];
                pv[i] = ((cyp + cvy[origem+i]*R) / h) + uy*cdu[c];
            }
            float sx = 0, sy = 0, smx = 0, smy = 0;
            for (int i = 0; i < n; i++){ sx += px[i]; sy += py[i]; smx += pu[i]; smy += pv[i]; }
            sx /= n; sy /= n; smx /= n; smy /= n;
            // The edge glow peaks at 0.55 when the shard is edge-on (vira 0) and drops fast as it
            // turns flat.
            float edge = lite ? 0 : (float)Math.pow(1 - Math.abs(vira), 6) * 0.55f;
            int corFace = PincelCena.mistura(0xFFFFFF, corClara, 0.08 + cluz[c]*0.12);
            int car = PincelCena.argb(a, corFace);

            g.modo(0);
            for (int i = 0; i < n; i++){
                // Fan triangles from the vertex mean; j wraps back to vertex 0 to close the
                // polygon.
                int j = (i + 1) % n;
                if (foto){
                    g.triTex(0, sx, sy, smx, smy, px[i], py[i], pu[i], pv[i], px[j], py[j], pu[j], pv[j], car);
                } else {
                    g.tri(sx, sy, PincelCena.argb(a*0.92, 0x1A1028),
                          px[i], py[i], PincelCena.argb(a*0.92, 0x120A1E), px[j], py[j], PincelCena.argb(a*0.92, 0x120A1E));
                }
            }

            g.modo(1);
            if (edge > 0.01f){
                for (int i = 0; i < n; i++){
                    int j = (i + 1) % n;
                    g.tri(sx, sy, PincelCena.argb(a*edge, corClara),
                          px[i], py[i], PincelCena.argb(a*edge*0.3, corClara),
                          px[j], py[j], PincelCena.argb(a*edge*0.3, corClara));
                }
            }
            // Outline alpha starts at 1.1×a and falls toward 0.25×a with a 0.35 s time constant.
            float linha = (float)(a * (0.85*Math.exp(-q / 0.35) + 0.25));
            // Repeats the first vertex so the outline closes.
            px[n] = px[0]; py[n] = py[0];
            Traco.linha(g, px, py, n + 1, Math.max(g.px(), R*0.0028f) * z, corClara, linha, 0, 1);
        }
    }

    private void fundoEscuro(PincelCena g, float w, float h, double alpha){
        // Skips drawing when the overlay would be invisible.
        if (alpha <= 0.003) return;
        g.modo(0);
        g.ret(0,0,w,h, PincelCena.argb(alpha, 0x05030A));
    }

    private void fundoTunel(PincelCena g, float w, float h, float R, float amb){
        g.modo(0);
        // An opaque base layer, then three additive glows scaled by amb.
        g.ret(0,0,w,h, 0xFF05030A);
        float cxp = w*0.5f, cyp = h*0.5f;
        g.modo(1);
        Traco.halo(g, cxp, cyp, R*0.95f, cor, 0.16f*amb);
        Traco.halo(g, cxp, cyp, R*0.42f, cor, 0.26f*amb);
        Traco.halo(g, cxp, cyp, R*0.12f, corClara, 0.50f*amb);
    }

    private void desenharTunel(PincelCena g, double t, float w, float h, float R, boolean lite, float intens){
        float cxp = w*0.5f, cyp = h*0.5f;
        // The ambient level ramps up over the first 0.25 s and scales every tunnel layer.
        float amb = (float)Curva.ss(0, 0.25, t);
        fundoTunel(g, w, h, R, amb);
        // Reduced mode slows the tunnel to 0.9 depth units per second.
        float vel = lite ? 0.9f : velTunel;

        if (!lite){
            g.modo(1);
            for (int i = 0; i < RISCOS; i++){
                // Each streak cycles every 1/1.5 s. At fase 0.5 it runs from 0.2875 R to 0.4875 R
                // with alpha 0.38×amb; alpha is zero at both ends of the cycle.
                double fase = (riscoFase[i] + t*1.5) % 1.0;
                float r0 = (float)(R * (0.05 + 0.95*fase*fase));
                float r1 = (float)(r0 + R*(0.05+0.30*fase));
                float cr = (float)Math.cos(riscoAng[i]), sr = (float)Math.sin(riscoAng[i]);
                px[0] = cxp + cr*r0; py[0] = cyp + sr*r0;
                px[1] = cxp + cr*r1; py[1] = cyp + sr*r1;
                float fa = (float)(0.38*Math.sin(Math.PI*fase)) * amb * intens;
                Traco.linha(g, px, py, 2, Math.max(g.px(), R*(0.0018f+0.0030f*(float)fase)),
                        corClara, fa, 0.6f, 1);
            }
            float ZSPAN = LONGE - PERTO;
            float fr = R * 0.62f;
            for (int i = 0; i < PORTAIS; i++){
                // Wraps depth into [PERTO, LONGE). Example: z0 - motion = -0.1 gives -0.45 after
                // subtracting PERTO, floor(-0.45/7.15) = -1, so -0.45 + 7.15 + 0.35 = 7.05.
                double z = portalZ0[i] - vel*0.85*t - PERTO;
                z = z - Math.floor(z / ZSPAN) * ZSPAN + PERTO;
                // Alpha uses one Curva.ss on the far edges and one on the near edges, so portals
                // fade near both ends of the range.
                float near = (float)(Curva.ss(LONGE, 5.5, z) * Curva.ss(PERTO, PERTO + 0.9, z));
                float fa = near * 0.30f * amb * intens;
                if (fa <= 0.004f) continue;
                // Perspective: screen radius is inversely proportional to depth.
                float rr0 = (float)(fr * 1.7 / z);
                anel(g, cxp, cyp, rr0, Math.max(g.px()*1.5f, rr0*0.012f),
                        (i % 2 == 0) ? corClara : cor, fa);
            }
        }

        // The tunnel shards are drawn last, over the streaks and portals.
        cacosTunel(g, t, vel, cxp, cyp, R, amb * intens, 1.0f);
    }

    private void desenharNexo(PincelCena g, double t, float w, float h, float R, boolean lite){
        float cxp = w*0.5f, cyp = h*0.5f;
        // Slower 0.35 s ambient ramp than the tunnel.
        float amb = (float)Curva.ss(0, 0.35, t);
        g.modo(0);
        g.retV(0,0,w,h, 0xFF07040F, 0xFF120A22);

        g.modo(1);
        // Reduced mode freezes the drifting glows and the ring rotation.
        double tEf = lite ? 0 : t;
        for (int i = 0; i < 5; i++){
            double ang = tEf * 0.22 * (i % 2 == 0 ? 1 : -1) + i*1.7;
            float ex = (float)(cxp + R*0.55*Math.cos(ang));
            float ey = (float)(cyp + R*0.32*Math.sin(i*2.3 + tEf*0.17));
            int cc = (i % 2 == 0) ? cor : 0x8E44FF;
            Traco.halo(g, ex, ey, R*(0.45f+0.08f*i), cc, 0.08f*amb);
        }

        float side = R * 0.46f;
        float qpulso = lite ? 1.0f : (float)(0.8 + 0.2*Math.sin(t*1.9));
        // Two dashed rings turning in opposite directions, pulsing gently together.
        arcos(g, cxp, cyp, side, Math.max(g.px()*1.5f, R*0.006f), corClara, 0.20f*amb*qpulso, 12, lite ? 0 : t*0.16);
        arcos(g, cxp, cyp, side*0.78f, Math.max(g.px(), R*0.0035f), cor, 0.14f*amb*qpulso, 8, lite ? 0 : -t*0.23);

        // Tunnel shards drift at 0.8 depth units per second, dimmer than in the tunnel.
        cacosTunel(g, t, lite ? 0 : 0.8f, cxp, cyp, R, 0.65f * amb, 0.7f);
    }

    private void cacosTunel(PincelCena g, double t, float vel, float cxp, float cyp, float R, float amb, float bright){
        float fr = R * 0.62f;
        float ZSPAN = LONGE - PERTO;
        for (int i = 0; i < TUNEL_N; i++){
            // Same depth wrap as the portals, using each piece's own start depth.
            double z = tZ0[i] - vel*t - PERTO;
            z = z - Math.floor(z / ZSPAN) * ZSPAN + PERTO;
            tZ[i] = (float)z; tOrdem[i] = i;
        }
        // Insertion sort by falling depth so far pieces are drawn first and near ones cover them.
        for (int i = 1; i < TUNEL_N; i++){
            int id = tOrdem[i]; int j = i - 1;
            while (j >= 0 && tZ[tOrdem[j]] < tZ[id]){ tOrdem[j+1] = tOrdem[j]; j--; }
            tOrdem[j+1] = id;
        }
        for (int k = 0; k < TUNEL_N; k++){
            int i = tOrdem[k];
            float z = tZ[i];
            // Visible between LONGE and PERTO, faded by Curva.ss at the far end (edge 6.6) and the
            // near end (edge PERTO + 0.3).
            float near = (float)(Curva.ss(LONGE, 6.6, z) * Curva.ss(PERTO, PERTO + 0.3, z));
            float fa = near * amb;
            if (fa <= 0.004f) continue;
            // Perspective scale: fr / z, where fr is 0.62 R.
            float s = fr / z;
            float ox = cxp + (float)Math.cos(tAng[i]) * tRho[i] * s;
            float oy = cyp + (float)Math.sin(tAng[i]) * tRho[i] * s;
            float r = tTam[i] * s;
            // Pieces turn slowly at their own rate tGiro.
            float ang = tAng[i] + tGiro[i] * (float)t;
            float cos = (float)Math.cos(ang), sin = (float)Math.sin(ang);
            for (int v = 0; v < 4; v++){
                float a = tForma[i*8 + v*2];
                float rr1 = tForma[i*8 + v*2 + 1] * r;
                float vx = (float)Math.cos(a) * rr1, vy = (float)Math.sin(a) * rr1;
                px[v] = ox + vx*cos - vy*sin;
                py[v] = oy + vx*sin + vy*cos;
                // UVs map the corner angle onto a sub-rectangle of the photo that is tUV wide and
                // 0.5625×tUV tall, matching the limits used for tU and tV in gerarTunel.
                pu[v] = tU[i] + tUV[i]*(0.5f + 0.5f*(float)Math.cos(a));
                pv[v] = tV[i] + tUV[i]*0.5625f*(0.5f + 0.5f*(float)Math.sin(a));
            }
            // prox is 1 at PERTO and 0 at LONGE; nearer pieces are brighter and less tinted by
            // cor.
            float prox = (float)Math.pow(1 - (z - PERTO) / ZSPAN, 0.7);
            float lux = (0.55f + 0.45f*prox) * bright;
            int cd = PincelCena.mistura(PincelCena.mistura(0x000000, 0xFFFFFF, lux), cor, 0.18*(1-prox));
            // texturas de foto desde la 1
            int fi = (fotos > 0) ? 1 + (tFoto[i] % fotos) : -1;
            g.modo(0);
            if (fi > 0 && g.temTex(fi)){
                int car = PincelCena.argb(fa, cd);
                g.triTex(fi, px[0],py[0],pu[0],pv[0], px[1],py[1],pu[1],pv[1], px[2],py[2],pu[2],pv[2], car);
                g.triTex(fi, px[0],py[0],pu[0],pv[0], px[2],py[2],pu[2],pv[2], px[3],py[3],pu[3],pv[3], car);
            } else {
                int cf = PincelCena.argb(fa*0.85, PincelCena.mistura(0x140C22, cor, 0.25*prox));
                g.quad(px[0],py[0],cf, px[1],py[1],cf, px[2],py[2],cf, px[3],py[3],cf);
            }
            g.modo(1);
            px[4] = px[0]; py[4] = py[0];
            // Outline, brighter on near pieces.
            Traco.linha(g, px, py, 5, Math.max(g.px(), r*0.040f), corClara, fa*(0.5f+0.45f*prox)*bright, 0, 1);
        }
    }

    private void desenharDestino(PincelCena g, double q, float w, float h, boolean lite){
        // r goes from 0 to 1 over durDestino.
        double r = Curva.c01(q / durDestino);
        double cres = lite ? Curva.SUAVE.em(r) : Curva.ENTRA.em(r);
        float cxp = w*0.5f, cyp = h*0.5f;
        // Half-size of the frame starts at 0.05 × max(w, h) and grows with the eased r by up to
        // 1.55 × max(w, h) more.
        float t = (float)((0.05 + 1.55*cres) * Math.max(w, h));
        float asp = 0.8f;
        for (int i = 0; i < 4; i++){
            // Corners sit near 45° + i·90° with a small skew; odd corners are 8% closer, and all
            // are squashed vertically by asp.
            double a = Math.PI/4 + i*Math.PI/2 + (i % 2 == 0 ? 0.08 : -0.05);
            float rr1 = t * (i % 2 == 0 ? 1f : 0.92f);
            px[i] = cxp + (float)Math.cos(a) * rr1;
            py[i] = cyp + (float)Math.sin(a) * rr1 * asp;
        }
        g.modo(0);
        if (temDestino && g.temTex(15)){
            // UVs follow screen position, so the destination image appears fixed to the screen and
            // is uncovered as the frame grows.
            for (int i = 0; i < 4; i++){ pu[i] = 0.5f + (px[i] - cxp)/w; pv[i] = 0.5f + (py[i] - cyp)/h; }
            // The tint toward corClara fades as the frame finishes growing.
            int car = PincelCena.argb(1, PincelCena.mistura(0xFFFFFF, corClara, 0.15*(1 - r)));
            g.triTex(15, px[0],py[0],pu[0],pv[0], px[1],py[1],pu[1],pv[1], px[2],py[2],pu[2],pv[2], car);
            g.triTex(15, px[0],py[0],pu[0],pv[0], px[2],py[2],pu[2],pv[2], px[3],py[3],pu[3],pv[3], car);
        } else {
            int cf = PincelCena.argb(1, PincelCena.mistura(0x0B0716, cor, 0.30));
            g.quad(px[0],py[0],cf, px[1],py[1],cf, px[2],py[2],cf, px[3],py[3],cf);
        }
        g.modo(1);
        px[4] = px[0]; py[4] = py[0];
        Traco.linha(g, px, py, 5, Math.max(g.px()*2, t*0.020f), corClara, (float)(0.9*(1 - r*0.6)), 0, 1);
    }

    private void arcos(PincelCena g, float cx, float cy, float side, float esp, int cor, float a, int n, double rot){
        g.modo(1);
        for (int i = 0; i < n; i++){
            // n arcs, each filling its 1/n share of the circle less 9% of the share at both ends
            // to leave gaps, starting at angle rot.
            double ang0 = rot + i*(Math.PI*2/n) + (Math.PI*2/n)*0.09;
            double ang1 = rot + (i+1)*(Math.PI*2/n) - (Math.PI*2/n)*0.09;
            for (int v = 0; v < 7; v++){
                double ang = ang0 + (ang1 - ang0)*v/6.0;
                px[v] = cx + (float)Math.cos(ang)*side;
                py[v] = cy + (float)Math.sin(ang)*side;
            }
            // A wide faint pass under a thin bright pass gives a glow.
            Traco.linha(g, px, py, 7, esp*4, cor, a*0.3f, 0, 1);
            Traco.linha(g, px, py, 7, esp, cor, a, 0, 1);
        }
    }

    private void anel(PincelCena g, float cx, float cy, float raio, float esp, int cor, float a){
        // 49 points, the last repeating the first, so the circle closes.
        for (int v = 0; v <= 48; v++){
            double ang = (Math.PI*2) * v / 48.0;
            px[v] = cx + (float)Math.cos(ang)*raio;
            py[v] = cy + (float)Math.sin(ang)*raio;
        }
        g.modo(1);
        Traco.linha(g, px, py, 49, esp*4, cor, a*0.3f, 0, 1);
        Traco.linha(g, px, py, 49, esp, cor, a, 0, 1);
    }

    /**
     * Deterministic value tied to the current seed; the canal keeps different uses apart.
     */
    private double rnd(int i, int canal){ return Curva.hash(i, canal, semente); }

    private int ponto(int o, int n, float x, float y){
        // Appends a vertex unless the shard is full or the point repeats the previous one, and
        // returns the new count.
        if (n >= VMAX) return n;
        if (n > 0 && Math.abs(cvx[o+n-1]-x) < 1e-5f && Math.abs(cvy[o+n-1]-y) < 1e-5f) return n;
        cvx[o+n] = x; cvy[o+n] = y; return n+1;
    }

    private double indiceNoRaio(int seguimento, double r01){
        int base = seguimento*PASSOS;
        // Finds the first point at or past radius r01 and interpolates. Example: r01 0.17 falls
        // between rr 0.148 (i = 2) and 0.224 (i = 3), giving about 2.29. Radii beyond the last
        // point return PASSOS - 1.
        for (int i = 1; i < PASSOS; i++){
            if (rr[base+i] >= r01){
                double a = rr[base+i-1], b = rr[base+i];
                return (i-1) + (r01 - a) / Math.max(1e-6, b - a);
            }
        }
        return PASSOS - 1;
    }

    private float noRaioX(int seguimento, float idx){
        // Capping the segment at PASSOS - 2 lets idx = PASSOS - 1 return the last point (fraction
        // 1).
        int i = Math.min(PASSOS-2, (int)idx);
        return rx[seguimento*PASSOS+i] + (rx[seguimento*PASSOS+i+1] - rx[seguimento*PASSOS+i]) * (idx - i);
    }
    private float noRaioY(int seguimento, float idx){
        int i = Math.min(PASSOS-2, (int)idx);
        return ry[seguimento*PASSOS+i] + (ry[seguimento*PASSOS+i+1] - ry[seguimento*PASSOS+i]) * (idx - i);
    }

    // 9 rayos de un punto céntrico, 3 anillos concéntricos irregulares y algunas grietas cortas. Los cruces entre rayos y anillos forman los cacos.
    private void gerarRede(){
        // A random base angle turns the whole pattern differently per seed.
        double anguloCentral = rnd(1, 1) * Math.PI * 2;
        for (int seguimento = 0; seguimento < RAIOS; seguimento++){
            // Rays are evenly spaced, each shifted by up to ±0.1375 of its angular slot.
            double beta = anguloCentral + ((seguimento + 0.5 + (rnd(seguimento, 2) - 0.5)*0.55)
                    * Math.PI * 2 / RAIOS);
            double sw = 0;
            for (int i = 0; i < PASSOS; i++){
                double t = i / (double)(PASSOS - 1);
                // Radius runs from 0.02 to R_MAX with exponent 1.15, so points are slightly denser
                // near the centre.
                double r = 0.02 + (R_MAX-0.02)*Math.pow(t, 1.15);
                // sw is a random walk, so a ray wanders more the farther out it goes; the next
                // line adds jitter that does not accumulate.
                sw += (rnd(seguimento*31 + i, 3) - 0.5) * 0.075;
                double ang = beta + sw + (rnd(seguimento*17 + i, 4) - 0.5) * 0.030;
                int id = seguimento*PASSOS + i;
                rx[id] = (float)(Math.cos(ang)*r);
                ry[id] = (float)(Math.sin(ang)*r);
                rr[id] = (float)r;
            }
        }
        for (int a = 0; a < ANEIS; a++)
            for (int seguimento = 0; seguimento < RAIOS; seguimento++){
                // Each crossing uses the ring radius scaled by a random factor within ±8%.
                double radius = ANEL_R[a] * (1 + (rnd(a*13 + seguimento, 5) - 0.5)*0.16);
                cruza[a*RAIOS + seguimento] = (float)indiceNoRaio(seguimento, radius);
            }

        for (int a = 0; a < ANEIS; a++)
            for (int seguimento = 0; seguimento < RAIOS; seguimento++){
                int vizinho = (seguimento + 1) % RAIOS;
                float ti0 = cruza[a*RAIOS + seguimento], ti1 = cruza[a*RAIOS + vizinho];
                float ax0 = noRaioX(seguimento, ti0), ay0 = noRaioY(seguimento, ti0);
                float ax1 = noRaioX(vizinho, ti1), ay1 = noRaioY(vizinho, ti1);
                // Bow in the range -0.063 to 0.117, so arcs bulge outward more often than inward.
                double torc = (rnd(a*7 + seguimento, 6) - 0.35) * 0.18;
                int o = (a*RAIOS + seguimento)*ARCO;
                for (int i = 0; i < ARCO; i++){
                    double t = i / (double)(ARCO - 1);
                    double mx = ax0 + (ax1-ax0)*t, my = ay0 + (ay1-ay0)*t;
                    double len = Math.sqrt(mx*mx + my*my);
                    // The sine profile is zero at both ends, so arcs still meet the rays exactly
                    // at the crossings.
                    double bulto = Math.sin(Math.PI*t) * torc * ANEL_R[a];
                    // Only interior arc points get the extra jitter, for the same reason.
                    if (i > 0 && i < ARCO-1) bulto += (rnd(a*101 + seguimento*7 + i, 7) - 0.5) * 0.012;
                    // Moves the point along its radial direction; a point at the centre is not
                    // moved.
                    ax[o+i] = (float)(mx + (len > 1e-4 ? mx/len : 0) * bulto);
                    ay[o+i] = (float)(my + (len > 1e-4 ? my/len : 0) * bulto);
                }
            }

        for (int seguimento = 0; seguimento < RAIOS; seguimento++)
            for (int j = 0; j < RAMOS; j++){
                int b = seguimento*RAMOS + j;
                // Each branch starts at a ray point between 18% and 88% of the way along the ray.
                int pz = seguimento*PASSOS + (int)((0.18 + 0.70 * rnd(b, 8)) * (PASSOS - 1));
                // Branches leave 0.45–0.95 rad to one side of the ray's direction at their root,
                // with length 0.05–0.17 R.
                double ang = Math.atan2(ry[pz], rx[pz]) + (rnd(b, 9) < 0.5 ? -1 : 1)
                        * (0.45 + 0.5 * rnd(b, 10));
                double len = 0.05 + 0.12*rnd(b, 11);
                bBase[b] = rr[pz];
                for (int i = 0; i < 4; i++){
                    double t = i / 3.0;
                    double a = ang + (rnd(b*5 + i, 12) - 0.5) * 0.25;
                    bx[b*4+i] = (float)(rx[pz] + Math.cos(a) * len * t);
                    by[b*4+i] = (float)(ry[pz] + Math.sin(a) * len * t);
                }
            }
    }

    // Cada celda entre dos rayos y dos anillos se vuelve un caco con su propio movimiento.
    private void gerarCacos(){
        // Band 0 runs from the ray starts to ring 0, and band ANEIS runs from the last ring to the
        // ray ends.
        for (int a = 0; a <= ANEIS; a++)
            for (int seguimento = 0; seguimento < RAIOS; seguimento++){
                int c = a*RAIOS + seguimento;
                int o = c*VMAX;
                int n = 0;
                int vizinho = (seguimento + 1) % RAIOS;
                // Bounds as fractional ray indices: the inner band starts at index 0 and the outer
                // band ends at PASSOS - 1.
                float ti0 = a == 0 ? 0 : cruza[(a-1)*RAIOS + seguimento];
                float ti1 = a == ANEIS ? PASSOS - 1 : cruza[a*RAIOS + seguimento];
                float tj0 = a == 0 ? 0 : cruza[(a-1)*RAIOS + vizinho];
                float tj1 = a == ANEIS ? PASSOS - 1 : cruza[a*RAIOS + vizinho];

                // The outline goes out along ray s, across the outer arc, back down the
                // neighbouring ray, then along the inner arc in reverse.
                n = ponto(o, n, noRaioX(seguimento, ti0), noRaioY(seguimento, ti0));
                // Only whole ray points strictly between the two crossings are added, since the
                // crossings themselves are added as interpolated points.
                for (int i = (int)Math.ceil(ti0); i < ti1 && n < 37; i++)
                    if (i > ti0) n = ponto(o, n, rx[seguimento*PASSOS+i], ry[seguimento*PASSOS+i]);
                n = ponto(o, n, noRaioX(seguimento, ti1), noRaioY(seguimento, ti1));
                // The outermost band has no outer arc; its edge is the straight line between the
                // two ray ends.
                if (a < ANEIS){
                    int ax0 = (a*RAIOS + seguimento) * ARCO;
                    for (int i = 1; i < ARCO-1; i++) n = ponto(o, n, ax[ax0+i], ay[ax0+i]);
                }
                n = ponto(o, n, noRaioX(vizinho, tj1), noRaioY(vizinho, tj1));

                for (int i = (int)Math.floor(tj1); i > tj0 && n < 39; i--)
                    if (i < tj1) n = ponto(o, n, rx[vizinho*PASSOS+i], ry[vizinho*PASSOS+i]);
                // The innermost band has no inner arc and closes between the two ray starts.
                if (a > 0){
                    n = ponto(o, n, noRaioX(vizinho, tj0), noRaioY(vizinho, tj0));
                    int ax0 = ((a-1)*RAIOS + seguimento) * ARCO;
                    for (int i = ARCO-2; i >= 1; i--) n = ponto(o, n, ax[ax0+i], ay[ax0+i]);
                }
                cn[c] = n;
                float cx = 0, cy = 0;
                for (int i = 0; i < n; i++){ cx += cvx[o+i]; cy += cvy[o+i]; }
                // Mean of the vertices, used as the fan centre and as the outward direction.
                cgx[c] = n > 0 ? cx/n : 0; cgy[c] = n > 0 ? cy/n : 0;

                // cl is 1 at the crack centre and falls to 0 at 0.90 R; central shards zoom more
                // and outer ones move faster.
                double cl = 1 - Math.min(1, Math.sqrt(cgx[c]*cgx[c] + cgy[c]*cgy[c]) / 0.90);
                cvel[c] = (float)(0.18 + 0.45*rnd(c, 20) + 0.25*(1 - cl));
                czoom[c] = (float)(0.40 + 2.20*cl*(0.6 + 0.4*rnd(c, 21)));
                // Spin in the range ±2.1 rad/s.
                cgiro[c] = (float)((rnd(c, 22) - 0.5) * 4.2);
                cvira[c] = (float)(1.2 + 2.6*rnd(c, 23));
                ceixo[c] = (float)(rnd(c, 24) * Math.PI);
                cfade[c] = (float)(0.9 + 0.8*rnd(c, 25));
                cdu[c] = (float)((rnd(c, 26) - 0.5) * 0.022);
                cluz[c] = (float)rnd(c, 27);
                cordem[c] = c;
            }

        // Insertion sort of cordem by rising czoom.
        for (int i = 1; i < CELULAS; i++){
            int id = cordem[i]; int j = i - 1;
            while (j >= 0 && czoom[cordem[j]] > czoom[id]){ cordem[j+1] = cordem[j]; j--; }
            cordem[j+1] = id;
        }
    }

    private void gerarTunel(int s){
        for (int i = 0; i < TUNEL_N; i++){
            // Angles evenly spread around the circle, each pushed forward by up to 0.8 of its
            // slot.
            tAng[i] = (float)((i + Curva.hash(i, 1, s) * 0.8) * Math.PI * 2 / TUNEL_N);
            tRho[i] = (float)(0.28 + 1.3*Curva.hash(i, 2, s));
            // Start depths spread uniformly over the tunnel range.
            tZ0[i] = (float)(PERTO + (LONGE - PERTO)*Curva.hash(i, 3, s));
            tTam[i] = (float)(0.26 + 0.34*Curva.hash(i, 4, s));
            tGiro[i] = (float)((Curva.hash(i, 5, s) - 0.5) * 0.9);
            tUV[i] = (float)(0.34 + 0.16*Curva.hash(i, 6, s));
            // tU and tV keep the sampled rectangle inside the texture, for example tU + tUV ≤ 1.
            tU[i] = (float)((1 - tUV[i]) * Curva.hash(i, 7, s));
            tV[i] = (float)((1 - tUV[i]*0.5625f) * Curva.hash(i, 8, s));
            tFoto[i] = (int)(Curva.hash(i, 9, s) * 997);
            for (int a = 0; a < 4; a++){
                double step = Math.PI/4 + a * Math.PI/2;
                // Corners near 45° + a·90°, each shifted by up to ±0.375 rad, at radius factors
                // 0.78–1.2.
                tForma[i*8 + a*2] = (float)(step + (Curva.hash(i*4 + a, 10, s) - 0.5)*0.75);
                tForma[i*8 + a*2 + 1] = (float)(0.78 + 0.42*Curva.hash(i*4 + a, 11, s));
            }
        }

        for (int i = 0; i < RISCOS; i++){
            riscoAng[i] = (float)(Curva.hash(i, 12, s) * Math.PI * 2);
            riscoFase[i] = (float)Curva.hash(i, 13, s);
        }
        // Portals are evenly spaced in depth rather than random, so they pass at steady intervals.
        for (int i = 0; i < PORTAIS; i++)
            portalZ0[i] = PERTO + (LONGE - PERTO) * (i + 0.5f) / PORTAIS;
    }

    /**
     * Returns v limited to the range [a, b].
     */
    private static float clamp(float v, float a, float b){ return v < a ? a : v > b ? b : v; }
}
