package com.dragonminez.champions.divino.visual.cliente;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.rede.PacoteVisivel;
import com.dragonminez.champions.divino.visual.VisualDivino;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.dragonminez.champions.divino.visual.logica.VisualConfig;
import com.dragonminez.champions.divino.visual.patamar2.cliente.DadosII;
import com.dragonminez.champions.divino.visual.patamar2.cliente.JogadorII;
import com.dragonminez.champions.divino.visual.patamar2.cliente.RecorteII;
import com.dragonminez.champions.divino.visual.patamar2.cliente.VerdadeiroII;
import com.dragonminez.champions.divino.visual.saiyan.AparenciaSaiyan;
import com.dragonminez.champions.transformation.client.TransformacaoClient;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;

/**
 * Aparência de cada raça divina no cliente: cor do cabelo, da íris e da cauda do jogador.
 */
public final class AparenciaDivina {

    private AparenciaDivina() {}

    /**
     * Keyed by race id. ConcurrentHashMap rejects null keys and values, so registrar drops a null
     * id or implementation instead of passing it on.
     */
    private static final Map<String, Raca> REGISTRO = new ConcurrentHashMap<>();

    public interface Raca {
        /**
         * Ajusta a cor do cabelo conforme a raça.
         *
         * @param escuro a cor de cabelo do personagem
         * @param visivel os valores visíveis do jogador, ou null
         * @param tmp um vetor RGB reutilizado entre chamadas
         */
        float[] cabelo(float[] escuro, float[] base, @Nullable int[] visivel, float[] tmp);
        /**
         * Ajusta a cor da íris conforme a raça.
         *
         * @param visivel os valores visíveis do jogador, ou null
         */
        float[] iris(float[] base, @Nullable int[] visivel, float[] tmp);
        float[] cauda(float[] ruivo, float[] base, @Nullable int[] visivel, float[] tmp);
    }

    /**
     * Shared result buffers. The array returned by cabelo or cauda may be one of these, so the
     * next call overwrites it. Callers copy it if they keep it.
     */
    private static final float[] TMP_CABELO = new float[3];
    private static final float[] TMP_CAUDA = new float[3];
    /** A cauda de cada personagem sai da sua bodyColor2, não de um padrão para todos. */
    private static final float[] TMP_PERSONAGEM = new float[3];
    /** Cor padrão da cauda, usada quando o personagem não traz bodyColor2. */
    private static final float[] CAUDA_PADRAO = {0.34117648F, 0.12941177F, 0.09019608F};

    /** Cache das opções da aparência saiyan, invalidado pela versão do recurso. */
    private record Saiyan(int versao, boolean interior, boolean plenaQuente) {}
    /**
     * Volatile, so a reader sees a whole record. Two threads may rebuild it at once, and the last
     * write wins with the same content.
     */
    private static volatile Saiyan saiyan;

    private static Saiyan saiyan() {
        Saiyan c = saiyan;
        int v = VisualRecursos.versao();
        // Rebuilt on first use and each time the resource version changes, so edited options apply
        // without a restart.
        if (c == null || c.versao != v) {
            JsonObject ap = VisualArquivos.obj(VisualRecursos.secao("saiyan", "marcas"), "aparencia");
            saiyan = c = new Saiyan(v, VisualArquivos.bool(ap, "interior", true),
                    VisualArquivos.bool(ap, "plenaQuente", false));
        }
        return c;
    }

    public static void registrar(String racaId, Raca impl) {
        if (racaId != null && impl != null) REGISTRO.put(racaId, impl);
    }

    static {
        // Aparência saiyan: íris, cabelo e cauda seguem a fase visível, salvo quando calmo.
        registrar("saiyan", new Raca() {
            @Override
            public float[] iris(float[] base, @Nullable int[] visivel, float[] tmp) {
                int fase = AparenciaSaiyan.fase(visivel);
                if (VerdadeiroII.calmo(visivel)) return base;
                // Interior phases follow the "interior" option. Other phases light up only with
                // "plenaQuente", and never in phase 1.
                boolean acende = AparenciaSaiyan.interior(fase)
                        ? saiyan().interior
                        : (saiyan().plenaQuente && fase != 1);
                return acende ? AparenciaSaiyan.iris(base, fase, tmp) : base;
            }

            @Override
            public float[] cabelo(float[] escuro, float[] base, @Nullable int[] visivel, float[] tmp) {
                int fase = AparenciaSaiyan.fase(visivel);
                return AparenciaSaiyan.interior(fase) && saiyan().interior && !VerdadeiroII.calmo(visivel)
                        ? AparenciaSaiyan.cabelo(escuro, base, fase, tmp) : base;
            }

            @Override
            public float[] cauda(float[] ruivo, float[] base, @Nullable int[] visivel, float[] tmp) {
                int fase = AparenciaSaiyan.fase(visivel);
                return AparenciaSaiyan.interior(fase) && saiyan().interior && !VerdadeiroII.calmo(visivel)
                        ? AparenciaSaiyan.cauda(ruivo, base, fase, tmp) : base;
            }
        });
    }

    /** A aparência registrada para a raça divina do jogador, ou null. */
    @Nullable
    public static Raca de(@Nullable Player player) {
        // Returns null when no race is registered or the global "aparencia" hook is off. Each
        // race's own hook is checked separately below.
        if (player == null || REGISTRO.isEmpty() || !VisualDivino.gancho("aparencia")) return null;
        RacaDivina raca = VisualJogador.racaDe(player, VisualConfig.Parte.MARCAS);
        if (raca == null || !VisualDivino.config().gancho("aparencia", raca.id)) return null;
        return REGISTRO.get(raca.id);
    }

    /** Para código que já recebeu a raça (evita reler o binding). Respeita o gancho próprio da raça. */
    @Nullable
    static Raca de(RacaDivina raca) {
        if (raca == null || REGISTRO.isEmpty()
                || !VisualDivino.config().gancho("aparencia", raca.id)) return null;
        return REGISTRO.get(raca.id);
    }

    /** Os valores visíveis do jogador, ou null se não há estado. */
    @Nullable
    public static int[] visivel(Player player) {
        PacoteVisivel pv = VisualJogador.estado(player.m_19879_());
        return pv == null ? null : pv.valores();
    }

    /**
     * Cor do cabelo do jogador com a aparência da raça aplicada. Durante uma transformação
     * ({@link TransformacaoClient#alvo}) o cabelo fica como o cliente já calculou.
     *
     * @param cabelo o cabelo que o cliente já calculou
     */
    public static float[] cabelo(@Nullable Player player,
                                 com.dragonminez.common.stats.character.Character stats,
                                 float[] cabelo, float partialTick) {
        Raca raca = de(player);
        // With no registered appearance, the patamar II path decides. That path checks a null
        // cabelo itself, so it runs before the null checks below.
        if (raca == null) return AparenciaDivina.cabeloII(player, cabelo, partialTick);
        if (cabelo == null || stats == null) return cabelo;

        // Em transformação, a cor não é alterada.
        if (TransformacaoClient.alvo(player, partialTick) != null) return cabelo;

        // The character's own hair color goes in as the dark tone. The result may be TMP_CABELO.
        return raca.cabelo(stats.getRgbHairColor(), cabelo, visivel(player), TMP_CABELO);
    }

    // ── Patamar II ─────────────────────────────────

    private static final RacaII II = new RacaII();

    /** Aparência do patamar II, preenchida com a raça e o degrau do último pedido. */
    private static final class RacaII implements Raca {
        /**
         * Set only by deII. Calling cabelo before any deII has no race to read.
         */
        private RacaDivina raca;
        private int degrau;

        public float[] iris(float[] base, @Nullable int[] v, float[] tmp) {
            return base;
        }

        @Override
        public float[] cabelo(float[] escuro, float[] base, @Nullable int[] v, float[] tmp) {
            return DadosII.aparencia(raca.id).cabelo(base, degrau, tmp);
        }

        public float[] cauda(float[] ruivo, float[] base, @Nullable int[] v, float[] tmp) {
            return base;
        }
    }

    /** Cabelo das formas do patamar II, quando o jogador não tem aparência registrada. */
    private static float[] cabeloII(@Nullable Player player, @Nullable float[] cabelo, float partialTick) {
        if (player == null || cabelo == null || !VisualDivino.gancho("aparencia")) return cabelo;
        // The patamar II appearance has its own switch in RecorteII, apart from the hooks.
        if (!RecorteII.visual().aparencia()) return cabelo;

        FormaII forma = JogadorII.formaDe(player, VisualConfig.Parte.MARCAS);
        if (forma == null || !VisualDivino.config().gancho("aparencia", forma.raca.id)) return cabelo;
        if (TransformacaoClient.alvo(player, partialTick) != null) return cabelo;

        // The step is looked up per entity id and race, so each watched player gets its own shade.
        return DadosII.aparencia(forma.raca.id)
                .cabelo(cabelo, JogadorII.degrau(player.m_19879_(), forma.raca), TMP_CABELO);
    }

    /** Reaproveita uma só instância, preenchida com a raça e o degrau. */
    static Raca deII(RacaDivina raca, int degrau) {
        // The one instance is shared. Every deII call rewrites the race and step seen by all
        // earlier holders.
        II.raca = raca;
        II.degrau = degrau;
        return II;
    }

    /**
     * Cor da cauda com a aparência da raça aplicada. A origem é a bodyColor2 do personagem,
     * ou {@link #CAUDA_PADRAO} se ele não a tiver.
     */
    public static float[] cauda(@Nullable Player player,
                                com.dragonminez.common.stats.character.Character stats,
                                float[] cauda, float partialTick) {
        Raca raca = de(player);
        if (raca == null || cauda == null || stats == null) return cauda;

        if (TransformacaoClient.alvo(player, partialTick) != null) return cauda;

        float[] origem = CAUDA_PADRAO;
        String corpo2 = stats.getBodyColor2();
        // A blank bodyColor2 string counts as absent, even if an RGB value exists.
        if (corpo2 != null && !corpo2.isEmpty()) {
            float[] rgb = stats.getRgbBodyColor2();
            if (rgb != null && rgb.length >= 3) {
                // Only the first three channels are used. The copy lives in a shared buffer, valid
                // until the next call.
                TMP_PERSONAGEM[0] = rgb[0]; TMP_PERSONAGEM[1] = rgb[1]; TMP_PERSONAGEM[2] = rgb[2];
                origem = TMP_PERSONAGEM;
            }
        }
        // The result may be TMP_CAUDA, or the base array when the race leaves it unchanged.
        return raca.cauda(origem, cauda, visivel(player), TMP_CAUDA);
    }
}
