/*
 * Wires the harvest client into the game. At client setup it prepares the art and registers a
 * badge provider with the cosmetics screen; on the game bus it registers the /colheita command
 * tree and a client tick handler. A command only sets abrir and abrirAba, and the tick handler
 * then opens ColheitaTela on that tab and clears the flag. temResgate reads the sheet and
 * definitions mirrored by ColheitaCliente to decide whether any milestone, community reward or
 * daily task can be claimed.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dbchampions.core.cosmetics.client.CosmeticsScreen;
import com.dragonminez.champions.colheita.rede.ColheitaBarraS2C;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Cliente: arte, comando {@code /colheita} e a ponte das etiquetas no Catálogo. */
public final class ColheitaClienteSetup {
    /**
     * Set by the command callbacks and consumed by the tick handler. This flag is the only link
     * between the two.
     */
    private static boolean abrir;

    private ColheitaClienteSetup() {}

    /**
     * The tab to open, written together with abrir. The bare command and "marcos" share the same
     * default.
     */
    private static String abrirAba = "marcos";

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Mod_ {
        private Mod_() {}
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent e) {
            // enqueueWork defers both steps onto the main client thread after the setup event.
            e.enqueueWork(() -> {
                ColheitaArte.preparar();
                // LinkageError covers the case where the cosmetics classes cannot be loaded, in
                // which case badges simply never get merged.
                try { Ponte.etiquetas(); } // sem o Catálogo presente: etiquetas ficam inertes
                catch (RuntimeException | LinkageError f) {
                    ColheitaCliente.LOG.warn("[Colheita] cosmetics badge hook unavailable: {}", f.toString());
                }
            });
        }
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
    public static final class Forge_ {
        private Forge_() {}

        @SubscribeEvent
        public static void comandos(RegisterClientCommandsEvent e) {
            // Subcommand to tab mapping: the bare command opens marcos, roleta opens caldeirao,
            // comunidade opens comunidade and regras opens regras.
            e.getDispatcher().register(Commands.m_82127_("colheita")
                    .executes(c -> { abrir = true; abrirAba = "marcos"; return 1; })
                    .then(Commands.m_82127_("roleta").executes(c -> { abrir = true; abrirAba = "caldeirao"; return 1; }))
                    .then(Commands.m_82127_("comunidade").executes(c -> { abrir = true; abrirAba = "comunidade"; return 1; }))
                    .then(Commands.m_82127_("regras").executes(c -> { abrir = true; abrirAba = "regras"; return 1; })));
        }

        // O comando só sinaliza; a tela abre no próximo tick do cliente.
        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent e) {
            // Acts only in the END phase, so the flag is handled once per tick.
            if (e.phase != TickEvent.Phase.END || !abrir) return;
            // The flag is cleared before the screen is set, so one command opens at most one
            // screen.
            abrir = false;
            Minecraft.m_91087_().m_91152_(new ColheitaTela(abrirAba));
        }
    }

    /**
     * Ponte das etiquetas para a vitrine do Catálogo: junta os selos da colheita aos do
     * catálogo, sem repetir rótulo.
     */
    static final class Ponte {
        static void etiquetas() {
            CosmeticsScreen.badgeProvider(item -> {
                // The catalog badges are copied into a new list, so the additions below never
                // alter the list the catalog returned.
                List<CosmeticsScreen.Badge> l = new ArrayList<>(CosmeticsScreen.catalogBadges(item));
                for (String[] e : ColheitaEtiquetas.de(item.id())) {
                    // Duplicates are compared case-insensitively and the catalog's badge wins.
                    // Each entry is [label, colour], and the colour is parsed as a decimal int.
                    if (l.stream().anyMatch(b -> b.label().equalsIgnoreCase(e[0]))) continue;
                    l.add(new CosmeticsScreen.Badge(e[0], Integer.parseInt(e[1])));
                }
                return l;
            });
        }
    }

    /** Há algo resgatável? (marco/bônus/diária cumprida) */
    static boolean temResgate() {
        JsonObject p = ColheitaCliente.pessoal();
        JsonObject d = ColheitaCliente.defs();
        long almas = ColheitaCliente.num(p, "almas");
        // These are bitmasks of claimed items: bit i set means entry i of the matching definitions
        // array was already claimed.
        long mp = ColheitaCliente.num(p, "marcosP"), mc = ColheitaCliente.num(p, "marcosC");
        long df = ColheitaCliente.num(p, "diarias");
        JsonArray ms = ColheitaCliente.arr(d, "marcos");
        for (int i = 0; i < ms.size(); i++)
            if ((mp & (1L << i)) == 0 && almas >= ColheitaCliente.num(ms.get(i).getAsJsonObject(), "almas")) return true;
        ColheitaBarraS2C b = ColheitaCliente.barra();
        double fr = b == null ? 0 : b.fracao();
        JsonArray cs = ColheitaCliente.arr(d, "comunidade");
        for (int i = 0; i < cs.size(); i++) {
            JsonObject m = cs.get(i).getAsJsonObject();
            // The 1e-9 slack lets a fraction that equals the threshold up to rounding count, so
            // 0.4999999999 meets f = 0.5. The player's own souls must also reach "min".
            if ((mc & (1L << i)) == 0 && (fr + 1e-9) >= ColheitaCliente.dbl(m, "f")
                    && almas >= ColheitaCliente.num(m, "min")) return true;
        }
        JsonArray ds = ColheitaCliente.arr(d, "diarias"), pr = ColheitaCliente.arr(p, "diariasProg");
        // Stops at the shorter of the definitions and progress arrays, so a short progress list
        // never throws.
        for (int i = 0; i < ds.size() && i < pr.size(); i++)
            if ((df & (1L << i)) == 0 && pr.get(i).getAsLong()
                    >= ColheitaCliente.num(ds.get(i).getAsJsonObject(), "alvo")) return true;
        // False when nothing is claimable, which includes empty sheets and empty definitions.
        return false;
    }
}
