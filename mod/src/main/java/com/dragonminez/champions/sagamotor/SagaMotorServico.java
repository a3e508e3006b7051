/*
 * Hooks the saga engine into the Forge server lifecycle. At the end of each server tick it runs
 * objectives and then choices. Hits taken by players are passed to the objectives. A logout drops
 * that player from three services. Server start rereads the configuration, and server stop clears
 * the objectives. Command registration builds the operator-only /dmzsagamotor tree, whose
 * subcommands show state, reload config, query deeds and simulate a dom use.
 */
package com.dragonminez.champions.sagamotor;

import com.dragonminez.champions.bossfight.BossFightService;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Integra o motor 15 ao ciclo de vida do servidor: tick, golpes, saida de
 * jogadores, recarga da configuracao e o comando {@code /dmzsagamotor}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class SagaMotorServico {
    private SagaMotorServico() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent evento) {
        // Server tick events fire in both a START and an END phase, so without this check both
        // services would run twice per tick.
        if (evento.phase != TickEvent.Phase.END) {
            return;
        }
        // A runtime failure is logged and swallowed so the tick loop keeps going, but if
        // ObjetivosMotor.tick throws, EscolhaServico.tick is skipped for that tick.
        try {
            ObjetivosMotor.tick(evento.getServer());
            EscolhaServico.tick(evento.getServer());
        } catch (RuntimeException erro) {
            LogUtils.getLogger().warn("[DMZ saga_motor] tick: {}", erro.toString());
        }
    }

    /**
     * Golpe com dano positivo recebido por um jogador; repassa o id da fonte de
     * dano aos objetivos.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void golpe(LivingHurtEvent evento) {
        // The handler subscribes at LOWEST priority, so other handlers have already had the chance
        // to cancel the hit or change its amount; a canceled hit is ignored.
        if (evento.isCanceled()) {
            return;
        }
        // Despite its name, the bound variable is the entity taking the damage, and only
        // server-side players pass.
        if (!(evento.getEntity() instanceof ServerPlayer atacante)) {
            return;
        }
        // A hit with an amount of 0.0 or below is not counted as a blow.
        if (evento.getAmount() <= 0.0F) {
            return;
        }
        // Only the damage source's identifier string reaches the objectives, not the source object
        // itself.
        ObjetivosMotor.golpe(atacante, evento.getSource().m_19385_());
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent evento) {
        // Cleanup for ObjetivosMotor and MissaoNaoIniciadaAviso is keyed by UUID, while
        // EscolhaServico takes the player object.
        if (evento.getEntity() instanceof ServerPlayer jogador) {
            ObjetivosMotor.sair(jogador.m_20148_());
            MissaoNaoIniciadaAviso.sair(jogador.m_20148_());
            EscolhaServico.sair(jogador);
        }
    }

    @SubscribeEvent
    public static void iniciou(ServerStartedEvent evento) {
        // Rereading on every server start means a file edited between sessions takes effect; the
        // status string returned by recarregar is discarded here.
        SagaMotorConfig.recarregar();
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent evento) {
        // Only the objectives are cleared on stop; the config and the choice service keep their
        // state.
        ObjetivosMotor.limpar();
    }

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent evento) {
        registrar(evento.getDispatcher());
    }

    static void registrar(CommandDispatcher<CommandSourceStack> disp) {
        // The permission-level-2 requirement sits on the root literal, so it gates every
        // subcommand below it.
        disp.register(Commands.m_82127_("dmzsagamotor")
                .requires(origem -> origem.m_6761_(2))
                .then(Commands.m_82127_("info").executes(ctx -> {
                    ctx.getSource().m_288197_(() -> Component
                            .m_237113_("[saga_motor] ativo=" + SagaMotorConfig.ativo()
                                    + " interesse=" + SagaMotorConfig.interesse()
                                    + " arena=" + SagaMotorConfig.arena()
                                    + " escolhas=" + SagaMotorConfig.escolhas()
                                    + " canalizar=" + SagaMotorConfig.canalizar()
                                    + " usarDom=" + SagaMotorConfig.usarDom()
                                    + " miraCai=" + SagaMotorConfig.miraCai()
                                    + " rebobinar=" + SagaMotorConfig.rebobinar()
                                    + " hakai=" + SagaMotorConfig.hakai() + " "
                                    + ObjetivosMotor.descricao()), false);
                    // Each boss-fight description is sent as its own chat line after the summary
                    // line.
                    for (String linha : BossFightService.descricoesMotor15()) {
                        ctx.getSource().m_288197_(
                                () -> Component.m_237113_("[saga_motor] " + linha), false);
                    }
                    return 1;
                }))
                .then(Commands.m_82127_("recarregar").executes(ctx -> {
                    // The config is reloaded before the choice definitions, and the reply reports
                    // how many definitions were loaded. Boss fights are not reloaded here and have
                    // their own command.
                    String leitura = SagaMotorConfig.recarregar();
                    EscolhaServico.recarregar();
                    ctx.getSource().m_288197_(() -> Component.m_237113_("[saga_motor] "
                            + leitura + "; escolhas: " + EscolhaServico.defs().size()
                            + " (lutas: /dmzbossfight recarregar)"), true);
                    return 1;
                }))
                .then(Commands.m_82127_("feito")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(ctx -> {
                                            // The command's numeric result mirrors the printed
                                            // digit, 1 when the deed is recorded and 0 otherwise.
                                            boolean feito = SagaMotorApi.temFeito(
                                                    EntityArgument.m_91474_(ctx, "jogador"),
                                                    StringArgumentType.getString(ctx, "id"));
                                            ctx.getSource().m_288197_(
                                                    () -> Component.m_237113_(feito ? "1" : "0"), false);
                                            return feito ? 1 : 0;
                                        }))))
                // Simula o `saga_dom`: registra o dom e conta um uso para o jogador.
                .then(Commands.m_82127_("dom")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .executes(ctx -> {
                                    // The dom is marked as registered before the use is counted,
                                    // so domExiste reports true afterwards. This form passes an
                                    // empty domain id.
                                    SagaMotorApi.registrarDom();
                                    SagaMotorApi.domUsado(EntityArgument.m_91474_(ctx, "jogador"), "");
                                    return 1;
                                })
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(ctx -> {
                                            SagaMotorApi.registrarDom();
                                            SagaMotorApi.domUsado(
                                                    EntityArgument.m_91474_(ctx, "jogador"),
                                                    StringArgumentType.getString(ctx, "id"));
                                            return 1;
                                        })))));
    }
}
