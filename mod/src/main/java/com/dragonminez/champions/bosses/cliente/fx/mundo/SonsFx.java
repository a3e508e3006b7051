package com.dragonminez.champions.bosses.cliente.fx.mundo;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Trilhas sonoras dos eventos de mundo: marcas de tempo por fase e lacos com fade. */
final class SonsFx {

    private SonsFx() {}

    /** @param t    segundos desde o inicio da fase
     *  @param tom  altura do som */
    private record Beat(double t, String som, float vol, float tom) {}

    private static final Beat[] QUEDA = {
            new Beat(0.00, "champions_dash_comet", 0.90f, 0.62f),
            new Beat(0.55, "champions_fall_whoosh", 0.90f, 0.72f),
            new Beat(1.05, "champions_fall_whoosh", 0.75f, 0.50f),
            new Beat(1.50, "champions_explosion_build", 0.95f, 0.85f),
            new Beat(2.25, "champions_ground_impact", 0.90f, 1.00f),
            new Beat(2.25, "champions_ultimate_explosion", 0.62f, 1.00f),
            new Beat(2.25, "halloween_boom_sub", 0.90f, 1.00f),
            new Beat(2.35, "ki_explosion_impact", 0.30f, 0.80f),
            new Beat(3.20, "kiblast_shoot", 0.20f, 0.50f),
            new Beat(4.10, "champions_ground_impact", 0.55f, 0.85f),
            new Beat(4.30, "champions_fall_whoosh", 1.00f, 0.50f),
            new Beat(4.50, "champions_ground_impact", 0.42f, 0.75f),
            new Beat(4.55, "knockback_character", 0.70f, 0.70f),
            new Beat(6.39, "aura_start", 0.75f, 0.90f),
            new Beat(6.75, "champions_ground_impact", 0.50f, 0.70f)};

    /** Marcas em segundos ANTES da chegada (cruzadas com o tempo invertido). */
    private static final Beat[] PRESAGIO = {
            new Beat(3.55, "champions_sun_pressure", 0.70f, 0.80f),
            new Beat(2.85, "champions_ground_impact", 0.34f, 0.62f),
            new Beat(1.70, "champions_fall_whoosh", 0.30f, 0.50f),
            new Beat(0.80, "champions_explosion_build", 0.45f, 0.62f)};

    private static final Beat[] RASTRO = {
            new Beat(0.30, "halloween_fenda_fechamento_ouro", 0.80f, 1.00f),
            new Beat(1.00, "halloween_brilho_magico", 0.45f, 1.00f)};

    /** Ultimo {@code t} ouvido por chave (cruzamento de marcas). */
    private static final Map<String, Double> ANTERIOR = new HashMap<>();

    private static CamaSom cama;
    private static CamaSom carga;
    private static CamaSom segurar;

    /** Nova queda do evento: as marcas voltam a tocar do comeco (o {@code t} zera). */
    static void novaQueda(String id) {
        ANTERIOR.remove(id + "|q");
        // Seeding a value rather than dropping the key lets the very next tick fire marks already
        // crossed. An absent key would only record t. The lower bound is strict, so the seed lies
        // below 0.0 to cover the mark at 0.0.
        ANTERIOR.put(id + "|q", Double.NEGATIVE_INFINITY);
    }

    static void limpar() {
        ANTERIOR.clear();
        parar(cama);
        parar(carga);
        parar(segurar);
        // After a fade is requested the references are dropped, so laco starts fresh instances
        // later.
        cama = carga = segurar = null;
    }

    /** Evento sumiu: os cruzamentos dele sao esquecidos. */
    static void limparEvento(String id) {
        // The segurar loop is left alone because it follows RastroCliente.segurando(), not an
        // event.
        ANTERIOR.keySet().removeIf(k -> k.startsWith(id + "|"));
        parar(cama);
        parar(carga);
        cama = carga = null;
    }

    private static void parar(CamaSom som) {
        if (som != null) som.alvo = 0f;
    }

    private static SoundEvent ev(String nome) {
        return SoundEvent.m_262824_(new ResourceLocation("dragonminez", nome));
    }

    /** One-shot sem posicao e sem atenuacao. */
    private static void tocar(Minecraft mc, String nome, float vol, float tom) {
        // Near-silent shots are skipped. Volume is capped at 1 and pitch floored at 0.5.
        if (vol <= 0.01f) return;
        mc.m_91106_().m_120367_(new SimpleSoundInstance(
                new ResourceLocation("dragonminez", nome), SoundSource.HOSTILE,
                Math.min(1f, vol), Math.max(0.5f, tom),
                SoundInstance.m_235150_(), false, 0, SoundInstance.Attenuation.NONE,
                0.0, 0.0, 0.0, true));
    }

    /** Dispara cada marca cruzada desde o {@code t} anterior (tolera pular trechos). */
    private static void cruzar(Minecraft mc, String chave, Beat[] marcas, double t,
                               float kVol, boolean sobMedida) {
        // The first call for a key only records t and plays nothing. A t that stalls or runs back
        // is recorded silently too. A mark fires when it lies in (previous, t], so a jump of
        // several seconds still fires every mark in between, once each.
        Double anterior = ANTERIOR.put(chave, t);
        if (anterior == null || t <= anterior) return;
        for (Beat b : marcas) {
            // Countdown marks are negated so they can be compared with -rest, which grows. For
            // example, rest going 3.60 to 3.50 gives t going -3.60 to -3.50, which crosses
            // PRESAGIO's 3.55 at -3.55.
            double mt = sobMedida ? -b.t() : b.t();
            if (anterior < mt && mt <= t) tocar(mc, b.som(), b.vol() * kVol, b.tom());
        }
    }

    /** Fade pela distancia: de fora da zona o som some. */
    private static float kPerto(double dist, double raio) {
        return (float) (1.0 - FxMat.ss(raio + 64.0, raio + 400.0, dist));
    }

    static void tique(Minecraft mc, long agora) {
        String dim = mc.f_91073_.m_46472_().m_135782_().toString();
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        boolean queroCama = false, queroCarga = false;
        float volCama = 0f;
        for (MundoFxCena.Evento ev : MundoFxCliente.CENA.eventos()) {
            if (!dim.equals(ev.dim)) continue;
            String id = ev.id + "|";
            // Horizontal distance only; height is ignored. Without a palco the event counts as
            // right here.
            double dist = ev.palco == null ? 0.0
                    : Math.hypot(cam.f_82479_ - ev.palco.I[0], cam.f_82481_ - ev.palco.I[2]);
            float kp = kPerto(dist, ev.raioZona);

            /* O Presagio: as marcas contam o tempo que falta para a chegada. */
            if (ev.estrela != null) {
                double rest = ev.estrela.duracaoMs / 1000.0 - ev.estrela.t(agora);
                cruzar(mc, id + "e", PRESAGIO, -rest, kp, true);
                // The rumble bed only runs during the last 8 s before arrival.
                if (rest < 8.0 && rest > 0.0) {
                    queroCama = true;
                    volCama = 0.26f * kp;
                }
            }

            /* A Queda: marcas, eco distante do impacto e cama ate a cratera. */
            if (ev.queda != null) {
                double t = ev.queda.t(agora);
                // These default times in ms match the 2.25 s impact mark in QUEDA.
                double imp = ev.queda.num("imp", 2250) / 1000.0;
                double crat = ev.queda.num("crat", 5050) / 1000.0;
                cruzar(mc, id + "q", QUEDA, t, kp, false);
                if (kp < 0.05f && dist < 3000.0) {   /* longe: o impacto chega atrasado pela distancia */
                    // The echo is delayed by dist/700 s, so at 1400 blocks it plays 2 s after the
                    // impact. It only runs when kPerto is below 0.05, so near and far impacts do
                    // not both play.
                    cruzar(mc, id + "ql", new Beat[]{
                            new Beat(imp, "halloween_boom_sub", 0.50f, 1.0f),
                            new Beat(imp + 0.05, "champions_ground_impact", 0.35f, 0.7f)},
                            t - dist / 700.0, (float) (1.0 - FxMat.ss(400.0, 3000.0, dist)), false);
                }
                if (t < crat) {
                    queroCama = true;
                    volCama = 0.55f * kp;
                }
            }

            /* O Golpe: carga em laco ate pouco antes do impacto. */
            MundoFxCena.Golpe gp = ev.golpe;
            if (gp != null && dist < ev.raioZona + 96.0f) {
                double t = gp.s.t(agora);
                // Before release, impS is pushed far ahead, so the Golpe marks are never crossed.
                // Dividing by 4 leaves room for adding lancaS.
                double soltaS = gp.soltaMs >= 0 ? (gp.soltaMs - gp.s.inicioMs) / 1000.0
                        : Double.MAX_VALUE / 4;
                double impS = soltaS + gp.lancaS;
                // The charge loop is dropped 0.10 s before impact. When several events qualify,
                // the last one in the list decides queroCarga.
                boolean acumulando = t < impS - 0.10;
                queroCarga = acumulando;
                // The "gs" entry in ANTERIOR makes the converge sound play once per event, until
                // limparEvento or limpar clears it.
                if (gp.soltaMs >= 0 && ANTERIOR.putIfAbsent(id + "gs", 1.0) == null)
                    tocar(mc, "champions_orbs_converge", 0.85f, 1.0f);
                cruzar(mc, id + "g", new Beat[]{
                        new Beat(impS - 0.40, "champions_genki_fire", 0.95f, 1.0f),
                        new Beat(impS, "champions_ultimate_explosion", 0.75f, 1.0f),
                        new Beat(impS, "champions_ground_impact", 0.80f, 1.0f),
                        new Beat(impS, "halloween_boom_sub", 0.85f, 1.0f)}, t, 1f, false);
            }

            /* O Rastro: as aberturas. */
            if (ev.rastro != null && !ev.rastro.espaco)
                cruzar(mc, id + "r", RASTRO, ev.rastro.s.t(agora), kp, false);
        }
        cama = laco(mc, cama, "halloween_rumble_cosmico_loop", queroCama, volCama);
        carga = laco(mc, carga, "champions_genki_charge", queroCarga, 0.72f);
        segurar = laco(mc, segurar, "ki_charge_loop", RastroCliente.segurando(), 1f);
    }

    private static CamaSom laco(Minecraft mc, CamaSom atual, String som, boolean quer,
                                float vol) {
        // A new instance is started only when there is none or the current one reports m_7801_. A
        // loop that is still fading is reused by raising alvo again.
        if (quer && vol > 0.01f && (atual == null || atual.m_7801_())) {
            atual = new CamaSom(ev(som));
            mc.m_91106_().m_120367_(atual);
        }
        if (atual != null) atual.alvo = quer ? vol : 0f;
        return atual;
    }

    /** Coletou a peca do Rastro: senzu + o som de confirmacao. */
    static void coletou() {
        Minecraft mc = Minecraft.m_91087_();
        tocar(mc, "senzu", 1f, 1f);
        tocar(mc, "confirm_menu", 0.60f, 1f);
    }

    /** Laco com fade: o volume persegue {@code alvo} e o som para quando zera. */
    private static final class CamaSom extends AbstractTickableSoundInstance {
        float alvo;

        CamaSom(SoundEvent evento) {
            super(evento, SoundSource.HOSTILE, RandomSource.m_216327_());
            this.f_119578_ = true;
            this.f_119579_ = 0;
            // Starting near zero lets the loop fade in toward alvo.
            this.f_119573_ = 0.001f;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            this.f_119582_ = true;
        }

        @Override
        public void m_7788_() {
            // Volume moves 25% of the remaining gap each tick. Fading out from 0.55 falls below
            // 0.01 after 14 ticks, which ends the loop.
            this.f_119573_ += (alvo - this.f_119573_) * 0.25f;
            if (alvo <= 0f && this.f_119573_ < 0.01f) m_119609_();
        }
    }
}
