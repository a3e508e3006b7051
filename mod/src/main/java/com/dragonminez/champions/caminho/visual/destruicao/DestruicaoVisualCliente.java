/*
 * Keeps the client-side state for the destruction visuals and draws it in the world and on the
 * HUD. Server packets reach receber, which parses the JSON and either refreshes an aura's pair of
 * timestamps or appends a timed event. The client tick prunes expired events and auras, then scans
 * loaded entities for destruction-sphere projectiles and, in the mental-training dimension, a live
 * Beerus to use as the Eco. The world renderer calls desenhar through EXTRA, and tela paints the
 * screen tint, the phase diamonds and the promotion title. All of this state is static and shared
 * by these handlers, logging out clears it, and the registrado flag set during client setup gates
 * the tick and HUD work.
 */
package com.dragonminez.champions.caminho.visual.destruicao;

import com.dragonminez.champions.bosses.cliente.BossesCliente;
import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.MundoFxRender;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.npc.beerus.BeerusEntity;
import com.dragonminez.champions.treinamentomental.comum.TmIds;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.LoggerFactory;

/**
 * Visuais da destruição (Eco, Hakai, Aura, esfera e promoção) no cliente. O tique coleta
 * o estado; os pacotes chegam do servidor.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class DestruicaoVisualCliente {

    /**
     * Technique id that the tick compares against each ki projectile to decide whether it is drawn
     * as a destruction sphere.
     */
    static final String ESFERA_ID = "caminho_esfera_destruicao";
    /**
     * Cap on spheres tracked per tick. Any further matching projectiles in the same scan are
     * ignored.
     */
    private static final int MAX_ESFERAS = 8;

    private DestruicaoVisualCliente() {
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Subida {
        private Subida() {
        }

        @SubscribeEvent
        public static void subida(FMLClientSetupEvent e) {
            // The work runs once setup completes, and registrado stops a repeat run from
            // registering the packet handler and the world renderer a second time.
            e.enqueueWork(() -> {
                if (registrado) return;
                registrado = true;
                BossesCliente.aoReceber(DestruicaoVisualServidor.TIPO, DestruicaoVisualCliente::receber);
                MundoFxRender.extraAposPack(EXTRA);
            });
        }
    }

    private static DestruicaoVisualConfig cfg() {
        return DestruicaoVisualConfig.get();
    }

    /**
     * One timed effect. While its entity is alive, its position follows that entity. Otherwise the
     * effect stays at the last stored position. The alt and larg defaults match the fallbacks in
     * novo.
     */
    private static final class Ev {
        String fx;
        int id;
        double x, y, z;
        double alt = 1.8;
        double larg = 0.6;
        long ini;
        int semente;
    }

    private static final List<Ev> EVENTOS = new ArrayList<>();
    /**
     * A pulse arriving more than 3600 ms after the previous one starts a new aura with a fresh
     * first time. Since the server throttles pulses to 1500 ms, a steady stream keeps one aura
     * alive.
     */
    private static final Map<Integer, long[]> AURAS = new HashMap<>(); // id -> { primeira, ultima }
    /**
     * ESFERAS holds the entity ids of the first nEsferas spheres. ESFERA_INI is a parallel array
     * of start times, so a sphere's animation clock survives each rescan.
     */
    private static final int[] ESFERAS = new int[MAX_ESFERAS];
    private static final long[] ESFERA_INI = new long[MAX_ESFERAS];
    private static int nEsferas;
    /**
     * The Eco state is as follows. ecoId is -1 when there is no Eco. ecoIni is when the current
     * Eco was first seen, and ecoFaseEm is when its phase last rose, or -1 if it has not.
     */
    private static int ecoId = -1;
    private static int ecoFase;
    private static long ecoFaseEm;
    private static long ecoIni;
    private static final DestruicaoFx FX = new DestruicaoFx();
    /**
     * Scratch arrays reused by every draw call. pe overwrites PE, so a position must be consumed
     * before the next pe call.
     */
    private static final double[] PE = new double[3];
    private static final double[] C = new double[3];
    private static boolean registrado;

    /**
     * The substring test rejects packets for other effects before any parsing, and malformed JSON
     * is dropped without a log.
     */
    static void receber(String json) {
        if (json == null || !json.contains("\"destruicao.")) return;
        JsonObject o;
        try {
            o = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String fx = o.has("fx") ? o.get("fx").getAsString() : "";
        DestruicaoVisualConfig c = cfg();
        long agora = System.currentTimeMillis();
        int id = o.has("id") ? o.get("id").getAsInt() : -1;
        switch (fx) {
            case "destruicao.aura" -> {
                if (!c.liga("aura") || id < 0) return;
                long[] a = AURAS.get(id);
                // For example, with the last pulse at 10000 ms, a pulse at 11500 ms only updates
                // the last time. A pulse at 15000 ms is 5000 ms later, above 3600, so the pair
                // restarts at 15000 and the aura fades in again.
                if (a == null || agora - a[1] > 3600L) {
                    AURAS.put(id, new long[]{agora, agora});
                } else {
                    a[1] = agora;
                }
            }
            case "destruicao.eco_hakai" -> {
                if (!c.liga("ecoHakai")) return;
                novo(fx, id, o, agora);
            }
            case "destruicao.promocao" -> {
                if (!c.liga("promocao")) return;
                novo(fx, id, o, agora);
            }
            case "destruicao.hakai" -> {
                if (!c.liga("hakai")) return;
                novo(fx, id, o, agora);
            }
            default -> {
            }
        }
    }

    /**
     * The seed is the low 8 bits of the timestamp, so it ranges from 0 to 255. The list holds at
     * most 24 events, and the oldest is dropped first.
     */
    private static void novo(String fx, int id, JsonObject o, long agora) {
        Ev e = new Ev();
        e.fx = fx;
        e.id = id;
        e.ini = agora;
        e.semente = (int) (agora & 0xFFL);
        e.x = num(o, "x", 0);
        e.y = num(o, "y", 0);
        e.z = num(o, "z", 0);
        e.alt = num(o, "alt", 1.8);
        e.larg = num(o, "larg", 0.6);
        if (EVENTOS.size() >= 24) EVENTOS.remove(0);
        EVENTOS.add(e);
    }

    /**
     * Falls back to p when the key is missing or its value cannot be read as a number.
     */
    private static double num(JsonObject o, String k, double p) {
        try {
            return o.has(k) ? o.get(k).getAsDouble() : p;
        } catch (RuntimeException e) {
            return p;
        }
    }

    /**
     * Lifetime in seconds. The tick removes an event 100 ms after this, so a hakai event goes
     * after 1700 ms.
     */
    private static double dur(String fx) {
        return switch (fx) {
            case "destruicao.eco_hakai" -> 3.6;
            case "destruicao.hakai" -> 1.6;
            default -> 3.2;
        };
    }

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent e) {
        // Runs once per tick at END, and only after setup has registered the handlers.
        if (e.phase != TickEvent.Phase.END || !registrado) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        try {
        DestruicaoVisualConfig c = cfg();
        long agora = System.currentTimeMillis();
        // Pruning happens before the master-switch check, so expired events and auras are cleared
        // even while the visuals are off.
        EVENTOS.removeIf(v -> agora - v.ini > dur(v.fx) * 1000.0 + 100);
        AURAS.entrySet().removeIf(a -> agora - a.getValue()[1] > 3600L);

        if (!c.ativo) {
            nEsferas = 0;
            ecoId = -1;
            ecoFase = 0;
            return;
        }

        boolean mente = mc.f_91073_.m_46472_() == TmIds.DIMENSAO;
        int n = 0;
        int eco = -1;
        float aura = 0f;
        // A single pass over loaded entities gathers spheres up to the cap. Only in the
        // mental-training dimension does the first living Beerus become the Eco.
        if (c.esfera || (mente && c.eco)) {
            for (Entity en : mc.f_91073_.m_104735_()) {
                if (c.esfera && n < MAX_ESFERAS && en instanceof AbstractKiProjectile k
                        && ESFERA_ID.equals(k.getTechniqueId())) {
                    // Looks the id up in the previous scan's list. A known sphere keeps its start
                    // time, and a new one starts now.
                    int idx = indice(en.m_19879_());
                    ESFERA_INI[n] = idx >= 0 ? ESFERA_INI[idx] : agora;
                    ESFERAS[n++] = en.m_19879_();
                } else if (mente && c.eco && eco < 0 && en instanceof BeerusEntity b && b.m_6084_()) {
                    eco = b.m_19879_();
                    aura = b.getAura();
                }
            }
        }
        nEsferas = n;
        // A change of Eco, including gaining or losing one, resets the start time and clears the
        // rise time. Within the same Eco, only a rise from a nonzero phase records ecoFaseEm. So
        // 1→2 sets it, while 0→1 does not.
        int fase = eco >= 0 ? DestruicaoFx.faseEco(aura) : 0;
        if (eco != ecoId) {
            ecoIni = agora;
            ecoFaseEm = -1;
            ecoFase = fase;
        } else if (fase != ecoFase) {
            if (fase > ecoFase && ecoFase > 0) ecoFaseEm = agora;
            ecoFase = fase;
        }
        ecoId = eco;
        } catch (RuntimeException | LinkageError f) {
            LoggerFactory.getLogger("DMZ/Caminho").warn("visual destruição (tique): {}", f.toString());
        }
    }

    /**
     * Linear search over the first nEsferas ids, returning -1 when the id is absent.
     */
    private static int indice(int id) {
        for (int i = 0; i < nEsferas; i++) if (ESFERAS[i] == id) return i;
        return -1;
    }

    /**
     * Clears everything so that entity ids from the world being left are never drawn in the next
     * one.
     */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        EVENTOS.clear();
        AURAS.clear();
        nEsferas = 0;
        ecoId = -1;
        ecoFase = 0;
    }

    static final MundoFxRender.Extra EXTRA = new MundoFxRender.Extra() {
        @Override
        public boolean ativo(String dim) {
            // Tells the world renderer whether this extra has anything to draw this frame.
            return cfg().ativo
                    && (nEsferas > 0 || ecoId >= 0 || !EVENTOS.isEmpty() || !AURAS.isEmpty());
        }

        @Override
        public void desenhar(PincelFx p, String dim, long agoraMs, float parcial) {
            DestruicaoVisualCliente.desenhar(p, parcial);
        }
    };

    static void desenhar(PincelFx p, float parcial) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        DestruicaoVisualConfig c = cfg();
        long agora = System.currentTimeMillis();

        for (int i = 0; i < nEsferas; i++) {
            Entity en = mc.f_91073_.m_6815_(ESFERAS[i]);
            if (en == null || !en.m_6084_()) continue;
            Vec3 v = en.m_20318_(parcial);
            // The radius is the largest of 0.35, half the entity width and, for ki projectiles,
            // half their size. It is drawn 8% larger, centred at mid-height.
            double r = Math.max(0.35, en.m_20205_() * 0.5);
            if (en instanceof AbstractKiProjectile k) r = Math.max(r, k.getSize() * 0.5);
            C[0] = v.f_82479_;
            C[1] = v.f_82480_ + en.m_20206_() * 0.5;
            C[2] = v.f_82481_;
            double t = (agora - ESFERA_INI[i]) / 1000.0;
            // Opacity ramps as min(1, t/0.25 + 0.2). It starts at 0.2 and is full by 0.2 s.
            FX.esfera(p, C, r * 1.08, t, Math.min(1.0, t / 0.25 + 0.2));
        }

        if (ecoId >= 0 && c.liga("eco")) {
            Entity en = mc.f_91073_.m_6815_(ecoId);
            if (en != null) {
                pe(en, parcial);
                // The last argument is -1 when no phase rise has been recorded, otherwise seconds
                // since the rise.
                FX.eco(p, PE, en.m_20206_(), ecoFase, (agora - ecoIni) / 1000.0,
                        ecoFaseEm < 0 ? -1 : (agora - ecoFaseEm) / 1000.0);
            }
        }

        for (Map.Entry<Integer, long[]> a : AURAS.entrySet()) {
            Entity en = mc.f_91073_.m_6815_(a.getKey());
            if (en == null || !en.m_6084_()) continue;
            if (en.m_19879_() == ecoId) continue; // o Eco já se desenha como Eco
            long[] v = a.getValue();
            // Strength comes from seconds since the last pulse and since the first. Near-zero
            // values are skipped.
            double k = DestruicaoFx.auraForca((agora - v[1]) / 1000.0, (agora - v[0]) / 1000.0);
            if (k <= 0.003) continue;
            // The local player's own aura is cut to 35% while the camera is in first person.
            if (en == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) k *= 0.35;
            pe(en, parcial);
            FX.aura(p, PE, en.m_20206_(), (agora - v[0]) / 1000.0, k, 1.0);
        }

        for (Ev e : EVENTOS) {
            double t = (agora - e.ini) / 1000.0;
            // Events tied to an entity follow it and write back its position. Once the entity is
            // gone, the effect stays where it was last seen.
            Entity en = e.id >= 0 ? mc.f_91073_.m_6815_(e.id) : null;
            if (en != null && en.m_6084_()) {
                pe(en, parcial);
                e.x = PE[0];
                e.y = PE[1];
                e.z = PE[2];
            }
            PE[0] = e.x;
            PE[1] = e.y;
            PE[2] = e.z;
            switch (e.fx) {
                case "destruicao.hakai" -> FX.hakaiMenor(p, PE, e.alt, Math.max(0.4, e.larg), t, e.semente);
                case "destruicao.eco_hakai" -> FX.ecoHakai(p, PE, e.alt, t);
                case "destruicao.promocao" -> FX.promocao(p, PE, t);
                default -> {
                }
            }
        }
    }

    private static void pe(Entity en, float parcial) {
        Vec3 v = en.m_20318_(parcial);
        PE[0] = v.f_82479_;
        PE[1] = v.f_82480_;
        PE[2] = v.f_82481_;
    }

    @SubscribeEvent
    public static void tela(RenderGuiEvent.Post e) {
        // Returns early when there is neither an Eco nor any event, since the HUD then has nothing
        // to draw.
        if (!registrado || (ecoId < 0 && EVENTOS.isEmpty())) return;
        try {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        DestruicaoVisualConfig c = cfg();
        GuiGraphics g = e.getGuiGraphics();
        int w = g.m_280182_();
        int h = g.m_280206_();
        long agora = System.currentTimeMillis();

        double hakaiTela = 0;
        // Keeps the strongest screen weight among active Eco Hakai events. Zero means none of them
        // is in its screen window.
        for (Ev v : EVENTOS) if ("destruicao.eco_hakai".equals(v.fx)) {
            double t = (agora - v.ini) / 1000.0;
            hakaiTela = Math.max(hakaiTela, FxMat.ss(1.3, 1.7, t) * (1 - FxMat.ss(2.3, 3.0, t)));
        }

        if ((ecoId >= 0 && ecoFase > 0) || hakaiTela > 0) {
            if (c.liga("ecoTom")) {
                // During an Eco Hakai the tint uses at least phase 3.
                double[] tom = DestruicaoFx.tintEco(Math.max(ecoFase, hakaiTela > 0 ? 3 : 0));
                // The tint fades in over 1500 ms from when the Eco was first seen, so 750 ms gives
                // 0.5. Without an Eco, the Hakai-only tint is applied at once.
                double entra = Math.min(1.0, (agora - ecoIni) / 1500.0);
                if (ecoId < 0) entra = 1.0;
                double vin = Math.max(tom[0] * entra, 0.65 * hakaiTela);
                double veu = Math.max(tom[1] * entra, 0.25 * hakaiTela);
                // The top and bottom quarter-height bands fade from the vignette alpha to
                // transparent toward the centre. A full-screen veil is drawn over them.
                int faixa = h / 4;
                int cv = argb(vin, 0x0A0012);
                int cz = argb(0, 0x0A0012);
                g.m_280024_(0, 0, w, faixa, cv, cz);
                g.m_280024_(0, h - faixa, w, h, cz, cv);
                g.m_280509_(0, 0, w, h, argb(veu, 0x3A0F5C));
            }
            if (ecoId >= 0 && ecoFase > 0 && c.liga("eco")) {
                // Three diamonds 14 px apart, centred at the top. Those with index below ecoFase
                // are filled with a dark core, so phase 2 fills the left two.
                int cx = w / 2, y = 6;
                for (int i = 0; i < 3; i++) {
                    int x = cx + (i - 1) * 14;
                    boolean cheio = i < ecoFase;
                    losango(g, x, y + 4, 5, cheio ? 0xFFB04CFF : 0x80301040);
                    if (cheio) losango(g, x, y + 4, 2, 0xFF0A0012);
                }
            }
        }

        for (Ev v : EVENTOS) {
            // Only promotion events whose entity id is the local player show the title.
            if (!"destruicao.promocao".equals(v.fx) || v.id != mc.f_91074_.m_19879_()) continue;
            double t = (agora - v.ini) / 1000.0;
            double al = DestruicaoFx.tituloPromocao(t);
            if (al <= 0.003) continue;
            float esc = 3.0f;
            ChampionsTitleText.titleCentered(g, Component.m_237115_("caminho.visual.destruicao.candidato"),
                    w / 2f, h * 0.30f, 0xE6C8FF, (float) al, esc, 0xB04CFF);
            ChampionsTitleText.titleCentered(g, Component.m_237115_("caminho.visual.destruicao.candidato.sub"),
                    w / 2f, h * 0.30f + 11f * esc, 0xCFA8F0, (float) al * 0.9f, 1.5f, 0x5A1A8A);
        }
        } catch (RuntimeException | LinkageError f) {
            LoggerFactory.getLogger("DMZ/Caminho").warn("visual destruição (tela): {}", f.toString());
        }
    }

    private static int argb(double a, int rgb) {
        // Alpha is clamped to 0–1 and scaled into the top byte. For example, 0.5 gives 128, from
        // rounding 127.5.
        return ((int) Math.round(Math.max(0.0, Math.min(1.0, a)) * 255) << 24) | (rgb & 0xFFFFFF);
    }

    private static void losango(GuiGraphics g, int cx, int cy, int r, int cor) {
        // Draws the diamond one row at a time, with half-width r − |d|. With r = 5 that is 11
        // rows, the middle one 11 px wide.
        for (int d = -r; d <= r; d++) {
            int m = r - Math.abs(d);
            g.m_280509_(cx - m, cy + d, cx + m + 1, cy + d + 1, cor);
        }
    }
}
