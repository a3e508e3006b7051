/*
 * Describes a scene for a shader pass as an immutable value: a three-color sky gradient with a
 * curve, up to three discs (sun, moon or eclipse), optional sky layers, a floor and world effects.
 * Each setter copies the instance through the private copy constructor and changes only its own
 * settings on the copy. Along the way it masks colors to 24 bits and bounds numbers through
 * Roteiro.lim, so presets are built by chaining calls from novo(). uniformes() then flattens the
 * state into named four-float vectors. Several scalar settings ride in the fourth slot of a color
 * vector, so that layout must stay in step with the shader.
 */
package com.dragonminez.champions.ultimates.divinas.diretor;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * O mundo do trabalho: o céu (um gradiente zênite→horizonte→nadir, com curva), até
 * {@value #MAX_ASTROS} sóis/luas/eclipses em direções fixas, as camadas opcionais
 * (estrelas, galáxia, aurora, nuvens, serra, facetas), o piso e os efeitos do mundo
 * (reflexo, névoa). Fluente e imutável; os valores são limitados aos seus intervalos.
 */
public final class Palco {

    /** Astros simultâneos. */
    public static final int MAX_ASTROS = 3;

    /** O que cobre o chão sob os pés. */
    public enum Piso { NADA, LISO, AREIA, AGUA, NEVE, LAVA, MARMORE, CRISTAL }

    /** O tipo do astro. */
    public enum Tipo { SOL, LUA, ECLIPSE }

    /** Disco desenhado no céu. */
    public record Astro(Tipo tipo, Vec3 direcao, double raio, int cor, int corHalo, double halo, double fase) {}

    /**
     * Defaults used when ceu() or curva() is never called; curva ends up in the w slot of the
     * Zenite vector.
     */
    private int zenite = 0x0A1020;
    private int horizonte = 0x304060;
    private int nadir = 0x05080F;
    private double curva = 0.5;

    /**
     * Never null: it starts empty and is only ever replaced by a new array, never written in
     * place, because copies share the same array reference.
     */
    private Astro[] astros = new Astro[0];

    private double estrelas;
    private int corEstrelas = 0xFFFFFF;

    private double galaxia;
    private double galaxiaAzimute;
    /**
     * Galaxy band direction defaults; unlike most settings, azimuth and altitude are stored as
     * given, with no bounds.
     */
    private double galaxiaAltura = 55;
    private int galaxiaA = 0x8FB4FF;
    private int galaxiaB = 0xFFD9A0;

    private double aurora;
    private int auroraA = 0x40FFB0;
    private int auroraB = 0x3050FF;

    private double nuvens;
    private double nuvensVento = 1.0;
    private int corNuvens = 0xFFFFFF;

    /**
     * serra holds the ridge height in radians, as converted by serra(); semente is also sent as
     * the w of the Estrelas vector.
     */
    private double serra;
    private int corSerra = 0x101418;
    private int semente = 1;

    /** Cristais no céu. */
    private double facetas;
    private int corFacetas = 0x6FA8FF;

    private Piso piso = Piso.NADA;
    private int pisoA = 0x202428;
    private int pisoB = 0x101214;
    private int pisoLuz = 0xFFFFFF;
    private double nivel;
    private double reflexo;
    /**
     * These four are sent to the shader in PisoT, PisoA, PisoB and PisoL respectively.
     */
    private double escala = 1.0;
    private double raio = 60;
    private int aneis = 5;
    private int raios = 12;

    /** -1 = usa a cor do horizonte. */
    private int corNevoa = -1;
    /**
     * Fog end distance, sent as the w of the Nevoa vector.
     */
    private double nevoa = 160;
    /** Luz base (0..15). */
    private int luz = 15;

    /** Cor com que o corpo é tingido, ponderada pela força. */
    private int tintaCorpo = 0xFFFFFF;
    private double forcaTinta;

    /** Texturas opcionais do piso e do céu; null = nenhuma. */
    private ResourceLocation texturaPiso;
    private ResourceLocation texturaCeu;
    /**
     * Sent only while texturaPiso is non-null; otherwise PisoT carries 0 in its w slot.
     */
    private double blocosPorTextura = 4.0;

    /** Grau de pintura (0..255); -1 enquanto não definido. */
    private int pintura = -1;

    /**
     * Private so that every instance starts from novo() and the field defaults.
     */
    private Palco() {}

    /** Cópia usada pelos métodos fluentes. */
    private Palco(Palco o) {
        // Any new field must be copied here too, or every fluent call would silently reset it to
        // its default; astros is shared by reference, which holds only because astro() and
        // semAstros() replace the array.
        zenite = o.zenite;
        horizonte = o.horizonte;
        nadir = o.nadir;
        curva = o.curva;
        astros = o.astros;
        estrelas = o.estrelas;
        corEstrelas = o.corEstrelas;
        galaxia = o.galaxia;
        galaxiaAzimute = o.galaxiaAzimute;
        galaxiaAltura = o.galaxiaAltura;
        galaxiaA = o.galaxiaA;
        galaxiaB = o.galaxiaB;
        aurora = o.aurora;
        auroraA = o.auroraA;
        auroraB = o.auroraB;
        nuvens = o.nuvens;
        nuvensVento = o.nuvensVento;
        corNuvens = o.corNuvens;
        serra = o.serra;
        corSerra = o.corSerra;
        semente = o.semente;
        facetas = o.facetas;
        corFacetas = o.corFacetas;
        piso = o.piso;
        pisoA = o.pisoA;
        pisoB = o.pisoB;
        pisoLuz = o.pisoLuz;
        nivel = o.nivel;
        reflexo = o.reflexo;
        escala = o.escala;
        raio = o.raio;
        aneis = o.aneis;
        raios = o.raios;
        corNevoa = o.corNevoa;
        nevoa = o.nevoa;
        luz = o.luz;
        tintaCorpo = o.tintaCorpo;
        forcaTinta = o.forcaTinta;
        texturaPiso = o.texturaPiso;
        texturaCeu = o.texturaCeu;
        blocosPorTextura = o.blocosPorTextura;
        pintura = o.pintura;
    }

    public static Palco novo() {
        return new Palco();
    }

    /* ── palcos prontos ───────────────────────────────────────────────────────────────── */

    /** Céu de uma cor só. */
    public static Palco fechado(int cor) {
        // The same color at zenith, horizon and nadir gives a flat sky, e.g. fechado(0x112233)
        // sets all three to 0x112233.
        return novo().ceu(cor, cor, cor);
    }

    public static Palco deserto() {
        // One sun at azimuth 0 and altitude 9 with a 13-degree disc, a 3.2-degree ridge with seed
        // 11, and fog ending at 120 blocks.
        return novo()
                .ceu(0xE8722A, 0xFFE2A0, 0xC86A20).curva(0.42)
                .sol(0, 9, 13, 0xFFF6D8, 0xFFB040, 1.0)
                .serra(3.2, 0xB4541C, 11)
                .piso(Piso.AREIA, 0xE09A4C, 0x8A4A1C)
                .pisoLuz(0xFFE9B0).nevoa(0xFFCF86, 120);
    }

    public static Palco mar() {
        return novo()
                .ceu(0x14222E, 0x6FA9B4, 0x0A141C).curva(0.5)
                .sol(20, 12, 4, 0xD8FFFA, 0x7FE0E4, 0.55)
                .nuvens(0.75, 0x2A3F4C, 1.4)
                .piso(Piso.AGUA, 0x0E2A36, 0x3C8C98)
                .pisoLuz(0xC8FFFA).reflexo(0.8).nevoa(0x6E9FA8, 200);
    }

    public static Palco neve() {
        return novo()
                .ceu(0x050B22, 0x1D3C6E, 0x08101E).curva(0.55)
                .estrelas(0.55, 0xDDEBFF)
                .aurora(0.9, 0x3CFFA8, 0x2E6BFF)
                .lua(-40, 30, 2.6, 0xEAF4FF, 0x6FA0FF, 0.5, 0.2)
                .serra(5, 0x0C1B38, 5)
                .piso(Piso.NEVE, 0x8FB4E8, 0x2C4A80)
                .pisoLuz(0xD8F0FF).nevoa(0x1B3866, 130);
    }

    public static Palco lava() {
        // The only preset that tints bodies, at strength 0.18.
        return novo()
                .ceu(0x0A0304, 0x5A0E06, 0x160302).curva(0.35)
                .nuvens(0.8, 0x2A0604, 0.6)
                .serra(6, 0x0C0303, 23)
                .piso(Piso.LAVA, 0x140606, 0xFF5A10)
                .pisoLuz(0xFFD060).nevoa(0x4A0C06, 110)
                .tintaDoCorpo(0xFF4A18, 0.18);
    }

    public static Palco cristal() {
        return novo()
                .ceu(0x04081C, 0x0E2458, 0x030614).curva(0.8)
                .estrelas(0.25, 0xBFD8FF)
                .facetas(0.8, 0x5C9CFF)
                .piso(Piso.CRISTAL, 0x08142E, 0x2A62C8).pisoLuz(0xCFE6FF)
                .reflexo(0.55).nevoa(0x0C1E4A, 140);
    }

    public static Palco tronos() {
        // raio(60) and aneis(5, 12) repeat the field defaults.
        return novo()
                .ceu(0x03040C, 0x141A3A, 0x020308).curva(0.5)
                .estrelas(1.0, 0xFFFFFF)
                .galaxia(0.55, 0, 60, 0x7F9CFF, 0xFFD890)
                .piso(Piso.MARMORE, 0x0B0C14, 0x1C1F30).pisoLuz(0xFFC65A).reflexo(0.45)
                .raio(60).aneis(5, 12)
                .nevoa(0x0E1230, 90);
    }

    public static Palco espaco() {
        // No floor or fog call, so piso stays NADA and the fog color falls back to the horizon
        // color in uniformes().
        return novo()
                .ceu(0x000004, 0x02030C, 0x000004).curva(1.0)
                .estrelas(0.8, 0xFFFFFF)
                .galaxia(0.8, 20, 35, 0x6F8CFF, 0xFFC890);
    }

    /** Três sóis, água e névoa clara. */
    public static Palco namek() {
        // The three sun() calls fill all MAX_ASTROS slots, so adding another astro to this preset
        // would throw.
        return novo()
                .ceu(0x2E9C8C, 0xC8F4D0, 0x1C6C64).curva(0.6)
                .sol(-32, 26, 3.4, 0xFFFFF0, 0xE8FFC0, 0.6)
                .sol(0, 38, 4.6, 0xFFFFF0, 0xE8FFC0, 0.7)
                .sol(34, 24, 3.0, 0xFFFFF0, 0xE8FFC0, 0.6)
                .nuvens(0.3, 0xF4FFF0, 0.5)
                .serra(1.6, 0x4FA89A, 31)
                .piso(Piso.AGUA, 0x1C7C74, 0x8FE8C8).pisoLuz(0xFFFFE0)
                .reflexo(0.7).escala(1.6).nevoa(0xB8ECCC, 220);
    }

    public static Palco luar() {
        return novo()
                .ceu(0x02040E, 0x16254A, 0x02040A).curva(0.5)
                .estrelas(0.6, 0xE8F0FF)
                .lua(0, 10, 9, 0xFFF8E4, 0x9FB8FF, 0.7, 0.0)
                .nuvens(0.25, 0x1A2850, 0.4)
                .piso(Piso.AGUA, 0x050C1C, 0x24406C).pisoLuz(0xFFF4DC)
                .reflexo(0.9).escala(1.3).nevoa(0x14224A, 220);
    }

    public static Palco espelho() {
        return novo()
                .ceu(0x5A6068, 0xE4E8EC, 0x08090A).curva(0.6)
                .piso(Piso.LISO, 0x040405, 0x0C0D10).pisoLuz(0xFFFFFF)
                .reflexo(0.6).nevoa(0xB8BEC6, 150);
    }

    /* ── o céu ────────────────────────────────────────────────────────────────────────── */

    public Palco ceu(int zenite, int horizonte, int nadir) {
        var p = new Palco(this);
        // The mask drops any alpha byte, e.g. 0xFF102030 becomes 0x102030, which also keeps the
        // value non-negative.
        p.zenite = zenite & 0xFFFFFF;
        p.horizonte = horizonte & 0xFFFFFF;
        p.nadir = nadir & 0xFFFFFF;
        return p;
    }

    public Palco curva(double curva) {
        var p = new Palco(this);
        p.curva = Roteiro.lim(curva, 0.1, 1.5);
        return p;
    }

    public Palco sol(double azimute, double altura, double raioGraus, int cor, int corHalo,
                      double intensidade) {
        // Suns always get phase 0; the intensity, bounded to 0..1, is stored in the halo
        // component.
        return astro(new Astro(Tipo.SOL, Troca.direcao(azimute, altura), rad(raioGraus),
                cor & 0xFFFFFF, corHalo & 0xFFFFFF, Roteiro.lim(intensidade, 0, 1), 0));
    }

    /** Lua na direção dada; a fase fica em -1..1. */
    public Palco lua(double azimute, double altura, double raioGraus, int cor, int corHalo,
                      double intensidade, double fase) {
        return astro(new Astro(Tipo.LUA, Troca.direcao(azimute, altura), rad(raioGraus),
                cor & 0xFFFFFF, corHalo & 0xFFFFFF, Roteiro.lim(intensidade, 0, 1),
                Roteiro.lim(fase, -1, 1)));
    }

    /** Eclipse: disco de cor 0 com halo. */
    public Palco eclipse(double azimute, double altura, double raioGraus, int corHalo,
                          double halo) {
        // The eclipse disc color is forced to black, and only the halo color and strength come
        // from the caller.
        return astro(new Astro(Tipo.ECLIPSE, Troca.direcao(azimute, altura), rad(raioGraus),
                0x000000, corHalo & 0xFFFFFF, Roteiro.lim(halo, 0, 1), 0));
    }

    private static double rad(double graus) {
        // Bounds the radius to 0.2..40 degrees before converting, e.g. 13 degrees gives about
        // 0.227 radians.
        return Math.toRadians(Roteiro.lim(graus, 0.2, 40));
    }

    private Palco astro(Astro a) {
        // Checked before copying, so a fourth astro throws and leaves this instance unchanged.
        if (astros.length >= MAX_ASTROS) {
            throw new IllegalArgumentException("palco: até " + MAX_ASTROS + " astros");
        }
        var p = new Palco(this);
        // copyOf yields an array one slot longer with a null last slot, filled on the next line;
        // e.g. two astros become three.
        p.astros = Arrays.copyOf(astros, astros.length + 1);
        p.astros[astros.length] = a;
        return p;
    }

    public Palco semAstros() {
        var p = new Palco(this);
        p.astros = new Astro[0];
        return p;
    }

    /* ── camadas ──────────────────────────────────────────────────────────────────────── */

    public Palco estrelas(double densidade, int cor) {
        var p = new Palco(this);
        p.estrelas = Roteiro.lim(densidade, 0, 1);
        p.corEstrelas = cor & 0xFFFFFF;
        return p;
    }

    /** A faixa da galáxia, na direção (azimute, altura). */
    public Palco galaxia(double intensidade, double azimute, double altura, int corA, int corB) {
        var p = new Palco(this);
        p.galaxia = Roteiro.lim(intensidade, 0, 1);
        p.galaxiaAzimute = azimute;
        p.galaxiaAltura = altura;
        p.galaxiaA = corA & 0xFFFFFF;
        p.galaxiaB = corB & 0xFFFFFF;
        return p;
    }

    public Palco aurora(double intensidade, int corA, int corB) {
        var p = new Palco(this);
        p.aurora = Roteiro.lim(intensidade, 0, 1);
        p.auroraA = corA & 0xFFFFFF;
        p.auroraB = corB & 0xFFFFFF;
        return p;
    }

    public Palco nuvens(double densidade, int cor, double vento) {
        var p = new Palco(this);
        p.nuvens = Roteiro.lim(densidade, 0, 1);
        p.corNuvens = cor & 0xFFFFFF;
        // Wind speed is bounded to 0..8 and sent alone in the Vento vector.
        p.nuvensVento = Roteiro.lim(vento, 0, 8);
        return p;
    }

    /** A serra no horizonte: altura em graus, cor e semente. */
    public Palco serra(double altura, int cor, int semente) {
        var p = new Palco(this);
        // Degrees are bounded to 0..20 and then stored in radians, e.g. 3.2 degrees becomes about
        // 0.0559.
        p.serra = Math.toRadians(Roteiro.lim(altura, 0, 20));
        p.corSerra = cor & 0xFFFFFF;
        p.semente = semente;
        return p;
    }

    /** Cristais no céu. */
    public Palco facetas(double intensidade, int cor) {
        var p = new Palco(this);
        p.facetas = Roteiro.lim(intensidade, 0, 1);
        p.corFacetas = cor & 0xFFFFFF;
        return p;
    }

    /* ── o piso ───────────────────────────────────────────────────────────────────────── */

    public Palco piso(Piso tipo, int corA, int corB) {
        // Rejected because uniformes() reads piso.ordinal(), which would fail on null.
        if (tipo == null) {
            throw new IllegalArgumentException("palco: o tipo do piso");
        }
        var p = new Palco(this);
        p.piso = tipo;
        p.pisoA = corA & 0xFFFFFF;
        p.pisoB = corB & 0xFFFFFF;
        return p;
    }

    /** Cor da luz do piso. */
    public Palco pisoLuz(int cor) {
        var p = new Palco(this);
        p.pisoLuz = cor & 0xFFFFFF;
        return p;
    }

    public Palco nivel(double altura) {
        var p = new Palco(this);
        p.nivel = Roteiro.lim(altura, -64, 64);
        return p;
    }

    public Palco reflexo(double intensidade) {
        var p = new Palco(this);
        p.reflexo = Roteiro.lim(intensidade, 0, 1);
        return p;
    }

    public Palco escala(double quanto) {
        var p = new Palco(this);
        p.escala = Roteiro.lim(quanto, 0.1, 8);
        return p;
    }

    /** Raio em blocos (4..256). */
    public Palco raio(double blocos) {
        var p = new Palco(this);
        p.raio = Roteiro.lim(blocos, 4, 256);
        return p;
    }

    /** Anéis (0..16) e raios (0..48) do piso. */
    public Palco aneis(int aneis, int raios) {
        var p = new Palco(this);
        // Integer clamp, e.g. aneis(20, -3) stores 16 rings and 0 rays.
        p.aneis = Math.max(0, Math.min(16, aneis));
        p.raios = Math.max(0, Math.min(48, raios));
        return p;
    }

    /* ── os efeitos do mundo ──────────────────────────────────────────────────────────── */

    /** Cor e distância da névoa. */
    public Palco nevoa(int cor, double fim) {
        var p = new Palco(this);
        // The mask makes the color non-negative, so after this call the -1 fallback to the horizon
        // color no longer applies.
        p.corNevoa = cor & 0xFFFFFF;
        p.nevoa = Roteiro.lim(fim, 8, 512);
        return p;
    }

    /** Luz base (0..15). */
    public Palco luz(int bruta) {
        var p = new Palco(this);
        // Clamped to 0..15, e.g. luz(20) stores 15.
        p.luz = Math.max(0, Math.min(15, bruta));
        return p;
    }

    /** Cor do corpo e força da tinta (0..1). */
    public Palco tintaDoCorpo(int cor, double forca) {
        var p = new Palco(this);
        p.tintaCorpo = cor & 0xFFFFFF;
        p.forcaTinta = Roteiro.lim(forca, 0, 1);
        return p;
    }

    /** Grau de pintura, 0..255. */
    public Palco pintura(int grau) {
        var p = new Palco(this);
        // Clamped to 0..255, so once set, the -1 "not defined" value cannot come back.
        p.pintura = Math.max(0, Math.min(255, grau));
        return p;
    }

    public int pintura() {
        return pintura;
    }

    /** Textura do piso e quantos blocos cada repetição cobre. */
    public Palco texturaDoPiso(ResourceLocation textura, double blocosPorTile) {
        var p = new Palco(this);
        // A null texture is accepted and clears it; blocosPorTextura is stored anyway but reaches
        // the shader only with a texture.
        p.texturaPiso = textura;
        p.blocosPorTextura = Roteiro.lim(blocosPorTile, 0.25, 256);
        return p;
    }

    /** Textura do céu. */
    public Palco texturaDoCeu(ResourceLocation textura) {
        var p = new Palco(this);
        p.texturaCeu = textura;
        return p;
    }

    /* ── consultas ────────────────────────────────────────────────────────────────────── */

    public Piso piso() {
        return piso;
    }

    public double nivel() {
        return nivel;
    }

    public int luz() {
        return luz;
    }

    public int tintaCorpo() {
        return tintaCorpo;
    }

    public double forcaTinta() {
        return forcaTinta;
    }

    public ResourceLocation texturaPiso() {
        return texturaPiso;
    }

    public ResourceLocation texturaCeu() {
        return texturaCeu;
    }

    public List<Astro> astros() {
        // The list is unmodifiable, and List.of accepts it because astro() never stores a null.
        return List.of(astros);
    }

    /* ── o traduzido ──────────────────────────────────────────────────────────────────── */

    /** Os uniformes do shader, por nome. */
    public Map<String, float[]> uniformes() {
        // LinkedHashMap keeps insertion order, so the uniforms come out in the order they are put
        // here.
        var u = new LinkedHashMap<String, float[]>();
        // A negative corNevoa means fog was never set, so the horizon color is used.
        int nev = corNevoa < 0 ? horizonte : corNevoa;

        // Each vector is RGB in 0..1 plus a w slot; here w carries curva, the star density and a
        // 0/1 flag for a sky texture.
        u.put("Zenite", cor(zenite, curva));
        u.put("Horizonte", cor(horizonte, estrelas));
        u.put("Nadir", cor(nadir, texturaCeu == null ? 0 : 1));
        // All MAX_ASTROS slots are always emitted so the shader sees a fixed set of keys; empty
        // slots get direction straight down, radius 0 and zero colors.
        for (int i = 0; i < MAX_ASTROS; i++) {
            var a = i < astros.length ? astros[i] : null;
            // [dx, dy, dz, raio em radianos]; sem astro, raio 0
            u.put("AstroD" + i, a == null
                    ? new float[]{0, -1, 0, 0}
                    : new float[]{(float) a.direcao.f_82479_, (float) a.direcao.f_82480_, (float) a.direcao.f_82481_,
                    (float) a.raio});
            // The w of the disc color is the type ordinal: SOL 0, LUA 1, ECLIPSE 2; reordering
            // Tipo changes what the shader receives.
            u.put("AstroC" + i, a == null ? new float[4]
                    : cor(a.cor, a.tipo.ordinal()));
            u.put("AstroH" + i, a == null ? new float[4] : cor(a.corHalo, a.halo));
            u.put("AstroF" + i, new float[]{a == null ? 0 : (float) a.fase, 0, 0, 0});
        }
        // The seed is passed as a float in the w slot, so very large seeds lose precision.
        u.put("Estrelas", cor(corEstrelas, semente));
        var g = Troca.direcao(galaxiaAzimute, galaxiaAltura);
        // The galaxy intensity rides in the w slot of its direction vector.
        u.put("GalaxiaD", new float[]{(float) g.f_82479_, (float) g.f_82480_, (float) g.f_82481_, (float) galaxia});
        u.put("GalaxiaA", cor(galaxiaA, 0));
        u.put("GalaxiaB", cor(galaxiaB, 0));
        u.put("AuroraA", cor(auroraA, aurora));
        u.put("AuroraB", cor(auroraB, 0));
        u.put("Nuvens", cor(corNuvens, nuvens));
        u.put("Serra", cor(corSerra, serra));
        u.put("Facetas", cor(corFacetas, facetas));
        // Carries the floor type ordinal, scale, reflection, and blocks per tile or 0 without a
        // floor texture; reordering Piso changes these numbers.
        u.put("PisoT", new float[]{piso.ordinal(), (float) escala, (float) reflexo,
                texturaPiso == null ? 0 : (float) blocosPorTextura});
        // Radius, ring count and ray count ride in the w slots of the three floor color vectors.
        u.put("PisoA", cor(pisoA, raio));
        u.put("PisoB", cor(pisoB, aneis));
        u.put("PisoL", cor(pisoLuz, raios));
        u.put("Nevoa", cor(nev, nevoa));
        u.put("Vento", new float[]{(float) nuvensVento, 0, 0, 0});
        return u;
    }

    private static float[] cor(int rgb, double quarto) {
        // Splits 0xRRGGBB into channels divided by 255, e.g. cor(0xFF8000, 0.5) gives [1.0, 0.502,
        // 0.0, 0.5].
        return new float[]{((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f,
                (rgb & 0xFF) / 255f, (float) quarto};
    }
}
