package com.dragonminez.champions.fauna;

import java.util.Locale;

import net.minecraft.util.RandomSource;

/**
 * Variação por paleta. Cada espécie declara os {@link FaunaEspecie#perfis} em que sua arte base existe;
 * a textura escolhida é a da paleta do planeta quando existe, senão o primeiro perfil da espécie.
 * Gás-gigante não tem arte — reaproveita a de oceano. Variante, padrão, partes, genes e escala seguem
 * uma tendência da população do planeta, com uma fração de indivíduos fora dela.
 */
public final class FaunaVariacao {
    /** Paleta de gigante-gasoso: voadores usam a textura de oceano (atmosfera fluida). */
    public static final String GAS_GIANT = "GAS_GIANT";

    /** Chance de o indivíduo seguir o traço dominante da população (padrão e partes) e a variante. */
    private static final float SEGUE_POPULACAO = 0.70F;
    private static final float SEGUE_PALETA = 0.85F;

    public record Resultado(String perfil, int variante, int padrao, int partes, int genes, float escala) {}

    private FaunaVariacao() {}

    /**
     * Sorteia a variação de um indivíduo: a semente do planeta define a população (traços dominantes e
     * médias), e o RNG do indivíduo decide os desvios.
     */
    public static Resultado sortear(FaunaEspecie e, String paleta, long sementeDoPlaneta, RandomSource individuo) {
        // Precedence makes this the seed XOR (id hash times the constant). The same planet and
        // species always give the same population, as long as the pop draws below stay in this
        // order.
        RandomSource pop = RandomSource.m_216335_(sementeDoPlaneta ^ e.id.hashCode() * -7046029254386353131L);
        int variantePop = pop.m_188503_(2);
        // The individual keeps the population's variant 85% of the time, otherwise it draws freely
        // between 0 and 1.
        int variante = individuo.m_188501_() < SEGUE_PALETA ? variantePop : individuo.m_188503_(2);
        int padraoPop = pop.m_188503_(e.padroes.length);
        int padrao = individuo.m_188501_() < SEGUE_POPULACAO ? padraoPop : individuo.m_188503_(e.padroes.length);

        int partes = 0;
        for (int s = 0; s < e.slots.length; s++) {
            int dominante = pop.m_188503_(e.opcoes[s]);
            int escolha = individuo.m_188501_() < SEGUE_POPULACAO ? dominante : individuo.m_188503_(e.opcoes[s]);
            // Each slot takes 4 bits, so a choice must fit in 0 to 15 and at most 8 slots fit in
            // the int.
            partes |= (escolha & 0xF) << (s * 4);
        }
        int genes = 0;
        for (int gene = 0; gene < Math.min(4, e.propOssos.length); gene++) {
            // The population mean lies between 0.20 and 0.80. An individual moves up to ±0.20 from
            // it and is clamped to 0..1. For example, a mean of 0.5 and a draw of 0.9 give 0.66,
            // stored as 168.
            float media = 0.20F + 0.60F * pop.m_188501_();
            float valor = Math.max(0F, Math.min(1F, media + (individuo.m_188501_() - 0.5F) * 0.40F));
            // Each gene uses 8 bits, with at most 4 genes. The fourth can set the sign bit, which
            // the unsigned shift in fator ignores.
            genes |= Math.round(valor * 255F) << (gene * 8);
        }
        // The population mean falls in the middle 30% to 70% of the species range. An individual
        // moves up to 12.5% of the range and is clamped to min..max.
        float mediaPop = e.escalaMin + (e.escalaMax - e.escalaMin) * (0.30F + 0.40F * pop.m_188501_());
        float escala = Math.max(e.escalaMin, Math.min(e.escalaMax,
                mediaPop + (individuo.m_188501_() - 0.5F) * 0.25F * (e.escalaMax - e.escalaMin)));
        return new Resultado(texturaDe(e, paleta), variante, padrao, partes, genes, escala);
    }

    /** Converte o gene {@code indice} (0-255) para a faixa propMin..propMax da espécie. */
    public static float fator(FaunaEspecie e, int genes, int indice) {
        // For example, a gene of 128 gives 0.502 of the way from propMin to propMax.
        float valor = ((genes >>> (indice * 8)) & 0xFF) / 255F;
        return e.propMin[indice] + (e.propMax[indice] - e.propMin[indice]) * valor;
    }

    /** Paleta renderizável: corpo gerado tem prioridade sobre a fachada visual. */
    public static String paletaDoPlaneta(String terreno, String visual) {
        String t = paleta(terreno);
        // Terrain profile wins, then the visual profile. If neither is known, ROCKY is used.
        return t != null ? t : (paleta(visual) != null ? paleta(visual) : "ROCKY");
    }

    private static String paleta(String perfil) {
        if (perfil == null) return null;
        return switch (perfil.trim().toUpperCase(Locale.ROOT)) {
            case "ALIEN", "OCEAN", "DESERT", "ICE",
                    "VOLCANIC", "CRYSTALLINE", "ROCKY",
                    "LUNAR", "GAS_GIANT" -> perfil.trim().toUpperCase(Locale.ROOT);
            case "FROZEN" -> "ICE";
            case "BARREN" -> "DESERT";
            default -> null;
        };
    }

    /** A espécie tem arte para a paleta? */
    public static boolean temTextura(FaunaEspecie e, String paleta) {
        if (paleta == null) return false;
        for (String p : e.perfis) if (p.equals(paleta)) return true;
        return false;
    }

    /**
     * Textura desta espécie para a paleta (gasoso usa a de oceano); sem arte para ela, cai no primeiro
     * perfil da espécie.
     */
    public static String texturaDe(FaunaEspecie e, String paleta) {
        String p = GAS_GIANT.equals(paleta) ? "OCEAN" : paleta;
        // Every species needs at least one profile for this fallback.
        return temTextura(e, p) ? p : e.perfis[0];
    }
}
