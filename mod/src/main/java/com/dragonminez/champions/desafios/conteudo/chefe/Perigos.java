/*
 * Schedules and resolves arena hazards for a room: telegraphed strikes (circles, lines, rings)
 * that hit once when their timer runs out, and lasting zones (moving storms and static fissures)
 * that deal pooled damage over time. `lancar` and `lancarTema` queue `Ativo` entries with a shared
 * impact tick and send warning cues. `tempestade` and `fissura` add `Zona` entries. The instance
 * registers with `Relogio` on first use, and `tickFino` fires due strikes, moves and re-cues
 * storms, and expires zones. Only the first strike of each volley and each moving storm are
 * counted in the director's active-hazard tally; `encerrar` releases whatever is still counted.
 */
package com.dragonminez.champions.desafios.conteudo.chefe;

import com.dragonminez.champions.desafios.comum.DsTempos;
import com.dragonminez.champions.desafios.conteudo.base.Alea;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Geo;
import com.dragonminez.champions.desafios.conteudo.base.Relogio;
import com.dragonminez.champions.desafios.conteudo.base.Sons;
import com.dragonminez.champions.desafios.conteudo.base.Ticavel;
import com.dragonminez.champions.desafios.servidor.dados.DsJson;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class Perigos implements Ticavel {

    /**
     * Tunable description of one hazard kind. `forma` selects the hit test: "circulo" uses `raio`,
     * "linha" uses `largura`×`comprimento`, and "anel" uses `raio` minus `largura` as the inner
     * edge. `aviso` is the base telegraph in ticks and `n`/`espalhar` spread extra copies. `doce`
     * is stun ticks, `sombra` marks a falling hazard, and `residuo`/`residuoPorSegundo` leave a
     * lingering line zone.
     */
    public record Def(String id, String forma, double raio, double largura, double comprimento,
                      int aviso, double dano, double empurra, int doce, int n, double espalhar,
                      String som, String somImpacto, boolean sombra, int residuo, double residuoPorSegundo) {
        /**
         * Builds a copy of `b` with any field present in `o` replacing it, so a partial JSON
         * override only changes the keys it names; the id is always the one passed in.
         */
        static Def de(String id, JsonObject o, Def b) {
            return new Def(
                    id,
                    DsJson.str(o, "forma", b.forma),
                    DsJson.d(o, "raio", b.raio),
                    DsJson.d(o, "largura", b.largura),
                    DsJson.d(o, "comprimento", b.comprimento),
                    DsJson.i(o, "aviso", b.aviso),
                    DsJson.d(o, "dano", b.dano),
                    DsJson.d(o, "empurra", b.empurra),
                    DsJson.i(o, "doce", b.doce),
                    DsJson.i(o, "n", b.n),
                    DsJson.d(o, "espalhar", b.espalhar),
                    DsJson.str(o, "som", b.som),
                    DsJson.str(o, "somImpacto", b.somImpacto),
                    DsJson.b(o, "sombra", b.sombra),
                    DsJson.i(o, "residuo", b.residuo),
                    DsJson.d(o, "residuoPorSegundo", b.residuoPorSegundo));
        }
    }

    /**
     * Built-in hazard table keyed by id, filled once by the static block below; insertion order is
     * kept.
     */
    public static final Map<String, Def> PADRAO = new LinkedHashMap<>();

    private static void put(Def d) {
        PADRAO.put(d.id(), d);
    }

    static {
        put(new Def("bombardeio", "circulo", 3.0, 0, 0, 32, 0.12, 0.4,
                0, 1, 0, "", "", true, 0, 0));
        put(new Def("minas", "circulo", 2.0, 0, 0, 32, 0.10, 0.3,
                0, 3, 6, "dragonminez:pip_menu", "dragonminez:champions_explosion_pop", false, 0, 0));
        put(new Def("nave", "circulo", 4.0, 0, 0, 30, 0.15, 1.1,
                0, 1, 0, "", "", true, 0, 0));
        put(new Def("meteoro", "circulo", 3.5, 0, 0, 28, 0.15, 0.6,
                0, 1, 0, "", "", true, 0, 0));
        put(new Def("fissura", "linha", 0, 1.6, 18.0, 28, 0.12, 0.2,
                0, 1, 0, "dragonminez:champions_ground_impact", "dragonminez:ki_burning_fire", false, 100, 0.03));
        put(new Def("kamehameha", "linha", 0, 2.0, 30.0, 26, 0.18, 0.8,
                0, 1, 0, "dragonminez:ki_kame_charge", "dragonminez:ki_kame_fire", false, 0, 0));
        put(new Def("borda", "anel", 0, 3.0, 0, 26, 0.12, 0.9,
                0, 1, 0, "dragonminez:ki_explosion_charge", "dragonminez:champions_ground_impact", false, 0, 0));
        put(new Def("doces", "circulo", 2.0, 0, 0, 26, 0.08, 0,
                20, 3, 5, "dragonminez:majin_absorb", "dragonminez:champions_explosion_pop", true, 0, 0));
        put(new Def("grito", "anel", 10.0, 6.0, 0, 22, 0.10, 1.2,
                0, 1, 0, "dragonminez:ki_explosion_charge", "dragonminez:ki_explosion_impact", false, 0, 0));
        put(new Def("pulso_pilar", "anel", 7.0, 4.0, 0, 28, 0.10, 0.9,
                0, 1, 0, "dragonminez:ki_sparks", "dragonminez:champions_explosion_pop", false, 0, 0));
    }

    /**
     * Maps plural ids to their singular table key so both spellings resolve to the same
     * definition; null becomes "meteoro".
     */
    public static String alias(String id) {
        if (id == null) return "meteoro";
        return switch (id) {
            case "meteoros" -> "meteoro";
            case "naves" -> "nave";
            case "fissuras" -> "fissura";
            case "kamehamehas" -> "kamehameha";
            default -> id;
        };
    }

    /**
     * Resolves the effective definition: the aliased built-in entry (or "meteoro" when the id is
     * unknown), overlaid with the run's "encontros" file entry under "_perigos" → id. An empty
     * override, or any runtime failure while reading the files, returns the built-in entry
     * unchanged.
     */
    public static Def def(SalaCtx c, String id) {
        String k = alias(id);
        Def base = PADRAO.get(k);
        if (base == null) base = PADRAO.get("meteoro");
        try {
            JsonObject m = c.corrida().retrato().arquivos().get("encontros");
            JsonObject perigos = DsJson.obj(m, "_perigos");
            JsonObject over = DsJson.obj(perigos, k);
            if (over.size() <= 0) return base;
            return Def.de(k, over, base);
        } catch (RuntimeException e) {
            return base;
        }
    }

    /**
     * A hazard counts as "falling" when its `sombra` flag is set; that drives the minimum fall
     * warning and the fallback fall sounds.
     */
    private static boolean cai(Def d) {
        return d != null && d.sombra();
    }

    /**
     * An explicit warning sound always wins. A blank one is replaced by the generic fall warning
     * only for falling hazards with fall sounds enabled, otherwise the blank value is passed
     * through.
     */
    private String somAviso(Def d) {
        if (d.som() != null && !d.som().isBlank()) return d.som();
        return cai(d) && ctx.efeitos().justica().sonsQueda() ? "dragonminez:desafios.queda_aviso" : d.som();
    }

    private String somImpacto(Def d) {
        if (d.somImpacto() != null && !d.somImpacto().isBlank()) return d.somImpacto();
        return cai(d) && ctx.efeitos().justica().sonsQueda() ? "dragonminez:desafios.queda_impacto" : d.somImpacto();
    }

    private final SalaCtx ctx;
    private final Alea alea;
    /**
     * Pending one-shot strikes waiting for their impact tick.
     */
    private final List<Ativo> ativos = new ArrayList<>();
    /**
     * Lasting zones; a non-null `velocidade` marks a moving storm circle, a null one a static line
     * between `centro` and `ponta`.
     */
    private final List<Zona> zonas = new ArrayList<>();
    /**
     * Per-player damage fractions not yet applied, pooled by `acumular`.
     */
    private final Map<UUID, Double> acumulado = new HashMap<>();
    private boolean vivo = true;
    /**
     * Guards `registrar` so the instance enters `Relogio` only once.
     */
    private boolean registrado;

    public Perigos(SalaCtx ctx) {
        this.ctx = ctx;
        // Random source seeded from the room seed, so hazard placement is repeatable for the same
        // seed.
        this.alea = new Alea(ctx.semente() * 31L + 7);
    }

    private void registrar() {
        if (registrado) return;
        registrado = true;
        Relogio.entrar(this);
    }

    private long agora() {
        return ctx.nivel().m_46467_();
    }

    /**
     * Scales a base telegraph by difficulty flags, tier and the run's "avisos.fator" setting via
     * `DsTempos`.
     */
    private int aviso(int telegraphTicks) {
        return DsTempos.aviso(ctx.altos(), ctx.tier(), telegraphTicks,
                ctx.corrida().ajustes().fator("avisos.fator"));
    }

    /**
     * Caps concurrent counted hazards at two across the director; `lancar` honours it unless
     * forced.
     */
    public boolean cabe() {
        return ctx.diretor().perigosAtivos() < 2;
    }

    public int ativos() {
        return ativos.size();
    }

    /**
     * Launches one volley of `max(1, n)` strikes that all land on the same tick and returns false
     * only when the cap refused it. With no target it aims at a random player in play, or the
     * arena centre when none is available.
     */
    public boolean lancar(String id, Vec3 alvo, boolean sempre) {
        if (!sempre && !cabe()) return false;
        Def d = def(ctx, id);

        Vec3 centro = alvo;
        if (centro == null) {
            List<ServerPlayer> alv = ctx.emJogo();
            ServerPlayer r = alea.um(alv);
            centro = r != null ? r.m_20182_() : ctx.pontos().centro();
        }

        int telegraph = aviso(d.aviso());
        // Falling hazards get at least the configured fall warning even if difficulty scaling
        // shortened `aviso`.
        if (cai(d)) telegraph = Math.max(telegraph, ctx.efeitos().justica().avisoQueda());
        long impacto = agora() + telegraph;
        boolean primeiro = true;
        HashSet<UUID> alreadyHit = new HashSet<>();
        // With fairness on, every strike in the volley shares one hit set, so a player caught by
        // two overlapping mines is hurt once; otherwise each strike tracks its own hits.
        boolean justoQueCai = ctx.efeitos().justica().ligado();
        for (int i = 0; i < Math.max(1, d.n()); i++) {
            Vec3 pos = centro;
            // The first copy stays on target unless the volley is spread, in which case it drifts
            // up to 1.5 blocks. Later copies land between half and all of `espalhar`, e.g. "minas"
            // (n=3, espalhar 6) puts the second and third mine 3–6 blocks away.
            if (i > 0 || d.n() > 1 && d.espalhar() > 0) {
                double ang = alea.d() * Math.PI * 2.0;
                double d0 = i == 0 ? alea.entre(0, 1.5) : alea.entre(d.espalhar() * 0.5, d.espalhar());
                pos = Geo.polar(centro, ang, d0);
            }
            // Every strike point is snapped to ground within 4 blocks before its shape is built.
            pos = Geo.chao(ctx.nivel(), pos, 4.0);

            Vec3 fim = pos;
            double rIn = 0;
            double rOut = d.raio();
            switch (d.forma()) {
                // Lines get a random heading and are centred on the point, e.g. "kamehameha" at 30
                // long spans 15 blocks each way, with both ends kept at the point's height.
                case "linha" -> {
                    double ang = alea.d() * Math.PI * 2.0;
                    Vec3 a = Geo.polar(pos, ang, -d.comprimento() / 2.0);
                    Vec3 b = Geo.polar(pos, ang, d.comprimento() / 2.0);
                    fim = new Vec3(b.f_82479_, pos.f_82480_, b.f_82481_);
                    pos = new Vec3(a.f_82479_, pos.f_82480_, a.f_82481_);
                }
                case "anel" -> {
                    if ("borda".equals(d.id())) {
                        // ring around the arena edge, sized from the farthest slot
                        Vec3 c = ctx.pontos().centro();
                        double base = 0;
                        for (Vec3 s : ctx.pontos().slots()) base = Math.max(base, Geo.distH(s, c));
                        // Ring radius is 90% of the farthest slot from the centre, never below 10.
                        // A farthest slot at 20 gives radius 18, inner edge 18−3 = 15 and outer
                        // edge 19.
                        double radius = Math.max(10.0, base * 0.9);
                        pos = new Vec3(c.f_82479_, pos.f_82480_, c.f_82481_);
                        rIn = Math.max(0.0, radius - d.largura());
                        rOut = radius + 1.0;
                    } else {
                        // Other rings use `raio` as the outer edge, e.g. "grito" covers 10−6 = 4
                        // to 10 blocks.
                        rIn = Math.max(0.0, d.raio() - d.largura());
                    }
                    fim = pos;
                }
                default -> {
                }
            }
            // Only the first strike carries `conta`, matching the single `perigoIniciou` below, so
            // the director sees one hazard per volley.
            ativos.add(new Ativo(d, pos, fim, rIn, rOut, impacto, primeiro,
                    justoQueCai ? alreadyHit : new HashSet<UUID>()));
            // Copies in a multi-strike volley get "_index" ids so their cues stay separate. The
            // thickness argument is the line width, the ring's band (rOut − rIn), or 0 for
            // circles.
            ctx.cue(Deixas.aviso(d.n() > 1 ? d.id() + "_" + i : d.id(), null, pos, fim,
                    d.forma().equals("linha") ? d.largura() : rOut, telegraph, 11566335,
                    d.forma(), d.forma().equals("linha") ? d.largura() : d.forma().equals("anel") ? rOut - rIn : 0,
                    DsTempos.perfeita(ctx.altos(), ctx.tier()), "dsc.perigo." + d.id(),
                    "perigo", true, "sombra", d.sombra(), "rIn", round(rIn)));
            if (primeiro) {
                ctx.diretor().perigoIniciou();
                Sons.tocar(ctx, pos, somAviso(d), 0.8f, 1.0f);
            }
            primeiro = false;
        }
        registrar();
        return true;
    }

    /**
     * Draws up to `n` weighted ids from `tabela` and launches each under the cap, stopping early
     * when no id can be drawn; returns how many volleys actually launched.
     */
    public int lancarTema(Map<String, Integer> tabela, int n) {
        int lanc = 0;
        String ult = null;
        for (int i = 0; i < n; i++) {
            String id = alea.pesos(tabela, null);
            if (id == null) break;
            if (lancar(id, null, false)) {
                lanc++;
                ult = id;
            }
        }
        return lanc;
    }

    public void tempestade(Vec3 centro, double raio, double vento, double dps, int ticks) {
        double ang = alea.d() * Math.PI * 2.0;
        // `vento` is taken per second and divided by 20 into a per-tick step, e.g. vento 4 moves
        // 0.2 blocks each tick in a random direction.
        Vec3 vel = new Vec3(Math.cos(ang) * vento / 20.0, 0.0, Math.sin(ang) * vento / 20.0);
        Zona z = new Zona("tempestade", centro, vel, null, raio, 0.0, dps, agora() + ticks);
        zonas.add(z);
        // Storms are counted as active hazards; `encerrar`, `limparZonas` and expiry in `tickFino`
        // release them by the same non-null-velocity test.
        ctx.diretor().perigoIniciou();
        cueZona(z);
        registrar();
    }

    /**
     * Static line zone with ends snapped to ground; unlike storms it is not counted in the
     * director's tally.
     */
    public void fissura(Vec3 a, Vec3 b, double largura, double dps, int ticks) {
        a = Geo.chao(ctx.nivel(), a, 4.0);
        b = Geo.chao(ctx.nivel(), b, 4.0);
        Zona z = new Zona("fissura", a, null, b, 0.0, largura, dps, agora() + ticks);
        zonas.add(z);
        cueZona(z);
        registrar();
    }

    private void cueZona(Zona z) {
        // Remaining lifetime in ticks, at least 1 so an almost-expired zone still produces a
        // visible cue.
        int ttl = (int) Math.max(1L, z.ate - agora());
        if (z.velocidade != null) {
            // Storm cues carry velocity converted back to blocks per second so clients can animate
            // drift between re-cues.
            ctx.cue(Deixas.zona(z.id, z.centro, z.centro, z.raio, ttl, 11566335,
                    Deixas.json("vx", round(z.velocidade.f_82479_ * 20.0), "vz", round(z.velocidade.f_82481_ * 20.0))));
        } else {
            ctx.cue(Deixas.zona(z.id, z.centro, z.ponta, z.largura, ttl, 11566335,
                    Deixas.json("forma", "linha", "largura", round(z.largura))));
        }
        // Schedules the next refresh 40 ticks out; only moving zones are re-cued by `tickFino`.
        z.proximaCue = agora() + 40;
    }

    /**
     * Releases every counted strike and storm before clearing, so the director's tally does not
     * stay raised after the room ends.
     */
    public void encerrar() {
        for (Ativo a : ativos) if (a.conta) ctx.diretor().perigoTerminou();
        for (Zona z : zonas) if (z.velocidade != null) ctx.diretor().perigoTerminou();
        ativos.clear();
        zonas.clear();
        vivo = false;
        Relogio.sair(this);
    }

    /**
     * Removes zones with the given id, or all zones when id is null, releasing the count of each
     * removed storm.
     */
    public void limparZonas(String id) {
        Iterator<Zona> it = zonas.iterator();
        while (it.hasNext()) {
            Zona z = it.next();
            if (id != null && !z.id.equals(id)) continue;
            if (z.velocidade != null) ctx.diretor().perigoTerminou();
            it.remove();
        }
    }

    @Override
    public void tickFino() {
        long now = agora();

        Iterator<Ativo> it = ativos.iterator();
        while (it.hasNext()) {
            Ativo a = it.next();
            // Strikes resolve on the first tick at or after their impact time, so a late tick
            // still fires them.
            if (now < a.impacto) continue;
            it.remove();
            impactar(a);
            if (a.conta) ctx.diretor().perigoTerminou();
        }

        Iterator<Zona> zt = zonas.iterator();
        while (zt.hasNext()) {
            Zona z = zt.next();
            if (now >= z.ate) {
                if (z.velocidade != null) ctx.diretor().perigoTerminou();
                zt.remove();
                continue;
            }
            if (z.velocidade != null) andar(z);
            if (now >= z.proximaCue && z.velocidade != null) cueZona(z);
            // Zone damage runs on game ticks divisible by 10, half a second apart, so each pass
            // applies half the per-second rate.
            if (now % 10 == 0) {
                for (ServerPlayer p : ctx.emJogo()) {
                    boolean hit = z.velocidade != null
                            ? Geo.noCirculo(p.m_20182_(), z.centro, z.raio, 4.0)
                            : Geo.naLinha(p.m_20182_(), z.centro, z.ponta, z.largura / 2.0);
                    if (hit) acumular(p, z.porSegundo / 2.0, z.id);
                }
            }
        }
    }

    /**
     * Moves a storm one step and keeps it inside the arena, whose edge is the farthest slot from
     * the centre (at least 4 blocks). A step that would cross the edge turns the storm back toward
     * the centre with up to ±0.6 rad of random jitter at unchanged speed. Clearing `proximaCue`
     * forces an immediate re-cue so clients see the new heading.
     */
    private void andar(Zona z) {
        Vec3 c = ctx.pontos().centro();
        double borda = 4.0;
        for (Vec3 s : ctx.pontos().slots()) borda = Math.max(borda, Geo.distH(s, c));
        Vec3 prox = z.centro.m_82549_(z.velocidade);
        if (Geo.distH(prox, c) > borda) {
            Vec3 volta = Geo.dirH(prox, c);
            double vel = z.velocidade.m_82553_();
            double ang = Math.atan2(volta.f_82481_, volta.f_82479_) + alea.entre(-0.6, 0.6);
            z.velocidade = new Vec3(Math.cos(ang) * vel, 0.0, Math.sin(ang) * vel);
            prox = z.centro.m_82549_(z.velocidade);
            z.proximaCue = 0;
        }
        z.centro = prox;
    }

    private void acumular(ServerPlayer p, double dano, String id) {
        // small damage fractions are pooled and applied once they reach the threshold
        double acc = acumulado.getOrDefault(p.m_20148_(), 0.0) + dano;
        // For example a 0.03/s fissure adds 0.015 each half second and applies 0.045 on the third
        // pass, then the pool restarts at zero.
        if (acc >= 0.04) {
            ctx.efeitos().ferirFracao(p, acc, null, "perigo_" + id);
            acc = 0;
        }
        acumulado.put(p.m_20148_(), acc);
    }

    /**
     * Resolves one strike: plays the impact sound, sends an 8-tick hit cue, and tests every player
     * in play against the strike's shape. Each player is hurt at most once per hit set. The strike
     * then applies knockback and stun where configured, and for line hazards with residue leaves a
     * fissure zone along the same segment.
     */
    private void impactar(Ativo a) {
        Def d = a.def;
        Sons.tocar(ctx, a.centro, somImpacto(d), 1.0f, 1.0f);
        ctx.cue(Deixas.golpe(d.id(), null, a.centro, a.ponta, a.raioExterno, 8, 11566335, true));
        for (ServerPlayer p : ctx.emJogo()) {
            Vec3 onde = p.m_20182_();
            boolean dentro = switch (d.forma()) {
                case "linha" -> Geo.naLinha(onde, a.centro, a.ponta, d.largura() / 2.0);
                case "anel" -> Geo.noAnel(onde, a.centro, a.raioInterno, a.raioExterno, 4.0);
                default -> Geo.noCirculo(onde, a.centro, a.raioExterno, 3.5);
            };
            if (!dentro) continue;
            // A failed add means this player was already hit by this strike or, with fairness on,
            // by another strike of the same volley.
            if (!a.atingidos.add(p.m_20148_())) continue;
            ctx.efeitos().ferirFracao(p, d.dano(), null, "perigo_" + d.id());
            if (d.empurra() > 0.0) {
                // Pushes the player horizontally away from the strike centre scaled by `empurra`,
                // with a fixed 0.35 upward lift, and flags the entity so the new motion reaches
                // its client.
                Vec3 fora = Geo.dirH(a.centro, onde).m_82490_(d.empurra());
                p.m_20256_(fora.m_82520_(0.0, 0.35, 0.0));
                p.f_19864_ = true;
            }
            if (d.doce() > 0) {
                // The stun cue is sent only when `atordoar` reports a positive duration.
                int ms = ctx.efeitos().atordoar(p, d.doce());
                if (ms > 0) ctx.cue(Deixas.golpe("doce", p, onde, onde, 1.0, ms, 16743129, false));
            }
        }
        if (d.residuo() > 0 && d.residuoPorSegundo() > 0 && "linha".equals(d.forma())) {
            // For "fissura" this leaves a 100-tick line dealing 0.03 per second.
            fissura(a.centro, a.ponta, d.largura(), d.residuoPorSegundo(), d.residuo());
        }
    }

    /**
     * Rounds to two decimals for cue payloads, e.g. 3.14159 becomes 3.14.
     */
    private static double round(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    @Override
    public boolean vivo() {
        return vivo;
    }

    @Override
    public String run() {
        return ctx.corrida().run();
    }

    /**
     * One pending strike: its geometry, impact tick, whether it holds the volley's director count,
     * and the set of players it has already hit.
     */
    private final class Ativo {
        final Perigos.Def def;
        final Vec3 centro;
        final Vec3 ponta;
        final double raioInterno;
        final double raioExterno;
        final long impacto;
        final boolean conta;
        final Set<UUID> atingidos;

        Ativo(Perigos.Def def, Vec3 centro, Vec3 ponta, double raioInterno, double raioExterno,
              long impacto, boolean conta, Set<UUID> atingidos) {
            this.def = def;
            this.centro = centro;
            this.ponta = ponta;
            this.raioInterno = raioInterno;
            this.raioExterno = raioExterno;
            this.impacto = impacto;
            this.conta = conta;
            this.atingidos = atingidos;
        }
    }

    /**
     * One lasting zone. `centro` and `velocidade` change as a storm moves, `ate` is the expiry
     * tick, and `proximaCue` is the next refresh tick.
     */
    private final class Zona {
        final String id;
        Vec3 centro;
        Vec3 velocidade;
        final Vec3 ponta;
        final double raio;
        final double largura;
        final double porSegundo;
        final long ate;
        long proximaCue;

        Zona(String id, Vec3 centro, Vec3 velocidade, Vec3 ponta, double raio, double largura, double porSegundo, long ate) {
            this.id = id;
            this.centro = centro;
            this.velocidade = velocidade;
            this.ponta = ponta;
            this.raio = raio;
            this.largura = largura;
            this.porSegundo = porSegundo;
            this.ate = ate;
        }
    }
}
