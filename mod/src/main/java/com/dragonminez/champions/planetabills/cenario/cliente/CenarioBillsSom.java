package com.dragonminez.champions.planetabills.cenario.cliente;

import com.dragonminez.champions.planetabills.cenario.CenarioBillsRegras;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Ambiente sonoro do Planeta Bills no cliente: um laço ambiente contínuo, sons de água
 * perto do jogador e sons pontuais em intervalos aleatórios.
 */
@OnlyIn(Dist.CLIENT)
final class CenarioBillsSom {

    // Volumes-base, escalados pelo volume do cenário.
    static final float LACO_VOLUME = 0.22f;
    /**
     * The volume-base constants are multiplied by g, the scene volume. At g = 1 the loop aims for
     * 0.22.
     */
    static final float AGUA_VOLUME = 0.25f;
    static final float BRILHO_VOLUME = 0.12f;

    static final float PASSO = 0.025F;

    static final int RAIO_AGUA = 12;     // distância lateral de busca (blocos)
    /**
     * At 20 ticks per second, 60 ticks is about 3 s.
     */
    static final int AGUA_INTERVALO_T = 60;       // tiques (~3 s) mínimos entre sons de água

    private static Laco laco;

    private CenarioBillsSom() {}

    /**
     * Laço ambiente sustentado: o volume anda até {@code alvo} num passo fixo por tique,
     * e o som para quando o alvo e o volume chegam a zero.
     */
    static final class Laco extends AbstractTickableSoundInstance {
        float alvo;

        /**
         * The volume starts just above zero, so the loop fades in from near silence instead of
         * starting at full volume.
         */
        Laco(RandomSource source) {
            super(SoundEvents.f_12431_.m_203334_(), SoundSource.AMBIENT, source);
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 0.0001f;
            this.f_119574_ = 1.0f;
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
        }

        @Override public boolean m_7784_() { return true; }

        @Override
        public void m_7788_() {
            // The volume moves by at most 0.0055 per tick. A fade from 0 to 0.22 takes 40 ticks
            // (about 2 s).
            float diff = alvo - this.f_119573_;
            float step = 0.0055F;
            this.f_119573_ = Math.abs(diff) <= step ? alvo : this.f_119573_ + Math.signum(diff) * step;
            // The loop stops only when the target is zero and the fade-out has reached near
            // silence, so it is never cut off mid-fade.
            if (alvo <= 0.0F && this.f_119573_ <= 0.0001F) this.m_119609_();
        }

        void acabar() { this.m_119609_(); }
    }

    private static int tiques;
    /**
     * Starting at -1000 lets the first water check pass the 60-tick gap at once.
     */
    private static int ultimaAgua = -1000;     // tique do último som de água (gate de intervalo)
    /**
     * -1 means no one-off sound is scheduled. The first one is scheduled lazily, so it does not
     * fire on the first tick.
     */
    private static int proximoBrilho = -1;     // tique do próximo som pontual (intervalos aleatórios)
    private static int conferir;
    // Reutilizado para não alocar BlockPos a cada amostra da varredura da água
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();

    /**
     * Um tique do som de atmosfera. {@code tocar} mantém o som vivo (falso para tudo);
     * {@code noCenario} decide se o volume-alvo é o do cenário ou zero.
     */
    static void tique(Minecraft mc, boolean noCenario, boolean tocar, CenarioBillsRegras r) {
        if (!tocar || mc.f_91073_ == null || mc.f_91074_ == null) {
            parar();
            return;
        }

        // Volume-alvo: o do cenário, ou zero fora dele.
        float g = noCenario ? r.somVolume : 0f;

        // A cada 100 tiques confere se o motor de som ainda toca o laço; se não, recria.
        boolean reassert = false;
        // The counter only advances while a loop exists.
        if (laco != null && ++conferir >= 100) {
            conferir = 0;
            // This is true only if the loop is not marked stopped but the sound engine no longer
            // has it playing.
            reassert = !laco.m_7801_() && !mc.m_91106_().m_120403_(laco);
        }

        // Near-zero volumes below 0.001 never create a loop.
        if (g > 0.001f && (laco == null || laco.m_7801_() || reassert)) {
            // The old loop is ended before it is replaced, so two loops never play together.
            if (laco != null) laco.acabar();
            laco = new Laco(mc.f_91073_.f_46441_);
            mc.m_91106_().m_120367_(laco);
            // The replacement loop gets a full 100 ticks before the next check.
            conferir = 0;
        }

        // Mira o alvo e quem anda é o próprio Laco em m_7788_().
        if (laco != null) laco.alvo = LACO_VOLUME * g;

        // The loop target is still set while paused. The tick counter does not advance then, so
        // the water and one-off timers freeze.
        if (g <= 0.001f || mc.m_91104_()) return;
        tiques++;

        ClientLevel level = mc.f_91073_;
        RandomSource rand = level.f_46441_;
        double px = mc.f_91074_.m_20185_(), py = mc.f_91074_.m_20186_(), pz = mc.f_91074_.m_20189_();

        // ---- Água: superfície de água perto do jogador, com ar logo acima. ----
        // Checa a cada 20 tiques (~1s) e toca no máx. a cada ~3s, para não saturar.
        if (tiques % 20 == 0 && tiques - ultimaAgua >= AGUA_INTERVALO_T) {
            // Up to 4 random samples are taken per check, and the first one that qualifies plays.
            for (int tent = 0; tent < 4; tent++) {
                double ang = rand.m_188500_() * Math.PI * 2.0;
                double dist = rand.m_188500_() * RAIO_AGUA;
                // The vertical offset is -6 to +2 blocks. Because the distance is uniform, samples
                // cluster near the player.
                POS.m_122169_(px + Math.cos(ang) * dist, py + rand.m_188503_(9) - 6.0,
                        pz + Math.sin(ang) * dist);
                if (!level.m_46749_(POS)) continue;
                if (!level.m_6425_(POS).m_205070_(FluidTags.f_13131_)) continue; // tem que ser água

                // Exige ar logo acima: superfície da água, não o miolo de um lago.
                POS.m_122184_(0, 1, 0);
                boolean arAcima = level.m_8055_(POS).m_60795_();
                // This moves back to the water block, so the sound sits at its centre, 0.9 up.
                POS.m_122184_(0, -1, 0);
                if (!arAcima) continue;

                mc.m_91106_().m_120367_(new SimpleSoundInstance(
                        SoundEvents.f_12540_, SoundSource.AMBIENT,
                        AGUA_VOLUME * g, 0.9f + rand.m_188501_() * 0.2f, rand,
                        POS.m_123341_() + 0.5, POS.m_123342_() + 0.9, POS.m_123343_() + 0.5));
                // The gap resets only when a sound actually plays. A failed check retries 20 ticks
                // later.
                ultimaAgua = tiques;
                break;
            }
        }

        // Intervalos aleatórios de 160 a 400 tiques entre um som pontual e o próximo.
        if (proximoBrilho < 0) proximoBrilho = tiques + 160 + rand.m_188503_(241);
        if (tiques < proximoBrilho) return;
        proximoBrilho = tiques + 160 + rand.m_188503_(241);

        // Perto do jogador: até 4 blocos para os lados, de 1 a 4 blocos acima.
        double fx = px + (rand.m_188500_() - 0.5) * 8.0;
        double fy = py + 1.0 + rand.m_188500_() * 3.0;
        double fz = pz + (rand.m_188500_() - 0.5) * 8.0;
        mc.m_91106_().m_120367_(new SimpleSoundInstance(
                SoundEvents.f_144243_, SoundSource.AMBIENT,
                BRILHO_VOLUME * g, 1.2f + rand.m_188501_() * 0.4f, rand, fx, fy, fz));
    }

    static void parar() {
        // The field is cleared before the loop is stopped, so the next tick recreates the loop
        // even if stopping fails.
        Laco l = laco;
        laco = null;
        proximoBrilho = -1;
        if (l != null) {
            // Marca o laço como parado e também o tira do motor de som.
            l.acabar();
            // Failures here are swallowed, because the state above is already reset.
            try {
                Minecraft.m_91087_().m_91106_().m_120399_(l);
            } catch (RuntimeException | LinkageError ignored) { }
        }
    }
}
