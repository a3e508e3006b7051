/*
 * Defines the default values of the premios configuration section and turns that section's live
 * values into reward amounts for the fauna. On common setup it registers padrao as the section
 * default, and each getter reads its key through FaunaEspacoConfig with the matching constant as
 * fallback, so a missing key behaves like the default. Rift rewards go from base through fracao
 * (size, medal, efficacy, trail) and riftDaFase (phase scaling), while teto gives a separate
 * bound. Integer amounts are clamped to zero or more, and world and soul rewards also need
 * FaunaEspacoChave.ligada() plus their own enable flag.
 */
package com.dragonminez.champions.fauna.espaco.premios;

import com.dragonminez.champions.fauna.espaco.FaunaEspacoChave;
import com.dragonminez.champions.fauna.espaco.Porte;
import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;
import com.dragonminez.champions.fauna.espaco.pop.Grade;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Configuração/cálculo dos prêmios da fauna, lidos da seção [premios].
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FaunaPremiosRegras {

    public static final String FONTE_MUNDO = "fauna";

    private static final String SECAO = "premios";
    private static final double PEQUENA = 0.50;
    private static final double MEDIA = 2.50;
    private static final double GRANDE = 12.50;
    private static final double PRATA = 70.0;
    private static final double BRONZE = 40.0;
    private static final double FASE_FINAL = 50.0;
    private static final double RASTRO = 2.0;
    private static final double TETO_RIFTS = 2.0;
    private static final int XP_PEQUENA = 50, XP_MEDIA = 250, XP_GRANDE = 1250, XP_TETO = 50_000;
    private static final int ENERGIA_OURO = 1, ENERGIA_TETO = 2;
    private static final int ARTEFATO_PCT = 10, ARTEFATO_TETO = 1;
    private static final int GLORIA_META = 10, GLORIA_TETO = 50, MERITO_TETO = 100, MERITO_LUTA = 10;
    private static final int VINCULO_PEQUENA = 1, VINCULO_MEDIA = 3, VINCULO_GRANDE = 10, FRAGMENTOS_COLOSSO = 1, FRAGMENTOS_TETO = 2;

    private FaunaPremiosRegras() {
    }

    @SubscribeEvent
    public static void registrarPremios(FMLCommonSetupEvent evento) {
        // Deferred with enqueueWork, so the registration runs as queued work of the setup event
        // and not inside the handler itself.
        evento.enqueueWork(() -> FaunaEspacoConfig.padraoDaSecao(SECAO, FaunaPremiosRegras::padrao));
    }

    /**
     * Each key here is read back below with the identical constant as fallback; keys ending in
     * _pct are percentages turned into fractions by percentual, while tp_rastro_mult and
     * tp_teto_rifts are plain multipliers. FaunaPremios.padroes receives the same object before it
     * is returned.
     */
    private static JsonObject padrao() {
        JsonObject c = new JsonObject();
        c.addProperty("tp_pequena_pct", PEQUENA);
        c.addProperty("tp_media_pct", MEDIA);
        c.addProperty("tp_grande_pct", GRANDE);
        c.addProperty("tp_prata_pct", PRATA);
        c.addProperty("tp_bronze_pct", BRONZE);
        c.addProperty("tp_fase_final_pct", FASE_FINAL);
        c.addProperty("tp_rastro_mult", RASTRO);
        c.addProperty("tp_teto_rifts", TETO_RIFTS);
        c.addProperty("xp_pequena", XP_PEQUENA);
        c.addProperty("xp_media", XP_MEDIA);
        c.addProperty("xp_grande", XP_GRANDE);
        c.addProperty("xp_teto_dia", XP_TETO);
        c.addProperty("energia_core_ouro", ENERGIA_OURO);
        c.addProperty("energia_core_teto_dia", ENERGIA_TETO);
        c.addProperty("artefato_ouro_pct", ARTEFATO_PCT);
        c.addProperty("artefato_teto_dia", ARTEFATO_TETO);
        c.addProperty("mundo_ativo", true);
        c.addProperty("mundo_gloria_por_meta", GLORIA_META);
        c.addProperty("mundo_gloria_teto_semana", GLORIA_TETO);
        c.addProperty("mundo_merito_teto_semana", MERITO_TETO);
        c.addProperty("mundo_merito_por_luta", MERITO_LUTA);
        c.addProperty("almas_ativo", false);
        c.addProperty("almas_vinculo_pequena", VINCULO_PEQUENA);
        c.addProperty("almas_vinculo_media", VINCULO_MEDIA);
        c.addProperty("almas_vinculo_grande", VINCULO_GRANDE);
        c.addProperty("almas_fragmentos_colosso", FRAGMENTOS_COLOSSO);
        c.addProperty("almas_fragmentos_teto_dia", FRAGMENTOS_TETO);
        FaunaPremios.padroes(c);
        return c;
    }

    /** Rifts base pelo porte/medalha, com rastro e sem teto. Em caso de dúvida, devolve zero. */
    public static BigInteger base(BigInteger tetoRifts, boolean faseFinal, Porte porte,
                                  String tier, double eficacia, boolean rastro) {
        // Example with defaults: tetoRifts 1000, faseFinal true, GRANDE, "prata", eficacia 0.8 and
        // rastro true give a fraction of 0.125 × 0.70 × 0.8 × 2.0 = 0.14 and a phase value of 1000
        // × 0.50 = 500, so the result is 500 × 0.14 = 70.
        return deFracao(tetoRifts, faseFinal, fracao(porte, tier, eficacia, rastro));
    }

    static BigInteger deFracao(BigInteger tetoRifts, boolean faseFinal, BigDecimal fracao) {
        // A non-positive ceiling or fraction returns zero at once, so negative inputs never
        // produce a negative reward.
        if (tetoRifts.signum() <= 0 || fracao.signum() <= 0) return BigInteger.ZERO;
        // toBigInteger drops the fractional part, so 500 × 0.0035 = 1.75 becomes 1.
        return riftDaFase(tetoRifts, faseFinal).multiply(fracao).toBigInteger();
    }

    /** Fração do teto que o porte garante. */
    static BigDecimal fracao(Porte porte, String tier, double eficacia, boolean rastro) {
        // NaN, infinite, zero or negative efficacy and a null size all give zero.
        if (!Double.isFinite(eficacia) || eficacia <= 0 || porte == null) return BigDecimal.ZERO;
        BigDecimal fracao = switch (porte) {
            case PEQUENA -> percentual("tp_pequena_pct", PEQUENA);
            case MEDIA -> percentual("tp_media_pct", MEDIA);
            // Only large animals depend on the medal: with defaults, ouro keeps the full 12.5%,
            // prata and bronze scale it to 70% and 40% of that, and any other tier, null included,
            // gives zero.
            case GRANDE -> percentual("tp_grande_pct", GRANDE).multiply(fracaoMedalha(tier));
            default -> BigDecimal.ZERO;
        };
        // Efficacy above 1 is clamped to 1, so overshooting never raises the reward.
        fracao = fracao.multiply(BigDecimal.valueOf(Math.min(1.0, eficacia)));
        // The trail multiplier has no upper limit and base applies no cap; teto is the separate
        // bound.
        if (rastro) fracao = fracao.multiply(fator("tp_rastro_mult", RASTRO));
        return fracao;
    }

    /** Teto de segurança em rifts base, em qualquer caso. */
    public static BigInteger teto(BigInteger tetoRifts, boolean faseFinal) {
        // A negative ceiling is raised to zero first, then phase-scaled and multiplied by
        // tp_teto_rifts; with defaults, 1000 in the final phase gives 500 × 2.0 = 1000.
        return riftDaFase(tetoRifts.max(BigInteger.ZERO), faseFinal)
                .multiply(fator("tp_teto_rifts", TETO_RIFTS)).toBigInteger();
    }

    // ---- acesso às demais metas ----------------------------------------------------------------

    static int xp(Porte porte) {
        return switch (porte) {
            case PEQUENA -> quantidade("xp_pequena", XP_PEQUENA);
            case MEDIA -> quantidade("xp_media", XP_MEDIA);
            case GRANDE -> quantidade("xp_grande", XP_GRANDE);
            default -> 0;
        };
    }

    static int xpTeto() {
        return quantidade("xp_teto_dia", XP_TETO);
    }

    static int energiaTeto() {
        // The daily energy cap never exceeds 4096, whatever the config says.
        return Math.min(4096, quantidade("energia_core_teto_dia", ENERGIA_TETO));
    }

    static int energiaOuro() {
        return quantidade("energia_core_ouro", ENERGIA_OURO);
    }

    static int artefatoTeto() {
        return Math.min(32, quantidade("artefato_teto_dia", ARTEFATO_TETO));
    }

    /** Sorteio determinístico a partir da semente (sem RNG): mesma semente, mesmo resultado. */
    static boolean sorteioArtefato(long semente) {
        double pct = Math.max(0.0,
                Math.min(100.0, FaunaEspacoConfig.numero(SECAO, "artefato_ouro_pct", ARTEFATO_PCT)));
        long h = Grade.mistura(semente);
        // The top 53 bits of the mixed hash times 2^-53 give u in [0, 1), so a chance of 0 never
        // wins, 100 always wins, and the default 10 wins when u < 0.10.
        double u = (h >>> 11) * 0x1p-53;
        return u < pct / 100.0;
    }

    static int vinculo(Porte porte) {
        if (!almasAtivo()) return 0;
        return switch (porte) {
            case PEQUENA -> quantidade("almas_vinculo_pequena", VINCULO_PEQUENA);
            case MEDIA -> quantidade("almas_vinculo_media", VINCULO_MEDIA);
            case GRANDE -> quantidade("almas_vinculo_grande", VINCULO_GRANDE);
            default -> 0;
        };
    }

    static boolean almasAtivo() {
        // Needs both the global switch and almas_ativo, which defaults to false both in padrao and
        // here, so soul rewards stay off until enabled.
        return FaunaEspacoChave.ligada()
                && FaunaEspacoConfig.logico(SECAO, "almas_ativo", false);
    }

    static int fragmentos(String tipo) {
        if (!almasAtivo()) return 0;
        // Only these three types yield fragments, each the same configured amount; every other
        // type gets zero.
        return switch (tipo) {
            case "craca", "semente", "marfim" ->
                    quantidade("almas_fragmentos_colosso", FRAGMENTOS_COLOSSO);
            default -> 0;
        };
    }

    static int fragmentosTeto() {
        return Math.min(32, quantidade("almas_fragmentos_teto_dia", FRAGMENTOS_TETO));
    }

    public static boolean mundoAtivo() {
        return FaunaEspacoChave.ligada() && FaunaEspacoConfig.logico(SECAO, "mundo_ativo", true);
    }

    public static int gloriaPorMeta() {
        // Zero when world rewards are off or the weekly glory cap is set to zero, so a zero cap
        // also turns off per-goal glory; meritoPorLuta follows the same rule.
        return mundoAtivo() && gloriaTeto() != 0 ? quantidade("mundo_gloria_por_meta", GLORIA_META) : 0;
    }

    public static int gloriaTeto() {
        return quantidade("mundo_gloria_teto_semana", GLORIA_TETO);
    }

    public static int meritoTeto() {
        return quantidade("mundo_merito_teto_semana", MERITO_TETO);
    }

    public static int meritoPorLuta() {
        return mundoAtivo() && meritoTeto() != 0 ? quantidade("mundo_merito_por_luta", MERITO_LUTA) : 0;
    }

    private static int quantidade(String campo, int padrao) {
        // The configured value is clamped into 0..Integer.MAX_VALUE before the cast, so negative
        // settings read as zero and oversized ones cannot wrap.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE,
                FaunaEspacoConfig.inteiro(SECAO, campo, padrao)));
    }

    private static BigDecimal riftDaFase(BigInteger tetoRifts, boolean faseFinal) {
        BigDecimal v = new BigDecimal(tetoRifts);
        // Outside the final phase the ceiling is used as is; in it, it is scaled by
        // tp_fase_final_pct, 50% by default.
        return faseFinal ? v.multiply(percentual("tp_fase_final_pct", FASE_FINAL)) : v;
    }

    private static BigDecimal fracaoMedalha(String tier) {
        if ("ouro".equals(tier)) return BigDecimal.ONE;
        if ("prata".equals(tier)) return percentual("tp_prata_pct", PRATA);
        if ("bronze".equals(tier)) return percentual("tp_bronze_pct", BRONZE);
        return BigDecimal.ZERO;
    }

    private static BigDecimal percentual(String campo, double padrao) {
        // Clamps to 0..100 and moves the decimal point two places, so 12.5 becomes 0.125 and 250
        // becomes 1.00.
        return fator(campo, padrao).min(BigDecimal.valueOf(100)).movePointLeft(2);
    }

    private static BigDecimal fator(String campo, double padrao) {
        // Negative configured numbers become zero; unlike percentual there is no upper limit.
        return BigDecimal.valueOf(Math.max(0.0, FaunaEspacoConfig.numero(SECAO, campo, padrao)));
    }
}
