package com.dragonminez.champions.caminho.kits;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleSupplier;
import java.util.function.Predicate;

/**
 * Regras puras dos Kits (guiadas pela config), sem dependência de Forge/Minecraft.
 */
public final class KitsRegras {

    private KitsRegras() {}

    // ===== Caminhos =====
    public static final String DESTRUICAO = "destruicao";
    public static final String ANJO = "anjo";
    public static final String KAIOSHIN = "kaioshin";

    // ===== Degraus (ordem mec I, tec I, mec II, tec II) =====
    public static final String MEC_I = "mecI";
    public static final String TEC_I = "tecI";
    public static final String MEC_II = "mecII";
    public static final String TEC_II = "tecII";

    // ===== Tabela (caminho, degrau) -> itemId =====
    public static final String[][] ITENS = {
            {DESTRUICAO, MEC_I, "aura_destruicao"},
            {DESTRUICAO, TEC_I, "hakai_menor"},
            {DESTRUICAO, MEC_II, "destruir_planeta"},
            {DESTRUICAO, TEC_II, "esfera_destruicao"},
            {ANJO, MEC_I, "instinto"},
            {ANJO, TEC_I, "passo_angelical"},
            {ANJO, MEC_II, "rebobinar"},
            {ANJO, TEC_II, "julgamento_angelical"},
            {KAIOSHIN, MEC_I, "bencao_kai"},
            {KAIOSHIN, TEC_I, "barreira_kai"},
            {KAIOSHIN, MEC_II, "restaurar"},
            {KAIOSHIN, TEC_II, "cura_kai"},
    };

    /** itemId do degrau dado ou null. */
    public static String item(String caminho, String degrau) {
        for (String[] linha : ITENS) {
            // The first matching row wins, and each (caminho, degrau) pair appears only once.
            if (linha[0].equals(caminho) && linha[1].equals(degrau)) return linha[2];
        }
        return null;
    }

    // ===== Técnicas acionadas por tecla =====
    public static final List<String> TECNICAS = List.of("hakai_menor", "esfera_destruicao", "passo_angelical",
            "julgamento_angelical", "barreira_kai", "cura_kai");
    public static final String PREFIXO_TECNICA = "caminho_";
    public static final String PREFIXO_RECARGA_TECLA = "TechniqueCooldown_";

    /** Id de recarga da técnica. */
    public static String tecnicaId(String tecnica) {
        return PREFIXO_TECNICA + tecnica;
    }

    /** Inverso de {@link #tecnicaId}: id -> técnica conhecida ou null. */
    public static String itemDaTecnica(String id) {
        if (id == null || !id.startsWith(PREFIXO_TECNICA)) return null;
        String t = id.substring(PREFIXO_TECNICA.length());
        // Only techniques in TECNICAS are returned. "caminho_aura_destruicao" gives null because
        // that item is not key-driven.
        return TECNICAS.contains(t) ? t : null;
    }

    /** Recarga em ticks: ativa = {@code recargaTecla} s (mín. 1 tick); cancelada = 10. */
    public static int recargaTicks(boolean ativa, double recargaTecla) {
        // Seconds are converted to ticks at 20 per second. For example, 0.5 s gives 10 ticks, and
        // 0.01 s rounds to 0 and is raised to 1.
        return ativa ? Math.max(1, (int) Math.round(recargaTecla * 20)) : 10;
    }

    /** Chave da recarga por tecla. */
    public static String chaveRecargaTecla(String tecla) {
        return "TechniqueCooldown_" + tecla;
    }

    /** Decisão de uma tecla: recarga a aplicar e se toca som. */
    public record Tecla(int recargaTicks, boolean som) {}

    /**
     * Decisão pura de uma tecla. Ativa: recarga configurada (mín. 1 tick) e som. Cancelada: sem som;
     * piso de 10 ticks, mantendo a recarga atual quando ela for maior.
     */
    public static Tecla tecla(boolean ativa, double recargaTecla, int recargaAtualNaFicha) {
        int corrida = recargaTicks(ativa, recargaTecla);
        // When cancelled, the result is at least 10 ticks, and a longer cooldown already on the
        // sheet is kept.
        return new Tecla(ativa ? corrida : Math.max(corrida, recargaAtualNaFicha), ativa);
    }

    /** Saídas usadas por {@link #aplicarTecla}. */
    public interface SaidaTecla {
        int recargaAtual(String chaveRecarga);
        void recarga(String chaveRecarga, int ticks);
        void som();
    }

    /** Decide a tecla e aplica o resultado pela saída. */
    public static void aplicarTecla(String tecla, boolean ativa, double recargaTecla, SaidaTecla saida) {
        String recarga = chaveRecargaTecla(tecla);
        // An active key never reads the current cooldown, since tecla ignores it in that case.
        Tecla d = tecla(ativa, recargaTecla, ativa ? 0 : saida.recargaAtual(recarga));
        saida.recarga(recarga, d.recargaTicks());
        if (d.som()) saida.som();
    }

    /**
     * true quando o som da técnica deve tocar no efeito: tecla do kit ativa e técnica listada em
     * {@link #TECNICAS_EFEITO}.
     */
    public static boolean somNoEfeito(KitsConfig.Valores v, String tecnica) {
        String t = itemDaTecnica(tecnica);
        // The argument is a full id such as "caminho_hakai_menor", not the bare technique name.
        // "esfera_destruicao" is a key technique but is not in TECNICAS_EFEITO, so it gives false.
        return v != null && v.teclaDoKit && t != null && TECNICAS_EFEITO.contains(t);
    }

    /** Caminho dono de um itemId, ou null. */
    public static String caminhoDoItem(String itemId) {
        for (String[] linha : ITENS) if (linha[2].equals(itemId)) return linha[0];
        return null;
    }

    /** Degrau de um itemId, ou null. */
    public static String degrauDoItem(String itemId) {
        for (String[] linha : ITENS) if (linha[2].equals(itemId)) return linha[1];
        return null;
    }

    /**
     * Converte um nome de caminho (sem acentos, minúsculo, com aliases) para o id canônico;
     * null se não reconhecido.
     */
    public static String normalizarCaminho(Object raw) {
        if (raw == null) return null;
        // NFD followed by removing the marks strips accents, so "Destruição" becomes "destruicao".
        // Locale.ROOT keeps lowercasing independent of the system locale.
        String l = Normalizer.normalize(String.valueOf(raw), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
        // This check must run before the Kaioshin one, because "hakaishin" contains "kai" and
        // would otherwise map to KAIOSHIN.
        if (l.contains("destru") || l.equals("hakaishin") || l.equals("beerus")) return DESTRUICAO;
        if (l.contains("anjo") || l.contains("angel") || l.equals("whis")) return ANJO;
        // Matching uses substrings, so any name containing "kai" or "cria" falls here.
        if (l.contains("kaioshin") || l.contains("kai") || l.contains("cria")) return KAIOSHIN;
        return null;
    }

    /** Mérito mínimo exigido para desbloquear um degrau. */
    public static int meritoMinimo(String degrau) {
        return switch (degrau) {
            case MEC_I -> 2_000;
            case TEC_I -> 3_500;
            case MEC_II -> 6_000;
            case TEC_II -> 10_000;
            // Unknown rungs require 1000. A null rung throws in the switch.
            default -> 1_000;
        };
    }

    /**
     * Recargas em memória por (jogador, habilidade), com relógio em ms. Entrada ausente conta como
     * pronta.
     */
    public static final class Recargas {
        private final Map<String, Long> pronto = new HashMap<>();

        /** true se a recarga dessa habilidade acabou (ou nunca foi aberta). */
        public boolean pronta(Object jogador, String habilidade, long agoraMs) {
            // The key uses the player's String.valueOf, so two players with the same text share
            // cooldowns. limpar depends on this same "player|" prefix.
            Long ate = pronto.get(jogador + "|" + habilidade);
            // The cooldown counts as ready at the exact deadline millisecond.
            return ate == null || agoraMs >= ate;
        }

        /** Restante em ms (0 = pronta). */
        public long restanteMs(Object jogador, String habilidade, long agoraMs) {
            Long ate = pronto.get(jogador + "|" + habilidade);
            return ate == null ? 0L : Math.max(0L, ate - agoraMs);
        }

        /** Inicia o prazo de {@code segundos}. */
        public void iniciar(Object jogador, String habilidade, long agoraMs, double segundos) {
            // This overwrites any earlier deadline for the same pair, even one that is still
            // running.
            pronto.put(jogador + "|" + habilidade, agoraMs + Math.round(segundos * 1000.0));
        }

        /** Se pronta, inicia a recarga e devolve true; senão devolve false. */
        public boolean tentar(Object jogador, String habilidade, long agoraMs, double segundos) {
            if (!pronta(jogador, habilidade, agoraMs)) return false;
            iniciar(jogador, habilidade, agoraMs, segundos);
            return true;
        }

        /** Remove todas as recargas do jogador. */
        public void limpar(Object jogador) {
            String prefixo = jogador + "|";
            pronto.keySet().removeIf(k -> k.startsWith(prefixo));
        }
    }

    /** Técnicas cujo som toca no efeito. */
    public static final List<String> TECNICAS_EFEITO = List.of("hakai_menor", "passo_angelical", "julgamento_angelical",
            "barreira_kai", "cura_kai");

    /**
     * Fator de aura: 1.0 quando sem bônus; com chefe, 1 + auraChefe; com fenda ou fauna,
     * 1 + auraFendaFauna; caso contrário 1.0.
     */
    public static double fatorAura(KitsConfig.Valores v, boolean semBonus, boolean chefe, boolean fenda, boolean fauna) {
        if (semBonus) return 1.0;
        if (chefe) return 1.0 + v.auraChefe;
        // A boss takes precedence, and the bonuses are never added together. A rift or fauna
        // target only gets auraFendaFauna when there is no boss.
        if (!fenda && !fauna) return 1.0;
        return 1.0 + v.auraFendaFauna;
    }

    /**
     * Golpes do Hakai: sem saga, um golpe com a fração inteira; com saga, {@code hakaiGolpesChefe}
     * golpes de {@code hakaiFracao/N}.
     */
    public static double[] hakaiGolpes(KitsConfig.Valores v, boolean saga) {
        if (!saga) return new double[]{v.hakaiFracao};
        // The floor of 1 avoids division by zero and an empty array when hakaiGolpesChefe ≤ 0.
        // Example: fraction 0.3 and N 3 give {0.1, 0.1, 0.1}.
        int n = Math.max(1, v.hakaiGolpesChefe);
        double[] golpes = new double[n];
        for (int i = 0; i < n; i++) golpes[i] = v.hakaiFracao / n;
        return golpes;
    }

    /**
     * Quando a soma dos golpes passa do limite, escala todos em bloco (proporção preservada);
     * caso contrário devolve uma cópia.
     */
    public static double[] golpesNaTrava(double[] golpes, double limitePorHit) {
        if (golpes == null) return new double[0];
        double somaBruta = 0.0;
        for (double g : golpes) somaBruta += g;
        // The negated comparison also catches a NaN sum. A zero or NaN sum, or a non-finite or
        // sufficient limit, returns an unscaled copy, never the same array.
        if (!(somaBruta > 0.0) || !Double.isFinite(limitePorHit) || limitePorHit >= somaBruta) {
            return golpes.clone();
        }
        // Example: golpes {0.3, 0.3} with a limit of 0.4 gives a factor of 0.4 / 0.6, so the
        // result is {0.2, 0.2}. A negative limit turns every hit into 0.
        double fator = Math.max(0.0, limitePorHit) / somaBruta;
        double[] efetivos = new double[golpes.length];
        for (int i = 0; i < golpes.length; i++) efetivos[i] = golpes[i] * fator;
        return efetivos;
    }

    /**
     * Vida após um golpe do Hakai. Com {@code preservarUm}, a vida não cai abaixo de min(1, vida atual).
     */
    public static double vidaDepoisHakai(double vida, double fracao, double fatoresAcumulados, boolean preservarUm) {
        double bruto = vida - fracao * fatoresAcumulados;
        // With preservarUm the floor is min(1, vida), so life already below 1 stays where it was.
        // Without it the floor is 0.
        return preservarUm ? Math.max(Math.min(1.0, vida), bruto) : Math.max(0.0, bruto);
    }

    /**
     * Dano do Hakai = {@code vidaMaxima × fração}. Com {@code preservarUm}, limitado a vida − min(1, vida).
     * Entradas nulas, não positivas ou não-finitas dão zero.
     */
    public static BigDecimal danoHakai(BigDecimal vida, BigDecimal vidaMaxima, double fracao, boolean preservarUm) {
        BigDecimal zero = BigDecimal.ZERO;
        if (vida == null || vidaMaxima == null || vida.signum() <= 0 || vidaMaxima.signum() <= 0
                || fracao <= 0.0 || !Double.isFinite(fracao)) {
            return zero;
        }
        BigDecimal dano = vidaMaxima.multiply(BigDecimal.valueOf(fracao));
        if (preservarUm) {
            // The damage cap is vida − min(1, vida). With vida 10 the cap is 9. With vida 0.5 the
            // cap is 0, so a target below 1 takes no damage.
            dano = dano.min(vida.subtract(vida.min(BigDecimal.ONE)));
        }
        return dano.max(zero);
    }

    /**
     * Modo do Hakai contra boss de evento. {@code "barra"} e {@code "golpe"} escolhem o modo;
     * qualquer outro valor cai em TETO.
     */
    public enum ModoBossEvento { TETO, BARRA, GOLPE }

    public static ModoBossEvento modoBossEvento(KitsConfig.Valores v) {
        // A null config or null mode falls through to TETO. The comparison ignores case and
        // surrounding spaces.
        String m = v == null || v.hakaiBossEvento == null ? "" : v.hakaiBossEvento.trim();
        if ("barra".equalsIgnoreCase(m)) return ModoBossEvento.BARRA;
        if ("golpe".equalsIgnoreCase(m)) return ModoBossEvento.GOLPE;
        return ModoBossEvento.TETO;
    }

    /** Teto do boss de evento (fração 0–1, clampada); não-finito volta a 0.10. */
    public static double tetoBossEvento(KitsConfig.Valores v) {
        return tetoFracao(v == null ? 10.0 : v.hakaiBossEventoTetoPct, 0.10);
    }

    /** Janela do boss de evento em ms, piso de 1 s. */
    public static long janelaBossEventoMs(KitsConfig.Valores v) {
        return janelaMs(v == null ? 45.0 : v.hakaiBossEventoJanelaS);
    }

    /** Teto das sagas (fração 0–1, clampada); não-finito volta a 0.08. */
    public static double tetoSaga(KitsConfig.Valores v) {
        return tetoFracao(v == null ? 8.0 : v.hakaiSagaTetoPct, 0.08);
    }

    /** Janela das sagas em ms, piso de 1 s. */
    public static long janelaSagaMs(KitsConfig.Valores v) {
        return janelaMs(v == null ? 45.0 : v.hakaiSagaJanelaS);
    }

    /** Porcentagem → fração clampada [0..1]; não-finito volta ao padrão. */
    static double tetoFracao(double pct, double padrao) {
        // Example: 8 gives 0.08, 150 is clamped to 1.0, and −5 gives 0.
        return Double.isFinite(pct) ? Math.max(0.0, Math.min(1.0, pct / 100.0)) : padrao;
    }

    /** Janela em segundos → ms com piso 1s; não-finito cai no default de 45s. */
    static long janelaMs(double segundos) {
        // Example: 0.3 s gives 300 ms, which is raised to 1000. A NaN or infinite value gives
        // 45000.
        return Double.isFinite(segundos) ? Math.max(1_000L, Math.round(segundos * 1_000.0)) : 45_000L;
    }

    /**
     * Chave da mensagem de imunidade quando o nome está em {@code hakaiImunes} (sem diferenciar
     * maiúsculas), senão null.
     */
    public static String imuneAoHakai(KitsConfig.Valores v, String nomeMaterializado) {
        if (v == null || v.hakaiImunes == null || nomeMaterializado == null || nomeMaterializado.isEmpty()) return null;
        for (String prefixo : v.hakaiImunes) {
            // The entry must equal the whole name after trimming, ignoring case. The message key
            // depends only on whether the name contains "whis".
            if (prefixo != null && prefixo.trim().equalsIgnoreCase(nomeMaterializado)) {
                return nomeMaterializado.toLowerCase(Locale.ROOT).contains("whis")
                        ? "caminho.kits.hakai.imune.whis" : "caminho.kits.hakai.imune.bills";
            }
        }
        return null;
    }

    /** true se o nome está em {@code hakaiSagas} (sem diferenciar maiúsculas). */
    public static boolean sagaComTeto(KitsConfig.Valores v, String nomeMaterializado) {
        if (v == null || v.hakaiSagas == null || nomeMaterializado == null || nomeMaterializado.isEmpty()) return false;
        for (String s : v.hakaiSagas) {
            if (s != null && s.trim().equalsIgnoreCase(nomeMaterializado)) return true;
        }
        return false;
    }

    /**
     * Pulso das sagas: parcela limitada ao teto; {@code cortado} indica que sobrou parcela acima do
     * teto. Parcela não positiva ou não-finita não passa nada; teto não-finito conta como 0.
     */
    public record PulsoSaga(double fracao, boolean cortado) {}

    public static PulsoSaga pulsoSaga(double parcela, double teto) {
        // The negated test also rejects NaN.
        if (!(parcela > 0) || !Double.isFinite(parcela)) return new PulsoSaga(0.0, false);
        // teto não-finito conta como 0
        double tamponada = Math.min(parcela, Double.isFinite(teto) ? Math.max(0.0, teto) : 0.0);
        // Values at or below 1e-12 are rounded to zero, so floating-point noise does not count as
        // a pass or a cut.
        if (tamponada <= 1e-12) tamponada = 0.0;
        return new PulsoSaga(tamponada, (parcela - tamponada) > 1e-12);
    }

    /**
     * Pulso acima do teto: complemento da barra ganho, quanto consome da cota e se o complemento
     * foi cortado pela cota restante.
     */
    public record PulsoTeto(double complemento, double consome, boolean cortado) {}

    public static PulsoTeto pulsoTeto(double parcela, double teto, double barraMax, double minimo, double cotaRestante) {
        // Worked example: parcela 0.3, teto 0.1, barraMax 1.0, minimo 0.05, cotaRestante 0.5. The
        // excess is 0.2 and the complement is 0.05. The gain is min(0.05, 0.5 − 0.2) = 0.05, the
        // quota consumed is 0.25, and nothing is cut. With cotaRestante 0.22 the gain drops to
        // 0.02, the whole 0.22 is consumed, and cortado is true.
        double aboveCota = parcela - teto;
        if (aboveCota <= 0 || !Double.isFinite(aboveCota)) return new PulsoTeto(0.0, 0.0, false);
        double acumulado = complementoBarra(parcela, teto, barraMax, minimo);
        // o complemento cabe só no que sobra da cota depois do excesso
        double ganha = Math.min(acumulado, Math.max(0.0, (Double.isFinite(cotaRestante) ? cotaRestante : 0.0) - aboveCota));
        if (ganha <= 1e-12) ganha = 0.0;
        double fcota = Math.max(0.0, Double.isFinite(cotaRestante) ? cotaRestante : 0.0);
        // Consumption never exceeds the quota that is left, even when the excess alone is larger
        // than it.
        double consumido = Math.min(fcota, aboveCota + ganha);
        return new PulsoTeto(ganha, consumido, (acumulado - ganha) > 1e-12);
    }

    /** Segundos do aviso, arredondando para cima, mínimo 1. */
    public static long segundosAviso(long remanescenteMs) {
        // Integer division rounds up. For example, 1001 ms gives 2 s, and 0 or negative values
        // give 1.
        return Math.max(1L, (remanescenteMs + 999L) / 1000L);
    }

    /**
     * Complemento da barra para a parte acima do teto, limitado por {@code barraMax} menos o excesso e
     * pelo teto acima do mínimo. Zero se não houver excesso ou com entradas inválidas.
     */
    public static double complementoBarra(double vida, double teto, double barraMax, double minimo) {
        if (!(barraMax > 0) || !Double.isFinite(vida) || !Double.isFinite(teto) || !Double.isFinite(minimo)) return 0.0;
        double acuma = vida - teto;
        if (acuma <= 0) return 0.0;
        // Example: vida 0.3, teto 0.1, barraMax 1.0, minimo 0.05. That gives min(1.0 − 0.2, 0.1 −
        // 0.05) = 0.05. A negative minimo is treated as 0.
        double complemento = Math.min(barraMax - acuma, teto - Math.max(0.0, minimo));
        return complemento > 1e-12 ? complemento : 0.0;
    }

    /** Chave da mensagem do Hakai sem alvo. */
    public static String hakaiSemAlvo(boolean pve) {
        return pve ? "caminho.kits.hakai.so_pve" : "caminho.kits.sem_alvo";
    }

    /** Multiplicador da esfera = {@code base × esferaFatorGigante}. */
    public static float esferaMultiplicador(KitsConfig.Valores v, float base) {
        return (float) (base * v.esferaFatorGigante);
    }

    /** Chance do Instinto, PvE ou PvP. */
    public static double instintoChance(KitsConfig.Valores v, boolean alvoJogador) {
        return alvoJogador ? v.instintoChancePvp : v.instintoChance;
    }

    /** Recarga do Instinto, PvE ou PvP. */
    public static double instintoRecarga(KitsConfig.Valores v, boolean alvoJogador) {
        return alvoJogador ? v.instintoRecargaPvp : v.instintoRecarga;
    }

    /**
     * Sorteio do Instinto: exige a recarga pronta e só inicia a recarga quando a chance passa.
     * {@code sorteio} devolve um valor em [0, 1).
     */
    public static boolean instintoRolar(KitsConfig.Valores v, Recargas recargas, Object jogador, long agoraMs, boolean alvoJogador, DoubleSupplier sorteio) {
        if (!recargas.pronta(jogador, "instinto", agoraMs)) return false;
        // The roll succeeds when it is below the chance. A chance of 0 never succeeds, and a
        // chance of 1 always does.
        if (sorteio.getAsDouble() >= instintoChance(v, alvoJogador)) return false;
        // The cooldown only starts on success, so a failed roll can be tried again right away.
        recargas.iniciar(jogador, "instinto", agoraMs, instintoRecarga(v, alvoJogador));
        return true;
    }

    /**
     * Rebobinar dispara quando a vida após o dano fica abaixo de {@code vidaMax × rebobinarLimiar};
     * nunca quando blindado.
     */
    public static boolean rebobinarDispara(KitsConfig.Valores v, double vidaAtual, double dano, double vidaMax, boolean blindado) {
        if (blindado || vidaMax <= 0) return false;
        // The comparison is strict, so landing exactly on the threshold does not trigger.
        return (vidaAtual - dano) < vidaMax * v.rebobinarLimiar;
    }

    /** Efeito do Julgamento Angelical. */
    public enum Julgamento { SO_ANULA, ATORDOA, POSTURA }

    public static Julgamento julgamento(boolean tipoSonhar, boolean valeEnergia) {
        if (tipoSonhar) return Julgamento.SO_ANULA;
        return valeEnergia ? Julgamento.POSTURA : Julgamento.ATORDOA;
    }

    /** Atordoamento em ticks (segundos × 20, mín. 1). */
    public static int julgamentoTicks(KitsConfig.Valores v) {
        return (int) Math.max(1, Math.round(v.julgamentoAtordoa * 20));
    }

    /** Inimigo de fenda por chave NBT, por tag ou por nome contendo "fenda". */
    public static boolean inimigoFenda(KitsConfig.Valores v, Predicate<String> temNbt, Collection<String> tags, String nomeMaterializado) {
        if (v.nbtFenda != null && temNbt != null) {
            // Blank keys are skipped, so an empty entry does not match every entity.
            for (String chave : v.nbtFenda) if (chave != null && !chave.isBlank() && temNbt.test(chave)) return true;
        }
        if (v.tagsFenda != null && tags != null) {
            for (String t : v.tagsFenda) if (t != null && tags.contains(t)) return true;
        }
        // The fallback is case-sensitive, so "Fenda" does not match.
        return nomeMaterializado != null && nomeMaterializado.contains("fenda");
    }

    /** Bênção por segundo; em PvP multiplicada por {@code bencaoFatorOperacao}. */
    public static double bencaoPorSegundo(KitsConfig.Valores v, boolean pvp) {
        return pvp ? v.bencaoPorSegundo * v.bencaoFatorOperacao : v.bencaoPorSegundo;
    }

    /** Vida da barreira = vida do usuário × fator, mínimo 1. */
    public static double barreiraVida(KitsConfig.Valores v, double vidaUsuario) {
        return Math.max(1.0, vidaUsuario * v.barreiraVidaFator);
    }

    /** Fração de cura; em PvP multiplicada por {@code curaFatorPvp}. */
    public static double curaFracao(KitsConfig.Valores v, boolean pvp) {
        return pvp ? v.curaFracao * v.curaFatorPvp : v.curaFracao;
    }

    /** Fator do Restaurar = 1 + {@code restaurarBonus}. */
    public static double restaurarFator(KitsConfig.Valores v) {
        return 1.0 + v.restaurarBonus;
    }

    /** true se o saldo cobre {@code custo × fator}; custo não positivo nunca paga. */
    public static boolean podePagar(double saldo, double custo, double fator) {
        // The 1e-9 tolerance lets a balance that is equal except for rounding pay. A cost of 0 or
        // less is always refused.
        return custo > 0.0 && saldo + 1e-9 >= custo * fator;
    }
}
