/*
 * Holds one sky setup as plain mutable fields: five gradient colors, a sun with halo, a color
 * band, an anti color and weight, moons, stars, clouds, a planet, fog and a light tint. Colors are
 * float arrays, of which mix reads three components. copia makes an independent deep copy, and mix
 * builds a new profile between two others, using lerp for scalars, mistura for colors and angulo
 * for azimuths.
 */
package com.dragonminez.champions.ceusala.comum;

public final class CeuSalaPerfil {
    public static final int MAX_LUAS = 3; public static final int MAX_ESTRELAS = 4000;

    /**
     * One moon. mix fades k to 0 for a moon that only one side has, and copia clones cor so that
     * the copy shares no array with the original.
     */
    public static final class Lua {
        public float k = 1f, azimute = 200f, elevacao = 35f, tamanho = 2.2f, halo = 0.45f;
        public float[] cor = CeuSalaCor.hex(0xE8EEFC);
        public Lua copia() { Lua l = new Lua(); l.k = k; l.azimute = azimute; l.elevacao = elevacao;
            l.tamanho = tamanho; l.halo = halo; l.cor = cor.clone(); return l; }
    }
    public String id = "";
    public float[] zenite = CeuSalaCor.hex(0x3A6AD8);
    public float[] alto = CeuSalaCor.hex(0x5B8AE6);
    public float[] meio = CeuSalaCor.hex(0x8FB2F0);
    public float[] horizonte = CeuSalaCor.hex(0xC6DAF6);
    public float[] baixo = CeuSalaCor.hex(0x56688A);
    /**
     * solK starts at 0. When mix chooses where the sun sits, it treats a weight at or below 0.001
     * as no sun.
     */
    public float solK = 0f, solAzimute = 90f, solElevacao = 30f, solTamanho = 2.4f;
    public float[] solCor = CeuSalaCor.hex(0xFFF4DC);
    public float[] solHaloCor = CeuSalaCor.hex(0xFFD9A0);
    public float solHalo = 0.5f, solHaloLargura = 6f;
    public float[] bandaCor = CeuSalaCor.hex(0xFFA060);
    public float banda = 0f, bandaAltura = 6f, bandaFoco = 2f;
    public float[] antiCor = CeuSalaCor.hex(0xC08AA8);
    public float anti = 0f;
    /**
     * Starts empty. Every element must be non-null, because copia and mix dereference each one.
     */
    public Lua[] luas = new Lua[0];
    public float estrelas = 0f, estrelasBrilho = 1f, estrelasPisca = 0.5f, viaLactea = 0f;
    public float nuvensDoJogo = 0f, nuvens = 0f, nuvensAltura = 9f, nuvensVelocidade = 0.25f;
    public float[] nuvemCor = CeuSalaCor.hex(0xFFFFFF);
    public float[] nuvemSombra = CeuSalaCor.hex(0x8A96B0);
    public float planetaK = 0f, limbo = 14f, terraQuanto = 0.35f;
    public float[] oceano = CeuSalaCor.hex(0x0D3A78);
    public float[] terra = CeuSalaCor.hex(0x3D6B3A);
    public float[] nuvemPlaneta = CeuSalaCor.hex(0xF2F5FA);
    public float[] atmosfera = CeuSalaCor.hex(0x6FB4FF);
    public float[] ladoNoite = CeuSalaCor.hex(0x02040A);
    public float[] nevoaCor = CeuSalaCor.hex(0xC6DAF6);
    public float nevoaMistura = 0f, nevoaPerto = 1f, nevoaLonge = 1f;
    public float luzCeu = 1f;
    public float[] luzCor = CeuSalaCor.hex(0xFFFFFF);

    /**
     * Deep copy: all color arrays and each moon are cloned, so edits to the copy never reach this
     * profile.
     */
    public CeuSalaPerfil copia() {
        CeuSalaPerfil p = new CeuSalaPerfil(); p.id = id;
        p.zenite = zenite.clone(); p.alto = alto.clone(); p.meio = meio.clone(); p.horizonte = horizonte.clone(); p.baixo = baixo.clone();
        p.solK = solK; p.solAzimute = solAzimute; p.solElevacao = solElevacao; p.solTamanho = solTamanho;
        p.solCor = solCor.clone(); p.solHaloCor = solHaloCor.clone(); p.solHalo = solHalo; p.solHaloLargura = solHaloLargura;
        p.bandaCor = bandaCor.clone(); p.banda = banda; p.bandaAltura = bandaAltura; p.bandaFoco = bandaFoco;
        p.antiCor = antiCor.clone(); p.anti = anti;
        p.luas = new Lua[luas.length];
        for (int i = 0; i < luas.length; i++) p.luas[i] = luas[i].copia();
        p.estrelas = estrelas; p.estrelasBrilho = estrelasBrilho; p.estrelasPisca = estrelasPisca; p.viaLactea = viaLactea;
        p.nuvensDoJogo = nuvensDoJogo; p.nuvens = nuvens; p.nuvensAltura = nuvensAltura; p.nuvensVelocidade = nuvensVelocidade;
        p.nuvemCor = nuvemCor.clone(); p.nuvemSombra = nuvemSombra.clone();
        p.planetaK = planetaK; p.limbo = limbo; p.terraQuanto = terraQuanto;
        p.oceano = oceano.clone(); p.terra = terra.clone(); p.nuvemPlaneta = nuvemPlaneta.clone();
        p.atmosfera = atmosfera.clone(); p.ladoNoite = ladoNoite.clone();
        p.nevoaCor = nevoaCor.clone(); p.nevoaMistura = nevoaMistura; p.nevoaPerto = nevoaPerto; p.nevoaLonge = nevoaLonge;
        p.luzCeu = luzCeu; p.luzCor = luzCor.clone(); return p;
    }

    /**
     * Goes from a at t 0 to b at t 1. A new profile is built only when both are non-null and t is
     * strictly between 0 and 1, and it takes b's id.
     */
    public static CeuSalaPerfil mix(CeuSalaPerfil a, CeuSalaPerfil b, float t) {
        // These early returns hand back an input object itself, not a copy, so editing the result
        // edits that input. If both inputs are null the result is null.
        if (a == null) return b; if (b == null) return a; if (t <= 0f) return a; if (t >= 1f) return b;
        CeuSalaPerfil r = new CeuSalaPerfil(); r.id = b.id;
        r.zenite = mistura(a.zenite, b.zenite, t); r.alto = mistura(a.alto, b.alto, t); r.meio = mistura(a.meio, b.meio, t);
        r.horizonte = mistura(a.horizonte, b.horizonte, t); r.baixo = mistura(a.baixo, b.baixo, t);
        r.solK = lerp(a.solK, b.solK, t);
        // A side whose sun weight is at or below 0.001 borrows the other side's position, so a
        // fading sun stays put instead of sweeping. With a at solK 0, azimuth 90 and b at solK 1,
        // azimuth 270, the azimuth is 270 for every t.
        boolean aSol = a.solK > 0.001f, bSol = b.solK > 0.001f;
        float az1 = (!aSol && bSol) ? b.solAzimute : a.solAzimute, az2 = (!bSol && aSol) ? a.solAzimute : b.solAzimute;
        float el1 = (!aSol && bSol) ? b.solElevacao : a.solElevacao, el2 = (!bSol && aSol) ? a.solElevacao : b.solElevacao;
        r.solAzimute = angulo(az1, az2, t); r.solElevacao = lerp(el1, el2, t);
        r.solTamanho = lerp(a.solTamanho, b.solTamanho, t);
        r.solCor = mistura(a.solCor, b.solCor, t); r.solHaloCor = mistura(a.solHaloCor, b.solHaloCor, t);
        // Each side's halo is weighted by its sun weight, and the sum is divided by the blended
        // weight, so a sunless side adds nothing. With a at solK 0 and b at solK 1, halo 0.9, t
        // 0.5 gives 0.45 / 0.5 = 0.9.
        r.solHalo = lerp(a.solHalo * a.solK, b.solHalo * b.solK, t) / Math.max(0.0001f, r.solK);
        // Once almost no sun is left, the quotient is discarded and halo is set to 0.
        if (r.solK <= 0.0001f) r.solHalo = 0f;
        r.solHaloLargura = lerp(a.solHaloLargura, b.solHaloLargura, t);
        r.bandaCor = mistura(a.bandaCor, b.bandaCor, t); r.banda = lerp(a.banda, b.banda, t);
        r.bandaAltura = lerp(a.bandaAltura, b.bandaAltura, t); r.bandaFoco = lerp(a.bandaFoco, b.bandaFoco, t);
        r.antiCor = mistura(a.antiCor, b.antiCor, t); r.anti = lerp(a.anti, b.anti, t);
        // Moons pair by index. Where one side lacks index i, that moon's k blends from or to 0.
        // Its position, size, halo and color all come from the side that has it, so the moon fades
        // in place.
        int n = Math.max(a.luas.length, b.luas.length); r.luas = new Lua[n];
        for (int i = 0; i < n; i++) {
            Lua la = i < a.luas.length ? a.luas[i] : null, lb = i < b.luas.length ? b.luas[i] : null, m = new Lua();
            Lua faA = la != null ? la : lb, faB = lb != null ? lb : la;
            m.k = lerp(la == null ? 0f : la.k, lb == null ? 0f : lb.k, t);
            m.azimute = angulo(faA.azimute, faB.azimute, t); m.elevacao = lerp(faA.elevacao, faB.elevacao, t);
            m.tamanho = lerp(faA.tamanho, faB.tamanho, t); m.halo = lerp(faA.halo, faB.halo, t);
            m.cor = mistura(faA.cor, faB.cor, t); r.luas[i] = m;
        }
        r.estrelas = lerp(a.estrelas, b.estrelas, t); r.estrelasBrilho = lerp(a.estrelasBrilho, b.estrelasBrilho, t);
        r.estrelasPisca = lerp(a.estrelasPisca, b.estrelasPisca, t); r.viaLactea = lerp(a.viaLactea, b.viaLactea, t);
        // This flag is not blended: it is taken from a below t 0.5 and from b from then on.
        r.nuvensDoJogo = t < 0.5f ? a.nuvensDoJogo : b.nuvensDoJogo;
        r.nuvens = lerp(a.nuvens, b.nuvens, t); r.nuvensAltura = lerp(a.nuvensAltura, b.nuvensAltura, t);
        r.nuvensVelocidade = lerp(a.nuvensVelocidade, b.nuvensVelocidade, t);
        r.nuvemCor = mistura(a.nuvemCor, b.nuvemCor, t); r.nuvemSombra = mistura(a.nuvemSombra, b.nuvemSombra, t);
        r.planetaK = lerp(a.planetaK, b.planetaK, t); r.limbo = lerp(a.limbo, b.limbo, t); r.terraQuanto = lerp(a.terraQuanto, b.terraQuanto, t);
        r.oceano = mistura(a.oceano, b.oceano, t); r.terra = mistura(a.terra, b.terra, t);
        r.nuvemPlaneta = mistura(a.nuvemPlaneta, b.nuvemPlaneta, t); r.atmosfera = mistura(a.atmosfera, b.atmosfera, t);
        r.ladoNoite = mistura(a.ladoNoite, b.ladoNoite, t);
        r.nevoaCor = mistura(a.nevoaCor, b.nevoaCor, t); r.nevoaMistura = lerp(a.nevoaMistura, b.nevoaMistura, t);
        r.nevoaPerto = lerp(a.nevoaPerto, b.nevoaPerto, t); r.nevoaLonge = lerp(a.nevoaLonge, b.nevoaLonge, t);
        r.luzCeu = lerp(a.luzCeu, b.luzCeu, t); r.luzCor = mistura(a.luzCor, b.luzCor, t);
        return r;
    }

    static float lerp(float a, float b, float t) { return a + (b - a) * t; }
    /**
     * Blends only indices 0 to 2 and returns a new three-element array.
     */
    static float[] mistura(float[] a, float[] b, float t) {
        return new float[] { lerp(a[0], b[0], t), lerp(a[1], b[1], t), lerp(a[2], b[2], t) };
    }
    /**
     * Turns the shorter way round. d is b minus a wrapped into -180 up to just below 180, and the
     * result is wrapped into 0 up to just below 360. For a 350 and b 10, d is 20 and t 0.5 gives
     * 0. For a 10 and b 350, d is -20 and t 1 gives -10, which wraps to 350.
     */
    static float angulo(float a, float b, float t) {
        float d = ((b - a) % 360f + 540f) % 360f - 180f; float r = (a + d * t) % 360f; return r < 0f ? r + 360f : r;
    }
}
