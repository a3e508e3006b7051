/*
 * Server-side event handlers for rift runs. At the end of each server tick, every rift run is
 * advanced through a per-run Estado kept under its run id: the debris config is read once, the
 * debris room is swapped when the run's current room object changes, and the state is dropped
 * (closing its room) once the run no longer shows up as a rift run. Damage handlers never let
 * debris entities take damage and turn the hit into a kick instead. They also let the sphere
 * carrier's direct hits try to pass the sphere, shrink damage to bosses, and forward confirmed
 * boss hits and posture breaks to RiftChefes. Stopping the server closes every room and clears all
 * state.
 */
package com.dragonminez.champions.desafios.tematicas.rift;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.api.event.ChampionsPostureBreakEvent;
import com.dragonminez.champions.desafios.conteudo.base.Tema;
import com.dragonminez.champions.desafios.conteudo.base.Vida;
import com.dragonminez.champions.desafios.conteudo.chefe.AnfitriaoSala;
import com.dragonminez.champions.desafios.conteudo.chefe.RiftChefes;
import com.dragonminez.champions.desafios.conteudo.chefe.RiftEsferaGuardiao;
import com.dragonminez.champions.desafios.conteudo.entidade.ChefeDesafioEntity;
import com.dragonminez.champions.desafios.servidor.DsCorrida;
import com.dragonminez.champions.desafios.servidor.DsService;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;
import com.dragonminez.champions.desafios.tematicas.GolpeDireto;
import com.dragonminez.common.events.DMZEvent;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class RiftServidor {
    private RiftServidor() {
    }

    /**
     * DECIMAL64 gives BigDecimal 16 significant digits, so the divide in danoConfirmado rounds a
     * quotient like 1/3 instead of throwing for a non-terminating result.
     */
    private static final MathContext MC = MathContext.DECIMAL64;

    /**
     * Keyed by run id; entries are created in passo, removed in tique when their run is gone, and
     * cleared in parando.
     */
    private static final Map<String, Estado> CORRIDAS = new HashMap<>();

    private static final class Estado {
        /**
         * lido marks the one config read per run; avisou marks the one debris announcement per
         * run.
         */
        boolean lido;
        boolean avisou;
        /**
         * Set on the first step that has a room, before any room comparison, so it is filled
         * whenever sala() is called on it.
         */
        RiftConfig.Destrocos destrocos;
        /**
         * Destroços da sala atual, se ela os tiver.
         */
        @Nullable
        RiftDestrocosSala sala;
        /**
         * O ctx da sala em que o sistema está ativo.
         */
        @Nullable
        SalaCtx ctxSala;

        /**
         * Encerra os destroços da sala atual e esquece a sala.
         */
        void fimSala() {
            // Can be called repeatedly; clearing ctxSala makes the next step treat whatever room
            // it sees as new.
            if (sala != null) {
                sala.encerrar();
            }
            sala = null;
            ctxSala = null;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void tique(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Bosses are sampled before any run steps, and depoisDoTique runs after all of them.
        RiftChefes.amostrar();
        Set<String> vivas = new HashSet<>();
        // Loops over a copy, so changes to the service's run collection during a step don't
        // disturb this iteration.
        for (DsCorrida corrida : List.copyOf(DsService.corridas())) {
            if (!corrida.rift()) {
                continue;
            }
            // The id is recorded before stepping, so a run whose step throws keeps its state
            // instead of being dropped below.
            vivas.add(corrida.run());
            try {
                passo(corrida);
            } catch (RuntimeException e) {
                LogUtils.getLogger().warn("[Desafios/A4] tique da corrida {}: {}", corrida.run(), e.toString());
            }
        }
        // A state whose run is no longer present as a rift run has its debris room closed, then
        // leaves the map.
        CORRIDAS.entrySet().removeIf(entrada -> {
            if (vivas.contains(entrada.getKey())) {
                return false;
            }
            entrada.getValue().fimSala();
            return true;
        });
        try {
            RiftChefes.depoisDoTique();
        } catch (RuntimeException e) {
            LogUtils.getLogger().warn("[Desafios/A4] fim do tique: {}", e.toString());
        }
    }

    private static void passo(DsCorrida corrida) {
        // With no room, the room is closed but the state stays, so lido and avisou survive until
        // the next room.
        Estado estado = CORRIDAS.computeIfAbsent(corrida.run(), k -> new Estado());
        SalaCtx ctx = corrida.salaAtual();
        if (ctx == null) {
            estado.fimSala();
            return;
        }
        // The config comes from the theme of the first room seen; later rooms of the same run
        // reuse it.
        if (!estado.lido) {
            // se lê uma vez por corrida.
            estado.destrocos = RiftConfig.destrocos(Tema.bruto(ctx));
            estado.lido = true;
        }
        // An identity check: a different SalaCtx object counts as a room change, even if it
        // describes the same stage.
        if (estado.ctxSala != ctx) {
            // troca de sala: encerra a anterior.
            estado.fimSala();
            estado.ctxSala = ctx;
            // Only stages that destrocos.sala accepts get debris; the others leave sala null, and
            // its tick is skipped.
            if (estado.destrocos.sala(ctx.etapa())) {
                estado.sala = new RiftDestrocosSala(ctx, estado.destrocos);
                if (!estado.avisou) {
                    estado.avisou = true;
                    // avisa só uma vez por corrida.
                    ctx.anunciar("dsc.anuncio.destrocos", 1, "");
                }
            }
        }
        if (estado.sala != null) {
            estado.sala.tick();
        }
        // Called every step whether or not the room has debris, passing whether its room type has
        // a boss.
        RiftChefes.olhar(corrida, ctx, ctx.tipoSala().temChefe());
    }

    @Nullable
    private static ServerPlayer jogador(@Nullable Entity atacante, @Nullable Entity origem) {
        if (atacante instanceof ServerPlayer jogador) {
            return jogador;
        }
        if (origem instanceof Projectile projetil
                && projetil.m_19749_() instanceof ServerPlayer tirador) {
            return tirador;
        }
        return null;
    }

    /**
     * HIGHEST priority, so a cancellation here comes before lower-priority handlers such as
     * danoChama.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void danoExatoAntes(ChampionsExactDamageEvent event) {
        LivingEntity alvo = event.target();
        if (alvo == null || alvo.m_9236_().m_5776_()) {
            return;
        }
        try {
            Entity origem = event.source() == null ? null : event.source().m_7640_();
            ServerPlayer quem = jogador(event.attacker(), origem);
            if (alvo instanceof DestrocoEntity destroco) {
                // nunca deixa qualquer resolução aplicar dano no próprio destroço.
                event.setCanceled(true);
                if (quem != null && destroco.dono() instanceof RiftDestrocosSala sala) {
                    // Counts as ranged when the source's direct entity exists and is not the
                    // player, meaning a projectile.
                    boolean distancia = origem != null && origem != quem;
                    // projétil: direção do voo; golpe direto: direção do olhar.
                    Vec3 direcao = distancia ? origem.m_20184_() : quem.m_20154_();
                    // A squared velocity below 1e-6 (speed under 0.001) gives no usable direction,
                    // so the vector from the player to the debris is used instead.
                    if (distancia && direcao.m_82556_() < 1.0E-6) {
                        direcao = destroco.m_20182_().m_82546_(quem.m_20182_());
                    }
                    // The kick counts as strong if the player is strong or if the source is a
                    // technique hit.
                    sala.chute(destroco, quem, RiftDestrocosSala.forte(quem)
                                    || RiftDestrocosSala.golpeDeTecnica(event.source()),
                            distancia, direcao);
                }
                return;
            }
            // portador da esfera: golpe direto tenta passá-la; fora disso, o dano é
            // cancelado enquanto ela carrega.
            if (quem != null && quem != alvo) {
                RiftEsferaGuardiao guardiao = RiftEsferaGuardiao.doPortador(quem.m_20148_());
                if (guardiao != null) {
                    if (GolpeDireto.de(quem, event.source(), event.ability())) {
                        if (guardiao.passar(quem)) {
                            event.setCanceled(true);
                        }
                    } else if (guardiao.carregando(quem)) {
                        event.setCanceled(true);
                    }
                }
            }
        } catch (RuntimeException e) {
            // Failures are logged only at debug level, and the event keeps whatever cancel state
            // it had reached.
            LogUtils.getLogger().debug("[Desafios/A4] dano exato: {}", e.toString());
        }
    }

    /// Mesmo tratamento do anterior, para o dano que vem pelo evento do DMZ.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void danoDmz(DMZEvent.DamageModifyEvent event) {
        if (!(event.getAttacker() instanceof ServerPlayer quem)) {
            return;
        }
        if (event.getVictim() == null || event.getVictim().m_9236_().m_5776_()) {
            return;
        }
        try {
            // On this path a STRIKE counts as strong and KI counts as ranged, while the direction
            // is always where the player looks.
            if (event.getVictim() instanceof DestrocoEntity destroco) {
                event.setCanceled(true);
                if (destroco.dono() instanceof RiftDestrocosSala sala) {
                    sala.chute(destroco, quem, RiftDestrocosSala.forte(quem)
                                    || event.getSourceType() == DMZEvent.DamageSourceType.STRIKE,
                            event.getSourceType() == DMZEvent.DamageSourceType.KI, quem.m_20154_());
                }
                return;
            }
            // Unlike the exact-damage handler, every DMZ damage from the carrier tries to pass,
            // and it is cancelled only on success.
            RiftEsferaGuardiao guardiao = RiftEsferaGuardiao.doPortador(quem.m_20148_());
            if (guardiao != null && guardiao.passar(quem)) {
                event.setCanceled(true);
            }
        } catch (RuntimeException e) {
            LogUtils.getLogger().debug("[Desafios/A4] dano DMZ: {}", e.toString());
        }
    }

    /// Reduz o dano recebido pelo chefe conforme RiftChefes.reducaoDano.
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void danoChama(ChampionsExactDamageEvent event) {
        LivingEntity alvo = event.target();
        // NORMAL priority runs after the HIGHEST handlers above. Example: if reducaoDano gives
        // 0.25, an amount of 100 becomes 100 × 0.75 = 75.
        if (!(alvo instanceof ChefeDesafioEntity) || alvo.m_9236_().m_5776_() || event.amount() == null) {
            return;
        }
        double mitigado = RiftChefes.reducaoDano(alvo);
        if (mitigado > 0.0) {
            event.setAmount(event.amount().multiply(BigDecimal.valueOf(1.0 - mitigado), MC));
        }
    }

    /// Acerto no chefe vai para RiftChefes; golpe forte recebido pelo portador
    /// da esfera aciona golpeForte.
    @SubscribeEvent
    public static void danoConfirmado(ChampionsDamageCommittedEvent event) {
        LivingEntity alvo = event.getTarget();
        if (alvo == null || alvo.m_9236_().m_5776_()) {
            return;
        }
        // Zero or negative committed damage triggers nothing.
        if (event.getAmount() == null || event.getAmount().signum() <= 0) {
            return;
        }
        try {
            Entity origem = event.getSource() == null ? null : event.getSource().m_7640_();
            // A boss hit is forwarded only when a player is found; either way the carrier check is
            // skipped.
            if (alvo instanceof ChefeDesafioEntity) {
                ServerPlayer quem = jogador(event.getAttacker(), origem);
                if (quem != null) {
                    RiftChefes.acertou(alvo, quem, origem);
                }
                return;
            }
            if (!(alvo instanceof ServerPlayer portador)) {
                return;
            }
            RiftEsferaGuardiao guardiao = RiftEsferaGuardiao.doPortador(portador.m_20148_());
            // Hits the carrier deals to itself don't count.
            if (guardiao == null || event.getAttacker() == portador) {
                return;
            }
            BigDecimal maximo = Vida.maxima(portador);
            // A non-positive max health gives a fraction of 0 rather than dividing by zero.
            // Example: 30 damage on 100 max health gives 0.3, which reaches a threshold of 0.25.
            double fracao = maximo.signum() <= 0 ? 0.0
                    : event.getAmount().divide(maximo, MC).doubleValue();
            // While AnfitriaoSala is locked, any committed hit on the carrier counts as a heavy
            // blow.
            if (AnfitriaoSala.travado() || fracao >= guardiao.golpeForteFracao()) {
                guardiao.golpeForte(portador);
            }
        } catch (RuntimeException e) {
            LogUtils.getLogger().debug("[Desafios/A4] dano confirmado: {}", e.toString());
        }
    }

    @SubscribeEvent
    public static void posturaQuebrou(ChampionsPostureBreakEvent event) {
        if (!(event.target() instanceof ChefeDesafioEntity chefe) || chefe.m_9236_().m_5776_()) {
            return;
        }
        RiftChefes.posturaQuebrou(chefe);
    }

    /// Lançar ki com a esfera tenta passá-la.
    @SubscribeEvent
    public static void cargaDeKi(DMZEvent.KiAttackCastEvent event) {
        // The result of passar is ignored, and the ki cast is never cancelled.
        if (!(event.getPlayer() instanceof ServerPlayer quem)) {
            return;
        }
        RiftEsferaGuardiao guardiao = RiftEsferaGuardiao.doPortador(quem.m_20148_());
        if (guardiao != null) {
            guardiao.passar(quem);
        }
    }

    @SubscribeEvent
    public static void parando(ServerStoppingEvent event) {
        // Each room is closed before the map is cleared, so no debris room is left open.
        for (Estado estado : CORRIDAS.values()) {
            estado.fimSala();
        }
        CORRIDAS.clear();
        RiftChefes.limpar();
    }
}
