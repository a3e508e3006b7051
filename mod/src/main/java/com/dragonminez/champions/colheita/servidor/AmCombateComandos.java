/*
 * Registers an operator command tree. Its status subcommand prints AmCombate.status(), and salva,
 * rei and marco force the matching AmCombate call on the server. Each forcing call returns a
 * string that res turns into either an error reply or a success reply, plus the command's return
 * count. The integer argument type limits marco's pct to 1..99, so 0 or 100 are rejected before
 * forcarMarco runs.
 */
package com.dragonminez.champions.colheita.servidor;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AmCombateComandos {

    private AmCombateComandos() {}

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent e) {
        // The requires predicate sits on the root literal, so it gates status, salva, rei and
        // marco alike.
        e.getDispatcher().register(Commands.m_82127_("amanhecercombate").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("status").executes(c -> {
                    c.getSource().m_288197_(() -> Component.m_237113_(AmCombate.status()), false);
                    return 1;
                }))
                .then(Commands.m_82127_("salva")
                        .executes(c -> res(c, AmCombate.forcarSalva(c.getSource().m_81377_()))))
                .then(Commands.m_82127_("rei")
                        .executes(c -> res(c, AmCombate.forcarRei(c.getSource().m_81377_()))))
                .then(Commands.m_82127_("marco")
                        .then(Commands.m_82129_("pct", IntegerArgumentType.integer(1, 99))
                                .executes(c -> res(c, AmCombate.forcarMarco(
                                        c.getSource().m_81377_(),
                                        IntegerArgumentType.getInteger(c, "pct")))))));
    }

    // Um resultado não vazio é a chave do erro; vazio ou null é sucesso.
    static int res(CommandContext<CommandSourceStack> c, String r) {
        if (r != null && !r.isEmpty()) {
            // A result such as "x" becomes the key suffix colheita.amanhecer.combate.adm.erro.x,
            // and returning 0 reports the command as failed.
            c.getSource().m_81352_(Component.m_237115_("colheita.amanhecer.combate.adm.erro." + r));
            return 0;
        }
        // Both null and "" land here. The success reply passes true, where the status reply passes
        // false.
        c.getSource().m_288197_(() -> Component.m_237115_("colheita.amanhecer.combate.adm.ok"), true);
        return 1;
    }
}
