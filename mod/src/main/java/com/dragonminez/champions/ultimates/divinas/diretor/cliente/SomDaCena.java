package com.dragonminez.champions.ultimates.divinas.diretor.cliente;

import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.champions.ultimates.divinas.diretor.SonsDivinos;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Som de uma cena, tocado no cliente, com corte e saída suave. Os sons com corte
 * ficam guardados para poderem ser calados pelo dono.
 */
public final class SomDaCena extends AbstractTickableSoundInstance {

    /**
     * Only sounds with a cut are kept here.
     */
    private static final List<SomDaCena> VIVOS = new ArrayList<>();

    private float cheio;
    private final Vec3 lugar;
    private final int alcance;
    private final boolean estereo;
    private final boolean compacta;
    private final boolean seca;
    private int corte;
    private int saida;
    private int idade;
    private UUID dono;

    private SomDaCena(ChampionsUltimateTimeline.Cue cue, Vec3 dono, boolean ambiente) {
        super(SonsDivinos.evento(cue.sound()), SoundSource.PLAYERS, SoundInstance.m_235150_());
        SonsDivinos.Padrao padrao = SonsDivinos.padrao(cue.sound());
        // Ambient sounds keep no position, so ajusta never moves them.
        this.lugar = ambiente ? null : dono;
        this.estereo = padrao != null && padrao.estereo();
        this.compacta = padrao != null;
        this.alcance = padrao == null ? 16 : padrao.alcance();
        // Ambient gets 0.8 of the cue volume, impact 1.0, anything else 0.65: volume 1.0 gives
        // 0.65.
        this.cheio = cue.volume() * (ambiente ? 0.8f
                : (SonsDivinos.noImpacto(cue.sound()) ? 1.0f : 0.65f));
        this.seca = SonsDivinos.seca(cue.sound());
        this.corte = SonsDivinos.corte(cue);
        this.saida = SonsDivinos.saida(cue.sound(), corte);
        this.f_119578_ = false;
        this.f_119579_ = 0;
        this.f_119574_ = cue.pitch();
        // Ambiente e estéreo tocam relativos ao ouvinte, sem atenuação.
        this.f_119582_ = ambiente || estereo;
        this.f_119580_ = this.f_119582_ ? SoundInstance.Attenuation.NONE : SoundInstance.Attenuation.LINEAR;
        // Sets volume and position before the first tick.
        ajusta();
    }

    public static void tocar(ChampionsUltimateTimeline.Cue cue, Vec3 dono, boolean ambiente) {
        tocar(cue, dono, ambiente, null);
    }

    /** Com a assinatura do dono: {@link #calar(UUID)} tira a dele sem cortar a dos outros. */
    public static void tocar(ChampionsUltimateTimeline.Cue cue, Vec3 dono, boolean ambiente, UUID assinatura) {
        SomDaCena novo = new SomDaCena(cue, dono, ambiente);
        novo.dono = assinatura;
        // Finished sounds are pruned before adding.
        VIVOS.removeIf(AbstractTickableSoundInstance::m_7801_);
        // Só os sons com corte podem ser calados depois.
        if (novo.corte > 0) {
            VIVOS.add(novo);
        }
        Minecraft.m_91087_().m_91106_().m_120367_(novo);
    }

    /** Cala os sons sem dono. */
    public static void calar() {
        calar(null);
    }

    /** Solta os sons deste dono: deixam de ser calados junto com ele. */
    public static void herdar(UUID sync) {
        for (SomDaCena vivo : VIVOS) {
            // sync must not be null.
            if (sync.equals(vivo.dono)) {
                vivo.dono = null;
            }
        }
    }

    /** Encerra com uma saída curta os sons do dono e os tira da lista. */
    public static void calar(UUID sync) {
        // A null owner matches sounds without one.
        for (SomDaCena vivo : VIVOS) {
            if (Objects.equals(sync, vivo.dono)) {
                // Som seco sai em 3 ticks, o resto em 20.
                int margem = vivo.seca ? 3 : 20;
                // Only sounds with more time left than the margin are shortened. cheio is scaled
                // by the current fade so the volume doesn't jump: with corte 100, idade 10, saida
                // 30 and margin 20, the sound fades out between ticks 10 and 30.
                if (vivo.corte > vivo.idade + margem) {
                    vivo.cheio *= vivo.resta();
                    vivo.corte = vivo.idade + margem;
                    vivo.saida = margem;
                }
            }
        }
        // Every sound of this owner leaves the list, shortened or not.
        VIVOS.removeIf(vivo -> Objects.equals(sync, vivo.dono));
    }

    private float resta() {
        if (corte <= 0) {
            return 1.0f;
        }
        // Fraction of the fade left, clamped to 0..1: with corte 40 and saida 10, at idade 35 this
        // gives 0.5. Using min(corte, saida) keeps the fade within the sound's length.
        return Math.max(0.0f, Math.min(1.0f, (float) (corte - idade) / Math.min(corte, saida)));
    }

    @Override
    public boolean m_7784_() {
        return true;
    }

    @Override
    public void m_7788_() {
        idade++;
        // Once idade reaches corte the sound ends without a last volume update.
        if (corte > 0 && idade >= corte) {
            m_119609_();
            return;
        }
        ajusta();
    }

    private void ajusta() {
        float volume = cheio * resta();
        if (lugar != null) {
            Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            Vec3 aCena = lugar.m_82546_(camera);
            if (estereo) {
                // Estéreo: o volume cai com a distância até o alcance.
                volume *= (float) Math.max(0.0, 1.0 - aCena.m_82553_() / alcance);
            } else {
                // Compacta: aproxima a posição da câmera na escala do alcance.
                Vec3 ponto = compacta ? camera.m_82549_(aCena.m_82490_(16.0 / alcance)) : lugar;
                this.f_119575_ = ponto.f_82479_;
                this.f_119576_ = ponto.f_82480_;
                this.f_119577_ = ponto.f_82481_;
            }
        }
        this.f_119573_ = volume;
    }
}
