/*
 * Adds a "dragao" branch under "amanhecerv4" that shows and changes the dragon settings. The bare
 * node prints AmV4Dragao.status(). The "modo" literals, the boolean keys and "teto" each write one
 * field of the shared AmV4DragaoConfig and reply with the updated status. None of the handlers
 * calls normalizar, but the fixed mode constants and the teto argument range keep stored values
 * inside the bounds normalizar enforces.
 */
package com.dragonminez.champions.colheita.amanhecer.v4;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AmV4DragaoComandos {

    private AmV4DragaoComandos() {
    }

    /**
     * "textura" has no case in definir and is handled by its default branch. A new key added here
     * would also fall through and set textura.
     */
    static final String[] CHAVES = {"ativo", "reduzido", "fitas", "fx",
            "contorno", "textura", "polimento"};

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent evento) {
        CommandDispatcher<CommandSourceStack> despachante = evento.getDispatcher();

        LiteralArgumentBuilder<CommandSourceStack> dragao = Commands.m_82127_("dragao")
                .executes(AmV4DragaoComandos::mostrar);

        // Only the two fixed literals exist, so the stored mode can only be one of the two
        // constants.
        dragao.then(Commands.m_82127_("modo")
                .then(Commands.m_82127_("polido")
                        .executes(ctx -> modo(ctx, AmV4DragaoConfig.POLIDO)))
                .then(Commands.m_82127_("almas")
                        .executes(ctx -> modo(ctx, AmV4DragaoConfig.ALMAS))));

        for (String chave : CHAVES) {
            dragao.then(Commands.m_82127_(chave)
                    .then(Commands.m_82129_("valor", BoolArgumentType.bool())
                            .executes(ctx -> definir(ctx, chave))));
        }

        // The argument range 0 to 20000 is the same as the clamp in normalizar, and 0 shows as
        // "sem" in the status.
        dragao.then(Commands.m_82127_("teto")
                .then(Commands.m_82129_("n",
                                IntegerArgumentType.integer(0, 20000))
                        .executes(AmV4DragaoComandos::teto)));

        // Uses the same root name and requires predicate as the corrida commands, and Brigadier
        // merges the two branches under one root.
        despachante.register(Commands.m_82127_("amanhecerv4")
                .requires(fonte -> fonte.m_6761_(2))
                .then(dragao));
    }

    /**
     * Same format as the corrida status, with the note added when the v4 server is off.
     */
    static int mostrar(CommandContext<CommandSourceStack> ctx) {
        String texto = AmV4Dragao.status()
                + (AmV4Servidor.ligado() ? "" : " (a v4 está desligada)");
        ctx.getSource().m_288197_(() -> Component.m_237113_(texto), false);
        return 1;
    }

    /**
     * The name goes through AmV4DragaoConfig.modo so it is stored in its canonical form.
     */
    static int modo(CommandContext<CommandSourceStack> ctx, String nome) {
        AmV4Dragao.cfg().modo = AmV4DragaoConfig.modo(nome);
        String texto = AmV4Dragao.status();
        ctx.getSource().m_288197_(() -> Component.m_237113_(texto), true);
        return 1;
    }

    static int teto(CommandContext<CommandSourceStack> ctx) {
        AmV4Dragao.cfg().teto = IntegerArgumentType.getInteger(ctx, "n");
        String texto = AmV4Dragao.status();
        ctx.getSource().m_288197_(() -> Component.m_237113_(texto), true);
        return 1;
    }

    /**
     * Changes one boolean field named by the key, then replies with the status line without the
     * "desligada" note.
     */
    static int definir(CommandContext<CommandSourceStack> ctx, String chave) {
        boolean novo = BoolArgumentType.getBool(ctx, "valor");
        AmV4DragaoConfig config = AmV4Dragao.cfg();
        switch (chave) {
            case "ativo" -> config.ativo = novo;
            case "reduzido" -> config.reduzido = novo;
            case "fitas" -> config.fitas = novo;
            case "fx" -> config.fx = novo;
            case "contorno" -> config.contorno = novo;
            case "polimento" -> config.polimento = novo;
            // "textura"
            default -> config.textura = novo;
        }
        String texto = AmV4Dragao.status();
        ctx.getSource().m_288197_(() -> Component.m_237113_(texto), true);
        return 1;
    }
}
