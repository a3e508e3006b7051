/*
 * Client-side visual effects for the relojoeiro boss fight, driven by JSON messages from the
 * server. aoFx parses each "rel_*" message into static state (arena levels, the clock sector,
 * echoes, grains, pools, lines, hits, discs, ghost) and feeds a smoothed server clock. The client
 * tick prunes expired entries, samples up to nine nearby players into ring-buffer trails and works
 * out the pool slowdown value. The AFTER_PARTICLES render stage then draws planes, rings, ribbons,
 * billboards and echo bodies from that state, mostly timed against the smoothed server clock. A
 * "rel_fim" message, twenty seconds without any message, or logging out clears the state through
 * limpar.
 */
package com.dragonminez.champions.bosses.relojoeiro.cliente;

import com.dragonminez.champions.bosses.cliente.BossesCliente;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.comum.anim.MolaCritica;
import com.dragonminez.champions.bosses.comum.anim.RelogioSuave;
import com.dragonminez.champions.bosses.coro.suave.Chegada;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.bosses.relojoeiro.EcoPose;
import com.dragonminez.champions.bosses.relojoeiro.RelojoeiroCorpoEntity;
import com.dragonminez.champions.bosses.relojoeiro.RelojoeiroNoAr;
import com.dragonminez.champions.bossfight.client.BossQuadro;
import com.dragonminez.champions.bossfight.client.BossSemNevoa;
import com.dragonminez.client.render.util.IrisCompat;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class RelojoeiroFx {

    /**
     * Static-only holder: every field and method is static, so instances are never needed.
     */
    private RelojoeiroFx() {
    }

    /**
     * These locations are not loaded from resource files; gerarTexturas paints images in memory
     * and registers them under these names the first time garantirTexturas runs.
     */
    private static final ResourceLocation TEX_AREIA = tex("areia");
    private static final ResourceLocation TEX_GRAOS_A = tex("graos_a");
    private static final ResourceLocation TEX_GRAOS_B = tex("graos_b");
    private static final ResourceLocation TEX_BRANCO = tex("branco");
    private static final ResourceLocation TEX_PONTO = tex("ponto");
    private static final ResourceLocation TEX_BOLA = tex("bola");

    /**
     * Colour triples are linear RGB in 0..1, passed as the cor array to fita, anel, anelAr and the
     * other helpers, or split into r, g, b for cartaz.
     */
    private static final float[] TEAL = {0.47f, 0.98f, 0.84f};
    private static final float[] TEAL_C = {0.84f, 1.00f, 0.94f};
    private static final float[] LATAO = {0.93f, 0.82f, 0.40f};
    private static final float[] AMBAR = {1.00f, 0.71f, 0.278f};
    private static final float[] BRANCO = {1.00f, 1.00f, 1.00f};
    private static final float[] POCA = {0.027f, 0.027f, 0.055f};

    /**
     * Echo body tint; corpoDoEco multiplies each channel by the computed alpha before handing it
     * to EcoCorpo.desenhar.
     */
    private static final float[] SILHUETA = {0.40f, 0.98f, 0.84f};

    /**
     * A plane tile is 256 blocks on a side, and plano draws RAIO_AZULEJOS tiles on each side of
     * the camera's tile, so 7 × 7 tiles cover a 1792-block square. AZULEJO is also the noise
     * period used when painting the sand texture, so the pattern repeats once per tile.
     */
    private static final int AZULEJO = 256;
    private static final int RAIO_AZULEJOS = 3;

    /**
     * Measured on the local wall clock against noticiaMs; when exceeded, tique calls limpar so
     * effects do not linger after the server stops sending.
     */
    private static final long SEM_NOTICIA_MS = 20_000L;

    /**
     * Trails: at most nine players are sampled, a sample fades out after 5000 ms, and samples
     * closer than 80 ms apart are dropped. At one sample per 80 ms, the 64-slot Rastro ring holds
     * about 5120 ms, just over the fade age.
     */
    private static final int RASTROS = 9;
    private static final long RASTRO_MS = 5_000L;
    private static final long RASTRO_PASSO_MS = 80L;

    /**
     * Read once when the class loads: anything but the exact string "false" (including an unset
     * property) picks the smoothed RastroFita ribbons, drawn by fitasSuaves. "false" picks the
     * older per-segment strips in rastros, rebobinadaFitas and ecosFitas, and the linear path in
     * noRastro.
     */
    static final boolean FITA_NOVA = !"false".equals(System.getProperty("dragonminez.champions.bosses.relojoeiroFitaNova"));

    private static final ResourceLocation TEX_FITA = tex("fita");
    private static final ResourceLocation TEX_FITA_BRILHO = tex("fita_brilho");

    /**
     * Offset along +Z from the body anchor to the dial plane used by hora and rebobinar, about
     * 11.82 blocks.
     */
    private static final double MOSTRADOR_Z = 520.0 / 44.0;

    /**
     * Builds "dragonminez:relojoeiro_fx/<n>" for each generated texture.
     */
    private static ResourceLocation tex(String n) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "relojoeiro_fx/" + n);
    }

    /**
     * RELOGIO smooths server time against local System.nanoTime. Server milliseconds are fed to it
     * as seconds since relogioBaseMs, so the doubles stay small; Long.MIN_VALUE means no base has
     * been chosen yet.
     */
    private static final RelogioSuave RELOGIO = new RelogioSuave();
    private static long relogioBaseMs = Long.MIN_VALUE;

    /**
     * Re-bases on the first sample and whenever a sample lands more than 86,400,000 ms from the
     * base, and forgets earlier samples so two bases are never mixed. Example: with base 1,000,000
     * a sample of 1,002,500 is fed as 2.5 seconds.
     */
    private static void amostra(long agoraServidor) {
        if (relogioBaseMs == Long.MIN_VALUE || Math.abs(agoraServidor - relogioBaseMs) > 86_400_000L) {
            relogioBaseMs = agoraServidor;
            RELOGIO.esquecer();
        }
        // The local nanoTime is taken at the moment the sample is handled, pairing the server
        // reading with arrival time.
        RELOGIO.amostra((agoraServidor - relogioBaseMs) / 1000.0, System.nanoTime());
    }

    /**
     * With samples, returns base plus smoothed seconds × 1000, keeping fractional milliseconds for
     * smooth per-frame motion. Before any sample it falls back to the local wall clock, so effects
     * still run before the first "agoraMs" arrives.
     */
    private static double agoraServidorExato() {
        return RELOGIO.tem() ? relogioBaseMs + RELOGIO.agora(System.nanoTime()) * 1000.0 : System.currentTimeMillis();
    }

    /**
     * Truncating variant used where whole milliseconds are enough, such as pruning and accent
     * bookkeeping.
     */
    private static long agoraServidor() {
        return (long) agoraServidorExato();
    }

    /**
     * Package-visible entry point so other classes in this package read the same smoothed server
     * time.
     */
    static long agoraServidorMs() {
        return agoraServidor();
    }

    /**
     * Fixed pool of 48 timed accents (server ms plus strength). acentos is the count of slots ever
     * used; stale slots inside that range are reused rather than compacted.
     */
    private static final int ACENTOS = 48;
    private static final long[] ACENTO_MS = new long[ACENTOS];
    private static final float[] ACENTO_FORCA = new float[ACENTOS];
    private static int acentos;

    /**
     * Set by "rel_niveis" and cleared by limpar; tique and render do nothing while it is false.
     */
    private static boolean ativo;

    /**
     * Records a timed accent for acentoEntre to read.
     */
    private static void acento(long ms, float forca) {
        long agora = agoraServidor();
        // Accents already more than 2000 ms in the past are ignored.
        if (ms < agora - 2000L) {
            return;
        }
        // Looks for the first slot whose time is over 2000 ms old and reuses it; otherwise it
        // appends. When all 48 slots hold recent accents the new one is silently dropped.
        int usar = -1;
        for (int i = 0; i < acentos; i++) {
            if (ACENTO_MS[i] < agora - 2000L) {
                usar = i;
                break;
            }
        }
        if (usar < 0) {
            if (acentos >= ACENTOS) {
                return;
            }
            usar = acentos++;
        }
        ACENTO_MS[usar] = ms;
        ACENTO_FORCA[usar] = forca;
    }

    /**
     * Returns the strongest accent with time in (de, ate], or 0 when none qualifies.
     */
    static float acentoEntre(long de, long ate) {
        // The window is capped at 500 ms. Example: de=1000, ate=3000 becomes de=2500, so an accent
        // at exactly 2500 is excluded (strict >) while one at 3000 is included.
        if (de < ate - 500L) {
            de = ate - 500L;
        }
        float maior = 0f;
        for (int i = 0; i < acentos; i++) {
            // Scans only the used slot range; stale entries outside the window simply fail the
            // time test.
            if (ACENTO_MS[i] > de && ACENTO_MS[i] <= ate && ACENTO_FORCA[i] > maior) {
                maior = ACENTO_FORCA[i];
            }
        }
        return maior;
    }

    /**
     * True while the rewind envelope is above one half. Because smooth is symmetric, that is from
     * 150 ms after rebIni until 150 ms after rebFim.
     */
    static boolean rebobinando() {
        return ativo && rebobinarAgora(agoraServidor()) > 0.5f;
    }

    /**
     * eventoId is copied from "rel_niveis". noticiaMs is the local wall-clock time of the last
     * "rel_" message, used for the timeout. niveisMs is the server time the level values refer to.
     */
    private static String eventoId = "";
    private static long noticiaMs;
    private static long niveisMs;

    /**
     * Arena heights from "rel_niveis", all relative to praca: sand and ceiling starting heights,
     * their rates per second, and their clamp limits. Keys missing from the message read as 0.
     */
    private static double praca, areia0, vAreia, teto0, vTeto, areiaMin, areiaMax, tetoMin, tetoMax;
    /**
     * Arena centre, radius of the ring of rulers and of the ceiling ring; areiaETeto skips the
     * rulers when reguasR is not positive and the ceiling ring when tetoR is not positive.
     */
    private static double pracaX, pracaZ, reguasR, tetoR;
    private static int reguasN;

    /**
     * Clock sector. t0 is the server base; ini (lead-in), tique (per slice) and the n slices are
     * offsets from it. cx, cy, cz is the centre, a0 the start angle in degrees, raio the radius,
     * esp the band thickness used in the air variant, and noAr selects that variant.
     */
    private static final class Setor {
        long t0;
        long ini, tique;
        int n;
        double cx, cy, cz, a0, raio, esp;
        boolean noAr;
    }

    /**
     * At most one sector at a time: each "rel_setor" replaces it, and render nulls it once setor
     * reports it finished.
     */
    private static Setor setor;

    /**
     * Server time of the hour strike, or Long.MIN_VALUE when none has been announced; hora and
     * rebobinadaDaHora read it.
     */
    private static long horaBatida = Long.MIN_VALUE;

    /**
     * One recorded echo path. t holds sample times in ms relative to ecoT0, with positions and yaw
     * in parallel arrays. adt and atipo hold action times and types. nivel 0 is the main echo, 1 a
     * follower, 2 drawn only as points. voando carries the flying state between frames for
     * hysteresis.
     */
    private static final class Eco {
        int nivel;
        long[] t;
        double[] x, y, z;
        float[] yaw;
        long[] adt = new long[0];
        int[] atipo = new int[0];
        boolean voando;
    }

    /**
     * Replaced as a whole by each "rel_eco". ecoT0 and ecoDur bound the window for fades and for
     * clearing in tique.
     */
    private static final List<Eco> ECOS = new ArrayList<>();
    private static long ecoT0, ecoDur;

    /**
     * Server start times of echo hits, capped at the newest eight; ecoGolpes draws each as an
     * expanding ring for 540 ms.
     */
    private static final List<Long> ECO_GOLPES = new ArrayList<>();

    /**
     * Rewind window in server ms; Long.MIN_VALUE for rebIni means no rewind, which makes
     * rebobinarAgora return 0.
     */
    private static long rebIni = Long.MIN_VALUE;
    private static long rebFim = Long.MIN_VALUE;

    /**
     * Falling grain. t0 is when it appears, solta when it leaves its origin (ox, oy, oz), bate
     * when it reaches the target (x, y, z) with radius r. ar marks it for the in-air warning pass.
     */
    private static final class Grao {
        long t0, solta, bate;
        double x, y, z, r, ox, oy, oz;
        boolean ar;
    }

    /**
     * Grains are kept until 400 ms after impact, then pruned by tique.
     */
    private static final List<Grao> GRAOS = new ArrayList<>();

    /**
     * Slowing pool active from ini to fim. ritmo feeds tomDaPoca when the local player stands
     * inside.
     */
    private static final class Poca {
        long ini, fim;
        double x, y, z, r, ritmo;
    }

    private static final List<Poca> POCAS = new ArrayList<>();

    /**
     * Line from (bx, by, bz) to (px, py, pz). agulhada is true for needle lines and false for
     * prophecy lines. larg and marca default to 3 and 5 and set the needle width and the target
     * ring radius.
     */
    private static final class Linha {
        long t0, bate;
        double bx, by, bz, px, py, pz;
        boolean agulhada;
        double larg = 3.0;
        double marca = 5.0;
        boolean noAr;
    }

    private static final List<Linha> LINHAS = new ArrayList<>();

    /**
     * A hit flash. t0 is set from the estimated server time on receipt, not read from the message.
     * tipo 0 draws gold, anything else light blue.
     */
    private static final class Acerto {
        long t0;
        double x, y, z;
        int tipo;
    }

    private static final List<Acerto> ACERTOS = new ArrayList<>();

    /**
     * In-air disc warning that fills from t0 to bate.
     */
    private static final class DiscoAr {
        long t0, bate;
        double x, y, z, r;
    }

    private static final List<DiscoAr> PARAFUSOS_AR = new ArrayList<>();

    /**
     * Flat x, y, z triples, always a multiple of three long. ontensT0 is the start and ontensAte
     * the visible duration in ms.
     */
    private static double[] ontens = new double[0];
    private static long ontensT0, ontensAte;

    /**
     * Current ghost, started by "rel_fantasma"; tique drops it 4400 ms later by the local clock.
     */
    private static RelojoeiroFantasma fantasma;

    /**
     * Written by tique and readable from other threads, hence volatile. 1 outside pools, lower
     * inside one.
     */
    static volatile float tomDaPoca = 1f;

    /**
     * Set once the generated textures have been registered; never reset, so they are built once
     * per session of this class.
     */
    private static boolean texturas;

    /**
     * Trails keyed by entity id; tique keeps only ids among the current nearest nine players.
     */
    private static final Map<Integer, Rastro> RASTROS_POR_ID = new HashMap<>();

    static {
        // Runs when the class loads and hooks aoFx into BossesCliente under key 3, so messages
        // only arrive once this class has been initialised.
        BossesCliente.aoReceber(3, RelojoeiroFx::aoFx);
    }

    // Trata os efeitos "rel_*" que o servidor envia para a luta do relojoeiro.
    private static void aoFx(String json) {
        // Cheap substring test so unrelated payloads skip the full parse.
        if (json == null || !json.contains("\"rel_")) {
            return;
        }
        // The typed view is checked again because the substring may appear in some other field.
        BossFxVisao visao = BossesRede.ler(json, BossFxVisao.class);
        if (visao == null || visao.fx == null || !visao.fx.startsWith("rel_")) {
            return;
        }
        // extra is a JSON object carried inside a string field. Malformed text drops the whole
        // message; an absent or empty string becomes an empty object, so n() yields 0 for every
        // key.
        JsonObject extra;
        try {
            extra = visao.extra != null && !visao.extra.isEmpty()
                    ? JsonParser.parseString(visao.extra).getAsJsonObject() : new JsonObject();
        } catch (RuntimeException malFormado) {
            return;
        }
        // The clock is fed before the switch so every case below already uses the updated server
        // time.
        if (extra.has("agoraMs")) {
            amostra(extra.get("agoraMs").getAsLong());
        }
        // Refreshed for every "rel_" message, including unknown kinds and ones whose case later
        // throws, so any traffic keeps the effects alive.
        noticiaMs = System.currentTimeMillis();
        // A missing required key or wrong type throws inside a case and is swallowed by the catch
        // at the end. Fields assigned before the throw keep their new values.
        try {
            switch (visao.fx) {
                // Turns the effects on and stores the level model. areiaAgora and tetoAgora
                // extrapolate from these values and niveisMs.
                case "rel_niveis": {
                    ativo = true;
                    eventoId = visao.eventoId;
                    niveisMs = visao.inicioMs;
                    praca = n(extra, "praca");
                    areia0 = n(extra, "areia");
                    vAreia = n(extra, "vAreia");
                    teto0 = n(extra, "teto");
                    vTeto = n(extra, "vTeto");
                    areiaMin = n(extra, "areiaMin");
                    areiaMax = n(extra, "areiaMax");
                    tetoMin = n(extra, "tetoMin");
                    tetoMax = n(extra, "tetoMax");
                    pracaX = n(extra, "px");
                    pracaZ = n(extra, "pz");
                    reguasR = n(extra, "reguasR");
                    // Cast truncates, so 7.9 rulers becomes 7.
                    reguasN = (int) n(extra, "reguasN");
                    tetoR = n(extra, "tetoR");
                    // Shared with RelojoeiroNoAr; the flag is true only when "noAr" is present and
                    // true.
                    RelojoeiroNoAr.clienteLigado = extra.has("noAr") && extra.get("noAr").getAsBoolean();
                    break;
                }
                // The Setor is fully built before it is assigned, so a message missing "t0",
                // "ini", "tique" or "n" throws first and leaves the previous sector in place.
                case "rel_setor": {
                    Setor s = new Setor();
                    s.t0 = extra.get("t0").getAsLong();
                    s.ini = extra.get("ini").getAsLong();
                    s.tique = extra.get("tique").getAsLong();
                    s.n = extra.get("n").getAsInt();
                    s.cx = n(extra, "cx");
                    s.cy = n(extra, "cy");
                    s.cz = n(extra, "cz");
                    s.a0 = n(extra, "a0");
                    s.raio = n(extra, "raio");
                    s.esp = n(extra, "esp");
                    s.noAr = extra.has("noAr") && extra.get("noAr").getAsBoolean();
                    // Accents start only after the new sector is stored, so they are skipped if a
                    // required key is absent.
                    setor = s;
                    // One 0.6 accent per slice start, at most 24. Example: ini=1000, tique=500,
                    // n=3 gives accents at t0+1000, t0+1500 and t0+2000.
                    for (int i = 0; i < Math.min(s.n, 24); i++) {
                        acento(s.t0 + s.ini + i * s.tique, 0.6f);
                    }
                    break;
                }
                // Strike time comes from "batidaMs" when present, else from start plus duration.
                case "rel_hora": {
                    horaBatida = extra.has("batidaMs") ? extra.get("batidaMs").getAsLong()
                            : visao.inicioMs + visao.duracaoMs;
                    // Three 0.5 accents one, two and three ticks before the strike, plus a full
                    // one at it. With the 700 ms default: strike-700, strike-1400, strike-2100 and
                    // strike.
                    long tiqueMs = extra.has("tiqueMs") ? extra.get("tiqueMs").getAsLong() : 700L;
                    for (int i = 1; i <= 3; i++) {
                        acento(horaBatida - i * tiqueMs, 0.5f);
                    }
                    acento(horaBatida, 1f);
                    break;
                }
                case "rel_eco":
                    lerEcos(extra);
                    break;
                // Keeps only the newest eight hit times, removing from the front.
                case "rel_eco_golpe": {
                    ECO_GOLPES.add(visao.inicioMs);
                    while (ECO_GOLPES.size() > 8) {
                        ECO_GOLPES.remove(0);
                    }
                    break;
                }
                // A positive duration starts a rewind, ending at "fimMs" or at start plus
                // duration. A zero or negative duration is an end notice.
                case "rel_rebobinar": {
                    if (visao.duracaoMs > 0L) {
                        rebIni = visao.inicioMs;
                        rebFim = extra.has("fimMs") ? extra.get("fimMs").getAsLong()
                                : visao.inicioMs + visao.duracaoMs;
                        acento(visao.inicioMs, 0.8f);
                        break;
                    }
                    // An end notice only pulls rebFim earlier, never later; its accent is full
                    // strength when "quebrou" is true and 0.6 otherwise.
                    if (rebFim > visao.inicioMs) {
                        rebFim = visao.inicioMs;
                    }
                    acento(visao.inicioMs, extra.has("quebrou") && extra.get("quebrou").getAsBoolean() ? 1f : 0.6f);
                    break;
                }
                // Grain fields come straight from the message; "solta" and "bate" are required.
                case "rel_grao": {
                    Grao g = new Grao();
                    // n() returns 0 for a missing key, so only a positive "t0" is used; otherwise
                    // the message start time is taken.
                    g.t0 = n(extra, "t0") > 0.0 ? extra.get("t0").getAsLong() : visao.inicioMs;
                    g.solta = extra.get("solta").getAsLong();
                    g.bate = extra.get("bate").getAsLong();
                    g.x = n(extra, "x");
                    g.y = n(extra, "y");
                    g.z = n(extra, "z");
                    g.r = n(extra, "r");
                    g.ox = n(extra, "ox");
                    g.oy = n(extra, "oy");
                    g.oz = n(extra, "oz");
                    g.ar = extra.has("ar") && extra.get("ar").getAsBoolean();
                    GRAOS.add(g);
                    break;
                }
                // "fimMs" is required; the slowdown "ritmo" defaults to 0.6.
                case "rel_poca": {
                    Poca p = new Poca();
                    p.ini = visao.inicioMs;
                    p.fim = extra.get("fimMs").getAsLong();
                    p.x = n(extra, "x");
                    p.y = n(extra, "y");
                    p.z = n(extra, "z");
                    p.r = n(extra, "r");
                    // has() is checked first, so an explicit 0 is kept rather than replaced by the
                    // default.
                    p.ritmo = extra.has("ritmo") ? n(extra, "ritmo") : 0.6;
                    POCAS.add(p);
                    break;
                }
                // The accent at "bate" is scheduled even for needles that are not stored.
                case "rel_agulha": {
                    if (extra.has("bate")) {
                        acento(extra.get("bate").getAsLong(), 0.7f);
                    }
                    boolean noAr = extra.has("noAr") && extra.get("noAr").getAsBoolean();
                    boolean profecia = extra.has("profecia") && extra.get("profecia").getAsBoolean();
                    // Only prophecy lines or in-air lines are kept; a plain ground needle
                    // contributes just its accent.
                    if (!profecia && !noAr) {
                        break;
                    }
                    Linha l = new Linha();
                    l.t0 = extra.get("t0").getAsLong();
                    l.bate = extra.get("bate").getAsLong();
                    l.bx = n(extra, "bx");
                    l.by = n(extra, "by");
                    l.bz = n(extra, "bz");
                    l.px = n(extra, "px");
                    l.py = n(extra, "py");
                    l.pz = n(extra, "pz");
                    // "ty" overrides the target height as ty - 0.2, and linhaProfecia draws the
                    // end at py + 0.2, so that line ends exactly at ty.
                    if (extra.has("ty")) {
                        l.py = n(extra, "ty") - 0.2;
                    }
                    // Lines that are not prophecies count as needles; this picks the amber colour
                    // and the larg radius in agulhaNoAr.
                    l.agulhada = !profecia;
                    l.noAr = noAr;
                    if (extra.has("larg")) {
                        l.larg = n(extra, "larg");
                    }
                    if (extra.has("marca")) {
                        l.marca = n(extra, "marca");
                    }
                    LINHAS.add(l);
                    break;
                }
                // Requires a loaded level; otherwise the message is ignored.
                case "rel_fantasma": {
                    Minecraft mc = Minecraft.m_91087_();
                    if (mc.f_91073_ == null) {
                        break;
                    }
                    // The start is converted to local wall-clock time: local now minus how long
                    // ago t0 was in server time, clamped at zero. Example: server now 10,500 and
                    // t0 10,000 gives a start 500 ms in the local past; a future t0 starts now.
                    long t0 = extra.has("t0") ? extra.get("t0").getAsLong() : visao.inicioMs;
                    fantasma = new RelojoeiroFantasma(mc.f_91073_,
                            System.currentTimeMillis() - Math.max(0L, agoraServidor() - t0));
                    break;
                }
                // A missing "pts" array gives an empty list.
                case "rel_ontens": {
                    JsonArray pts = extra.getAsJsonArray("pts");
                    // Length is rounded down to a whole number of triples; 10 numbers keep 9.
                    double[] lidos = new double[pts == null ? 0 : pts.size() - pts.size() % 3];
                    for (int i = 0; i < lidos.length; i++) {
                        lidos[i] = pts.get(i).getAsDouble();
                    }
                    ontens = lidos;
                    ontensT0 = visao.inicioMs;
                    // The visible duration defaults to 8800 ms when "ate" is absent.
                    ontensAte = extra.has("ate") ? extra.get("ate").getAsLong() : 8800L;
                    break;
                }
                // Hit flashes are stamped with local estimated server time and capped at the
                // newest twelve.
                case "rel_acerto": {
                    Acerto a = new Acerto();
                    // Using receipt time means the 450 ms flash in anelAcerto always plays in
                    // full, however late the message arrives.
                    a.t0 = agoraServidor();
                    a.x = n(extra, "px");
                    a.y = n(extra, "py");
                    a.z = n(extra, "pz");
                    a.tipo = (int) n(extra, "tipo");
                    ACERTOS.add(a);
                    while (ACERTOS.size() > 12) {
                        ACERTOS.remove(0);
                    }
                    break;
                }
                // The impact time defaults to start plus duration; at most 24 discs are kept,
                // oldest removed first.
                case "rel_parafuso": {
                    DiscoAr d = new DiscoAr();
                    d.t0 = visao.inicioMs;
                    d.bate = extra.has("bate") ? extra.get("bate").getAsLong() : visao.inicioMs + visao.duracaoMs;
                    d.x = n(extra, "x");
                    d.y = n(extra, "y");
                    d.z = n(extra, "z");
                    d.r = n(extra, "r");
                    PARAFUSOS_AR.add(d);
                    while (PARAFUSOS_AR.size() > 24) {
                        PARAFUSOS_AR.remove(0);
                    }
                    break;
                }
                // Explicit end of the event: all effect state is reset and ativo turns false.
                case "rel_fim":
                    limpar();
                    break;
                default:
                    break;
            }
        } catch (RuntimeException ignorado) {
            // pacote incompleto: o efeito é descartado
        }
    }

    /**
     * Returns 0.0 for a missing key; a present but non-numeric value throws and is caught by aoFx.
     */
    private static double n(JsonObject o, String chave) {
        return o.has(chave) ? o.get(chave).getAsDouble() : 0.0;
    }

    /**
     * Reads echo paths. Each point is [t, x, y, z, yaw] and each optional action is [dt, type].
     */
    private static void lerEcos(JsonObject extra) {
        // Cleared before parsing, so an exception part-way through leaves only the echoes read so
        // far.
        ECOS.clear();
        ecoT0 = extra.get("t0").getAsLong();
        ecoDur = extra.get("dur").getAsLong();
        int seguidores = 0;
        for (JsonElement el : extra.getAsJsonArray("ecos")) {
            JsonObject o = el.getAsJsonObject();
            Eco e = new Eco();
            e.nivel = o.get("n").getAsInt();
            // A partir do nono eco de nível 1, os restantes passam a ser desenhados só como pontos.
            if (e.nivel == 1 && ++seguidores > 8) {
                e.nivel = 2;
            }
            // Every array must exist and hold five numbers per point, or the parse throws.
            JsonArray pts = o.getAsJsonArray("p");
            int n = pts.size();
            e.t = new long[n];
            e.x = new double[n];
            e.y = new double[n];
            e.z = new double[n];
            e.yaw = new float[n];
            for (int i = 0; i < n; i++) {
                JsonArray p = pts.get(i).getAsJsonArray();
                e.t[i] = p.get(0).getAsLong();
                e.x[i] = p.get(1).getAsDouble();
                e.y[i] = p.get(2).getAsDouble();
                e.z[i] = p.get(3).getAsDouble();
                e.yaw[i] = p.get(4).getAsFloat();
            }
            // Without "a" the echo keeps the shared empty arrays, so EcoPose.acao sees no actions.
            if (o.has("a")) {
                JsonArray acoes = o.getAsJsonArray("a");
                e.adt = new long[acoes.size()];
                e.atipo = new int[acoes.size()];
                for (int i = 0; i < acoes.size(); i++) {
                    JsonArray a = acoes.get(i).getAsJsonArray();
                    e.adt[i] = a.get(0).getAsLong();
                    e.atipo[i] = a.get(1).getAsInt();
                }
            }
            // Echoes with no points are dropped; the drawing code indexes e.x[0] and needs at
            // least one point.
            if (n > 0) {
                ECOS.add(e);
            }
        }
    }

    /**
     * Fixed 64-slot ring of timed positions. ini is the oldest slot and n the count; when full,
     * the oldest slot is overwritten.
     */
    private static final class Rastro {
        static final int CAP = 64;
        final long[] t = new long[CAP];
        final double[] x = new double[CAP];
        final double[] y = new double[CAP];
        final double[] z = new double[CAP];
        int ini, n;

        /**
         * Adds a sample unless it is under 80 ms after the newest one.
         */
        void amostra(long t, double px, double py, double pz) {
            // The newest slot is (ini + n - 1) mod 64; with ini=60 and n=10 that is slot 5.
            if (n > 0) {
                int ultimo = (ini + n - 1) % CAP;
                if (t - this.t[ultimo] < RASTRO_PASSO_MS) {
                    return;
                }
            }
            int idx;
            // When full, the write goes over the oldest slot and ini advances. Example: ini=10,
            // n=64 writes slot 10 and ini becomes 11.
            if (n == CAP) {
                idx = ini;
                ini = (ini + 1) % CAP;
            } else {
                idx = (ini + n) % CAP;
                n++;
            }
            this.t[idx] = t;
            this.x[idx] = px;
            this.y[idx] = py;
            this.z[idx] = pz;
        }
    }

    /**
     * Runs once per client tick at the END phase, and only while the effects are active.
     */
    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent evt) {
        // Both checks come before the timeout, so an inactive state never calls limpar again.
        if (evt.phase != TickEvent.Phase.END || !ativo) {
            return;
        }
        // Uses the local wall clock, so this timeout works even if the server clock estimate
        // drifts.
        if (System.currentTimeMillis() - noticiaMs > SEM_NOTICIA_MS) {
            limpar();
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        Player eu = mc.f_91074_;
        if (mc.f_91073_ == null || eu == null) {
            return;
        }
        long agora = System.currentTimeMillis();
        long agoraServi = agoraServidor();

        // The local player sorts first, then the rest by distance to the local player, so the nine
        // sampled trails always include your own.
        List<Player> jogadores = new ArrayList<>(mc.f_91073_.m_6907_());
        jogadores.sort((a, b) -> a == eu ? -1 : b == eu ? 1
                : Double.compare(a.m_20280_(eu), b.m_20280_(eu)));
        Set<Integer> vivos = new HashSet<>();
        // Samples are taken at the local wall-clock time, which rastros and rastrosSuaves later
        // compare against.
        for (int i = 0; i < Math.min(RASTROS, jogadores.size()); i++) {
            Player p = jogadores.get(i);
            vivos.add(p.m_19879_());
            // Samples 0.9 above the player's Y; rastrosSuaves adds the same 0.9 to the live
            // position so the appended point lines up.
            RASTROS_POR_ID.computeIfAbsent(p.m_19879_(), k -> new Rastro())
                    .amostra(agora, p.m_20185_(), p.m_20186_() + 0.9, p.m_20189_());
        }
        // Trails of players who drop out of the nearest nine are discarded, so a player who
        // returns starts a fresh trail.
        RASTROS_POR_ID.keySet().retainAll(vivos);

        GRAOS.removeIf(g -> agoraServi > g.bate + 400L);
        POCAS.removeIf(p -> agoraServi > p.fim);
        LINHAS.removeIf(l -> agoraServi > l.bate + 300L);
        ECO_GOLPES.removeIf(t -> agoraServi > t + 600L);
        ACERTOS.removeIf(a -> agoraServi > a.t0 + 500L);
        PARAFUSOS_AR.removeIf(d -> agoraServi > d.bate + 250L);
        // Echoes are cleared 400 ms after their window, after fadeEco has already reached zero.
        if (!ECOS.isEmpty() && agoraServi > ecoT0 + ecoDur + 400L) {
            ECOS.clear();
        }
        // 4400 ms matches the end of the ghost fade in desenharFantasma.
        if (fantasma != null && agora - fantasma.inicioMs > 4400L) {
            fantasma = null;
        }
        if (ontens.length > 0 && agoraServi > ontensT0 + ontensAte + 1400L) {
            ontens = new double[0];
        }

        // The slowdown is the strongest among pools that contain the player horizontally and lie
        // within 3 blocks vertically, with ritmo floored at 0.05 before the square root. Example:
        // ritmo 0.6 gives about 0.775; ritmo 0 gives about 0.224.
        float tom = 1f;
        for (Poca p : POCAS) {
            double dx = eu.m_20185_() - p.x;
            double dz = eu.m_20189_() - p.z;
            // A pool counts only from its start time; its end is handled by pruning above.
            if (agoraServi >= p.ini && dx * dx + dz * dz <= p.r * p.r
                    && Math.abs(eu.m_20186_() - p.y) <= 3.0) {
                tom = Math.min(tom, (float) Math.sqrt(Math.max(0.05, p.ritmo)));
            }
        }
        tomDaPoca = tom;
    }

    /**
     * On logout the clock base is also forgotten, unlike limpar, so the next server re-bases from
     * scratch.
     */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evt) {
        limpar();
        // Also done here because limpar keeps the clock across events within one session.
        RELOGIO.esquecer();
        relogioBaseMs = Long.MIN_VALUE;
    }

    /**
     * Resets the effect state and turns ativo off. The clock, the generated textures and the
     * corposQuebrados flag survive.
     */
    private static void limpar() {
        ativo = false;
        setor = null;
        RASTROS_POR_ID.clear();
        eventoId = "";
        ECOS.clear();
        ECO_GOLPES.clear();
        GRAOS.clear();
        POCAS.clear();
        LINHAS.clear();
        ontens = new double[0];
        fantasma = null;
        horaBatida = Long.MIN_VALUE;
        rebFim = rebIni = Long.MIN_VALUE;
        tomDaPoca = 1f;
        corpoVisto = null;
        acentos = 0;
        GRAO_VEL.esquecer();
        ACERTOS.clear();
        PARAFUSOS_AR.clear();
        RelojoeiroNoAr.clienteLigado = false;
    }

    /**
     * Sand height relative to praca: linear in time since niveisMs and clamped. Example:
     * areia0=10, vAreia=-0.5, 4000 ms later gives 8, then clamped into [areiaMin, areiaMax].
     */
    static double areiaAgora(long agora) {
        return Math.max(areiaMin, Math.min(areiaMax, areia0 + vAreia * (agora - niveisMs) / 1000.0));
    }

    /**
     * Same extrapolation for the ceiling; render draws it only while it sits below tetoMax.
     */
    static double tetoAgora(long agora) {
        return Math.max(tetoMin, Math.min(tetoMax, teto0 + vTeto * (agora - niveisMs) / 1000.0));
    }

    /**
     * Package-visible access to the plain white texture; it generates all textures first if that
     * has not happened yet.
     */
    static ResourceLocation branco() {
        garantirTexturas();
        return TEX_BRANCO;
    }

    /**
     * Builds and registers the textures on first use. Texture upload and texture parameters need
     * the render thread, which the render path provides.
     */
    private static void garantirTexturas() {
        if (!texturas) {
            gerarTexturas(Minecraft.m_91087_());
            texturas = true;
        }
    }

    /**
     * Draws every effect for the frame at the AFTER_PARTICLES stage.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent evt) {
        // Other stages and an inactive state return at once.
        if (evt.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || !ativo) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        garantirTexturas();
        // Textures are ensured before this check, so they exist even while the boss is hidden.
        if (Chegada.bossOculto()) {
            return;
        }
        // Fractional server ms drives smooth motion. The pulse time t wraps every 3,600,000 ms so
        // the sine arguments stay small in seconds.
        double agoraExato = agoraServidorExato();
        long agora = (long) agoraExato;
        // Many helpers below take this value in a parameter called tSeg; it holds server
        // milliseconds.
        double t = (agoraExato % 3_600_000L) / 1000.0;
        float pt = evt.getPartialTick();
        Camera cam = evt.getCamera();
        Vec3 camPos = cam.m_90583_();
        PoseStack pose = evt.getPoseStack();

        // The nearest boss body to the camera, cached for up to a second. The visual anchor sits
        // 18 blocks above its interpolated position; without a body the hour, rewind and
        // centre-line effects are skipped.
        RelojoeiroCorpoEntity corpo = corpo(mc, camPos);
        Vec3 viz = corpo == null ? null : corpo.m_20318_(pt).m_82520_(0.0, 18.0, 0.0);

        // The push is matched by the pop in finally, so a throw while drawing cannot leave the
        // pose stack unbalanced.
        pose.m_85836_();
        Matrix4f mat = pose.m_85850_().m_252922_();
        Matrix3f nor = pose.m_85850_().m_252943_();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        try {

            // Heights are absolute; the ceiling counts as present only when at least 0.01 below
            // its maximum.
            double areiaY = praca + areiaAgora(agora);
            double tetoY = praca + tetoAgora(agora);
            // Helpers such as areiaETeto receive temTeto, so the ceiling rings follow the same
            // rule.
            boolean temTeto = tetoAgora(agora) < tetoMax - 0.01;

            // Each render type's vertices are written and passed to m_109912_ before the next type
            // starts, so layers come out in this order: base planes, glitter, discs, grain balls,
            // thin strips, ribbons, in-air warnings, soft points.
            RenderType areiaBase = RenderType.m_110458_(TEX_AREIA);
            VertexConsumer vcAreia = buf.m_6299_(areiaBase);
            plano(vcAreia, mat, nor, camPos, areiaY, 1, 1, 1, 1);
            if (temTeto) {
                plano(vcAreia, mat, nor, camPos, tetoY, 1, 1, 1, 1);
            }
            buf.m_109912_(areiaBase);

            // Two glitter layers pulse as 0.3 + 0.7·sin² with a period of about 1.96 s; the B
            // layer is 1.3 rad out of phase so the layers alternate.
            float pulsoA = (float) (0.3 + 0.7 * Math.pow(Math.sin(t * 1.6), 2));
            float pulsoB = (float) (0.3 + 0.7 * Math.pow(Math.sin(t * 1.6 + 1.3), 2));
            // Glitter sits 0.02 above the sand and 0.02 below the ceiling so it does not z-fight
            // the base plane.
            RenderType brilhoA = RenderType.m_110488_(TEX_GRAOS_A);
            VertexConsumer vcA = buf.m_6299_(brilhoA);
            plano(vcA, mat, nor, camPos, areiaY + 0.02, TEAL[0] * pulsoA, TEAL[1] * pulsoA, TEAL[2] * pulsoA, 1);
            if (temTeto) {
                plano(vcA, mat, nor, camPos, tetoY - 0.02, TEAL[0] * pulsoA, TEAL[1] * pulsoA, TEAL[2] * pulsoA, 1);
            }
            buf.m_109912_(brilhoA);
            RenderType brilhoB = RenderType.m_110488_(TEX_GRAOS_B);
            VertexConsumer vcB = buf.m_6299_(brilhoB);
            plano(vcB, mat, nor, camPos, areiaY + 0.02, TEAL[0] * pulsoB, TEAL[1] * pulsoB, TEAL[2] * pulsoB, 1);
            if (temTeto) {
                plano(vcB, mat, nor, camPos, tetoY - 0.02, TEAL[0] * pulsoB, TEAL[1] * pulsoB, TEAL[2] * pulsoB, 1);
            }
            buf.m_109912_(brilhoB);

            // Pools are dark discs 0.3 above their centre, 93% opaque at full fade.
            RenderType base = RenderType.m_110473_(TEX_BRANCO);
            VertexConsumer vfill = buf.m_6299_(base);
            for (Poca p : POCAS) {
                disco(vfill, mat, nor, camPos, p.x, p.y + 0.3, p.z, p.r, POCA, 0.93f * fadePoca(p, agora));
            }
            buf.m_109912_(base);
            RenderType bolaTipo = RenderType.m_110473_(TEX_BOLA);
            VertexConsumer vbola = buf.m_6299_(bolaTipo);
            for (Grao g : GRAOS) {
                bola(vbola, mat, nor, camPos, g, agora);
            }
            buf.m_109912_(bolaTipo);
            // All strip geometry below shares the white texture and one batch.
            RenderType fina = RenderType.m_234338_(TEX_BRANCO);
            VertexConsumer fio = buf.m_6299_(fina);

            // Air grains rise at 13 when the sand is not dropping faster than 0.01 per second and
            // the ceiling is still; otherwise they fall at -30. graosNoAr eases between the two
            // with a spring.
            double vy = (!(vAreia < -0.01) && vTeto == 0.0) ? 13.0 : -30.0;
            graosNoAr(fio, mat, nor, camPos, vy, areiaY);
            if (!FITA_NOVA) {
                rastros(fio, mat, nor, camPos);
                rebobinadaFitas(fio, mat, nor, camPos, agoraExato);
            }
            // setor returns false only once the sector is over, and the reference is cleared here.
            if (setor != null) {
                if (!setor(fio, mat, nor, camPos, agora)) {
                    setor = null;
                }
            }
            areiaETeto(fio, mat, nor, camPos, areiaY, tetoY, temTeto);
            // Hour rings and rewind rings are centred on the body anchor, so they need a body.
            if (viz != null) {
                hora(fio, mat, nor, camPos, viz, agora);
                rebobinar(fio, mat, nor, camPos, viz, agora);
            }
            for (Poca p : POCAS) {
                float f = fadePoca(p, agora);
                anel(fio, mat, nor, camPos, p.x, p.y + 0.32, p.z, EIXO_X, EIXO_Z, p.r, 0.22f, TEAL, 0.9f * f);
                anel(fio, mat, nor, camPos, p.x, p.y + 0.32, p.z, EIXO_X, EIXO_Z, p.r * 0.62, 0.06f, TEAL, 0.3f * f);
            }
            for (Linha l : LINHAS) {
                if (!l.agulhada) {
                    linhaProfecia(fio, mat, nor, camPos, l, agora);
                }
            }
            if (!FITA_NOVA) {
                ecosFitas(fio, mat, nor, camPos, agoraExato);
            }
            // Echo-hit rings are centred on the local player's interpolated position.
            ecoGolpes(fio, mat, nor, camPos, cam, mc.f_91074_.m_20318_(pt), agora);
            ontensFiguras(fio, mat, nor, camPos, cam, viz, agora);
            buf.m_109912_(fina);

            // The new ribbons set up their own render types, so they are drawn after the
            // thin-strip batch has been flushed.
            if (FITA_NOVA) {
                fitasSuaves(mc, buf, mat, nor, camPos, agoraExato, pt);
            }

            // In-air warnings use two passes of their own render types.
            avisosNoAr(mc, buf, mat, nor, camPos, cam, agora);

            RenderType pontos = RenderType.m_234338_(TEX_PONTO);
            VertexConsumer pv = buf.m_6299_(pontos);
            pontosMacios(pv, mat, nor, camPos, cam, viz, agoraExato);
            buf.m_109912_(pontos);
        } finally {
            pose.m_85849_();
        }

        // Bodies are drawn after the pop using the untranslated pose stack; each body call
        // translates by its own camera-relative offset.
        if (!corposQuebrados) {
            try {
                ecosCorpos(pose, camPos, mc, agoraExato);
                if (fantasma != null && corpo != null) {
                    desenharFantasma(mc, pose, camPos, corpo, pt);
                }
            } catch (RuntimeException | LinkageError falha) {
                // Uma falha no desenho dos corpos desliga-os até o fim da sessão.
                corposQuebrados = true;
                LoggerFactory.getLogger("DMZ/Bosses").warn(
                        "[relojoeiro] corpo do eco ou fantasma desligado nesta sessão: {}", falha.toString());
            }
        }
    }

    /**
     * Cached nearest body and the local time it was chosen.
     */
    private static RelojoeiroCorpoEntity corpoVisto;
    private static long corpoVistoMs;

    /**
     * Returns the cached body while it is not removed and was chosen under 1000 ms ago. Otherwise
     * it scans the level's entities for the nearest RelojoeiroCorpoEntity by squared distance to
     * the camera; null when none exists.
     */
    private static RelojoeiroCorpoEntity corpo(Minecraft mc, Vec3 camPos) {
        long agora = System.currentTimeMillis();
        // Refreshing at most once a second avoids an entity scan every frame.
        if (corpoVisto != null && !corpoVisto.m_213877_() && agora - corpoVistoMs < 1000L) {
            return corpoVisto;
        }
        corpoVisto = null;
        corpoVistoMs = agora;
        double melhor = Double.MAX_VALUE;
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e instanceof RelojoeiroCorpoEntity rc && !e.m_213877_()) {
                double d = rc.m_20238_(camPos);
                if (d < melhor) {
                    melhor = d;
                    corpoVisto = rc;
                }
            }
        }
        return corpoVisto;
    }

    private static boolean corposQuebrados;

    /**
     * Separate 256 KiB builder for the ghost, so its immediate buffer source does not share the
     * main one.
     */
    private static final BufferBuilder BUFFER_FANTASMA = new BufferBuilder(256 * 1024);

    /**
     * Draws a horizontal plane at height y as 7 × 7 tiles snapped to multiples of 256 blocks, so
     * the texture stays fixed to the world as the camera moves.
     */
    private static void plano(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam,
                              double y, float r, float g, float b, float a) {
        // floor keeps negative positions correct. Example: camera x=-10 gives cx=-1, so tiles span
        // x from -1024 to 768.
        int cx = (int) Math.floor(cam.f_82479_ / AZULEJO);
        int cz = (int) Math.floor(cam.f_82481_ / AZULEJO);
        for (int i = -RAIO_AZULEJOS; i <= RAIO_AZULEJOS; i++) {
            for (int j = -RAIO_AZULEJOS; j <= RAIO_AZULEJOS; j++) {
                double x0 = (cx + i) * (double) AZULEJO;
                double z0 = (cz + j) * (double) AZULEJO;
                double x1 = x0 + AZULEJO;
                double z1 = z0 + AZULEJO;
                vertice(vc, mat, nor, cam, x0, y, z0, 0f, 0f, r, g, b, a);
                vertice(vc, mat, nor, cam, x0, y, z1, 0f, 1f, r, g, b, a);
                vertice(vc, mat, nor, cam, x1, y, z1, 1f, 1f, r, g, b, a);
                vertice(vc, mat, nor, cam, x1, y, z0, 1f, 0f, r, g, b, a);
            }
        }
    }

    /**
     * Every vertex is written relative to the camera in floats to keep precision far from the
     * origin. Normal is fixed up, overlay is none, and the light value is constant.
     */
    private static void vertice(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam,
                                double x, double y, double z, float u, float v,
                                float r, float g, float b, float a) {
        // Chained in the order the vertex format expects: position, colour, UV, overlay, light,
        // normal, end.
        vc.m_252986_(mat, (float) (x - cam.f_82479_), (float) (y - cam.f_82480_), (float) (z - cam.f_82481_))
                .m_85950_(r, g, b, a)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(nor, 0f, 1f, 0f)
                .m_5752_();
    }

    /**
     * Unit axes passed as the u, v basis of rings: X/Z for horizontal rings, X/Y for the dial
     * plane.
     */
    private static final double[] EIXO_X = {1, 0, 0};
    private static final double[] EIXO_Y = {0, 1, 0};
    private static final double[] EIXO_Z = {0, 0, 1};

    /**
     * GRAO_VEL eases the air-grain speed toward the target. graoCurso is the accumulated travel in
     * blocks.
     */
    private static final MolaCritica GRAO_VEL = new MolaCritica();
    private static double graoCurso;

    /**
     * Draws 160 air grains; positions come from hash, so each grain is the same from frame to
     * frame.
     */
    private static void graosNoAr(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam,
                                  double vy, double areiaY) {
        double dt = BossQuadro.dt();
        // The spring moves the speed toward vy with parameter 0.35 over the frame time, and the
        // travel integrates that speed.
        graoCurso += GRAO_VEL.passo(vy, 0.35, dt) * dt;
        // Travel is reset past ±1e7 to keep precision; the vertical wrap below makes the jump at
        // most one cycle.
        if (graoCurso > 1e7 || graoCurso < -1e7) {
            graoCurso = 0.0;
        }
        double curso = graoCurso;
        final int n = 160;
        final int largura = 96;
        final int altura = 120;
        final double nivel = 1.0;
        for (int i = 0; i < n; i++) {
            double jx = hash(i, 1);
            double jz = hash(i, 2);
            double fase = hash(i, 3);
            double vivo = hash(i, 4);
            // Horizontal positions wrap in 1/16-block steps inside a 192-block square centred on
            // the camera: floorMod over 3072 sixteenths gives 0..192, minus 96.
            double relX = Math.floorMod((long) (jx * 4096.0 - cam.f_82479_ * 16), (long) (largura * 32)) / 16.0;
            double x = relX - largura + cam.f_82479_;
            double relZ = Math.floorMod((long) (jz * 4096.0 - cam.f_82481_ * 16), (long) (largura * 32)) / 16.0;
            double z = relZ - largura + cam.f_82481_;
            // Vertical position wraps in a 120-block column centred on the camera. Each grain
            // moves at 0.6 to 1.6 times the travel; the second modulo makes negative travel wrap
            // upward.
            double relY = (fase * altura + curso * nivel * (0.6 + vivo)) % altura;
            relY = ((relY % altura) + altura) % altura;
            double y = relY - altura / 2.0 + cam.f_82480_;
            // Grains below the current sand surface are not drawn.
            if (y < areiaY) {
                continue;
            }
            // Half-size 0.08 to 0.19 and alpha 0.25 to 0.75, both from per-grain hashes.
            float meia = 0.08f + (float) vivo * 0.11f;
            float a = 0.25f + 0.5f * (float) jx;
            quadrado(vc, mat, nor, cam, x, y, z, meia, TEAL[0], TEAL[1], TEAL[2], a);
        }
    }

    /**
     * Integer hash of (i, s) to a double in [0, 1) with 65536 steps; the same inputs always give
     * the same value.
     */
    private static double hash(int i, int s) {
        long h = (i * 2654435761L + s * 40503L) & 0xFFFFFFFFL;
        h = ((h ^ (h >>> 13)) * 1274126177L) & 0xFFFFFFFFL;
        h = (h ^ (h >>> 16)) & 0xFFFFFFFFL;
        return (h & 0xFFFF) / 65536.0;
    }

    /**
     * Vertical quad centred at (cx, cy, cz) with half-size meia, turned to face the camera
     * horizontally.
     */
    private static void quadrado(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam,
                                 double cx, double cy, double cz, float meia,
                                 float r, float g, float b, float a) {
        double dx = cx - cam.f_82479_;
        double dz = cz - cam.f_82481_;
        // The side vector is the horizontal direction to the camera turned 90°. The 1e-5 keeps the
        // division finite when the camera is directly above.
        double comp = Math.sqrt(dx * dx + dz * dz) + 1e-5;
        double sx = dz / comp * meia;
        double sz = -dx / comp * meia;
        vertice(vc, mat, nor, cam, cx - sx, cy - meia, cz - sz, 0f, 0f, r, g, b, a);
        vertice(vc, mat, nor, cam, cx + sx, cy - meia, cz + sz, 1f, 0f, r, g, b, a);
        vertice(vc, mat, nor, cam, cx + sx, cy + meia, cz + sz, 1f, 1f, r, g, b, a);
        vertice(vc, mat, nor, cam, cx - sx, cy + meia, cz - sz, 0f, 1f, r, g, b, a);
    }

    /**
     * Camera-facing billboard with half-size tam, built from the camera's two basis vectors.
     * Nearly invisible alphas are skipped.
     */
    private static void cartaz(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam, Camera c,
                               double cx, double cy, double cz, float tam,
                               float r, float g, float b, float a) {
        if (a <= 0.003f) {
            return;
        }
        // UVs run from 0 to 1 across the quad, so textured types such as the soft dot show the
        // full image.
        Vector3f pd = c.m_252775_();
        Vector3f pc = c.m_253028_();
        double lx = pd.x() * tam;
        double ly = pd.y() * tam;
        double lz = pd.z() * tam;
        double ux = pc.x() * tam;
        double uy = pc.y() * tam;
        double uz = pc.z() * tam;
        vertice(vc, mat, nor, cam, cx - lx - ux, cy - ly - uy, cz - lz - uz, 0f, 1f, r, g, b, a);
        vertice(vc, mat, nor, cam, cx + lx - ux, cy + ly - uy, cz + lz - uz, 1f, 1f, r, g, b, a);
        vertice(vc, mat, nor, cam, cx + lx + ux, cy + ly + uy, cz + lz + uz, 1f, 0f, r, g, b, a);
        vertice(vc, mat, nor, cam, cx - lx + ux, cy - ly + uy, cz - lz + uz, 0f, 0f, r, g, b, a);
    }

    /**
     * Strip from point 1 to point 2 of width espessura, turned to face the camera. Alpha runs from
     * a1 at the start to a2 at the end.
     */
    private static void fita(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam,
                             double x1, double y1, double z1, double x2, double y2, double z2,
                             float espessura, float[] cor, float a1, float a2) {
        if (a1 <= 0.003f && a2 <= 0.003f) {
            return;
        }
        // Quantities are relative to the camera only through the midpoint; endpoints stay absolute
        // until vertice subtracts the camera.
        double det_x = x2 - x1, det_y = y2 - y1, det_z = z2 - z1;
        double mx = (x1 + x2) * 0.5 - cam.f_82479_;
        double my = (y1 + y2) * 0.5 - cam.f_82480_;
        double mz = (z1 + z2) * 0.5 - cam.f_82481_;

        // The side vector is the cross product of the segment direction and the camera-to-midpoint
        // vector, so the strip lies flat toward the viewer.
        double px = det_y * mz - det_z * my;
        double py = det_z * mx - det_x * mz;
        double pz = det_x * my - det_y * mx;
        double comp = Math.sqrt(px * px + py * py + pz * pz);
        // A segment pointing straight at the camera, or one of zero length, has no side vector and
        // is skipped.
        if (comp < 1e-6) {
            return;
        }
        double f = (espessura * 0.5) / comp;
        px *= f;
        py *= f;
        pz *= f;
        vertice(vc, mat, nor, cam, x1 - px, y1 - py, z1 - pz, 0.5f, 0.5f, cor[0], cor[1], cor[2], a1);
        vertice(vc, mat, nor, cam, x1 + px, y1 + py, z1 + pz, 0.5f, 0.5f, cor[0], cor[1], cor[2], a1);
        vertice(vc, mat, nor, cam, x2 + px, y2 + py, z2 + pz, 0.5f, 0.5f, cor[0], cor[1], cor[2], a2);
        vertice(vc, mat, nor, cam, x2 - px, y2 - py, z2 - pz, 0.5f, 0.5f, cor[0], cor[1], cor[2], a2);
    }

    /**
     * Circle of strips in the plane spanned by unit vectors u and v, starting at centre + u·raio.
     */
    private static void anel(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam,
                             double cx, double cy, double cz, double[] u, double[] v,
                             double raio, float esp, float[] cor, float alpha) {
        if (alpha <= 0.003f || raio <= 0.01) {
            return;
        }
        // Segment count is raio × 1.4 clamped to 24..128: radius 10 gives 24, 50 gives 70, 150
        // gives 128.
        int segs = (int) Math.max(24, Math.min(128, raio * 1.4));
        double px = cx + u[0] * raio, py = cy + u[1] * raio, pz = cz + u[2] * raio;
        for (int i = 1; i <= segs; i++) {
            double ang = (Math.PI * 2.0 * i) / segs;
            double ca = Math.cos(ang), sa = Math.sin(ang);
            double qx = cx + (u[0] * ca + v[0] * sa) * raio;
            double qy = cy + (u[1] * ca + v[1] * sa) * raio;
            double qz = cz + (u[2] * ca + v[2] * sa) * raio;
            fita(vc, mat, nor, cam, px, py, pz, qx, qy, qz, esp, cor, alpha, alpha);
            px = qx;
            py = qy;
            pz = qz;
        }
    }

    /**
     * Horizontal filled disc as 48 wedges; each wedge is a quad whose fourth vertex repeats the
     * centre, so it draws as a triangle.
     */
    private static void disco(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam,
                              double cx, double cy, double cz, double raio, float[] cor, float alpha) {
        if (alpha <= 0.003f) {
            return;
        }
        int segs = 48;
        for (int i = 0; i < segs; i++) {
            double a1 = (Math.PI * 2.0 * i) / segs;
            double a2 = (Math.PI * 2.0 * (i + 1)) / segs;
            vertice(vc, mat, nor, cam, cx, cy, cz, 0.5f, 0.5f, cor[0], cor[1], cor[2], alpha);
            vertice(vc, mat, nor, cam, cx + Math.cos(a1) * raio, cy, cz + Math.sin(a1) * raio,
                    0.5f, 0.5f, cor[0], cor[1], cor[2], alpha);
            vertice(vc, mat, nor, cam, cx + Math.cos(a2) * raio, cy, cz + Math.sin(a2) * raio,
                    0.5f, 0.5f, cor[0], cor[1], cor[2], alpha);
            vertice(vc, mat, nor, cam, cx, cy, cz, 0.5f, 0.5f, cor[0], cor[1], cor[2], alpha);
        }
    }

    /**
     * Smoothstep of x between a and b, clamped to 0..1. Example: a=0, b=200, x=100 gives 0.5.
     */
    private static double smooth(double a, double b, double x) {
        double k = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return k * k * (3.0 - 2.0 * k);
    }

    /**
     * Cubic ease-out of x clamped to 0..1. Example: 0.5 gives 0.875.
     */
    private static double easeOut(double x) {
        double k = 1.0 - Math.max(0, Math.min(1, x));
        return 1.0 - k * k * k;
    }

    /**
     * Shared scratch arrays. Each call overwrites them, so callers must read the result before the
     * next call.
     */
    private static final double[] CANTOS = new double[12];

    private static final double[] CABECA = new double[3];

    /**
     * Point at fraction g along a trail, where g=0 is the newest sample and g=1 the oldest. Writes
     * x, y, z into saida and returns false when there is no point.
     */
    private static boolean noRastro(Rastro r, double g, double[] saida) {
        // With new ribbons the lookup is handed to RastroFita.noCaminho with the ring's layout.
        if (FITA_NOVA) {
            return RastroFita.noCaminho(r.x, r.y, r.z, r.ini, r.n, r.t.length, g, saida);
        }
        if (r.n < 3) {
            return false;
        }
        // The older path interpolates linearly and needs three samples. Example: n=5, g=0.25 gives
        // i=3, so seg 3 and fr 0 (slot ini+3). g=0 gives i=4, seg is clamped to 3 and fr=1, the
        // newest sample.
        double i = (r.n - 1) * (1.0 - Math.max(0, Math.min(1, g)));
        int seg = (int) Math.floor(i);
        if (seg >= r.n - 1) {
            seg = r.n - 2;
        }
        double fr = i - seg;
        int e = (r.ini + seg) % Rastro.CAP;
        int d = (r.ini + seg + 1) % Rastro.CAP;
        saida[0] = r.x[e] + (r.x[d] - r.x[e]) * fr;
        saida[1] = r.y[e] + (r.y[d] - r.y[e]) * fr;
        saida[2] = r.z[e] + (r.z[d] - r.z[e]) * fr;
        return true;
    }

    /**
     * Length of the sweep that ends exactly at the hour strike.
     */
    private static final double REBOBINADA_MS = 450.0;

    /**
     * Progress of the pre-strike sweep in the 450 ms before horaBatida, or -1 outside it.
     * Smoothstep times a ramp from 0.35 to 1: 225 ms before the strike, g=0.5 gives 0.5 × 0.675 =
     * 0.3375.
     */
    private static double rebobinadaDaHora(double tSeg) {
        if (horaBatida == Long.MIN_VALUE) {
            return -1;
        }
        double g = (tSeg - (horaBatida - REBOBINADA_MS)) / REBOBINADA_MS;
        if (g < 0 || g > 1) {
            return -1;
        }
        // The result grows from 0 to 1 over the window and drives the head from the newest end
        // toward the oldest.
        return g * g * (3.0 - 2.0 * g) * (0.35 + 0.65 * g);
    }

    /**
     * Older-style sweep: for each trail, a head at g plus up to six trailing segments.
     */
    private static void rebobinadaFitas(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam, double tSeg) {
        double g = rebobinadaDaHora(tSeg);
        if (g < 0 || RASTROS_POR_ID.isEmpty()) {
            return;
        }
        // Each trailing step is 0.035 back toward the newest end, and alpha falls from 0.95 to 0
        // along the six segments.
        final int trilha = 6;
        final double janela = 0.035;
        for (Rastro r : RASTROS_POR_ID.values()) {
            if (!noRastro(r, g, CABECA)) {
                continue;
            }
            double px = CABECA[0], py = CABECA[1], pz = CABECA[2];
            // The tail stops early when it would pass g=0 or the trail lookup fails.
            for (int i = 1; i <= trilha; i++) {
                double gg = g - i * janela;
                if (gg < 0 || !noRastro(r, gg, CABECA)) {
                    break;
                }
                float f1 = 0.95f * (1f - (i - 1) / (float) trilha);
                float f2 = 0.95f * (1f - (float) i / trilha);
                fita(vc, mat, nor, cam, px, py, pz, CABECA[0], CABECA[1], CABECA[2], 0.5f, TEAL_C, f1, f2);
                px = CABECA[0];
                py = CABECA[1];
                pz = CABECA[2];
            }
        }
    }

    /**
     * Bright heads for the pre-strike sweep and, during a rewind, three dots cycling along every
     * trail.
     */
    private static void rebobinadaCabecas(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam, Camera c, double tSeg) {
        if (RASTROS_POR_ID.isEmpty()) {
            return;
        }
        double g = rebobinadaDaHora(tSeg);
        // Receives server ms in tSeg, truncated to match rebobinarAgora's long input.
        float rb = rebobinarAgora((long) tSeg);
        if (g < 0 && rb <= 0f) {
            return;
        }
        for (Rastro r : RASTROS_POR_ID.values()) {
            if (g >= 0 && noRastro(r, g, CABECA)) {
                cartaz(vc, mat, nor, cam, c, CABECA[0], CABECA[1], CABECA[2], 1.1f,
                        TEAL[0], TEAL[1], TEAL[2], 0.55f);
                cartaz(vc, mat, nor, cam, c, CABECA[0], CABECA[1], CABECA[2], 0.4f,
                        TEAL_C[0], TEAL_C[1], TEAL_C[2], 1f);
            }
            // Dots run from the newest end to the oldest every 900 ms, one third of a cycle apart,
            // with alpha 0.85·sin(π·phase) scaled by the rewind envelope.
            if (rb > 0f) {
                // The phase is measured from rebIni, so every rewind starts its dots at the newest
                // end.
                double traco = (tSeg - rebIni) % 900.0 / 900.0;
                for (int i = 0; i < 3; i++) {
                    double fase = (traco + i / 3.0) % 1.0;
                    double fg = fase * fase * (3.0 - 2.0 * fase);
                    if (!noRastro(r, fg, CABECA)) {
                        break;
                    }
                    float a = (float) (0.85 * Math.sin(Math.PI * fase)) * rb;
                    cartaz(vc, mat, nor, cam, c, CABECA[0], CABECA[1], CABECA[2], 0.3f,
                            TEAL_C[0], TEAL_C[1], TEAL_C[2], a);
                }
            }
        }
    }

    /**
     * Each echo hit becomes a ring facing the camera, centred one block above the player.
     */
    private static void ecoGolpes(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam,
                                  Camera c, Vec3 vista, long agora) {
        if (ECO_GOLPES.isEmpty()) {
            return;
        }
        Vector3f pd = c.m_252775_();
        Vector3f pc = c.m_253028_();
        double[] u = {pd.x(), pd.y(), pd.z()};
        double[] v = {pc.x(), pc.y(), pc.z()};
        for (Long t : ECO_GOLPES) {
            // Life is 540 ms; hits in the future or past their life are skipped.
            double idade = (agora - t) / 540.0;
            if (idade < 0 || idade >= 1) {
                continue;
            }
            // Radius eases from 1 to 9 while alpha falls linearly from 1 to 0.
            double raio = 1.0 + 8.0 * easeOut(idade);
            anel(vc, mat, nor, cam, vista.f_82479_, vista.f_82480_ + 1.0, vista.f_82481_, u, v, raio, 0.25f, TEAL,
                    (float) (1.0 - idade));
        }
    }

    /**
     * 600 ms fade-in after ontensT0 and 1200 ms fade-out after ontensT0 + ontensAte.
     */
    private static float fadeOntens(long agora) {
        return (float) (smooth(ontensT0, ontensT0 + 600, agora)
                * (1.0 - smooth(ontensT0 + ontensAte, ontensT0 + ontensAte + 1200, agora)));
    }

    /**
     * Draws a simple glowing figure at each stored point: body posts to 1.75 plus two arms, spread
     * across the view.
     */
    private static void ontensFiguras(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam,
                                      Camera c, Vec3 vista, long agora) {
        if (ontens.length == 0) {
            return;
        }
        float fade = fadeOntens(agora);
        if (fade <= 0) {
            return;
        }
        Vector3f pd = c.m_252775_();

        // The horizontal part of the camera's first basis vector, normalised, sets which way the
        // arms spread, so figures read the same from any heading.
        double ux = pd.x(), uz = pd.z();
        double comp = Math.sqrt(ux * ux + uz * uz) + 1e-6;
        ux /= comp;
        uz /= comp;
        double[] meio = centroOntens(vista);
        for (int i = 0; i + 2 < ontens.length; i += 3) {
            double x = ontens[i], y = ontens[i + 1], z = ontens[i + 2];

            fita(vc, mat, nor, cam, x, y, z, x, y + 0.5, z, 0.42f, TEAL, 0.5f * fade, 0.5f * fade);
            fita(vc, mat, nor, cam, x, y + 0.5, z, x, y + 1.75, z, 0.42f, TEAL, 0.5f * fade, 0.5f * fade);

            fita(vc, mat, nor, cam, x - ux * 0.34, y + 1.25, z - uz * 0.34,
                    x - ux * 0.22, y + 2.2, z - uz * 0.22, 0.12f, TEAL, 0.6f * fade, 0.6f * fade);
            fita(vc, mat, nor, cam, x + ux * 0.34, y + 1.25, z + uz * 0.34,
                    x + ux * 0.22, y + 2.2, z + uz * 0.22, 0.12f, TEAL, 0.6f * fade, 0.6f * fade);
            // Figures 0, 9, 18, ... get a faint two-part line from their head to the shared centre
            // point.
            if (meio != null && (i / 3) % 9 == 0) {
                double ex = (x + meio[0]) * 0.5;
                double ey = (y + 2.2 + meio[1]) * 0.5;
                double ez = (z + meio[2]) * 0.5;
                fita(vc, mat, nor, cam, x, y + 2.2, z, ex, ey, ez, 0.05f, TEAL, 0.14f * fade, 0.14f * fade);
                fita(vc, mat, nor, cam, ex, ey, ez, meio[0], meio[1], meio[2], 0.05f, TEAL, 0.14f * fade, 0.14f * fade);
            }
        }
    }

    /**
     * Midpoint between the average figure head height (y + 2.2) and the body anchor; null without
     * an anchor or figures.
     */
    private static double[] centroOntens(Vec3 vista) {
        if (vista == null || ontens.length < 3) {
            return null;
        }
        double sx = 0, sy = 0, sz = 0;
        int n = ontens.length / 3;
        for (int i = 0; i + 2 < ontens.length; i += 3) {
            sx += ontens[i];
            sy += ontens[i + 1];
            sz += ontens[i + 2];
        }
        // n is taken from the truncated length, matching the loop's triple count.
        return new double[]{(sx / n + vista.f_82479_) * 0.5, ((sy / n + 2.2) + vista.f_82480_) * 0.5,
                (sz / n + vista.f_82481_) * 0.5};
    }

    /**
     * All soft-dot billboards for the frame, drawn in one batch with the dot texture.
     */
    private static void pontosMacios(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam,
                                     Camera c, Vec3 vista, double tSeg) {
        long agora = (long) tSeg;

        rebobinadaCabecas(vc, mat, nor, cam, c, tSeg);

        if (!ECOS.isEmpty()) {
            double dt = tSeg - ecoT0;
            float fade = fadeEco(agora);
            if (dt >= 0 && fade > 0) {
                // Q is shared with ecosSuaves and corpoDoEco; this is safe because those run one
                // after another on the same thread.
                double[] pose = Q;
                for (Eco e : ECOS) {
                    if (e.nivel != 2) {
                        continue;
                    }
                    EcoPose.noCaminho(e.t, e.x, e.y, e.z, e.yaw, dt, pose);
                    cartaz(vc, mat, nor, cam, c, pose[0], pose[1] + 0.9, pose[2], 0.9f,
                            TEAL[0], TEAL[1], TEAL[2], 0.5f * fade);
                    cartaz(vc, mat, nor, cam, c, pose[0], pose[1] + 0.9, pose[2], 0.25f,
                            TEAL_C[0], TEAL_C[1], TEAL_C[2], 0.9f * fade);
                }
            }
        }

        if (ontens.length > 0) {
            float fade = fadeOntens(agora);
            if (fade > 0) {
                for (int i = 0; i + 2 < ontens.length; i += 3) {
                    cartaz(vc, mat, nor, cam, c, ontens[i], ontens[i + 1] + 1.75, ontens[i + 2], 0.34f,
                            TEAL_C[0], TEAL_C[1], TEAL_C[2], 0.8f * fade);
                }
            }
        }

        float rb = rebobinarAgora(agora);
        if (vista != null && rb > 0f) {
            cartaz(vc, mat, nor, cam, c, vista.f_82479_, vista.f_82480_, vista.f_82481_, 3.2f,
                    TEAL[0], TEAL[1], TEAL[2], 0.55f * rb);
        }

        // Pool motes use a pulse time in seconds wrapping every hour.
        double t = agora % 3_600_000L / 1000.0;
        for (Poca p : POCAS) {
            float fade = fadePoca(p, agora);
            if (fade <= 0) {
                continue;
            }
            for (int i = 0; i < 90; i++) {
                double ang = hash(i, 11) * Math.PI * 2.0;
                // The square root of the hash spreads motes evenly over the disc area rather than
                // bunching at the centre.
                double raio = Math.sqrt(hash(i, 12)) * p.r * 0.95;
                double alt = (hash(i, 13) * 2.6 + t * (0.5 + hash(i, 14) * 0.6)) % 2.6;
                cartaz(vc, mat, nor, cam, c, p.x + Math.cos(ang) * raio, p.y + 0.3 + alt,
                        p.z + Math.sin(ang) * raio, (float) (0.05 + hash(i, 15) * 0.06),
                        0.5f, 0.92f, 0.82f, (float) (0.55 * (1.0 - alt / 2.6)) * fade);
            }
        }

        // Grains in flight get twelve trailing sparks, each lagging by 0.04 in the squared
        // progress, with fading alpha.
        for (Grao g : GRAOS) {
            if (agora < g.solta || agora > g.bate) {
                continue;
            }
            double k = (agora - g.solta) / (double) Math.max(1, g.bate - g.solta);
            for (int i = 0; i < 12; i++) {
                // Clamped at zero, so early in the flight the later sparks sit on the origin.
                double kk = Math.max(0, k * k - 0.04 * i);
                double px = g.ox + (g.x - g.ox) * kk;
                double py = g.oy + (g.y + 1.6 - g.oy) * kk;
                double pz = g.oz + (g.z - g.oz) * kk;
                cartaz(vc, mat, nor, cam, c, px + (hash(i, 21) - 0.5) * 1.2,
                        py + (hash(i, 22) - 0.5) * 1.2, pz + (hash(i, 23) - 0.5) * 1.2, 0.12f,
                        0.5f, 0.92f, 0.82f, 0.5f * (1f - i / 12f));
            }
        }
    }

    /**
     * Draws the ghost through its own entity renderer at the boss body's interpolated position.
     */
    private static void desenharFantasma(Minecraft mc, PoseStack pose, Vec3 cam,
                                         RelojoeiroCorpoEntity corpo, float pt) {
        RelojoeiroFantasma f = fantasma;
        long decorrido = System.currentTimeMillis() - f.inicioMs;
        // Brightness fades in over the first 200 ms and out between 3800 and 4400 ms of local
        // time; the ghost reads it when rendered.
        f.brilho = (float) (smooth(0, 200, decorrido) * (1.0 - smooth(3800, 4400, decorrido)));
        if (f.brilho <= 0.01f) {
            return;
        }
        Vec3 vista = corpo.m_20318_(pt);
        f.m_6034_(vista.f_82479_, vista.f_82480_, vista.f_82481_);
        f.fase(corpo.fase());
        // The renderer is looked up for the ghost entity, and the ghost takes the body's current
        // phase before drawing.
        EntityRenderer<? super RelojoeiroFantasma> render = mc.m_91290_().m_114382_(f);
        // A dedicated immediate buffer source; finally ends its batch and pops the pose even if
        // the renderer throws.
        MultiBufferSource.BufferSource buf = MultiBufferSource.m_109898_(BUFFER_FANTASMA);
        pose.m_85836_();
        pose.m_85837_(vista.f_82479_ - cam.f_82479_, vista.f_82480_ - cam.f_82480_, vista.f_82481_ - cam.f_82481_);
        try {
            render.m_7392_(f, 0f, pt, pose, buf, 15728880);
        } finally {
            buf.m_109911_();
            pose.m_85849_();
        }
    }

    /**
     * Echo fade: in over 150 ms after ecoT0, out over the last 300 ms of ecoDur.
     */
    private static float fadeEco(long agora) {
        return (float) (smooth(ecoT0, ecoT0 + 150, agora) * (1.0 - smooth(ecoT0 + ecoDur - 300, ecoT0 + ecoDur, agora)));
    }

    /**
     * Older-style echo strips: the recorded path up to now, ending at the interpolated current
     * pose, 0.9 above the recorded height.
     */
    private static void ecosFitas(VertexConsumer vc, Matrix4f mat, Matrix3f nor,
                                  Vec3 cam, double tSeg) {
        if (ECOS.isEmpty()) {
            return;
        }
        double dt = tSeg - ecoT0;
        float fade = fadeEco((long) tSeg);
        if (dt < 0 || fade <= 0) {
            return;
        }
        double[] pose = Q;
        for (Eco e : ECOS) {
            float larg = e.nivel == 0 ? 0.50f : e.nivel == 1 ? 0.24f : 0.16f;
            float alpha = (e.nivel == 0 ? 0.80f : e.nivel == 1 ? 0.42f : 0.34f) * fade;
            EcoPose.noCaminho(e.t, e.x, e.y, e.z, e.yaw, dt, pose);
            int n = 0;
            // n counts samples whose time has passed. The last drawn segment ends at the live pose
            // instead of sample n, so the strip tip moves smoothly.
            while (n < e.t.length && e.t[n] <= dt) {
                n++;
            }
            // Always indexes sample 0; lerEcos keeps only echoes with at least one point.
            double px = e.x[0], py = e.y[0] + 0.9, pz = e.z[0];
            for (int i = 1; i <= n; i++) {
                boolean viva = i == n;
                double nx = viva ? pose[0] : e.x[i];
                double ny = (viva ? pose[1] : e.y[i]) + 0.9;
                double nz = viva ? pose[2] : e.z[i];
                // Alpha rises from 0.4 at the oldest end to 1 at the live tip, scaled by the
                // echo's level and the window fade.
                float a1 = alpha * (0.4f + 0.6f * (i - 1) / Math.max(1, n));
                float a2 = alpha * (0.4f + 0.6f * i / Math.max(1, n));
                fita(vc, mat, nor, cam, px, py, pz, nx, ny, nz, larg, TEAL, a1, a2);
                px = nx;
                py = ny;
                pz = nz;
            }
        }
    }

    /**
     * Builds the smoothed ribbons for the frame and draws them in two passes: a body pass and a
     * glow pass.
     */
    private static void fitasSuaves(Minecraft mc, MultiBufferSource.BufferSource buf,
                                    Matrix4f mat, Matrix3f nor, Vec3 cam, double tSeg, float pt) {
        // Strips are pooled. The count is reset each frame, and the builders claim strips through
        // tira().
        tirasUsadas = 0;
        rastrosSuaves(mc, cam, pt, rebobinarAgora((long) tSeg) > 0.5f);
        rebobinadaSuave(cam, tSeg);
        ecosSuaves(cam, tSeg);
        if (tirasUsadas == 0) {
            return;
        }

        // When a shader pack is reported in use, the body pass switches render type and the glow
        // is scaled to 0.65. Any failure of the check is treated as no shader pack.
        boolean sombras;
        try {
            sombras = IrisCompat.isShaderPackInUse(mc.f_91073_.m_46467_());
        } catch (RuntimeException | LinkageError ignorado) {
            sombras = false;
        }
        // BossSemNevoa.tipo wraps both render types.
        RenderType a = BossSemNevoa.tipo(sombras ? RenderType.m_110473_(TEX_FITA)
                : RenderType.m_234338_(TEX_FITA));
        VertexConsumer vcA = buf.m_6299_(a);
        for (int i = 0; i < tirasUsadas; i++) {
            emitir(vcA, mat, nor, cam, tiras[i], false, 1f);
        }
        buf.m_109912_(a);
        RenderType b = BossSemNevoa.tipo(RenderType.m_110488_(TEX_FITA_BRILHO));
        VertexConsumer vcB = buf.m_6299_(b);
        for (int i = 0; i < tirasUsadas; i++) {
            // The glow pass reads the b strength channel instead of a.
            emitir(vcB, mat, nor, cam, tiras[i], true, sombras ? 0.65f : 1f);
        }
        buf.m_109912_(b);
    }

    /**
     * Older-style player trails: one strip per pair of samples, faded by age.
     */
    private static void rastros(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam) {
        long agora = System.currentTimeMillis();
        Minecraft mc = Minecraft.m_91087_();
        for (Map.Entry<Integer, Rastro> e : RASTROS_POR_ID.entrySet()) {
            Rastro r = e.getValue();
            if (r.n < 2) {
                continue;
            }
            boolean voceMesmo = mc.f_91074_ != null && e.getKey() == mc.f_91074_.m_19879_();
            float larg = voceMesmo ? 0.42f : 0.30f;
            for (int i = 0; i + 1 < r.n; i++) {
                int a = (r.ini + i) % Rastro.CAP;
                int b = (r.ini + i + 1) % Rastro.CAP;
                // Strength is 1 minus age/RASTRO_MS, squared and scaled to 0.55. Example: a 2500
                // ms old end gives 0.5² × 0.55 ≈ 0.14.
                float fa = 1f - Math.min(1f, (agora - r.t[a]) / (float) RASTRO_MS);
                float fb = 1f - Math.min(1f, (agora - r.t[b]) / (float) RASTRO_MS);
                if (fb <= 0f) {
                    continue;
                }
                fita(vc, mat, nor, cam, r.x[a], r.y[a], r.z[a], r.x[b], r.y[b], r.z[b], larg, TEAL,
                        fa * fa * 0.55f, fb * fb * 0.55f);
            }
        }
    }

    /**
     * At most 64 strips per frame across trails, sweeps and echoes.
     */
    private static final int TIRAS_MAX = 64;
    /**
     * The array grows by doubling (8, 16, 32, 64) and its objects are kept, so strips are reused
     * from frame to frame.
     */
    private static RastroFita.Tira[] tiras = new RastroFita.Tira[0];
    private static int tirasUsadas;

    /**
     * Shared point buffers for RastroFita.suavizar; loops stop at 511 points so one live point can
     * still be appended.
     */
    private static final double[] LX = new double[512];
    private static final double[] LY = new double[512];
    private static final double[] LZ = new double[512];
    private static final double[] LT = new double[512];

    /**
     * Returns the next pooled strip, or null when 64 are already in use; callers stop building
     * when they get null.
     */
    private static RastroFita.Tira tira() {
        if (tirasUsadas >= TIRAS_MAX) {
            return null;
        }
        if (tirasUsadas >= tiras.length) {
            // Grows to twice the current size, at least 8 and at most 64.
            tiras = Arrays.copyOf(tiras, Math.min(TIRAS_MAX, Math.max(8, tiras.length * 2)));
        }
        if (tiras[tirasUsadas] == null) {
            tiras[tirasUsadas] = new RastroFita.Tira();
        }
        return tiras[tirasUsadas++];
    }

    /**
     * Each trail becomes a smoothed ribbon ending at the player's live interpolated position.
     */
    private static void rastrosSuaves(Minecraft mc, Vec3 cam, float pt, boolean redemoinho) {
        long agora = System.currentTimeMillis();
        double t = (agora % 3_600_000L) / 1000.0;
        for (Map.Entry<Integer, Rastro> e : RASTROS_POR_ID.entrySet()) {
            Rastro r = e.getValue();
            int n = 0;
            for (int i = 0; i < r.n && n < 511; i++) {
                int idx = (r.ini + i) % Rastro.CAP;

                // A sample is skipped when the following sample is already fully faded, so the
                // last expired sample stays as the anchor where the ribbon fades to zero.
                if (i + 1 < r.n && agora - r.t[(r.ini + i + 1) % Rastro.CAP] >= RASTRO_MS) {
                    continue;
                }
                LX[n] = r.x[idx];
                LY[n] = r.y[idx];
                LZ[n] = r.z[idx];
                LT[n] = r.t[idx];
                n++;
            }

            // Looks up the entity by its trail id; a missing or removed entity gets no live point.
            Entity dono = n > 0 ? mc.f_91073_.m_6815_(e.getKey()) : null;
            if (dono != null && !dono.m_213877_()) {
                Vec3 p = dono.m_20318_(pt);
                double ax = p.f_82479_ - LX[n - 1];
                double ay = p.f_82480_ + 0.9 - LY[n - 1];
                double az = p.f_82481_ - LZ[n - 1];
                // The live point is added only when it is more than 0.05 blocks from the last
                // sample.
                if (ax * ax + ay * ay + az * az > 0.0025) {
                    LX[n] = p.f_82479_;
                    LY[n] = p.f_82480_ + 0.9;
                    LZ[n] = p.f_82481_;
                    // Its time stays strictly after the previous point, even if the clock has not
                    // moved.
                    LT[n] = Math.max(agora, LT[n - 1] + 1.0);
                    n++;
                }
            }
            if (n < 2) {
                continue;
            }
            // Trails with fewer than two points use no strip. When the pool runs out, this and
            // later trails are skipped for the frame.
            RastroFita.Tira tira = tira();
            if (tira == null) {
                return;
            }
            RastroFita.suavizar(LX, LY, LZ, LT, n, cam.f_82479_, cam.f_82480_, cam.f_82481_, tira);
            boolean voceMesmo = mc.f_91074_ != null && e.getKey() == mc.f_91074_.m_19879_();
            // Your own trail is wider and glows at full strength; other trails use 0.30 width and
            // 0.7 glow. Width peaks 1.35 times higher.
            float pico = (voceMesmo ? 0.42f : 0.30f) * 1.35f;
            float ponta = voceMesmo ? 1.0f : 0.7f;
            for (int k = 0; k < tira.n; k++) {
                double idade = (agora - tira.t[k]) / (double) RASTRO_MS;
                float alfa = RastroFita.alfaRastro(idade) * RastroFita.alfaCabeca(tira.s[k])
                        * RastroFita.pertoDaCamera(distCam(tira, k, cam));
                tira.w[k] = RastroFita.larguraRastro(pico, idade, tira.s[k]);
                tira.a[k] = alfa;
                tira.b[k] = alfa * ponta * RastroFita.pulso((agora - tira.t[k]) / 1000.0, t, redemoinho);
            }
            RastroFita.lados(tira, cam.f_82479_, cam.f_82480_, cam.f_82481_);
            RastroFita.coordU(tira);
            cores(tira, TEAL, TEAL_C);
        }
    }

    /**
     * Smoothed version of the pre-strike sweep: a short ribbon of up to 13 points behind the head.
     */
    private static void rebobinadaSuave(Vec3 cam, double tSeg) {
        double g = rebobinadaDaHora(tSeg);
        if (g < 0) {
            return;
        }
        final int trilha = 12;
        // Half the older step of 0.035, with twice as many steps, so the tail covers about the
        // same length.
        final double janela = 0.017499999999999998;
        for (Rastro r : RASTROS_POR_ID.values()) {
            if (r.n < 3) {
                continue;
            }
            RastroFita.Tira tira = tira();
            if (tira == null) {
                return;
            }
            int n = 0;
            for (int k = 0; k <= trilha; k++) {
                double tg = g - k * janela;
                if (tg < 0 || !RastroFita.noCaminho(r.x, r.y, r.z, r.ini, r.n, r.t.length, tg, CABECA)) {
                    break;
                }
                float f = k / (float) trilha;
                tira.x[n] = CABECA[0];
                tira.y[n] = CABECA[1];
                tira.z[n] = CABECA[2];
                float perto = RastroFita.pertoDaCamera(distCam(tira, n, cam));
                // Width tapers from 0.5 to 0.125 and alpha from 0.95 to 0 along the tail; glow
                // falls off with the square.
                tira.w[n] = 0.5f * (1f - 0.75f * f);
                tira.a[n] = 0.95f * (1f - f) * perto;
                tira.b[n] = 1.1f * (1 - f) * (1 - f) * perto;
                tira.u[n] = 0.25f;
                n++;
            }
            tira.n = n;
            // A strip with fewer than two points is handed back by decrementing the count; it was
            // the last one claimed, so this is exact.
            if (n < 2) {
                tirasUsadas--;
                continue;
            }
            RastroFita.comprimentos(tira);
            RastroFita.lados(tira, cam.f_82479_, cam.f_82480_, cam.f_82481_);
            cores(tira, TEAL_C, TEAL_C);
        }
    }

    /**
     * Four values: x, y, z and yaw, as filled by EcoPose.noCaminho.
     */
    private static final double[] Q = new double[4];
    private static final double[] Q2 = new double[4];

    /**
     * Smoothed echo ribbons: the recorded points already passed, plus the live pose, 0.9 above the
     * recorded height.
     */
    private static void ecosSuaves(Vec3 cam, double tSeg) {
        if (ECOS.isEmpty()) {
            return;
        }
        double dt = tSeg - ecoT0;
        float fade = fadeEco((long) tSeg);
        if (dt < 0 || fade <= 0) {
            return;
        }
        for (Eco e : ECOS) {
            float larg = (e.nivel == 0 ? 0.50f : e.nivel == 1 ? 0.24f : 0.16f) * 1.2f;
            float alfa = (e.nivel == 0 ? 0.80f : e.nivel == 1 ? 0.42f : 0.34f) * fade;
            int n = 0;
            while (n < e.t.length && e.t[n] <= dt) {
                n++;
            }
            if (n < 1) {
                continue;
            }
            EcoPose.noCaminho(e.t, e.x, e.y, e.z, e.yaw, dt, Q);
            int m = 0;
            // At most the last 511 passed samples are copied, leaving one slot for the live pose.
            int ini = Math.max(0, n - 511);
            for (int i = ini; i < n; i++) {
                LX[m] = e.x[i];
                LY[m] = e.y[i] + 0.9;
                LZ[m] = e.z[i];
                LT[m] = e.t[i];
                m++;
            }
            LX[m] = Q[0];
            LY[m] = Q[1] + 0.9;
            LZ[m] = Q[2];
            // The live point's time is not earlier than the last sample, keeping the time sequence
            // non-decreasing for suavizar.
            LT[m] = Math.max(dt, LT[m - 1]);
            m++;
            RastroFita.Tira tira = tira();
            if (tira == null) {
                return;
            }
            RastroFita.suavizar(LX, LY, LZ, LT, m, cam.f_82479_, cam.f_82480_, cam.f_82481_, tira);
            // Age along the path runs from the first sample (0) to now (1). Alpha grows from 0.4
            // to 1, width from 0.6 to 1 of the level's width, and values of tira.s below 0.6
            // narrow it further.
            double primeiro = e.t[0];
            double vida = Math.max(1.0, dt - primeiro);
            for (int k = 0; k < tira.n; k++) {
                double idade = Math.max(0, Math.min(1, (tira.t[k] - primeiro) / vida));
                float alfaK = alfa * (0.4f + 0.6f * (float) idade) * RastroFita.pertoDaCamera(distCam(tira, k, cam));
                tira.w[k] = (float) (larg * (0.6 + 0.4 * idade) * (0.4 + 0.6 * smooth(0, 0.6, tira.s[k])));
                tira.a[k] = alfaK;
                tira.b[k] = alfaK * (e.nivel == 0 ? 0.9f : 0.6f);
            }
            RastroFita.lados(tira, cam.f_82479_, cam.f_82480_, cam.f_82481_);
            RastroFita.coordU(tira);
            cores(tira, TEAL, TEAL_C);
        }
    }

    /**
     * Straight distance from the camera to strip point i, used for the near-camera fade.
     */
    private static double distCam(RastroFita.Tira tira, int i, Vec3 cam) {
        double dx = tira.x[i] - cam.f_82479_;
        double dy = tira.y[i] - cam.f_82480_;
        double dz = tira.z[i] - cam.f_82481_;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Copies the body and glow colours into the strip's own arrays.
     */
    private static void cores(RastroFita.Tira tira, float[] corCor, float[] corBrilho) {
        System.arraycopy(corCor, 0, tira.cor, 0, 3);
        System.arraycopy(corBrilho, 0, tira.corBrilho, 0, 3);
    }

    /**
     * Writes one quad per strip segment. The body pass uses colour with alpha a; the glow pass
     * multiplies the colour by strength b and keeps alpha at 1.
     */
    private static void emitir(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam,
                               RastroFita.Tira tira, boolean corBrilho, float escala) {
        float[] cor = corBrilho ? tira.corBrilho : tira.cor;
        double[] c = CANTOS;
        for (int i = 0; i + 1 < tira.n; i++) {
            // The escala factor applies to both ends; segments with both ends at or below 0.003
            // are skipped.
            float p1 = (corBrilho ? tira.b[i] : tira.a[i]) * escala;
            float p2 = (corBrilho ? tira.b[i + 1] : tira.a[i + 1]) * escala;
            if (p1 <= 0.003f && p2 <= 0.003f) {
                continue;
            }
            RastroFita.cantos(tira, i, c);
            float a = tira.u[i];
            float b = tira.u[i + 1];
            if (corBrilho) {
                // O brilho é puxado um pouco para a câmera para ficar à frente do corpo da fita.
                aproxima(tira, i, cam, c, 0);
                aproxima(tira, i + 1, cam, c, 6);
                vertice(vc, mat, nor, cam, c[0], c[1], c[2], a, 0f, cor[0] * p1, cor[1] * p1, cor[2] * p1, 1f);
                vertice(vc, mat, nor, cam, c[3], c[4], c[5], a, 1f, cor[0] * p1, cor[1] * p1, cor[2] * p1, 1f);
                vertice(vc, mat, nor, cam, c[6], c[7], c[8], b, 1f, cor[0] * p2, cor[1] * p2, cor[2] * p2, 1f);
                vertice(vc, mat, nor, cam, c[9], c[10], c[11], b, 0f, cor[0] * p2, cor[1] * p2, cor[2] * p2, 1f);
            } else {
                vertice(vc, mat, nor, cam, c[0], c[1], c[2], a, 0f, cor[0], cor[1], cor[2], p1);
                vertice(vc, mat, nor, cam, c[3], c[4], c[5], a, 1f, cor[0], cor[1], cor[2], p1);
                vertice(vc, mat, nor, cam, c[6], c[7], c[8], b, 1f, cor[0], cor[1], cor[2], p2);
                vertice(vc, mat, nor, cam, c[9], c[10], c[11], b, 0f, cor[0], cor[1], cor[2], p2);
            }
        }
    }

    /**
     * Moves the two corners starting at c[off] 0.03 blocks toward the camera, measured from strip
     * point i; with the camera on the point there is no direction, and nothing moves.
     */
    private static void aproxima(RastroFita.Tira tira, int i, Vec3 cam, double[] c, int off) {
        double dx = cam.f_82479_ - tira.x[i];
        double dy = cam.f_82480_ - tira.y[i];
        double dz = cam.f_82481_ - tira.z[i];
        double comp = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (comp < 1e-6) {
            return;
        }
        // Dividing 0.03 by the distance scales the camera vector to exactly 0.03 blocks.
        double add = 0.03 / comp;
        for (int q = off; q < off + 6; q += 3) {
            c[q] += dx * add;
            c[q + 1] += dy * add;
            c[q + 2] += dz * add;
        }
    }

    /**
     * Draws the ground clock sector. Returns false only once it is more than 200 ms past its end,
     * so render can drop it; before t0 it returns true and draws nothing.
     */
    private static boolean setor(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam, long agora) {
        Setor s = setor;
        long rel = agora - s.t0;
        long fimMs = s.ini + s.n * s.tique;
        // Angles use sin for x and cos for z, so 0 degrees points along +Z.
        if (rel > fimMs + 200L || rel < 0) {
            return rel <= fimMs + 200L;
        }

        // During the lead-in the rim and marks fade in linearly over ini ms.
        float cresc = Math.min(1f, (float) rel / Math.max(1L, s.ini));
        int seg = 72;
        for (int i = 0; i < seg; i++) {
            double a1 = (Math.PI * 2.0 * i) / seg;
            double a2 = (Math.PI * 2.0 * (i + 1.0)) / seg;
            fita(vc, mat, nor, cam, s.cx + Math.sin(a1) * s.raio, s.cy, s.cz + Math.cos(a1) * s.raio,
                    s.cx + Math.sin(a2) * s.raio, s.cy, s.cz + Math.cos(a2) * s.raio,
                    0.34f, LATAO, 0.70f * cresc, 0.70f * cresc);
        }
        // Twelve brass marks every 30°, running from 8 inside to 4 outside the rim.
        for (int i = 0; i < 12; i++) {
            double ang = (i * Math.PI) / 6.0;
            double sx = Math.sin(ang), cz = Math.cos(ang);
            fita(vc, mat, nor, cam, s.cx + sx * (s.raio - 8), s.cy, s.cz + cz * (s.raio - 8),
                    s.cx + sx * (s.raio + 4), s.cy, s.cz + cz * (s.raio + 4), 0.5f, LATAO, 0.8f * cresc, 0.8f * cresc);
        }

        if (rel < s.ini) {
            return true;
        }
        // Current slice and its progress. Example: ini=1000, tique=500, n=6, rel=2300 gives
        // atual=2, 60° per slice, prog 0.6, and a slice from a0-180 to a0-120.
        int atual = (int) Math.min(s.n - 1, (rel - s.ini) / Math.max(1L, s.tique));
        double gradMesa = 360.0 / Math.max(1, s.n);
        float prog = Math.min(1f, (float) (rel - s.ini - atual * s.tique) / Math.max(1L, s.tique));

        // Slices step backwards from a0, so slice 0 covers a0-60 to a0 when n=6.
        double a1 = s.a0 - (atual + 1) * gradMesa;
        double a2 = a1 + gradMesa;
        double r1 = Math.toRadians(a1), r2 = Math.toRadians(a2);

        fatia(vc, mat, nor, cam, s, a1, gradMesa, 1f, AMBAR, 0.13f);
        fatia(vc, mat, nor, cam, s, a1, gradMesa, prog, AMBAR, 0.30f);

        // Past 72% of the slice the hands turn white and thicker.
        boolean armagedom = prog > 0.72f;
        float[] ponteiro = armagedom ? BRANCO : AMBAR;
        fita(vc, mat, nor, cam, s.cx, s.cy, s.cz, s.cx + Math.sin(r1) * s.raio, s.cy, s.cz + Math.cos(r1) * s.raio,
                armagedom ? 0.55f : 0.30f, ponteiro, armagedom ? 1f : 0.75f, armagedom ? 1f : 0.75f);
        fita(vc, mat, nor, cam, s.cx, s.cy, s.cz, s.cx + Math.sin(r2) * s.raio, s.cy, s.cz + Math.cos(r2) * s.raio,
                armagedom ? 0.55f : 0.30f, ponteiro, armagedom ? 1f : 0.75f, armagedom ? 1f : 0.75f);
        return true;
    }

    /**
     * Wedge from angle a1 spanning grad degrees, in eight parts, with radius scaled by prog; same
     * angle convention as setor.
     */
    private static void fatia(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam,
                              Setor s, double a1, double grad, float prog, float[] cor, float alpha) {
        int segs = 8;
        double raio = s.raio * prog;
        for (int i = 0; i < segs; i++) {
            double r1 = Math.toRadians(a1 + (grad * i) / segs);
            double r2 = Math.toRadians(a1 + (grad * (i + 1)) / segs);
            double x1 = s.cx + Math.sin(r1) * raio, z1 = s.cz + Math.cos(r1) * raio;
            double x2 = s.cx + Math.sin(r2) * raio, z2 = s.cz + Math.cos(r2) * raio;
            vertice(vc, mat, nor, cam, s.cx, s.cy, s.cz, 0.5f, 0.5f, cor[0], cor[1], cor[2], alpha);
            vertice(vc, mat, nor, cam, x1, s.cy, z1, 0.5f, 0.5f, cor[0], cor[1], cor[2], alpha);
            vertice(vc, mat, nor, cam, x2, s.cy, z2, 0.5f, 0.5f, cor[0], cor[1], cor[2], alpha);
            vertice(vc, mat, nor, cam, s.cx, s.cy, s.cz, 0.5f, 0.5f, cor[0], cor[1], cor[2], alpha);
        }
    }

    /**
     * Brass rulers and teal rings marking the sand and ceiling heights around the arena centre.
     */
    private static void areiaETeto(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam,
                                   double areiaY, double tetoY, boolean temTeto) {
        if (reguasR > 0) {
            anel(vc, mat, nor, cam, pracaX, areiaY + 0.2, pracaZ, EIXO_X, EIXO_Z, reguasR, 0.42f, TEAL, 0.85f);
            if (Math.abs(vAreia) > 0.001) {
                // A second, fainter ring previews where the sand is heading: 8 blocks ahead in its
                // direction of motion, clamped to the limits, and drawn only when more than 0.5
                // away.
                double alvo = vAreia > 0
                        ? Math.min(praca + areiaMax, areiaY + 8.0)
                        : Math.max(praca + areiaMin, areiaY - 8.0);
                if (Math.abs(alvo - areiaY) > 0.5) {
                    anel(vc, mat, nor, cam, pracaX, alvo, pracaZ, EIXO_X, EIXO_Z, reguasR, 0.14f, TEAL, 0.42f);
                }
            }

            double ymin = praca + areiaMin;
            double ymax = praca + areiaMax + 4.0;
            // reguasN vertical posts, offset 0.2 rad, from the lowest sand level to 4 above the
            // highest. Each has ticks every 10 blocks, and every fifth tick is twice as long (2.2
            // vs 1.1).
            for (int i = 0; i < reguasN; i++) {
                double ang = (Math.PI * 2.0 * i) / Math.max(1, reguasN) + 0.2;
                double x = pracaX + Math.cos(ang) * reguasR;
                double z = pracaZ + Math.sin(ang) * reguasR;
                double tx = -Math.sin(ang), tz = Math.cos(ang);
                fita(vc, mat, nor, cam, x, ymin, z, x, ymax, z, 0.22f, LATAO, 0.75f, 0.75f);
                int graduacao = 0;
                // The 1e-6 lets a tick land exactly on ymax despite rounding.
                for (double y = ymin; y <= ymax + 1e-6; y += 10.0, graduacao++) {
                    double g = graduacao % 5 == 0 ? 2.2 : 1.1;
                    fita(vc, mat, nor, cam, x - tx * g, y, z - tz * g, x + tx * g, y, z + tz * g, 0.16f, LATAO, 0.75f, 0.75f);
                }
            }
        }
        // The ceiling ring sits 0.4 below it; only a falling ceiling gets a preview ring.
        if (temTeto && tetoR > 0) {
            anel(vc, mat, nor, cam, pracaX, tetoY - 0.4, pracaZ, EIXO_X, EIXO_Z, tetoR, 0.34f, TEAL, 0.70f);
            if (vTeto < -0.001) {
                double alvo = Math.max(praca + tetoMin, tetoY - 8.0);
                if (Math.abs(alvo - tetoY) > 0.5) {
                    anel(vc, mat, nor, cam, pracaX, alvo, pracaZ, EIXO_X, EIXO_Z, tetoR, 0.12f, TEAL, 0.36f);
                }
            }
        }
    }

    /**
     * After the hour strike, three rings expand in the dial plane in front of the body, for 2.4 s
     * in total.
     */
    private static void hora(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam, Vec3 vista, long agora) {
        if (horaBatida == Long.MIN_VALUE) {
            return;
        }
        double dt = (agora - horaBatida) / 1000.0;
        if (dt < 0 || dt > 2.4) {
            return;
        }
        double mostradorY = vista.f_82480_;
        double mostradorZ = vista.f_82481_ + MOSTRADOR_Z;
        final double DUR = 0.9;
        // Ring start offsets in seconds; each lives 0.9 s, easing its radius from 16 to 166 while
        // alpha falls from 0.8 to 0.
        double[] oits = {0.02, 0.70, 1.40};
        for (double o : oits) {
            double fase = (dt - o) / DUR;
            if (fase < 0 || fase >= 1.0) {
                continue;
            }
            // easeOut makes each ring spread fast and then slow.
            double raio = 16 + 150 * easeOut(fase);
            anel(vc, mat, nor, cam, vista.f_82479_, mostradorY, mostradorZ, EIXO_X, EIXO_Y, raio,
                    0.7f, TEAL, (float) ((1.0 - fase) * 0.8));
        }
    }

    /**
     * Rewind envelope: 0 outside, a 300 ms fade-in from rebIni and a 300 ms fade-out after rebFim.
     * Example: rebIni=1000, rebFim=5000, agora=1150 gives 0.5.
     */
    private static float rebobinarAgora(long agora) {
        if (rebIni == Long.MIN_VALUE || agora < rebIni || agora > rebFim + 300L) {
            return 0f;
        }
        double entrada = smooth(rebIni, rebIni + 300, agora);
        double saida = 1.0 - smooth(rebFim, rebFim + 300, agora);
        return (float) (entrada * saida);
    }

    /**
     * During a rewind, three horizontal rings around the body and three larger rings in the dial
     * plane, all scaled by the envelope.
     */
    private static void rebobinar(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam, Vec3 vista, long agora) {
        float k = rebobinarAgora(agora);
        if (k <= 0f) {
            return;
        }
        double[][] aneis = {{15.5, 0.90}, {18.5, 0.50}, {22.0, 0.25}};
        for (double[] a : aneis) {
            anel(vc, mat, nor, cam, vista.f_82479_, vista.f_82480_, vista.f_82481_, EIXO_X, EIXO_Z, a[0], 0.34f, TEAL,
                    (float) a[1] * k);
        }
        double[][] aneisP = {{31, 0.95}, {34, 0.50}, {38, 0.22}};
        for (double[] a : aneisP) {
            anel(vc, mat, nor, cam, vista.f_82479_, vista.f_82480_, vista.f_82481_ + MOSTRADOR_Z, EIXO_X, EIXO_Y, a[0],
                    0.50f, TEAL_C, (float) a[1] * k);
        }
    }

    /**
     * Pool fade: in over 300 ms from ini, out over the last 500 ms before fim.
     */
    private static float fadePoca(Poca p, long agora) {
        return (float) (smooth(p.ini, p.ini + 300, agora) * (1.0 - smooth(p.fim - 500, p.fim, agora)));
    }

    /**
     * Grain ball billboard: it grows at the origin before release, then flies to 1.6 above its
     * target.
     */
    private static void bola(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam, Grao g, long agora) {
        if (agora < g.t0 || agora > g.bate + 120L) {
            return;
        }
        // Reads the main camera directly because this helper receives only the camera position.
        Camera c = Minecraft.m_91087_().f_91063_.m_109153_();
        double px, py, pz;
        float sz;
        // Before release the ball grows from 0 to 1.6 over the last 900 ms.
        if (agora < g.solta) {
            double k = smooth(g.solta - 900, g.solta, agora);
            px = g.ox;
            py = g.oy;
            pz = g.oz;
            sz = (float) (1.6 * k);
        } else {
            // After release, progress is squared so the ball speeds up. Halfway through the time
            // it has covered a quarter of the distance.
            double k = (agora - g.solta) / (double) Math.max(1, g.bate - g.solta);
            k = k * k;
            px = g.ox + (g.x - g.ox) * k;
            py = g.oy + (g.y + 1.6 - g.oy) * k;
            pz = g.oz + (g.z - g.oz) * k;
            sz = 1.6f;
        }
        cartaz(vc, mat, nor, cam, c, px, py, pz, sz, 1f, 1f, 1f, 1f);
    }

    /**
     * Prophecy line: fades in over 150 ms, peaks at 0.5, fades over 300 ms after impact, and is
     * brighter at the target end (start at 40%).
     */
    private static void linhaProfecia(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam, Linha l, long agora) {
        if (agora < l.t0) {
            return;
        }
        // The end sits 0.2 higher to undo the -0.2 applied when "ty" was read.
        float f = (float) (0.50 * smooth(l.t0, l.t0 + 150, agora)
                * (1.0 - smooth(l.bate, l.bate + 300, agora)));
        fita(vc, mat, nor, cam, l.bx, l.by, l.bz, l.px, l.py + 0.2, l.pz, 0.16f, TEAL_C, f * 0.4f, f);
    }

    /**
     * Draws one echo body at time dt and returns the updated flying state, which the caller stores
     * for the next frame.
     */
    private static boolean corpoDoEco(PoseStack pose, Vec3 cam, Minecraft mc, Eco e, int idx,
                                      double dt, float fade, boolean voandoAnterior) {
        // Before the echo starts, the previous state is returned unchanged and nothing is drawn.
        if (dt < 0) {
            return voandoAnterior;
        }
        double[] p = Q;
        double[] p2 = Q2;
        EcoPose.noCaminho(e.t, e.x, e.y, e.z, e.yaw, dt, p);
        // Speed comes from the pose 200 ms earlier, so it is in blocks per second; EcoPose.voa
        // turns it into flying or not, using the previous state.
        EcoPose.noCaminho(e.t, e.x, e.y, e.z, e.yaw, dt - 200, p2);
        double vel = Math.sqrt((p[0] - p2[0]) * (p[0] - p2[0]) + (p[1] - p2[1]) * (p[1] - p2[1])
                + (p[2] - p2[2]) * (p[2] - p2[2])) / 0.2;
        boolean voando = EcoPose.voa(vel, voandoAnterior);

        double perto = Math.sqrt((p[0] - cam.f_82479_) * (p[0] - cam.f_82479_)
                + (p[1] + 0.9 - cam.f_82480_) * (p[1] + 0.9 - cam.f_82480_)
                + (p[2] - cam.f_82481_) * (p[2] - cam.f_82481_));
        // Bodies fade out as the camera comes within 4 blocks of their centre, and vanish within
        // 2.2.
        float a = fade * (float) smooth(2.2, 4.0, perto);

        // The main echo dims to 35% when within 1 block of the local player horizontally and is at
        // full strength from 1.3 blocks.
        if (e.nivel == 0 && mc.f_91074_ != null) {
            a *= 0.35f + 0.65f * (float) Math.max(0, Math.min(1,
                    (Math.hypot(p[0] - mc.f_91074_.m_20185_(), p[2] - mc.f_91074_.m_20189_()) - 1.0) / 0.30));
        }
        if (a <= 0.004f) {
            return voando;
        }
        // A current action picks its clip, with progress in 50 ms units. Otherwise the clip is
        // flying or a fighting stance, with a fixed progress of 10.
        int i = EcoPose.acao(e.adt, (long) dt);
        String clip = i >= 0 ? EcoPose.clipeDaAcao(e.atipo[i]) : (voando ? "base.fly_front" : "invasao.postura_luta");
        double prog = i >= 0 ? (dt - e.adt[i]) / 50.0 : 10.0;
        EcoCorpo.desenhar(idx, pose, p[0] - cam.f_82479_, p[1] - cam.f_82480_, p[2] - cam.f_82481_, (float) p[3],
                clip, prog, SILHUETA[0] * a, SILHUETA[1] * a, SILHUETA[2] * a);
        return voando;
    }

    /**
     * Draws echo bodies. The main echo uses slot 0 plus delayed slots 9 and 10; followers take
     * slots 1 to 8 in list order.
     */
    private static void ecosCorpos(PoseStack pose, Vec3 cam, Minecraft mc, double tSeg) {
        if (ECOS.isEmpty()) {
            return;
        }
        double dt = tSeg - ecoT0;
        float fade = fadeEco((long) tSeg);
        if (dt < 0 || fade <= 0) {
            return;
        }
        // Point-only echoes are skipped. Followers past the eighth are skipped too, which lerEcos
        // already avoids by demoting them.
        int prox = 1;
        for (Eco e : ECOS) {
            if (e.nivel == 2) {
                continue;
            }
            // Main echoes always take slot 0, so the follower counter advances only for level 1.
            int idx = e.nivel == 0 ? 0 : prox++;
            if (idx >= 9) {
                continue;
            }
            float f = (e.nivel == 0 ? 0.72f : 0.36f) * fade;
            e.voando = corpoDoEco(pose, cam, mc, e, idx, dt, f, e.voando);
            if (e.nivel == 0) {
                // Duas cópias atrasadas seguem o eco principal como rasto.
                for (int c = 0; c < 2; c++) {
                    corpoDoEco(pose, cam, mc, e, 9 + c, dt - 90.0 * (c + 1),
                            f * (c == 0 ? 0.42f : 0.20f), e.voando);
                }
            }
        }
    }

    /**
     * In-air warnings, drawn in two passes of the same geometry: p=0 body and p=1 glow.
     */
    private static void avisosNoAr(Minecraft mc, MultiBufferSource.BufferSource buf,
                                   Matrix4f mat, Matrix3f nor, Vec3 cam, Camera c, long agora) {
        Setor s = setor;
        // The in-air sector band shows from t0 until 200 ms after the last slice.
        boolean ponteiros = s != null && s.noAr && agora >= s.t0
                && agora <= s.t0 + s.ini + s.n * s.tique + 200L;
        boolean avisos = ponteiros || !ACERTOS.isEmpty() || !PARAFUSOS_AR.isEmpty();
        for (Grao g : GRAOS) {
            avisos |= g.ar;
        }
        for (Linha l : LINHAS) {
            avisos |= l.noAr;
        }
        if (!avisos) {
            return;
        }

        boolean sombras;
        try {
            sombras = IrisCompat.isShaderPackInUse(mc.f_91073_.m_46467_());
        } catch (RuntimeException | LinkageError ignorado) {
            sombras = false;
        }
        // The glow pass writes premultiplied colour; with a shader pack its strength is scaled by
        // 0.65, matching fitasSuaves.
        for (int p = 0; p < 2; p++) {
            boolean brilho = p == 1;
            RenderType tipo = BossSemNevoa.tipo(brilho ? RenderType.m_110488_(TEX_BRANCO)
                    : sombras ? RenderType.m_110473_(TEX_BRANCO) : RenderType.m_234338_(TEX_BRANCO));
            VertexConsumer vc = buf.m_6299_(tipo);
            float r = brilho && sombras ? 0.65f : 1f;

            if (ponteiros) {
                faixaPonteiros(vc, mat, nor, cam, s, agora, brilho, r);
            }
            for (Grao g : GRAOS) {
                if (g.ar) {
                    esferaGrao(vc, mat, nor, cam, g, agora, brilho, r);
                }
            }
            for (Linha l : LINHAS) {
                if (l.noAr) {
                    agulhaNoAr(vc, mat, nor, cam, l, agora, brilho, r);
                }
            }
            for (DiscoAr dd : PARAFUSOS_AR) {
                discoParafuso(vc, mat, nor, cam, dd, agora, brilho, r);
            }
            for (Acerto a : ACERTOS) {
                anelAcerto(vc, mat, nor, cam, c, a, agora, brilho, r);
            }
            buf.m_109912_(tipo);
        }
    }

    /**
     * Four corners (twelve numbers) shared by the in-air shapes and filled just before each quadAr
     * call.
     */
    private static final double[] QA = new double[12];

    /**
     * Writes one in-air vertex. Glow mode multiplies the colour by a and keeps alpha at 1; body
     * mode uses a as alpha.
     */
    private static void verAr(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam,
                              double x, double y, double z, float[] c, float a, boolean brilho) {
        if (brilho) {
            vc.m_252986_(mat, (float) (x - cam.f_82479_), (float) (y - cam.f_82480_), (float) (z - cam.f_82481_))
                    .m_85950_(c[0] * a, c[1] * a, c[2] * a, 1f).m_7421_(0.5f, 0.5f)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                    .m_252939_(nor, 0f, 1f, 0f).m_5752_();
        } else {
            vc.m_252986_(mat, (float) (x - cam.f_82479_), (float) (y - cam.f_82480_), (float) (z - cam.f_82481_))
                    .m_85950_(c[0], c[1], c[2], a).m_7421_(0.5f, 0.5f)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                    .m_252939_(nor, 0f, 1f, 0f).m_5752_();
        }
    }

    /**
     * Writes the four corners of c in order and then in reverse, eight vertices in all.
     */
    private static void quadAr(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam,
                               double[] c, float[] cor, float a, boolean brilho) {
        if (a <= 0.003f) {
            return;
        }
        // Frente e verso, para o quadrado ser visto dos dois lados.
        for (int i = 0; i < 4; i++) {
            verAr(vc, mat, nor, cam, c[3 * i], c[3 * i + 1], c[3 * i + 2], cor, a, brilho);
        }
        for (int i = 3; i >= 0; i--) {
            verAr(vc, mat, nor, cam, c[3 * i], c[3 * i + 1], c[3 * i + 2], cor, a, brilho);
        }
    }

    /**
     * In-air strip: the same camera-facing construction as fita with one alpha. It is written
     * double-sided through quadAr.
     */
    private static void fitaAr(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam,
                               double x1, double y1, double z1, double x2, double y2, double z2,
                               double larg, float[] cor, float a, boolean brilho) {
        if (a <= 0.003f) {
            return;
        }
        double ax = x2 - x1, ay = y2 - y1, az = z2 - z1;
        double mx = (x1 + x2) * 0.5 - cam.f_82479_;
        double my = (y1 + y2) * 0.5 - cam.f_82480_;
        double mz = (z1 + z2) * 0.5 - cam.f_82481_;
        double px = ay * mz - az * my;
        double py = az * mx - ax * mz;
        double pz = ax * my - ay * mx;
        double comp = Math.sqrt(px * px + py * py + pz * pz);
        if (comp < 1e-6) {
            return;
        }
        double k = (larg * 0.5) / comp;
        px *= k;
        py *= k;
        pz *= k;
        QA[0] = x1 - px;
        QA[1] = y1 - py;
        QA[2] = z1 - pz;
        QA[3] = x1 + px;
        QA[4] = y1 + py;
        QA[5] = z1 + pz;
        QA[6] = x2 + px;
        QA[7] = y2 + py;
        QA[8] = z2 + pz;
        QA[9] = x2 - px;
        QA[10] = y2 - py;
        QA[11] = z2 - pz;
        quadAr(vc, mat, nor, cam, QA, cor, a, brilho);
    }

    /**
     * In-air ring with 24 to 144 segments, raio × 1.4 clamped. A dashed ring draws only
     * even-numbered segments.
     */
    private static void anelAr(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam,
                               double cx, double cy, double cz, double[] u, double[] v,
                               double raio, double larg, float[] cor, float a, boolean brilho, boolean tracejado) {
        if (a <= 0.003f || raio <= 0.01) {
            return;
        }
        int segs = (int) Math.max(24, Math.min(144, raio * 1.4));
        // An odd count is made even so dashes and gaps alternate evenly around the circle.
        if (tracejado && segs % 2 == 1) {
            segs++;
        }
        double px = cx + u[0] * raio, py = cy + u[1] * raio, pz = cz + u[2] * raio;
        for (int i = 1; i <= segs; i++) {
            double ang = (Math.PI * 2.0 * i) / segs;
            double ca = Math.cos(ang), sa = Math.sin(ang);
            double qx = cx + (u[0] * ca + v[0] * sa) * raio;
            double qy = cy + (u[1] * ca + v[1] * sa) * raio;
            double qz = cz + (u[2] * ca + v[2] * sa) * raio;
            if (!tracejado || i % 2 == 0) {
                fitaAr(vc, mat, nor, cam, px, py, pz, qx, qy, qz, larg, cor, a, brilho);
            }
            px = qx;
            py = qy;
            pz = qz;
        }
    }

    /**
     * Horizontal in-air disc of 40 wedges, each a quad whose fourth corner repeats the centre.
     */
    private static void discoAr(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam,
                                double cx, double y, double cz, double raio, float[] cor, float a, boolean brilho) {
        if (a <= 0.003f || raio <= 0.01) {
            return;
        }
        int segs = 40;
        for (int i = 0; i < segs; i++) {
            double a1 = (Math.PI * 2.0 * i) / segs;
            double a2 = (Math.PI * 2.0 * (i + 1)) / segs;
            QA[0] = cx;
            QA[1] = y;
            QA[2] = cz;
            QA[3] = cx + Math.cos(a1) * raio;
            QA[4] = y;
            QA[5] = cz + Math.sin(a1) * raio;
            QA[6] = cx + Math.cos(a2) * raio;
            QA[7] = y;
            QA[8] = cz + Math.sin(a2) * raio;
            QA[9] = cx;
            QA[10] = y;
            QA[11] = cz;
            quadAr(vc, mat, nor, cam, QA, cor, a, brilho);
        }
    }

    /**
     * In-air version of the clock sector: a band of thickness esp around cy, with the active slice
     * on both faces.
     */
    private static void faixaPonteiros(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam,
                                       Setor s, long agora, boolean brilho, float r) {
        long rel = agora - s.t0;
        // Grows over ini ms and fades over the 200 ms after the last slice. Example: ini=1000 and
        // rel=500 give 0.5 before the shader scale r.
        float cresc = Math.min(1f, (float) rel / Math.max(1L, s.ini))
                * (1f - Math.min(1f, Math.max(0f, (rel - s.ini - s.n * s.tique) / 200f))) * r;
        double yIni = s.cy - s.esp * 0.5;
        double yFim = s.cy + s.esp * 0.5;
        // The glow pass draws the top and bottom rims, a dashed ring 0.8 below, and twelve drops
        // from there down to 6 below.
        if (brilho) {
            anelAr(vc, mat, nor, cam, s.cx, yFim, s.cz, EIXO_X, EIXO_Z, s.raio, 0.5, AMBAR, 0.45f * cresc, true, false);
            anelAr(vc, mat, nor, cam, s.cx, yIni, s.cz, EIXO_X, EIXO_Z, s.raio, 0.5, AMBAR, 0.45f * cresc, true, false);
            anelAr(vc, mat, nor, cam, s.cx, yIni - 0.8, s.cz, EIXO_X, EIXO_Z, s.raio, 0.7, TEAL, 0.70f * cresc, true, true);
            for (int i = 0; i < 12; i++) {
                double ang = (i * Math.PI) / 6.0;
                double px = s.cx + Math.sin(ang) * s.raio, pz = s.cz + Math.cos(ang) * s.raio;
                fitaAr(vc, mat, nor, cam, px, yIni - 0.8, pz, px, yIni - 6.0, pz, 0.6, TEAL, 0.55f * cresc, true);
            }
        } else {
            // The body pass draws a faint cylinder wall of 72 quads between the band faces.
            int segs = 72;
            for (int i = 0; i < segs; i++) {
                double a1 = (Math.PI * 2.0 * i) / segs;
                double a2 = (Math.PI * 2.0 * (i + 1)) / segs;
                double x1 = s.cx + Math.sin(a1) * s.raio, z1 = s.cz + Math.cos(a1) * s.raio;
                double x2 = s.cx + Math.sin(a2) * s.raio, z2 = s.cz + Math.cos(a2) * s.raio;
                QA[0] = x1;
                QA[1] = yIni;
                QA[2] = z1;
                QA[3] = x2;
                QA[4] = yIni;
                QA[5] = z2;
                QA[6] = x2;
                QA[7] = yFim;
                QA[8] = z2;
                QA[9] = x1;
                QA[10] = yFim;
                QA[11] = z1;
                quadAr(vc, mat, nor, cam, QA, AMBAR, 0.05f * cresc, false);
            }
        }
        // During the lead-in only the band is shown.
        if (rel < s.ini) {
            return;
        }
        // The slice index, progress and angles follow the same rule as setor, so both variants
        // show the same slice.
        int atual = (int) Math.min(s.n - 1, (rel - s.ini) / Math.max(1L, s.tique));
        float prog = Math.min(1f, (float) (rel - s.ini - atual * s.tique) / Math.max(1L, s.tique));
        double gradMesa = 360.0 / Math.max(1, s.n);
        double a1 = s.a0 - (atual + 1) * gradMesa, a2 = a1 + gradMesa;
        boolean armagedom = prog > 0.72f;
        float[] ponteiro = armagedom ? BRANCO : AMBAR;
        double r1 = Math.toRadians(a1), r2 = Math.toRadians(a2);
        if (brilho) {
            float pa = (armagedom ? 1f : 0.75f) * cresc;
            for (double ys : new double[]{yIni, yFim}) {
                fitaAr(vc, mat, nor, cam, s.cx, ys, s.cz, s.cx + Math.sin(r1) * s.raio, ys, s.cz + Math.cos(r1) * s.raio, 0.6, ponteiro, pa, true);
                fitaAr(vc, mat, nor, cam, s.cx, ys, s.cz, s.cx + Math.sin(r2) * s.raio, ys, s.cz + Math.cos(r2) * s.raio, 0.6, ponteiro, pa, true);
            }
            for (double ang : new double[]{r1, r2}) {
                fitaAr(vc, mat, nor, cam, s.cx + Math.sin(ang) * s.raio, yIni, s.cz + Math.cos(ang) * s.raio,
                        s.cx + Math.sin(ang) * s.raio, yFim, s.cz + Math.cos(ang) * s.raio, 0.6, ponteiro, pa, true);
            }
        } else {
            // The body fills the slice in ten parts on both faces: a faint full wedge, a stronger
            // wedge scaled by progress, and the outer wall between the faces.
            int fatias = 10;
            for (int i = 0; i < fatias; i++) {
                double ra1 = Math.toRadians(a1 + gradMesa * i / fatias);
                double ra2 = Math.toRadians(a1 + gradMesa * (i + 1) / fatias);
                double s1 = Math.sin(ra1), c1 = Math.cos(ra1), s2 = Math.sin(ra2), c2 = Math.cos(ra2);
                for (double ys : new double[]{yIni, yFim}) {
                    for (int sub = 0; sub < 2; sub++) {
                        double raio = sub == 0 ? s.raio : s.raio * prog;
                        QA[0] = s.cx;
                        QA[1] = ys;
                        QA[2] = s.cz;
                        QA[3] = s.cx + s1 * raio;
                        QA[4] = ys;
                        QA[5] = s.cz + c1 * raio;
                        QA[6] = s.cx + s2 * raio;
                        QA[7] = ys;
                        QA[8] = s.cz + c2 * raio;
                        QA[9] = s.cx;
                        QA[10] = ys;
                        QA[11] = s.cz;
                        quadAr(vc, mat, nor, cam, QA, AMBAR, (sub == 0 ? 0.09f : 0.22f) * cresc, false);
                    }
                }

                // Outer wall piece of this part of the slice, joining the two faces at the rim.
                QA[0] = s.cx + s1 * s.raio;
                QA[1] = yIni;
                QA[2] = s.cz + c1 * s.raio;
                QA[3] = s.cx + s2 * s.raio;
                QA[4] = yIni;
                QA[5] = s.cz + c2 * s.raio;
                QA[6] = s.cx + s2 * s.raio;
                QA[7] = yFim;
                QA[8] = s.cz + c2 * s.raio;
                QA[9] = s.cx + s1 * s.raio;
                QA[10] = yFim;
                QA[11] = s.cz + c1 * s.raio;
                quadAr(vc, mat, nor, cam, QA, AMBAR, 0.16f * cresc, false);
            }

            // The two slice edges as vertical panels from the centre to the rim.
            for (double ang : new double[]{r1, r2}) {
                QA[0] = s.cx;
                QA[1] = yIni;
                QA[2] = s.cz;
                QA[3] = s.cx + Math.sin(ang) * s.raio;
                QA[4] = yIni;
                QA[5] = s.cz + Math.cos(ang) * s.raio;
                QA[6] = s.cx + Math.sin(ang) * s.raio;
                QA[7] = yFim;
                QA[8] = s.cz + Math.cos(ang) * s.raio;
                QA[9] = s.cx;
                QA[10] = yFim;
                QA[11] = s.cz;
                quadAr(vc, mat, nor, cam, QA, ponteiro, 0.16f * cresc, false);
            }
        }
    }

    /**
     * In-air grain warning at 1 above the target, filling from t0 to impact.
     */
    private static void esferaGrao(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam,
                                   Grao g, long agora, boolean brilho, float r) {
        if (agora < g.t0 || agora > g.bate + 120L) {
            return;
        }
        double k = (agora - g.t0) / (double) Math.max(1, g.bate - g.t0);
        k = Math.max(0, Math.min(1, k));
        double cy = g.y + 1.0;
        // In the last 500 ms before impact it pulses between 0.2 and 1 with sin(agora/35), a
        // period of about 220 ms.
        float pulso = agora > g.bate - 500L ? (float) (0.6 + 0.4 * Math.sin(agora / 35.0)) : 1f;
        float cresc = (float) smooth(g.t0, g.t0 + 200, agora) * r * pulso;
        // The glow pass draws three rings in orthogonal planes and a white ring growing with
        // progress; the body pass draws a faint full disc and a stronger growing disc.
        if (brilho) {
            anelAr(vc, mat, nor, cam, g.x, cy, g.z, EIXO_X, EIXO_Z, g.r, 0.35, AMBAR, 0.80f * cresc, true, false);
            anelAr(vc, mat, nor, cam, g.x, cy, g.z, EIXO_X, EIXO_Y, g.r, 0.30, AMBAR, 0.55f * cresc, true, false);
            anelAr(vc, mat, nor, cam, g.x, cy, g.z, EIXO_Z, EIXO_Y, g.r, 0.30, AMBAR, 0.55f * cresc, true, false);
            anelAr(vc, mat, nor, cam, g.x, cy, g.z, EIXO_X, EIXO_Z, g.r * k, 0.25, BRANCO, 0.60f * cresc, true, false);
        } else {
            discoAr(vc, mat, nor, cam, g.x, cy, g.z, g.r, AMBAR, 0.10f * cresc, false);
            discoAr(vc, mat, nor, cam, g.x, cy + 0.02, g.z, g.r * k, AMBAR, 0.20f * cresc, false);
        }
    }

    /**
     * In-air needle or prophecy warning: the line to the target plus a target ring that fills with
     * progress.
     */
    private static void agulhaNoAr(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam,
                                   Linha l, long agora, boolean brilho, float r) {
        if (agora < l.t0 || agora > l.bate + 300L) {
            return;
        }
        float cresc = (float) (smooth(l.t0, l.t0 + 150, agora) * (1.0 - smooth(l.bate, l.bate + 300, agora))) * r;
        float[] cor = l.agulhada ? AMBAR : TEAL_C;
        // Progress runs from t0 to impact, clamped to 0..1.
        double k = Math.max(0, Math.min(1, (double) (agora - l.t0) / Math.max(1, l.bate - l.t0)));
        // Needles use their width larg as the target radius; prophecy lines use marca.
        double rc = l.agulhada ? l.larg : l.marca;
        if (brilho) {
            fitaAr(vc, mat, nor, cam, l.bx, l.by, l.bz, l.px, l.py, l.pz,
                    Math.max(0.2, l.larg * 0.3), cor, 0.85f * cresc, true);
            anelAr(vc, mat, nor, cam, l.px, l.py, l.pz, EIXO_X, EIXO_Z, rc, 0.30, cor, 0.85f * cresc, true, false);
            anelAr(vc, mat, nor, cam, l.px, l.py, l.pz, EIXO_X, EIXO_Z, rc * k, 0.22, BRANCO, 0.55f * cresc, true, false);
        } else {
            fitaAr(vc, mat, nor, cam, l.bx, l.by, l.bz, l.px, l.py, l.pz, l.larg, cor, 0.22f * cresc, false);
            discoAr(vc, mat, nor, cam, l.px, l.py, l.pz, rc, cor, 0.14f * cresc, false);
        }
    }

    /**
     * In-air disc warning, shown from 50 ms before t0 to 250 ms after impact.
     */
    private static void discoParafuso(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam,
                                      DiscoAr d, long agora, boolean brilho, float r) {
        if (agora < d.t0 - 50L || agora > d.bate + 250L) {
            return;
        }
        double k = Math.max(0, Math.min(1, (double) (agora - d.t0) / Math.max(1, d.bate - d.t0)));
        // No fade-in: full strength until impact, then a 250 ms fade.
        float cresc = (float) (1.0 - smooth(d.bate, d.bate + 250, agora)) * r;
        if (brilho) {
            // The rim turns white once the fill passes 72%.
            anelAr(vc, mat, nor, cam, d.x, d.y + 0.1, d.z, EIXO_X, EIXO_Z, d.r, 0.30,
                    k > 0.72 ? BRANCO : AMBAR, 0.90f * cresc, true, false);
            anelAr(vc, mat, nor, cam, d.x, d.y + 0.1, d.z, EIXO_X, EIXO_Z, d.r * k, 0.20,
                    AMBAR, 0.60f * cresc, true, false);
        } else {
            discoAr(vc, mat, nor, cam, d.x, d.y + 0.1, d.z, d.r, AMBAR, 0.12f * cresc, false);
            discoAr(vc, mat, nor, cam, d.x, d.y + 0.12, d.z, d.r * k, AMBAR, 0.24f * cresc, false);
        }
    }

    /**
     * Hit flash colours: tipo 0 uses OURO, anything else AZUL_CORPO.
     */
    private static final float[] AZUL_CORPO = {0.72f, 0.86f, 1.00f};
    private static final float[] OURO = {1.00f, 0.80f, 0.28f};

    /**
     * Hit flash: a ring facing the camera that grows and fades over 450 ms.
     */
    private static void anelAcerto(VertexConsumer vc, Matrix4f mat, Matrix3f nor, Vec3 cam, Camera c,
                                   Acerto a, long agora, boolean brilho, float r) {
        double k = (agora - a.t0) / 450.0;
        if (k < 0 || k > 1) {
            return;
        }
        float[] cor = a.tipo == 0 ? OURO : AZUL_CORPO;
        float cresc = (float) (1.0 - k) * r;
        Vector3f pd = c.m_252775_();
        Vector3f pc = c.m_253028_();
        double[] u = {pd.x(), pd.y(), pd.z()};
        double[] v = {pc.x(), pc.y(), pc.z()};
        // Radius eases from 0.6 to 2.5.
        double raio = 0.6 + (1.9 * easeOut(k));
        if (brilho) {
            anelAr(vc, mat, nor, cam, a.x, a.y, a.z, u, v, raio, 0.32, cor, 0.95f * cresc, true, false);
            // The glow pass adds a square set diagonally to the camera axes, with corners ±(u+v)
            // and ±(u-v). Its half-size shrinks from 0.65 to 0.15.
            double sub = 0.5 * (1 - k) + 0.15;
            QA[0] = a.x - (u[0] + v[0]) * sub;
            QA[1] = a.y - (u[1] + v[1]) * sub;
            QA[2] = a.z - (u[2] + v[2]) * sub;
            QA[3] = a.x + (u[0] - v[0]) * sub;
            QA[4] = a.y + (u[1] - v[1]) * sub;
            QA[5] = a.z + (u[2] - v[2]) * sub;
            QA[6] = a.x + (u[0] + v[0]) * sub;
            QA[7] = a.y + (u[1] + v[1]) * sub;
            QA[8] = a.z + (u[2] + v[2]) * sub;
            QA[9] = a.x - (u[0] - v[0]) * sub;
            QA[10] = a.y - (u[1] - v[1]) * sub;
            QA[11] = a.z - (u[2] - v[2]) * sub;
            quadAr(vc, mat, nor, cam, QA, cor, cresc, true);
        } else {
            anelAr(vc, mat, nor, cam, a.x, a.y, a.z, u, v, raio, 0.12, cor, 0.60f * cresc, false, false);
        }
    }

    /**
     * Paints and registers all textures. Sand and the two glitter layers are 512 px over one
     * 256-block tile, 2 px per block; then come the white, dot and ball images and the two ribbon
     * textures.
     */
    private static void gerarTexturas(Minecraft mc) {
        int lado = 512;
        int escalaRuido = AZULEJO;
        NativeImage areia = new NativeImage(NativeImage.Format.RGBA, lado, lado, false);
        NativeImage grA = new NativeImage(NativeImage.Format.RGBA, lado, lado, false);
        NativeImage grB = new NativeImage(NativeImage.Format.RGBA, lado, lado, false);
        for (int py = 0; py < lado; py++) {
            for (int px = 0; px < lado; px++) {
                // Noise is computed in block units so the pattern repeats exactly once per tile.
                double x = px * (double) escalaRuido / lado;
                double z = py * (double) escalaRuido / lado;
                double f = Math.PI * 2.0 / escalaRuido;
                double ruido = Math.sin(x * f * 2.0 + Math.sin(z * f) * 2.2)
                        + Math.sin(z * f * 2.0) * 0.8;
                ruido = (ruido * 0.28 + 0.5);
                // Noise is quantised into steps of 0.2 and clamped, giving banded sand.
                double nivel = Math.floor(ruido * 5.0) / 5.0;
                nivel = Math.max(0.0, Math.min(1.0, nivel));
                int rC = gama(0.018 + nivel * 0.052);
                int gC = gama(0.009 + nivel * 0.039);
                int bC = gama(0.009 + nivel * 0.033);
                // Pixels are packed alpha, blue, green, red from the high byte down; the glitter
                // layers start opaque black.
                areia.m_84988_(px, py, (0xFF << 24) | (bC << 16) | (gC << 8) | rC);
                grA.m_84988_(px, py, 0xFF << 24);
                grB.m_84988_(px, py, 0xFF << 24);
            }
        }

        // A grid of 4.8 px cells gives 106 cells per side.
        double passo = 4.8;
        int celulas = (int) Math.floor(lado / passo);
        for (int cy = 0; cy < celulas; cy++) {
            for (int cx = 0; cx < celulas; cx++) {
                double chance = hash(cx * 977 + cy, 5);
                // About 3.5% of cells get a dot. Hashes above 0.9825 go to layer A and the rest to
                // B, so the two pulsing layers get roughly equal shares.
                if (chance <= 0.965) {
                    continue;
                }
                // Each dot is a round spot of radius about 1.63 px, brightest at its centre;
                // pixels outside the image are skipped.
                NativeImage alvo = chance > 0.9825 ? grA : grB;
                double pxc = (cx + 0.5) * passo;
                double pyc = (cy + 0.5) * passo;
                double raioPx = 0.34 * passo;
                int x0 = (int) (pxc - raioPx) - 1;
                int x1 = (int) (pxc + raioPx) + 1;
                int y0 = (int) (pyc - raioPx) - 1;
                int y1 = (int) (pyc + raioPx) + 1;
                for (int py = y0; py <= y1; py++) {
                    for (int px = x0; px <= x1; px++) {
                        double d = Math.hypot(px + 0.5 - pxc, py + 0.5 - pyc) / raioPx;
                        if (d >= 1) {
                            continue;
                        }
                        if (px < 0 || py < 0 || px >= lado || py >= lado) {
                            continue;
                        }
                        int w = (int) Math.round(255.0 * (1.0 - d));
                        alvo.m_84988_(px, py, (0xFF << 24) | (w << 16) | (w << 8) | w);
                    }
                }
            }
        }

        // A 2×2 opaque white image for untextured quads.
        NativeImage branco = new NativeImage(NativeImage.Format.RGBA, 2, 2, false);
        branco.m_84997_(0, 0, 2, 2, 0xFFFFFFFF);

        // A 32 px soft dot: white, with alpha falling from the centre as (1 - d)^1.6.
        int lp = 32;
        NativeImage ponto = new NativeImage(NativeImage.Format.RGBA, lp, lp, false);
        for (int py = 0; py < lp; py++) {
            for (int px = 0; px < lp; px++) {
                double d = Math.hypot(px + 0.5 - lp / 2.0, py + 0.5 - lp / 2.0) / (lp / 2.0);
                double a = Math.max(0, 1.0 - d);
                a = Math.pow(a, 1.6);
                int va = (int) Math.round(255.0 * a);
                ponto.m_84988_(px, py, (va << 24) | 0xFFFFFF);
            }
        }

        // A 64 px ball: dark interior with sparse speckles, and a coloured rim between 84% and
        // 100% of the radius whose alpha fades outward; outside the circle it is transparent.
        int lb = 64;
        NativeImage bola = new NativeImage(NativeImage.Format.RGBA, lb, lb, false);
        for (int py = 0; py < lb; py++) {
            for (int px = 0; px < lb; px++) {
                double d = Math.hypot(px + 0.5 - lb / 2.0, py + 0.5 - lb / 2.0) / (lb / 2.0);
                int argb;
                if (d >= 1.0) {
                    argb = 0;
                } else if (d < 0.84) {
                    // About 7% of interior pixels get the speckle brightness.
                    int g = hash(px * lb + py, 31) > 0.93 ? 40 : 0;
                    argb = (0xFF << 24) | ((14 + g) << 16) | ((10 + g) << 8) | (8 + g / 3);
                } else {
                    double k = (d - 0.84) / 0.16;
                    int a = (int) Math.round(255.0 * (1.0 - k));
                    argb = (a << 24) | (0xD6 << 16) | (0xFA << 8) | 0x78;
                }
                bola.m_84988_(px, py, argb);
            }
        }

        // Each image is wrapped in a DynamicTexture and registered under its location, so
        // RenderType lookups by these names find it.
        mc.m_91097_().m_118495_(TEX_AREIA, new DynamicTexture(areia));
        mc.m_91097_().m_118495_(TEX_GRAOS_A, new DynamicTexture(grA));
        mc.m_91097_().m_118495_(TEX_GRAOS_B, new DynamicTexture(grB));
        mc.m_91097_().m_118495_(TEX_BRANCO, new DynamicTexture(branco));
        mc.m_91097_().m_118495_(TEX_PONTO, new DynamicTexture(ponto));
        mc.m_91097_().m_118495_(TEX_BOLA, new DynamicTexture(bola));
        // The ribbon textures come from RastroFita as packed ARGB arrays.
        texturaFita(mc, TEX_FITA, RastroFita.texturaCorpo());
        texturaFita(mc, TEX_FITA_BRILHO, RastroFita.texturaBrilho());
    }

    /**
     * Turns a 128×32 ARGB array into a texture. The index is row-major (y × 128 + x), so the array
     * must hold at least 4096 values.
     */
    private static void texturaFita(Minecraft mc, ResourceLocation onde, int[] argb) {
        int largura = 128;
        int altura = 32;
        NativeImage img = new NativeImage(NativeImage.Format.RGBA, largura, altura, false);
        for (int y = 0; y < altura; y++) {
            for (int x = 0; x < largura; x++) {
                // RastroFita.abgr converts each ARGB value into the image's channel order.
                img.m_84988_(x, y, RastroFita.abgr(argb[y * largura + x]));
            }
        }
        DynamicTexture local = new DynamicTexture(img);
        mc.m_91097_().m_118495_(onde, local);

        // Filtro linear; repete ao longo da fita (S) e prende nas bordas (T).
        local.m_117960_(true, false);
        GlStateManager._texParameter(3553, 10242, 10497);
        GlStateManager._texParameter(3553, 10243, 33071);
    }

    /**
     * Clamps a linear value to 0..1, applies the 1/2.2 power and scales to a byte. Example: 0.05
     * gives about 0.256, so 65.
     */
    private static int gama(double linear) {
        double g = Math.pow(Math.max(0, Math.min(1, linear)), 1.0 / 2.2);
        return (int) Math.round(255.0 * g);
    }
}
