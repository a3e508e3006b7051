/*
 * Flies every space-fauna entity from one shared instance, which registers itself as the entity's
 * piloto during common setup. Each call to passo loads or creates that entity's Estado, copies the
 * entity position into its internal Corpo, and fills the shared Contexto and Area. It then runs a
 * few sub-steps, each choosing a routine by species and intent. Last, it writes the Corpo back to
 * the entity. The Contexto, Area and scratch array are overwritten at the start of each call, so
 * one entity's step has to finish before the next entity's step begins.
 */
package com.dragonminez.champions.fauna.espaco.movimento;

import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;
import com.dragonminez.champions.fauna.espaco.entidade.Intencao;
import com.dragonminez.champions.fauna.espaco.entidade.Piloto;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/** Piloto único: gerencia o {@link Corpo} interno de cada fauna e delega o voo aos jeitos. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PilotoC2 implements Piloto {

    /**
     * The single instance. The setup handler installs it as the entity's piloto.
     */
    public static final PilotoC2 INSTANCIA = new PilotoC2();

    private PilotoC2() { }

    @SubscribeEvent
    public static void subir(FMLCommonSetupEvent e) {
        // enqueueWork runs the block after parallel mod setup, on the main thread. It also adds
        // the default "movimento" section and reloads MovimentoConfig from that section whenever
        // the config reloads.
        e.enqueueWork(() -> {
            FaunaEspacoEntity.piloto(INSTANCIA);
            FaunaEspacoConfig.padraoDaSecao("movimento", () -> MovimentoConfig.padrao().paraJson());
            FaunaEspacoConfig.aoRecarregar(() -> MovimentoConfig.recarregar(FaunaEspacoConfig.secao("movimento")));
        });
    }

    /** Estado por entidade; o mapa é fraco na chave, então cai sozinho quando o mob descarrega. */
    public static final class Estado {
        /**
         * Internal simulated body. It holds the center position, the heading fx/fy/fz, the speed v
         * and the radius, and every movement routine drives it.
         */
        final Corpo c = new Corpo();
        final String especie;
        final double fase;
        JeitoMo mo;
        JeitoDeriva deriva;
        Intencao.Tipo tipoAnt;
        /**
         * wx/wy/wz hold the last center written to the entity and are used to spot outside moves.
         * angulo is the orbit azimuth, and sentido (±1) sets which way it turns.
         */
        double wx, wy, wz, angulo, sentido = 1.0;
        boolean comecou, temPonto;
        /**
         * px/py/pz hold the last sampled target position, and vPonto is its measured speed per
         * step.
         */
        double px, py, pz, vPonto;

        Estado(FaunaEspacoEntity e) {
            this.especie = e.especie();
            // Mixes the low bits of m_20148_() with a multiply and a xor-shift. The same entity
            // therefore always gets the same phase.
            long h = (e.m_20148_().getLeastSignificantBits() * -7046029254386353131L);
            h ^= h >>> 31;
            // The top 53 bits scaled by 2^-53 give a value in [0,1). Multiplied by 2π, this gives
            // a phase in [0, 2π), which offsets individual rhythms.
            this.fase = ((h >>> 11) * (1.0 / (1L << 53))) * 2.0 * Math.PI;
        }

        public Corpo corpo() {
            return c;
        }
    }

    /** Guarda a última resposta de chunk carregado para não repetir a checagem no mesmo chunk. */
    private static final class Area implements AreaCarregada {
        /**
         * Set on every passo call, because the same Area serves entities in any level.
         */
        ServerLevel level;
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        /**
         * Long.MIN_VALUE means no chunk is cached yet. passo resets it on every call, since the
         * level or its loaded chunks may have changed.
         */
        long ultima = Long.MIN_VALUE;
        boolean resposta;

        @Override
        public boolean carregada(double x, double z) {
            if (!Double.isFinite(x) || !Double.isFinite(z)) return false;
            // floor, rather than a cast, keeps negative coordinates correct. For example, x = -0.5
            // becomes block -1, and block -1 >> 4 is chunk -1, not chunk 0.
            int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
            // Packs the chunk coordinates into one key. Repeated queries inside the same chunk
            // return the cached answer.
            long k = ChunkPos.m_45589_(bx >> 4, bz >> 4);
            if (k == ultima) return resposta;
            pos.m_122178_(bx, 0, bz);
            resposta = level.m_143340_(pos);
            ultima = k;
            return resposta;
        }
    }

    /**
     * Weak keys, so a state lasts only while the entity object is still referenced elsewhere.
     */
    private final Map<FaunaEspacoEntity, Estado> estados = new WeakHashMap<>();
    /**
     * One CorposCelestes per level, also held with weak keys.
     */
    private final Map<ServerLevel, CorposCelestes> corpos = new WeakHashMap<>();
    /** Caches reaproveitados entre entidades. */
    private final Contexto ctx = new Contexto();
    private final Area area = new Area();
    /**
     * Scratch direction vector for FUGIR. Desvio may bend it before voar reads it.
     */
    private final double[] t = new double[3];
    /**
     * Tick of the last prune. It is shared by all levels, but each prune only clears the level of
     * the current call.
     */
    private long poda;

    /**
     * Returns null for an entity that has never stepped.
     */
    public Estado estado(FaunaEspacoEntity e) {
        return estados.get(e);
    }

    @Override
    public void passo(FaunaEspacoEntity e, Intencao i, int passos) {
        // Nothing runs with zero or negative steps, with no intent, or on the client side.
        if (passos <= 0 || i == null) return;
        if (!(e.m_9236_() instanceof ServerLevel level)) return;
        MovimentoConfig cfg = MovimentoConfig.atual();
        Estado s = estados.computeIfAbsent(e, Estado::new);
        sincronizar(e, s);

        area.level = level;
        // Clears the chunk cache so no answer carries over from another call.
        area.ultima = Long.MIN_VALUE;
        ctx.area = area;
        ctx.yMin = cfg.yMin;
        ctx.yMax = cfg.yMax;
        ctx.margemPlaneta = cfg.margemPlaneta;
        ctx.margemPedra = cfg.margemPedra;
        CorposCelestes cc = corpos.computeIfAbsent(level, l -> new CorposCelestes());

        long ticks = ChampionsCombatClock.ticks();
        long agora = System.currentTimeMillis();
        int n = Tempo.limitar(passos);
        // The intent change is handled before the target is measured, so a new ORBITAR starts from
        // the current azimuth.
        if (i.tipo != s.tipoAnt) trocou(e, s, i);
        medirPonto(s, i, n);

        for (int k = 0; k < n; k++) {
            // Back-dates each sub-step so the last one lands on the current tick. With n = 3: k=0
            // gives passo = ticks-2 and agoraMs = agora-100; k=2 gives ticks and agora. The offset
            // is 50 ms per step.
            int atras = n - 1 - k;
            ctx.passo = ticks - atras;
            ctx.agoraMs = agora - (long) atras * 50L;
            // The nearby spheres are re-read at the body's current position on every sub-step.
            ctx.esferas = cc.lista(s.c.x, s.c.y, s.c.z, ctx.passo, cfg);
            andar(e, s, i, cfg);
        }
        // Writes once, after all sub-steps, so the entity moves only once per call.
        escrever(e, s);
        // Prunes the celestial cache once more than 400 ticks have passed since the last prune.
        if (ticks - poda > 400) {
            poda = ticks;
            cc.podar(ticks);
        }
    }

    /** Inicia o {@link Corpo} interno, ou o recoloca quando algo externo moveu a entidade. */
    private static void sincronizar(FaunaEspacoEntity e, Estado s) {
        // The Corpo tracks the center, so y is the feet plus half the height.
        double cx = e.m_20185_(), cy = e.m_20186_() + e.m_20206_() * 0.5, cz = e.m_20189_();
        if (!s.comecou) {
            s.comecou = true;
            Vec3 v = e.velocidadePropria();
            double vl = v.m_82553_();
            float yaw = e.m_146908_(), pitch = e.m_146909_();
            double cp = Math.cos(Math.toRadians(pitch));
            // A first step with real motion keeps that velocity, capped at 1.5. Otherwise the
            // heading comes from yaw and pitch at speed 0; for example, yaw 0 and pitch 0 give the
            // direction (0, 0, 1).
            if (vl > 1.0E-4) s.c.colocar(cx, cy, cz, v.f_82479_, v.f_82480_, v.f_82481_, Math.min(1.5, vl));
            else s.c.colocar(cx, cy, cz, -Math.sin(Math.toRadians(yaw)) * cp,
                    -Math.sin(Math.toRadians(pitch)), Math.cos(Math.toRadians(yaw)) * cp, 0.0);
            // raio: o maior entre o corpo visual e a caixa de colisão, no mínimo 0.5
            double visual = e.corpo() == null ? 0.0 : e.corpo().raio();
            // Example: width 0.6, height 1.8, no visual body gives max(0.5, 0.9) = 0.9.
            s.c.raio = Math.max(0.5, Math.max(visual, Math.max(e.m_20205_(), e.m_20206_()) * 0.5));
            s.wx = cx;
            s.wy = cy;
            s.wz = cz;
            return;
        }
        double dx = cx - s.wx, dy = cy - s.wy, dz = cz - s.wz;
        // A squared distance of 1e-4 means the entity moved more than 0.01 blocks since the last
        // write, so something outside moved it.
        if (dx * dx + dy * dy + dz * dz > 1.0E-4) {
            Vec3 v = e.velocidadePropria();
            double vl = v.m_82553_();
            if (vl > 1.0E-4) s.c.colocar(cx, cy, cz, v.f_82479_, v.f_82480_, v.f_82481_, Math.min(1.5, vl));
            else s.c.colocar(cx, cy, cz, s.c.fx, s.c.fy, s.c.fz, 0.0);
            // Drops JeitoMo so andarMo rebuilds it at the new place and checks again whether to
            // land on a stone.
            if (s.mo != null) s.mo = null;
        }
    }

    /** Trocou de ação: calcula o azimute em torno do ponto pela posição/direção atuais, sem pulo brusco. */
    private void trocou(FaunaEspacoEntity e, Estado s, Intencao i) {
        s.tipoAnt = i.tipo;
        if (i.tipo == Intencao.Tipo.ORBITAR && i.ponto != null) {
            // Azimuth is measured only in the horizontal xz plane, around the point.
            double rx = s.c.x - i.ponto.f_82479_, rz = s.c.z - i.ponto.f_82481_;
            s.angulo = Math.atan2(rz, rx);
            double tx = -Math.sin(s.angulo), tz = Math.cos(s.angulo);
            // (tx, tz) is the tangent for a growing angle. The turn direction follows the current
            // heading, so the orbit goes on the way the body is already moving.
            s.sentido = (s.c.fx * tx + s.c.fz * tz) >= 0.0 ? 1.0 : -1.0;
        }
        // Clearing the drift makes it rebuild on the next stop, at the body, or on the next orbit, with its parameters.
        if (i.tipo == Intencao.Tipo.PARADO || i.tipo == Intencao.Tipo.ORBITAR) s.deriva = null; // parado recria a deriva no lugar atual
    }

    /* --------- limites por espécie --------- */

    private static final Limites LIM_PADRAO = Limites.de(0.4, 1.5, 60, 8);
    private static final Limites LIM_CARPIDEIRA = Limites.de(0.3, 1.2, 70, 4);
    private static final Limites LIM_FIANDEIRA = Limites.de(0.3, 1.0, 240, 14);
    private static final Limites LIM_TALHA = Limites.de(1.1, 1.5, 40, 12);
    private static final Limites LIM_REMADOR = Limites.de(0.45, 1.3, 14, 3);
    private static final Limites LIM_DERIVA = Limites.de(0.08, 0.4, 20, 1.5);
    private static final Limites LIM_PESADO = Limites.de(0.4, 1.4, 50, 6);

    /**
     * Unknown species get LIM_PADRAO. remador_filhote shares the adult remador's limits.
     */
    private static Limites limites(String especie, MovimentoConfig cfg) {
        return switch (especie) {
            case "carpideira" -> LIM_CARPIDEIRA;
            case "fiandeira" -> LIM_FIANDEIRA;
            case "talha_cometa" -> LIM_TALHA;
            case "remador", "remador_filhote" -> LIM_REMADOR;
            case "odre", "vidraceiro" -> LIM_DERIVA;
            case "geodonte", "ermitao" -> LIM_PESADO;
            default -> LIM_PADRAO;
        };
    }

    private void andar(FaunaEspacoEntity e, Estado s, Intencao i, MovimentoConfig cfg) {
        Corpo c = s.c;
        double meia = e.m_20206_() * 0.5;
        // mo has its own rolling logic and never uses Limites.
        if (s.especie.equals("mo")) {
            andarMo(s, i, cfg, meia);
            return;
        }
        Limites lim = limites(s.especie, cfg);
        double vel = Math.max(0.0, Math.min(1.5, i.velocidade));
        // For remador, speed swings ±12% with an 80-step period. Base 1.0 varies between 0.88 and
        // 1.12, offset per individual by fase.
        if (s.especie.startsWith("remador")) // remada periódica (fase por indivíduo: não bate sincronizado)
            vel *= 1.0 + 0.12 * Math.sin(2.0 * Math.PI * (ctx.passo / 80.0) + s.fase);

        switch (i.tipo) {
            case PARADO -> parado(s, lim);
            // Intent points are at feet level, so half the height is added to aim at the center.
            case IR -> ir(s, i.ponto.f_82479_, i.ponto.f_82480_ + meia, i.ponto.f_82481_, vel, lim);
            case SEGUIR -> {
                Entity a = i.alvo;
                // A missing or dead target falls back to stopping.
                if (a == null || !a.m_6084_()) {
                    parado(s, lim);
                    return;
                }
                double ax = a.m_20185_(), ay = a.m_20186_() + a.m_20206_() * 0.5, az = a.m_20189_();
                double dx = c.x - ax, dy = c.y - ay, dz = c.z - az;
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                double r = Math.max(0.0, i.raio); // para a essa distância do alvo, do lado onde já está
                // The aim point sits raio blocks from the target, toward the fauna. With a
                // distance of 10 and raio 3, it stops 3 blocks short. When the body and target
                // overlap, it aims at the target itself.
                if (d > 1.0E-4) {
                    ax += dx / d * r;
                    ay += dy / d * r;
                    az += dz / d * r;
                }
                ir(s, ax, ay, az, vel, lim);
            }
            case FUGIR -> {
                double dx = c.x - i.ponto.f_82479_, dy = c.y - (i.ponto.f_82480_ + meia), dz = c.z - i.ponto.f_82481_;
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // When the body and the point overlap there is no away direction, so the current
                // heading is kept.
                t[0] = d < 1.0E-6 ? c.fx : dx / d;
                t[1] = d < 1.0E-6 ? c.fy : dy / d;
                t[2] = d < 1.0E-6 ? c.fz : dz / d;
                // Obstacle avoidance runs only when there are spheres nearby.
                if (ctx.esferas.tamanho() > 0) Desvio.desviar(c, ctx, 40.0, t, -1);
                c.voar(t[0], t[1], t[2], vel, lim, ctx);
            }
            case ORBITAR -> orbitar(s, i, lim, vel, meia, cfg);
            default -> parado(s, lim);
        }
    }

    /** Com o ponto em movimento, persegue na velocidade dele; parado, vai direto até ele. */
    private void ir(Estado s, double x, double y, double z, double vel, Limites lim) {
        // Chases a moving point at its own speed, but never above vel. For example, vel 1.0 and
        // vPonto 0.3 give 0.3.
        if (s.vPonto > 0.01) s.c.perseguir(x, y, z, Math.min(vel, s.vPonto), 0.05, vel, lim, ctx);
        else s.c.irAte(x, y, z, vel, lim, ctx);
    }

    /** Estima a velocidade por passo do ponto ou alvo desde a última chamada. */
    private static void medirPonto(Estado s, Intencao i, int passos) {
        double x, y, z;
        if (i.tipo == Intencao.Tipo.IR && i.ponto != null) {
            x = i.ponto.f_82479_;
            y = i.ponto.f_82480_;
            z = i.ponto.f_82481_;
        } else if (i.tipo == Intencao.Tipo.SEGUIR && i.alvo != null) {
            x = i.alvo.m_20185_();
            y = i.alvo.m_20186_();
            z = i.alvo.m_20189_();
        } else {
            s.temPonto = false;
            s.vPonto = 0.0;
            return;
        }
        // The first sample has no earlier point, so the speed is 0. Moving 3 blocks over 3 steps
        // gives 1.0 per step.
        if (s.temPonto) {
            double dx = x - s.px, dy = y - s.py, dz = z - s.pz;
            s.vPonto = Math.sqrt(dx * dx + dy * dy + dz * dz) / Math.max(1, passos);
        } else s.vPonto = 0.0;
        s.temPonto = true;
        s.px = x;
        s.py = y;
        s.pz = z;
    }

    private void parado(Estado s, Limites lim) {
        Corpo c = s.c;
        switch (s.especie) {
            // These species drift around the spot where they stopped. The drift is built once
            // there, seeded from fase.
            case "odre", "vidraceiro", "talha_cometa", "remador", "remador_filhote" -> { // deriva em torno do lugar
                if (s.deriva == null) s.deriva = new JeitoDeriva(c, c.x, c.y, c.z,
                        2.0, 0.03, 30.0, 0.6, 4.0, (long) (s.fase * 1_000_000.0));
                s.deriva.passo(ctx);
            }
            // Speed 0 brakes while keeping the heading, so moving again starts in the same
            // direction.
            default -> c.voar(c.fx, c.fy, c.fz, 0.0, lim, ctx); // freia sem esquecer a direção
        }
    }

    private void orbitar(Estado s, Intencao i, Limites lim, double vel, double meia, MovimentoConfig cfg) {
        Corpo c = s.c;
        double ox = i.ponto.f_82479_, oy = i.ponto.f_82480_ + meia, oz = i.ponto.f_82481_;
        // A radius of at least 1 keeps vel / R finite.
        double R = Math.max(1.0, i.raio);
        double tSeg = ctx.passo / 20.0; // tempo em segundos para as modulações
        switch (s.especie) {
            case "carpideira" -> {
                BandoCarpideira.Param p = cfg.carpideira;
                double w = vel / R;
                // The angle comes from the absolute step count, not from accumulation, so the
                // position depends only on time and fase.
                double phi = s.fase + w * ctx.passo;
                // The radius breathes by a fraction of p.respira over a 23-second cycle.
                double Rr = R * (1.0 + p.respira * Math.sin(2.0 * Math.PI * tSeg / 23.0)); // raio respira devagar
                double inc = Math.toRadians(p.inclinacaoGraus);
                double psi = 2.0 * Math.PI * tSeg / Math.max(1.0, p.precessaoS);
                double nx = Math.sin(inc) * Math.cos(psi);
                double ny = Math.cos(inc);
                double nz = Math.sin(inc) * Math.sin(psi); // eixo do plano, em precessão
                // base do plano p/ o eixo n: a=normalize(x̂−(x̂·n)n); b=n×a
                double ax = 1.0 - nx * nx, ay = -nx * ny, az = -nx * nz;
                double al = Math.sqrt(ax * ax + ay * ay + az * az);
                ax /= al;
                ay /= al;
                az /= al;
                double bx = ny * az - nz * ay, by = nz * ax - nx * az, bz = nx * ay - ny * ax;
                double h = p.alturaHelice * Math.sin(2.0 * Math.PI * tSeg / Math.max(1.0, p.periodoHeliceS));
                double cs = Math.cos(phi), sn = Math.sin(phi);
                c.perseguir(ox + Rr * (cs * ax + sn * bx),
                        oy + h + Rr * (cs * ay + sn * by),
                        oz + Rr * (cs * az + sn * bz), vel, p.ganho, lim, ctx);
            }
            case "fiandeira" -> {
                TrioFiandeira.Param p = cfg.fiandeira;
                // Unlike carpideira, the angle accumulates, so sentido from trocou controls the
                // turning direction.
                s.angulo += s.sentido * vel / R;
                double u = tSeg / Math.max(0.2, p.pontoS) + s.fase;
                // wv is the fractional part of u/4, in [0, 1). tri gives −0.5 at wv 0, 0 at 0.25,
                // 0.5 at 0.5, and 0 at 0.75.
                double wv = u / 4.0 - Math.floor(u / 4.0);
                double tri = wv < 0.5 ? -0.5 + 2.0 * wv : 1.5 - 2.0 * wv; // onda triangular em −0.5..0.5
                // The target leads the current angle by 0.25 rad in the direction of travel.
                double a = s.angulo + s.sentido * 0.25;
                double tx = -Math.sin(a), tz = Math.cos(a);
                // The aim is pushed along the tangent by tri times comprimentoPonto and lifted by
                // sin(πu).
                c.perseguir(ox + R * Math.cos(a) + tx * p.comprimentoPonto * tri,
                        oy + p.alturaPonto * Math.sin(Math.PI * u),
                        oz + R * Math.sin(a) + tz * p.comprimentoPonto * tri, vel, p.ganho, lim, ctx);
            }
            case "odre", "vidraceiro" -> { // deriva ancorada no ponto
                if (s.deriva == null) {
                    MovimentoConfig.Deriva d = s.especie.equals("odre") ? cfg.odre : cfg.vidraceiro;
                    s.deriva = new JeitoDeriva(c, ox, oy, oz, R, vel, d.periodoS, d.balanco, d.balancoS,
                            (long) (s.fase * 1_000_000.0));
                } else s.deriva.ancora(ox, oy, oz);
                s.deriva.passo(ctx);
            }
            default -> { // órbita simples com leve ondulação vertical
                s.angulo += s.sentido * vel / R;
                // Leads by 0.2 rad. It bobs up and down by 0.15·R at 0.7 times the orbit
                // frequency.
                double a = s.angulo + s.sentido * 0.2;
                c.perseguir(ox + R * Math.cos(a), oy + 0.15 * R * Math.sin(s.angulo * 0.7), oz + R * Math.sin(a),
                        vel, 0.04, lim, ctx);
            }
        }
    }

    private void andarMo(Estado s, Intencao i, MovimentoConfig cfg, double meia) {
        if (s.mo == null) {
            // Built lazily. It is also rebuilt after sincronizar drops it.
            s.mo = new JeitoMo(s.c, cfg.mo);
            // perto de uma pedra, já começa pousado nela
            int pedra = pedraMaisPerto(s.c);
            // Lands on the nearest stone right away if its surface is within the mo radius plus
            // 0.5.
            if (pedra >= 0 && ctx.esferas.distanciaSuperficie(pedra, s.c.x, s.c.y, s.c.z) <= cfg.mo.raio + 0.5)
                s.mo.pousar(ctx.esferas, pedra, ctx);
        }
        JeitoMo mo = s.mo;
        switch (i.tipo) {
            case IR -> mo.rolarAte(i.ponto.f_82479_, i.ponto.f_82480_ + meia, i.ponto.f_82481_, false);
            case SEGUIR -> {
                Entity a = i.alvo;
                if (a == null || !a.m_6084_()) {
                    mo.repousar();
                    // This break leaves the switch, so mo.passo still runs after repousar.
                    break;
                }
                mo.rolarAte(a.m_20185_(), a.m_20186_() + a.m_20206_() * 0.5, a.m_20189_(), true);
            }
            case FUGIR -> { // rola 20 blocos na direção oposta ao ponto
                double dx = s.c.x - i.ponto.f_82479_, dy = s.c.y - (i.ponto.f_82480_ + meia), dz = s.c.z - i.ponto.f_82481_;
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // When the body and the point overlap, no new target is set and the last one
                // stays.
                if (d > 1.0E-6)
                    mo.rolarAte(s.c.x + dx / d * 20.0, s.c.y + dy / d * 20.0, s.c.z + dz / d * 20.0, true);
            }
            case ORBITAR -> { // gira em torno do ponto
                // The angular step is at least 0.05 divided by the radius. The position itself
                // uses the raw i.raio.
                s.angulo += s.sentido * Math.max(0.05, i.velocidade) / Math.max(1.0, i.raio);
                mo.rolarAte(i.ponto.f_82479_ + i.raio * Math.cos(s.angulo), i.ponto.f_82480_ + meia,
                        i.ponto.f_82481_ + i.raio * Math.sin(s.angulo), false);
            }
            default -> mo.repousar();
        }
        // Advances the rolling once on every sub-step, whatever the intent.
        mo.passo(ctx);
    }

    /** Esfera de pedra (tipo 1) mais próxima pela superfície, abaixo de 64; −1 se nenhuma. */
    private int pedraMaisPerto(Corpo c) {
        Esferas e = ctx.esferas;
        int melhor = -1;
        // Starting at 64 means only stones closer than 64 to the surface can be chosen.
        double menor = 64.0;
        for (int k = 0; k < e.tamanho(); k++) {
            if (e.tipo(k) != 1) continue;
            double d = e.distanciaSuperficie(k, c.x, c.y, c.z);
            if (d < menor) {
                menor = d;
                melhor = k;
            }
        }
        return melhor;
    }

    /** Grava o {@link Corpo} na entidade: o corpo guarda o centro, a entidade recebe os pés; depois o olhar. */
    private static void escrever(FaunaEspacoEntity e, Estado s) {
        Corpo c = s.c;
        // A non-finite center is not written. wx/wy/wz stay unchanged too, so sincronizar compares
        // against the last good write.
        if (!Double.isFinite(c.x) || !Double.isFinite(c.y) || !Double.isFinite(c.z)) return;
        double meia = e.m_20206_() * 0.5;
        // Turns the center back into feet level to get the entity's displacement.
        Vec3 delta = new Vec3(c.x - e.m_20185_(), (c.y - meia) - e.m_20186_(), c.z - e.m_20189_());
        e.mover(delta, new Vec3(c.fx * c.v, c.fy * c.v, c.fz * c.v));
        e.olhar(c.fx, c.fy, c.fz);
        // Records the written center so the next sincronizar can tell whether something outside
        // moved the entity.
        s.wx = c.x;
        s.wy = c.y;
        s.wz = c.z;
    }
}
