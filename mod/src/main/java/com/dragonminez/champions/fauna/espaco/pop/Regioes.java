package com.dragonminez.champions.fauna.espaco.pop;

import com.dragonminez.champions.cosmos.ChampionsCosmosRegistry;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.fauna.espaco.Regiao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Em que região do espaço fica um ponto: pela órbita do corpo celeste mais próximo, pelos anéis de
 * Saturno, pelas profundezas ou pelo vazio.
 *
 * <p>Sem Minecraft: quem chama entrega a lista de corpos e as faixas. Os corpos do catálogo vêm do
 * registro de corpos fixos via {@link #doCatalogo()}.
 */
public final class Regioes {

    private Regioes() {}

    /** Um corpo do catálogo: posição no sistema solar e raio visual (blocos). */
    public record Corpo(String id, double x, double y, double z, double raio) {}

    /** Em que região fica a órbita de cada corpo. Corpos fora deste mapa não têm órbita. */
    public static final Map<String, Regiao> REGIAO_DO_CORPO = Map.ofEntries(
            Map.entry("dragonminez:earth", Regiao.ORBITA_TERRA),
            Map.entry("dragonminez:moon", Regiao.LUA),
            Map.entry("dragonminez:namek", Regiao.NAMEK_VEGETA),
            Map.entry("dragonminez:vegeta", Regiao.NAMEK_VEGETA),
            Map.entry("dragonminez:sun", Regiao.COROA_SOL),
            Map.entry("dragonminez:mercury", Regiao.INTERNOS),
            Map.entry("dragonminez:venus", Regiao.INTERNOS),
            Map.entry("dragonminez:mars", Regiao.INTERNOS),
            Map.entry("dragonminez:jupiter", Regiao.GIGANTES),
            Map.entry("dragonminez:saturn", Regiao.GIGANTES),
            Map.entry("dragonminez:uranus", Regiao.GIGANTES),
            Map.entry("dragonminez:neptune", Regiao.GIGANTES),
            Map.entry("dragonminez:europa", Regiao.GIGANTES),
            Map.entry("dragonminez:titan", Regiao.GIGANTES)
    );

    /** Espessura, em blocos, da casca que separa "em órbita" de "vazio" em cada regiao; regioes
     *  sem corpo têm casca zero. */
    public record Faixas(
            double orbitaTerra, double lua, double namekVegeta, double coroaSol,
            double internos, double gigantes,
            /** Topo das {@link Regiao#PROFUNDEZAS}: y igual ou abaixo disso. */
            double yTopo,
            /** Fundo das profundezas (abaixo disso: nenhuma regiao). */
            double yFundo,
            /** Meia altura da faixa dos aneis de Saturno. */
            double aneisMeiaAltura) {

        double casca(Regiao r) {
            return switch (r) {
                case ORBITA_TERRA -> orbitaTerra;
                case LUA -> lua;
                case NAMEK_VEGETA -> namekVegeta;
                case COROA_SOL -> coroaSol;
                case INTERNOS -> internos;
                case GIGANTES -> gigantes;
                // ANEIS, VAZIO and PROFUNDEZAS have no shell, so a body mapped to them would only
                // have an orbit inside its own radius.
                default -> 0.0;
            };
        }
    }

    /** Cascas e profundeza compiladas. */
    public static final Faixas PADRAO = new Faixas(
            3072, 2048, 3072, 6144, 3072, 6144,
            -1500, -9000, 256);

    /**
     * Região de um ponto — ou {@code null} se é lugar nenhum (abaixo de {@code yFundo}). Até
     * {@code yTopo}: {@link Regiao#PROFUNDEZAS}. Acima, a órbita mais próxima ganha (os anéis de
     * Saturno dão {@link Regiao#ANEIS}); fora de toda órbita: {@link Regiao#VAZIO}.
     */
    public static Regiao de(double x, double y, double z, List<Corpo> corpos, Faixas f) {
        // The comparison is strict, so y equal to yFundo still counts as PROFUNDEZAS.
        if (y < f.yFundo()) return null;            // abaixo do fundo: nada
        if (y <= f.yTopo()) return Regiao.PROFUNDEZAS;
        Corpo melhor = orbita(x, y, z, corpos, f);
        if (melhor == null) return Regiao.VAZIO;
        // orbita only returns bodies present in REGIAO_DO_CORPO, so this lookup has a value.
        return nosAneis(x, y, z, melhor, f) ? Regiao.ANEIS : REGIAO_DO_CORPO.get(melhor.id());
    }

    /**
     * A qual corpo a ORBITA de um ponto pertence ("" fora de qualquer órbita ou abaixo do fundo).
     * Distinto de {@link #de}: aqui as profundezas não contam. Os aneis contam como Saturno.
     */
    public static String corpoDaOrbita(double x, double y, double z) {
        Faixas f = FonteGradeELugares.faixas();
        // Unlike de, there is no yTopo check, so a point in the depths can still belong to an
        // orbit.
        if (y < f.yFundo()) return "";
        Corpo c = orbita(x, y, z, doCatalogo(), f);
        return c == null ? "" : c.id();
    }

    /** O corpo cuja orbita (raio + casca da regiao, os aneis de Saturno) um ponto habita; o mais
     *  proximo ganha. {@code null} fora de toda orbita. */
    private static Corpo orbita(double x, double y, double z, List<Corpo> corpos, Faixas f) {
        Corpo melhor = null;
        double melhorSup = Double.MAX_VALUE;
        for (Corpo c : corpos) {
            Regiao r = REGIAO_DO_CORPO.get(c.id());
            if (r == null) continue;
            // Being inside the rings wins immediately, ahead of any body whose surface is closer.
            if (nosAneis(x, y, z, c, f)) return c;
            // Distance to the surface, not the center, and negative inside the body. Example: 3000
            // blocks above Earth's surface is within the 3072 shell. On a tie, the body listed
            // first wins.
            double sup = dist(x, y, z, c) - c.raio();
            if (sup <= f.casca(r) && sup < melhorSup) { melhorSup = sup; melhor = c; }
        }
        return melhor;
    }

    private static boolean nosAneis(double x, double y, double z, Corpo c, Faixas f) {
        if (!"dragonminez:saturn".equals(c.id())) return false;
        if (Math.abs(y - c.y()) > f.aneisMeiaAltura()) return false;
        double h = Math.hypot(x - c.x(), z - c.z());
        // Horizontal band from 1.15 to 2.3 radii. A radius of 1000 gives 1150..2300, within
        // ±aneisMeiaAltura of the center height.
        return h >= c.raio() * 1.15 && h <= c.raio() * 2.3;
    }

    /** Uso de campo via FonteGradeELugares (corpos reais + faixas). */
    public static Regiao de(double x, double y, double z) {
        return de(x, y, z, doCatalogo(), FonteGradeELugares.faixas());
    }

    /** Algum corpo fica a menos de {@code corpo.raio + margem} do ponto? (Não nasce colado no corpo.) */
    public static boolean dentro(double x, double y, double z, List<Corpo> corpos, double margem) {
        // Strict: a point exactly at radius + margin is not inside.
        for (Corpo c : corpos) if (dist(x, y, z, c) < c.raio() + margem) return true;
        return false;
    }

    private static double dist(double x, double y, double z, Corpo c) {
        double dx = x - c.x(), dy = y - c.y(), dz = z - c.z();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** O catálogo do sistema solar a partir do registro de corpos fixos.
     *  Na borda (usa o {@code ChampionsCosmosService}); o resto do colapso é puro. */
    public static List<Corpo> doCatalogo() {
        List<Corpo> saida = new ArrayList<>(REGIAO_DO_CORPO.size());
        for (String id : REGIAO_DO_CORPO.keySet()) {
            try {
                // Bodies that are not fixed are skipped.
                if (!ChampionsCosmosRegistry.isFixed(id)) continue;
                CosmosBodyDefinition d = ChampionsCosmosService.definition(id);
                if (d != null) saida.add(new Corpo(id, d.x(), d.y(), d.z(), d.visualRadius()));
            } catch (RuntimeException | LinkageError ignorada) {
                // Corpo indisponível: fica de fora (a lista pode sair vazia).
            }
        }
        return saida;
    }
}
