/*
 * Holds the general mental-training settings that Gson fills from geral.json, with field
 * initialisers as defaults, and that normalizar then rewrites in place so every number sits inside
 * fixed bounds. Difficulty profiles live in a map keyed by level name, built fresh by
 * padraoNiveis, and nivel() and recarga() are lookups that fall back to defaults instead of
 * returning null. Call normalizar after deserialising and before reading, since Gson can leave
 * collections null or numbers out of range.
 */
package com.dragonminez.champions.treinamentomental.servidor.dados;

import com.dragonminez.champions.treinamentomental.comum.TmNiveis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Configuração geral (geral.json): vagas, entrada, corpo, perfis de nível, fatores de combate e
 * recarga por desfecho (ticks).
 */
public final class TmConfigGeral {
    public int     versao = 1;
    public boolean ativo = true;
    public int     maxVagas = 64;
    public int     semCombateTicks = 200;
    public double  raioInimigos = 16.0D;
    public double  raioMira = 32.0D;
    /**
     * A mutable ArrayList copy is needed because normalizar may add the mind dimension back into
     * it.
     */
    public List<String> dimensoesBloqueadas = new ArrayList<>(List.of("dragonminez:mente"));
    public boolean desbloqueioSequencial = true;
    public boolean entradaCurtaDepoisDaPrimeira = true;
    /** Recarga por desfecho, em ticks (vitoria, derrota, desistencia, tempo, interrompida, queda). */
    public Map<String, Integer> recarga = new LinkedHashMap<>(Map.of(
            "vitoria", 36000, "derrota", 36000, "desistencia", 36000,
            "tempo", 36000, "interrompida", 36000, "queda", 36000));

    public Corpo corpo = new Corpo();

    // --- Perfis de nível (normal/dificil/lendario) ---

    public Map<String, NivelDef> niveis = padraoNiveis();
    public double fatorKi = 0.75D;
    public double limiarEspelho = 0.15D;
    public double guardaFator = 0.5D;
    public int    maxLacaios = 4;
    public int    maxAlvos = 6;
    public double fracaoFuria = 0.85D;
    public double danoFuria = 1.5D;
    public boolean bloquearItens = true;
    public int    pedidoIntervaloTicks = 10;
    public int    raioPiso = 26;
    public double saltoZanzoken = 2.5D;     // em blocos
    public double velocidadeDash = 0.85D;

    /**
     * Body rules for the player during training; normalizar recreates it if the JSON sets it to
     * null and clamps both numeric fields.
     */
    public static final class Corpo {
        public boolean invulneravelEmRegiaoSegura = true;
        public boolean invulneravelSempre = false;
        public double  danoQuebraFracao = 0.10D;
        public int     atordoamentoQuebra = 10;      // ticks
    }

    /** Perfil de um nível de dificuldade. */
    public static final class NivelDef {
        public double golpes = 150D;
        public double socoPct = 0.030D;
        public double kiPct = 0.035D;
        public double assinaturaMult = 1.0D;
        public int    ritmo = 2;
        public double avisoFator = 1.3D;
        public int    intervaloMin = 140;   // ticks
        /**
         * normalizar clamps this with the already clamped intervaloMin as its lower bound.
         */
        public int    intervaloMax = 200;

        public int    janela = 40;          // ticks
        public int    duracaoMaxTicks = 10800;

        public double parFator = 1.0D;
        public int    agarraoTicks = 30;

        /**
         * Factory whose arguments follow the column order of the table in padraoNiveis, so one row
         * reads as one profile.
         */
        static NivelDef de(double golpes, double socoPct, double kiPct, double assin, int ritmo,
                           double avisoFator, int iMin, int iMax, int janela, int dur,
                           double parFator, int agarraoTicks) {
            NivelDef n = new NivelDef();
            n.golpes = golpes; n.socoPct = socoPct; n.kiPct = kiPct; n.assinaturaMult = assin;
            n.ritmo = ritmo; n.avisoFator = avisoFator; n.intervaloMin = iMin; n.intervaloMax = iMax;
            n.janela = janela; n.duracaoMaxTicks = dur; n.parFator = parFator;
            n.agarraoTicks = agarraoTicks; return n;
        }
    }

    /**
     * Builds new NivelDef objects on every call, so the in-place clamping in normalizar on one
     * config never alters another config's profiles or later defaults.
     */
    static Map<String, NivelDef> padraoNiveis() {
        Map<String, NivelDef> m = new LinkedHashMap<>();
        //                              golpes socoPct kiPct  assin ritmo aviso iMin iMax jan dur    parF agar
        m.put("normal",   NivelDef.de(150D, 0.030D, 0.035D, 1.00D, 2, 1.3D, 140, 200, 40, 10800, 1.00D, 30));
        m.put("dificil",  NivelDef.de(210D, 0.042D, 0.048D, 1.25D, 3, 1.0D, 100, 160, 30, 13200, 1.30D, 40));
        m.put("lendario", NivelDef.de(290D, 0.055D, 0.060D, 1.50D, 4, 0.8D, 80, 120, 22, 15600, 1.70D, 50));
        return m;
    }

    /** Lê o perfil de nível {@code nome}; cai no normal se faltar. */
    public NivelDef nivel(String nome) {
        // A null name skips the map lookup. An unknown name such as "extremo" uses the configured
        // "normal" profile, and if "normal" was also removed a brand-new default normal profile is
        // returned.
        NivelDef n = nome == null ? null : this.niveis.get(nome);
        return n != null ? n : this.niveis.getOrDefault("normal", padraoNiveis().get("normal"));
    }

    /** Recarga (ticks) de um desfecho; padrão 36000, limitada a [0, 72000]. */
    public int recarga(String desfecho) {
        // Keys are matched in lower case with Locale.ROOT, so "Vitoria" finds "vitoria". Null
        // becomes an empty key, and a missing key or null value gives 36000. A stored 100000 comes
        // back as 72000, and -5 comes back as 0.
        Integer v = this.recarga.get(desfecho == null ? "" : desfecho.toLowerCase(Locale.ROOT));
        return v == null ? 36000 : Math.max(0, Math.min(72000, v));
    }

    /**
     * Mutates this object and returns it so it can be chained directly after a Gson read. Each
     * faixa call receives the field, its bounds and the same default as the field initialiser.
     */
    public TmConfigGeral normalizar() {
        this.maxVagas = (int) VilaoDef.faixa(this.maxVagas, 1, 512, 64);
        this.semCombateTicks = (int) VilaoDef.faixa(this.semCombateTicks, 0, 6000, 200);
        this.raioInimigos = VilaoDef.faixa(this.raioInimigos, 0D, 128D, 16D);
        this.raioMira = VilaoDef.faixa(this.raioMira, 0D, 128D, 32D);
        // Gson sets fields to null when the JSON has an explicit null. The mind dimension is
        // re-added even when the user's list omits it.
        if (this.dimensoesBloqueadas == null) this.dimensoesBloqueadas = new ArrayList<>();
        if (!this.dimensoesBloqueadas.contains("dragonminez:mente"))
            this.dimensoesBloqueadas.add("dragonminez:mente");
        // An empty map is enough here because recarga() supplies 36000 for every missing outcome.
        if (this.recarga == null) this.recarga = new LinkedHashMap<>();
        if (this.corpo == null) this.corpo = new Corpo();
        this.corpo.danoQuebraFracao = VilaoDef.faixa(this.corpo.danoQuebraFracao, 0D, 0.95D, 0.10D);
        this.corpo.atordoamentoQuebra = (int) VilaoDef.faixa(this.corpo.atordoamentoQuebra, 0, 200, 10);
        // A null or empty map is replaced whole, then each name in TmNiveis.NIVEIS not present is
        // added, leaving user-defined extra levels untouched.
        if (this.niveis == null || this.niveis.isEmpty()) this.niveis = padraoNiveis();
        for (String nomeNivel : TmNiveis.NIVEIS) {
            this.niveis.putIfAbsent(nomeNivel, padraoNiveis().get(nomeNivel)); // mantém os perfis padrão sempre presentes
        }
        for (NivelDef n : this.niveis.values()) {
            // Null profiles are left as they are; nivel() treats them like missing names and falls
            // back to normal.
            if (n == null) continue;
            n.golpes = VilaoDef.faixa(n.golpes, 5, 100000, 150D);
            n.socoPct = VilaoDef.faixa(n.socoPct, 0.0005D, 0.9D, 0.030D);
            n.kiPct = VilaoDef.faixa(n.kiPct, 0.0005D, 0.9D, 0.035D);
            n.assinaturaMult = VilaoDef.faixa(n.assinaturaMult, 0.05D, 10D, 1.0D);
            n.ritmo = (int) VilaoDef.faixa(n.ritmo, 1, 5, 2);
            n.avisoFator = VilaoDef.faixa(n.avisoFator, 0.25D, 4D, 1.3D);
            n.intervaloMin = (int) VilaoDef.faixa(n.intervaloMin, 20, 2400, 140);
            // Clamping intervaloMin first means the random interval range can never be inverted
            // after normalising.
            n.intervaloMax = (int) VilaoDef.faixa(n.intervaloMax, n.intervaloMin, 4800, 200);
            n.janela = (int) VilaoDef.faixa(n.janela, 4, 200, 40);
            n.duracaoMaxTicks = (int) VilaoDef.faixa(n.duracaoMaxTicks, 1200, 144000, 10800);
            n.parFator = VilaoDef.faixa(n.parFator, 0.1D, 10D, 1.0D);
            n.agarraoTicks = (int) VilaoDef.faixa(n.agarraoTicks, 5, 200, 30);
        }

        // Global combat and movement tuning shared by all levels, clamped the same way as the
        // profile fields.
        this.fatorKi = VilaoDef.faixa(this.fatorKi, 0D, 4D, 0.75D);
        this.limiarEspelho = VilaoDef.faixa(this.limiarEspelho, 0.01D, 10D, 0.15D);
        this.guardaFator = VilaoDef.faixa(this.guardaFator, 0D, 1D, 0.5D);
        this.maxLacaios = (int) VilaoDef.faixa(this.maxLacaios, 0, 8, 4);
        this.maxAlvos = (int) VilaoDef.faixa(this.maxAlvos, 0, 12, 6);
        this.fracaoFuria = VilaoDef.faixa(this.fracaoFuria, 0.1D, 1D, 0.85D);
        this.danoFuria = VilaoDef.faixa(this.danoFuria, 1D, 10D, 1.5D);
        this.pedidoIntervaloTicks = (int) VilaoDef.faixa(this.pedidoIntervaloTicks, 1, 200, 10);
        this.raioPiso = (int) VilaoDef.faixa(this.raioPiso, 8, 40, 26);
        this.saltoZanzoken = VilaoDef.faixa(this.saltoZanzoken, 1D, 10D, 2.5D);
        this.velocidadeDash = VilaoDef.faixa(this.velocidadeDash, 0.3D, 5D, 0.85D);
        return this;
    }
}
