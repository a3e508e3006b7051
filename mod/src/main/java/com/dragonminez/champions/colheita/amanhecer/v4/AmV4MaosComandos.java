/*
 * Registers the /amanhecerv4 maos subtree when commands are registered. Calling it bare prints the
 * current hand settings. Six boolean subcommands each set one flag of the v4 hands config, and
 * queima switches the burn mode between shader and textura. Every change goes through maos(),
 * which creates the config section on demand, and replies with the same summary line that status()
 * returns. estado() copies the flags, without ativo, into a JSON object under the key "maos".
 */
package com.dragonminez.champions.colheita.amanhecer.v4;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ajustes das mãos: {@code /amanhecerv4 maos ...}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AmV4MaosComandos{
    private AmV4MaosComandos(){}

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent e){
        CommandDispatcher<CommandSourceStack>d = e.getDispatcher();

        LiteralArgumentBuilder<CommandSourceStack> maos
                = Commands.m_82127_("maos")
                .executes(AmV4MaosComandos::mostrar);

        // Each lambda captures its own k, so each literal is bound to its own key. definir sends
        // any key outside its first five cases to reduzido, so a name added here without a
        // matching case would silently write reduzido.
        for(String k: new String[]{"ativo", "dominio", "rosto", "vislumbre", "olhar", "reduzido"}){
            maos.then(Commands.m_82127_(k)
                    .then(Commands.m_82129_("valor", BoolArgumentType.bool())
                    .executes(c->definir(c, k))));
        }
        // The suggestions are only hints, since the word argument accepts any text; queima() has
        // to reject other values itself.
        maos.then(Commands.m_82127_("queima")
                .then(Commands.m_82129_("modo", StringArgumentType.word())
                .suggests((c, b)->{ b.suggest("shader");b.suggest("textura"); return b.buildFuture();})
                .executes(c-> queima(c, StringArgumentType.getString(c, "modo")))));


        // AmV4NoiteComandos registers the same root literal, and Brigadier merges children with
        // the same name into one node. So both subtrees end up under /amanhecerv4, and each gets
        // its own copy of the permission-level-2 check.
        d.register(
                Commands.m_82127_("amanhecerv4").requires(s->s.m_6761_(2)) .then(maos));
    }

    /** A config das mãos, criada se ainda não existir. */
    static AmV4Config.Maos maos(){
        AmV4Config c = AmV4Servidor.cfg();
        if (c.maos==null) c.maos=new AmV4Config.Maos();
        return c.maos;
    }

    public static void estado(JsonObject x){
        try{
            AmV4Config.Maos m = maos();
            // An existing "maos" object in x is reused and filled in, so fields that other code
            // put there survive. A RuntimeException or LinkageError is swallowed, so the status
            // JSON may lack these fields but the caller is not interrupted.
            JsonObject o = x.has("maos")&&x.get("maos").isJsonObject()?x.getAsJsonObject("maos") : new JsonObject();
            o.addProperty("dominio", m.dominio); o.addProperty("rosto", m.rosto);
            o.addProperty("vislumbre", m.vislumbre); o.addProperty("olhar", m.olhar);
            o.addProperty("reduzido", m.reduzido);
            o.addProperty("queima", normalizar(m.queima));
            x.add("maos", o);
        } catch (RuntimeException|LinkageError ignored) { }
    }

        /** O modo de queima: "textura", ou "shader" para qualquer outro valor. */

        static String normalizar (String q){
            // Case-insensitive, so "TEXTURA" gives "textura", while null, "" or "SHADER" all give
            // "shader".
            return "textura".equalsIgnoreCase(q)?"textura":"shader";
        }

    static String linha(){
        AmV4Config.Maos m = maos();
        return "mãos v4: ativo=" + m.ativo + " dominio=" + m.dominio + " rosto=" + m.rosto
                + " vislumbre=" + m.vislumbre + " olhar=" + m.olhar + " reduzido=" + m.reduzido
                + " queima=" + normalizar(m.queima)
                + (AmV4Servidor.ligado() ? "" : " (a v4 está desligada)");}

    /**
     * If reading the config throws, this returns "mãos v4: ?" instead of failing the caller.
     */
    public static String status(){try{ return linha();} catch(RuntimeException|LinkageError ignored){return "mãos v4: ?";}}
    // -------------------------------------- Comandos ----------------------------------------------
    static int mostrar(CommandContext<CommandSourceStack>c){ String l=linha(); c.getSource().m_288197_(()->Component.m_237113_(l),false);return 1;}

    static int definir(CommandContext<CommandSourceStack>c, String chave){
        boolean v = BoolArgumentType.getBool(c, "valor");
        AmV4Config.Maos m=maos();
        switch (chave){
            case "ativo"-> m.ativo=v; case "dominio"-> m.dominio=v;
            case "rosto"-> m.rosto=v; case "vislumbre"-> m.vislumbre=v;
            case "olhar"-> m.olhar=v;
            default-> m.reduzido=v;
        }
        String l= linha(); c.getSource().m_288197_(()->Component.m_237113_(l),true); return 1;

    }
    static int queima(CommandContext<CommandSourceStack>c,String modo){
        // The value is checked before normalizing because normalizar alone would turn a typo such
        // as "textra" into shader. Returning 0 makes the command count as failed.
        if (!"shader".equalsIgnoreCase(modo)&&!"textura".equalsIgnoreCase(modo)){
            c.getSource().m_81352_(Component.m_237113_("queima: shader | textura")); return 0;
        }
        maos().queima=normalizar(modo);
        String l= linha(); c.getSource().m_288197_(()->Component.m_237113_(l),true); return 1;
    }
}
