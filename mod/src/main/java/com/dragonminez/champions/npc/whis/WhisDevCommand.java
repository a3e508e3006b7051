/*
 * Registers a developer-only /dmzwhis command for testing Whis entities in a running world. Each
 * subcommand hands a small action to perto, which finds the nearest entity of the wanted class
 * around the command source, applies the action and sends its message back as feedback. fase sets
 * the master's phase, gesto fires a named gesture clip, and corpo overrides the aura on the
 * fighting body.
 */
package com.dragonminez.champions.npc.whis;

import com.dragonminez.champions.corposdivinos.WhisCorpoEntity;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Comparator;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class WhisDevCommand {

    private WhisDevCommand() {
    }

    public static boolean ligado() {
        // Boolean.getBoolean reads a JVM system property, so the switch is a launch flag such as
        // -Ddragonminez.whis.dev=true.
        return Boolean.getBoolean("dragonminez.whis.dev");
    }

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent event) {
        // Checked only when commands are registered, so changing the property afterwards has no
        // effect until the next registration.
        if (!ligado()) return;

        event.getDispatcher().register(
                Commands.m_82127_("dmzwhis")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("fase")
                                .then(Commands.m_82129_("n", IntegerArgumentType.integer(0, 1))
                                        .executes(ctx -> perto(ctx, WhisEntity.class, w -> {
                                            w.setFase(IntegerArgumentType.getInteger(ctx, "n"));
                                            return "fase " + w.getFase();
                                        }))))
                        .then(Commands.m_82127_("gesto")
                                .then(Commands.m_82129_("clipe", StringArgumentType.word())
                                        .suggests((ctx, sb) -> SharedSuggestionProvider.m_82967_(WhisEntity.GESTOS, sb))
                                        .executes(ctx -> perto(ctx, WhisEntity.class, w -> {
                                            w.gesto(StringArgumentType.getString(ctx, "clipe"));
                                            return "gesto " + StringArgumentType.getString(ctx, "clipe");
                                        }))))
                        .then(Commands.m_82127_("corpo")
                                .then(Commands.m_82129_("on", IntegerArgumentType.integer(-1, 1))
                                        .executes(ctx -> perto(ctx, WhisCorpoEntity.class, c -> {
                                            int v = IntegerArgumentType.getInteger(ctx, "on");
                                            // -1 maps to null, which hands the aura back to the
                                            // entity's own rule; 1 forces it on and 0 forces it
                                            // off.
                                            c.forcarAuraAnjo(v < 0 ? null : (v == 1));
                                            return "aura da luta a serio "
                                                    + (v < 0 ? "pela regra" : v == 1 ? "forcada acesa" : "forcada apagada");
                                        })))));
    }

    private static <T extends Entity> int perto(
            CommandContext<CommandSourceStack> ctx, Class<T> tipoBase, Function<T, String> aplicar) {
        CommandSourceStack fonte = ctx.getSource();
        // Searches a box reaching 16 blocks along each axis from the source position, then keeps
        // the entity with the smallest m_20238_ value to that position.
        Entity alvo = fonte.m_81372_()
                .m_45976_(tipoBase, new AABB(fonte.m_81371_(), fonte.m_81371_()).m_82400_(16))
                .stream()
                .min(Comparator.comparingDouble(e -> e.m_20238_(fonte.m_81371_())))
                .orElse(null);
        if (alvo == null) {
            fonte.m_81352_(Component.m_237113_("Nenhum "
                    + (tipoBase == WhisEntity.class ? "Whis mestre" : "Whis de luta")
                    + " a 16 blocos."));
            // Returning 0 marks the command as failed, while a hit returns 1.
            return 0;
        }
        String msg = aplicar.apply(tipoBase.cast(alvo));
        fonte.m_288197_(() -> Component.m_237113_("Whis: " + msg), false);
        return 1;
    }
}
