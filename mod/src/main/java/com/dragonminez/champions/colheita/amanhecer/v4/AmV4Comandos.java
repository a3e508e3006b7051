/*
 * Registers the amanhecerv4 command tree when Forge fires its command registration event, and runs
 * administrative status and test actions for the v4 show. Each test branch calls a helper here
 * that returns a key: an empty string means success, and any other value is an error suffix. res
 * turns that key into the feedback message and the command result, so new test helpers must keep
 * the same empty-or-key contract.
 */
package com.dragonminez.champions.colheita.amanhecer.v4;

import com.dragonminez.champions.colheita.comum.AmanhecerCalc;
import com.dragonminez.champions.colheita.servidor.AmV4Ponte;
import com.dragonminez.champions.colheita.servidor.AmanhecerDados;
import com.dragonminez.champions.colheita.servidor.AmanhecerServico;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** /amanhecerv4: status e testes administrativos do Amanhecer v4. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AmV4Comandos {

    private AmV4Comandos() {}

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent e) {
        CommandDispatcher<CommandSourceStack> d = e.getDispatcher();
        // The tree runs root, then status or teste, then one test name. sombras needs stage
        // GUARDIAO1 and maos needs AURORA, and each fires the overlay id from the loaded config.
        // janela takes a word argument and curta takes a player argument.
        d.register(Commands.m_82127_("amanhecerv4")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("status")
                        .executes(c -> {
                            // The status text is split on newlines so each line is sent as its own
                            // message, and the branch always returns 1.
                            for (String l : AmV4Servidor.status().split("\n"))
                                c.getSource().m_288197_(() -> Component.m_237113_(l), false);
                            return 1;
                        }))
                .then(Commands.m_82127_("teste")
                        .then(Commands.m_82127_("convocacao")
                                .executes(c -> res(c, convocacao(c.getSource().m_81377_()))))
                        .then(Commands.m_82127_("sombras")
                                .executes(c -> res(c, sobreposto(c.getSource().m_81377_(),
                                        AmV4Servidor.cfg().sombras.sobreposto, AmanhecerServico.Etapa.GUARDIAO1))))
                        .then(Commands.m_82127_("maos")
                                .executes(c -> res(c, sobreposto(c.getSource().m_81377_(),
                                        AmV4Servidor.cfg().maos.sobreposto, AmanhecerServico.Etapa.AURORA))))
                        .then(Commands.m_82127_("janela")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82981_(
                                                AmV4Servidor.cfg().janelas.padroes.stream()
                                                        .map(x -> x.id), b))
                                        .executes(c -> res(c, janela(
                                                StringArgumentType.getString(c, "id"))))))
                        .then(Commands.m_82127_("curta")
                                .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                        .executes(c -> res(c, curta(c.getSource().m_81377_(),
                                                EntityArgument.m_91474_(c, "jogador")))))))
        );
    }

    /**
     * A null or empty key sends the ok message with the broadcast flag true and yields 1. Any
     * other key, such as fora, becomes colheita.amanhecer.v4.adm.erro.fora and yields 0.
     */
    static int res(CommandContext<CommandSourceStack> c, String r) {
        if (r == null || r.isEmpty()) {
            c.getSource().m_288197_(() -> Component.m_237115_("colheita.amanhecer.v4.adm.ok"), true);
            return 1;
        }
        c.getSource().m_81352_(Component.m_237115_("colheita.amanhecer.v4.adm.erro." + r));
        return 0;
    }

    /**
     * Returns desligado when the convocacao piece is off, and sem_show when t0Ms is zero or
     * negative. Otherwise it runs the general convocation at the current time and returns ninguem
     * when that call returns zero or less.
     */
    static String convocacao(MinecraftServer s) {
        if (!AmV4Servidor.peca("convocacao")) return "desligado";
        AmanhecerDados dados = AmanhecerDados.de(s);
        if (dados.t0Ms <= 0L) return "sem_show";
        AmV4Dados v4 = AmV4Dados.de(s);
        // The v4 data is aligned to the show data before AmV4Convocacao.geral reads both.
        v4.alinhar(dados);
        return AmV4Convocacao.geral(s, dados, v4, AmanhecerServico.agora(),
                AmV4Servidor.cfg().convocacao, true) > 0 ? "" : "ninguem";
    }

    /** Dispara o sobreposto da fase, só se a etapa atual for a pedida. */
    static String sobreposto(MinecraftServer s, String id, AmanhecerServico.Etapa precisa) {
        // Refuses with fora unless the current stage equals the one passed in; otherwise the
        // bridge's string is returned as the key.
        if (AmanhecerServico.etapa() != precisa) return "fora";
        return AmV4Ponte.dispararSobreposto(s, id);
    }

    /**
     * Needs a server from AmanhecerServico and v4 switched on. Only the first default window with
     * a matching id is used, and an unknown id yields janela.
     */
    static String janela(String id) {
        MinecraftServer s = AmanhecerServico.servidor();
        if (s == null || !AmV4Servidor.ligado()) return "desligado";
        for (AmV4Config.Def def : AmV4Servidor.cfg().janelas.padroes) {
            if (!def.id.equals(id)) continue;
            // Instancia o bloco de modo que a janela abra daqui a 1s
            long base = AmanhecerServico.agora() + 1000L
                    - Math.round(def.de * 1000.0);
            // Example: def.de 6.857 gives base = now + 1000 - 6857 = now - 5857 ms, which puts
            // block time 6.857 s one second from now.
            AmV4Servidor.instanciar(def.bloco, base, 9999.0);
            // Success is confirmed only by finding id@base in JANELAS after instancing.
            if (AmV4Servidor.JANELAS.containsKey(id + "@" + base)) return ""; // confirmou
            return "desligado";
        }
        return "janela";
    }

    static String curta(MinecraftServer s, ServerPlayer p) {
        if (!AmV4Servidor.peca("convocacao")) return "desligado";
        AmanhecerDados dados = AmanhecerDados.de(s);
        AmanhecerCalc.Lugar l = AmV4Ponte.lugarAgora(s, AmanhecerServico.agora());
        // When no place is active, the CONVOCACAO stage still falls back to PRACA. Any other stage
        // leaves NENHUM, and the command answers fora.
        if (l == AmanhecerCalc.Lugar.NENHUM)
            l = AmanhecerServico.etapa() == AmanhecerServico.Etapa.CONVOCACAO
                    ? AmanhecerCalc.Lugar.PRACA : AmanhecerCalc.Lugar.NENHUM;
        if (l == AmanhecerCalc.Lugar.NENHUM) return "fora";
        // A false result from scheduling the short convocation for this one player reports
        // ninguem.
        return AmV4Convocacao.agendarCurta(s, dados, AmV4Dados.de(s), p, l,
                AmanhecerServico.agora(), "admin", -1) ? "" : "ninguem";
    }
}
