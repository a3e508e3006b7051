/*
 * Registers the admin command tree `/admmusica` when commands are registered, behind a predicate
 * on the command source. Every subcommand reads the live table through `MusicaCombate.arquivo()`
 * to report its state, list each player's key or reload it. The `tocar`, `fecho`, `parar` and
 * `abafar` branches act on the selected target players. `tocar` and `fecho` share `aos`, which
 * applies the action to each target and then describes the key's table entry. Each branch ends in
 * `ok`, which sends one prefixed line back to the source and returns 1 as the command result.
 */
package com.dragonminez.champions.musica;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.Collection;
import java.util.function.BiConsumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** {@code /admmusica}: comandos de admin para testar as faixas e as chaves em jogo. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class MusicaComandos {

    private MusicaComandos() {
    }

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent event) {
        // Hands the event's dispatcher to the private overload that builds the whole tree in one
        // `register` call.
        registrar(event.getDispatcher());
    }

    private static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("admmusica")
                .requires(s -> s.m_6761_(2))

                .then(Commands.m_82127_("status").executes(ctx -> {
                    // `agora()` rereads the file only once its check interval has passed, so a
                    // hand edit made a few seconds ago may not show here yet. `recarregar` forces
                    // the reread.
                    MusicaTabela t = MusicaCombate.arquivo().agora();
                    return ok(ctx.getSource(), t.entradas().size() + " chaves, "
                            + t.faixasDeclaradas() + " faixas; " + MusicaCombate.tocando()
                            + " jogadores com música; " + MusicaUniversal.estado());
                }))

                .then(Commands.m_82127_("quem").executes(ctx -> {
                    StringBuilder sb = new StringBuilder();
                    for (ServerPlayer sp : ctx.getSource().m_81377_().m_6846_().m_11314_()) {
                        // Players whose key is null are skipped, so only players with a current
                        // key show up in the list.
                        String chave = MusicaCombate.chaveDe(sp);
                        if (chave == null) {
                            continue;
                        }
                        MusicaTabela.Entrada e = MusicaCombate.arquivo().agora().entrada(chave);
                        // The separator goes in only after the first item, giving text like "A =
                        // k1 (x.ogg) | B = k2 (silêncio)". "silêncio" marks a key with no entry in
                        // the table.
                        sb.append(sb.length() == 0 ? "" : " | ")
                                .append(sp.m_36316_().getName()).append(" = ").append(chave)
                                .append(" (").append(e == null ? "silêncio" : e.arquivo()).append(")");
                    }
                    return ok(ctx.getSource(), sb.length() == 0 ? "ninguém com música" : sb.toString());
                }))

                .then(Commands.m_82127_("recarregar").executes(ctx -> {
                    // `recarregar` clears the last read date before it checks the file. The file
                    // is therefore read again even when its modification date has not changed.
                    MusicaTabela t = MusicaCombate.arquivo().recarregar();
                    return ok(ctx.getSource(), "tabela relida: " + t.entradas().size() + " chaves");
                }))

                .then(Commands.m_82127_("tocar")
                        .then(Commands.m_82129_("alvos", EntityArgument.m_91470_())
                                .then(chave().executes(ctx -> aos(ctx.getSource(),
                                        EntityArgument.m_91477_(ctx, "alvos"),
                                        MusicaCombate::tocar, StringArgumentType.getString(ctx, "chave"))))))

                .then(Commands.m_82127_("fecho")
                        .then(Commands.m_82129_("alvos", EntityArgument.m_91470_())
                                .then(chave().executes(ctx -> aos(ctx.getSource(),
                                        EntityArgument.m_91477_(ctx, "alvos"),
                                        MusicaCombate::fecho, StringArgumentType.getString(ctx, "chave"))))))

                .then(Commands.m_82127_("parar")
                        .then(Commands.m_82129_("alvos", EntityArgument.m_91470_()).executes(ctx -> {
                            var alvos = EntityArgument.m_91477_(ctx, "alvos");
                            for (ServerPlayer sp : alvos) {
                                // This branch calls `pararAgora`, while `tocar` and `fecho` pass
                                // their method references through `aos`.
                                MusicaCombate.pararAgora(sp);
                            }
                            return ok(ctx.getSource(), "parar: " + alvos.size() + " jogadores");
                        })))

                .then(Commands.m_82127_("abafar")
                        .then(Commands.m_82129_("alvos", EntityArgument.m_91470_())
                                .then(Commands.m_82129_("nivel", FloatArgumentType.floatArg(0f, 1f))
                                        .then(Commands.m_82129_("segundos", FloatArgumentType.floatArg(0f, 3600f))
                                                .executes(ctx -> {
                                                    var alvos = EntityArgument.m_91477_(ctx, "alvos");
                                                    float nivel = FloatArgumentType.getFloat(ctx, "nivel");
                                                    float seg = FloatArgumentType.getFloat(ctx, "segundos");
                                                    for (ServerPlayer sp : alvos) {
                                                        MusicaCombate.abafar(sp, nivel, seg);
                                                    }
                                                    return ok(ctx.getSource(), "abafar " + nivel
                                                            + " por " + seg + " s: " + alvos.size() + " jogadores");
                                                }))))));
    }

    /** Argumento de chave, com sugestões tiradas da tabela ao vivo. */
    private static RequiredArgumentBuilder<CommandSourceStack, String> chave() {
        // Suggestions call `agora()` each time the client asks for them, so they follow the table
        // as it is reloaded. A `word()` argument still accepts a dotted key such as
        // `boss.mundial.fuga`.
        return Commands.m_82129_("chave", StringArgumentType.word())
                .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(
                        MusicaCombate.arquivo().agora().entradas().keySet(), b));
    }

    private static int aos(CommandSourceStack fonte, Collection<ServerPlayer> alvos,
                           BiConsumer<ServerPlayer, String> acao, String chave) {
        for (ServerPlayer sp : alvos) {
            acao.accept(sp, chave);
        }
        // The entry is looked up after every target has been handled, using the table as it is at
        // that moment. A missing entry is reported as silence rather than as an error.
        MusicaTabela.Entrada e = MusicaCombate.arquivo().agora().entrada(chave);
        return ok(fonte, chave + (e == null ? " = silêncio"
                : " = " + e.arquivo() + (e.laco() ? " com laço" : " sem laço"))
                + ": " + alvos.size() + " jogadores");
    }

    private static int ok(CommandSourceStack fonte, String texto) {
        fonte.m_288197_(() -> Component.m_237113_("§b[Musica] §f" + texto), false);
        return 1;
    }
}
