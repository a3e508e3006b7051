/*
 * Gives the mental training server code access to a player's DMZ stats and health. It covers
 * snapshotting and restoring health, Ki and stamina, refilling and draining health, damage and
 * battle-power lookups, appearance and aura data, animation packets, a flagged teleport, and a
 * reconnection anchor kept in the player's persistent NBT. Health goes through
 * `ChampionsExactHealthService` when it manages the player and through the vanilla float value
 * otherwise. Most lookups return a fixed default when the player has no stats data or the exact
 * calculation throws. The anchor lives under one key: `escreverAncora` replaces it whole,
 * `atualizarPendente` and `marcarPago` edit it only if it already exists, and `limparAncora`
 * removes it.
 */
package com.dragonminez.champions.treinamentomental.servidor;

import com.dragonminez.champions.character.CharacterSlotSummaries;
import com.dragonminez.champions.treinamentomental.comum.TmEscala;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.network.S2C.TriggerAnimationS2C;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TmJogador {
    private TmJogador() {}

    /**
     * Holds both the exact health and the float health, so a restore can use whichever health path
     * applies to the player at that time.
     */
    public record Instantaneo(BigDecimal vida, float vidaFloat, BigDecimal ki, BigDecimal stamina) {
        /**
         * Exact values are stored as plain strings, which keeps every digit and never uses
         * exponent notation.
         */
        public CompoundTag salvar() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Vida", vida.toPlainString());
            t.m_128350_("VidaF", vidaFloat);
            t.m_128359_("Ki", ki.toPlainString());
            t.m_128359_("Stamina", stamina.toPlainString());
            return t;
        }

        /**
         * Each exact field is parsed through `dec`, so a blank or malformed entry comes back as
         * zero rather than failing the read.
         */
        public static Instantaneo ler(CompoundTag t) {
            return new Instantaneo(
                    dec(t.m_128461_("Vida")),
                    t.m_128457_("VidaF"),
                    dec(t.m_128461_("Ki")),
                    dec(t.m_128461_("Stamina")));
        }
    }

    /**
     * Null, blank or unparsable text yields zero. Valid forms such as "1E+3" still parse, to 1000.
     */
    static BigDecimal dec(String s) {
        try {
            return s == null || s.isBlank() ? BigDecimal.ZERO : new BigDecimal(s);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Returns null for a null player or when the stats capability is absent, which is why callers
     * here check for null.
     */
    public static StatsData dados(ServerPlayer p) {
        return p == null ? null : StatsProvider.get(StatsCapability.INSTANCE, p).resolve().orElse(null);
    }

    public static Instantaneo capturar(ServerPlayer p) {
        StatsData d = dados(p);
        // Exact health is used when the player is managed; otherwise the vanilla float is widened
        // to `BigDecimal`.
        BigDecimal vida = ChampionsExactHealthService.isManaged(p)
                ? ChampionsExactHealthService.current(p)
                : BigDecimal.valueOf(p.m_21223_());
        BigDecimal ki = d == null ? BigDecimal.ZERO : d.getResources().getCurrentEnergyExact();
        BigDecimal st = d == null ? BigDecimal.ZERO : d.getResources().getCurrentStaminaExact();
        // Ki and stamina are zero without stats data. The float health is always recorded,
        // whichever path supplied the exact value.
        return new Instantaneo(vida, p.m_21223_(), ki, st);
    }

    /** Enche vida + Ki + stamina e ressincroniza. */
    public static void encher(ServerPlayer p) {
        // Without stats data only health is refilled. A sync is sent in both cases.
        StatsData d = dados(p);
        if (ChampionsExactHealthService.isManaged(p)) {
            ChampionsExactHealthService.fullHeal(p);
        } else {
            p.m_21153_(p.m_21233_());
        }
        if (d != null) {
            d.getResources().setCurrentEnergyExact(d.getMaxEnergyExact());
            d.getResources().setCurrentStaminaExact(d.getMaxStaminaExact());
        }
        sincronizar(p);
    }

    /**
     * Restaura o estado do instantâneo. Nunca volta com 0 de vida, mínimo 1.
     */
    public static void restaurar(ServerPlayer p, Instantaneo i) {
        if (p == null || i == null) {
            return;
        }
        // A saved health of zero or less leaves current health unchanged. The float path is
        // clamped to the current maximum: a saved 40 with a maximum of 20 restores 20.
        StatsData d = dados(p);
        if (ChampionsExactHealthService.isManaged(p)) {
            if (i.vida().signum() > 0) {
                ChampionsExactHealthService.setCurrent(p, i.vida());
            }
        } else if (i.vidaFloat() > 0f) {
            p.m_21153_(Math.min(p.m_21233_(), i.vidaFloat()));
        }
        // Runs after either path, so a player never leaves the restore with zero health.
        if (p.m_21223_() <= 0f) {
            p.m_21153_(1f);
        }
        if (d != null) {
            // Negative saved Ki or stamina is restored as zero.
            d.getResources().setCurrentEnergyExact(i.ki().max(BigDecimal.ZERO));
            d.getResources().setCurrentStaminaExact(i.stamina().max(BigDecimal.ZERO));
        }
        sincronizar(p);
    }

    /** Reenvia os stats pro próprio jogador e quem acompanha ele no mundo. */
    public static void sincronizar(ServerPlayer p) {
        // Send failures are swallowed, so callers such as `encher` and `restaurar` never fail
        // because of the sync.
        try {
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
        } catch (RuntimeException ignored) {
            // Falha no envio é ignorada.
        }
    }

    /**
     * A null or non-positive maximum falls back to the vanilla maximum, floored at 1. Example: a
     * managed maximum of 0 with a vanilla 20 gives 20.
     */
    public static BigDecimal vidaMaxima(ServerPlayer p) {
        BigDecimal m = ChampionsExactHealthService.isManaged(p)
                ? ChampionsExactHealthService.maximum(p)
                : BigDecimal.valueOf(p.m_21233_());
        return m == null || m.signum() <= 0
                ? BigDecimal.valueOf(Math.max(1f, p.m_21233_())) : m;
    }

    public static BigDecimal vidaAtual(ServerPlayer p) {
        return ChampionsExactHealthService.isManaged(p)
                ? ChampionsExactHealthService.current(p)
                : BigDecimal.valueOf(p.m_21223_());
    }

    /** Tira uma fração da vida máxima (mínimo 1). */
    public static void tirarVida(ServerPlayer p, double fracao) {
        // A non-positive fraction changes nothing.
        if (fracao <= 0.0) {
            return;
        }
        BigDecimal max = vidaMaxima(p);
        BigDecimal atual = vidaAtual(p);
        // Subtracts a share of the maximum and never goes below 1. Example: maximum 200, current
        // 150, fraction 0.5 leaves 50; fraction 1.0 would give -50 and is raised to 1.
        BigDecimal novo = atual.subtract(max.multiply(BigDecimal.valueOf(fracao))).max(BigDecimal.ONE);
        if (ChampionsExactHealthService.isManaged(p)) {
            ChampionsExactHealthService.setCurrent(p, novo);
        } else {
            // The vanilla path also floors at 1, because the float conversion could round to zero.
            p.m_21153_(Math.max(1f, novo.floatValue()));
        }
    }

    /**
     * Returns 10 without stats data. If the exact calculation throws, it uses the approximate
     * melee damage floored at 1.
     */
    public static BigDecimal referencia(ServerPlayer p, double fatorKi) {
        StatsData d = dados(p);
        if (d == null) {
            return BigDecimal.TEN;
        }
        try {
            return TmEscala.referencia(d.getMeleeDamageExact(), d.getKiDamageExact(), fatorKi);
        } catch (RuntimeException ignored) {
            return BigDecimal.valueOf(Math.max(1.0, d.getMeleeDamage()));
        }
    }

    /** Aplica a mitigação do DMZ a um dano. */
    public static UnaryOperator<BigDecimal> mitigacao(ServerPlayer p) {
        // The returned function keeps the stats object found at call time. Without stats data it
        // is the identity.
        StatsData d = dados(p);
        if (d == null) {
            return x -> x;
        }
        return x -> d.calculatePostMitigationDamageExact(x, false, BigDecimal.ZERO, false);
    }

    /** Poder de luta exato (ou aproximado se o exato falhar). */
    public static BigDecimal poderDeLuta(ServerPlayer p) {
        // Never returns less than 1, on either the exact or the approximate path.
        StatsData d = dados(p);
        if (d == null) {
            return BigDecimal.ONE;
        }
        try {
            return d.getBattlePowerExactValue().max(BigDecimal.ONE);
        } catch (RuntimeException ignored) {
            return BigDecimal.valueOf(Math.max(1f, d.getBattlePower()));
        }
    }

    /** Aparência do treinador no boneco: personagem + a forma em que está + o cabelo que ela usa. */
    public static CompoundTag aparencia(ServerPlayer p) {
        // Without stats data the appearance is an empty tag.
        StatsData d = dados(p);
        if (d == null) {
            return new CompoundTag();
        }
        CompoundTag a = CharacterSlotSummaries.appearance(d);
        CompoundTag fonte = d.getCharacter().save();
        CompoundTag forma = new CompoundTag();
        // Copies only the form keys present in the character save, as strings, into a "Forma"
        // sub-tag.
        for (String k : new String[]{"CurrentFormGroup", "CurrentForm", "CurrentStackFormGroup", "CurrentStackForm"}) {
            if (fonte.m_128441_(k)) {
                forma.m_128359_(k, fonte.m_128461_(k));
            }
        }
        a.m_128365_("Forma", forma);
        CompoundTag cabelos = new CompoundTag();
        // Only hair entries that hold compound tags (type id 10) are copied into "CabelosForma".
        for (String k : new String[]{"HairSSJ", "HairSSJ2", "HairSSJ3"}) {
            if (fonte.m_128425_(k, 10)) {
                cabelos.m_128365_(k, fonte.m_128469_(k).m_6426_());
            }
        }
        a.m_128365_("CabelosForma", cabelos);
        return a;
    }

    /**
     * Assinatura da forma em que o treinador está (grupos + ids); vazia se não há forma ativa.
     */
    public static String formaAtual(ServerPlayer p) {
        // Builds "group|form|stackGroup|stackForm", for example "ssj|ssj1||" with no stack form.
        // It is empty when both groups are empty or a lookup throws.
        StatsData d = dados(p);
        if (d == null) {
            return "";
        }
        try {
            com.dragonminez.common.stats.character.Character c = d.getCharacter();
            String g = c.hasActiveForm() ? nn(c.getActiveFormGroup()) : "";
            String f = c.hasActiveForm() ? nn(c.getActiveForm()) : "";
            String gp = c.hasActiveStackForm() ? nn(c.getActiveStackFormGroup()) : "";
            String fp = c.hasActiveStackForm() ? nn(c.getActiveStackForm()) : "";
            return g.isEmpty() && gp.isEmpty() ? "" : g + "|" + f + "|" + gp + "|" + fp;
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Replaces '|' inside values so the separator in the signature stays unambiguous.
     */
    private static String nn(String s) {
        return s == null ? "" : s.replace('|', '_');
    }

    /**
     * A cor de aura do treinador (24 bits, RGB), lida do save do personagem. Branca se não houver.
     */
    public static int corAura(ServerPlayer p) {
        // Keeps only the low 24 bits. Example: a stored 0xFF112233 returns 0x112233. White is
        // returned when there is no data, no key, or an error.
        StatsData d = dados(p);
        if (d == null) {
            return 0xFFFFFF;
        }
        try {
            CompoundTag c = d.getCharacter().save();
            return c.m_128441_("AuraColor") ? (c.m_128451_("AuraColor") & 0xFFFFFF) : 0xFFFFFF;
        } catch (RuntimeException ignored) {
            return 0xFFFFFF;
        }
    }

    /** Toca a pose de meditação no treinador. */
    public static void meditar(ServerPlayer p) {
        NetworkHandler.sendToTrackingEntityAndSelf(new TriggerAnimationS2C(
                p.m_20148_(), TriggerAnimationS2C.AnimationType.KI_ANIMATION, 1, -1, "base.meditation"), p);
    }

    /** Toca a pose senta+medita (tm.medita_entra). */
    public static void sentarParaMeditar(ServerPlayer p) {
        NetworkHandler.sendToTrackingEntityAndSelf(new TriggerAnimationS2C(
                p.m_20148_(), TriggerAnimationS2C.AnimationType.KI_ANIMATION, 1, -1, "tm.medita_entra"), p);
    }

    /** Corta a pose de Ki em andamento. */
    public static void pararPose(ServerPlayer p) {
        NetworkHandler.sendToTrackingEntityAndSelf(new TriggerAnimationS2C(
                p.m_20148_(), TriggerAnimationS2C.AnimationType.KI_ANIMATION_STOP, 0, -1, ""), p);
    }

    /** Marca, na thread atual, que o teleporte em curso é do próprio sistema. */
    private static final ThreadLocal<Boolean> NOSSO = ThreadLocal.withInitial(() -> false);

    public static boolean teleporteNosso() {
        return NOSSO.get();
    }

    /** Teleporta com desmontagem + queda zerada, e sinaliza que foi o próprio sistema. */
    public static void teleportar(ServerPlayer p, ServerLevel nivel,
                                  Vec3 pos, float yaw, float pitch) {
        if (p == null || nivel == null || pos == null) {
            return;
        }
        // Saves and restores the previous value in `finally`, so a nested teleport does not clear
        // an outer call's flag and an exception cannot leave it set.
        boolean antes = NOSSO.get();
        NOSSO.set(true);
        try {
            p.m_8127_();
            p.m_8999_(nivel, pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, pitch);
            p.m_20256_(Vec3.f_82478_);
            p.f_19789_ = 0f;
            p.f_19864_ = true; // força o envio do movimento zerado
        } finally {
            NOSSO.set(antes);
        }
    }

    // ====== âncora de reconexão ======
    // Grava no jogador (player.getPersistentData) o que é preciso pra devolvê-lo à sala no login.
    // Também persiste o instantâneo + o prêmio pendente.

    /** O que a âncora guarda (tudo NBT, sobrevive a reinício do servidor). */
    public record Ancora(UUID sessao, ResourceKey<Level> dimensao, Vec3 pos, float yaw, float pitch,
                         Instantaneo inst, String tpPendente, boolean pago, String vilao, String nivel) {}

    /**
     * Replaces any existing anchor as a whole. A null pending TP is stored as "0" and null villain
     * or level as "". The dimension, position and snapshot must be non-null.
     */
    public static void escreverAncora(ServerPlayer p, Ancora a) {
        CompoundTag t = new CompoundTag();
        t.m_128362_("Sessao", a.sessao());
        t.m_128359_("Dim", a.dimensao().m_135782_().toString());
        t.m_128347_("X", a.pos().f_82479_);
        t.m_128347_("Y", a.pos().f_82480_);
        t.m_128347_("Z", a.pos().f_82481_);
        t.m_128350_("Yaw", a.yaw());
        t.m_128350_("Pitch", a.pitch());
        t.m_128365_("Inst", a.inst().salvar());
        t.m_128359_("Pendente", a.tpPendente() == null ? "0" : a.tpPendente());
        t.m_128379_("Pago", a.pago());
        t.m_128359_("Vilao", a.vilao() == null ? "" : a.vilao());
        t.m_128359_("Nivel", a.nivel() == null ? "" : a.nivel());
        p.getPersistentData().m_128365_("DmzTreinoMentalAncora", t);
    }

    /** Lê a âncora do jogador, ou null se não há nenhuma. */
    public static Ancora lerAncora(ServerPlayer p) {
        CompoundTag raiz = p.getPersistentData();
        // Returns null unless a compound tag (type id 10) exists under the anchor key.
        if (!raiz.m_128425_("DmzTreinoMentalAncora", 10)) {
            return null;
        }
        CompoundTag t = raiz.m_128469_("DmzTreinoMentalAncora");
        try {
            // A missing dimension or session id, or any runtime error while reading, gives null
            // rather than a partly built anchor.
            ResourceLocation dim = ResourceLocation.m_135820_(t.m_128461_("Dim"));
            if (dim == null || !t.m_128403_("Sessao")) {
                return null;
            }
            return new Ancora(
                    t.m_128342_("Sessao"),
                    ResourceKey.m_135785_(Registries.f_256858_, dim),
                    new Vec3(t.m_128459_("X"), t.m_128459_("Y"), t.m_128459_("Z")),
                    t.m_128457_("Yaw"),
                    t.m_128457_("Pitch"),
                    Instantaneo.ler(t.m_128469_("Inst")),
                    t.m_128461_("Pendente"),
                    t.m_128471_("Pago"),
                    t.m_128461_("Vilao"),
                    t.m_128461_("Nivel"));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Edits only an existing anchor; with no anchor nothing is created.
     */
    public static void atualizarPendente(ServerPlayer p, String pendente) {
        CompoundTag raiz = p.getPersistentData();
        if (raiz.m_128425_("DmzTreinoMentalAncora", 10)) {
            raiz.m_128469_("DmzTreinoMentalAncora").m_128359_("Pendente", pendente);
        }
    }

    /**
     * Like `atualizarPendente`, this only flags an anchor that already exists.
     */
    public static void marcarPago(ServerPlayer p) {
        CompoundTag raiz = p.getPersistentData();
        if (raiz.m_128425_("DmzTreinoMentalAncora", 10)) {
            raiz.m_128469_("DmzTreinoMentalAncora").m_128379_("Pago", true);
        }
    }

    public static void limparAncora(ServerPlayer p) {
        p.getPersistentData().m_128473_("DmzTreinoMentalAncora");
    }

    /** Indica se a política numérica está no modo exato. */
    public static boolean exato() {
        // True only when the numeric policy mode is `EXACT`.
        return ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT;
    }
}
