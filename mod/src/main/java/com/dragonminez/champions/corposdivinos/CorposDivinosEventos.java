/*
 * Links the divine bodies to the game through Forge events on the default bus and registers the
 * /dmzcorpos command. Exact damage between a ServerPlayer and a CorpoDivinoEntity, in either
 * direction, is passed to the body, and the body's boolean answer decides whether the event is
 * cancelled. Parries are reported to the body in the same way. The command's subcommands reload
 * the config, list nearby bodies, log a full example config, and put Bills bodies to sleep or wake
 * them.
 */
package com.dragonminez.champions.corposdivinos;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.common.events.DMZEvent;
import com.google.gson.GsonBuilder;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Eventos dos corpos de combate e o comando /dmzcorpos.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CorposDivinosEventos {

    private CorposDivinosEventos() {}

    /**
     * Dano exato entre jogador e corpo divino: o corpo decide se o golpe e cancelado.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void exato(ChampionsExactDamageEvent evento) {
        try {
            // When the system is off, the event is left untouched and the damage goes ahead as if
            // no body were involved.
            if (!CorposDivinosConfig.ativo()) return;
            // Player hitting a body: the body gets the player, the source, the ability and the
            // amount, and a true answer cancels the hit.
            if (evento.getTarget() instanceof CorpoDivinoEntity corpo
                    && evento.getAttacker() instanceof ServerPlayer jogador) {
                if (corpo.golpeRecebido(jogador, evento.getSource(), evento.getAbility(),
                        evento.getAmount().doubleValue())) {
                    evento.setCanceled(true);
                }
            } else if (evento.getAttacker() instanceof CorpoDivinoEntity corpo
                    && evento.getTarget() instanceof ServerPlayer jogador) {
                // Body hitting a player: acertou decides, with the amount as a double; any other
                // pair of attacker and target is ignored.
                if (corpo.acertou(jogador, evento.getAmount().doubleValue())) {
                    evento.setCanceled(true);
                }
            }
        } catch (RuntimeException erro) {
            // An exception from a body is only logged at debug level; it is thrown before
            // setCanceled, so this handler leaves the hit uncancelled.
            LogUtils.getLogger().debug("[DMZ corpos divinos] golpe: {}", erro.toString());
        }
    }

    /** Avisa o corpo divino quando o jogador apara um golpe dele. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void bloqueio(DMZEvent.PlayerBlockEvent evento) {
        // Only parries count: a plain block, or an attacker that is not a body, is ignored before
        // the config is even consulted.
        if (evento.isParry() && evento.getAttacker() instanceof CorpoDivinoEntity corpo
                && CorposDivinosConfig.ativo()) {
            corpo.parry(evento.getVictim());
        }
    }

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent evento) {
        registrar(evento.getDispatcher());
    }

    static void registrar(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Every subcommand sits under the requires check with m_6761_(2) on the source.
        dispatcher.register(Commands.m_82127_("dmzcorpos")
                .requires(fonte -> fonte.m_6761_(2))
                .then(Commands.m_82127_("recarregar").executes(ctx -> {
                    // Rereads the file at once; the reply warns that bodies already spawned keep
                    // the rhythm rules they got when they spawned.
                    CorposDivinosConfig.recarregar();
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "[corpos divinos] config relida (ativo=" + CorposDivinosConfig.ativo()
                                    + ", corposProprios=" + CorposDivinosConfig.corposProprios()
                                    + "). Corpos ja nascidos ficam com o ritmo de quando nasceram."), true);
                    return 1;
                }))
                .then(Commands.m_82127_("info").executes(ctx -> {
                    int contados = 0;
                    // With no entity behind the source, sou is null and every body the loop visits
                    // is listed, whatever its distance; otherwise only bodies within 96 by
                    // m_20270_ are listed.
                    Entity sou = ctx.getSource().m_81373_();
                    for (Entity entidade
                            : ctx.getSource().m_81372_().m_8583_()) {
                        if (entidade instanceof CorpoDivinoEntity corpo
                                && (sou == null || sou.m_20270_(entidade) <= 96F)) {
                            contados++;
                            ctx.getSource().m_288197_(
                                    () -> Component.m_237113_(corpo.resumo()), false);
                        }
                    }
                    // Copied into a final local because the lambda below cannot capture the
                    // counter changed above; the count is also the command result, so 3 bodies
                    // nearby returns 3.
                    final int total = contados;
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "[corpos divinos] " + total + " corpo(s) por perto; ativo="
                                    + CorposDivinosConfig.ativo()), false);
                    return total;
                }))
                // exemplo: manda o arquivo de config completo para o log do servidor.
                .then(Commands.m_82127_("exemplo").executes(ctx -> {
                    // Prints the defaults from exemplo, not the values currently loaded.
                    String texto = new GsonBuilder().setPrettyPrinting()
                            .create().toJson(CorposDivinosConfig.exemplo());
                    LogUtils.getLogger().info("[DMZ corpos divinos] exemplo de corpos_divinos.json:\n{}", texto);
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "[corpos divinos] o exemplo completo foi para o log do servidor"), false);
                    return 1;
                }))
                // dormir <valor>: "sim" ou "true" poe os Bills a ate 32 blocos para dormir; outro valor solta.
                .then(Commands.m_82127_("dormir")
                        .then(Commands.m_82129_("on",
                                StringArgumentType.word())
                                .executes(ctx -> {
                                    String escolha = StringArgumentType.getString(ctx, "on");
                                    // The match is exact and case-sensitive: "sim" or "true" calls
                                    // dormir(true), while "SIM", "nao" or any other word calls
                                    // dormir(false).
                                    boolean dormir = "sim".equals(escolha)
                                            || "true".equals(escolha);
                                    // As in info, a source without an entity reaches every
                                    // BillsCorpoEntity the loop visits, with no distance limit.
                                    Entity sou = ctx.getSource().m_81373_();
                                    int parados = 0;
                                    for (Entity entidade
                                            : ctx.getSource().m_81372_().m_8583_()) {
                                        if (entidade instanceof BillsCorpoEntity bills
                                                && (sou == null
                                                || sou.m_20270_(entidade) <= 32F)) {
                                            bills.dormir(dormir);
                                            parados++;
                                        }
                                    }
                                    // Returns how many Bills were changed, so 0 means none were in
                                    // range.
                                    return parados;
                                }))));
    }
}
