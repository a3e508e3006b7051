package com.dragonminez.champions.divino.visual.grays;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.rede.PacoteVisivel;
import com.dragonminez.champions.divino.visual.VisualDivino;
import com.dragonminez.champions.divino.visual.cliente.IrisDivina;
import com.dragonminez.champions.divino.visual.cliente.VisualJogador;
import com.dragonminez.champions.divino.visual.logica.IrisDef;
import com.dragonminez.champions.divino.visual.logica.VisualConfig;
import com.dragonminez.champions.divino.visual.patamar2.cliente.DadosII;
import com.dragonminez.champions.divino.visual.patamar2.cliente.JogadorII;
import com.dragonminez.champions.divino.visual.patamar2.cliente.RecorteII;
import com.dragonminez.champions.rostos.client.CamadasDesenho;
import com.dragonminez.champions.treinamentomental.cliente.ambiente.TmOlhos;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/** Íris acesa dos Grays: tinta por canal aplicada à textura dos olhos, com o olhar amortecido */
public final class OlhosGraysCamada {

    private OlhosGraysCamada() {}

    public static final ResourceLocation CALMO =
        ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/divino/olhos/grays_calm.png");
    public static final ResourceLocation SEM_PUPILA =
        ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/divino/olhos/grays_pupilless.png");

    /** Repouso por canal R G B: âmbar suave, não laranja gritando */
    static final float[] REPOUSO = {1.00f, 0.90f, 0.76f};
    /** Duração da transição do olhar: 110ms */
    static final float OLHAR_MS = 110f;

    /**
     * Only the first failure is logged; later ones return null silently.
     */
    private static boolean avisou;
    private static final Int2ObjectOpenHashMap<float[]> OLHAR = new Int2ObjectOpenHashMap<>();
    private static long ultimaPoda;
    private static final float[] TINTA = new float[3];
    /** Instante de referência do relógio do olhar */
    private static long base = Long.MIN_VALUE;

    /**
     * Tinta R G B da íris acesa; null quando não há íris acesa para desenhar.
     */
    @Nullable
    public static float[] aceso(AbstractClientPlayer jogador, com.dragonminez.common.stats.character.Character dados) {
        if (!VisualDivino.ligado(VisualConfig.Parte.MARCAS) || jogador == null) return null;
        try {
            // Patamar II: fora da raça Grays, a íris vem do degrau da forma II
            IrisDef irisII = null;
            if (VisualJogador.racaDe(jogador, VisualConfig.Parte.MARCAS) != RacaDivina.GRAYS) {
                irisII = irisII(jogador);
                if (irisII == null) return null;            // sem a forma II, ou o degrau não acendeu
            } else if (!IrisDivina.def(RacaDivina.GRAYS).acesa()) {
                return null;
            }
            if (!VisualDivino.config().gancho("iris", RacaDivina.GRAYS.id)) return null;
            if (CamadasDesenho.ligado() && dados.getFaceFeatureStyle(0) != 0) return null; // máscara cobre
            if (TmOlhos.fechados(jogador)) return null; // olhos fechados no treino mental: sem íris acesa
            // O olhar só vale para a íris própria dos Grays; a do patamar II não o lê
            PacoteVisivel est = irisII != null ? null : VisualJogador.estado(jogador.m_19879_());
            float olhar = olhar(jogador.m_19879_(), est != null && est.bit(1, 1), VisualJogador.agora());
            for (int i = 0; i < 3; i++) {
                // A cor do degrau, quando há, vence o olhar
                TINTA[i] = irisII != null && irisII.temCor()
                    ? ((irisII.cor() >> (16 - 8 * i)) & 255) / 255f
                    : REPOUSO[i] + (1f - REPOUSO[i]) * olhar;
            }
            return TINTA;
        } catch (RuntimeException | LinkageError ex) {
            if (!avisou) {
                avisou = true;
                LogUtil.error(Env.CLIENT, "Visual divino: a íris acesa do Grays falhou (o corpo fica sem ela): {}",
                    String.valueOf(ex));
            }
            return null;
        }
    }

    public static ResourceLocation textura(com.dragonminez.common.stats.character.Character dados) {
        // Even eye types use the pupil-less texture.
        return dados.getEyesType() % 2 == 0 ? SEM_PUPILA : CALMO;
    }

    // ===== Patamar II =====

    /**
     * A {@link IrisDef} do degrau, honrando o gancho {@code irisCor}.
     * Null quando o jogador não tem a forma II dos Grays, a aparência está desligada ou a íris do degrau não acende.
     */
    @Nullable
    private static IrisDef irisII(AbstractClientPlayer jogador) {
        FormaII forma = JogadorII.formaDe(jogador, VisualConfig.Parte.MARCAS);
        if (forma == null || forma.raca != RacaDivina.GRAYS
                || !RecorteII.visual().aparencia()) return null;

        int degrau = JogadorII.degrau(jogador.m_19879_(), RacaDivina.GRAYS);
        IrisDef iris = DadosII.aparencia(RacaDivina.GRAYS.id).iris(degrau);
        if (!iris.acesa()) return null;
        // Com o gancho irisCor desligado, a íris perde a cor própria
        return iris.cor() < 0 || VisualDivino.config().gancho("irisCor", RacaDivina.GRAYS.id) ? iris : iris.semCor();
    }

    /** Olhar amortecido por jogador; passo máx 250ms, poda a cada 10s dos parados há mais de 5s */
    private static float olhar(int id, boolean alvo, long agora) {
        // Time is kept in seconds relative to the first call, so the float t does not lose
        // precision the way epoch milliseconds would.
        if (base == Long.MIN_VALUE) base = agora;
        float t = (agora - base) / 1000f;
        // At most every 10 s, entries untouched for more than 5 s are dropped.
        if (agora - ultimaPoda > 10_000L) {
            ultimaPoda = agora;
            OLHAR.int2ObjectEntrySet().removeIf(e -> t - e.getValue()[1] > 5f);
        }
        float[] e = OLHAR.get(id);
        if (e == null) {
            // Players with no gaze target get 0 without any allocation.
            if (!alvo) return 0f; // quem nunca olhou fica fora da tabela
            OLHAR.put(id, e = new float[]{0f, t});
        }
        // The step is capped at 0.25 s. Since a full transition takes 110 ms, one capped step is
        // still enough to finish it after a pause.
        float dt = Math.max(0f, Math.min(0.25f, t - e[1]));
        e[1] = t;
        // The gaze moves at 1/0.11 per second; a 55 ms step moves it by 0.5.
        e[0] = alvo ? Math.min(1f, e[0] + dt * 1000f / OLHAR_MS) : Math.max(0f, e[0] - dt * 1000f / OLHAR_MS);
        return e[0];
    }
}
