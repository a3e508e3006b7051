/*
 * Registers the /dmzbeerus developer command, but only when the JVM property
 * dragonminez.beerus.dev is true as commands register, and only for sources with permission level
 * 2. Each subcommand finds the nearest target entity in a 16-block box around the command source,
 * applies one change and sends feedback. com handles the Beerus lookup for anim, fase, aura, vida
 * and dormir, while corpo does its own lookup for the nearest BillsCorpoEntity. A result of 1
 * means success and 0 means no target was found.
 */
package com.dragonminez.champions.npc.beerus;

import com.dragonminez.champions.corposdivinos.BillsCorpoEntity;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Comparator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * /dmzbeerus — ferramenta de dev (default OFF, só liga com -Ddragonminez.beerus.dev=true).
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class BeerusDevCommand {
    private BeerusDevCommand() {}

    /**
     * Boolean.getBoolean reads the system property on each call and is true only for the text
     * "true", case ignored; setting it after registration has no effect until commands register
     * again.
     */
    public static boolean ligado() { return Boolean.getBoolean("dragonminez.beerus.dev"); }

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent e) {
        if (!ligado()) return; // fora do modo dev o comando sequer existe
        e.getDispatcher().register(Commands.m_82127_("dmzbeerus")
                .requires(s -> s.m_6761_(2)) // exige permissão de op (nível 2)
                // /dmzbeerus anim <nome> — clipes do controller "acao"
                .then(Commands.m_82127_("anim").then(Commands.m_82129_("clipe", StringArgumentType.word())
                        .suggests((c, sb) -> SharedSuggestionProvider.m_82970_(BeerusAnims.disparaveis(), sb))
                        .executes(c -> com(c, b -> { b.tocar(StringArgumentType.getString(c, "clipe"));
                            // Any single word is accepted, since the suggestions are only the
                            // catalog names; the word goes straight to triggerAnim, so only names
                            // registered as triggerables correspond to a clip.
                            return "clipe " + StringArgumentType.getString(c, "clipe"); }))))
                // /dmzbeerus fase <1|2>
                .then(Commands.m_82127_("fase").then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 2))
                        .executes(c -> com(c, b -> { b.setFase(IntegerArgumentType.getInteger(c, "n"));
                            // The reply reads the phase back after setFase, which clamps and
                            // ignores repeats, so asking for phase 2 twice does not replay the
                            // transition.
                            return "fase " + b.getFase(); }))))
                // /dmzbeerus aura <intensidade> — 0 apaga, 1.35 é a carga máxima
                .then(Commands.m_82127_("aura")
                        .then(Commands.m_82129_("i", FloatArgumentType.floatArg(0f, 1.5f))
                        .executes(c -> com(c, b -> {
                            // The 0 to 1.5 argument range matches the clamp in setAura; a pending
                            // phase-2 charge countdown can still overwrite this value when it
                            // ends.
                            b.setAura(FloatArgumentType.getFloat(c, "i"));
                            return "aura " + b.getAura();
                        }))))
                // /dmzbeerus vida <0|1> — liga/desliga a vida automática (acorda/dorme/emote
                // por proximidade); na fase 2 ela não age.
                .then(Commands.m_82127_("vida")
                        .then(Commands.m_82129_("on", IntegerArgumentType.integer(0, 1))
                        .executes(c -> com(c, b -> {
                            // vidaAutomatica is static, so this switches automatic life for every
                            // Beerus at once, yet the command still fails without a Beerus within
                            // 16 blocks.
                            BeerusEntity.vidaAutomatica = IntegerArgumentType.getInteger(c, "on") == 1;
                            return "vida automática " + BeerusEntity.vidaAutomatica;
                        }))))
                // /dmzbeerus corpo <-1|0|1> — aura do Bills de luta mais próximo: -1 pela
                // regra, 0 força apagada, 1 força acesa.
                .then(Commands.m_82127_("corpo")
                        .then(Commands.m_82129_("on", IntegerArgumentType.integer(-1, 1))
                        .executes(BeerusDevCommand::corpo)))
                // /dmzbeerus dormir <0|1>
                .then(Commands.m_82127_("dormir").then(Commands.m_82129_("on", IntegerArgumentType.integer(0, 1))
                        .executes(c -> com(c, b -> { b.tocar(IntegerArgumentType.getInteger(c, "on") == 1
                                ? "sleep_enter" : "sleep_exit"); dormir(b, IntegerArgumentType.getInteger(c, "on") == 1); return "dormir"; })))));
    }

    /**
     * Callback run on the nearest Beerus; its returned string is shown after "Beerus: ".
     */
    interface Acao { String em(BeerusEntity b); }

    private static int corpo(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        int op = IntegerArgumentType.getInteger(c, "on");
        // The box is a point at the source position grown by 16 on every side, so it is a 32-block
        // cube rather than a sphere, and the closest entity by squared distance wins.
        BillsCorpoEntity b =
                src.m_81372_().m_45976_(BillsCorpoEntity.class,
                        new AABB(src.m_81371_(), src.m_81371_()).m_82400_(16))
                        .stream().min(Comparator.comparingDouble(x -> x.m_20238_(src.m_81371_()))).orElse(null);
        if (b == null) { src.m_81352_(Component.m_237113_("Nenhum Bills de luta a 16 blocos.")); return 0; }
        // Maps -1 to null, 0 to false and 1 to true for forcarAura.
        b.forcarAura(op < 0 ? null : op == 1);
        src.m_288197_(() -> Component.m_237113_("Bills de luta: aura "
                + (op < 0 ? "pela regra" : op == 1 ? "forçada acesa" : "forçada apagada")), false);
        return 1;
    }

    private static int com(CommandContext<CommandSourceStack> c, Acao a) {
        CommandSourceStack src = c.getSource();
        // Same cube search as corpo, restricted to BeerusEntity.
        BeerusEntity b = src.m_81372_().m_45976_(BeerusEntity.class,
                new AABB(src.m_81371_(), src.m_81371_()).m_82400_(16))
                .stream().min(Comparator.comparingDouble(x -> x.m_20238_(src.m_81371_()))).orElse(null);
        // Returning 0 reports the command as failed to Brigadier.
        if (b == null) { src.m_81352_(Component.m_237113_("Nenhum Beerus a 16 blocos.")); return 0; }
        String out = a.em(b);
        src.m_288197_(() -> Component.m_237113_("Beerus: " + out), false);
        return 1;
    }

    /** Liga/desliga o sono forçado do Beerus. */
    static void dormir(BeerusEntity b, boolean dormir) {
        // The dormir subcommand triggers the matching sleep clip before this. With automatic life
        // on in phase 1, a player within 6 blocks wakes Beerus again on the next server tick.
        b.forcarDormir(dormir);
    }
}
