/*
 * Puts a divine-session layer between combat and exact damage for players. camada finds the
 * attacker and victim and describes the hit as a GolpeDivino. It gathers damage requests from both
 * sides' sessions and ally-support effects, and DivinoTetos resolves them into the final value;
 * confirmado later reports landed hits back to the sessions. golpeDaMecanica and cobrar deal
 * damage on a session's own behalf through the combat gateway and the exact-health service,
 * raising thread-local depth counters so nested damage handling can recognise those hits. Posture
 * multipliers are worked out for the attacker's and the victim's side and clamped by
 * DivinoLimites, and a LivingDamageEvent listener sends plain float damage through camada.
 */
package com.dragonminez.champions.divino.servidor;

import com.dragonminez.champions.api.combat.ChampionsDamageApi;
import com.dragonminez.champions.bosses.luta.ContaServidor;
import com.dragonminez.champions.bosses.luta.DanoJusto;
import com.dragonminez.champions.bosses.luta.PosturaBoss;
import com.dragonminez.champions.combat.ChampionsCombatDamageGateway;
import com.dragonminez.champions.combat.ChampionsDamageTrace;
import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.Divino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DivinoLimites;
import com.dragonminez.champions.divino.DivinoTetos;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.LadoGolpe;
import com.dragonminez.champions.divino.PedidosDano;
import com.dragonminez.champions.divino.SessaoDivina;
import com.dragonminez.champions.divino.patamar2.servidor.ConfigII;
import com.dragonminez.champions.divino.patamar2.servidor.PrimitivasII;
import com.dragonminez.champions.fight.heavy.HeavyAttack;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.linhagem.TipoGolpe;
import com.dragonminez.champions.lutadivina.patamar2.ReacaoII;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.stats.StatsData;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class DivinoDano {

    /**
     * Only static members; the class is never instantiated.
     */
    private DivinoDano() {}

    /**
     * Per-thread nesting depth of session-dealt damage (golpeDaMecanica, cobrar). It is a counter
     * rather than a flag so a nested call cannot clear it for its caller, and it is an int array
     * so it can be changed in place without calling set on the ThreadLocal.
     */
    private static final ThreadLocal<int[]> EM_GOLPE = ThreadLocal.withInitial(() -> new int[1]);

    /**
     * golpe copies this into every GolpeDivino, so sessions can see that a hit came from the
     * divine mechanics themselves.
     */
    public static boolean emGolpeDivino() {
        return EM_GOLPE.get()[0] > 0;
    }

    /**
     * Separate depth counter, raised only while cobrar hands a deferred charge to the exact-health
     * service.
     */
    private static final ThreadLocal<int[]> EM_COBRANCA = ThreadLocal.withInitial(() -> new int[1]);

    /**
     * Persistent-data key that cobrar sets to true when a charge applied on exit leaves the player
     * dead.
     */
    public static final String TAG_CAIU_AO_SAIR = "dmz_divino_goma_caiu_ao_sair";

    public static boolean emCobrancaAdiada() {
        return EM_COBRANCA.get()[0] > 0;
    }

    /**
     * Raises the counter, runs the action and lowers the counter in finally, so an exception from
     * the action cannot leave the flag stuck on; the action's result is passed through.
     */
    static <T> T comoCobranca(Supplier<T> acao) {
        int[] profundidade = EM_COBRANCA.get();
        profundidade[0]++;
        try {
            return acao.get();
        } finally {
            profundidade[0]--;
        }
    }

    /**
     * Returns the damage after the divine layer. When the resolved value equals the input
     * numerically, the very same object is returned instead of a normalized copy. Any
     * RuntimeException is reported through DivinoServico.falha and the input is returned
     * unchanged.
     */
    public static BigDecimal camada(LivingEntity alvoDireto, LivingEntity vitima, BigDecimal dano, DamageSource fonte, String habilidade) {
        // Cheapest exit: no sessions and no support effects means nothing here can change the hit.
        if (DivinoServico.semSessoes() && DivinoEfeitos.semApoio()) return dano;
        // Null, zero or negative damage and a missing victim pass through; for example, 0 comes
        // back as 0.
        if (dano == null || dano.signum() <= 0 || vitima == null) return dano;
        if (vitima.m_9236_().m_5776_()) return dano;
        try {
            // Sources carrying the tag tested in furaTudo skip the whole layer.
            if (furaTudo(fonte)) return dano;

            LivingEntity atacante = atacante(alvoDireto, fonte);
            if (atacante == null || atacante == vitima) return dano;
            // A victim player whose hit DivinoDuplos intercepts takes zero from this path.
            if (vitima instanceof ServerPlayer duplo && DivinoDuplos.intercepta(atacante, duplo, dano, fonte, habilidade)) return BigDecimal.ZERO;

            // Contexts exist only for players with a session; training sessions are dropped so
            // they neither change nor record the hit.
            Ctx ca = atacante instanceof ServerPlayer sa ? DivinoServico.ctx(sa.m_20148_()) : null;
            Ctx cv = vitima instanceof ServerPlayer sv ? DivinoServico.ctx(sv.m_20148_()) : null;
            if (ca != null && ca.sessao.treino) ca = null;
            if (cv != null && cv.sessao.treino) cv = null;

            boolean apoiado = !DivinoEfeitos.semApoio();
            if (ca == null && cv == null && !apoiado) return dano;
            // Only pairs that LinhagemServico treats as opponents are affected.
            if (!LinhagemServico.oponente(atacante, vitima)) return dano;

            boolean pvp = atacante instanceof ServerPlayer && vitima instanceof ServerPlayer;
            long agora = DivinoServico.agora();

            // Both support lookups use the same timestamp: PODER support for the attacker and
            // GUARDA support for the victim.
            DivinoEfeitos.Apoio apoioCausa = apoiado
                    ? DivinoEfeitos.apoio(atacante.m_20148_(), ContextoDivino.ApoioAliado.Tipo.PODER, agora) : null;
            DivinoEfeitos.Apoio apoioRecebe = apoiado
                    ? DivinoEfeitos.apoio(vitima.m_20148_(), ContextoDivino.ApoioAliado.Tipo.GUARDA, agora) : null;
            if (ca == null && cv == null && apoioCausa == null && apoioRecebe == null) return dano;

            // A single GolpeDivino is shared by both sessions, so they see the same
            // classification, side and angle.
            GolpeDivino golpe = golpe(atacante, vitima, fonte, habilidade, dano, pvp);

            PedidosDano causado = null;
            PedidosDano recebido = null;

            // The attacker's session writes into causado and the victim's into recebido; in PvP
            // both sessions stamp their last PvP time.
            if (ca != null) {
                ca.agora = agora;
                if (pvp) ca.sessao.ultimoPvpMs = agora;
                causado = new PedidosDano();
                ca.sessao.contribuirCausado(ca, golpe, causado);
            }

            if (cv != null) {
                cv.agora = agora;
                if (pvp) cv.sessao.ultimoPvpMs = agora;
                recebido = new PedidosDano();
                cv.sessao.contribuirRecebido(cv, golpe, recebido);
            }

            // Support is added after the sessions: PODER adds its value as a caused request, and
            // GUARDA adds the negated value as a received request and uses up one of its golpes
            // for every hit that reaches this point.
            if (apoioCausa != null) {
                if (causado == null) causado = new PedidosDano();
                causado.causado(apoioCausa.valor, "apoio:poder");
            }
            if (apoioRecebe != null) {
                if (recebido == null) recebido = new PedidosDano();
                recebido.recebido(-apoioRecebe.valor, "apoio:guarda");
                apoioRecebe.golpes--;
            }

            // Both request sets are combined under the server caps for PvP or PvE, and only the
            // victim's session is handed the resolved outcome.
            DivinoTetos.Resultado resultado = DivinoTetos.resolver(dano, causado, recebido, Divino.servidor().tetos(pvp));
            if (cv != null) cv.sessao.resolvido(cv, golpe, resultado);
            rastro(vitima, dano, resultado, causado, recebido);

            if (resultado.valor().compareTo(dano) == 0) return dano;
            return ExactNumericPolicy.normalizeComputedDecimal(resultado.valor());
        } catch (RuntimeException erro) {
            DivinoServico.falha("camada", erro);
            return dano;
        }
    }

    /**
     * Runs once damage has actually landed. Unlike camada it stops when there are no sessions,
     * even if support effects are active. DivinoDuplos is told about every attacker/victim pair
     * before the session and opponent checks.
     */
    public static void confirmado(LivingEntity alvoDireto, LivingEntity vitima, BigDecimal dano, DamageSource fonte, String habilidade) {
        if (DivinoServico.semSessoes()) return;
        if (dano == null || dano.signum() <= 0 || vitima == null) return;
        try {
            LivingEntity atacante = atacante(alvoDireto, fonte);
            if (atacante == null || atacante == vitima) return;
            DivinoDuplos.confirmado(atacante, vitima, dano, fonte, habilidade);
            Ctx ca = atacante instanceof ServerPlayer sa ? DivinoServico.ctx(sa.m_20148_()) : null;
            Ctx cv = vitima instanceof ServerPlayer sv ? DivinoServico.ctx(sv.m_20148_()) : null;
            if (ca == null && cv == null) return;
            if (!LinhagemServico.oponente(atacante, vitima)) return;
            GolpeDivino golpe = golpe(atacante, vitima, fonte, habilidade, dano,
                    atacante instanceof ServerPlayer && vitima instanceof ServerPlayer);
            long agora = DivinoServico.agora();
            if (ca != null) {
                // ReacaoII records the pair before the attacker's session hears of the hit.
                ReacaoII.anotar(atacante, vitima);
                ca.agora = agora;
                ca.sessao.acertou(ca, golpe);
            }
            if (cv != null) {
                cv.agora = agora;
                cv.sessao.apanhou(cv, golpe);
            }
        } catch (RuntimeException erro) {
            DivinoServico.falha("confirmado", erro);
        }
    }

    /**
     * LOW priority, so it sees the amount after normal-priority listeners have run; cancelled
     * events are ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void legado(LivingDamageEvent event) {
        if (DivinoServico.semSessoes() || event.isCanceled()) return;
        LivingEntity vitima = event.getEntity();
        // Entities that ChampionsExactHealthService treats as exact are skipped, so only
        // float-based damage is converted here.
        if (vitima.m_9236_().m_5776_() || ChampionsExactHealthService.isExact(vitima)) return;
        float bruto = event.getAmount();
        if (!Float.isFinite(bruto) || bruto <= 0F) return;
        // The float is widened to double, so 0.1F enters as 0.10000000149011612.
        BigDecimal novo = camada(null, vitima, BigDecimal.valueOf(bruto), event.getSource(), null);
        if (novo != null) event.setAmount(novo.floatValue());
    }

    /**
     * Without a per-tick pacing map, each request is checked against the attack interval on its
     * own.
     */
    static boolean golpeDaMecanica(Ctx ctx, SessaoDivina.PedidoGolpe pedido, DivinoConfig cfg) {
        return golpeDaMecanica(ctx, pedido, cfg, null);
    }

    /**
     * Deals one mechanic-driven hit from the player to the requested target. The steps are
     * validation, reach, pacing, damage from stats and application through the gateway. It returns
     * the gateway's result, or false on any rejection.
     */
    static boolean golpeDaMecanica(Ctx ctx,SessaoDivina.PedidoGolpe pedido,DivinoConfig cfg,Map<Integer, Boolean> pacingDeUmTick) {
        ServerPlayer jogador = ctx.jogador;
        if (pedido == null || ctx.sessao.treino) return false;
        if (!jogador.m_6084_() || !(jogador.m_9236_() instanceof ServerLevel nivel)) return false;
        if (!(nivel.m_8791_(pedido.alvo()) instanceof LivingEntity alvo)) return false;
        if (!alvo.m_6084_() || alvo == jogador) return false;

        // A NaN reach means the configured default; any other reach is clamped to [1.0,
        // golpeAlcanceMax], so with a maximum of 12 a reach of 0.3 becomes 1.0 and a reach of 50
        // becomes 12. The distance test compares against the squared reach.
        double alcanceMax = Double.isNaN(pedido.alcance())
                ? cfg.golpeAlcance
                : Math.max(1.0, Math.min(cfg.golpeAlcanceMax, pedido.alcance()));
        if (jogador.m_20280_(alvo) > alcanceMax * alcanceMax) {
            // Only the "descarga" request tells the player why it failed.
            if ("descarga".equals(pedido.id())) ctx.aviso("message.dragonminez.divino.recusa.sem_alvo");
            return false;
        }

        // Requests sharing a positive batch number in one tick share one podeGolpear answer: the
        // first asks and caches the result, and the rest reuse it, so a whole batch is allowed or
        // refused together.
        if (pedido.lote() > 0 && pacingDeUmTick != null) {
            Boolean permitido = pacingDeUmTick.get(pedido.lote());
            if (permitido == null) {
                permitido = DivinoServico.podeGolpear(jogador.m_20148_(), ctx.agora, cfg.golpeIntervaloMs);
                pacingDeUmTick.put(pedido.lote(), permitido);
            }
            if (!permitido) return false;
        } else if (!DivinoServico.podeGolpear(jogador.m_20148_(), ctx.agora, cfg.golpeIntervaloMs)) {
            return false;
        }

        StatsData dados = DivinoServico.dados(jogador);
        if (dados == null) return false;
        boolean poder = pedido.tipo() == TipoGolpe.KI;
        // KI requests start from ki damage and all others from melee damage; DivinoTetos then
        // applies the request multiplier under the mechanic cap for PvP or PvE.
        BigDecimal base = baseDoGolpe(dados, alvo, poder);
        BigDecimal dano = DivinoTetos.golpeDaMecanica(base, pedido.mult(),
                cfg.tetos(alvo instanceof ServerPlayer).golpeMecanicaMult());
        if (dano.signum() <= 0) return false;

        // KI hits use a ki-blast source with the player as both parts, and other hits use the
        // player's own attack source.
        DamageSource fonte = poder
                ? MainDamageTypes.kiblast(jogador.m_9236_(), jogador, jogador)
                : jogador.m_269291_().m_269075_(jogador);
        // The depth is raised and the gateway flow is marked with race and request id before
        // hurting; finally clears the mark and lowers the depth even when the gateway throws.
        int[] profundidade = EM_GOLPE.get();
        profundidade[0]++;
        ChampionsCombatDamageGateway.marcar("divino:" + ctx.sessao.raca.id + ":"
                + (pedido.id() == null ? "" : pedido.id()));
        try {
            return ChampionsCombatDamageGateway.hurt(
                    jogador,
                    alvo,
                    ExactNumericPolicy.normalizeComputedDecimal(dano),
                    true,
                    poder ? "KI" : "NORMAL",
                    BigDecimal.ZERO,
                    fonte);
        } catch (RuntimeException erro) {
            DivinoServico.falha("golpe", erro);
            return false;
        } finally {
            ChampionsCombatDamageGateway.marcar(null);
            profundidade[0]--;
        }
    }

    /**
     * When relative-form PvP applies against this target, target-dependent damage is used;
     * otherwise the maximum exact damage.
     */
    static BigDecimal baseDoGolpe(StatsData dados,LivingEntity alvo, boolean poder) {
        if (dados.relativeFormPvp(alvo)) {
            return poder ? dados.getKiDamageExact(alvo) : dados.getMeleeDamageExact(alvo);
        }
        return poder ? dados.getMaxKiDamageExact() : dados.getMaxMeleeDamageExact();
    }

    /**
     * Power heals use strength damage without forms only when relative form power is enabled;
     * everything else uses maximum melee damage.
     */
    static BigDecimal baseDaCura(StatsData dados, boolean poder) {
        if (poder && ConfigManager.getCombatConfig().relativeFormPowerEnabled()) {
            return dados.damageWithoutFormsExact("STR");
        }
        return dados.getMaxMeleeDamageExact();
    }

    /**
     * Classifies a hit from its source, the direct entity, heavy-attack state and boss context.
     * Each probe is wrapped separately, so one that fails leaves only its own flag false.
     */
    static GolpeDivino golpe(LivingEntity atacante, LivingEntity vitima, DamageSource fonte, String habilidade, BigDecimal dano, boolean pvp) {
        boolean melee = false;
        boolean ki = false;
        boolean esp = false;
        boolean feixe = false;
        net.minecraft.world.entity.Entity direto = fonte == null ? null : fonte.m_7640_();
        if (fonte != null) {
            try {
                melee = MainDamageTypes.isStrikeAttackDamage(fonte);
                ki = MainDamageTypes.isKiblastDamage(fonte);
                // esp is set when the source is any of three vanilla damage types.
                esp = fonte.m_276093_(DamageTypes.f_268464_) || fonte.m_276093_(DamageTypes.f_268566_)
                        || fonte.m_276093_(DamageTypes.f_268511_);
            } catch (RuntimeException ignorado) {
            }
        }
        try {
            // Any ki projectile forces ki; waves and lasers also count as beams.
            if (direto instanceof AbstractKiProjectile) {
                ki = true;
                feixe = direto instanceof KiWaveEntity || direto instanceof KiLaserEntity;
            }
        } catch (LinkageError ignorado) {
        }

        boolean pesado = false;
        try {
            pesado = atacante instanceof Player ja && HeavyAttack.active(ja);
        } catch (RuntimeException | LinkageError ignorado) {
        }
        // An ability marked on the gateway takes the place of the given name.
        habilidade = ChampionsCombatDamageGateway.abilityMarcada(habilidade);

        boolean boss = false;
        boolean impacto = false;
        // Boss and impact flags apply only outside PvP. Impact is set by a boss hit, an attacker
        // with boss posture, or a non-player hitting a player that has a ContaServidor weight.
        if (!pvp) {
            try {
                boss = DanoJusto.emGolpe();
                impacto = boss || PosturaBoss.deBoss(atacante) || vitima instanceof ServerPlayer sv
                        && !(atacante instanceof Player)
                        && ContaServidor.pesoDoJogador(sv) != null;
            } catch (RuntimeException | LinkageError ignorado) {
            }
        }
        TipoGolpe tipo = GolpeDivino.classificar(true, melee, ki, pesado, esp, habilidade);
        tipo = GolpeDivino.comChefe(tipo, boss);
        // A KI hit not already known to be a beam from its projectile can still become one by
        // ability name.
        if (tipo == TipoGolpe.KI && !feixe) feixe = GolpeDivino.feixePeloNome(habilidade);
        // The angle is measured from the direct entity, such as a projectile, when there is one,
        // otherwise from the attacker, relative to the victim's facing; LadoGolpe turns it into a
        // side.
        net.minecraft.world.entity.Entity origem = direto != null ? direto : atacante;
        double angulo = LadoGolpe.angulo(vitima.m_146908_(), vitima.m_20185_(), vitima.m_20189_(), origem.m_20185_(), origem.m_20189_());
        boolean guarda = !emGuarda(vitima);
        return new GolpeDivino(atacante.m_20148_(), vitima.m_20148_(), tipo, pvp,
                LadoGolpe.deAngulo(angulo), dano, emGolpeDivino(), habilidade, guarda, impacto, feixe, angulo);
    }

    /**
     * For players, the status blocking flag is checked first and m_21254_ is the fallback; any
     * error counts as not guarding.
     */
    static boolean emGuarda(LivingEntity alvo) {
        try {
            if (alvo instanceof Player jogador) {
                StatsData dados = DivinoServico.dados(jogador instanceof ServerPlayer sp ? sp : null);
                if (dados != null && dados.getStatus().isBlocking()) return true;
            }
            return alvo.m_21254_();
        } catch (RuntimeException erro) {
            return false;
        }
    }

    /**
     * Combined posture multiplier. A victim-side factor of exactly 1.0 returns the attacker-side
     * factor as is; otherwise the product is clamped again, so 1.5 and 0.5 become the limit
     * applied to 0.75.
     */
    public static double fatorPostura(LivingEntity atacante, LivingEntity vitima) {
        if (DivinoServico.semSessoes()) return 1.0D;
        double mecanica = posturaCausada(atacante, vitima);
        double meuCorte = posturaRecebida(atacante, vitima);
        if (meuCorte == 1.0D) return mecanica;
        boolean pvp = atacante instanceof ServerPlayer && vitima instanceof ServerPlayer;
        return DivinoLimites.postura(Divino.servidor(), pvp, mecanica * meuCorte);
    }

    /**
     * Every early exit returns the neutral 1.0. The factor needs the POSTURA_RECEBIDA primitive
     * enabled for this mode and an unsuppressed opponent, and it is computed from a zero-damage
     * hit with no source.
     */
    static double posturaRecebida(LivingEntity atacante, LivingEntity vitima) {
        if (atacante == null || atacante == vitima) return 1.0D;
        if (!(vitima instanceof ServerPlayer sp)) return 1.0D;
        try {
            Ctx ctx = DivinoServico.ctx(sp.m_20148_());
            if (ctx == null || ctx.sessao.treino) return 1.0D;
            boolean pvp = atacante instanceof ServerPlayer;
            if (!PrimitivasII.ligada(ConfigII.servidor(), PrimitivasII.Id.POSTURA_RECEBIDA, pvp)) return 1.0D;
            ctx.agora = DivinoServico.agora();
            if (ctx.suprimido() || !LinhagemServico.oponente(atacante, sp)) return 1.0D;
            double bruta = recebida(ctx, ctx.sessao, golpe(atacante, sp, null, null, BigDecimal.ZERO, pvp));
            return posturaSoCorta(ctx.cfg(), pvp, bruta);
        } catch (RuntimeException erro) {
            DivinoServico.falha("posturaRecebida", erro);
            return 1.0D;
        }
    }

    /**
     * The type parameter ties the session's mechanic to its own state type.
     */
    private static <S> double recebida(Ctx ctx, SessaoDivina<S> sessao, GolpeDivino golpe) {
        return sessao.mecanica.fatorPosturaRecebida(ctx, sessao.estado, golpe);
    }

    /**
     * Non-finite values become 1.0, and after the limits the result is capped at 1.0, so this
     * factor can only cut posture: 1.3 ends at 1.0 at most.
     */
    static double posturaSoCorta(DivinoConfig cfg, boolean pvp, double bruto) {
        bruto = Double.isFinite(bruto) ? bruto : 1.0D;
        return Math.min(1.0D, DivinoLimites.postura(cfg, pvp, bruto));
    }

    /**
     * The attacker-side factor comes from the session using a generic OUTRO frontal zero-damage
     * hit.
     */
    private static double posturaCausada(LivingEntity atacante, LivingEntity vitima) {
        if (DivinoServico.semSessoes()) return 1.0D;
        if (!(atacante instanceof ServerPlayer sa) || vitima == null || vitima == atacante) return 1.0D;
        try {
            Ctx ctx = DivinoServico.ctx(sa.m_20148_());
            if (ctx == null || ctx.sessao.treino || !LinhagemServico.oponente(sa, vitima)) return 1.0D;
            boolean pvp = vitima instanceof ServerPlayer;
            ctx.agora = DivinoServico.agora();
            GolpeDivino golpe = new GolpeDivino(sa.m_20148_(), vitima.m_20148_(), TipoGolpe.OUTRO, pvp,
                    LadoGolpe.FRENTE, BigDecimal.ZERO, emGolpeDivino(), "");
            return DivinoLimites.postura(ctx.cfg(), pvp, ctx.sessao.fatorPostura(ctx, golpe));
        } catch (RuntimeException erro) {
            DivinoServico.falha("fatorPostura", erro);
            return 1.0D;
        }
    }

    static boolean cobrancaExiste() {
        return true;
    }

    static boolean cobrar(Ctx ctx, SessaoDivina.Cobranca cobranca) {
        return cobrar(ctx, cobranca, false);
    }

    /**
     * Applies a deferred charge to the player. It returns false when nothing could be applied, and
     * true without dealing damage when ChampionsDamageApi reduces the charge to zero or below.
     */
    static boolean cobrar(Ctx ctx, SessaoDivina.Cobranca cobranca, boolean aoSair) {
        ServerPlayer jogador = ctx.jogador;
        if (cobranca == null || jogador == null || !jogador.m_6084_() || jogador.m_213877_()) return false;
        if (cobranca.valor() == null || cobranca.valor().signum() <= 0) return false;

        LivingEntity atacante = null;
        // An attacker is credited only when it is a different living entity, found alive in the
        // player's server level.
        UUID uuid = cobranca.atacante();
        if (uuid != null && !uuid.equals(jogador.m_20148_())
                && jogador.m_9236_() instanceof ServerLevel nivel
                && nivel.m_8791_(uuid) instanceof LivingEntity ent && ent.m_6084_()) {
            atacante = ent;
        }

        BigDecimal dano = cobranca.valor();
        try {
            // If ChampionsDamageApi throws IllegalArgumentException, the stored charge value is
            // used as it is.
            dano = ChampionsDamageApi.modify(atacante, jogador, dano);
        } catch (IllegalArgumentException contratoQuebrado) {
            dano = cobranca.valor();
        }
        if (dano == null || dano.signum() <= 0) return true;

        // When the config makes the charge non-lethal, it is capped below current health: with 10
        // health a charge of 25 becomes 9, and with 0.5 health the cap is 0 so nothing is applied.
        if (naoMata(ctx.cfg(), ctx.emCena(), aoSair)) {
            dano = naoLetal(ctx.vidaAtual(), dano);
            if (dano.signum() <= 0) return false;
        }

        // The source is attributed to the attacker when one was found, otherwise a generic source
        // is used.
        DamageSource fonte = atacante != null
                ? jogador.m_269291_().m_269104_(atacante, atacante)
                : jogador.m_269291_().m_269425_();
        String fluxo = "divino:" + ctx.sessao.raca.id + ":goma:"
                + (cobranca.id() == null ? "" : cobranca.id());
        // Invulnerability ticks are saved and cleared so recent-hit immunity cannot absorb the
        // charge; finally keeps the larger of the saved and current values.
        int invulneravel = jogador.f_19802_;

        int[] profundidade = EM_GOLPE.get();
        profundidade[0]++;
        ChampionsCombatDamageGateway.marcar(fluxo);
        try {
            jogador.f_19802_ = 0;
            LivingEntity fonteDano = atacante;
            DamageSource fonteFinal = fonte;
            BigDecimal valorFinal = ExactNumericPolicy.normalizeComputedDecimal(dano);
            // The lambda needs effectively final copies; each application gets a fresh random id
            // and runs with the deferred-charge flag raised.
            boolean aplicado = comoCobranca(() -> ChampionsExactHealthService.damageResolved(fonteDano, jogador, valorFinal,
                    fonteFinal, UUID.randomUUID(), fluxo));
            // A charge applied on exit that kills the player is recorded in persistent data.
            if (aoSair && aplicado && !jogador.m_6084_()) {
                try {
                    jogador.getPersistentData().m_128379_(TAG_CAIU_AO_SAIR, true);
                } catch (RuntimeException ignorado) {
                }
            }
            return aplicado;
        } catch (RuntimeException erro) {
            DivinoServico.falha("cobrar", erro);
            return false;
        } finally {
            ChampionsCombatDamageGateway.marcar(null);
            profundidade[0]--;
            jogador.f_19802_ = Math.max(invulneravel, jogador.f_19802_);
        }
    }

    static boolean naoMata(DivinoConfig cfg, boolean emCena, boolean aoSair) {
        return cfg != null && (emCena && cfg.danoAdiadoCenaNaoMata || aoSair && cfg.danoAdiadoSairNaoMata);
    }

    /**
     * The cap is health minus one with a floor of zero, so null health lets no damage through, and
     * negative damage is raised to zero.
     */
    static BigDecimal naoLetal(BigDecimal vida, BigDecimal dano) {
        if (dano == null) return BigDecimal.ZERO;
        BigDecimal teto = vida == null ? BigDecimal.ZERO
                : vida.subtract(BigDecimal.ONE).max(BigDecimal.ZERO);
        return dano.max(BigDecimal.ZERO).min(teto);
    }

    /**
     * An explicit direct target comes first, then the living entity from m_7639_(), then, when
     * m_7640_() is a Projectile, its living owner.
     */
    static LivingEntity atacante(LivingEntity alvoDireto, DamageSource fonte) {
        if (alvoDireto != null) return alvoDireto;
        if (fonte == null) return null;
        Entity entidade = fonte.m_7639_();
        if (entidade instanceof LivingEntity e) return e;
        net.minecraft.world.entity.Entity direto = fonte.m_7640_();
        if (direto instanceof Projectile proj && proj.m_19749_() instanceof LivingEntity owner) return owner;
        return null;
    }

    /**
     * Any failure while reading the tag counts as not bypassing.
     */
    static boolean furaTudo(DamageSource fonte) {
        try {
            return fonte != null && fonte.m_269533_(DamageTypeTags.f_268738_);
        } catch (RuntimeException erro) {
            return false;
        }
    }

    /**
     * Writes one trace line per hit with the values before and after, the factors, the amounts
     * cancelled, absorbed and deferred, and the request origins; only when tracing is active for
     * the target, and errors are dropped.
     */
    private static void rastro(LivingEntity alvo, BigDecimal antes, DivinoTetos.Resultado r, PedidosDano causado, PedidosDano recebido) {
        try {
            if (!ChampionsDamageTrace.active(alvo)) return;
            ChampionsDamageTrace.record(alvo,
                    "DIVINO camada antes=" + antes
                            + " depois=" + r.valor()
                            + " fc=" + r.fatorCausado()
                            + " fr=" + r.fatorRecebido()
                            + " anulado=" + r.anulado()
                            + " escudo=" + r.absorvido()
                            + " adiado=" + r.adiado()
                            + " causado=" + (causado == null ? "-" : causado.origens())
                            + " recebido=" + (recebido == null ? "-" : recebido.origens()));
        } catch (RuntimeException | LinkageError ignorado) {
        }
    }
}
