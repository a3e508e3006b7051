/*
 * Applies weapon hits, each given as a fraction of a normal swing, through the mod's damage
 * pipeline on the server. acerto checks the pair, silences hit reactions, switches off blocking
 * and knockback, and records attacker, victim and fraction in static fields before sending player
 * hits to golpeDeJogador and other attackers to a generic finisher hit. While those fields are
 * set, the two event handlers scale matching melee damage by the fraction and cancel posture
 * damage, and other code can query them through acertoEmCurso, emAcerto and kiPelaArma. Everything
 * changed for the hit is put back in finally blocks, so the state lasts only for the call.
 */
package com.dragonminez.champions.armas.integracao;

import com.dragonminez.champions.api.event.ChampionsPostureDamageEvent;
import com.dragonminez.champions.armas.logica.Evento;
import com.dragonminez.champions.armas.servidor.ArmasPortaDano;
import com.dragonminez.champions.combat.ChampionsCombatDamageGateway;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.ChampionsPvpWeaponDamage;
import com.dragonminez.champions.combat.ChampionsWeaponDamage;
import com.dragonminez.champions.combat.PveCleave;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.common.combat.logic.knockback.ConfigurableKnockback;
import com.dragonminez.common.combat.util.Player_DMZ;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.events.ForgeCommonEvents;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.combat.CombatEvent;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ArmasDanoMod implements ArmasPortaDano {

    /**
     * Single shared instance; the private constructor keeps it the only one.
     */
    public static final ArmasDanoMod INSTANCIA = new ArmasDanoMod();

    /**
     * Fixed id so the fraction modifier can be found and removed by id after the hit.
     */
    private static final UUID MOD_FRACAO = UUID.fromString("6f0d0c4e-3a52-4d2e-9a1b-5c1d2a7e8b31");
    /**
     * Upper bound on the fraction: a fraction of 55 is applied as 40.
     */
    private static final double FRACAO_MAX = 40.0;
    private static final int SILENCIO_REACAO = 3;

    /**
     * State of the hit in progress; atkAtual being null means no weapon hit is running, and
     * fracaoAtual is 1.0 outside a hit.
     */
    private static LivingEntity atkAtual;
    private static LivingEntity vitAtual;
    private static double fracaoAtual = 1.0;
    // ultimo (tick, passo) em que cada jogador contou o primeiro alvo; o passo e identificado
    // pela identidade do objeto.
    private static final Map<UUID, long[]> PAGOU = new HashMap<>();

    private ArmasDanoMod() {}

    public static boolean acertoEmCurso(LivingEntity a) {
        return a != null && atkAtual == a;
    }

    @Override
    public void acerto(LivingEntity atacante, LivingEntity vitima, double fracao, Evento evento) {
        // Ignores missing entities and self-hits before any state is touched.
        if (atacante == null || vitima == null || atacante == vitima) return;
        if (atacante.m_9236_().m_5776_()) return;
        if (atacante.m_9236_() != vitima.m_9236_()) return;
        if (!atacante.m_6084_() || !vitima.m_6084_()) return;
        // Rejects NaN, infinite, zero and negative fractions, so the fraction used below is always
        // in (0, 40].
        if (!Double.isFinite(fracao) || fracao <= 0) return;

        double fracaoLimitada = Math.min(FRACAO_MAX, fracao);

        if (ChampionsCombatDebug.enabled()) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.DAMAGE,
                    "weapon hit attacker=%s victim=%d fraction=%.3f step=%s cleave=%.2f",
                    atacante.m_7755_().getString(), vitima.m_19879_(), fracaoLimitada,
                    evento == null || evento.passo == null ? "-" : evento.passo.id,
                    evento == null ? 0.0 : evento.cleave);
        }

        HitReactions.suppress(vitima, SILENCIO_REACAO);
        // Remembers which of the two had their guard on so only those are switched back on
        // afterwards.
        boolean[] guardas = desligarGuardas(atacante, vitima);
        ConfigurableKnockback kb = vitima instanceof ConfigurableKnockback c ? c : null;

        // Saves the previous values so a nested acerto restores the outer hit's state instead of
        // clearing it.
        LivingEntity atkAntes = atkAtual;
        LivingEntity vitAntes = vitAtual;
        double fracaoAntes = fracaoAtual;
        atkAtual = atacante;
        vitAtual = vitima;
        fracaoAtual = fracaoLimitada;

        try {
            // Knockback is zeroed for the hit and set back to 1.0 in finally, even if the hit
            // throws.
            if (kb != null) kb.setKnockbackMultiplier(0.0f);
            if (evento != null && evento.cleave > 0
                    && atacante instanceof ServerPlayer sp) {
                // cleave: o golpe no alvo varrido passa como secundario
                PveCleave.asSecondary(vitima, () -> golpeDeJogador(sp, vitima, fracaoLimitada, evento));
            } else if (atacante instanceof ServerPlayer sp) {
                golpeDeJogador(sp, vitima, fracaoLimitada, evento);
            } else {
                // atacante que nao e jogador: golpe generico pela fracao
                ChampionsCombatService.finisherHit(atacante, vitima, fracaoLimitada);
            }
        } finally {
            if (kb != null) kb.setKnockbackMultiplier(1.0f);
            atkAtual = atkAntes;
            vitAtual = vitAntes;
            fracaoAtual = fracaoAntes;
            religarGuardas(atacante, vitima, guardas);
        }
    }

    // golpe do jogador: aplica a fracao ao dano da arma e a lamina de ki pela fracao
    private static void golpeDeJogador(ServerPlayer p, LivingEntity vitima, double fracao, Evento evento) {
        // Without stats the player is treated like any other attacker and gets the generic
        // fraction hit.
        StatsData s = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (s == null) {
            ChampionsCombatService.finisherHit(p, vitima, fracao);
            return;
        }
        double kiArma = ArmasArma.armaDeKi(p) ? bonusDaLaminaDeKi(s, vitima) : 0.0;
        double base = ChampionsWeaponDamage.attribute(p);
        // contra jogador, o dano da arma em PvP e escalado pelo escopo
        ChampionsPvpWeaponDamage.Scope pvpWeapon = vitima instanceof Player
                ? ChampionsPvpWeaponDamage.begin(p, p.m_21205_())
                : null;
        AttributeInstance atk = p.m_21051_(Attributes.f_22281_);
        // The amount is base times (fraction minus one) plus the ki bonus times the fraction; with
        // base 10, fraction 0.5 and ki bonus 4 it is -5 + 2 = -3.
        AttributeModifier mod = new AttributeModifier(MOD_FRACAO, "entregas-combate-armas: o golpe da lógica",
                base * (fracao - 1.0) + kiArma * fracao, AttributeModifier.Operation.ADDITION);
        // Adds the modifier only if the attribute exists and no modifier with this id is present,
        // so a nested hit does not stack it; the PvP scope is scaled only in that case too.
        boolean comMod = atk != null && atk.m_22111_(MOD_FRACAO) == null;
        boolean cleave = evento != null && evento.cleave > 0;
        // cleave: sem critico
        double crit = cleave ? 1.0 : critico(p, evento);
        // so o primeiro alvo do passo conta como primeiro golpe; cleave nunca conta
        long agora = p.m_9236_().m_46467_();
        // Computed before the try so the lookup in primeiroAlvo happens once per call.
        boolean primeiro = !cleave && primeiroAlvo(p, evento, agora);
        try {
            if (comMod) {
                atk.m_22118_(mod);
                if (pvpWeapon != null) pvpWeapon.multiply(fracao);
            }
            // The first-hit flag lives only in the player's persistent data for this swing and is
            // removed in finally.
            p.getPersistentData().m_128379_("dmz_first_hit", primeiro);
            CombatEvent.markSwing(p, vitima, crit);
            // Exact-health path: works in BigDecimal from the exact melee damage times the
            // fraction.
            if (ChampionsExactHealthService.isExact(vitima)
                    && s.getMeleeDamageExact(vitima) != null) {
                BigDecimal melee = s.getMeleeDamageExact(vitima)
                        .multiply(BigDecimal.valueOf(fracao));
                // Weapon part is attribute above 1 plus the enchantment bonus, each floored at 0,
                // times the cleave factor capped at 1; attribute 6, bonus 2 and cleave 0.5 give (5
                // + 2) * 0.5 = 3.5.
                double arma = (Math.max(0.0, ChampionsWeaponDamage.attribute(p) - 1.0)
                        + Math.max(0.0F, EnchantmentHelper.m_44833_(p.m_21205_(), vitima.m_6336_())))
                        * (cleave ? Math.min(1.0, evento.cleave) : 1.0);
                BigDecimal equipment = BigDecimal.valueOf(arma);
                // Against a player holding a non-empty item, the PvP equipment value replaces that
                // weapon part, with the same enchantment bonus and cleave factor.
                if (vitima instanceof Player && !p.m_21205_().m_41619_()) {
                    BigDecimal raw = ChampionsPvpWeaponDamage.rawDamage(p);
                    equipment = ChampionsPvpWeaponDamage.equipment(p, vitima, p.m_21205_(), raw,
                                    s.getMeleeDamageExact(vitima))
                            .add(BigDecimal.valueOf(Math.max(0.0F,
                                    EnchantmentHelper.m_44833_(p.m_21205_(), vitima.m_6336_()))))
                            .multiply(BigDecimal.valueOf(cleave ? Math.min(1.0, evento.cleave) : 1.0));
                }
                // Critical multiplies the whole total; damage is only sent when positive, and the
                // sound plays only if the gateway reports the hurt and the hit was critical.
                BigDecimal total = melee.add(equipment).multiply(BigDecimal.valueOf(crit));
                if (total.signum() > 0
                        && ChampionsCombatDamageGateway.hurt(p, vitima, total, true, "ARMAS")
                        && crit > 1.0) {
                    somDoCritico(p, vitima);
                }
            } else {
                // Plain path: melee damage times the fraction, floored at 1; 8 * 0.25 gives 2,
                // while 2 * 0.25 gives 0.5 and is raised to 1.
                float projecao = (float) Math.max(1.0, s.getMeleeDamage(vitima) * fracao);
                if (ChampionsCombatDamageGateway.hurt(p, vitima, projecao, true, "ARMAS")
                        && crit > 1.0) {
                    somDoCritico(p, vitima);
                }
            }
        } finally {
            if (pvpWeapon != null) pvpWeapon.close();
            // Removes the modifier only if this call added it, leaving one owned by an outer hit
            // in place.
            if (comMod) atk.m_22120_(MOD_FRACAO);
            p.getPersistentData().m_128473_("dmz_first_hit");
        }
    }

    // eventos de tipo 7 e 39 nunca criticam; os demais rolam a chance de critico do jogador
    private static double critico(Player p, Evento evento) {
        // Returns 1.0 for no critical; a critical returns the player's critical damage floored at
        // 1.0.
        if (evento != null && (evento.tipo == 7 || evento.tipo == 39)) return 1.0;
        try {
            double chance = ForgeCommonEvents.getCriticalChance(p);
            return ((Player_DMZ) p).rollAndGetCriticalStatus(chance)
                    ? Math.max(1.0, ForgeCommonEvents.getCriticalDamage(p)) : 1.0;
        } catch (RuntimeException falha) {
            return 1.0;
        }
    }

    private static void somDoCritico(Player p, LivingEntity vitima) {
        // Plays at 60% of the victim's height, at the victim's position.
        vitima.m_9236_().m_6263_(null, vitima.m_20185_(), vitima.m_20186_() + vitima.m_20206_() * 0.6,
                vitima.m_20189_(), MainSounds.CLAYMORE_SLAM.get(), SoundSource.PLAYERS, 0.8f, 1.35f);
    }

    // bonus da lamina de ki sem alvo definido
    static double bonusDaLaminaDeKi(StatsData s) {
        return bonusDaLaminaDeKi(s, null);
    }

    /**
     * Bonus is base damage plus ki damage times ki scaling times skill level * 0.1, floored at 0;
     * base 5, ki damage 20, scaling 0.5 and level 3 give 5 + 20 * 0.5 * 0.3 = 8.
     */
    private static double bonusDaLaminaDeKi(StatsData s, LivingEntity target) {
        try {
            CombatConfig.KiWeaponConfig cfg = ConfigManager.getCombatConfig()
                    .getKiWeaponConfig(s.getStatus().getKiWeaponType());
            // No config for the player's ki weapon type means no bonus; failures also give 0.
            if (cfg == null) return 0.0;
            double nivel = s.getSkills().getSkillLevel("kimanipulation") * 0.1;
            return Math.max(0.0, cfg.getBaseDamage() + s.getKiDamage(target)
                    * cfg.getKiScalingDamage() * nivel);
        } catch (RuntimeException falha) {
            return 0.0;
        }
    }

    // true uma vez por (jogador, tick, passo). o passo e identificado pela identidade do
    // objeto (identityHashCode); sem passo, vale 0.
    private static boolean primeiroAlvo(Player p, Evento evento, long agora) {
        int golpe = evento == null || evento.passo == null
                ? 0 : System.identityHashCode(evento.passo);
        long[] ult = PAGOU.get(p.m_20148_());
        // With tick 100 and step H, the first call stores [100, H] and returns true, a second call
        // in tick 100 for H returns false, and tick 101 or another step returns true again.
        boolean primeiro = ult == null || ult[0] != agora || ult[1] != golpe;
        if (primeiro) {
            // Clearing drops every player's record, so any player's next hit counts as first
            // again.
            if (PAGOU.size() > 256) PAGOU.clear(); // limpa para o mapa nao crescer sem limite
            PAGOU.put(p.m_20148_(), new long[]{agora, golpe});
        }
        return primeiro;
    }

    // desliga a guarda de atacante e alvo durante o acerto; devolve quais estavam ligadas
    private static boolean[] desligarGuardas(LivingEntity atacante, LivingEntity vitima) {
        // Both players are switched off; the array holds attacker then victim.
        return new boolean[]{trocarGuarda(atacante, false), trocarGuarda(vitima, false)};
    }

    private static void religarGuardas(LivingEntity atacante, LivingEntity vitima, boolean[] antes) {
        // Only guards that were on before are turned back on.
        if (antes[0]) trocarGuarda(atacante, true);
        if (antes[1]) trocarGuarda(vitima, true);
    }

    /**
     * Non-players and players without stats report false, so nothing is restored for them.
     */
    private static boolean trocarGuarda(LivingEntity entidade, boolean valor) {
        if (entidade instanceof Player p) {
            StatsData s = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            if (s == null) return false;
            // Turning on always reports true; turning off reports whether the guard was on.
            if (valor) {
                s.getStatus().setBlocking(true);
                return true;
            }
            // devolve se a guarda estava ligada antes de desligar
            boolean estava = s.getStatus().isBlocking();
            if (estava) s.getStatus().setBlocking(false);
            return estava;
        }
        return false;
    }

    // true enquanto um acerto de arma esta em curso
    public static boolean emAcerto() {
        // Any attacker counts, unlike kiPelaArma which checks for a specific one.
        return atkAtual != null;
    }

    // true se o atacante e o do acerto de arma em curso
    public static boolean kiPelaArma(LivingEntity atacante) {
        return atacante != null && atacante == atkAtual;
    }

    // escala pela fracao o dano corpo a corpo do acerto em curso; LOWEST para rodar depois
    // dos outros modificadores
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamageModify(DMZEvent.DamageModifyEvent event) {
        if (atkAtual == null) return;
        // Only the exact attacker and victim pair of the current hit is scaled, so other damage
        // dealt during the hit is left alone.
        if (event.getAttacker() != atkAtual || event.getVictim() != vitAtual) return;
        if (event.getSourceType() != DMZEvent.DamageSourceType.MELEE) return;
        // With fraction 0.5, a melee amount of 12 becomes 6.
        event.setAmount(event.getAmount() * fracaoAtual);
    }

    // cancela o dano de postura do acerto de arma em curso, exceto a punicao de parry
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPosture(ChampionsPostureDamageEvent event) {
        // HIGHEST priority so the cancel is set before lower-priority listeners run.
        if (atkAtual == null) return;
        if (event.target() == vitAtual && event.attacker() == atkAtual
                && !event.parryPunishment()) {
            // Parry punishment posture damage still goes through; all other posture damage on this
            // pair is canceled.
            event.setCanceled(true);
        }
    }
}
