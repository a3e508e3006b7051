/*
 * Runs the node talents for a moon resource kept in EstadoLuas. Of the eight node ids, habilidade
 * dispatches three as active abilities: the spying moon, the dwarf planet and the lunar tide. The
 * other nodes only change numbers, projectiles, strikes, speed and reactions through the f* hooks
 * and overrides inherited from MecanicaComNos. Per-player timers and flags live in X, reached
 * through x(ctx, s) or nosDe(s), and the latest context comes from ultimo. antesDoPasso resolves
 * expired timers and snapshots mines so that depoisDoPasso can spot mines that exploded during the
 * step. The dom, hit and hurt callbacks change fields around the superclass call and restore them
 * in finally blocks.
 */
package com.dragonminez.champions.divino.arvore.racas.sphinxian;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DomEntrada;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.ItemKit;
import com.dragonminez.champions.divino.LadoGolpe;
import com.dragonminez.champions.divino.ResultadoDom;
import com.dragonminez.champions.divino.VisivelDados;
import com.dragonminez.champions.divino.arvore.racas.comum6a10.ContextoComNos;
import com.dragonminez.champions.divino.arvore.racas.comum6a10.EstadoNos;
import com.dragonminez.champions.divino.arvore.racas.comum6a10.Golpe;
import com.dragonminez.champions.divino.arvore.racas.comum6a10.MecanicaComNos;
import com.dragonminez.champions.divino.arvore.racas.comum6a10.MundoNos;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.racas2.comum.PonteII;
import com.dragonminez.champions.divino.racas2.sphinxian.EstadoLuas;
import com.dragonminez.champions.divino.racas2.sphinxian.SombraDestruidor;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class SphinxianNos extends MecanicaComNos<EstadoLuas, SphinxianNos.X> {
    public static final String ESPIA = "lua_espia";
    public static final String CEU = "ceu_sem_peso";
    public static final String PLANETA = "planeta_anao";
    public static final String VOLTA = "lua_que_volta";
    public static final String MARE = "mare_lunar";
    public static final String PUPILA = "pupila_fina";
    public static final String ALTA = "orbita_alta";
    public static final String BAIXA = "orbita_baixa";

    /**
     * nos() returns this fixed list as the node ids.
     */
    public static final List<String> NOS = List.of(
            ESPIA, CEU, PLANETA, VOLTA, MARE, PUPILA, ALTA, BAIXA);

    /**
     * Passed as the second argument of the event 100 that devolver raises whenever moons are
     * actually gained.
     */
    static final int F_NO = 7;
    /**
     * Mark slots for visivel. Charge marks start at MARCA_PUPILA and stop after slot 8, so at most
     * three charging opponents are marked.
     */
    static final int MARCA_ESPIA = 5;
    static final int MARCA_PUPILA = 6;
    static final int VALOR_PLANETA = 5;
    static final int VALOR_ORBITA_ALTA = 6;

    /**
     * Transient state per player. A zero in planetaAte or mareEm means there is no active planet
     * or pending tide. espiaAte and the other times are absolute milliseconds from agoraMs.
     */
    public static final class X extends EstadoNos {
        public UUID espiado;
        public boolean espiadoJogador;
        public boolean espiaAcertou;
        public long espiaAte;
        public long planetaAte;

        public boolean lancandoPlaneta;

        public long voltaProntaEm;

        public long mareEm;

        /**
         * Mines as they stood at the end of antesDoPasso. depoisDoPasso compares them against the
         * mines left after the step.
         */
        public List<EstadoLuas.Mina> minasAntes = List.of();

        /**
         * Opponents seen charging, keyed by id. proximaCarga limits rescans to one every 100 ms.
         */
        public final Map<UUID, Carga> cargas = new HashMap<>();
        public long proximaCarga;

        /**
         * True only while aoApanhar runs the superclass call, and it makes fNumero return a huge
         * preco.caemCom.
         */
        public boolean noCeu;

        /**
         * Time of the last strike that did not come from a mechanic. Zero means no such strike
         * yet.
         */
        public long ultimoAcerto;
    }

    /**
     * desde is when charging was first seen and visto is when it was last seen. An entry unseen
     * for more than 250 ms is dropped.
     */
    private static final class Carga {
        long desde;
        long visto;
        boolean jogador;
    }

    public SphinxianNos(SombraDestruidor base) {
        super(base);
    }

    @Override
    public List<String> nos() {
        return NOS;
    }

    @Override
    protected X novoX() {
        return new X();
    }

    @Override
    protected List<String> eventosDosNos() {
        return List.of("olhar_espia", "planeta_curva_flanco", "mina_explodiu",
                "mare_cinco", "olhar_carga", "patada_meteoro", "toque_olhar", "conjuncao_cinco");
    }

    @Override
    protected List<String> valoresDosNos() {
        return List.of("voando", "ceu_ok");
    }

    @Override
    protected double valorDosNos(EstadoLuas s, X x, String condicao) {
        // Returns NaN when no context has been recorded or the condition is unknown. ceu_ok needs
        // flight, at least four moons and a strike within 2000 ms. Example: a hit at 10000 and now
        // 11500 gives 1500 ms, so the value is 1.
        ContextoComNos<EstadoLuas, X> k = ultimo(x);
        if (k == null) return Double.NaN;
        boolean noAr = !k.movimento().noChao();
        return switch (condicao) {
            case "voando" -> noAr ? 1 : 0;
            case "ceu_ok" -> noAr && s.luas >= 4
                    && x.ultimoAcerto != 0
                    && k.agoraMs() - x.ultimoAcerto <= 2000L ? 1 : 0;
            default -> Double.NaN;
        };
    }

    /**
     * Default pair for each node: lua_espia 16/22, planeta_anao 16/20, every other id 18/24.
     */
    @Override
    public double[] recargaPadrao(String condicao) {
        return switch (condicao) {
            case "lua_espia" -> new double[]{16.0, 22.0};
            case "planeta_anao" -> new double[]{16.0, 20.0};
            default -> new double[]{18.0, 24.0};
        };
    }

    private static boolean noAr(ContextoDivino ctx) {
        return !ctx.movimento().noChao();
    }

    /**
     * Spawns moons unless the count is non-positive or s.semLuaAte is still ahead. aoAcertar
     * raises semLuaAte to Long.MAX_VALUE to block spawns during a strike.
     */
    private static void nascer(ContextoDivino ctx, EstadoLuas s, int luas) {
        if (luas <= 0) return;
        long agora = ctx.agoraMs();
        if (agora < s.semLuaAte) return;
        devolver(ctx, s, luas);
    }

    /**
     * Adds moons without checking semLuaAte, capped at recurso.max, which fNumero may lower. The
     * outer max never drops a count that is already above the cap. Example: 5 moons, cap 4, add 1
     * gives max(5, min(4, 6)) = 5, with no gain and no event. 2 moons, cap 4, add 3 gives 4, so
     * two moons are counted.
     */
    private static void devolver(ContextoDivino ctx, EstadoLuas s, int luas) {
        int antes = s.luas;
        int teto = (int) ctx.numero("recurso.max");
        s.luas = Math.max(s.luas, Math.min(teto, s.luas + luas));
        if (s.luas <= antes) return;
        s.contagens.somar("lua_ganha", s.luas - antes);
        ctx.evento(100, F_NO, s.luas);
    }

    /**
     * Returns an empty string on success, a "b." reason on refusal and "sem_mecanica" for nodes
     * without an active effect.
     */
    @Override
    protected String habilidade(ContextoComNos<EstadoLuas, X> k, EstadoLuas s,
                                X x, String id, int custo) {
        return switch (id) {
            case ESPIA -> espia(k, s, x);
            case PLANETA -> planeta(k, s, x);
            case MARE -> mare(k, s, x);
            default -> "sem_mecanica";
        };
    }

    /**
     * Spends one moon to watch the target found in front of the player within range and a 30
     * degree cone. How long the watch lasts depends on whether that target is a player.
     */
    private String espia(ContextoComNos<EstadoLuas, X> k, EstadoLuas s, X x) {
        if (s.luas < 1) return "b.sem_lua";
        double alcance = num(ESPIA, "alcance", k.emPvp(), 14.0, 14.0);
        ContextoDivino.AlvoVisto alvo = k.alvoNaFrente(alcance, 30.0);
        if (alvo == null) return "b.sem_alvo";
        s.luas--;
        x.espiado = alvo.id();
        x.espiadoJogador = alvo.jogador();
        x.espiaAcertou = false;
        double duracao = num(ESPIA, "duracaoS", alvo.jogador(), 6.0, 4.0);
        x.espiaAte = k.agoraMs() + ms(duracao);
        return "";
    }

    /**
     * Gives back one moon, plus luaBonus if the watched target was struck. Clearing espiado first
     * makes the refund happen once, whether it is reached from antesDoPasso or limpar.
     */
    private void espiaVolta(ContextoComNos<EstadoLuas, X> k, EstadoLuas s, X x) {
        if (x.espiado == null) return;
        int luas = 1;
        if (x.espiaAcertou) luas += (int) num(ESPIA, "luaBonus", x.espiadoJogador, 1.0, 1.0);
        x.espiado = null;
        devolver(k, s, luas);
    }

    /**
     * Trades luas moons (default 3) for a timed planet state. velocidadeAplicada is reset to NaN
     * both here and in fimDoPlaneta, the two moments when fVelocidade switches between the base
     * speed and the reduced speed.
     */
    private String planeta(ContextoComNos<EstadoLuas, X> k, EstadoLuas s, X x) {
        int custo = (int) num(PLANETA, "luas", k.emPvp(), 3.0, 3.0);
        if (s.luas < custo) return "b.tres_luas";
        s.luas -= custo;
        double duracao = num(PLANETA, "duracaoS", k.emPvp(), 10.0, 10.0);
        x.planetaAte = k.agoraMs() + ms(duracao);
        s.velocidadeAplicada = Double.NaN;
        return "";
    }

    private static void fimDoPlaneta(EstadoLuas s, X x) {
        x.planetaAte = 0;
        s.velocidadeAplicada = Double.NaN;
    }

    /**
     * Refused without mines. Each mine looks for up to 8 opponents within raio. The pull uses a
     * negative force, the opposite sign of the planet push in aoAcertar. Bosses get puxaChefe
     * instead of puxa.
     */
    private String mare(ContextoComNos<EstadoLuas, X> k, EstadoLuas s, X x) {
        if (s.minas.isEmpty()) return "b.sem_mina";
        long agora = k.agoraMs();
        double raio = num(MARE, "raio", k.emPvp(), 6.0, 6.0);
        int limite = 8;

        // Each opponent is pulled towards the closest mine that reaches it
        Map<UUID, ContextoDivino.Posicao> centro = new HashMap<>();
        // Closest distance found so far for each opponent. The strict comparison keeps the first
        // mine when two are equally close.
        Map<UUID, Double> melhor = new HashMap<>();
        Set<UUID> jogadores = new HashSet<>();
        for (EstadoLuas.Mina mina : s.minas) {
            for (ContextoDivino.AlvoVisto alvo : k.oponentesPerto(mina.onde(), raio, limite)) {
                double d = dist(mina.onde(), alvo.posicao());
                if (alvo.jogador()) jogadores.add(alvo.id());
                if (d < melhor.getOrDefault(alvo.id(), Double.MAX_VALUE)) {
                    melhor.put(alvo.id(), d);
                    centro.put(alvo.id(), mina.onde());
                }
            }
        }
        for (var par : centro.entrySet()) {
            boolean pessoa = jogadores.contains(par.getKey());
            double forca = PonteII.chefe(k, par.getKey())
                    ? num(MARE, "puxaChefe", false, 1.0, 1.0)
                    : num(MARE, "puxa", pessoa, 2.0, 1.0);
            k.impulso(par.getKey(), par.getValue(), -forca);
        }

        // The burst is deferred. antesDoPasso detonates the mines once agoraMs reaches mareEm, and
        // the next check is requested 100 ms after that time.
        x.mareEm = agora + ms(num(MARE, "atrasoS", k.emPvp(), 0.5, 0.5));

        s.proximaConferencia = x.mareEm + 100L;
        return "";
    }

    /**
     * Detonates every mine and returns how many opponents were struck, not how many mines went
     * off. Each mine zone is closed and the list is cleared, even for expired mines. The radius is
     * at least bonus.
     */
    private int estourar(ContextoComNos<EstadoLuas, X> k, EstadoLuas s, X x,
                         double bonus) {
        long agora = k.agoraMs();
        Set<UUID> marcados = new HashSet<>();
        List<ContextoDivino.AlvoGolpe> lista = new ArrayList<>();
        int abertas = 0;
        double reach = 4.0;
        ContextoDivino.Posicao propria = k.posicao();
        for (EstadoLuas.Mina mina : s.minas) {
            k.fecharZona(mina.id());
            if (agora >= mina.ate()) continue;
            double raio = Math.max(mina.raio(), bonus);
            boolean algum = false;
            for (ContextoDivino.AlvoVisto alvo : k.oponentesPerto(mina.onde(), raio, 8)) {
                algum = true;
                // Each opponent is struck once at most, and at most 8 are struck in total. A mine
                // still counts as opened when its targets were already taken or the list was full.
                if (!marcados.add(alvo.id()) || lista.size() >= 8) continue;
                lista.add(new ContextoDivino.AlvoGolpe(alvo.id(),
                        k.numero("dom.mina", alvo.jogador())));
                double d = dist(propria, alvo.posicao());
                // Reach grows to the farthest target distance plus 2, starting at 4 and capped at
                // 48 below. Example: targets at 3 and 10 give a reach of 12.
                if (Double.isFinite(d)) reach = Math.max(reach, d + 2.0);
            }
            if (algum) abertas++;
        }
        s.minas.clear();
        if (lista.isEmpty()) return 0;

        reach = Math.min(48.0, reach);
        // Falls back to one strike per target when the batch call returns false.
        if (!k.golpearLote(lista, TipoGolpe.KI, "lua_mina", reach)) {
            for (ContextoDivino.AlvoGolpe a : lista) {
                k.golpear(a.alvo(), a.mult(), TipoGolpe.KI, "lua_mina", reach);
            }
        }
        s.contagens.somar("mina_acertou", lista.size());
        k.evento(102, lista.size(), 0);
        explodiu(k, s, x, abertas);
        return lista.size();
    }

    /**
     * Counts exploded mines. When VOLTA is active and its cooldown has passed, it restarts the
     * cooldown and spawns moons through nascer, so semLuaAte can still block the spawn.
     */
    private void explodiu(ContextoComNos<EstadoLuas, X> k, EstadoLuas s, X x,
                          int abertas) {
        if (abertas <= 0) return;
        s.contagens.somar("mina_explodiu", abertas);
        long agora = k.agoraMs();
        if (agora >= x.voltaProntaEm && k.vale(VOLTA)) {
            double cd = num(VOLTA, "intervaloS", k.emPvp(), 3.0, 6.0);
            x.voltaProntaEm = agora + ms(cd);
            nascer(k, s, (int) num(VOLTA, "luas", k.emPvp(), 1.0, 1.0));
        }
    }

    /**
     * Each arrow case returns a changed value only when its node applies. Otherwise control leaves
     * the switch and returns base, because arrow cases never fall into the next case.
     */
    @Override
    protected double fNumero(ContextoComNos<EstadoLuas, X> k, EstadoLuas s, X x,
                             String id, boolean pvp, double base) {
        switch (id) {
            // In flight with CEU, the weight per moon is lowered to at most peso. On the ground
            // with ALTA, it is raised to at least pesoNoChao.
            case "preco.pesoPorLua" -> {
                boolean noAr = noAr(k);
                if (noAr && k.vale(CEU, pvp)) {
                    double peso = num(CEU, "peso", pvp, 0.0, 0.015);
                    return Math.min(base, peso);
                }
                if (!noAr && k.vale(ALTA, pvp)) {
                    return Math.max(base, num(ALTA, "pesoNoChao", pvp, 0.05, 0.05));
                }
            }
            case "preco.caemCom" -> {
                // aoApanhar sets noCeu only around its superclass call and then removes the moons
                // itself.
                if (x.noCeu) return 1_000_000_000;
            }
            case "recurso.noArSeguidos" -> {
                if (k.vale(ALTA, pvp)) {
                    double max = num(ALTA, "golpesNoAr", pvp, 2.0, 2.0);
                    return Math.min(base, max);
                }
            }
            case "recurso.max" -> {
                if (k.vale(BAIXA, pvp)) {
                    double menos = num(BAIXA, "luasMenos", pvp, 2.0, 2.0);
                    // Floored at 1. Example: base 6 minus 2 gives 4, and base 2 minus 2 gives 1.
                    return Math.max(1.0, base - menos);
                }
            }
            case "estadoAlto.luas" -> {
                if (k.vale(BAIXA, pvp)) {
                    // Capped by recurso.max as already lowered above. Example: base 6 with a
                    // maximum of 4 gives 4.
                    double teto = k.numero("recurso.max", pvp);
                    return Math.min(base, teto);
                }
            }
            case "dom.minaS" -> {
                if (k.vale(BAIXA, pvp)) {
                    return Math.max(base, num(BAIXA, "minaS", pvp, 15.0, 15.0));
                }
            }
            case "dom.mina" -> {
                if (k.vale(BAIXA, pvp)) {
                    return Math.max(base, num(BAIXA, "mina", pvp, 0.7, 0.35));
                }
            }
            case "dom.minaRaio" -> {
                // Only while aoUsarDom is launching during the planet state.
                if (x.lancandoPlaneta) {
                    return Math.max(base, num(PLANETA, "raioMina", pvp, 3.0, 3.0));
                }
            }
            default -> { }
        }
        return base;
    }

    @Override
    protected GanchosII.ProjetilPedido fProjetil(ContextoComNos<EstadoLuas, X> k,
                                                 EstadoLuas s, X x,
                                                 GanchosII.ProjetilPedido base) {
        // Applies only to "lua_" projectiles launched during the planet. It swaps in a scale
        // chosen by curve or front and by whether the target is a player. It appends "_planeta" to
        // the id, which aoAcertar later matches.
        if (!x.lancandoPlaneta) return base;
        if (base.id() == null || !base.id().startsWith("lua_")) return base;
        boolean curva = base.id().startsWith("lua_curva");
        boolean pessoa = jogador(k, base.alvo());
        double escala = curva
                ? num(PLANETA, "curva", pessoa, 1.4, 0.7)
                : num(PLANETA, "frente", pessoa, 1.2, 0.6);
        return new GanchosII.ProjetilPedido(
                base.alvo(), escala, base.velocidade(), base.curva(),
                base.minaMs(), base.orbita(), "planeta", base.id() + "_planeta");
    }

    /**
     * Looks for the id among up to 16 opponents within 32. When no opponent matches, including a
     * null id, it falls back to whether the context is PvP.
     */
    private static boolean jogador(ContextoDivino c, UUID id) {
        for (ContextoDivino.AlvoVisto a : c.oponentesPerto(null, 32.0, 16)) {
            if (a.id().equals(id)) return a.jogador();
        }
        return c.emPvp();
    }

    @Override
    protected Golpe fGolpe(ContextoComNos<EstadoLuas, X> k, EstadoLuas s,
                           X x, Golpe g) {
        // An airborne "patada" with ALTA is scaled and renamed patada_meteoro, which aoAcertar
        // counts.
        if (!"patada".equals(g.id()) || !noAr(k)) return g;
        boolean pvp = k.emPvp();
        if (!k.vale(ALTA, pvp)) return g;
        return g.com(num(ALTA, "patada", pvp, 0.6, 0.3), "patada_meteoro");
    }

    @Override
    protected double fVelocidade(ContextoComNos<EstadoLuas, X> k, EstadoLuas s,
                                 X x, double b) {
        // Only while the planet is active and the PRECO kit item is on. The speed drops by the
        // weight per moon times the planet peso, never below 0.5. Example: b = 4 and a weight of
        // 0.05 give 3.95.
        if (x.planetaAte == 0) return b;
        if (!PonteII.ligada(k, ItemKit.PRECO, "preco")) return b;
        double peso = Math.max(0.0, k.numero("preco.pesoPorLua"));
        return Math.max(0.5,
                b - peso * num(PLANETA, "peso", k.emPvp(), 1.0, 1.0));
    }

    @Override
    protected void antesDoPasso(ContextoComNos<EstadoLuas, X> k, EstadoLuas s,
                                X x, long passo) {
        long agora = k.agoraMs();
        // Trims moons when recurso.max has shrunk, for example after BAIXA became active.
        int teto = (int) k.numero("recurso.max");
        if (s.luas > teto) s.luas = teto;

        // A watched target that no longer has a position ends the watch early and refunds the
        // moon.
        if (x.espiado != null && (agora >= x.espiaAte || k.posicaoDe(x.espiado) == null)) {
            espiaVolta(k, s, x);
        }
        if (x.planetaAte != 0 && agora >= x.planetaAte) {
            fimDoPlaneta(s, x);
        }

        // mareEm is cleared before detonating so the burst fires once. mare_cinco needs at least
        // two mines and at least five opponents struck.
        if (x.mareEm != 0 && agora >= x.mareEm) {
            x.mareEm = 0;
            int antes = s.minas.size();
            int abertas = estourar(k, s, x, num(MARE, "raioExplosao", k.emPvp(), 4.0, 4.0));
            if (antes >= 2 && abertas >= 5) conta(s, "mare_cinco");
        }

        verCargas(k, x, agora);
        // The snapshot is taken after the tide burst, which has already cleared the mines and
        // counted them in explodiu. This keeps depoisDoPasso from counting them twice.
        x.minasAntes = s.minas.isEmpty() ? List.of() : List.copyOf(s.minas);
    }

    @Override
    protected void depoisDoPasso(ContextoComNos<EstadoLuas, X> k, EstadoLuas s,
                                 X x, long passo) {
        // Mines that vanished during the step while still active have exploded
        int abertas = 0;
        for (EstadoLuas.Mina antes : x.minasAntes) {
            // Mines whose time has run out vanished by expiry, so they are not counted as
            // explosions. contains relies on Mina equality.
            if (k.agoraMs() >= antes.ate() || s.minas.contains(antes)) continue;
            abertas++;
        }
        explodiu(k, s, x, abertas);
    }

    /**
     * Tracking runs if PUPILA applies in either the PvP or the non-PvP sense. Otherwise every
     * charge entry is dropped.
     */
    private void verCargas(ContextoComNos<EstadoLuas, X> k, X x, long agora) {
        boolean rara = k.vale(PUPILA, false);
        boolean chefe = k.vale(PUPILA, true);
        if (!rara && !chefe) {
            x.cargas.clear();
            return;
        }
        if (agora < x.proximaCarga) return;
        x.proximaCarga = agora + 100L;
        double alcance = k.numero("graca.alcance");
        // Scans up to 12 opponents within graca.alcance, and MundoNos.carregando decides which
        // ones are charging.
        for (ContextoDivino.AlvoVisto alvo : k.oponentesPerto(null, alcance, 12)) {
            if (!MundoNos.carregando(k.base, alvo.id())) continue;
            Carga c = x.cargas.get(alvo.id());
            if (c == null) {
                c = new Carga();
                c.desde = agora;
                c.jogador = alvo.jogador();
                x.cargas.put(alvo.id(), c);
            }
            c.visto = agora;
        }
        x.cargas.values().removeIf(c -> agora - c.visto > 250L);
    }

    /**
     * Needs a fresh sighting (within 250 ms) and charging for at least aposS seconds. Example:
     * with 0.5 s, charging since 1000 and a hit at 1400 is too early, while a hit at 1500 counts.
     */
    private static boolean carregando(X x, UUID id, long agora) {
        Carga c = id == null ? null : x.cargas.get(id);
        return c != null && agora - c.visto <= 250L
                && agora - c.desde >= ms(num(PUPILA, "aposS", c.jogador, 0.0, 0.5));
    }

    private static boolean espiado(X x, UUID id, long agora) {
        return x.espiado != null && x.espiado.equals(id) && agora < x.espiaAte;
    }

    /**
     * Refunds an active watch through espiaVolta and clears every timer and cache.
     */
    @Override
    protected void limpar(ContextoComNos<EstadoLuas, X> k, EstadoLuas s, X x) {
        espiaVolta(k, s, x);
        x.planetaAte = 0;
        x.mareEm = 0;
        x.minasAntes = List.of();
        x.cargas.clear();
    }

    /**
     * A hold action goes to chuva. Launches during the planet go through the moon loan below.
     */
    @Override
    public ResultadoDom aoUsarDom(ContextoDivino ctx, EstadoLuas s, DomEntrada.Acao acao, int luasPedidas) {
        ContextoComNos<EstadoLuas, X> k = k(ctx, s);
        X x = x(ctx, s);
        if (acao == DomEntrada.Acao.SEGURAR) return chuva(ctx, k, s, x, luasPedidas);

        if (x.planetaAte != 0) {
            // Lend one moon so the launch goes through; the planet ends only if a moon was spent
            s.luas++;
            int antes = s.luas;
            x.lancandoPlaneta = true;
            ResultadoDom res;
            try {
                res = super.aoUsarDom(ctx, s, acao, luasPedidas);
            } finally {
                x.lancandoPlaneta = false;
            }
            if (s.luas < antes) fimDoPlaneta(s, x);
            else s.luas = antes - 1;
            return res;
        }

        // With BAIXA, any request other than 2 moons costs custoLancar. Example: 5 moons, the
        // superclass spends 1, so the count is rewritten to 5 - 2 = 3. When nothing is spent, the
        // count is left alone.
        boolean meio = luasPedidas != 2 && k.vale(BAIXA);
        int custo = meio ? (int) num(BAIXA, "custoLancar", k.emPvp(), 2.0, 2.0) : 1;
        if (meio && s.luas < custo) return ResultadoDom.recusado("vazio");
        int antes = s.luas;
        ResultadoDom res = super.aoUsarDom(ctx, s, acao, luasPedidas);
        if (meio && s.luas < antes) s.luas = Math.max(0, antes - custo);
        return res;
    }

    /**
     * The target is picked before the superclass call. Success is detected by a change in the
     * "chuva" count.
     */
    private ResultadoDom chuva(ContextoDivino ctx, ContextoComNos<EstadoLuas, X> k,
                               EstadoLuas s, X x, int luasPedidas) {
        ContextoDivino.AlvoVisto alvo = k.alvoNaFrente(
                k.numero("dom.alcance"),
                k.numero("dom.cone"));
        long antes = s.contagens.de("chuva");
        ResultadoDom res = super.aoUsarDom(ctx, s, DomEntrada.Acao.SEGURAR, luasPedidas);
        if (s.contagens.de("chuva") == antes) return res;
        if (x.planetaAte != 0 && alvo != null) {
            double dano = num(PLANETA, "chuva", alvo.jogador(), 1.0, 0.5);
            // During the planet, an extra planet projectile follows at dom.velocidade minus 6, no
            // slower than 4, and the planet ends.
            k.base.lancarProjetil(new GanchosII.ProjetilPedido(alvo.id(), dano,
                    Math.max(4.0, k.numero("dom.velocidade") - 6.0),
                    0.0, 0, false, "planeta", "chuva"));
            fimDoPlaneta(s, x);
        }
        // With BAIXA, a successful hold also detonates every mine without any radius bonus.
        if (!s.minas.isEmpty() && k.vale(BAIXA)) {
            estourar(k, s, x, 0.0);
        }
        return res;
    }

    @Override
    public void aoAcertar(ContextoDivino ctx, EstadoLuas s, GolpeDivino golpe) {
        ContextoComNos<EstadoLuas, X> k = k(ctx, s);
        X x = x(ctx, s);
        long agora = ctx.agoraMs();
        // Mechanic strikes only get their tag effects: the planet front moon pushes the target
        // with the planet "empurra" force, a planet curve moon that hits other than the front is
        // counted, and patada_meteoro is counted.
        if (golpe.daMecanica()) {
            super.aoAcertar(ctx, s, golpe);
            String hab = golpe.habilidade();
            if (hab.contains(":lua_frente_planeta")) {
                k.impulso(golpe.alvo(), ctx.posicao(),
                        num(PLANETA, "empurra", golpe.pvp(), 2.0, 1.0));
            } else if (hab.contains(":lua_curva_planeta")
                    && golpe.lado() != LadoGolpe.FRENTE) {
                conta(s, "planeta_curva_flanco");
            } else if (hab.contains(":patada_meteoro")) {
                conta(s, "patada_meteoro");
            }
            return;
        }
        x.ultimoAcerto = agora;

        boolean espiado = espiado(x, golpe.alvo(), agora);
        boolean carregado = carregando(x, golpe.alvo(), agora)
                && k.vale(PUPILA, golpe.pvp());
        // A watched or charging target counts as hit from behind
        GolpeDivino base = golpe.lado() == LadoGolpe.FRENTE && (espiado || carregado)
                ? deCostas(golpe) : golpe;
        // The "olhar" count is compared after the superclass call. The watch and charge credits
        // are given only when that count changed.
        long falta = s.contagens.de("olhar");
        long semLuaAte = s.semLuaAte;
        // On the ground with high orbit no moon is gained from the hit
        boolean algemado = !noAr(ctx) && k.vale(ALTA, golpe.pvp());
        // Raising semLuaAte makes nascer skip every spawn during the superclass call. The finally
        // block restores the old value even if the call throws.
        if (algemado) s.semLuaAte = Long.MAX_VALUE;
        try {
            super.aoAcertar(ctx, s, base);
        } finally {
            if (algemado) s.semLuaAte = semLuaAte;
        }

        if (s.contagens.de("olhar") == falta) return;
        if (espiado) {
            x.espiaAcertou = true;
            conta(s, "olhar_espia");
        }
        if (carregado) {
            conta(s, "olhar_carga");
        }
    }

    /**
     * Copies every field except the side, which becomes COSTAS.
     */
    private static GolpeDivino deCostas(GolpeDivino golpe) {
        return new GolpeDivino(
                golpe.atacante(), golpe.alvo(), golpe.tipo(), golpe.pvp(), LadoGolpe.COSTAS,
                golpe.valor(), golpe.daMecanica(), golpe.habilidade(), golpe.limpo(),
                golpe.chefe(), golpe.feixe(), golpe.anguloGraus());
    }

    @Override
    public void aoApanhar(ContextoDivino ctx, EstadoLuas s, GolpeDivino golpe) {
        ContextoComNos<EstadoLuas, X> k = k(ctx, s);
        X x = x(ctx, s);
        // A strong, non-mechanic hit from an attacker, taken in flight with CEU and the PRECO item
        // on, qualifies when the moon count reaches preco.caemCom. That threshold is read before
        // noCeu is set.
        boolean peso = golpe.atacante() != null && !golpe.daMecanica()
                && golpe.forte() && noAr(ctx) && k.vale(CEU, golpe.pvp())
                && s.luas >= (int) k.numero("preco.caemCom", golpe.pvp())
                && PonteII.ligada(k, ItemKit.PRECO, "preco", golpe.pvp());
        x.noCeu = peso;
        try {
            super.aoApanhar(ctx, s, golpe);
        } finally {
            x.noCeu = false;
        }
        if (peso) {
            // Removes caem moons after the superclass call, truncated to an integer and never
            // below zero.
            double tira = num(CEU, "caem", golpe.pvp(), 1.0, 2.0);
            s.luas = Math.max(0, s.luas - (int) tira);
        }
    }

    @Override
    public int elosExtra(EstadoLuas s, boolean pvp) {
        int base = super.elosExtra(s, pvp);
        ContextoComNos<EstadoLuas, X> k = ultimo(nosDe(s));
        // Only in PvP with ALTA is the superclass value raised to at least elosNoAr.
        if (!pvp || k == null || !k.vale(ALTA)) return base;
        return Math.max(base, (int) num(ALTA, "elosNoAr", k.emPvp(), 2.0, 2.0));
    }

    @Override
    public int reacaoExtra(EstadoLuas s, UUID atacante, LadoGolpe lado, boolean pvp, long agora) {
        X x = nosDe(s);
        ContextoComNos<EstadoLuas, X> k = ultimo(x);
        // A front attack from a watched attacker, or from a charging attacker while PUPILA
        // applies, is passed on as coming from behind.
        boolean costas = lado == LadoGolpe.FRENTE && k != null
                && (espiado(x, atacante, agora)
                || carregando(x, atacante, agora) && k.vale(PUPILA));
        return super.reacaoExtra(s, atacante, costas ? LadoGolpe.COSTAS : lado, pvp, agora);
    }

    @Override
    public void visivel(ContextoDivino ctx, EstadoLuas s, VisivelDados dados) {
        super.visivel(ctx, s, dados);
        X x = x(ctx, s);
        long agora = ctx.agoraMs();
        // Value 1 while the planet is running. The orbit value is 1 when ALTA raised elosExtra
        // above the superclass value.
        dados.valor(VALOR_PLANETA, x.planetaAte != 0 && agora < x.planetaAte ? 1 : 0);
        dados.valor(VALOR_ORBITA_ALTA,
                elosExtra(s, true) > super.elosExtra(s, true) ? 1 : 0);
        if (espiado(x, x.espiado, agora)) {
            int id = PonteII.idRede(ctx, x.espiado);
            // A zero network id means no mark is sent.
            if (id != 0) {
                dados.marca(new VisivelDados.Marca(0, MARCA_ESPIA,
                        0, 0, 0, 1.0f, PonteII.prazo(x.espiaAte),
                        0, 0, id, null));
            }
        }
        int slot = MARCA_PUPILA;
        // HashMap order decides which three charging opponents get slots 6 to 8.
        for (var carga : x.cargas.entrySet()) {
            if (slot > 8) break;
            int id = carregando(x, carga.getKey(), agora) ? PonteII.idRede(ctx, carga.getKey()) : 0;
            if (id == 0) continue;
            dados.marca(new VisivelDados.Marca(0, slot++,
                    0, 0, 0, 1.0f, 0,
                    0, 0, id, null));
        }
    }
}
