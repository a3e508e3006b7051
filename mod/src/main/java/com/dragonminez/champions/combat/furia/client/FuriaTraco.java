package com.dragonminez.champions.combat.furia.client;

import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.common.config.ConfigManager;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * O contorno (traço) da Fúria num lugar só: as cores, os valores de cada quadro e o diagnóstico.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FuriaTraco {

    private FuriaTraco() { }

    // --- As cores da tinta ---
    /** Base do traço. */
    public static final float[] TINTA = {0.0431f, 0.0235f, 0.0314f};
    /** A cor do fio aceso. */
    public static final float[] FIO = {1.0f, 0.3529f, 0.1647f};
    /** Opacidade da tinta. */
    public static final float TINTA_ALFA = 0.96f;

    /** Tamanho do vetor de valores do traço, indexado pelos {@code FORCA.. N_ESPINHOS} abaixo. */
    public static final int N = 8;
    public static final int FORCA = 0;
    public static final int ACENDE = 1;
    public static final int ROMPANTE = 2;
    public static final int ESCORRE = 3;
    public static final int PULSO = 4;
    public static final int ESPINHOS = 5;    // força dos espinhos (0 = invisível)
    public static final int SEMENTE = 6;
    public static final int N_ESPINHOS = 7;

    // --- Diagnóstico ---
    private static long quadro;
    public static volatile String diagCasca = "-";
    public static volatile String diagMascara = "-";
    public static volatile long cascaQuadro = -1;
    public static volatile long compostoQuadro = -1;
    public static volatile int cascaVertices;

    public static volatile String forcarCaminho;

    /** O placar da casca e da máscara, com a idade em quadros (-1 = nunca). */
    public static String diag() {
        // Age is the current frame minus the last marked frame. For example, quadro 100 and
        // cascaQuadro 97 give ha=3q.
        return "traco casca[" + diagCasca + " v=" + cascaVertices
                + " ha=" + (cascaQuadro < 0 ? -1 : quadro - cascaQuadro) + "q]"
                + " mascara[" + diagMascara + " ha=" + (compostoQuadro < 0 ? -1 : quadro - compostoQuadro) + "q]";
    }

    /** Contador de quadros de render, incrementado no começo de cada quadro. */
    public static long quadro() {
        return quadro;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void aoComecarQuadro(TickEvent.RenderTickEvent event) {
        // Only START counts, so the value goes up once per frame. HIGHEST priority lets other
        // handlers of this event read the new frame number.
        if (event.phase == TickEvent.Phase.START) quadro++;
    }

    // --- Configurações do usuário ---

    /** 0 LOW · 1 MEDIUM · 2 para o resto, ou se a config falhar. */
    public static int qualidade() {
        try {
            String q = ConfigManager.getUserConfig().getCinematicQuality();
            // The literal comes first, so a null setting falls through to 2, like any value other
            // than LOW or MEDIUM.
            return "LOW".equals(q) ? 0 : "MEDIUM".equals(q) ? 1 : 2;
        } catch (RuntimeException e) {
            return 2;
        }
    }

    /**
     * "Movimentos reduzidos": atenua o pulso, os espinhos e o rompante do traço.
     */
    public static boolean reduzido() {
        try {
            return ConfigManager.getUserConfig().isChampionsReducedMotion();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * A opção "Reduzir Partículas" do Champions.
     */
    public static boolean poucasParticulas() {
        try {
            return ConfigManager.getUserConfig().isChampionsReducedParticles();
        } catch (RuntimeException e) {
            return false;
        }
    }

    // --- A curva da FORÇA: 0 desliga, 1 no máximo ---

    /** Se o traço está aceso para a entidade {@code id} neste instante. */
    public static boolean visivel(int id, float agora) {
        FuriaCliente.Corpo c = FuriaCliente.corpo(id);
        if (c == null) return false;
        FuriaCliente.Fase f = FuriaCliente.fase(c, agora);
        if (f == FuriaCliente.Fase.ROMPANTE || f == FuriaCliente.Fase.ATIVA || f == FuriaCliente.Fase.FIM) return true;
        // The 0.70 thresholds and the 5-unit break window here must match valores, or visivel and
        // the drawn values disagree.
        if (f == FuriaCliente.Fase.CARGA && c.progresso(agora) >= 0.70f) return true;
        return agora - c.quebraEm() < 5f && c.quebraPct >= 0.70f;
    }

    /** Preenche {@code out} com os valores do traço deste quadro. false = nada aceso. */
    public static boolean valores(int id, float agora, float[] out) {
        // Cleared first, so on a false return out holds only zeros. out needs at least N entries.
        Arrays.fill(out, 0f);
        FuriaCliente.Corpo c = FuriaCliente.corpo(id);
        if (c == null) return false;
        FuriaCliente.Fase f = FuriaCliente.fase(c, agora);
        float forca = 0f, acende = 0f, escorre = 0f;
        switch (f) {
            case CARGA -> {
                float p = c.progresso(agora);
                if (p < 0.70f) break;
                // Force ramps to full over the first 0.03 of progress past 0.70. For example,
                // p=0.715 gives 0.5.
                forca = suave(0.70f, 0.70f + 0.03f, p);
                // Reaches 0.85 only at p=1. For example, p=0.85 gives 0.5 × 0.85 = 0.425.
                acende = Math.min(1f, (p - 0.70f) / 0.30f) * 0.85f;
            }
            case ROMPANTE, ATIVA -> { forca = 1f; acende = 1f; }
            case FIM -> {
                forca = 1f; acende = 1f;
                float u = Math.min(1f, (agora - c.fimEm()) / 24f);
                // Ease-out over 24, the FIM clip length. For example, u=0.5 gives escorre 0.75.
                escorre = 1f - (1f - u) * (1f - u);
            }
            default -> { }
        }
        float uq = agora - c.quebraEm();
        // Outside ATIVA, a recent break replaces the phase values. For example, uq=2.5 gives forca
        // 0.5 and escorre 0.175.
        if (f != FuriaCliente.Fase.ATIVA && uq >= 0f && uq < 5f && c.quebraPct >= 0.70f) {
            // Logo depois de uma quebra a força decai ao longo de 5 unidades de tempo.
            forca = 1f - uq / 5f;
            acende = Math.min(1f, (c.quebraPct - 0.70f) / 0.30f) * 0.85f;
            escorre = 0.35f * uq / 5f;
        }
        if (forca <= 0.002f) return false;

        // ROMPANTE: sobe por 2 após o estouro e depois decai exponencialmente.
        float ur = agora - c.estouroEm();
        // ur=1 gives 0.5 and ur=6 gives about 0.37. The cut to zero below 0.01 happens near
        // ur=20.4.
        float rompante = ur < 0 ? 0f : ur < 2f ? ur / 2f : (float) Math.exp(-(ur - 2f) / 4f);
        if (rompante < 0.01f) rompante = 0f;

        // PULSO: duas batidas por ciclo, a segunda mais fraca; mais fraco ainda na CARGA.
        float pulso = 0f;
        if (f != FuriaCliente.Fase.LIVRE) {
            // The 0.5 floor caps the beat offsets at 2 and 22. With tom=1, the strong beat comes 1
            // after batidaEm and the weaker one 11 after.
            float tom = Math.max(0.5f, c.batidaTom());
            float lub = agora - (c.batidaEm() + 1f / tom);
            float dub = agora - (c.batidaEm() + 11f / tom);
            pulso = Math.max(envelope(lub), 0.55f * envelope(dub));
            if (f == FuriaCliente.Fase.CARGA) pulso *= 0.6f;
        }

        // ESPINHOS: sobem em 1,5, decaem até o fim da duração e são suavizados.
        float ue = agora - c.espinhosEm();
        // The floor of 2 keeps de - 1.5 at least 0.5, so the decay never divides by zero or a
        // negative.
        float de = Math.max(2f, c.espinhosDur());
        float esp = ue < 0 ? 0f : ue < 1.5f ? ue / 1.5f : Math.max(0f, 1f - (ue - 1.5f) / (de - 1.5f));
        esp = esp * esp * (3f - 2f * esp) * c.espinhosForca();

        if (reduzido()) { pulso *= 0.6f; esp *= 0.5f; rompante *= 0.6f; }
        out[FORCA] = forca; out[ACENDE] = acende; out[ROMPANTE] = rompante; out[ESCORRE] = escorre;
        out[PULSO] = pulso; out[ESPINHOS] = esp; out[SEMENTE] = c.espinhosSemente();
        out[N_ESPINHOS] = esp > 0.004f ? c.espinhosN() : 0f;
        return true;
    }

    /** A espessura do contorno, limitada entre 2,5 e 4. */
    public static float espessura(float ppb) {
        // ppb=50 gives 3.0. The limits take over below about 8.3 and above about 133.3.
        return Math.max(2.5f, Math.min(4f, 2.4f + ppb * 0.012f));
    }

    static float envelope(float x) { // 0 antes do início; sobe até 0,6; depois decai
        if (x < 0) return 0f;
        if (x < 0.6f) return x / 0.6f;
        return (float) Math.exp(-(x - 0.6f) / 2.2f);
    }

    static float suave(float a, float b, float x) {
        // Needs a < b, since a == b divides by zero.
        float k = Math.max(0f, Math.min(1f, (x - a) / (b - a)));
        return k * k * (3f - 2f * k);
    }

    /** O tempo do contorno, do relógio da luta. */
    public static float agora() {
        return FightClock.now();
    }

    /** Se a entidade é o jogador local em primeira pessoa. */
    public static boolean primeiraPessoaLocal(Entity e) {
        Minecraft mc = Minecraft.m_91087_();
        return e == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
    }
}
