package com.dragonminez.champions.fight.zanzoken;

import com.dragonminez.champions.almas.servidor.combate.AlmasCombate;
import com.dragonminez.champions.api.event.ChampionsCombatImpactEvent;
import com.dragonminez.champions.artefatos.ArtefatosCombate;
import com.dragonminez.champions.bosses.luta.BossImunidade;
import com.dragonminez.champions.bosses.luta.BossImunidadeRegras;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.fight.FightNet;
import com.dragonminez.champions.fight.FightRealTime;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fight.tempo.JanelaReal;
import com.dragonminez.champions.fight.tempo.TempoCombate;
import com.dragonminez.champions.linhagem.ErroCombate;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.linhagem.TipoDefesa;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.champions.regras.Acao;
import com.dragonminez.champions.regras.api.ChampionsRegrasApi;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.numeric.ChampionsAirborneStun;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Teleporte de defesa do Zanzoken. Com perseguicao em andamento, o recuo do timing decide o desfecho:
 * <ul>
 *   <li><b>perfeito</b> (recuo &gt;= 2) — aparece por tras do atacante e contra-ataca;</li>
 *   <li><b>cedo</b> — teleporta para a fuga e fica parado no ar ate o golpe passar;</li>
 *   <li><b>tarde</b> — nao teleporta nada, toma o golpe normal.</li>
 * </ul>
 * Sem perseguicao, abre uma janela curta de esquiva: se o golpe do atacante chegar nela, vira contra.
 * Durante as cenas a gravidade fica desligada e volta no fim (tambem em morte, saida e troca de dimensao).
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ZanzokenDefense {

    // --- fases enviadas ao cliente ---
    public static final int E_SOME = 0;
    public static final int E_VAZIO = 1;
    public static final int E_APARECE = 2;
    public static final int E_CONTRA = 3;
    public static final int E_SOLTA = 4;
    public static final int E_FIM = 5;
    /** Janela de esquiva aberta sem perseguicao. */
    public static final int E_ESQUIVA = 6;
    /** Aviso visual de que a esquiva falhou. */
    public static final int E_AVISO = 7;

    public static final int CEDO = 1;
    public static final int SEM_CONTRA = 2;
    public static final int CLASSICO = 4;
    public static final int GOLPE_COMUM = 3;

    private ZanzokenDefense() {
    }

    private static final class Contra {
        final FightNet.Session net;
        final ServerPlayer def;
        final LivingEntity atk;
        final long t0;
        final Vec3 deOnde;
        final Vec3 atras;
        final Vec3 frente;
        final float atkYaw;
        final int variant;
        final boolean defGrav;
        final boolean atkGrav;
        boolean apareceu;
        boolean contato;
        boolean solta;
        boolean devolvido;
        /** Cena em tempo real? As fases contam no relogio da cena. */
        boolean rt;

        Contra(FightNet.Session net, ServerPlayer def, LivingEntity atk, long t0, Vec3 deOnde,
               Vec3 atras, float atkYaw, int variant) {
            this.net = net;
            this.def = def;
            this.atk = atk;
            this.t0 = t0;
            this.deOnde = deOnde;
            this.atras = atras;
            this.atkYaw = atkYaw;
            this.variant = variant;
            this.frente = frente(atkYaw);
            this.defGrav = def.m_20068_();
            this.atkGrav = atk.m_20068_();
        }
    }

    /**
     * Escolha cedo: o jogador teleporta para a fuga e fica PARADO no ar ate {@code segura} — sem contra,
     * sem dash, sem perseguir. A cena encerra em {@code fim}.
     */
    private static final class Cedo {
        final FightNet.Session net;
        final ServerPlayer def;
        final LivingEntity atk;
        final long t0;
        final long segura;
        final long fim;
        final Vec3 fuga;
        final float yaw;
        final boolean defGrav;
        boolean apareceu;
        boolean devolvido;
        /** Cena em tempo real? {@code segura}/{@code fim} sao contados no relogio da cena. */
        boolean rt;

        Cedo(ServerPlayer def, LivingEntity atk, long t0, long segura, long fim,
             Vec3 fuga, float yaw, boolean defGrav) {
            this.net = new FightNet.Session(3,
                    UUID.randomUUID(), def.m_19879_(), atk.m_19879_());
            this.def = def;
            this.atk = atk;
            this.t0 = t0;
            this.segura = segura;
            this.fim = fim;
            this.fuga = fuga;
            this.yaw = yaw;
            this.defGrav = defGrav;
        }
    }

    /**
     * Janela de esquiva sem perseguicao. Com {@code real}, {@code ate} e medido no relogio em
     * milissegundos do {@link TempoCombate}; sem ele, em ticks do servidor.
     */
    private record Esquiva(ServerPlayer def, LivingEntity atk, long ate,
                           UUID windowId, FightNet.Session net, boolean real) {
        long agora() {
            return real ? TempoCombate.inicioDoTickMs() : ZanzokenDefense.agora(def);
        }
    }

    private static final Map<UUID, Contra> CONTRAS = new HashMap<>();
    private static final Map<UUID, Cedo> CEDOS = new HashMap<>();
    private static final Map<UUID, Esquiva> ESQUIVAS = new HashMap<>();

    /** O jogador esta numa cena de Zanzoken (contra ou cedo)? */
    public static boolean active(LivingEntity entity) {
        return entity != null && (CONTRAS.containsKey(entity.m_20148_())
                || CEDOS.containsKey(entity.m_20148_()));
    }

    // --- motivos do aviso e desfechos do classify ---
    public static final int AVISO_TARDE = 0; // sem recuo: nao teleporta, toma o golpe
    public static final int AVISO_FALHOU = 1; // a janela de esquiva acabou sem golpe
    public static final int R_TARDE = 0;
    public static final int R_CEDO = 1;
    public static final int R_PERFEITO = 2;

    /** Desfecho pelo recuo {@code u}: fora de [0, contact) tarde, abaixo de 2 cedo, senao perfeito. */
    public static int classify(int u, int contact) {
        if (u < 0 || u >= contact) return R_TARDE;
        return u >= 2 ? R_PERFEITO : R_CEDO;
    }

    /**
     * Tenta a defesa Zanzoken contra {@code atk}. Retorna {@code false} quando a defesa e recusada ou
     * chega tarde (o jogador toma o golpe).
     */
    public static boolean defend(ServerPlayer def, LivingEntity atk, UUID uuid) {
        if (com.dragonminez.champions.combat.ChampionsCombatEligibility.blocksGroundedActions(def)) {
            return false;
        }
        if (com.dragonminez.champions.regras.api.ChampionsRegrasApi.recusa(
                def, com.dragonminez.champions.regras.Acao.ZANZOKEN,
                "") != null) {
            return false;
        }
        if (def == null || atk == null || !def.m_6084_() || !atk.m_6084_()
                || def.m_9236_() != atk.m_9236_() || active(def)
                || ESQUIVAS.containsKey(def.m_20148_())) {
            return false;
        }
        // perseguicao em andamento: o recuo do timing decide o desfecho
        PursuitIntercept.Timing t = PursuitIntercept.timing(def);
        if (t != null) {
            // A late result returns before zanzokenAccept is called. Only early and perfect
            // results go through acceptance.
            int r = classify(t.u(), t.contact());
            if (r == R_TARDE) {
                LinhagemServico.erro(def, atk, ErroCombate.ZANZOKEN);
                aviso(def, atk, AVISO_TARDE); // so o aviso visual, nao esquiva nada
                return false; // toma o golpe do jeito normal
            }
            if (!ChampionsCombatService.zanzokenAccept(def, uuid)) {
                return false;
            }
            if (r == R_CEDO) {
                // CEDO: foge e fica parado no ar ate o golpe passar
                LinhagemServico.erro(def, atk, ErroCombate.ZANZOKEN);
                cedo(def, t);
            } else {
                // PERFEITO: contra-ataca por tras do atacante
                LinhagemServico.defesaPerfeita(def, t.attacker(), TipoDefesa.ZANZOKEN);
                ArtefatosCombate.defesa(def, t.attacker());
                PursuitIntercept.Plan p = t.plan();
                PursuitIntercept.dodge(def, false,
                        () -> contra(def, t.attacker(), t.attacker().m_20182_(), p.yaw(), p.variant(),
                                p.contact(), true, null));
            }
            return true;
        }
        // sem perseguicao: abre a janela de esquiva
        if (!ChampionsCombatService.zanzokenAccept(def, uuid)) {
            return false;
        }
        FightNet.Session net = new FightNet.Session(3,
                UUID.randomUUID(), def.m_19879_(), atk.m_19879_());
        // com janelas reais, o prazo e em ms desde a entrada; senao, em ticks
        boolean rt = TempoCombate.janelas();
        // With real-time windows the deadline is in milliseconds from entradaMs. Otherwise it is
        // six server ticks from now. Esquiva.agora must read the same kind of clock that is chosen
        // here.
        long until = rt ? TempoCombate.entradaMs() + JanelaReal.ms(6) : agora(def) + 6;
        ESQUIVAS.put(def.m_20148_(), new Esquiva(def, atk, until, uuid, net, rt));
        net.open(def, atk, E_ESQUIVA, 0, 0, def.m_20182_(), def.f_20883_);
        return true;
    }

    /** Saida do stagger pelo Zanzoken: some em {@code de} e aparece em {@code para}. */
    public static void escaped(ServerPlayer def, LivingEntity atk, Vec3 de, Vec3 para) {
        if (def == null || de == null || para == null) return;
        HitReactions.release(def);
        ArtefatosCombate.defesa(def, atk);
        ChampionsStagger.escaped(def);
        FightNet.Session net = new FightNet.Session(3,
                UUID.randomUUID(), def.m_19879_(), atk == null ? -1 : atk.m_19879_());
        float yaw = atk != null ? atk.m_146908_() : def.m_146908_();
        // The defender vanishes facing away from yaw and reappears facing yaw.
        net.open(def, atk, E_SOME, 3, 6, de, yaw + 180);
        net.next(def, atk, E_APARECE, 3, 6, para, yaw);
    }

    /** Contra-ataque imediato contra {@code atk}, sem passar pela janela de esquiva. */
    public static void contraAmeaca(ServerPlayer def, LivingEntity atk, Vec3 de, boolean perto) {
        if (def == null || atk == null || !def.m_6084_() || !atk.m_6084_() || active(def)) {
            return;
        }
        // Any pending dodge window is dropped, so a hit arriving later cannot start a second
        // counter for the same defender.
        ESQUIVAS.remove(def.m_20148_());
        contra(def, atk, atk.m_20182_(), atk.m_146908_(),
                3, de == null ? def.m_20182_() : de, perto, null);
    }

    private static void aviso(ServerPlayer def, LivingEntity atk, int motivo) {
        new FightNet.Session(3,
                UUID.randomUUID(), def.m_19879_(), atk.m_19879_())
                .open(def, atk, E_AVISO, motivo, 0, def.m_20182_(), def.f_20883_);
    }

    // --- o golpe do atacante e interceptado ANTES do dano ---

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;
        if (bloqueia(entity, event.getSource().m_7639_())) event.setCanceled(true);
    }

    /** Mesmo bloqueio para os impactos do combate customizado. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onImpact(ChampionsCombatImpactEvent event) {
        LivingEntity target = event.target();
        if (target == null || target.m_9236_().m_5776_()) {
            return;
        }
        if (bloqueia(target, event.attacker())) {
            event.setCanceled(true);
        }
    }

    private static boolean bloqueia(LivingEntity entity, Entity attacker) {
        // Hits from non-living sources and self-hits are never blocked.
        if (!(attacker instanceof LivingEntity atk) || atk == entity) {
            return false;
        }
        Contra contra = CONTRAS.get(entity.m_20148_());
        // During a counter, the attacker's hits are cancelled only until release (solta). After
        // that, the follow-up window lets normal hits through.
        if (contra != null && contra.atk == atk && !contra.solta) {
            return true;
        }
        Cedo cedo = CEDOS.get(entity.m_20148_());
        // An early escape cancels every hit from this attacker for as long as the scene exists.
        if (cedo != null && cedo.atk == atk) {
            return true;
        }
        Esquiva esquiva = ESQUIVAS.get(entity.m_20148_());
        // The window includes its end point: a hit at agora() == ate still turns into a counter.
        if (esquiva == null || esquiva.atk() != atk || esquiva.agora() > esquiva.ate()) {
            return false;
        }
        // o golpe chegou dentro da janela: a esquiva vira contra
        ESQUIVAS.remove(entity.m_20148_());
        ChampionsCombatService.zanzokenWhiff(atk, esquiva.windowId());
        ArtefatosCombate.defesa(esquiva.def(), atk);
        boolean perto = atk.m_20270_(entity) <= 6.0;
        contra(esquiva.def(), atk, atk.m_20182_(), atk.m_146908_(),
                3, entity.m_20182_(), perto, esquiva.net());
        return true;
    }

    /**
     * Contra-ataque do Zanzoken. Com {@code perto} (e sem imunidade do chefe) aparece atras do atacante
     * e o golpeia; senao so some e reaparece. {@code neNet} reaproveita a sessao ja aberta pela esquiva.
     */
    private static void contra(ServerPlayer def, LivingEntity atk, Vec3 deOnde, float atkYaw,
                               int variant, Vec3 contatoDireto, boolean perto, FightNet.Session neNet) {
        if (!def.m_6084_() || !atk.m_6084_() || def.m_9236_() != atk.m_9236_()) return;
        boolean rt = TempoCombate.cenaReal(FightRealTime.Scene.PURSUIT);
        long now = relogio(rt, def);
        // Only a nearby attacker without boss immunity gets a spot behind them. Otherwise atras is
        // null, and the scene just vanishes and reappears without a hit.
        Vec3 atras = perto && !BossImunidade.bloqueia(atk,
                BossImunidadeRegras.Tipo.PERSEGUICAO, def) ? atras(def, atk, deOnde, frente(atkYaw)) : null;
        FightNet.Session net = neNet != null ? neNet
                : new FightNet.Session(3,
                UUID.randomUUID(), def.m_19879_(), atk.m_19879_());
        ChampionsAirborneStun.cancel(def);
        HitReactions.release(def);
        if (atras != null) {
            // The attacker's stun and reactions are cleared only when the defender will appear
            // behind them. This matches devolver, which restores the attacker only when atras is
            // set.
            ChampionsAirborneStun.cancel(atk);
            HitReactions.release(atk);
        }
        ChampionsStagger.escaped(def);
        // The scene is built before segura runs, so defGrav and atkGrav hold the values from
        // before the scene. If segura ran first, the held state would be recorded and devolver
        // would write that state back.
        Contra c = new Contra(net, def, atk, now, contatoDireto, atras, atkYaw, variant);
        c.rt = rt;
        CONTRAS.put(def.m_20148_(), c);
        AlmasCombate.esquivaPerfeita(def, atk);
        HitReactions.suppress(def, FightRealTime.serverTicks(rt, 15)); // o jogador nao toma empurrao enquanto teleporta
        segura(def);
        if (atras != null) {
            segura(atk);
            // o atacante fica parado no ar durante a cena
            atk.m_7292_(new MobEffectInstance(MainEffects.STUN.get(), FightRealTime.serverTicks(rt, 7), 0, false, false, true));
        }
        // With no spot behind the attacker the client gets dash duration 2, and 0 otherwise.
        int dashDur = atras == null ? 2 : 0;
        if (neNet == null) {
            net.open(def, atk, E_SOME, variant, dashDur, contatoDireto, def.f_20883_);
        } else {
            net.next(def, atk, E_SOME, variant, dashDur, contatoDireto, def.f_20883_);
        }
        // The E_VAZIO point is raised 1.0 for variant 3 and 0.4 for any other variant.
        net.next(def, atk, E_VAZIO, variant, dashDur, contatoDireto.m_82520_(0, variant == 3 ? 1.0 : 0.4, 0), atkYaw);
    }

    /**
     * Escolha CEDO: foge para o lado do contato (ou fica onde esta, se nao houver folga) e segura no ar
     * ate o golpe passar.
     */
    private static void cedo(ServerPlayer def, PursuitIntercept.Timing timing) {
        boolean rt = TempoCombate.cenaReal(FightRealTime.Scene.PURSUIT);
        long now = relogio(rt, def);
        PursuitIntercept.Plan p = timing.plan();
        // The escape point is 1.6 blocks past the contact point along the plan's facing. It is
        // used only if that spot is clear when seen from 0.9 above contact; otherwise the defender
        // stays where it is.
        Vec3 depois = p.contact().m_82549_(p.facing().m_82490_(1.6));
        Vec3 fuga = livre(def, depois, p.contact().m_82520_(0, 0.9, 0)) ? depois : def.m_20182_();
        // tempo ate o contato
        int ticks = rt
                ? Math.max(0, timing.contact() - timing.u())
                : FightRealTime.serverTicks(FightRealTime.Scene.PURSUIT.realTime(),
                        Math.max(0, timing.contact() - timing.u()));
        Cedo c = new Cedo(def, timing.attacker(), now, now + ticks + 2,
                now + ticks + 10, fuga, p.yaw() + 180, timing.victimNoGravity());
        c.rt = rt;
        CEDOS.put(def.m_20148_(), c);
        HitReactions.release(def);
        HitReactions.suppress(def, rt ? FightRealTime.serverTicks(true, ticks + 10 + 2) : ticks + 10 + 2); // o empurrao do golpe nao o puxa
        segura(def);
        c.net.open(def, c.atk, E_SOME, p.variant(), 1, def.m_20182_(), def.f_20883_);
        PursuitIntercept.dodge(def, true, () -> {
            // The scene may have ended before dodge runs this callback. If a different scene is
            // stored, or none is, the phase is not sent.
            if (CEDOS.get(def.m_20148_()) != c) {
                return; // cena encerrada (morte/logout/dimensao)
            }
            c.net.next(def, c.atk, E_VAZIO, p.variant(), 1,
                    p.contact().m_82520_(0, 0.4, 0), p.yaw());
        });
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // This runs only in the END phase, at lowest priority, so scenes advance once per server
        // tick after other handlers.
        if (event.phase != TickEvent.Phase.END) return;
        // qualquer excecao numa cena encerra a cena e devolve a gravidade
        if (!CONTRAS.isEmpty()) {
            // The values are copied first because tick and fim remove entries from CONTRAS.
            // Iterating the live map while that happens would throw
            // ConcurrentModificationException.
            for (Contra c : new ArrayList<>(CONTRAS.values())) {
                try {
                    tick(c);
                } catch (RuntimeException e) {
                    LogUtils.getLogger().warn(
                            "[Champions] zanzoken counter failed: {}", e.toString());
                    try {
                        fim(c);
                    } catch (RuntimeException e2) {
                        // fim itself failed, so the scene is dropped and its gravity value is
                        // written back here. Otherwise the defender, and the attacker if held,
                        // would stay as segura left them.
                        CONTRAS.remove(c.def.m_20148_(), c);
                        devolver(c);
                    }
                }
            }
        }
        if (!CEDOS.isEmpty()) {
            for (Cedo c : new ArrayList<>(CEDOS.values())) {
                try {
                    tick(c);
                } catch (RuntimeException e) {
                    LogUtils.getLogger().warn(
                            "[Champions] zanzoken escape failed: {}", e.toString());
                    try {
                        fim(c);
                    } catch (RuntimeException e2) {
                        CEDOS.remove(c.def.m_20148_(), c);
                        c.def.m_20242_(c.defGrav);
                    }
                }
            }
        }
        if (!ESQUIVAS.isEmpty()) {
            for (Esquiva e : new ArrayList<>(ESQUIVAS.values())) {
                // A window is closed when the defender is dead, when m_9232_ is true, or when the
                // deadline has passed. The failure notice is sent only if the defender is still
                // alive.
                if (!e.def().m_6084_() || e.def().m_9232_() || e.agora() > e.ate()) {
                    ESQUIVAS.remove(e.def().m_20148_(), e);
                    // janela acabou sem golpe: avisa a falha se o jogador ainda estiver vivo
                    if (e.def().m_6084_()) {
                        e.net().next(e.def(), e.atk(), E_AVISO, 1, 0, e.def().m_20182_(), e.def().f_20883_);
                    }
                }
            }
        }
    }

    /** Fases do contra no relogio da cena: 1 aparece, 5 contato, 7 solta, 13 fim. */
    private static void tick(Contra c) {
        // dt counts from t0 on the same clock the scene was created with, so in real-time scenes
        // the phase numbers are not server ticks.
        long dt = relogio(c.rt, c.def) - c.t0;
        if (!c.def.m_6084_() || c.def.m_9232_() || !c.atk.m_6084_() || c.atk.m_9236_() != c.def.m_9236_()) {
            fim(c);
            return;
        }
        if (c.atras == null) {
            // sem posicao atras: so reaparece no lugar, sem golpe
            if (dt >= 1 && !c.apareceu) {
                c.apareceu = true;
                c.net.next(c.def, c.atk, E_APARECE, c.variant, 2, c.def.m_20182_(), c.def.f_20883_);
            }
            // Without a spot behind, the defender is held until dt 3, gravity is restored from
            // then on, and the scene ends at dt 6.
            if (dt < 3) segura(c.def); else devolver(c);
            if (dt >= 6) fim(c);
            return;
        }
        if (dt >= 1 && !c.apareceu) {
            c.apareceu = true;
            // teleporta para tras do atacante, virado para onde ele olha
            com.dragonminez.champions.combat.CombatTeleport.move(c.def, c.atras.f_82479_, c.atras.f_82480_, c.atras.f_82481_);
            c.def.m_146922_(c.atkYaw);
            c.def.m_5616_(c.atkYaw);
            c.def.f_20883_ = c.atkYaw;
            c.def.m_183634_();
            c.net.next(c.def, c.atk, E_APARECE, c.variant, 0, c.atras, c.atkYaw);
        }
        // Both fighters are held up to dt 6. At dt 7 the release restores gravity and launches the
        // attacker.
        if (dt < 7) { segura(c.def); segura(c.atk); }
        if (dt >= 5 && !c.contato) {
            c.contato = true;
            HitReactions.suppress(c.atk, FightRealTime.serverTicks(c.rt, 4));
            ChampionsCombatService.zanzokenCounterHit(c.def, c.atk, 1.0);
            // The counter hit can kill the attacker. The scene ends right away and there is
            // nothing to launch or announce.
            if (!c.atk.m_6084_()) { // o contra matou o atacante: nada a lancar
                fim(c);
                return;
            }
            HitReactions.impact(c.atk, c.def, 0);
            Vec3 cabeca = c.atk.m_20182_().m_82520_(0, c.atk.m_20206_() / 1.8, 0);
            c.net.next(c.def, c.atk, E_CONTRA, c.variant, 0, cabeca, c.atkYaw);
        }
        // solta: devolve a gravidade, lanca o atacante e abre a janela de follow-up
        if (dt >= 7 && !c.solta) {
            c.solta = true;
            devolver(c);
            // CONTRA_LANCA[0] scales the push along the attacker's facing, and CONTRA_LANCA[1] is
            // the upward part.
            HitReactions.launch(c.atk, c.def, c.frente.m_82490_(ZanzokenTimelines.CONTRA_LANCA[0])
                    .m_82520_(0, ZanzokenTimelines.CONTRA_LANCA[1], 0));
            c.net.next(c.def, c.atk, E_SOLTA, c.variant, 0, c.atk.m_20182_(), c.atkYaw);
            ChampionsCombatService.openPursuitWindow(c.def, c.atk,
                    ChampionsCombatStateS2C.Kind.FOLLOW_UP);
        }
        if (dt >= 13) fim(c);
    }

    /** Escolha cedo: aparece na fuga, segura no ar ate {@code segura} e encerra em {@code fim}. */
    private static void tick(Cedo c) {
        long now = relogio(c.rt, c.def);
        if (!c.def.m_6084_() || c.def.m_9232_()) {
            fim(c);
            return;
        }
        if (now - c.t0 >= 1 && !c.apareceu) {
            c.apareceu = true;
            com.dragonminez.champions.combat.CombatTeleport.move(c.def, c.fuga.f_82479_, c.fuga.f_82480_, c.fuga.f_82481_);
            c.def.m_146922_(c.yaw);
            c.def.m_5616_(c.yaw);
            c.def.f_20883_ = c.yaw;
            c.def.m_183634_();
            c.net.next(c.def, c.atk, E_APARECE, 0, 1, c.fuga, c.yaw);
        }
        // The defender is held through the segura tick inclusive. Gravity is restored exactly
        // once, on the first tick after that.
        if (now <= c.segura) {
            segura(c.def);
        } else if (!c.devolvido) {
            c.devolvido = true; // acabou a parada: a gravidade volta
            c.def.m_20242_(c.defGrav);
        }
        if (now >= c.fim) fim(c);
    }

    /** Devolve a gravidade ao defensor (e ao atacante, se foi segurado). Idempotente. */
    private static void devolver(Contra c) {
        if (c.devolvido) return;
        c.devolvido = true;
        c.def.m_20242_(c.defGrav);
        if (c.atras != null) c.atk.m_20242_(c.atkGrav);
    }

    /** Encerra a cena do contra. */
    private static void fim(Contra c) {
        // The two-argument remove only succeeds for this exact scene. A second call, or a newer
        // scene stored under the same UUID, will not trigger a second restore or E_FIM.
        if (!CONTRAS.remove(c.def.m_20148_(), c)) return; // ja foi limpo (morte/logout/dimensao/tick)
        devolver(c);
        // houve contato mas nao soltou: libera a reacao do atacante
        if (c.contato && !c.solta) HitReactions.release(c.atk);
        c.net.next(c.def, c.atk, E_FIM, c.variant, 0, c.def.m_20182_(), c.def.f_20883_);
    }

    private static void fim(Cedo c) {
        if (!CEDOS.remove(c.def.m_20148_(), c)) return;
        if (!c.devolvido) {
            c.devolvido = true;
            c.def.m_20242_(c.defGrav);
        }
        c.net.next(c.def, c.atk, E_FIM, 0, 1, c.def.m_20182_(), c.def.f_20883_);
    }

    private static long agora(LivingEntity entity) {
        MinecraftServer server = entity.m_20194_();
        // This uses the server's tick count when a server is available, and otherwise the level's
        // game time.
        return server != null ? server.m_129921_() : entity.m_9236_().m_46467_();
    }

    /** Relogio da cena: o da cena em tempo real ({@link TempoCombate}) ou ticks do servidor. */
    private static long relogio(boolean rt, LivingEntity entity) {
        return rt ? TempoCombate.cenaAgora() : agora(entity);
    }

    private static void segura(LivingEntity entity) {
        entity.m_20242_(true);
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19864_ = true;
        entity.m_183634_();
    }

    /** Direcao horizontal para onde o yaw aponta. */
    static Vec3 frente(float yaw) {
        double r = Math.toRadians(yaw);
        // Example: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0). The y component is always 0.
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /** Atras do atacante: varre recuos e desvios laterais e devolve a primeira posicao livre. */
    static Vec3 atras(LivingEntity def, LivingEntity atk, Vec3 deOnde, Vec3 frente) {
        // Lateral is frente turned a quarter turn in the horizontal plane. For (0, 0, 1) it is
        // (-1, 0, 0).
        Vec3 lateral = new Vec3(-frente.f_82481_, 0, frente.f_82479_);
        Vec3 centro = atk.m_20191_().m_82399_();
        // This checks 15 candidates: three back-offs, each with five side offsets. Nearer
        // back-offs and the centred spot are tried first, so the first clear one found is the
        // closest.
        for (double f : new double[]{1.35, 1.7000000000000002, 2.1}) {
            for (double s : new double[]{0, 0.6, -0.6, 1.1, -1.1}) {
                Vec3 cand = deOnde.m_82546_(frente.m_82490_(f)).m_82549_(lateral.m_82490_(s));
                if (livre(def, cand, centro)) {
                    return cand;
                }
            }
        }
        return null; // nenhuma folga
    }

    /** O hitbox do defensor cabe em {@code pos} e ha linha livre de {@code centro} ate ali. */
    private static boolean livre(LivingEntity def, Vec3 pos, Vec3 centro) {
        // Outside a ServerLevel no spot ever counts as clear.
        if (!(def.m_9236_() instanceof ServerLevel level)) return false;
        if (!level.m_45756_(def, def.m_20191_().m_82383_(pos.m_82546_(def.m_20182_())))) return false;
        // The sight line goes from the attacker's box centre to half the defender's height above
        // pos. Only a miss against block colliders counts as clear, and fluids are ignored.
        Vec3 olho = pos.m_82520_(0, def.m_20206_() * 0.5, 0);
        return level.m_45547_(new ClipContext(centro, olho, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, def)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Encerra AGORA qualquer cena de zanzoken em que {@code entity} participe (contra, cedo ou esquiva),
     * devolvendo a gravidade.
     */
    public static void interrupt(LivingEntity entity) {
        for (Contra c : new ArrayList<>(CONTRAS.values())) {
            if (c.def == entity || c.atk == entity) {
                fim(c);
            }
        }
        for (Cedo c : new ArrayList<>(CEDOS.values())) {
            if (c.def == entity || c.atk == entity) {
                fim(c);
            }
        }
        // Dodge windows are simply dropped. No failure notice is sent, unlike when a window
        // expires in the tick.
        ESQUIVAS.values().removeIf(e -> e.def() == entity || e.atk() == entity);
    }

    // morrer no meio da cena encerra a cena e devolve a gravidade
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) {
            return;
        }
        for (Contra c : new ArrayList<>(CONTRAS.values())) {
            if (c.def == entity || c.atk == entity) {
                fim(c);
            }
        }
        // Early scenes are looked up only by the dying entity's own UUID. Counters are matched by
        // either participant.
        Cedo c = CEDOS.get(entity.m_20148_());
        if (c != null) {
            fim(c);
        }
        ESQUIVAS.values().removeIf(e -> e.def() == entity || e.atk() == entity);
    }

    // logout no meio da cena: noGravity e persistido, entao a gravidade tem que voltar antes
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Entity who = event.getEntity();
        for (Contra c : new ArrayList<>(CONTRAS.values())) {
            if (c.def == who || c.atk == who) {
                fim(c);
            }
        }
        Cedo c = CEDOS.get(who.m_20148_());
        if (c != null) {
            fim(c);
        }
        ESQUIVAS.values().removeIf(e -> e.def() == who || e.atk() == who);
    }

    // trocar de dimensao encerra a cena e devolve a gravidade
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        Entity who = event.getEntity();
        for (Contra c : new ArrayList<>(CONTRAS.values())) {
            if (c.def == who || c.atk == who) {
                fim(c);
            }
        }
        Cedo c = CEDOS.get(who.m_20148_());
        if (c != null) {
            fim(c);
        }
        ESQUIVAS.values().removeIf(e -> e.def() == who || e.atk() == who);
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        for (Contra c : new ArrayList<>(CONTRAS.values())) {
            try {
                fim(c);
            } catch (RuntimeException e) {
                // If fim fails, the gravity value must still be written back before shutdown.
                devolver(c); // a gravidade tem que voltar mesmo se o fim falhar
            }
        }
        for (Cedo c : new ArrayList<>(CEDOS.values())) {
            try {
                fim(c);
            } catch (RuntimeException e) {
                c.def.m_20242_(c.defGrav);
            }
        }
        // The maps are cleared even if some fim calls failed, so no scene outlives the server.
        CONTRAS.clear();
        CEDOS.clear();
        ESQUIVAS.clear();
    }
}
