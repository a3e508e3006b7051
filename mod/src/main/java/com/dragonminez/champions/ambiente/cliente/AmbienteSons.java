/*
 * Plays the client's ambient and countdown sounds, advanced by each call to tick. A single looping
 * wind instance fades toward a volume target set from the theme intensity, and thunder and bat
 * one-shots fire when sky time crosses scheduled moments since the previous tick. contador turns
 * each drop in whole seconds of the remaining countdown into ticks, minute chimes and finale
 * sounds, handing dawn-themed counters to amanhecer. Static fields keep the previous sky time and
 * second so each event plays once; limpar stops the loop and clears that memory.
 */
package com.dragonminez.champions.ambiente.cliente;

import com.dragonminez.champions.ambiente.comum.AmanhecerPlacaCalc;
import com.dragonminez.champions.ambiente.comum.AmbienteTema;
import com.dragonminez.champions.ambiente.rede.ContadorS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** Sons de ambiente e da contagem regressiva. */
final class AmbienteSons {

    private AmbienteSons() {}

    static final String VENTO = "halloween_vento_loop";
    static final String TROVAO = "halloween_trovao_distante";
    static final String MORCEGOS = "halloween_morcegos_onda";
    static final String TIQUE = "halloween_relogio_tique";
    static final String TAQUE = "halloween_relogio_taque";
    static final String GRAVE = "halloween_relogio_grave";
    static final String SINO = "halloween_sino_distante";
    static final String FINAL = "halloween_contagem_final_10s";
    static final String ZERO_FOGOS = "halloween_fogos_fantasmas_a";
    static final String ZERO_ABOBORA = "halloween_abobora_explode";
    static final String ZERO_SUB = "halloween_sub_drop";

    /**
     * The single wind loop; replaced when null or stopped.
     */
    private static Laco laco;

    // controle de contagem regressiva
    private static long ultimoSeg = Long.MIN_VALUE;
    private static long ultimoAlvo;
    /**
     * NaN means no previous sky time, so the first tick only records tc.
     */
    private static double ultimoT = Double.NaN;

    static void limpar() {
        if (laco != null) laco.parar();
        laco = null;
        ultimoSeg = Long.MIN_VALUE;
        ultimoT = Double.NaN;
    }

    /**
     * Every name is resolved in the dragonminez namespace.
     */
    static SoundEvent ev(String nome) {
        return SoundEvent.m_262824_(new ResourceLocation("dragonminez", nome));
    }

    // UI (ambiente uniforme)
    static void ui(Minecraft mc, String nome, float vol) {
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ev(nome), 1f, vol));
    }

    // diegético (tique/ambiente 3D próximo)
    static void em(Minecraft mc, String nome, Vec3 p, float vol) {
        // Positioned one-shot in the AMBIENT category at p with a random seed.
        mc.m_91106_().m_120367_(new SimpleSoundInstance(ev(nome), SoundSource.AMBIENT,
                vol, 1f, SoundInstance.m_235150_(), p.f_82479_, p.f_82480_, p.f_82481_));
    }

    static void tick(Minecraft mc) {
        boolean show = AmbienteCliente.showTocando();
        AmbienteTema t = AmbienteCliente.tema();
        float k = AmbienteCliente.intensidade();
        // The wind is wanted only with a theme, intensity above 0.05, no show playing and the
        // ambience switched on.
        boolean querLaco = t != null && k > 0.05f && !show && AmbienteCliente.ligado();

        // ciclo de vida do laço de vento: ativo enquanto "querLaco" (não é show).
        if (querLaco && (laco == null || laco.m_7801_())) {
            // Since Laco stops itself after fading out, a fresh instance is started whenever the
            // wind is wanted again.
            laco = new Laco(ev(VENTO));
            mc.m_91106_().m_120367_(laco);
        }
        if (laco != null) laco.alvo = querLaco ? 0.22f * k : 0f;

        // sons pontuais (trovão, morcegos) pelo tempo do céu
        double tc = AmbienteCliente.tempoCeu();
        double antes = ultimoT;
        ultimoT = tc;
        // Only a forward step of less than 2 s plays events; the first tick, a rewind or a jump
        // plays nothing.
        if (!Double.isNaN(antes) && tc > antes && tc - antes < 2.0 && t != null && k > 0.2f && !show) {
            if (t.raios && !AmbienteCliente.reduzido()) {
                long idx = (long) Math.floor(tc / 37.0);
                // Flashes are looked up in 37 s slots; checking the previous slot too catches a
                // late flash whose thunder lands in the current slot.
                for (long i = idx - 1; i <= idx; i++) {
                    double ts = AmbienteCeu.raioEm(i);
                    // trovão chega ~1.4s após o clarão
                    if (!Double.isNaN(ts) && ts + 1.4 > antes && ts + 1.4 <= tc) {
                        // Thunder plays once, on the tick whose window (antes, tc] contains the
                        // flash time plus 1.4 s.
                        ui(mc, TROVAO, 0.32f * k);
                    }
                }
            }
            if (t.morcegos) {
                long b = (long) Math.floor(tc / 26.0);
                double tb = b * 26.0 + 2.0;
                // Bats fire 2 s into every third 26 s slot, e.g. at sky times 2, 80 and 158.
                if (b % 3L == 0 && tb > antes && tb <= tc) {
                    ui(mc, MORCEGOS, 0.22f * k);
                }
            }
        }

        contador(mc, t, k, show);
    }

    static void contador(Minecraft mc, AmbienteTema t, float k, boolean show) {
        ContadorS2C c = AmbienteCliente.contador();
        if (c == null) {
            ultimoSeg = Long.MIN_VALUE;
            return;
        }
        long rest = AmbienteCliente.restanteMs();
        // floorDiv keeps whole seconds counting down past zero: 500 ms gives 0 and -500 ms gives
        // -1.
        long seg = Math.floorDiv(rest, 1000);

        // novo contador (alvo mudou): só sincroniza, não solta tique
        if (c.alvoMs() != ultimoAlvo) {
            ultimoAlvo = c.alvoMs();
            ultimoSeg = seg;
            return;
        }
        long antes = ultimoSeg;
        ultimoSeg = seg;
        // Plays nothing on the first reading, when the second did not drop, or when it fell by
        // more than 3, e.g. 120 to 110.
        if (antes == Long.MIN_VALUE || seg >= antes || antes - seg > 3) return; // saltou muito
        if (show || !AmbienteCliente.ligado()) return;

        // Natal: a contagem não toca sons aqui.
        if ("natal".equals(c.tema())) return;

        // Amanhecer: sons próprios, tocados na posição da placa.
        if (AmanhecerPlacaCalc.dele(c.tema())) {
            amanhecer(mc, c, antes, seg);
            return;
        }

        Vec3 p = AmbienteCliente.posContador();
        double dist = AmbienteCliente.distanciaContador();
        boolean noTema = t != null && k > 0.2f && c.tema().equals(t.id);

        // Visits each second crossed since the last tick, so a drop from 12 to 10 handles 11 and
        // 10.
        for (long s = antes - 1; s >= seg; s--) {
            // Reaching 9 s left starts the final ten-second track.
            if (s == 9) {
                if (dist < 160 || noTema) ui(mc, FINAL, 0.9f);
            } else if (s == -1) {
                if (p != null && dist < 200) {
                    em(mc, ZERO_FOGOS, p, 6f);
                    em(mc, ZERO_ABOBORA, p, 4f);
                }
                if (dist < 160 || noTema) ui(mc, ZERO_SUB, 0.7f);
            } else if (s >= 9) {
                // Within 48 blocks, the last minute ticks with alternating sounds; above a minute,
                // only whole minutes chime, e.g. at s 119.
                if (p != null && dist < 48 && s < 60) {
                    em(mc, (s & 1L) == 0 ? TIQUE : TAQUE, p, 2.2f);
                } else if (p != null && dist < 48 && (s + 1) % 60 == 0) {
                    em(mc, GRAVE, p, 2.6f);
                }
                // Hourly bell when the counter's theme matches the active one, e.g. at s 3599.
                if (noTema && (s + 1) % 3600 == 0 && s > 60) ui(mc, SINO, 0.55f);
            }
        }
    }

    static void amanhecer(Minecraft mc, ContadorS2C c, long antes, long seg) {
        // A placa adiada não toca som algum.
        if ("amanhecer_adiado".equals(c.tema())) return;
        if (!AmbienteCliente.contadorLigado()) return;
        // Só perto da placa: sem posição ou longe demais, silêncio.
        Vec3 p = AmbienteCliente.posContador();
        if (p == null || AmbienteCliente.distanciaContador() >= 48) return;
        // Example with entrega 30: ticks at s 39 down to 30, the delivery sound at 29, and a
        // minute sound at s 59, 119 and so on up to 899.
        long entrega = Math.round(ContadorAurora.entregaS());
        for (long s = antes - 1; s >= seg; s--) {
            if (s == entrega - 1) em(mc, "amanhecer_placa_entrega", p, 3f);
            else if (s >= entrega && s < entrega + 10) em(mc, "amanhecer_placa_tique", p, 3f);
            else if ((s + 1) % 60 == 0 && s + 1 <= 900 && s + 1 > entrega) {
                em(mc, "amanhecer_placa_minuto", p, 3f);
            }
        }
    }

    /** laço do vento: fade para o alvo, minimamente suave. */
    static final class Laco extends AbstractTickableSoundInstance {
        /**
         * Volume the loop fades toward; 0 makes it fade out and stop.
         */
        float alvo = 0f;

        Laco(SoundEvent ev) {
            super(ev, SoundSource.AMBIENT, SoundInstance.m_235150_());
            // Looping, relative and unattenuated, so it plays at the listener at the same level
            // wherever they stand, starting almost silent.
            this.f_119578_ = true; // looping
            this.f_119579_ = 0;
            this.f_119573_ = 0.001f;
            this.f_119582_ = true; // relativo
            this.f_119580_ = SoundInstance.Attenuation.NONE;
        }

        @Override
        public void m_7788_() {
            // Closes 5% of the gap per tick, e.g. from 0.001 toward 0.22 the first step reaches
            // about 0.012.
            f_119573_ += (alvo - f_119573_) * 0.05f;
            // Stops only once faded below 0.005 with a target of zero, so it never cuts off at
            // full volume.
            if (alvo <= 0f && f_119573_ < 0.005f) m_119609_();
        }

        void parar() { m_119609_(); }

        @Override
        public boolean m_7784_() {
            return true;
        }
    }
}
