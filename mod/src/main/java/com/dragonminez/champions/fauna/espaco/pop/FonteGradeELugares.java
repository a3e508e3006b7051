package com.dragonminez.champions.fauna.espaco.pop;

import com.dragonminez.champions.fauna.espaco.EspecieDef;
import com.dragonminez.champions.fauna.espaco.Especies;
import com.dragonminez.champions.fauna.espaco.FaunaEspaco;
import com.dragonminez.champions.fauna.espaco.LugarFauna;
import com.dragonminez.champions.fauna.espaco.Regiao;
import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As duas fontes de vagas, entregues ao Materializador como UMA fonte.
 *
 * <h2>A grade</h2>
 *
 * <p>As vagas do espaço aberto são DERIVADAS: o mundo é cortado em células da {@link Grade}, e as
 * vagas de cada célula saem de uma semente que mistura a semente da população, a célula e a semana
 * ISO no fuso configurado. A mesma semana dá as mesmas vagas; a semana seguinte, outras.
 *
 * <h2>Os lugares</h2>
 *
 * <p>Cada {@link LugarFauna} registrado entrega as suas vagas, que SOMAM às da grade. Um lugar que
 * falha é avisado no log e pulado, sem derrubar os outros.
 */
public final class FonteGradeELugares implements Materializador.FonteDeVagas {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/FaunaEspaco");

    /** Semente padrão da população, quando a config não traz outra. */
    public static final long SEMENTE = 6_840_398_330_441_634_057L;
    /** Fuso padrão da semana ISO. */
    public static final String FUSO = "America/Sao_Paulo";

    /**
     * Teto de células derivadas guardadas (a menos usada sai primeiro). O cache é esvaziado na
     * troca da semana ISO e ao recarregar a config.
     */
    private static final int CACHE_CELULAS = 512;

    private List<Regioes.Corpo> corpos = List.of();
    private long corposEm = Long.MIN_VALUE;
    private int semanaCache;
    /**
     * Access order plus removeEldestEntry makes this a least-recently-used cache. A get counts as
     * a use, and a put that passes 512 cells drops the least recently used one.
     */
    private final Map<Long, List<Populacao.Vaga>> cache = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, List<Populacao.Vaga>> e) {
            return size() > CACHE_CELULAS;
        }
    };
    /** Último aviso de falha de cada lugar, para não inundar o log. */
    private final Map<String, Long> avisou = new HashMap<>();

    public FonteGradeELugares() {
        // Each instance subscribes to config reloads, which clear its derived vagas.
        FaunaEspacoConfig.aoRecarregar(this::esquecer);
    }

    /** Ao recarregar a config: joga as vagas derivadas fora e relê os corpos na próxima consulta. */
    public synchronized void esquecer() {
        cache.clear();
        corposEm = Long.MIN_VALUE;
    }

    @Override
    public synchronized List<Materializador.VagaReal> perto(ServerLevel nivel, Materializador.Observador o,
                                                            double raio, long agoraMs) {
        int semana = Grade.semanaIso(agoraMs, fuso());
        // Cached vagas depend on the week, so a new week discards them all. Real weeks are
        // year*100+week and never 0, so the first call also lands here.
        if (semana != semanaCache) {
            cache.clear();
            semanaCache = semana;
        }
        // Relê os corpos a cada minuto, ou a cada 5 s enquanto o catálogo vier vazio.
        if (corposEm == Long.MIN_VALUE || agoraMs - corposEm > 60_000 || (corpos.isEmpty() && agoraMs - corposEm > 5_000)) {
            corpos = Regioes.doCatalogo();
            corposEm = agoraMs;
        }
        long semente = semente();
        Regioes.Faixas faixas = faixas();
        Populacao.Densidade den = Populacao.daConfig();
        double r2 = raio * raio;
        List<Materializador.VagaReal> saida = new ArrayList<>();

        // A grade: só espécies do motor, dentro do raio.
        for (long cel : Grade.vizinhas(o.pos().f_82479_, o.pos().f_82481_, raio)) {
            List<Populacao.Vaga> vs = cache.get(cel);
            // A cached cell keeps the corpos, faixas, seed and density it was built with until the
            // week changes or the config reloads.
            if (vs == null) {
                vs = Populacao.vagas(cel, semana, semente, corpos, faixas, den);
                cache.put(cel, vs);
            }
            for (Populacao.Vaga v : vs) {
                // Only grid vagas are filtered to motor species. Places are not filtered this way.
                if (!v.especie().porte().doMotor()) continue;
                double dx = v.x() - o.pos().f_82479_, dy = v.y() - o.pos().f_82480_, dz = v.z() - o.pos().f_82481_;
                if (dx * dx + dy * dy + dz * dz > r2) continue;
                saida.add(new Materializador.VagaReal(v.id(), v.especie(), v.x(), v.y(), v.z(),
                        v.grupo(), v.semente(), v.regiao(), ""));
            }
        }
        // Os lugares: um lugar que falha é avisado e pulado, os outros seguem.
        for (LugarFauna l : FaunaEspaco.lugares()) {
            List<LugarFauna.Lugar> ls;
            try {
                ls = l.vagas(nivel, o.pos().f_82479_, o.pos().f_82480_, o.pos().f_82481_, raio, agoraMs);
            } catch (RuntimeException | LinkageError x) {
                avisar(l.nome(), x, agoraMs);
                continue;
            }
            // A null list counts as no vagas.
            if (ls == null) continue;
            for (LugarFauna.Lugar lu : ls) {
                EspecieDef d = Especies.porId(lu.especie());
                // A place with an unknown species or a group of zero or less is skipped.
                if (d == null || lu.grupo() <= 0) continue;
                Regiao r = Regioes.de(lu.x(), lu.y(), lu.z(), corpos, faixas);
                if (r == null) continue; // fora de qualquer região: sem vaga
                // The id gets an L: prefix, and the plain id goes in the last field. The seed
                // depends only on the id, so it stays the same from week to week.
                saida.add(new Materializador.VagaReal("L:" + lu.id(), d, lu.x(), lu.y(), lu.z(), lu.grupo(),
                        Grade.mistura(lu.id().hashCode() * 31L + lu.id().length()), r, lu.id()));
            }
        }
        return saida;
    }

    /** Os corpos como o sorteio os vê agora. */
    public synchronized List<Regioes.Corpo> corpos() {
        return corpos;
    }

    public static long semente() {
        return FaunaEspacoConfig.inteiro("pop", "semente", SEMENTE);
    }

    public static ZoneId fuso() {
        // An invalid zone in the config falls back to the default instead of failing the query.
        try {
            return ZoneId.of(FaunaEspacoConfig.texto("pop", "fuso", FUSO));
        } catch (RuntimeException x) {
            return ZoneId.of(FUSO);
        }
    }

    public static Regioes.Faixas faixas() {
        // Only the depth top and the lifeless Y come from the config. The other bands keep the
        // defaults.
        Regioes.Faixas p = Regioes.PADRAO;
        return new Regioes.Faixas(p.orbitaTerra(), p.lua(), p.namekVegeta(), p.coroaSol(),
                p.internos(), p.gigantes(),
                FaunaEspacoConfig.numero("pop", "profundezas_topo", p.yTopo()),
                FaunaEspacoConfig.numero("pop", "y_sem_vida", p.yFundo()),
                p.aneisMeiaAltura());
    }

    private void avisar(String quem, Throwable x, long agora) {
        Long u = avisou.get(quem);
        // Logging is limited to once per minute per place name. Places that share a name also
        // share the limit.
        if (u != null && agora - u < 60_000) return;
        avisou.put(quem, agora);
        LOG.error("[FaunaEspaco] lugar {} falhou nas vagas (segue sem ele; repete no máximo 1 vez por minuto)", quem, x);
    }
}
