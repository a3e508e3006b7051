package com.dragonminez.champions.client.aura;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Status;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

import org.joml.Vector3f;

/**
 * Estado de aura por player, com chave no id da entidade: potência, carga, inclinação, relógios de
 * animação, LOD, envelope do cometa e o snapshot do último flame desenhado.
 */
public final class ChampionsAuraState {

    /**
     * An entry lives until remove, clear or prune. of() creates a fresh one on first access.
     */
    private static final Map<Integer, ChampionsAuraState> STATES = new HashMap<>();

    public static ChampionsAuraState of(Player player) {
        return STATES.computeIfAbsent(player.m_19879_(), id -> new ChampionsAuraState(id));
    }

    public static void remove(int entityId) {
        STATES.remove(entityId);
    }

    public static void clear() {
        STATES.clear();
    }

    /** Joga fora estado sem update há mais de 30 s — entidade que saiu do mundo. */
    static void prune(long nowMillis) {
        // update() refreshes seenMillis on every call, so only entities that stop updating for 30
        // s are dropped. A later of() starts them again from defaults.
        STATES.values().removeIf(s -> nowMillis - s.seenMillis > 30_000L);
    }

    // ─────────── conduzido no update ───────────

    /** Tempo do último {@link #update}; NaN antes do primeiro. */
    private double lastT = Double.NaN;
    /**
     * This is set at construction, so a state that is created but never updated is still pruned
     * after 30 s.
     */
    private long seenMillis = Util.m_137550_();

    final double seed;

    /** 0..1 suavizado em direção ao alvo de carga/cinema. */
    float power = 0.5f;
    float charge;

    /** Inclinação da aura na direção do movimento horizontal. */
    float leanX;
    float leanZ;

    double frameClock; double flowClock; double pulseClock;
    ChampionsAuraStyles.Level level = ChampionsAuraStyles.level(0);

    /** Tier de transformação atual. */
    int tier;

    /** Chave da forma ativa no último update — pra disparar o flash na virada. */
    private String formKey;
    private double formSeenT = -1e9;

    /** Início do flash de transformação. */
    double burstStart = -1e9;
    /** Momento do último golpe registrado por {@link #strike}. */
    private double impactT = -1e9;

    /** Pulso do golpe, em função do tempo desde o último impacto. */
    public float punch(double t) {
        return ChampionsAuraMath.punch(t - impactT);
    }

    public static void strike(Player player, double delayTicks) {
        if (player == null) return;
        var s = STATES.get(player.m_19879_());
        // A negative delay is treated as 0. impactT uses the player's tick counter, so the t
        // passed to punch and update must share that tick scale.
        if (s != null) s.impactT = player.f_19797_ + Math.max(0.0, delayTicks);
    }

    /** Envelope do cometa: ticks pra entrar e pra sair. */
    static final float COMET_IN_TICKS = 3.0f; static final float COMET_OUT_TICKS = 4.0f;
    private float cometW = 0.0f;
    private double cometT = Double.NaN;

    /** Perfil do chão sob a aura, criado sob demanda. */
    private ChampionsAuraGround.Terrain ground;

    /** Fatores de LOD suavizados e o flag de cena com histerese. */
    float lodExtra = 1f;
    float lodFar = 1f;
    boolean lodScene = true;
    /** Trava por frame: só a primeira amostra do frame avança o LOD. */
    long lodFrame = Long.MIN_VALUE;
    private long lodMillis = Long.MIN_VALUE;

    void stepLod(long frame, float extraTarget, float farTarget, long nowMillis) {
        // Later calls in the same frame are ignored so the smoothing is not applied twice.
        if (lodFrame == frame) return; // uma amostra por frame

        long deltaMillis = lodMillis == Long.MIN_VALUE ? -1L : nowMillis - lodMillis;

        if (deltaMillis >= 0L && deltaMillis <= 1_000L) {
            // The rate is 4 per second. After 100 ms, k is 0.4 and the value moves 40% of the gap.
            // From 250 ms on, it snaps to the target.
            float k = Math.min(1f, deltaMillis / 1_000f * 4f);
            lodExtra += (extraTarget - lodExtra) * k;
            lodFar += (farTarget - lodFar) * k;

            // Histerese do LOD de cena: mantém-se acima de 0,40, liga só acima de 0,60.
            lodScene = lodExtra >= (lodScene ? 0.40f : 0.60f);
        } else {
            // Primeira amostra ou intervalo longo: vai direto ao alvo.
            lodExtra = extraTarget;
            lodFar = farTarget;
            // The midpoint 0.50 is used because a snap has no previous state for the hysteresis to
            // remember.
            lodScene = lodExtra >= 0.50f;
        }

        lodMillis = nowMillis;
        lodFrame = frame;
    }

    boolean lodRecent(long frame) {
        if (lodFrame == frame) return true;
        // This uses the same 1 s window as the smoothing branch in stepLod.
        return lodMillis != Long.MIN_VALUE
                && Util.m_137550_() - lodMillis <= 1_000L;
    }

    ChampionsAuraGround.Terrain ground() {
        if (ground == null) ground = new ChampionsAuraGround.Terrain();
        return ground;
    }

    /** Avança o envelope do cometa: sobe enquanto {@code comet}, desce caso contrário. */
    void stepComet(double t, boolean comet) {
        if (!Double.isNaN(cometT) && t == cometT) return;
        boolean first = Double.isNaN(cometT);
        // When time runs backward, dt is 0 and the weight is held. Gaps are capped at 10 ticks.
        double dt = first || t < cometT ? 0f : Math.min(10.0, t - cometT);
        cometT = t;
        // The first sample sets the weight straight to 0 or 1 with no fade.
        if (first) { cometW = comet ? 1f : 0f; return; }
        // With a 1-tick dt, fade-in adds 1/3 per tick and reaches full in 3 ticks. Fade-out takes
        // 4 ticks.
        float step = (float) dt / (comet ? COMET_IN_TICKS : COMET_OUT_TICKS);
        cometW = comet ? Math.min(1f, cometW + step) : Math.max(0f, cometW - step);
    }

    float cometWeight() {
        return cometW;
    }

    // ─────────── snapshot do último frame de render ───────────

    long recordFrame = -1L;
    final Vector3f recPes = new Vector3f(); final Vector3f recU = new Vector3f();
    final Vector3f recBase = new Vector3f(); final Vector3f recA1 = new Vector3f();
    final Vector3f recA2 = new Vector3f(); final Vector3f recEye = new Vector3f();
    float recH; float recWd; float recBodyH; float recScale; float recPot; float recShock; float recAlpha;
    ChampionsAuraStyleTable.Style recStyle; float[] recRamp; float[] recColor;

    /** Grava a geometria, o gradiente e a opacidade do flame que acabou de ser desenhado. */
    void record(long frame, ChampionsAuraRenderer.Flame f, Vector3f eye,
                ChampionsAuraStyleTable.Style style, float[] ramp, float[] rgb, float alpha) {
        recordFrame = frame;
        recPes.set(f.pes); recU.set(f.u); recBase.set(f.base); recA1.set(f.a1); recA2.set(f.a2);
        recEye.set(eye);
        recH = f.flameHeight; recWd = f.flameWidth; recBodyH = f.bodyHeight;
        recScale = f.scale; recPot = f.pot; recShock = f.shock;
        recStyle = style; recRamp = ramp; recColor = rgb; recAlpha = alpha;
    }

    private ChampionsAuraState(int entityId) {
        // floorMod keeps the seed in 0..109 even if entityId * 37 is negative or overflows. For
        // example, id 3 gives 111, which becomes 1.
        this.seed = Math.floorMod(entityId * 37, 110);
    }

    public void update(Player player, StatsData stats, double t, boolean comet) {
        this.seenMillis = Util.m_137550_();
        // seenMillis is refreshed before this early return, so a repeated instant still protects
        // the state from prune.
        if (!Double.isNaN(lastT) && t == lastT) return; // mesmo instante, nada novo

        // Relógio voltou mais de um tick: desloca os marcos de tempo junto.
        if (!Double.isNaN(lastT) && t < lastT - 1.0) {
            // base is negative here. Shifting the markers by the same amount keeps t - burstStart,
            // t - impactT and t - formSeenT unchanged across the jump. A backward step of up to
            // one tick is not shifted and only yields dt 0.
            double base = t - lastT;
            burstStart += base;
            formSeenT += base;
            impactT += base;
        }

        // dt is 0 on the first update or when time goes backward. It is capped at 10 ticks so the
        // clocks never jump more than that per update.
        double dt = !Double.isNaN(lastT) && !(t < lastT) ? Math.min(10.0, t - lastT) : 0.0;
        lastT = t;

        Status status = stats.getStatus();
        boolean charging = status.isChargingKi() || status.isActionCharging()
                || ChampionsCinematicClientState.auraCharging(player);
        // Ticks to seconds, at 20 ticks per second.
        float sec = (float) (dt / 20d);

        // Potência: o maior entre o alvo de carga e o da cinemática.
        float cinema = ChampionsCinematicClientState.auraPower(player,
                Minecraft.m_91087_().m_91296_());
        // The target is never below 0.5. Charging forces 1. A cinema value of 0.4 gives 0.7.
        float target = Math.max(charging ? 1f : 0.5f, 0.5f + 0.5f * cinema);
        // With a 1-tick step (0.05 s), power covers 20% of the remaining gap.
        power += (target - power) * Math.min(1f, sec * 4f);
        charge += (((charging ? 1f : 0f)) - charge) * Math.min(1f, sec * 2.5f);

        tier = ChampionsAuraStyles.tier(stats);
        level = ChampionsAuraStyles.level(tier);

        // Relógios de animação avançam pelo dt, mais rápido com mais potência e tier.
        frameClock += dt * (0.85d + 0.5d * power) * level.speed();
        flowClock += dt * (0.85d + 0.55d * power) * level.speed();
        pulseClock += dt * 0.03d * (0.8d + 0.4d * power);

        // Inclinação contra a velocidade horizontal do frame.
        float lx = 0f; float lz = 0f;
        boolean lean = !comet && player.m_20096_();
        if (lean) {
            float dx = (float) (player.m_20185_() - player.f_19854_);
            float dz = (float) (player.m_20189_() - player.f_19856_);
            // The h > 1e-4 guard below avoids normalising a near-zero vector.
            float h = (float) Math.sqrt(dx * dx + dz * dz);
            float amount = ChampionsAuraMath.leanAmount(h);
            if (amount > 0f && h > 1e-4f) {
                lx = dx / h * amount;
                lz = dz / h * amount;
            }
        }
        // When lean is off, lx and lz are 0, so the lean eases back to upright at a rate of 6 per
        // second.
        float lf = Math.min(1f, sec * 6f);
        leanX += (lx - leanX) * lf;
        leanZ += (lz - leanZ) * lf;

        // Virada de forma ⇒ flash de transformação.
        com.dragonminez.common.stats.character.Character ch = stats.getCharacter();
        // The separators keep each group/form pair apart. A null part concatenates as "null".
        String key = ch.getActiveFormGroup() + "/" + ch.getActiveForm() + "|"
                + ch.getActiveStackFormGroup() + "/" + ch.getActiveStackForm();
        // No flash fires on the first update (formKey is null) or after a gap of 20 ticks or more.
        // No flash fires when the change leaves no form active.
        if (formKey != null && !formKey.equals(key) && t - formSeenT < 20.0
                && (ch.hasActiveForm() || ch.hasActiveStackForm())) {
            burstStart = t;
        }
        formKey = key;
        formSeenT = t;
    }

}
