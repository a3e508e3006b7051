package com.dragonminez.champions.combat.it;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;
import java.util.function.Predicate;

/**
 * Regras puras (sem dependência do Minecraft) do teleporte da Transmissão de Combate.
 *
 * <p><b>Ordem da cadeia:</b> o primeiro motivo que falha em {@link #porqueNao} vence; a ordem é a de
 * {@link #CADEIA}.</p>
 */
public final class CombatITRegras {

    private CombatITRegras() {
    }

    /** Golpe forte = dano ≥ 6% da vida máxima. */
    public static final double GOLPE_FORTE = 0.06;
    /** Nível a partir do qual a recarga começa a diminuir. */
    public static final int NIVEL_BASE_RECARGA = 5;
    /** Nível máximo considerado no cálculo da recarga. */
    public static final int NIVEL_MAX = 10;
    /** Cosseno mínimo para considerar o parceiro na mira. */
    public static final double MIRA_COS = 0.93;

    /** Duração padrão da trava na chegada, em ticks. */
    public static final int TRAVA_CHEGADA_TICKS = 15;
    /** Teto da trava, em ticks. */
    public static final int TRAVA_CHEGADA_MAX = 40;
    /** Folga descontada da trava no servidor, em ticks. */
    public static final int TRAVA_FOLGA_TICKS = 2;

    /** Empacota a flag sem câmera no bit 0 e a trava (limitada ao teto) nos bits seguintes. */
    public static int bitsDaChegada(boolean semCamera, int travaTicks) {
        // The clamp keeps the value between 0 and 40, so it always fits the 6-bit mask that
        // travaDosBits reads back. For example, bitsDaChegada(true, 15) gives 1 | (15 << 1) = 31.
        int t = Math.max(0, Math.min(TRAVA_CHEGADA_MAX, travaTicks));
        return (semCamera ? 1 : 0) | (t << TRAVA_DESLOCA);
    }

    /**
     * Bit 0 holds the no-camera flag, so the lock value starts at bit 1.
     */
    private static final int TRAVA_DESLOCA = 1;
    /**
     * Six bits hold up to 63, which covers TRAVA_CHEGADA_MAX = 40. If the max is raised above 63,
     * the value read back will be cut off.
     */
    private static final int TRAVA_MASCARA = 0b111111;

    /**
     * Ignores bit 0. For example, 31 decodes to 15 ticks.
     */
    public static int travaDosBits(int motivo) {
        return (motivo >> TRAVA_DESLOCA) & TRAVA_MASCARA;
    }

    /** Duração da trava no servidor em ms (50 ms por tick), já descontada a folga. */
    public static long travaServidorMs(int travaTicks) {
        int t = Math.max(0, Math.min(TRAVA_CHEGADA_MAX, travaTicks));
        // For example, 15 ticks gives (15 - 2) * 50 = 650 ms and the 40-tick cap gives 1900 ms.
        // Two ticks or fewer give 0.
        return Math.max(0, t - TRAVA_FOLGA_TICKS) * 50L;
    }

    /** Motivo de falha do teleporte: código em byte, chave de tradução e texto padrão. */
    public enum Motivo {
        /**
         * Codes are stored as bytes and must stay unique for doCodigo. Codes 8 and 9 are unused.
         * Several reasons share the "unknown" key and text.
         */
        NENHUM(0, "unknown", "Falha na teleportação"),
        DESLIGADA(1, "disabled", "A Transmissão de Combate está desligada"),
        FORA_DO_JOGO(2, "unknown", "Falha na teleportação"),
        ESPECTADOR(3, "unknown", "Falha na teleportação"),
        SEM_TECNICA(4, "unknown", "Falha na teleportação"),
        ALVO_INVALIDO(5, "not_found", "Alvo não encontrado"),
        ALVO_OCULTO(6, "blocked", "Não é possível sentir o ki daquele alvo"),
        SEM_ALVO(7, "no_target", "Nenhum alvo à vista"),
        FORA_DO_ALCANCE(10, "too_far", "O alvo está muito distante"),
        SEM_ELO(11, "no_link", "Vocês não estão lutando agora"),
        EM_RECARGA(12, "cooldown", "Teletransporte está em recarga"),
        SEM_KI(13, "no_ki", "Ki insuficiente"),
        OCUPADO(14, "busy", "Agora não: você está numa cena ou preso"),
        ALVO_OCUPADO(15, "target_busy", "O alvo está numa cena"),
        OUTRO_MUNDO(16, "other_world", "O alvo está em outro mundo ou instância"),
        BASE_PROTEGIDA(17, "no_safe_spot", "Não há onde aparecer perto do alvo"), // → público: SEM_CHAO_SEGURO
        REGIAO_SEM_PVP(18, "no_pvp", "Região sem PvP"),
        SEM_CHAO_SEGURO(19, "no_safe_spot", "Não há onde aparecer perto do alvo"),
        INTERROMPIDO(20, "interrupted", "A Transmissão foi interrompida por um golpe"),
        RECUSADO(21, "refused", "O teleporte foi recusado"),
        DASH_RECARGA(22, "dash_cooldown", "Dash está recarregando");

        private final byte codigo;
        private final String chave;
        private final String texto;

        Motivo(int codigo, String chave, String texto) {
            this.codigo = (byte) codigo;
            this.chave = chave;
            this.texto = texto;
        }

        /** Código do motivo em byte. */
        public byte codigo() {
            return codigo;
        }

        /** Chave de tradução do motivo. */
        public String chave() {
            return chave;
        }

        /** Texto padrão do motivo. */
        public String texto() {
            return texto;
        }

        /** Face pública do motivo: {@code BASE_PROTEGIDA} aparece como {@code SEM_CHAO_SEGURO}. */
        public Motivo publico() {
            return this == BASE_PROTEGIDA ? SEM_CHAO_SEGURO : this;
        }

        /** Motivo do código, ou {@code NENHUM} se desconhecido. */
        public static Motivo doCodigo(int codigo) {
            // The stored code is a byte, so input below -128 or above 127 never matches and falls
            // back to NENHUM, the same as code 0.
            for (Motivo m : values()) if (m.codigo == codigo) return m;
            return NENHUM;
        }
    }

    /** Condições avaliadas por {@link #porqueNao}, na ordem de {@link #CADEIA}. */
    public interface Checagens {
        boolean foraDoAlcance();

        boolean semElo();

        boolean emRecarga();

        boolean semKi();

        boolean ocupado();

        boolean alvoOcupado();

        boolean outroMundo();

        boolean baseProtegida();

        boolean regiaoSemPvp();

        boolean semChaoSeguro();
    }

    /** Ordem das checagens em {@link #porqueNao}. */
    public static final List<Motivo> CADEIA = List.of(
            Motivo.FORA_DO_ALCANCE, Motivo.SEM_ELO, Motivo.EM_RECARGA, Motivo.SEM_KI,
            Motivo.OCUPADO, Motivo.ALVO_OCUPADO, Motivo.OUTRO_MUNDO,
            Motivo.BASE_PROTEGIDA, Motivo.REGIAO_SEM_PVP, Motivo.SEM_CHAO_SEGURO);

    /** Primeiro motivo que falha, ou {@code null} = pode teleportar. */
    public static Motivo porqueNao(Checagens c) {
        // Checks are evaluated lazily in this order, so later conditions are never called once one
        // fails. This order must stay in step with CADEIA.
        if (c.foraDoAlcance()) return CombatITRegras.Motivo.FORA_DO_ALCANCE;
        if (c.semElo()) return CombatITRegras.Motivo.SEM_ELO;
        if (c.emRecarga()) return CombatITRegras.Motivo.EM_RECARGA;
        if (c.semKi()) return CombatITRegras.Motivo.SEM_KI;
        if (c.ocupado()) return CombatITRegras.Motivo.OCUPADO;
        if (c.alvoOcupado()) return CombatITRegras.Motivo.ALVO_OCUPADO;
        if (c.outroMundo()) return CombatITRegras.Motivo.OUTRO_MUNDO;
        if (c.baseProtegida()) return CombatITRegras.Motivo.BASE_PROTEGIDA;
        if (c.regiaoSemPvp()) return CombatITRegras.Motivo.REGIAO_SEM_PVP;
        if (c.semChaoSeguro()) return CombatITRegras.Motivo.SEM_CHAO_SEGURO;
        return null;
    }

    /** Recarga = {@code base - porNivel*(nivel-5)}, com o nível limitado a {@link #NIVEL_MAX} e resultado
     * nunca negativo. */
    public static int recarga(int base, int porNivel, int nivel) {
        // Only levels 6 to 10 count. For example, base 100, porNivel 8 and nivel 12 give 5 steps,
        // so 100 - 40 = 60. Levels 5 and below give 0 steps. A negative porNivel counts as 0, so
        // the result never exceeds base.
        int degraus = Math.max(0, Math.min(NIVEL_MAX, nivel) - NIVEL_BASE_RECARGA);
        return Math.max(0, base - Math.max(0, porNivel) * degraus);
    }

    /** Custo = {@code pct}% do Ki máximo, em {@code DECIMAL64}. Ki máximo ou {@code pct} não positivos
     * não cobram nada. */
    public static BigDecimal custoKi(BigDecimal kiMaximo, double pct) {
        // NaN and infinite pct also charge nothing, as does a null kiMaximo.
        if (kiMaximo == null || kiMaximo.signum() <= 0 || !Double.isFinite(pct) || pct <= 0.0) {
            return BigDecimal.ZERO;
        }
        // For example, kiMaximo 2000 and pct 2.5 give 5000 / 100 = 50. The division is rounded to
        // 16 significant digits.
        return kiMaximo.multiply(BigDecimal.valueOf(pct))
                .divide(BigDecimal.valueOf(100L), MathContext.DECIMAL64);
    }

    /** Dano positivo e ≥ {@link #GOLPE_FORTE} da vida máxima. */
    public static boolean golpeForte(BigDecimal dano, BigDecimal vidaMaxima) {
        if (dano == null || dano.signum() <= 0) return false;
        if (vidaMaxima == null || vidaMaxima.signum() <= 0) return true; // sem base, qualquer dano é forte
        // For example, with vidaMaxima 200 the threshold is 12.00, and damage of exactly 12 counts
        // as strong.
        return dano.compareTo(vidaMaxima.multiply(BigDecimal.valueOf(GOLPE_FORTE))) >= 0;
    }

    /** Versão double: mesma fração, mesma borda inclusiva. */
    public static boolean golpeForte(double dano, double vidaMaxima) {
        // The negated comparison also rejects NaN damage.
        if (!(dano > 0)) return false;
        // NaN or non-positive max health counts as strong, which matches the BigDecimal version's
        // null case.
        if (!(vidaMaxima > 0)) return true;
        return dano >= vidaMaxima * GOLPE_FORTE;
    }

    /** Rota do toque. */
    public enum Rota { TRAVADO, MIRA, PASSO, NADA }

    /**
     * Decide a rota do toque.
     *
     * <ul>
     *   <li>{@code TRAVADO} — ligada e o alvo travado é o parceiro.</li>
     *   <li>{@code MIRA} — ligada e o parceiro está na mira.</li>
     *   <li>{@code PASSO} — caso contrário, com o passo ligado.</li>
     *   <li>{@code NADA} — nenhuma das anteriores.</li>
     * </ul>
     */
    public static Rota rotaDoToque(boolean ligada, boolean travadoEhParceiro,
                                   boolean parceiroNaMira, boolean passoLigado) {
        // TRAVADO takes precedence over MIRA. When ligada is false, both are skipped but PASSO is
        // still possible.
        if (ligada && travadoEhParceiro) return Rota.TRAVADO;
        if (ligada && parceiroNaMira) return Rota.MIRA;
        if (passoLigado) return Rota.PASSO;
        return Rota.NADA;
    }

    /**
     * Cosseno entre a direção {@code (vx, vy, vz)} e o vetor do olho ao alvo: {@code -2} fora do alcance,
     * {@code 1} no mesmo ponto, {@code -1} sem direção.
     */
    public static double cossenoNaMira(double ex, double ey, double ez,
                                   double vx, double vy, double vz,
                                   double cx, double cy, double cz, double alcance) {
        double dx = cx - ex, dy = cy - ey, dz = cz - ez;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The negated form also returns -2 when the distance or range is NaN. At -2 the result is
        // below any real cosine, so it can never reach MIRA_COS.
        if (!(d <= alcance)) return -2.0;
        // A target at the eye position counts as fully in aim.
        if (d < 1e-4) return 1.0;
        double v = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // A zero-length direction cannot aim at anything.
        if (v < 1e-9) return -1.0;
        // Compared against MIRA_COS = 0.93, this admits roughly 21.6 degrees off the look
        // direction.
        return (dx * vx + dy * vy + dz * vz) / (d * v);
    }

    /** Trava na chegada só quando o alvo é jogador, é o parceiro e a trava está ligada. */
    public static boolean travaNaChegada(boolean alvoEhJogador, boolean ehParceiro, boolean travaLigada) {
        return alvoEhJogador && ehParceiro && travaLigada;
    }

    /** Como terminou um teleporte. */
    public enum Resultado { CHEGOU, SEM_DESTINO, RECUSADO }

    /**
     * Move até o destino e só cobra quando a chegada é confirmada; exceção ao mover conta como recusa.
     */
    public static <P> Resultado concluir(P destino, Predicate<P> mover, Runnable cobrar) {
        if (destino == null) return Resultado.SEM_DESTINO;
        boolean chegou;
        try {
            // Only RuntimeException is treated as a refusal. An Error propagates, and cobrar is
            // then not run.
            chegou = mover.test(destino);
        } catch (RuntimeException recusa) {
            // exceção ao mover: chegada não confirmada, não cobra
            chegou = false;
        }
        if (!chegou) return Resultado.RECUSADO;
        cobrar.run(); // só aqui: nada é cobrado sem chegada
        return Resultado.CHEGOU;
    }
}
