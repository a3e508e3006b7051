/*
 * Holds the Mental Training economy settings as public mutable fields with factory defaults.
 * normalizar() bounds them in place and rebuilds missing maps or objects, then returns this so it
 * can be chained after loading. The lookups multiplicadorVilao, bonus and fracao read the
 * configured maps and fall back to the static padrao* builders. Those builders return a new map on
 * every call, so callers can change what they get back. Foco.regras() turns the current focus
 * fields into a TmFoco.Regras.
 */
package com.dragonminez.champions.treinamentomental.servidor.dados;

import com.dragonminez.champions.treinamentomental.comum.TmFoco;
import com.dragonminez.champions.treinamentomental.comum.TmResultado;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Configuracao da economia do Treinamento Mental: multiplicadores, foco,
 * bonus por nivel, fracao paga por resultado e faixas diarias.
 */
public final class TmConfigEconomia {

    public int versao = 1;

    /** Multiplicador global. */
    public double multiplicador = 1.0;

    /** Multiplicador por vilao (id em minusculas); ausentes usam o padrao de fabrica. */
    public Map<String, Double> multiplicadorPorVilao = padraoMultiplicadoresViloes();

    public int minimoTicks = 200;

    public Foco foco = new Foco();

    /** Bonus por nivel de dificuldade. */
    public Map<String, Bonus> bonus = padraoBonus();

    public double bonusDesafio = 0.1;
    public double bonusNotaS = 0.1;

    /** Fracao paga por resultado (nome do resultado em minusculas). */
    public Map<String, Double> fracaoResultado = padraoFracoes();

    /** Queda e desistencia pagam como derrota. */
    public boolean saidaComoDerrota = true;

    public Diario diario = new Diario();

    public int ativoJanelaTicks = 60;
    public double ativoMovimento = 0.005;
    public double distanciaAtiva = 32.0;
    public boolean pagarPendenteNaRecuperacao = true;
    public boolean debug = false;

    public static final class Foco {
        public double inicial = 30.0;
        public double golpe = 1.5;
        public double golpeKi = 2.5;
        public double esquiva = 4.0;
        public double perfeita = 8.0;
        public double interrompeu = 6.0;
        public double parry = 6.0;
        public double clash = 6.0;
        public double posturaQuebrada = 12.0;
        public double objetivo = 15.0;
        public double guarda = 2.0;
        public double sequencia = 1.0;
        public int sequenciaTicks = 60;
        public double danoFator = 60.0;
        public double assinaturaExtra = 10.0;
        public double paradoPorSegundo = 2.0;
        public int paradoApos = 60;
        public double longePorSegundo = 1.0;
        public int longeApos = 100;
        public double vazio = 3.0;
        public double derivaPorSegundo = 0.4;
        public double derivaAlvo = 25.0;
        public int derivaApos = 80;
        public double limiteEstavel = 25.0;
        public double limiteFocado = 50.0;
        public double limiteZona = 75.0;
        public double eficienciaBase = 0.35;
        public double eficienciaFaixa = 0.65;

        public TmFoco.Regras regras() {
            // Arguments are positional and must follow the TmFoco.Regras constructor order
            // exactly. A field added here must also be inserted at the matching position. A new
            // Regras is built on each call, so it reflects the field values at that moment.
            return new TmFoco.Regras(inicial, golpe, golpeKi, esquiva, perfeita, interrompeu, parry, clash,
                    posturaQuebrada, objetivo, guarda, sequencia, sequenciaTicks, danoFator, assinaturaExtra,
                    paradoPorSegundo, paradoApos, longePorSegundo, longeApos, vazio, derivaPorSegundo, derivaAlvo,
                    derivaApos, limiteEstavel, limiteFocado, limiteZona, eficienciaBase, eficienciaFaixa);
        }
    }

    public static final class Bonus {
        public long vitoria = 1500L;
        public long primeira = 6000L;

        /**
         * Package-private shortcut used by padraoBonus and by the last-resort fallback in
         * bonus(String).
         */
        static Bonus de(long v, long p) {
            Bonus b = new Bonus();
            b.vitoria = v;
            b.primeira = p;
            return b;
        }
    }

    public static final class Diario {
        public double faixa1Minutos = 60.0;
        public double faixa2Minutos = 60.0;
        public double mult1 = 1.0;
        public double mult2 = 0.6;
        public double mult3 = 0.3;
        public String fusoHorario = "";
    }

    static Map<String, Double> padraoMultiplicadoresViloes() {
        Map<String, Double> m = new LinkedHashMap<>();
        m.put("vegeta", 1.0);
        m.put("freeza", 1.25);
        m.put("cell", 1.5);
        m.put("boo", 1.75);
        return m;
    }

    /** Multiplicador do vilao, limitado a 0..10; sem valor configurado, o de fabrica. */
    public double multiplicadorVilao(String id) {
        // A null id becomes the empty key, and a padded or mixed-case id such as "  Cell " becomes
        // "cell". This matches how normalizar stores keys.
        String chave = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        // Unknown ids, including the empty key, default to 1.0. For example, "cell" defaults to
        // 1.5.
        double padrao = padraoMultiplicadoresViloes().getOrDefault(chave, 1.0);
        Double fator = multiplicadorPorVilao == null ? null : multiplicadorPorVilao.get(chave);
        // Only a configured value passes through VilaoDef.faixa, with bounds 0..10 and the factory
        // value as fallback. A missing entry or a null map returns the factory value directly.
        return fator == null ? padrao : VilaoDef.faixa(fator, 0, 10, padrao);
    }

    static Map<String, Bonus> padraoBonus() {
        Map<String, Bonus> m = new LinkedHashMap<>();
        m.put("normal", Bonus.de(1500L, 6000L));
        m.put("dificil", Bonus.de(2400L, 12000L));
        m.put("lendario", Bonus.de(3600L, 24000L));
        return m;
    }

    static Map<String, Double> padraoFracoes() {
        Map<String, Double> m = new LinkedHashMap<>();
        for (TmResultado r : TmResultado.values()) {
            // NENHUM gets no key by default, so fracao(NENHUM) falls through to
            // NENHUM.fracaoPaga().
            if (r != TmResultado.NENHUM) {
                m.put(r.name().toLowerCase(Locale.ROOT), r.fracaoPaga());
            }
        }
        return m;
    }

    public Bonus bonus(String nivel) {
        // Unlike the villain lookup, the level key is used exactly as given, with no trimming or
        // lowercasing.
        Bonus b = nivel == null ? null : bonus.get(nivel);
        // A null entry left by normalizar also falls through to here. A null level resolves to the
        // factory "normal", and an unknown level gets 1500/6000.
        return b != null ? b
                : padraoBonus().getOrDefault(nivel == null ? "normal" : nivel, Bonus.de(1500L, 6000L));
    }

    /** Fracao paga pelo resultado, limitada a 0..1; sem valor valido, a do proprio resultado. */
    public double fracao(TmResultado r) {
        // The remap happens before the lookup. QUEDA and DESISTENCIA therefore use the configured
        // "derrota" fraction and, if that is invalid, DERROTA.fracaoPaga().
        if (saidaComoDerrota && (r == TmResultado.QUEDA || r == TmResultado.DESISTENCIA)) {
            r = TmResultado.DERROTA;
        }
        Double v = fracaoResultado.get(r.name().toLowerCase(Locale.ROOT));
        // NaN and infinities count as invalid. A finite value such as 1.4 becomes 1.0, and -0.2
        // becomes 0.0.
        return v != null && Double.isFinite(v) ? Math.max(0.0, Math.min(1.0, v)) : r.fracaoPaga();
    }

    /** Clamp + defaults. */
    public TmConfigEconomia normalizar() {
        multiplicador = VilaoDef.faixa(multiplicador, 0, 10, 1.0);
        // The new map starts from the factory entries, so the four built-in villains are always
        // present after normalizing. The caller's map is replaced rather than edited.
        Map<String, Double> fatores = padraoMultiplicadoresViloes();
        if (multiplicadorPorVilao != null) {
            for (Map.Entry<String, Double> e : multiplicadorPorVilao.entrySet()) {
                if (e.getKey() == null || e.getKey().isBlank()) continue;
                // Keys that differ only by case or padding collapse onto one key, and the last one
                // iterated wins. For example, "Cell" and "cell " both end up under "cell".
                String id = e.getKey().trim().toLowerCase(Locale.ROOT);
                double padrao = fatores.getOrDefault(id, 1.0);
                // A null value keeps the factory value for that id, or 1.0 for an unknown id.
                fatores.put(id, e.getValue() == null ? padrao : VilaoDef.faixa(e.getValue(), 0, 10, padrao));
            }
        }
        multiplicadorPorVilao = fatores;
        minimoTicks = (int) VilaoDef.faixa(minimoTicks, 1, 12000, 200);
        // Only these seven focus fields are bounded here. The others reach regras() exactly as
        // configured.
        if (foco == null) foco = new Foco();
        foco.inicial = VilaoDef.faixa(foco.inicial, 0, 100, 30);
        foco.sequenciaTicks = (int) VilaoDef.faixa(foco.sequenciaTicks, 10, 1200, 60);
        foco.paradoApos = (int) VilaoDef.faixa(foco.paradoApos, 10, 1200, 60);
        foco.longeApos = (int) VilaoDef.faixa(foco.longeApos, 10, 1200, 100);
        foco.derivaApos = (int) VilaoDef.faixa(foco.derivaApos, 10, 1200, 80);
        foco.eficienciaBase = VilaoDef.faixa(foco.eficienciaBase, 0, 1, 0.35);
        foco.eficienciaFaixa = VilaoDef.faixa(foco.eficienciaFaixa, 0, 1, 0.65);
        // An empty map is treated the same as a missing one and gets all three factory levels.
        if (bonus == null || bonus.isEmpty()) bonus = padraoBonus();
        for (Bonus b : bonus.values()) {
            // Null entries are left as they are. bonus(String) handles them by falling back to the
            // factory entry.
            if (b == null) continue;
            b.vitoria = Math.max(0L, Math.min(72000L, b.vitoria));
            b.primeira = Math.max(0L, Math.min(720000L, b.primeira));
        }
        bonusDesafio = VilaoDef.faixa(bonusDesafio, 0, 1, 0.1);
        bonusNotaS = VilaoDef.faixa(bonusNotaS, 0, 1, 0.1);
        // Only a missing map is replaced. Individual fractions are not bounded here; fracao()
        // bounds them on each lookup instead.
        if (fracaoResultado == null) fracaoResultado = padraoFracoes();
        if (diario == null) diario = new Diario();
        diario.faixa1Minutos = VilaoDef.faixa(diario.faixa1Minutos, 0, 1440, 60);
        diario.faixa2Minutos = VilaoDef.faixa(diario.faixa2Minutos, 0, 1440, 60);
        diario.mult1 = VilaoDef.faixa(diario.mult1, 0, 1, 1.0);
        diario.mult2 = VilaoDef.faixa(diario.mult2, 0, 1, 0.6);
        diario.mult3 = VilaoDef.faixa(diario.mult3, 0, 1, 0.3);
        ativoJanelaTicks = (int) VilaoDef.faixa(ativoJanelaTicks, 10, 1200, 60);
        ativoMovimento = VilaoDef.faixa(ativoMovimento, 0, 2, 0.005);
        distanciaAtiva = VilaoDef.faixa(distanciaAtiva, 4, 128, 32);
        return this;
    }
}
