package com.dragonminez.champions.fauna.espaco.movimento;

import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosAsteroidGeometry;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.PlanetVisualDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Corpos celestes como esferas sólidas do voo, em cache por célula do espaço.
 *  Cada célula refaz sua lista conforme `MovimentoConfig.esferasHz` e é podada quando fica sem uso. */
final class CorposCelestes {

    private static final double CELULA = 256;
    private static final int MAX_SUPERFICIES = 4096;
    private final Map<Long, Celula> celulas = new HashMap<>();
    private final Map<String, Superficie> superficies = new HashMap<>();

    Esferas lista(double x, double y, double z, long passo, MovimentoConfig cfg) {
        int ix = (int) Math.floor(x / CELULA), iy = (int) Math.floor(y / CELULA), iz = (int) Math.floor(z / CELULA);
        // Packs 21 bits per axis. Cell indices beyond ±2^20 wrap and share keys.
        long k = ((long) ix & 0x1fffff) << 42 | (((long) iy & 0x1fffff) << 21) | ((long) iz & 0x1fffff);
        Celula c = celulas.computeIfAbsent(k, q -> new Celula());
        c.usada = passo;
        // proxima starts at Long.MIN_VALUE, so a new cell is built on first use.
        if (passo >= c.proxima) {
            refazer(c, (ix + 0.5) * CELULA, (iy + 0.5) * CELULA, (iz + 0.5) * CELULA,
                    cfg);
            // Rebuild interval is round(20 / esferasHz) steps, between 1 and 200. Example:
            // esferasHz 5 gives every 4 steps.
            c.proxima = passo + Math.max(1, Math.round(20.0/Math.max(0.1, cfg.esferasHz)));
        }
        return c.esferas;
    }

    void podar(long passo) {
        var it = celulas.entrySet().iterator();
        while (it.hasNext()) if (passo - it.next().getValue().usada > 200) it.remove();
        // Cleared all at once past the limit, and only when podar runs.
        if (superficies.size() > MAX_SUPERFICIES) superficies.clear();       // limita o cache de superfícies
    }
    void limpar() { celulas.clear(); superficies.clear(); }

    private void refazer(Celula c, double cx, double cy, double cz, MovimentoConfig cfg) {
        c.esferas.limpar();
        List<CosmosBodyDefinition> todos = ChampionsCosmosService.definitions();
        if (todos == null) return;
        double alcance = cfg.esferasRaio + 222.72;
        for (CosmosBodyDefinition d : todos) {
            if (d == null) continue;
            boolean pedra = d.kind() == CosmosBodyKind.ASTEROID;
            // Asteroides: raio visual com 10% de folga e superfície irregular.
            // Demais corpos: o maior entre raio visual e de colisão.
            double r = pedra ? d.visualRadius() * 1.10
                    : Math.max(d.visualRadius(), d.collisionRadius());
            // Negated test also skips NaN radii.
            if (!(r > 0)) continue;
            double dx = d.x() - cx, dy = d.y() - cy, dz = d.z() - cz;
            // Keeps bodies whose surface lies within alcance of the cell center.
            if (Math.sqrt(dx * dx + dy * dy + dz * dz) - r > alcance) continue;
            // Derived only from the id, so the same body gets the same key in every cell. Overflow
            // wraps.
            long chave = d.id().hashCode() * 0x9e3779b97f4a7c15L + d.id().length();
            if (pedra) c.esferas.adicionar(d.x(), d.y(), d.z(), r, (byte) 1, superficie(d), chave);
            else c.esferas.adicionar(d.x(), d.y(), d.z(), r, (byte) 0, null, chave);
        }
    }

    /** Superfície por id: raio visual escalado por {@link CosmosAsteroidGeometry} com a semente e a
     *  rotação da definição visual; sem definição visual, esfera do raio visual. */
    private Superficie superficie(CosmosBodyDefinition d) {
        // Cached by id; the radius comes from the first definition seen for that id.
        return superficies.computeIfAbsent(d.id(), id -> {
            PlanetVisualDefinition v = null;
            // A lookup failure is treated as having no visual definition.
            try { v = ChampionsCosmosService.visualDefinition(id, null); } catch (RuntimeException ignored) {}
            final double raio = d.visualRadius();
            if (v == null) return (nx, ny, nz) -> raio;
            final long semente = v.visualSeed();
            final double giro = Math.toRadians(v.rotationDegrees());
            final double cs = Math.cos(giro), sn = Math.sin(giro);
            // gira a normal em torno de Y antes de consultar a geometria
            return (nx, ny, nz) -> raio * CosmosAsteroidGeometry.radiusMultiplier(semente,
                    nx * cs - nz * sn, ny, nx * sn + nz * cs);
        });
    }

    private static final class Celula {
        final Esferas esferas = new Esferas(32);
        long proxima = Long.MIN_VALUE;
        long usada;
    }
}
