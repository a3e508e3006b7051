package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.bossfight.BossFightDefs;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.sagamotor.logica.ChoqueGeometria;
import com.dragonminez.champions.sagamotor.logica.ChoqueRegras;
import com.dragonminez.champions.sagamotor.rede.SagaMotorC2S;
import com.dragonminez.champions.sagamotor.rede.SagaMotorRede;
import com.dragonminez.champions.vitrines.cliente.VitrineSol;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChoqueCliente {

    /** Desliga o desenho do choque em campo (propriedade de sistema). */
    static final boolean DESENHO = !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.choque.desenho", "true"));

    static final int FEIXE = 0x4FC8FF;
    static final int FEIXE2 = 0xE8FBFF;
    /**
     * Outer and inner colours for the contributors' beams and sparks and for the extra beam drawn
     * while gokuAte is in the future.
     */
    static final int KAME = 0x4FC8FF;
    static final int KAME2 = 0xE8FBFF;

    /**
     * seq -1 means no sequence is loaded, and boss -1 means no boss entity to look up.
     */
    static int enc = -1;
    static int seq = -1;
    static int boss = -1;
    static int faixa;
    /**
     * Fight definition id, which carregarCores resolves to find colour overrides.
     */
    static String def = "";
    static String estado = "";
    static String etapa = "";
    /**
     * Chooses the sphere layout in esferaAgora: "rompe", "intercepta", or the segura layout for
     * any other value.
     */
    static String modo = "segura";
    static String texto = "";
    /**
     * x is the server position, kept within 0..1 by the prediction in quadro; vx is its rate per
     * second, used to extrapolate between snapshots.
     */
    static double x;
    static double vx;
    static double forca;
    static double pressao;
    /**
     * Restored to these defaults whenever a snapshot omits them.
     */
    static double verdeDe = 0.72;
    static double verdeAte = 0.94;
    /**
     * inicioSeq is the back-dated start of the sequence; recebido is the arrival time of the last
     * snapshot and drives both the ativo timeout and the extrapolation of x.
     */
    static long inicioSeq;
    static long recebido;

    /**
     * Together with faseBase and faseRec, lets fase() keep following the server's rhythm between
     * snapshots; receber keeps it at 300 ms or more.
     */
    static long periodoMs = 1250;
    static long faseBase;
    /**
     * Wall-clock milliseconds rebuilt from relative offsets in each snapshot; 0 means the snapshot
     * did not carry that field.
     */
    static long janelaAte;
    static long ondaEm;
    static long ondaAte;
    static long gokuAte;
    static long fimEm;
    static double faseRec;

    /**
     * World positions that stay null until a snapshot carries them; esferaAgora needs both, so
     * until then nothing is drawn.
     */
    static Vec3 chefe;
    static Vec3 grupo;
    /**
     * Offsets in the frame built from grupo facing chefe, scaled by -0.5, -0.25 and 0.5 when the
     * extra beam is drawn.
     */
    static double[] gokuDe = {-6.0, -16.0, 12.0};
    static ChoqueRegras.Geometria geo = ChoqueRegras.GEO;

    /**
     * This player's values, reset from the "eu" object on every snapshot; a missing mira reads as
     * 1 and a missing toque as -1.
     */
    static double euCarga;
    static double euRitmo;
    static double euMira = 1;
    static double euForca;
    static double euToque = -1;
    static boolean euFirme;
    static boolean euCaido;
    static boolean euSegura;
    static boolean perigo;

    /**
     * restanteAte is 0 when absent; tempoMaxMs never drops below 1000.
     */
    static long restanteAte = 0;
    static long tempoMaxMs = 120000;
    static String falhaModo = "morte";

    /**
     * Entity id to force. Insertion order is kept because each entry's position picks its pose
     * variant in poses(). The map is rebuilt on every snapshot.
     */
    static final Map<Integer, Double> TODOS = new LinkedHashMap<Integer, Double>();
    static String fim = "";
    /**
     * Smoothed x; -1 means not yet smoothed, so the first frame of a new sequence jumps straight
     * to the prediction.
     */
    static double xs = -1;
    /**
     * Time of the previous render tick; 0 makes the first frame's dt zero.
     */
    static long quadroMs;
    /** Instante do último toque (enviado ou confirmado). */
    static long toqueEm;
    /** Instante em que o último toque deste cliente saiu. */
    static long toqueSentEm;
    /** Eficácia do último palpite recebido. */
    static double toqueEf = -1;
    /**
     * Kind of the last touch event, or "enviado" right after this client sends one.
     */
    static String toqueTipo = "";
    /**
     * Key state on the previous frame, so that only the press edge sends a touch.
     */
    static boolean usoAntes;
    static long proximoZumbido;
    /**
     * Burst shown for 900 ms after an intercepta victory, at the sphere centre captured in
     * resultado.
     */
    static long estourouEm;
    static Vec3 estourouOnde;

    /**
     * Last resolved definition, so colours are reloaded only when it changes. A new definition
     * without a colour block keeps the previous colours.
     */
    private static BossFightDef defVisto;
    /**
     * Default palette, overwritten per definition by carregarCores.
     */
    private static int cor = 0xFFB347, cor2 = 0xFFF1C2, cor3 = 0xFF6A2B, halo = 0xB266FF;
    private static int chefeCor = 0xB266FF;

    private ChoqueCliente() {}

    /**
     * Requires a loaded sequence, no recorded result, a state other than "fim", and a snapshot
     * younger than 3000 ms, so a silent server hides the effect after 3 seconds.
     */
    public static boolean ativo() {
        return seq >= 0 && fim.isEmpty() && !"fim".equals(estado)
                && System.currentTimeMillis() - recebido < 3000;
    }

    public static String modoAtual() {
        return modo;
    }

    /**
     * True while active, except in intercepta mode.
     */
    static boolean substituiCeu() {
        return ativo() && !"intercepta".equals(modo);
    }

    /**
     * A recorded result counts as showing for 1600 ms after it arrived.
     */
    static boolean mostrandoFim() {
        return !fim.isEmpty() && System.currentTimeMillis() - fimEm < 1600;
    }

    public static void receber(JsonObject onda) {
        long agora = System.currentTimeMillis();
        int novo = i(onda, "seq");
        String estadoNovo = str(onda, "estado");

        // An end only applies to the current encounter, so a stray end from another one is
        // ignored. Returning early leaves the last snapshot's fields in place.
        if ("fim".equals(estadoNovo)) {
            if (i(onda, "enc") == enc) {
                estado = "fim";
                seq = -1;
            }
            return;
        }

        // A new sequence clears smoothing, the result and the last efficacy. inicioSeq is
        // back-dated by tempoMs, so tempoMs 2500 received at 10000 gives 7500.
        if (novo != seq) {
            xs = -1;
            fim = "";
            toqueEf = -1;
            inicioSeq = agora - (long) d(onda, "tempoMs");
        }
        enc = i(onda, "enc");
        seq = novo;
        boss = i(onda, "boss");
        def = str(onda, "def");
        estado = estadoNovo;
        etapa = str(onda, "etapa");
        modo = str(onda, "modo");
        texto = str(onda, "texto");
        x = d(onda, "x");
        vx = d(onda, "vx");
        forca = d(onda, "forca");
        pressao = d(onda, "pressao");
        faixa = i(onda, "faixa");

        // faseRec is the phase fraction at agora: with periodoMs 1250 and faseMs 500 it is 0.4,
        // and fase() reads 0.6 250 ms later.
        periodoMs = Math.max(300, (long) d(onda, "periodoMs"));
        faseRec = d(onda, "faseMs") / periodoMs;
        faseBase = agora;
        verdeDe = onda.has("verdeDe") ? d(onda, "verdeDe") : 0.72;
        verdeAte = onda.has("verdeAte") ? d(onda, "verdeAte") : 0.94;
        // B and G keep their previous value when missing, not arrays, or shorter than 3.
        chefe = v(onda, "B", chefe);
        grupo = v(onda, "G", grupo);

        // The geometry is replaced only when a "geo" object arrives; otherwise the previous one
        // stays.
        if (onda.has("geo") && onda.get("geo").isJsonObject()) {
            JsonObject g = onda.getAsJsonObject("geo");
            geo = new ChoqueRegras.Geometria(d(g, "rPerto"), d(g, "rLonge"),
                    d(g, "alturaPerto"), d(g, "alturaLonge"), d(g, "folga"));
        }

        janelaAte = onda.has("janelaMs") ? agora + (long) d(onda, "janelaMs") : 0;
        boolean perigoAntes = perigo;
        perigo = b(onda, "perigo");
        // Plays only when perigo turns on, not on every snapshot while it stays on.
        if (perigo && !perigoAntes) som("dragonminez:saga_motor.choque_onda", 0.8f, 0.7f);
        restanteAte = onda.has("restanteMs") ? agora + (long) d(onda, "restanteMs") : 0;
        if (onda.has("tempoMaxMs")) tempoMaxMs = Math.max(1000, (long) d(onda, "tempoMaxMs"));
        if (onda.has("falhaModo")) falhaModo = str(onda, "falhaModo");
        // With only ondaAteMs, the wave starts now; with only ondaEmMs, it lasts 2000 ms. For
        // example, ondaEmMs 500 at agora 10000 gives 10500 to 12500. With neither, both are 0.
        ondaEm = onda.has("ondaEmMs") ? agora + (long) d(onda, "ondaEmMs")
                : (onda.has("ondaAteMs") ? agora : 0);
        ondaAte = onda.has("ondaAteMs") ? agora + (long) d(onda, "ondaAteMs")
                : (onda.has("ondaEmMs") ? ondaEm + 2000 : 0);
        // gokuAte and gokuDe change only when gokuMs is present, so a snapshot without it keeps
        // the last deadline.
        if (onda.has("gokuMs")) {
            gokuAte = agora + (long) d(onda, "gokuMs");
            if (onda.has("gokuDe") && onda.get("gokuDe").isJsonArray()) {
                gokuDe = arr(onda.getAsJsonArray("gokuDe"));
            }
        }
        // A missing or non-object "eu" yields the defaults below.
        JsonObject eu = onda.has("eu") && onda.get("eu").isJsonObject()
                ? onda.getAsJsonObject("eu") : new JsonObject();
        euCarga = d(eu, "carga");
        euRitmo = d(eu, "ritmo");
        euMira = eu.has("mira") ? d(eu, "mira") : 1;
        euForca = d(eu, "forca");
        euToque = eu.has("toque") ? d(eu, "toque") : -1;
        euFirme = b(eu, "firme");
        euCaido = b(eu, "caido");
        euSegura = b(eu, "segura");
        // Non-object entries are skipped, and an entry without an id lands under key -1.
        TODOS.clear();
        if (onda.has("todos") && onda.get("todos").isJsonArray()) {
            for (JsonElement e : onda.getAsJsonArray("todos")) {
                if (e.isJsonObject()) TODOS.put(i(e.getAsJsonObject(), "id"), d(e.getAsJsonObject(), "f"));
            }
        }

        recebido = agora;

        if (onda.has("eventos") && onda.get("eventos").isJsonArray()) {
            for (JsonElement e : onda.getAsJsonArray("eventos")) {
                if (e.isJsonObject()) evento(str(e.getAsJsonObject(), "t"),
                        d(e.getAsJsonObject(), "v"), agora);
            }
        }
        // Recording fim makes ativo() false at once. quadro keeps smoothing because seq stays set.
        if ("vitoria".equals(estadoNovo) || "falha".equals(estadoNovo)) {
            fim = estadoNovo;
            fimEm = agora;
            resultado(estadoNovo, agora);
        }

        // Done last so a definition change in this snapshot picks its colours right away.
        carregarCores();
    }

    /**
     * The three touch kinds store type, efficacy and time for the HUD. The "verde" pitch rises
     * with efficacy, so v 1 gives 1.25. Other kinds only shake the camera or open a vignette, and
     * unknown kinds do nothing.
     */
    private static void evento(String t, double v, long agora) {
        switch (t) {
            case "verde" -> {
                toqueTipo = t;
                toqueEf = v;
                toqueEm = agora;
                som("dragonminez:saga_motor.choque_toque", 0.7f, 0.9f + 0.35f * (float) v);
                FightCamera.kick(0.12f * FightCamera.cameraScale(), 0.008f, 5f);
            }
            case "tropeco" -> {
                toqueTipo = t;
                toqueEf = v;
                toqueEm = agora;
                som("dragonminez:saga_motor.choque_tropeco", 0.6f, 0.8f);
            }
            case "firme" -> {
                toqueTipo = t;
                toqueEf = v;
                toqueEm = agora;
                som("dragonminez:saga_motor.choque_firme", 0.9f, 1.1f);
                FightCamera.kick(0.30f * FightCamera.cameraScale(), 0.015f, 8f);
            }
            case "onda_aviso" -> BossHud.janela(new BossFightDef.Evento(0, "vinheta",
                    json("forca", 0.5f, "dur", 24f, "cor", "#B0302A")), FightClock.tick());
            case "onda" -> FightCamera.kick(0.95f * FightCamera.cameraScale(), 0.045f, 16f);
            case "goku" -> {
                // Only extends the deadline, by v seconds.
                gokuAte = Math.max(gokuAte, agora + (long) (v * 1000));
                FightCamera.kick(0.40f * FightCamera.cameraScale(), 0.02f, 10f);
            }
            case "voz", "dom" -> FightCamera.kick(0.45f * FightCamera.cameraScale(), 0.025f, 10f);
            case "faixa" -> FightCamera.kick(0.35f * FightCamera.cameraScale(), 0.02f, 8f);
            default -> { }
        }
    }

    /**
     * The failure flash and shake are stronger than the victory ones. The burst point is taken
     * only for intercepta victories and is null if either position is unknown, which keeps
     * desenhar from drawing it.
     */
    private static void resultado(String r, long agora) {
        boolean vitoria = "vitoria".equals(r);
        BossHud.janela(new BossFightDef.Evento(0, "clarao",
                json("forca", vitoria ? 0.6f : 0.75f, "dur", 8f, "cor", vitoria ? "#FFF3C8" : "#FFFFFF")),
                FightClock.tick());
        FightCamera.kick((vitoria ? 1.1f : 1.6f) * FightCamera.cameraScale(), 0.05f, 18f);
        if ("intercepta".equals(modo) && vitoria) {
            estourouEm = agora;
            estourouOnde = centroAgora(1f);
        }
    }

    /**
     * Reads extras.choque.cores from the definition. defVisto is updated before parsing, so a
     * block that throws is not retried and the current colours stay.
     */
    private static void carregarCores() {
        BossFightDef d = BossFightDefs.porId(def);
        if (d == defVisto) return;
        defVisto = d;
        try {
            JsonObject bloco = d == null || d.extras == null || !d.extras.has("choque")
                    ? null : d.extras.getAsJsonObject("choque").getAsJsonObject("cores");
            if (bloco == null) return;
            var j = new BossFightDef.Json(bloco);
            cor = j.cor("esfera", cor);
            cor2 = j.cor("esfera2", cor2);
            cor3 = j.cor("esfera3", cor3);
            halo = j.cor("halo", halo);
            chefeCor = j.cor("chefe", chefeCor);
        } catch (RuntimeException ignored) { }
    }

    /**
     * Wraps to 0..1 by dropping the integer part.
     */
    static double fase(long agora) {
        double f = faseRec + (agora - faseBase) / (double) periodoMs;
        return f - Math.floor(f);
    }

    static double xSuave() {
        return xs < 0 ? x : xs;
    }

    /**
     * Smoothing runs whenever a sequence is loaded, even after a result, so the sphere keeps
     * gliding. dt is capped at 0.25 s and the extrapolation age at 0.4 s. At 60 fps the factor
     * 1-exp(-9dt) closes about 14% of the gap each frame.
     */
    @SubscribeEvent
    public static void quadro(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START || seq < 0) return;
        long agora = System.currentTimeMillis();
        double dt = quadroMs == 0 ? 0 : Math.max(0, Math.min(0.25, (agora - quadroMs) / 1000.0));
        quadroMs = agora;
        double predito = Math.max(0, Math.min(1, x + vx * Math.min(0.4, (agora - recebido) / 1000.0)));
        xs = xs < 0 ? predito : xs + (predito - xs) * (1 - Math.exp(-dt * 9.0));

        Minecraft mc = Minecraft.m_91087_();
        // Clearing usoAntes here means a key still down when play resumes counts as a new press.
        if (!ativo() || mc.f_91074_ == null || mc.f_91080_ != null) {
            usoAntes = false;
            return;
        }
        boolean usando = mc.f_91066_.f_92095_.m_90857_();
        // Sends on the press edge only, at most once per 110 ms. The phase becomes 0..999 ms, so
        // 0.9996 rounds to 1000 and wraps to 0.
        if (usando && !usoAntes && agora - toqueSentEm >= 110) {
            toqueSentEm = agora;
            int ms = (int) Math.round(fase(agora) * 1000) % 1000;
            // Packet kind 2, tagged with the current seq and the phase in milliseconds.
            SagaMotorRede.enviarServidor(new SagaMotorC2S((byte) 2, seq, ms));
            toqueEm = agora;
            toqueTipo = "enviado";
        }
        usoAntes = usando;
    }

    /**
     * While active, the use-item action and the hand swing are cancelled, so the press only feeds
     * the touch sent in quadro.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void clique(InputEvent.InteractionKeyMappingTriggered e) {
        if (!ativo() || !e.isUseItem()) return;
        e.setCanceled(true);
        e.setSwingHand(false);
    }

    /**
     * Ids that currently have a pose clip playing under the DONO_POSE owner.
     */
    private static final Set<Integer> POSADOS = new HashSet<Integer>();
    static final Object DONO_POSE = new Object();
    /** Pose por boneco: cada prendedor "empurra de um jeito" — não é um coro. */
    static final String[] POSES = {"ev.empurra", "ev.empurra_b", "ev.empurra_c"};

    /**
     * floorMod keeps any index in range: -1 picks the last pose.
     */
    static String clipeDaPose(int indice) {
        return POSES[Math.floorMod(indice, POSES.length)];
    }

    private static void poses() {
        float agora = FightClock.tick();
        Set<Integer> vivos = new HashSet<Integer>();
        if (ativo()) {
            for (Map.Entry<Integer, Double> en : TODOS.entrySet()) {
                if (en.getValue() > 0.05) vivos.add(en.getKey());
            }
        }
        for (int id : new ArrayList<Integer>(POSADOS)) {
            if (vivos.contains(id)) continue;
            FightAnimator.stop(id, DONO_POSE, agora);
            POSADOS.remove(id);
        }
        int idx = 0;
        for (int id : TODOS.keySet()) {
            if (vivos.contains(id) && POSADOS.add(id)) {
                FightAnimator.play(id, DONO_POSE, 44, agora,
                        FightAnimator.clip(clipeDaPose(idx), true, 5));
            }
            idx++;
        }
    }

    /**
     * poses() also runs after the end while any pose remains, to stop them. The hum repeats every
     * 640 ms at the sphere centre: with forca capped at 1.5, forca 1 gives volume 0.75 and pitch
     * 1.05.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        if (!POSADOS.isEmpty() || ativo()) poses();
        if (!ativo()) return;
        long agora = System.currentTimeMillis();
        if (agora < proximoZumbido) return;
        proximoZumbido = agora + 640;
        Vec3 c = centroAgora(1f);
        Minecraft mc = Minecraft.m_91087_();
        if (c == null || mc.f_91073_ == null) return;
        float tom = (float) Math.min(1.5, forca);
        mc.f_91073_.m_7785_(c.f_82479_, c.f_82480_, c.f_82481_,
                SoundEvent.m_262824_(ResourceLocation.fromNamespaceAndPath(
                        "dragonminez", "saga_motor.choque_zumbido")),
                SoundSource.HOSTILE, 0.35f + 0.40f * tom, 0.80f + 0.25f * tom, false);
    }

    /**
     * Null while either position is unknown.
     */
    static Vec3 centroAgora(float dt) {
        var e = esferaAgora();
        if (e == null) return null;
        return new Vec3(e.centro()[0], e.centro()[1], e.centro()[2]);
    }

    /**
     * In intercepta, frac is progress from inicioSeq to janelaAte: a start of 10000, an end of
     * 14000 and now 11000 give 0.25. It is 0.5 when the window does not end after the start.
     */
    static ChoqueGeometria.Esfera esferaAgora() {
        if (chefe == null || grupo == null) return null;
        double[] b = {chefe.f_82479_, chefe.f_82480_, chefe.f_82481_};
        double[] g = {grupo.f_82479_, grupo.f_82480_, grupo.f_82481_};
        double xq = xSuave();
        return switch (modo) {
            case "rompe" -> ChoqueGeometria.rompe(g, xq, geo);
            case "intercepta" -> {
                long agora = System.currentTimeMillis();
                double frac = janelaAte <= inicioSeq ? 0.5
                        : (agora - inicioSeq) / (double) (janelaAte - inicioSeq);
                yield ChoqueGeometria.intercepta(b, g, frac, xq, geo);
            }
            default -> ChoqueGeometria.segura(b, g, xq, geo);
        };
    }

    /**
     * Runs after particles. The burst can draw for 900 ms even once inactive. The finally block
     * always closes DsDesenho, and errors are only logged at debug.
     */
    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent e) {
        if (!DESENHO || e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        long agora = System.currentTimeMillis();
        boolean estourou = estourouOnde != null && agora - estourouEm < 900;
        if (!ativo() && !estourou) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        try {
            PoseStack pose = e.getPoseStack();
            Camera cam = e.getCamera();
            float dt = e.getPartialTick();
            // Animation time wraps every 600 s.
            double t = (agora % 600_000) / 1000.0;

            if (estourou) {
                // Burst progress runs 0 to 1 and fades as 1-p.
                double p = (agora - estourouEm) / 900.0;
                VitrineSol.estilhacos(pose, cam, estourouOnde, geo.rLonge() * 0.62, p, 14,
                        new Vec3(0.2, -1, 0.1), cor, cor2, (float) (1 - p));
                if (!ativo()) return;
            }

            var esf = esferaAgora();
            if (esf == null) return;
            Vec3 c = new Vec3(esf.centro()[0], esf.centro()[1], esf.centro()[2]);
            // A live wave grows the radius by 7%. An imminent one pulses bate between 0 and 1,
            // about every 440 ms.
            boolean ondaViva = agora >= ondaEm && agora < ondaAte;
            boolean ondaIminente = ondaEm > agora;
            double bate = ondaIminente ? 0.5 + 0.5 * Math.sin(agora / 70.0) : 0;
            double r = esf.raio() * (ondaViva ? 1.07 : 1);
            boolean rompe = "rompe".equals(modo);

            // rompe draws latitude rings instead of the sun, and the halo turns red while a wave
            // is imminent or live.
            if (!rompe) {
                VitrineSol.sol(pose, cam, c, r, cor, cor2, cor3,
                        ondaIminente || ondaViva ? 0xFF4A3A : halo, 1.4, t, 1);
            } else {
                casca(pose, cam, c, r, t);
            }

            // Cracks grow past x 0.55: x 0.775 gives 0.5 and x 1 gives 1.
            if (!rompe && xSuave() > 0.55) {
                VitrineSol.rachas(pose, cam, c, r, (xSuave() - 0.55) / 0.45, 5, 0xFFFFFF, cor2, 0.9f);
            }

            var p = new DsDesenho.Pincel(pose, cam, DsDesenho.luz());
            // One beam per entry with force at least 0.02 whose entity is loaded. It starts 0.4
            // below the entity's first vector, plus 0.55 along its second.
            for (Map.Entry<Integer, Double> en : TODOS.entrySet()) {
                double f = en.getValue();
                if (f < 0.02) continue;
                Entity boneco = mc.f_91073_.m_6815_(en.getKey());
                if (boneco == null) continue;
                Vec3 no = boneco.m_20299_(dt);
                Vec3 nariz = boneco.m_20252_(dt);
                Vec3 pe = no.m_82520_(0, -0.4, 0).m_82549_(nariz.m_82490_(0.55));
                // In rompe the beam runs along that direction for the distance to the centre
                // subtracted from r, at least 1; otherwise it ends at the contact point on the
                // sphere.
                Vec3 toque = rompe
                        ? pe.m_82549_(nariz.m_82490_(Math.max(1, r - pe.m_82554_(c))))
                        : vec(ChoqueGeometria.contato(esf, new double[]{pe.f_82479_, pe.f_82480_, pe.f_82481_}));
                // Width grows from 0.42 at f 0 to 1.02 at f 1.4 or more.
                float forte = (float) (0.42 + 0.60 * Math.min(1.0, f / 1.4));
                VitrineSol.apoio(pose, cam, pe, toque, forte, KAME, KAME2,
                        (float) Math.min(1.0, 0.45 + f), 1, t);
                faiscas(p, toque, forte, f, t, en.getKey());
            }

            // The boss beam appears only in the segura layout. It starts at the live boss entity,
            // 0.82 of its height up, or at chefe when the entity is not loaded. Width follows
            // pressao capped at 2.
            if (!rompe && !"intercepta".equals(modo)) {
                Entity chefeEnt = boss >= 0 ? mc.f_91073_.m_6815_(boss) : null;
                Vec3 bo = chefeEnt != null
                        ? chefeEnt.m_20318_(dt).m_82520_(0, chefeEnt.m_20206_() * 0.82, 0) : chefe;
                VitrineSol.apoio(pose, cam, bo, vec(ChoqueGeometria.contato(esf,
                        new double[]{bo.f_82479_, bo.f_82480_, bo.f_82481_})), (float) (0.7 + 0.45 * Math.min(2, pressao)),
                        chefeCor, cor2, ondaViva ? 1f : 0.75f, 1, t);
            }

            // The direction is horizontal from grupo to chefe, with +Z used when they coincide.
            // The beam fades over the last 600 ms and is at least 1 wide.
            if (agora < gokuAte && grupo != null && chefe != null) {
                Vec3 dir = new Vec3(chefe.f_82479_ - grupo.f_82479_, 0, chefe.f_82481_ - grupo.f_82481_);
                dir = dir.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.m_82541_();
                Vec3 goku = FightCamera.frame(grupo, dir,
                        -gokuDe[0] * 0.5, -gokuDe[1] * 0.25, gokuDe[2] * 0.5);
                Vec3 mao = vec(ChoqueGeometria.contato(esf, new double[]{goku.f_82479_, goku.f_82480_, goku.f_82481_}));
                float fade = (float) Math.min(1, (gokuAte - agora) / 600.0);
                VitrineSol.apoio(pose, cam, goku, mao, (float) Math.max(1, r * 0.18),
                        KAME, KAME2, fade, 1, t);
            }

            // The ring expands from r to 2.6r while its alpha falls from 0.7 to 0.
            if (ondaViva) {
                double frac = (agora - ondaEm) / (double) Math.max(1, ondaAte - ondaEm);
                p.anel(c, grupo != null ? c.m_82546_(grupo).m_82541_() : new Vec3(0, 1, 0),
                        r * (1 + 1.6 * frac), r * (1.15 + 1.6 * frac),
                        DsDesenho.argb(0.70f * (float) (1 - frac), 0xFFE0B0), DsDesenho.argb(0, 0xFF6A2B), 48);
            } else if (ondaIminente) {
                p.brilho(c, r * (1.25 + 0.15 * bate), DsDesenho.argb(0.35f * (float) bate, 0xFF4A3A));
            }
        } catch (RuntimeException ex) {
            LogUtils.getLogger().debug("[DMZ choque] desenho: {}", ex.toString());
        } finally {
            DsDesenho.fechar();
        }
    }

    /**
     * Seven bands 0.38 rad apart with a slight wobble. Alpha is 0.42 at the middle band and 0.14
     * at the outermost, each band pairing an inner ring that fades in with a thin bright outer
     * rim.
     */
    private static void casca(PoseStack pose, Camera cam, Vec3 c, double r, double t) {
        var p = new DsDesenho.Pincel(pose, cam, DsDesenho.luz());
        for (int i = -3; i <= 3; i++) {
            double lat = i * 0.38 + 0.06 * Math.sin(t * 0.8 + i);
            double br = r * Math.cos(lat), y = r * Math.sin(lat);
            float a = (float) (0.42 * (1 - Math.abs(i) / 4.5));
            p.anel(c.m_82520_(0, y, 0), new Vec3(0, 1, 0), Math.max(0, br - 1.4), br,
                    DsDesenho.argb(0, cor), DsDesenho.argb(a, cor2), 64);
            p.anel(c.m_82520_(0, y, 0), new Vec3(0, 1, 0), br, br + 0.35,
                    DsDesenho.argb(a, 0xFFFFFF), DsDesenho.argb(0, cor3), 64);
        }
    }

    /**
     * Ray count is 4 plus min(6, 4f): f 0.5 gives 6, and f 1.5 or more gives 10. The 2.399 step
     * spreads the rays around, and each ray slides outward and fades as its fase advances.
     */
    private static void faiscas(DsDesenho.Pincel p, Vec3 toque, float forte, double f, double t, int id) {
        p.brilho(toque, forte * (1.5 + 0.8 * Math.sin(t * 21 + id)),
                DsDesenho.argb((float) Math.min(0.95, 0.5 + 0.35 * f), KAME2));
        int raios = 4 + (int) Math.min(6, f * 4);
        for (int k = 0; k < raios; k++) {
            double a = k * 2.399 + t * (3 + k % 3) + id;
            double el = Math.sin(k * 1.7 + t * 5) * 0.9;
            Vec3 d = new Vec3(Math.cos(a) * Math.cos(el), Math.sin(el), Math.sin(a) * Math.cos(el));
            double fase = (t * 2.6 + k * 0.37) % 1.0;
            Vec3 p0 = toque.m_82549_(d.m_82490_(forte * (0.3 + 1.8 * fase)));
            Vec3 p1 = toque.m_82549_(d.m_82490_(forte * (0.6 + 2.6 * fase)));
            p.fita(new Vec3[]{p0, p1}, new float[]{forte * 0.16f, 0.01f},
                    new int[]{DsDesenho.argb((float) (0.9 * (1 - fase)), 0xFFFFFF),
                            DsDesenho.argb(0, KAME)}, true);
        }
    }

    /**
     * Nothing plays when the id yields no location.
     */
    static void som(String id, float volume, float tom) {
        ResourceLocation loc = ResourceLocation.m_135820_(id);
        if (loc == null) return;
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(SoundEvent.m_262824_(loc), tom, volume));
    }

    private static Vec3 vec(double[] v) {
        return new Vec3(v[0], v[1], v[2]);
    }

    /**
     * Reads alternating key and value; numbers stay numbers, anything else becomes a string, and a
     * trailing key without a value is dropped.
     */
    private static BossFightDef.Json json(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Number n) o.addProperty((String) kv[i], n);
            else o.addProperty((String) kv[i], String.valueOf(v));
        }
        return new BossFightDef.Json(o);
    }

    /**
     * Falls back to def when the field is missing, not an array, or shorter than 3.
     */
    private static Vec3 v(JsonObject o, String campo, Vec3 def) {
        if (!o.has(campo) || !o.get(campo).isJsonArray()) return def;
        JsonArray a = o.getAsJsonArray(campo);
        return a.size() < 3 ? def : new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }

    /**
     * Elements the array lacks stay 0.
     */
    private static double[] arr(JsonArray a) {
        double[] r = new double[3];
        for (int i = 0; i < 3 && i < a.size(); i++) r[i] = a.get(i).getAsDouble();
        return r;
    }

    /**
     * A missing or malformed field gives -1; d, b and str give 0, false and "" the same way, so
     * bad snapshots degrade to defaults instead of throwing.
     */
    private static int i(JsonObject o, String c) {
        try { return o.has(c) ? o.get(c).getAsInt() : -1; } catch (RuntimeException ex) { return -1; }
    }

    private static double d(JsonObject o, String c) {
        try { return o.has(c) ? o.get(c).getAsDouble() : 0; } catch (RuntimeException ex) { return 0; }
    }

    private static boolean b(JsonObject o, String c) {
        try { return o.has(c) && o.get(c).getAsBoolean(); } catch (RuntimeException ex) { return false; }
    }

    private static String str(JsonObject o, String c) {
        try { return o.has(c) ? o.get(c).getAsString() : ""; } catch (RuntimeException ex) { return ""; }
    }
}
