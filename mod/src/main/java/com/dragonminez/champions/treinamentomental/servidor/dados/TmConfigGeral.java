/*
 * Holds the general Mental Training settings as public mutable fields with defaults. normalizar()
 * bounds numbers in place, recreates null sub-objects, guarantees the mind dimension and every
 * TmNiveis level, and validates the level needed to unlock the next villain. It returns this for
 * chaining. The nivel() and recarga() lookups fall back to built-in defaults when an entry is
 * absent.
 */
package com.dragonminez.champions.treinamentomental.servidor.dados;

import com.dragonminez.champions.treinamentomental.comum.TmNiveis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Configuracao geral do Treinamento Mental: liga, capacidade, dimensoes,
 * recarga, corpo do mestre, prova e niveis de dificuldade.
 */
public final class TmConfigGeral {

    public int versao = 1;

    /** Interruptor do sistema. */
    public boolean ativo = true;

    /** Maximo de vagas simultaneas. */
    public int maxVagas = 64;

    /** Ticks sem combate (200 = 10s). */
    public int semCombateTicks = 200;

    public double raioInimigos = 16.0;

    public double raioMira = 32.0;

    /** Dimensoes bloqueadas; a da mente e sempre incluida ao normalizar. */
    public List<String> dimensoesBloqueadas = new ArrayList<>(List.of("dragonminez:mente"));

    public boolean desbloqueioSequencial = true;

    /** Nivel usado para liberar o proximo vilao; se invalido, volta a "dificil". */
    public String nivelParaProximoVilao = "dificil";

    public boolean entradaCurtaDepoisDaPrimeira = true;

    /** Recarga por resultado. */
    public Map<String, Integer> recarga = new LinkedHashMap<>(Map.of(
            "vitoria", 36000, "derrota", 36000, "desistencia", 36000,
            "tempo", 36000, "interrompida", 36000, "queda", 36000));

    public static final class Corpo {
        public boolean invulneravelEmRegiaoSegura = true;

        public boolean invulneravelSempre = false;

        /** Limitada a 0..0.95 ao normalizar. */
        public double danoQuebraFracao = 0.10;

        public int atordoamentoQuebra = 10;
    }

    public Corpo corpo = new Corpo();

    public Prova prova = new Prova();

    public static final class Prova {
        public boolean ativa = true;
        public int esperaSegundos = 20;
    }

    public static final class NivelDef {
        public double golpes = 150;
        public double socoPct = 0.030;
        public double kiPct = 0.035;
        public double assinaturaMult = 1.0;
        public int ritmo = 2;
        public double avisoFator = 1.3;
        public int intervaloMin = 140;
        public int intervaloMax = 200;
        public int janela = 40;
        public int duracaoMaxTicks = 10800;
        public double parFator = 1.0;
        public int agarraoTicks = 30;

        static NivelDef de(double golpes, double soco, double ki, double ass, int ritmo, double aviso,
                           int imin, int imax, int janela, int durMax, double par, int agarrao) {
            // Positional factory used by padraoNiveis; the argument order must match the parameter
            // list.
            NivelDef n = new NivelDef();
            n.golpes = golpes;
            n.socoPct = soco;
            n.kiPct = ki;
            n.assinaturaMult = ass;
            n.ritmo = ritmo;
            n.avisoFator = aviso;
            n.intervaloMin = imin;
            n.intervaloMax = imax;
            n.janela = janela;
            n.duracaoMaxTicks = durMax;
            n.parFator = par;
            n.agarraoTicks = agarrao;
            return n;
        }
    }

    static Map<String, NivelDef> padraoNiveis() {
        Map<String, NivelDef> m = new LinkedHashMap<>();
        m.put("normal", NivelDef.de(150, 0.030, 0.035, 1.0, 2, 1.30, 140, 200, 40, 10800, 1.0, 30));
        m.put("dificil", NivelDef.de(210, 0.042, 0.048, 1.25, 3, 1.00, 100, 160, 30, 13200, 1.3, 40));
        m.put("lendario", NivelDef.de(290, 0.055, 0.060, 1.50, 4, 0.80, 80, 120, 22, 15600, 1.7, 50));
        return m;
    }

    /** @return o nivel cadastrado ou, se for desconhecido/ausente, o "normal". */
    public NivelDef nivel(String id) {
        NivelDef n = id == null ? null : niveis.get(id);
        // The configured "normal" is preferred over the factory one. Any null or unknown id
        // resolves to "normal".
        return n != null ? n : niveis.getOrDefault("normal", padraoNiveis().get("normal"));
    }

    public Map<String, NivelDef> niveis = padraoNiveis();

    /** Recarga do resultado, limitada a 0..72000; 36000 se ausente. */
    public int recarga(String resultado) {
        // The result name is lowercased, so "VITORIA" finds "vitoria". A null result maps to the
        // empty key and gets 36000.
        Integer v = recarga.get(resultado == null ? "" : resultado.toLowerCase(java.util.Locale.ROOT));
        // Values are bounded on each lookup rather than in normalizar. For example, 100000 becomes
        // 72000 and -5 becomes 0.
        return v == null ? 36000 : Math.max(0, Math.min(72000, v));
    }

    public double fatorKi = 0.75;
    public double limiarEspelho = 0.15;
    public double guardaFator = 0.5;
    public int maxLacaios = 4;
    public int maxAlvos = 6;
    public double fracaoFuria = 0.85;
    public double danoFuria = 1.5;

    public boolean bloquearItens = true;

    public int pedidoIntervaloTicks = 10;

    public int raioPiso = 26;

    public double saltoZanzoken = 2.5;
    public double velocidadeDash = 0.85;

    /** Clamp + defaults. */
    public TmConfigGeral normalizar() {
        maxVagas = (int) VilaoDef.faixa(maxVagas, 1, 512, 64);
        semCombateTicks = (int) VilaoDef.faixa(semCombateTicks, 0, 6000, 200);
        raioInimigos = VilaoDef.faixa(raioInimigos, 0, 128, 16);
        raioMira = VilaoDef.faixa(raioMira, 0, 128, 32);
        if (dimensoesBloqueadas == null) dimensoesBloqueadas = new ArrayList<>();
        // The check is an exact string match, so the entry is added only when this precise id is
        // absent.
        if (!dimensoesBloqueadas.contains("dragonminez:mente")) dimensoesBloqueadas.add("dragonminez:mente");
        // An empty map makes every recarga() lookup return 36000.
        if (recarga == null) recarga = new LinkedHashMap<>();
        // These null checks must come before the prova and corpo fields are bounded below.
        if (corpo == null) corpo = new Corpo();
        if (prova == null) prova = new Prova();
        prova.esperaSegundos = (int) VilaoDef.faixa(prova.esperaSegundos, 0, 3600, 20);
        corpo.danoQuebraFracao = VilaoDef.faixa(corpo.danoQuebraFracao, 0, 0.95, 0.10);
        corpo.atordoamentoQuebra = (int) VilaoDef.faixa(corpo.atordoamentoQuebra, 0, 200, 10);
        // todos os niveis de TmNiveis sempre existem
        if (niveis == null || niveis.isEmpty()) niveis = padraoNiveis();
        // putIfAbsent also fills known levels that are mapped to null. Each call to padraoNiveis()
        // builds fresh objects, so no level shares a NivelDef with another.
        for (String n : TmNiveis.NIVEIS) niveis.putIfAbsent(n, padraoNiveis().get(n));
        for (NivelDef n : niveis.values()) {
            // Null entries under keys that are not in TmNiveis stay null. nivel() then returns
            // "normal" for them.
            if (n == null) continue;
            n.golpes = VilaoDef.faixa(n.golpes, 5, 100000, 150);
            n.socoPct = VilaoDef.faixa(n.socoPct, 0.0005, 0.9, 0.030);
            n.kiPct = VilaoDef.faixa(n.kiPct, 0.0005, 0.9, 0.035);
            n.assinaturaMult = VilaoDef.faixa(n.assinaturaMult, 0.05, 10, 1.0);
            n.ritmo = (int) VilaoDef.faixa(n.ritmo, 1, 5, 2);
            n.avisoFator = VilaoDef.faixa(n.avisoFator, 0.25, 4.0, 1.3);
            n.intervaloMin = (int) VilaoDef.faixa(n.intervaloMin, 20, 2400, 140);
            // The lower bound is the intervaloMin just bounded on the line above, so these two
            // lines must stay in this order.
            n.intervaloMax = (int) VilaoDef.faixa(n.intervaloMax, n.intervaloMin, 4800, 200);
            n.janela = (int) VilaoDef.faixa(n.janela, 4, 200, 40);
            n.duracaoMaxTicks = (int) VilaoDef.faixa(n.duracaoMaxTicks, 1200, 144000, 10800);
            n.parFator = VilaoDef.faixa(n.parFator, 0.1, 10, 1.0);
            n.agarraoTicks = (int) VilaoDef.faixa(n.agarraoTicks, 5, 200, 30);
        }
        fatorKi = VilaoDef.faixa(fatorKi, 0.0, 4.0, 0.75);
        limiarEspelho = VilaoDef.faixa(limiarEspelho, 0.01, 10, 0.15);
        guardaFator = VilaoDef.faixa(guardaFator, 0.0, 1.0, 0.5);
        maxLacaios = (int) VilaoDef.faixa(maxLacaios, 0, 8, 4);
        maxAlvos = (int) VilaoDef.faixa(maxAlvos, 0, 12, 6);
        fracaoFuria = VilaoDef.faixa(fracaoFuria, 0.1, 1.0, 0.85);
        danoFuria = VilaoDef.faixa(danoFuria, 1.0, 10, 1.5);
        pedidoIntervaloTicks = (int) VilaoDef.faixa(pedidoIntervaloTicks, 1, 200, 10);
        raioPiso = (int) VilaoDef.faixa(raioPiso, 8, 40, 26);
        saltoZanzoken = VilaoDef.faixa(saltoZanzoken, 1, 10, 2.5);
        velocidadeDash = VilaoDef.faixa(velocidadeDash, 0.3, 5, 0.85);
        // A null value becomes empty and then fails the check below. A value such as " Dificil "
        // is normalized to "dificil" first.
        nivelParaProximoVilao = nivelParaProximoVilao == null ? "" : nivelParaProximoVilao.trim().toLowerCase(Locale.ROOT);
        // The value is kept only when TmNiveis.indice recognizes it; otherwise it falls back to
        // "dificil".
        if (TmNiveis.indice(nivelParaProximoVilao) < 0) nivelParaProximoVilao = "dificil";
        return this;
    }
}
