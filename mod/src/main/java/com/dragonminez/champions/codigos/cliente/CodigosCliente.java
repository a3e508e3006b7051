/*
 * Client side of the codes feature. Server messages arrive in recebeu, which updates the pending
 * count and active flag held in static fields, then hands results or history to an open
 * CodigosTela or opens a new one. A successful redemption that no screen takes is kept in guardado
 * until abrir builds the next screen. Four command roots registered at startup all lead to abrir.
 * A highest-priority HUD listener cancels HUD rendering while the screen asks for it.
 */
package com.dragonminez.champions.codigos.cliente;

import com.dragonminez.champions.codigos.comum.CodigoTexto;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CodigosCliente {
    /**
     * Each root gets the same tree from arvore, so all four commands behave alike.
     */
    static final String[] RAIZES = {"codigo", "code", "codigos", "canjear"};

    /**
     * Holds a successful result that no screen owned. The task scheduled by abrir reads it and
     * sets it back to null, so it is shown at most once.
     */
    private static CodigosVisao.Resultado guardado;
    /**
     * Last value reported by the server. abrir copies this and ativo into every new screen; ativo
     * stays true until a message sets it.
     */
    private static int pendentes;
    private static boolean ativo = true;

    private CodigosCliente() {
    }

    /** Ponto de entrada da rede: 0 abrir, 1 e 3 resultado, 2 histórico. */
    public static void recebeu(int tipo, String dados) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only an already open codes screen receives the message; for any other screen, tela stays
        // null.
        CodigosTela tela = minecraft.f_91080_ instanceof CodigosTela t ? t : null;
        switch (tipo) {
            case 0 -> {
                CodigosVisao.Abrir abrir = CodigosVisao.abrir(dados);
                pendentes = abrir.pendentes;
                ativo = abrir.ativo;
                // An open screen is left alone, but pendentes and ativo above are still refreshed.
                if (tela == null) {
                    abrir(abrir.codigo);
                }
            }
            case 1, 3 -> {
                CodigosVisao.Resultado resultado = CodigosVisao.resultado(dados);
                pendentes = resultado.pendentes;
                // The && short-circuits, so nothing is passed on when no screen is open. A true
                // return means the screen owns the reply.
                boolean comTela = tela != null && tela.resultado(resultado);
                // Sem tela dona da resposta: guarda o resgate para a próxima abertura.
                if (!comTela && "SUCESSO".equals(resultado.status) && resultado.resgate != null) {
                    guardado = resultado;
                    // Only type 1 posts the chat notice; type 3 stores the result silently. The
                    // null check keeps the message from being sent when there is no f_91074_.
                    if (tipo == 1 && minecraft.f_91074_ != null) {
                        minecraft.f_91074_.m_5661_(Component.m_237115_("codigos.chat.guardado"), false);
                    }
                }
            }
            case 2 -> {
                CodigosVisao.Historico historico = CodigosVisao.historico(dados);
                pendentes = historico.pendentes;
                ativo = historico.ativo;
                if (tela != null) {
                    tela.historico(historico);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Abre a tela na thread do jogo, já com o código digitado (filtrado).
     */
    public static void abrir(String codigo) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The filtering runs on the calling thread, with 32 passed to filtrarDigitado, so the task
        // captures the finished text.
        String digitado = CodigoTexto.filtrarDigitado(codigo, 32);
        minecraft.m_6937_(() -> {
            // The task does nothing when there is no f_91074_ or a codes screen is already open.
            // In that case guardado is not consumed and waits for a later opening.
            if (minecraft.f_91074_ == null || minecraft.f_91080_ instanceof CodigosTela) {
                return;
            }
            // Read and clear in one step, so a stored redemption reaches exactly one screen.
            CodigosVisao.Resultado guardado = CodigosCliente.guardado;
            CodigosCliente.guardado = null;
            minecraft.m_91152_(new CodigosTela(digitado, guardado, pendentes, ativo));
        });
    }

    @SubscribeEvent
    public static void registrarComandosCodigos(RegisterClientCommandsEvent event) {
        for (String raiz : RAIZES) {
            event.getDispatcher().register(arvore(raiz,
                    context -> {
                        abrir("");
                        return 1;
                    },
                    context -> {
                        abrir(StringArgumentType.getString(context, "codigo"));
                        return 1;
                    }));
        }
    }

    /**
     * As duas formas em cada raiz: "/codigos" abre em branco, "/codigos X" já
     * preenche.
     */
    static <S> LiteralArgumentBuilder<S> arvore(String raiz,
                                                Command<S> semArgumento, Command<S> comArgumento) {
        // The bare literal runs semArgumento. The "codigo" branch runs comArgumento with the rest
        // of the line.
        return LiteralArgumentBuilder.<S>literal(raiz).executes(semArgumento)
                // Greedy: o código pode vir com espaços.
                .then(RequiredArgumentBuilder.<S, String>argument("codigo",
                        StringArgumentType.greedyString()).executes(comArgumento));
    }

    // Esconde a HUD enquanto a tela pedir.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void antesDaHudCodigos(RenderGuiEvent.Pre event) {
        // At HIGHEST priority this check runs before listeners of lower priority see the event.
        if (Minecraft.m_91087_().f_91080_ instanceof CodigosTela tela
                && tela.escondeHud()) {
            event.setCanceled(true);
        }
    }
}
