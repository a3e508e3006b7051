/*
 * Connects the LS themed mechanics to the challenge system and routes game events to them. The
 * mod-bus setup event queues registrar, which runs once. It registers four phase extras, adds
 * seven hazard definitions to Perigos.PADRAO, and wraps Tema.trocaPerigos so SeteEstrelas is asked
 * first. The nested Forge class passes wave start and end, server ticks, non-player deaths and two
 * damage events to SeteEstrelas, UmDeCadaVez and TrocaCorpo. Each call catches RuntimeException
 * and logs it at debug level. Server stop clears the TrocaCorpo and UmDeCadaVez state.
 */
package com.dragonminez.champions.desafios.tematicas.ls;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.desafios.api.DesafioEvento;
import com.dragonminez.champions.desafios.conteudo.base.Tema;
import com.dragonminez.champions.desafios.conteudo.chefe.FaseExtras;
import com.dragonminez.champions.desafios.conteudo.chefe.Perigos;
import com.dragonminez.champions.desafios.servidor.DsCorrida;
import com.dragonminez.champions.desafios.servidor.DsService;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;
import com.dragonminez.champions.desafios.tematicas.GolpeDireto;
import com.dragonminez.champions.desafios.tematicas.ls.baby.TrocaCorpo;
import com.dragonminez.champions.desafios.tematicas.ls.bills.UmDeCadaVez;
import com.dragonminez.champions.desafios.tematicas.ls.estrelas.OmegaEstrelas;
import com.dragonminez.champions.desafios.tematicas.ls.estrelas.SeteEstrelas;
import com.dragonminez.champions.desafios.tematicas.ls.whis.PaladarWhis;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Registro das mecânicas temáticas do LS:
 * <ul>
 *   <li>4 {@code FaseExtras.registrar} — {@code troca_corpo},
 *       {@code paladar_whis}, {@code um_de_cada_vez}, {@code sete_estrelas_omega};</li>
 *   <li>7 perigos {@code estrela_*} no {@link Perigos#PADRAO} (sem sobrescrever ids existentes);</li>
 *   <li>o wrapper de {@link Tema#trocaPerigos}.</li>
 * </ul>
 *
 * <p>{@link #registrar()} é idempotente e os hooks são defensivos: falha de
 * mecânica só é logada.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TematicasLs {

    /**
     * Volatile so any thread reading it sees the write. The synchronized registrar makes the
     * check-then-set a single step.
     */
    private static volatile boolean registrado;

    private TematicasLs() {
    }

    @SubscribeEvent
    public static void comum(FMLCommonSetupEvent event) {
        // enqueueWork defers registrar until after the parallel setup stage, because registrar
        // changes shared static tables.
        event.enqueueWork(TematicasLs::registrar);
    }

    static synchronized void registrar() {
        if (registrado) return;
        // The flag is set before the kill-switch test. A run that starts disabled therefore stays
        // disabled, and a later call does nothing even if the property has changed.
        registrado = true;
        // Kill-switch no registro: desligado, nenhuma extra é registrada.
        if (!LsEnvio.ligadas()) {
            LogUtils.getLogger().info("[Desafios/A4] mecânicas temáticas do LS DESLIGADAS (-D{}=false)", LsEnvio.PROP_DESLIGA);
            return;
        }

        // The string keys name the phase types. Each factory is given as a method reference and
        // called by FaseExtras when that type is used.
        FaseExtras.registrar("troca_corpo", TrocaCorpo::criar);
        FaseExtras.registrar("paladar_whis", PaladarWhis::criar);
        FaseExtras.registrar("um_de_cada_vez", UmDeCadaVez::criar);
        FaseExtras.registrar("sete_estrelas_omega", OmegaEstrelas::criar);

        for (Perigos.Def perigo : perigosDosDragoes()) {
            // putIfAbsent keeps any definition already stored under the same id, so an earlier
            // entry wins over the one built here.
            Perigos.PADRAO.putIfAbsent(perigo.id(), perigo);
        }

        // The current planter is wrapped, not replaced, so earlier planters still run as a
        // fallback. Because registrar runs once, the wrapping happens once.
        Tema.trocaPerigos = encadear(Tema.trocaPerigos);

        LogUtils.getLogger().info("[Desafios/A4] mecânicas temáticas do LS: {} tipos de fase, 7 perigos dos Dragões Malignos",
                FaseExtras.tipos().size());
    }

    /**
     * Wrapper do plantador de perigos por tema: usa os perigos das Sete Estrelas
     * quando houver; senão delega ao plantador anterior.
     */
    static Function<SalaCtx, Map<String, Integer>> encadear(Function<SalaCtx, Map<String, Integer>> anterior) {
        // A non-null map from SeteEstrelas wins. If it returns null and there was a previous
        // planter, that planter decides. If there was none, the result is null.
        return ctx -> {
            Map<String, Integer> desta = SeteEstrelas.perigos(ctx);
            if (desta != null || anterior == null) return desta;
            return anterior.apply(ctx);
        };
    }

    /**
     * Os 7 perigos dos Dragões Malignos.
     */
    public static List<Perigos.Def> perigosDosDragoes() {
        // All seven ids start with LsCues.PREFIXO_PERIGO, and each uses one of three shapes:
        // circulo, anel or linha.
        return List.of(
                new Perigos.Def("estrela_veneno", "circulo", 2.6, 0, 0, 30, 0.09, 0.2,
                        0, 2, 4.0, "dragonminez:majin_absorb", "dragonminez:champions_explosion_pop", false, 0, 0.0),
                new Perigos.Def("estrela_raio", "circulo", 2.2, 0, 0, 28, 0.1, 0.4,
                        0, 3, 5.5, "dragonminez:ki_sparks", "dragonminez:laserbeam", true, 0, 0.0),
                new Perigos.Def("estrela_tornado", "circulo", 3.6, 0, 0, 30, 0.08, 1.3,
                        0, 1, 0.0, "dragonminez:ki_explosion_charge", "dragonminez:ki_explosion_impact", false, 0, 0.0),
                new Perigos.Def("estrela_tremor", "anel", 8.0, 3.5, 0, 28, 0.1, 0.6,
                        0, 1, 0.0, "dragonminez:champions_ground_impact", "dragonminez:champions_ground_impact", false, 0, 0.0),
                new Perigos.Def("estrela_fogo", "linha", 0, 1.8, 16.0, 28, 0.11, 0.2,
                        0, 1, 0.0, "dragonminez:ki_burning_fire", "dragonminez:ki_burning_fire", false, 80, 0.03),
                new Perigos.Def("estrela_gelo", "circulo", 2.6, 0, 0, 30, 0.09, 0.2,
                        10, 2, 4.5, "dragonminez:ki_sparks", "dragonminez:block3", true, 0, 0.0),
                new Perigos.Def("estrela_sombra", "linha", 0, 2.2, 26.0, 26, 0.13, 0.7,
                        0, 1, 0.0, "dragonminez:ki_explosion_charge", "dragonminez:ki_explosion_impact", false, 0, 0.0));
    }

    /**
     * Hooks no barramento do Forge: início e fim de onda, tique, mortes,
     * dano confirmado, dano exato e parada do servidor.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez")
    public static final class Forge {

        private Forge() {
        }

        @SubscribeEvent
        public static void onda(DesafioEvento.OndaIniciou event) {
            // The property is read on every wave start, so this hook follows the current value of
            // the switch.
            if (!LsEnvio.ligadas()) return;
            try {
                SeteEstrelas.ondaIniciou(DsService.corrida(event.run()));
            } catch (RuntimeException e) {
                log("onda", e);
            }
        }

        @SubscribeEvent
        public static void salaTerminou(DesafioEvento.SalaTerminou event) {
            DsCorrida corrida = DsService.corrida(event.run());
            // Rift runs and unknown runs skip the wave-end hook. The tick hook skips rift runs in
            // the same way.
            if (corrida == null || corrida.rift()) return;
            try {
                SeteEstrelas.ondaTerminou(corrida, event.indice());
            } catch (RuntimeException e) {
                log("fim da onda", e);
            }
        }

        @SubscribeEvent
        public static void tique(TickEvent.ServerTickEvent event) {
            // ServerTickEvent fires in both START and END phases. Filtering to END makes
            // SeteEstrelas.tick run once per server tick.
            if (event.phase != TickEvent.Phase.END) return;
            // Iterating a copy means runs added or removed during a tick do not disturb the loop.
            // The try inside the loop lets one failing run leave the others unaffected.
            for (DsCorrida corrida : List.copyOf(DsService.corridas())) {
                if (corrida.rift()) continue;
                try {
                    SeteEstrelas.tick(corrida);
                } catch (RuntimeException e) {
                    log("tique", e);
                }
            }
        }

        /**
         * LOWEST priority makes this handler run after the other LivingDeathEvent handlers.
         * Players are never passed to SeteEstrelas.morte.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void morte(LivingDeathEvent event) {
            LivingEntity morto = event.getEntity();
            if (morto == null || morto.m_9236_().m_5776_() || morto instanceof ServerPlayer) return;
            try {
                SeteEstrelas.morte(morto);
            } catch (RuntimeException e) {
                log("morte", e);
            }
        }

        @SubscribeEvent
        public static void danoConfirmado(ChampionsDamageCommittedEvent event) {
            LivingEntity alvo = event.getTarget();
            if (alvo == null || alvo.m_9236_().m_5776_()) return;
            try {
                // Only player attackers count. UmDeCadaVez needs a non-rift run, but
                // SeteEstrelas.dano is called for every player attacker, even with no run.
                if (event.getAttacker() instanceof ServerPlayer atacante) {
                    DsCorrida corrida = DsService.corridaDe(atacante);
                    // Um de cada vez: registra o ataque confirmado do jogador.
                    if (corrida != null && !corrida.rift()) UmDeCadaVez.atacou(corrida, atacante);
                    // Sete Estrelas: repassa o dano causado ao alvo.
                    SeteEstrelas.dano(alvo, atacante);
                }
            } catch (RuntimeException e) {
                log("dano confirmado", e);
            }
        }

        /**
         * receiveCanceled lets the gosma check see hits that another handler already canceled.
         * HIGH priority runs it before normal-priority handlers.
         */
        @SubscribeEvent(priority = EventPriority.HIGH, receiveCanceled = true)
        public static void danoExato(ChampionsExactDamageEvent event) {
            LivingEntity alvo = event.target();
            if (alvo == null || alvo.m_9236_().m_5776_() || event.amount() == null) return;
            try {
                LivingEntity atacante = event.attacker();
                // Projétil de ki conta como golpe do dono.
                if (event.source() != null && event.source().m_7640_() instanceof AbstractKiProjectile proj
                        && proj.m_19749_() instanceof LivingEntity owner) {
                    // Substituting the owner lets GolpeDireto.de match the projectile's owner
                    // against this attacker, so the ki shot counts as the owner's hit.
                    atacante = owner;
                }
                // True only for a hit by the attacker itself or by its own projectile. It is false
                // for the two excluded damage types and for abilities whose cause starts with a
                // passive prefix.
                boolean golpeDireto = GolpeDireto.de(atacante, event.source(), event.ability());

                // Acerto na gosma: cancela o dano.
                if (TrocaCorpo.acertoNaGosma(alvo, atacante instanceof ServerPlayer sp ? sp : null, golpeDireto)) {
                    event.setCanceled(true);
                    return;
                }
                // When an earlier handler canceled the event, only the gosma check has run, and
                // the filter and absorption steps are skipped.
                if (event.isCanceled()) return;

                // Um de cada vez: dano filtrado é cancelado.
                if (UmDeCadaVez.filtrar(alvo, atacante)) {
                    event.setCanceled(true);
                    return;
                }
                // Troca de Corpos: o hospedeiro absorve o dano; sobra ≤0 cancela,
                // sobra positiva substitui o valor.
                BigDecimal sobra = TrocaCorpo.absorverHospedeiro(alvo, event.amount());
                // null means the host absorbed nothing and the amount is left alone. Otherwise a
                // remainder of 3 replaces the amount, while 0 or -2 cancels the hit.
                if (sobra != null) {
                    if (sobra.signum() <= 0) {
                        event.setCanceled(true);
                    } else {
                        event.setAmount(sobra);
                    }
                }
            } catch (RuntimeException e) {
                log("dano exato", e);
            }
        }

        @SubscribeEvent
        public static void parando(ServerStoppingEvent event) {
            // This runs without checking the kill switch, so state is cleared whether or not the
            // mechanics were on.
            TrocaCorpo.limparTodos();
            UmDeCadaVez.limparTodos();
        }

        private static void log(String onde, RuntimeException e) {
            // Only the exception's toString is logged, at debug level, with no stack trace. The
            // failure is swallowed so the event carries on.
            LogUtils.getLogger().debug("[Desafios/A4] {}: {}", onde, e.toString());
        }
    }
}
