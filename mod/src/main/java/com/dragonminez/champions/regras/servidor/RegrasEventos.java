/*
 * Applies combat rules and freezes on the server by hooking Forge events. Combat starts, fusions,
 * dashes, evasions, item use, healing and attacks are cancelled when RegrasCongelamento reports a
 * frozen player or RegrasGate refuses the action. Damage between two players is scaled by a power
 * factor from the rules they share. Most handlers return at once when RegrasServico and/or
 * RegrasCongelamento are empty. The server tick drives the freeze start and end hooks and the
 * periodic expiry, while the PODER cache is filled by logPoder and dropped on logout, on stop and
 * every 6000 ticks.
 */
package com.dragonminez.champions.regras.servidor;

import com.dragonminez.champions.api.event.ChampionsCombatStartEvent;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.combat.ChampionsDamageTrace;
import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.regras.Acao;
import com.dragonminez.champions.regras.RegrasDeCombate;
import com.dragonminez.champions.regras.RegrasDecisao;
import com.dragonminez.champions.regras.RegrasGate;
import com.dragonminez.champions.regras.RegrasPoder;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class RegrasEventos {

    private static final String NS = "dragonminez:";

    /**
     * Per-player cache keyed by UUID; each array holds {tick it was computed on, log power}, and
     * an entry is recomputed when the stored tick differs from the current one.
     */
    private static final Map<UUID, double[]> PODER = new HashMap<>();
    /**
     * Counts END-phase ticks since the last expiry; it is reset to 0 when it reaches 6000.
     */
    private static int expira;

    private RegrasEventos() {}

    /**
     * True only when both the rule service and the freeze registry are empty, so handlers that
     * depend on either one can skip all work.
     */
    private static boolean nada() {
        return RegrasServico.vazio() && RegrasCongelamento.vazio();
    }

    /** A cada 6000 ticks: expira as regras vencidas e limpa o cache de poder. */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // No running server means nothing to freeze or expire.
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s == null) return;
        // Each server tick fires twice, once for START and once for END; returning here makes the
        // counter below advance once per tick.
        if (e.phase == TickEvent.Phase.START) {
            RegrasCongelamento.inicioDoTick(s);
            return;
        }
        RegrasCongelamento.fimDoTick(s);
        // Pre-increment, so the 6000th END tick triggers it: expira goes 5999 to 6000, the block
        // runs and the counter restarts at 0.
        if (++expira >= 6_000) {
            expira = 0;
            if (!RegrasServico.vazio()) RegrasServico.expirar();
            PODER.clear();
        }
    }

    /**
     * Qualquer participante congelado cancela o combate; o iniciador congelado recebe o aviso.
     * No super_dash_clash basta um participante recusado pelo gate pra cancelar; nos outros golpes vale o iniciador.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void inicioDeCombate(ChampionsCombatStartEvent e) {
        // The ability id is cleaned before the lookup, so acaoDa sees only the bare id.
        if (nada() || e.server() == null) return;
        String habilidade = RegrasDecisao.idLimpo(e.ability());

        // The first frozen participant found cancels the whole combat. The warning is sent only
        // when that participant is the initiator; otherwise the cancel is silent.
        for (java.util.Map.Entry<UUID, String> p : e.participants().entrySet()) {
            if (!RegrasCongelamento.congelado(p.getKey())) continue;
            e.setCanceled(true);
            ServerPlayer quem = jogador(e.server(), iniciador(e));
            if (quem != null && quem.m_20148_().equals(p.getKey())) {
                RegrasGate.avisar(quem, "regras.recusa.congelado");
            }
            return;
        }

        // Only grabs, super dashes and ultimates are gated; any other ability passes once the
        // freeze check is clear.
        Acao acao = acaoDa(habilidade);
        if (acao == null) return;
        // For the clash every participant is checked, and a single non-null refusal cancels.
        // Participants that jogador cannot resolve are skipped.
        if (acao == Acao.SUPER_DASH && "super_dash_clash".equals(habilidade)) {
            // No clash basta UM lado recusado pra cancelar o combate.
            for (java.util.UUID u : e.participants().keySet()) {
                ServerPlayer p = jogador(e.server(), u);
                if (p != null && RegrasGate.recusa(p, acao, habilidade) != null) {
                    e.setCanceled(true);
                    return;
                }
            }
            return;
        }
        // For the other gated actions only the initiator is asked.
        ServerPlayer quem = jogador(e.server(), iniciador(e));
        if (quem != null && RegrasGate.recusa(quem, acao, habilidade) != null) {
            e.setCanceled(true);
        }
    }

    /** Ultimate que chegou a começar (não cancelada) é registrada para o atacante com regras. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void ultimateComecou(ChampionsCombatStartEvent e) {
        // Runs at LOWEST, after inicioDeCombate at HIGH, so an ultimate is recorded only if the
        // event is still not cancelled at this point.
        if (RegrasServico.vazio() || e.isCanceled()) return;
        String habilidade = RegrasDecisao.idLimpo(e.ability());
        if (acaoDa(habilidade) != Acao.ULTIMATE) return;
        UUID atacante = iniciador(e);
        if (atacante != null && RegrasServico.temRegras(atacante)) RegrasServico.ultimateComecou(atacante);
    }

    /** Que ação corresponde a cada golpe. Id fora dessas: não é combate protegido. */
    static Acao acaoDa(String habilidade) {
        // A null or empty id maps to no action, which means unprotected.
        if (habilidade == null || habilidade.isEmpty()) return null;
        switch (habilidade) {
            case "combat_grab": return Acao.AGARRAO;
            case "super_dash": case "super_dash_clash": return Acao.SUPER_DASH;
            default: break;
        }
        // Any RuntimeException or LinkageError from the ultimate lookup is treated as not an
        // ultimate, so the ability stays unprotected rather than failing the event.
        try {
            if (ChampionsUltimateAttacks.isUltimate(habilidade)) return Acao.ULTIMATE;
        } catch (RuntimeException | LinkageError ignored) {
        }
        return null;
    }

    /** O iniciador do combate: o primeiro ATTACKER, INITIATOR, HOLDER ou OWNER; senão o primeiro participante. */
    static UUID iniciador(ChampionsCombatStartEvent e) {
        // Follows the iteration order of the participants map. For example, {A: TARGET, B:
        // ATTACKER} yields B, and {A: TARGET, C: DEFENDER} yields whichever comes first, here A.
        // An empty map yields null.
        UUID primeiro = null;
        for (java.util.Map.Entry<UUID, String> p : e.participants().entrySet()) {
            String papel = p.getValue();
            if ("ATTACKER".equals(papel) || "INITIATOR".equals(papel) || "HOLDER".equals(papel)
                    || "OWNER".equals(papel)) return p.getKey();
            if (primeiro == null) primeiro = p.getKey();
        }
        return primeiro;
    }

    /** Fusão: recusa pelo iniciador ou pelo alvo; o alvo sendo bloqueado avisa o iniciador. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void fusao(DMZEvent.FusionEvent e) {
        if (nada()) return;
        ServerPlayer quem = e.getInitiator();
        // A null fusion type becomes an empty detail string.
        String tipo = e.getType() == null ? "" : e.getType().name();
        // The initiator is checked first; if refused, the target is never examined.
        if (quem != null && RegrasGate.recusa(quem, Acao.FUSAO, tipo) != null) {
            e.setCanceled(true);
            return;
        }
        // Only player targets are checked. A refused target cancels the fusion, and the warning
        // goes to the initiator under the fusion refusal key.
        if (e.getTarget() instanceof ServerPlayer alvo && !RegrasGate.permite(alvo, Acao.FUSAO, tipo)) {
            e.setCanceled(true);
            if (quem != null) RegrasGate.avisar(quem, RegrasDecisao.chave(Acao.FUSAO));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void dash(DMZEvent.PlayerDashEvent e) {
        if (RegrasCongelamento.vazio()) return;
        // Unlike esquiva, a frozen dasher also gets the freeze warning.
        if (e.getPlayer() != null && RegrasCongelamento.congelado(e.getPlayer().m_20148_())) {
            e.setCanceled(true);
            RegrasGate.avisar(e.getPlayer(), "regras.recusa.congelado");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void esquiva(DMZEvent.PlayerEvasionEvent e) {
        if (RegrasCongelamento.vazio()) return;
        if (e.getPlayer() != null && RegrasCongelamento.congelado(e.getPlayer().m_20148_())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void usarItem(LivingEntityUseItemEvent.Start e) {
        // Players that RegrasGate.livre reports skip every check, including the freeze.
        if (nada() || !(e.getEntity() instanceof ServerPlayer p) || RegrasGate.livre(p.m_20148_())) return;
        if (RegrasCongelamento.congelado(p.m_20148_())) {
            e.setCanceled(true);
            RegrasGate.avisar(p, "regras.recusa.congelado");
            return;
        }
        ItemStack st = e.getItem();
        // Items that are not consumables are never gated here.
        if (!consumivel(st)) return;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(st.m_41720_());
        // A missing registry key is passed as an empty detail.
        if (RegrasGate.recusa(p, Acao.CONSUMIVEL, id == null ? "" : id.toString()) != null) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void regeneracao(DMZEvent.HealthRegenEvent e) {
        if (RegrasServico.vazio()) return;
        // Only the rule service matters here; freezes alone never block regeneration.
        if (RegrasGate.curaBloqueada(e.getPlayer())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void curaVanilla(LivingHealEvent e) {
        if (RegrasServico.vazio()) return;
        if (RegrasGate.curaBloqueada(e.getEntity())) e.setCanceled(true);
    }

    /** Consumível: comer, beber, comestível, ou a senzu e o remédio do coração. */
    static boolean consumivel(ItemStack st) {
        // A null or empty stack is not a consumable.
        if (st == null || st.m_41619_()) return false;
        UseAnim anim = st.m_41780_();
        // The eat or drink use animation, or m_41614_ being true, counts on its own; the two named
        // items count even without either.
        if (anim == UseAnim.EAT || anim == UseAnim.DRINK || st.m_41614_()) return true;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(st.m_41720_());
        return id != null && (("dragonminez:senzu_bean".equals(id.toString())
                || "dragonminez:heart_medicine".equals(id.toString())));
    }

    /** Barra o ataque antes de causar dano. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ataque(LivingAttackEvent e) {
        // Cancelling here stops the attack before any damage is computed.
        if (RegrasCongelamento.vazio()) return;
        if (bloqueadoPeloCongelamento(e.getEntity(), e.getSource())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void danoExatoCongelado(ChampionsExactDamageEvent e) {
        if (RegrasCongelamento.vazio()) return;
        // Uses the explicit attacker if the event gives one, otherwise the entity the source
        // yields through m_7639_; with neither, atacante stays null.
        Entity atacante = e.attacker() != null ? e.attacker() : e.source() == null ? null : e.source().m_7639_();
        if (atacante instanceof ServerPlayer a && RegrasCongelamento.congelado(a.m_20148_())) {
            e.setCanceled(true);
            return;
        }
        // Same rule as bloqueadoPeloCongelamento: a frozen victim is protected only against damage
        // that has an attacker and is not tagged to ignore the protection.
        if (e.target() instanceof ServerPlayer v
                && RegrasCongelamento.congelado(v.m_20148_())
                && atacante != null && !ignoraProtecao(e.source())) e.setCanceled(true);
    }

    /** Dano sem atacante não é barrado pela proteção do congelado. */
    static boolean bloqueadoPeloCongelamento(Entity alvo, DamageSource fonte) {
        // A frozen attacker is always blocked, whoever the victim is. A frozen victim is shielded
        // only if an attacker exists; for example, damage with no causing entity still reaches a
        // frozen player.
        Entity atacante = fonte == null ? null : fonte.m_7639_();
        if (atacante instanceof ServerPlayer a && RegrasCongelamento.congelado(a.m_20148_())) return true;
        return alvo instanceof ServerPlayer v
                && RegrasCongelamento.congelado(v.m_20148_())
                && atacante != null && !ignoraProtecao(fonte);
    }

    /** Só o que ignora invulnerabilidade atravessa a proteção do congelado. */
    private static boolean ignoraProtecao(DamageSource fonte) {
        return fonte != null && fonte.m_269533_(DamageTypeTags.f_268738_);
    }

    // Escala o dano exato pelo fator de poder das regras em comum.
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void poder(ChampionsExactDamageEvent e) {
        if (RegrasServico.vazio()) return;
        // Both sides must be players and distinct, so self-damage is never scaled.
        if (!(e.attacker() instanceof ServerPlayer a) || !(e.target() instanceof ServerPlayer v) || a == v) return;
        RegrasDeCombate r = RegrasServico.regrasEmComum(a.m_20148_(), v.m_20148_());
        // No shared rules, or power set to LIVRE, leaves the amount untouched.
        if (r == null || r.poder() == RegrasDeCombate.Poder.LIVRE) return;
        // The factor depends on the power mode, the ceiling percent and both players' log power.
        double f = RegrasPoder.fator(r.poder(), r.tetoPercent(), logPoder(a), logPoder(v));
        // A factor of exactly 1.0 or a zero or negative amount is left unchanged; otherwise, for
        // example, f = 0.5 turns 200 into 100.
        if (f == 1.0 || e.amount().signum() <= 0) return;
        BigDecimal antes = e.amount();
        e.setAmount(antes.multiply(BigDecimal.valueOf(f)));
        // The trace is written only when tracing is active for the victim, and it records the
        // amounts before and after scaling.
        if (ChampionsDamageTrace.active(v)) {
            ChampionsDamageTrace.record(v, String.format(Locale.ROOT,
                "REGRAS poder=%s fator=%.6f entrada=%s saida=%s",
                r.poder(), f, antes.toPlainString(), e.amount().toPlainString()));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void poderLegacy(LivingHurtEvent e) {
        if (RegrasServico.vazio()) return;
        if (!(e.getEntity() instanceof ServerPlayer v) || !(e.getSource().m_7639_() instanceof ServerPlayer a)
                || a == v) return;
        // Players on exact health are scaled by poder instead, so skipping them here keeps their
        // damage from being scaled twice.
        if (ChampionsExactHealthService.isExact(v)) return;
        RegrasDeCombate r = RegrasServico.regrasEmComum(a.m_20148_(), v.m_20148_());
        if (r == null || r.poder() == RegrasDeCombate.Poder.LIVRE || e.getAmount() <= 0) return;
        double f = RegrasPoder.fator(r.poder(), r.tetoPercent(), logPoder(a), logPoder(v));
        if (f == 1.0) return;
        // The product is computed as a double and clamped to Float.MAX_VALUE before the cast, so a
        // large factor cannot turn into float infinity; 10 × 1.5 gives 15.
        e.setAmount((float) Math.min(Float.MAX_VALUE, e.getAmount() * f));
    }

    /** Log do poder a partir do StatsData: cacheado por tick de servidor, esquecido ao sair. */
    static double logPoder(ServerPlayer p) {
        // The tick value is read from the player's server; two calls within the same tick return
        // the cached value.
        long tick = p.f_8924_.m_129921_();
        double[] c = PODER.get(p.m_20148_());
        if (c != null && c[0] == tick) return c[1];
        // A player without stats has log power 0.
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        double lp = d == null ? 0 : RegrasPoder.logPoder(d.getMeleeDamageExact(), d.getKiDamageExact(), d.getMaxHealthExact());
        PODER.put(p.m_20148_(), new double[]{tick, lp});
        return lp;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void entrou(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || RegrasServico.vazio()) return;
        RegrasServico.aoEntrar(p);
    }

    /** Quem sai: avisa o congelamento e as regras, e esquece o gate e o cache de poder. */
    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
        // temRegras is queried before RegrasServico.aoSair runs, so the freeze hook receives the
        // state from before that call.
        java.util.UUID u = e.getEntity().m_20148_();
        RegrasCongelamento.aoSair(u, RegrasServico.temRegras(u));
        RegrasServico.aoSair(u);
        RegrasGate.esquecer(u);
        PODER.remove(u);
    }

    @SubscribeEvent
    public static void subindo(ServerStartingEvent e) {
        // Reloads the form tier override on each server start, re-parsing only if the file's
        // modification time changed.
        RegrasFormas.recarregarSeMudou();
    }

    @SubscribeEvent
    public static void parando(ServerStoppingEvent e) {
        // Clears rules and the power cache so nothing carries over into the next server start in
        // the same process.
        RegrasServico.limpar();
        PODER.clear();
    }

    private static ServerPlayer jogador(MinecraftServer s, UUID u) {
        // A null server or UUID yields null without a lookup.
        return s == null || u == null ? null : s.m_6846_().m_11259_(u);
    }
}
