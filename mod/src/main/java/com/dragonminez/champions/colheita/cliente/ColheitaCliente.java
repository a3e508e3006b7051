/*
 * Keeps the client's copy of the harvest state: the latest bar packet, the player's own JSON sheet
 * and the static definitions, all held in static fields. The three receber handlers fill these
 * fields, and the logout handler clears them. Every change bumps revisao so that readers know when
 * to rebuild. The bar receiver also records the gap between the server clock and the local clock,
 * which agoraServidor and tApice use. Queries read one local snapshot of barra, the
 * num/dbl/str/arr helpers read the sheet with empty fallbacks, and actions go out through acao
 * with a rising nonce.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.rede.ColheitaBarraS2C;
import com.dragonminez.champions.colheita.rede.ColheitaC2S;
import com.dragonminez.champions.colheita.rede.ColheitaFxS2C;
import com.dragonminez.champions.colheita.rede.ColheitaPessoalS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/** Mirror cliente: estado do campo (relógio de servidor), ficha pessoal e defs estáticos. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ColheitaCliente {
    private ColheitaCliente() {}

    /**
     * Package-visible so that ColheitaClienteSetup logs through the same logger.
     */
    static final Logger LOG = LogUtils.getLogger();

    /**
     * Readers copy this field into a local first, so the null check and every later read in that
     * method see the same packet.
     */
    private static volatile ColheitaBarraS2C barra;
    /**
     * Example: if the server reports 1,000,500 while the local clock reads 1,000,000, this is 500,
     * and agoraServidor adds it back to local time.
     */
    private static long relogio; // (millis de servidor) - (millis locais)
    private static JsonObject pessoal = new JsonObject();
    private static JsonObject defs = new JsonObject();
    /**
     * Only ever incremented, by each receiver and by logout, so a reader can compare it with a
     * value it saved earlier to detect any change.
     */
    private static long revisao; // sobe a cada mudança
    /**
     * Seeded from nanoTime and pre-incremented in acao, so successive actions in a session carry
     * increasing values.
     */
    private static long nonce = System.nanoTime();
    static long almasAntes = -1L;

    // ===== Receptores =====
    public static void receber(ColheitaBarraS2C b) {
        // The clock offset is refreshed on every bar packet, before the packet replaces barra.
        relogio = b.agoraServidorMs() - System.currentTimeMillis();
        ColheitaBarraS2C antes = barra;
        barra = b;
        // The growth cue needs a previous packet, an active phase and a real rise: 120 to 150
        // passes 30, while the first packet after login or a drop passes nothing.
        if (antes != null && b.fase() != 0 && b.almas() > antes.almas()) {
            ColheitaHud.cresceu(b.almas() - antes.almas());
        }
        revisao++;
    }

    public static void receber(ColheitaPessoalS2C p) {
        try {
            // Bad JSON or a non-object root throws here, before any state is touched, and the
            // catch below only logs it.
            JsonObject o = JsonParser.parseString(p.json()).getAsJsonObject();
            // A sheet without "defs" keeps the earlier definitions. The key is removed so that
            // pessoal holds only personal fields.
            if (o.has("defs")) {
                defs = o.getAsJsonObject("defs");
                o.remove("defs");
                ColheitaEtiquetas.atualizar(defs); // selos do catálogo para a vitrine
            }
            // The old counters are read before pessoal is replaced, because the deltas below need
            // them.
            long docesAntes = num(pessoal, "doces");
            long almasAntesP = num(pessoal, "almas");
            pessoal = o;
            // Requiring an old value above 0 keeps the first sheet (old 0) from firing the cue.
            // From 40 to 55 it passes 15.
            if (num(o, "almas") > almasAntesP && almasAntesP > 0) ColheitaHud.minhasCresceram(num(o, "almas") - almasAntesP);
            // Any change fires, in either direction, with a signed delta. This includes the first
            // sheet: 0 to 12 passes 12.
            if (num(o, "doces") != docesAntes) ColheitaHud.docesMudaram(num(o, "doces") - docesAntes);
            revisao++;
        } catch (RuntimeException e) { LOG.warn("[Colheita] bad sheet: {}", e.toString()); }
    }

    public static void receber(ColheitaFxS2C f) {
        // LinkageError is caught too, so a class that fails to load in the effects path only logs
        // instead of escaping the packet handler.
        try { ColheitaFx.receber(f); } catch (RuntimeException | LinkageError e) { LOG.warn("[Colheita] fx failed: {}", e.toString()); }
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        // Logout wipes every mirror and the badge set, and bumps revisao so open views rebuild
        // from the empty state.
        barra = null;
        pessoal = new JsonObject();
        defs = new JsonObject();
        revisao++;
        ColheitaFx.limpar();
        ColheitaEtiquetas.atualizar(new JsonObject());
    }

    // ===== Consultas =====
    public static ColheitaBarraS2C barra()   { return barra; }
    public static long revisao()             { return revisao; }
    /**
     * Returns the live object held in the field, which a later sheet replaces rather than mutates.
     */
    public static JsonObject pessoal()        { return pessoal; }
    public static JsonObject defs()           { return defs; }

    /**
     * 0 stands for "no state"; ativo counts only phases 1 to 4.
     */
    public static int fase() { ColheitaBarraS2C b = barra; return b == null ? 0 : b.fase(); }
    /** Colheita ativa (fases 1 a 4). */
    public static boolean ativo() { int f = fase(); return f >= 1 && f <= 4; }

    /** Hora de servidor estimada (relógio local + correção). */
    public static long agoraServidor() { return System.currentTimeMillis() + relogio; }

    /** Segundos desde o ápice (prontoMs); NaN sem ele. */
    public static double tApice() {
        ColheitaBarraS2C b = barra;
        if (b == null || b.prontoMs() <= 0) return Double.NaN;
        // Example: if prontoMs is 10,000 and the estimated server time is 13,500, the result is
        // 3.5 s. Before the peak the value is negative.
        return (agoraServidor() - b.prontoMs()) / 1000.0;
    }

    /** O mundo atual é a dimensão do campo? */
    public static boolean naDimensao() {
        Minecraft mc = Minecraft.m_91087_();
        ColheitaBarraS2C b = barra;
        // Matches only while a phase is set and the current level's dimension id string equals the
        // packet's dimensao.
        return b != null && b.fase() != 0 && mc.f_91073_ != null
                && mc.f_91073_.m_46472_().m_135782_().toString().equals(b.dimensao());
    }

    /** A entidade está no campo (raio horizontal + faixa de altura)? */
    public static boolean noCampo(Entity e) {
        ColheitaBarraS2C b = barra;
        if (b == null || e == null || !naDimensao()) return false;
        // The horizontal test compares squares, so no sqrt is needed. With radius 50, dx 30 and dz
        // 40 give 2500 <= 2500, which counts as inside. The height band is open at both ends:
        // cy-40 < y < cy+70.
        double dx = e.m_20185_() - b.cx(), dz = e.m_20189_() - b.cz();
        double r = b.raio();
        return dx * dx + dz * dz <= r * r
                && e.m_20186_() > b.cy() - 40 && e.m_20186_() < b.cy() + 70;
    }

    /** Posição do portal; zero sem estado. */
    public static Vec3 portal() {
        ColheitaBarraS2C b = barra;
        // Returns the shared zero vector when there is no state, rather than null.
        return b == null ? Vec3.f_82478_ : new Vec3(b.px(), b.py(), b.pz());
    }

    // ===== Leitura tolerante da ficha json =====
    static long num(JsonObject o, String k) {
        // An absent key, a JSON null and an unreadable value all give 0, so callers cannot tell a
        // missing counter from a zero one.
        try { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? 0L : e.getAsLong(); }
        catch (RuntimeException ex) { return 0L; }
    }
    static double dbl(JsonObject o, String k) {
        try { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? 0D : e.getAsDouble(); }
        catch (RuntimeException ex) { return 0D; }
    }
    static String str(JsonObject o, String k) {
        try { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? "" : e.getAsString(); }
        catch (RuntimeException ex) { return ""; }
    }
    static JsonArray arr(JsonObject o, String k) {
        // A key whose value is not an array also yields a fresh empty array, so loops over the
        // result are always safe.
        try { JsonElement e = o.get(k); return e == null || !e.isJsonArray() ? new JsonArray() : e.getAsJsonArray(); }
        catch (RuntimeException ex) { return new JsonArray(); }
    }

    // ===== Envios =====
    public static void pedirEstado() {
        // Action type 0 with nonce 0 is the plain state request; numbered actions go through acao.
        NetworkHandler.sendToServer(new ColheitaC2S(0, 0, 0L));
    }

    public static void acao(int tipo, int idx) {
        // Pre-increment, so each action gets a nonce above every earlier one.
        NetworkHandler.sendToServer(new ColheitaC2S(tipo, idx, ++nonce));
    }

    /** Linha de diagnóstico (barra + ficha + contexto). */
    public static String auditInfo() {
        ColheitaBarraS2C b = barra;
        if (b == null) return "colheita: sem estado";
        // Locale.ROOT keeps the decimal point fixed. Example: fracao 0.375 prints as 37.5%.
        return String.format(Locale.ROOT,
                "colheita fase=%d almas=%d/%d (%.1f%%) estagio=%d pressao=%s tApice=%.1f doces=%d minhas=%d dim=%s campo=%s",
                b.fase(), b.almas(), b.meta(), 100.0 * b.fracao(), b.estagio(), b.pressao(), tApice(),
                num(pessoal, "doces"), num(pessoal, "almas"), naDimensao(),
                Minecraft.m_91087_().f_91074_ != null && noCampo(Minecraft.m_91087_().f_91074_));
    }
}
