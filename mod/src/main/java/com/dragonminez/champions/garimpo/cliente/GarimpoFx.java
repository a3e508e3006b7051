/*
 * Turns effect messages from the server into client-side sounds, timestamps and calls into the
 * scene, HUD and tremor code. receber switches on the message's effect name and reads numeric
 * extras through inteiro, which falls back to a default. It stamps the current time from
 * GarimpoCliente.agora() into fields here or in GarimpoCliente and GarimpoHud, so other code can
 * animate from that instant. Positional sounds go through som, which does nothing without a loaded
 * level. Katchin strike sounds go through golpe instead, which reuses a fixed set of slots and
 * fades out the voice a reused slot was still playing.
 */
package com.dragonminez.champions.garimpo.cliente;

import com.dragonminez.champions.garimpo.cliente.fx.GxPaleta;
import com.dragonminez.champions.garimpo.cliente.fx.GxVozes;
import com.dragonminez.champions.garimpo.rede.GarimpoFxS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoMapaS2C;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

/**
 * Efeitos do garimpo no cliente. O servidor manda a razão; o cliente decide como isso
 * soa e onde acende.
 */
public final class GarimpoFx {
    private GarimpoFx() {}

    /** Último instante em que veio um pop de portal, por portal. */
    static final Map<String, Long> portalPopMs = new HashMap<>();
    /**
     * Same shape as portalPopMs, but receber fills it instead of portalPopMs when the pop carries
     * "dobra" = "1", so each message lands in exactly one of the two maps.
     */
    static final Map<String, Long> portalDobraMs = new HashMap<>();
    /**
     * These three timestamps hold -1 until their event arrives, and again after limpar; receber
     * overwrites them with agora.
     */
    static long danoForaMs = -1L;
    static long desabamentoMs = -1L;
    static long ondaMs = -1L;

    /**
     * Resets only the state held in this class; the per-dock and per-extractor timestamps in
     * GarimpoCliente and GarimpoHud are left as they are.
     */
    static void limpar() {
        portalPopMs.clear();
        portalDobraMs.clear();
        ondaMs = desabamentoMs = danoForaMs = -1L;
    }

    /**
     * Built once when the class loads, as events in the "dragonminez" namespace.
     */
    static final SoundEvent COLETA_POP_CAPSULA = coleta("coleta.pop_capsula");
    static final SoundEvent COLETA_KATCHIN_GOLPE = coleta("coleta.katchin_golpe");
    static final SoundEvent COLETA_KATCHIN_ABRE = coleta("coleta.katchin_abre");
    static final SoundEvent COLETA_DOCA_ENCAIXE = coleta("coleta.doca_encaixe");

    static SoundEvent coleta(String nome) {
        return SoundEvent.m_262824_(new ResourceLocation("dragonminez", nome));
    }

    /**
     * A missing key reads as "" and a non-numeric value also fails to parse, so both return
     * padrao; a key mapped to null likewise ends in NumberFormatException and padrao. For example,
     * with no "doca" extra, inteiro(dados, "doca", 0) gives 0.
     */
    static int inteiro(Map<String, String> m, String chave, int padrao) {
        try {
            return Integer.parseInt(m.getOrDefault(chave, ""));
        } catch (NumberFormatException e) {
            return padrao;
        }
    }

    static void receber(GarimpoFxS2C fx) {
        Map<String, String> dados = fx.extraMapa();
        long agora = GarimpoCliente.agora();
        Minecraft mc = Minecraft.m_91087_();
        // Effect names that no case matches fall to the empty default and are ignored.
        switch (fx.fx) {
            case "portal_pop" -> {
                String pista = dados.getOrDefault("portal", "");
                if ("1".equals(dados.get("dobra"))) portalDobraMs.put(pista, agora);
                else portalPopMs.put(pista, agora);
                som(fx.x, fx.y, fx.z, COLETA_POP_CAPSULA, 1.2F, 1.0F);
            }
            case "entrada" -> GarimpoCenas.entrada(
                    inteiro(dados, "teleporteMs", 900), "1".equals(dados.get("tardio")));
            case "chegada" -> GarimpoCenas.chegada(
                    inteiro(dados, "doca", 0), inteiro(dados, "cascaMs", 3000));
            case "caiu" -> GarimpoCenas.caiu(
                    fx.x, fx.y, fx.z, dados.getOrDefault("perdas", ""));
            case "resgate" -> GarimpoCenas.resgate(
                    inteiro(dados, "doca", 0), inteiro(dados, "esperaMs", 5000));
            case "saida" -> GarimpoCenas.saida(inteiro(dados, "teleporteMs", 1200));
            case "doca_barrada" -> {
                int doca = inteiro(dados, "doca", -1);
                // Only indices 0 to 2 have a per-dock slot. A missing "doca" defaults to -1,
                // which, like any out-of-range value, shows the general refusal instead.
                if (doca >= 0 && doca < 3) GarimpoHud.docaRecusaMs[doca] = agora;
                else GarimpoHud.recusaNaDoca();
            }
            case "saida_segura" ->
                    GarimpoHud.saidaComecou(agora, inteiro(dados, "ms", 3000));
            case "saida_cancelada" -> GarimpoHud.saidaParou(agora);
            case "veio_golpe" -> {
                // A missing "veio" looks up key -1. When the lookup returns null, no timestamp is
                // set, but the sound below still plays.
                GarimpoCliente.Veio v = GarimpoCliente.veios.get(inteiro(dados, "veio", -1));
                if (v != null) v.golpeMs = agora;
                boolean fratura = "1".equals(dados.get("fratura"));
                // A fracture plays the first sound at a fixed pitch of 1.6. Otherwise the pitch is
                // 0.9 plus up to 0.25 at random, so it falls between 0.9 and 1.15.
                som(fx.x, fx.y, fx.z, fratura ? SoundEvents.f_144243_ : SoundEvents.f_144245_,
                        fratura ? 1.0F : 0.8F, fratura ? 1.6F : 0.9F + (float) Math.random() * 0.25F);
            }
            case "veio_aberto" ->
                    som(fx.x, fx.y, fx.z, SoundEvents.f_276532_, 1.0F, 1.4F);
            case "veio_quebrou" -> {
                GarimpoCliente.Veio v = GarimpoCliente.veios.get(inteiro(dados, "veio", -1));
                if (v != null) {
                    v.estouroMs = agora;
                    // The burst flies toward the player whose UUID is in "para" when that player
                    // is in the client level; otherwise it targets the effect position itself.
                    var alvo = jogador(dados.get("para"));
                    if (alvo != null) {
                        v.alvoX = alvo.m_20185_(); v.alvoY = alvo.m_20186_(); v.alvoZ = alvo.m_20189_();
                    } else {
                        v.alvoX = fx.x; v.alvoY = fx.y; v.alvoZ = fx.z;
                    }
                    // Only a vein whose r has tipo 1 adds the second sound and the rare-vein
                    // tremor.
                    boolean rico = v.r != null && v.r.tipo() == 1;
                    som(fx.x, fx.y, fx.z, SoundEvents.f_144050_, 1.1F, 0.9F);
                    if (rico) {
                        som(fx.x, fx.y, fx.z, SoundEvents.f_11700_, 0.5F, 1.5F);
                        GarimpoTremor.veioRaro(fx.x, fx.y, fx.z);
                    }
                }
            }
            case "ganho" -> {
                // The ore name, "ferro" when absent, becomes an index that selects both the
                // translation key suffix and the colour passed to ganho.
                int id = GxPaleta.minerio(dados.getOrDefault("minerio", "ferro"));
                String nome = Component.m_237115_("garimpo.minerio." + GxPaleta.MINERIO_ID[id]).getString();
                GarimpoCliente.ganho(Component.m_237110_("garimpo.hud.ganho",
                        dados.getOrDefault("qtd", "?"), nome).getString(),
                        GxPaleta.MINERIO[id], fx.x, fx.y, fx.z);
                // Played on the local player rather than at a world position, with pitch 1.2 plus
                // up to 0.3 at random.
                if (mc.f_91074_ != null)
                    mc.f_91074_.m_5496_(SoundEvents.f_11871_, 0.35F, 1.2F + (float) Math.random() * 0.3F);
            }
            case "doca_guardou" -> {
                int doca = inteiro(dados, "doca", 0);
                if (doca >= 0 && doca < 3) GarimpoCliente.docaGuardouMs[doca] = agora;
                som(fx.x, fx.y, fx.z, COLETA_DOCA_ENCAIXE, 0.8F, 1.0F);
            }
            case "capsula_ejetada" -> {
                int n = inteiro(dados, "extratora", -1);
                if (n >= 0 && n < 3) GarimpoCliente.extratoraEjetouMs[n] = agora;
                som(fx.x, fx.y, fx.z, SoundEvents.f_11937_, 0.8F, 0.8F);
            }
            case "capsula_pega" ->
                    som(fx.x, fx.y, fx.z, SoundEvents.f_11677_, 0.9F, 1.1F);
            case "capsula_entregue" -> {
                // This message names no dock, so the dock is chosen by horizontal distance from
                // the effect position; nothing is stamped when there is no map.
                int doca = docaMaisPerto(fx.x, fx.z);
                if (doca >= 0) GarimpoCliente.docaLancouMs[doca] = agora;
                // A missing "capsula" is stored under key -1.
                GarimpoCliente.capsulaEntregueMs.put(inteiro(dados, "capsula", -1), agora);
                som(fx.x, fx.y, fx.z, SoundEvents.f_11932_, 1.0F, 0.9F);
            }
            case "extratora_destrava" -> {
                int n = inteiro(dados, "extratora", -1);
                if (n >= 0 && n < 3) GarimpoCliente.extratoraDestravouMs[n] = agora;
                som(fx.x, fx.y, fx.z, SoundEvents.f_11736_, 1.2F, 0.9F);
            }
            case "extratora_dominada" ->
                    som(fx.x, fx.y, fx.z, SoundEvents.f_11739_, 1.0F, 1.1F);
            case "extratora_superaquece" ->
                    som(fx.x, fx.y, fx.z, SoundEvents.f_11937_, 1.2F, 0.6F);
            case "extratora_desliga" ->
                    som(fx.x, fx.y, fx.z, SoundEvents.f_11738_, 1.2F, 0.8F);
            case "katchin_abre" -> {
                GarimpoCliente.katchinAbriuMs = agora;
                som(fx.x, fx.y, fx.z, COLETA_KATCHIN_ABRE, 2.0F, 1.0F);
                GarimpoTremor.katchin(fx.x, fx.y, fx.z);
            }
            case "katchin_golpe" -> {
                GarimpoCliente.katchinGolpeMs = agora;
                golpe(fx.x, fx.y, fx.z);
            }
            case "katchin_rachou" -> {
                GarimpoCliente.katchinQuebrouMs = agora;
                som(fx.x, fx.y, fx.z, SoundEvents.f_11913_, 2.0F, 0.7F);
                som(fx.x, fx.y, fx.z, SoundEvents.f_144050_, 2.0F, 0.6F);
            }
            case "katchin_falhou" ->
                    som(fx.x, fx.y, fx.z, SoundEvents.f_12055_, 2.0F, 0.5F);
            case "desabamento" -> {
                desabamentoMs = agora;
                if (mc.f_91074_ != null)
                    mc.f_91074_.m_5496_(SoundEvents.f_11738_, 1.0F, 0.5F);
                // "etapa" defaults to 1 when absent or unreadable.
                GarimpoTremor.desabamento(inteiro(dados, "etapa", 1));
            }
            case "tremor_cfg" -> GarimpoTremor.config(dados);
            case "dano_fora" -> danoForaMs = agora;
            case "saqueador" -> {
                if (mc.f_91074_ != null)
                    mc.f_91074_.m_5496_(SoundEvents.f_12170_.m_203334_(), 0.6F, 0.6F);
            }
            case "onda_veios" -> {
                ondaMs = agora;
                if (mc.f_91074_ != null)
                    mc.f_91074_.m_5496_(SoundEvents.f_276532_, 0.6F, 1.0F);
            }
            default -> {}
        }
    }

    /** Índice da doca mais perto de (x, z); -1 sem mapa. */
    static int docaMaisPerto(double x, double z) {
        GarimpoMapaS2C m = GarimpoCliente.mapa;
        if (m == null) return -1;
        int melhor = -1;
        double menorDist = Double.MAX_VALUE;
        for (var d : m.docas) {
            // Squared horizontal distance; y is ignored. Docks with idx outside 0 to 2 are
            // skipped. For example, with dock 0 at x=0 and dock 1 at x=10, a point at x=7 gives 49
            // against 9, so 1 is returned.
            double dist = (d.x() - x) * (d.x() - x) + (d.z() - z) * (d.z() - z);
            if (dist < menorDist && d.idx() >= 0 && d.idx() < 3) {
                menorDist = dist;
                melhor = d.idx();
            }
        }
        return melhor;
    }

    /**
     * Returns null for a null or empty string, when no level is loaded, or when UUID.fromString
     * rejects the text; otherwise it returns the level's lookup result.
     */
    static Player jogador(String uuid) {
        var mc = Minecraft.m_91087_();
        if (uuid == null || uuid.isEmpty() || mc.f_91073_ == null) return null;
        try {
            return mc.f_91073_.m_46003_(UUID.fromString(uuid));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Vagas para as vozes de golpe do Katchin. */
    static final GxVozes GOLPES = new GxVozes(3, 90, 2000);
    // A voz que toca em cada vaga; é solta quando a vaga é reaproveitada.
    private static final Voz[] VOZES_GOLPE = new Voz[3];

    /**
     * A strike needs a free slot from GOLPES at the current time. A negative slot means the strike
     * is dropped silently. If the voice previously held by the slot has not stopped yet, it is
     * released so it fades, then replaced by a new voice with pitch 0.95 to 1.05 that is queued on
     * the sound manager.
     */
    static void golpe(double x, double y, double z) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        int vaga = GOLPES.pedir(GarimpoCliente.agora());
        if (vaga < 0) return;
        Voz vozVelha = VOZES_GOLPE[vaga];
        if (vozVelha != null && !vozVelha.m_7801_()) vozVelha.soltar();
        Voz voz = new Voz(COLETA_KATCHIN_GOLPE, 0.35F, 0.95F + (float) Math.random() * 0.1F, x, y, z);
        VOZES_GOLPE[vaga] = voz;
        mc.m_91106_().m_120367_(voz);
    }

    /** Som de golpe que some em poucos tiques depois de solto. */
    static final class Voz extends AbstractTickableSoundInstance {
        /**
         * -1 means not released; from 0 it counts ticks since soltar was called.
         */
        private int soltando = -1;

        Voz(SoundEvent som, float vol, float altura, double x, double y, double z) {
            super(som, SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.f_119573_ = vol;
            this.f_119574_ = altura;
            this.f_119575_ = x;
            this.f_119576_ = y;
            this.f_119577_ = z;
            this.f_119578_ = false; // sem loop: morre no fim da amostra
            // No start delay, a world-anchored position and linear fall-off with distance.
            this.f_119579_ = 0;
            this.f_119582_ = false;
            this.f_119580_ = SoundInstance.Attenuation.LINEAR;
        }

        /** Pede o fim do golpe: desce o volume e se desfaz sozinha poucos tiques depois. */
        void soltar() {
            // Only the first call starts the fade; later calls do not restart the count.
            if (soltando < 0) soltando = 0;
        }

        @Override
        public void m_7788_() {
            // Each tick after release multiplies the volume by 0.35 and stops the sound on the
            // third. From 0.35 the volume goes to 0.1225, then 0.0429, then 0.0150, and the sound
            // stops.
            if (soltando < 0) return;
            soltando++;
            f_119573_ *= 0.35F;
            if (soltando >= 3) m_119609_();
        }
    }

    /**
     * The final false passes no distance delay, so the sound starts immediately wherever the
     * listener is.
     */
    static void som(double x, double y, double z, SoundEvent som, float vol, float altura) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || som == null) return;
        mc.f_91073_.m_7785_(x, y, z, som, SoundSource.PLAYERS, vol, altura, false);
    }
}
