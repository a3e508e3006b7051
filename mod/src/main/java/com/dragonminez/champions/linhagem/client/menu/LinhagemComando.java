package com.dragonminez.champions.linhagem.client.menu;

import com.dragonminez.champions.linhagem.client.LinhagemClienteConfig;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Comandos do lado cliente.
 *
 * <ul>
 *   <li>{@code /linhagem} — abre a aba da linhagem.</li>
 *   <li>{@code /linhagem compendio} — abre direto no Compêndio.</li>
 *   <li>{@code /linhagem hud} — lista os itens da HUD; {@code /linhagem hud <item> on|off}
 *       liga ou desliga um item.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LinhagemComando {

    public static final String RAIZ = "linhagem";
    public static final String COMPENDIO = "compendio";
    public static final String HUD = "hud";

    private LinhagemComando() {
    }

    @SubscribeEvent
    public static void registrar(RegisterClientCommandsEvent event) {
        // The generic builders give both commands the same tree shape. Only the client-side
        // actions are supplied here.
        event.getDispatcher().register(LinhagemComando.<CommandSourceStack>arvore(
                contexto -> abrir(LinhagemGuias.LINHAGEM),
                contexto -> abrir(LinhagemGuias.COMPENDIO)
        ).then(LinhagemComando.<CommandSourceStack>hud(
                LinhagemComando::hud,
                (item, ligado) -> hud(item, ligado)
        )));
    }

    /**
     * {@code hud} lista os itens; {@code hud <item> on|off} liga ou desliga cada
     * um. Genérico no tipo da fonte do comando.
     */
    static <S> LiteralArgumentBuilder<S> hud(Command<S> listar, BiFunction<String, Boolean, Integer> mudar) {
        // "hud" with no further argument runs the listing.
        LiteralArgumentBuilder<S> hudBuilder = LiteralArgumentBuilder.<S>literal(HUD)
                .executes(listar);
        // Items become fixed literals when the commands are registered. Only names in ITENS are
        // accepted, each followed by on or off.
        for (String item : LinhagemClienteConfig.ITENS) {
            hudBuilder.then(LiteralArgumentBuilder.<S>literal(item)
                    .then(LiteralArgumentBuilder.<S>literal("on").executes(contexto -> mudar.apply(item, true)))
                    .then(LiteralArgumentBuilder.<S>literal("off").executes(contexto -> mudar.apply(item, false))));
        }
        return hudBuilder;
    }

    private static int hud(CommandContext<CommandSourceStack> contexto) {
        StringBuilder lista = new StringBuilder();
        for (String item : LinhagemClienteConfig.ITENS) {
            // Entries are separated by two spaces, with none before the first: "a on  b off".
            lista.append(lista.length() == 0 ? "" : "  ").append(item)
                    .append(LinhagemClienteConfig.ligado(item) ? " on" : " off");
        }
        avisar(Component.m_237110_("racial_tree.hud.config.lista", lista.toString()));
        return Command.SINGLE_SUCCESS;
    }

    private static int hud(String item, boolean ligado) {
        // The setting is changed before the confirmation, so the message reflects the new state.
        LinhagemClienteConfig.ligar(item, ligado);
        avisar(Component.m_237110_(ligado ? "racial_tree.hud.config.on" : "racial_tree.hud.config.off",
                Component.m_237115_("racial_tree.hud.config." + item)));
        return Command.SINGLE_SUCCESS;
    }

    private static void avisar(net.minecraft.network.chat.Component mensagem) {
        Minecraft mc = Minecraft.m_91087_();
        // With no local player the message is dropped.
        if (mc.f_91074_ != null) mc.f_91074_.m_5661_(mensagem, false);
    }

    /** Raiz {@code linhagem} com o subcomando {@code compendio}. */
    static <S> LiteralArgumentBuilder<S> arvore(Command<S> linhagem, Command<S> compendio) {
        return LiteralArgumentBuilder.<S>literal(RAIZ)
                .executes(linhagem)
                .then(LiteralArgumentBuilder.<S>literal(COMPENDIO).executes(compendio));
    }

    private static int abrir(int guia) {
        Minecraft mc = Minecraft.m_91087_();
        // Abre a tela pela fila de tarefas do cliente, fora da execução do comando.
        mc.m_6937_(() -> LinhagemTeclas.abrirTela(mc, guia));
        // Success is reported at once, even though the screen opens later on the queued task.
        return Command.SINGLE_SUCCESS;
    }
}
