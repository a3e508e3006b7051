/*
 * Tracks a count of Moons for one fighter and turns combat events into gains and spends of that
 * count. Every gain goes through ganhar, which caps it at R_MAX, refuses it during the drop
 * lockout and reapplies the speed penalty. Spends go through gastar, or the count is zeroed on a
 * strong hit, and each path ends in aplicarPeso so the movement factor follows the count. aoPasso
 * runs each tick to grant time-based Moons, expire the air-chain window, trim the flank-curve
 * window and check placed mines at most every CONFERIR_MS. The dom hooks launch homing
 * projectiles, place mine zones or fire the held barrage, and the panel, visible and measure
 * methods only read the shared EstadoLuas.
 */
package com.dragonminez.champions.divino.racas2.sphinxian;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DomEntrada;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.ItemKit;
import com.dragonminez.champions.divino.LadoGolpe;
import com.dragonminez.champions.divino.Movimento;
import com.dragonminez.champions.divino.PainelDados;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.ResultadoDom;
import com.dragonminez.champions.divino.VisivelDados;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.patamar2.MecanicaDivinaII;
import com.dragonminez.champions.divino.racas2.comum.Contagens;
import com.dragonminez.champions.divino.racas2.comum.CorrenteII;
import com.dragonminez.champions.divino.racas2.comum.MedidasII;
import com.dragonminez.champions.divino.racas2.comum.PonteII;
import com.dragonminez.champions.linhagem.TipoDefesa;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Mecânica Sphinxian "caça no ar": junta Luas com esquivas perfeitas, sequências de golpes corpo a corpo
 * fora do chão, tempo sem dano, golpes pelas costas, derrotas e deixas.<br>
 * Gasta as Luas em luas lançadas (dom frente ou CURVA), MINAS (zonas que detonam quando há oponentes perto),
 * na CHUVA de luas (segurar) e na patada do Golpe Final. QUANTO MAIS LUAS, MAIS LENTO ("peso das luas" via
 * fatorVelocidade).
 */
public final class SombraDestruidor implements MecanicaDivinaII<EstadoLuas>, CorrenteII<EstadoLuas>, MedidasII<EstadoLuas> {

    // === Números ===
    public static final String R_MAX = "recurso.max";
    /**
     * Each key reads a configured number through ContextoDivino.numero; PADROES below supplies its
     * PvE and PvP default.
     */
    public static final String R_ESQUIVA = "recurso.esquivaPerfeita";
    public static final String R_AR = "recurso.terceiroNoAr";
    public static final String R_DERROTA = "recurso.derrota";
    public static final String R_SEM_DANO_S = "recurso.semDanoS";
    public static final String R_AR_SEGUIDOS = "recurso.noArSeguidos";
    public static final String R_AR_JANELA_S = "recurso.noArJanelaS";
    public static final String D_FRENTE = "dom.frente";
    public static final String D_CURVA = "dom.curva";
    public static final String D_MINA = "dom.mina";
    public static final String D_MINA_S = "dom.minaS";
    public static final String D_MINA_RAIO = "dom.minaRaio";
    public static final String D_ALCANCE = "dom.alcance";
    public static final String D_CONE = "dom.cone";
    public static final String D_VELOCIDADE = "dom.velocidade";
    public static final String D_CURVA_GRAUS = "dom.curvaGraus";
    public static final String D_RECARGA = "dom.recargaS";
    public static final String S_POR_LUA = "domSegurar.porLua";
    public static final String S_RECARGA = "domSegurar.recargaS";
    public static final String G_ALCANCE = "graca.alcance";
    public static final String G_RECARGA = "graca.recargaS";
    public static final String P_PESO = "preco.pesoPorLua";
    public static final String P_CAEM = "preco.caemCom";
    public static final String P_SEM_LUA_S = "preco.semLuaS";
    public static final String A_LUAS = "estadoAlto.luas";
    public static final String X_NIVEL = "deixa.nivel";
    public static final String X_LAPIDADA = "deixa.lapidada";
    public static final String K_CAMBALHOTA_S = "golpes.cambalhotaS";
    public static final String Q_CURVAS = "proezas.curvas";
    public static final String Q_JANELA_S = "proezas.janelaS";
    public static final String Q_MINA_ALVOS = "proezas.minaAlvos";
    public static final String Q_CHUVA_LUAS = "proezas.chuvaLuas";

    // === Tags da linha do tempo ===
    public static final int EV_LUA = 100;       // u1 fonte
    public static final int EV_LANCOU = 101;    // u1 1=frente 2=curva 3=mina
    public static final int EV_MINA = 102;      // u1 alvos
    public static final int EV_CHUVA = 103;     // u1 luas
    public static final int EV_CAIRAM = 104;
    public static final int EV_PATADA = 105;

    /** Janela do flag de golpe forte após a chuva de luas. */
    static final long FORTE_MS = 1500L;

    // === Fontes de ganho de Luas (u1 de EV_LUA) ===
    public static final int F_ESQUIVA = 1;
    /**
     * Passed as the source of EV_LUA; the call sites of ganhar pass the matching literal (1 dodge,
     * 2 air chain, 3 defeat, 4 no damage, 5 back hit, 6 cue).
     */
    public static final int F_AR = 2;
    public static final int F_DERROTA = 3;
    public static final int F_SEM_DANO = 4;
    public static final int F_GRACA = 5;
    public static final int F_DEIXA = 6;

    // === Proezas ===
    public static final String PROEZA_A = "quatro_curvas";      // laçar 4 curvas de lua nas costas em 20s
    public static final String PROEZA_B = "mina_tripla";        // 1 mina atingir 3+
    public static final String PROEZA_C = "chuva_cheia_chefe";  // chuva de luas em 1 chefe usando 5+

    /** Throttle (ms) da conferência de minas no tick (evita scan pesado). */
    static final long CONFERIR_MS = 100L;

    // === Catálogo de defaults (chave -> PvE, PvP) ===
    private static final Map<String, DivinoConfig.Par> PADROES = PonteII.padroes(
            R_MAX, 5, 5, R_ESQUIVA, 1, 1, R_AR, 1, 1, R_DERROTA, 1, 1, R_SEM_DANO_S, 6, 6,
            R_AR_SEGUIDOS, 3, 3, R_AR_JANELA_S, 1.5, 1.5,
            D_FRENTE, 0.40, 0.25, D_CURVA, 0.50, 0.30, D_MINA, 0.50, 0.30, D_MINA_S, 6, 6,
            D_MINA_RAIO, 1.5, 1.5, D_ALCANCE, 24, 24, D_CONE, 25, 25, D_VELOCIDADE, 22, 22,
            D_CURVA_GRAUS, 60, 60, D_RECARGA, 0.5, 0.5,
            S_POR_LUA, 0.35, 0.20, S_RECARGA, 14, 14, G_ALCANCE, 16, 16, G_RECARGA, 4, 4,
            P_PESO, 0.03, 0.03, P_CAEM, 3, 3, P_SEM_LUA_S, 4, 4, A_LUAS, 4, 4, X_NIVEL, 1, 1,
            X_LAPIDADA, 1, 1, K_CAMBALHOTA_S, 4, 4,
            Q_CURVAS, 4, 4, Q_JANELA_S, 20, 20, Q_MINA_ALVOS, 3, 3, Q_CHUVA_LUAS, 5, 5,
            "dom.pvpAtivo", 1, 1, "domSegurar.pvpAtivo", 1, 1,
            "graca.pvpAtivo", 1, 1, "preco.pvpAtivo", 1, 1);

    /**
     * One PADROES map is shared by every instance; the config pairs key to (PvE, PvP) values.
     */
    @Override public RacaDivina raca() { return RacaDivina.SPHINXIAN; }
    @Override public int esquemaPainel() { return 2; }
    @Override public Map<String, DivinoConfig.Par> numerosPadrao() { return PADROES; }
    /**
     * The order here is A, B, C: four back curves, triple mine, boss barrage.
     */
    @Override public List<String> proezas() { return List.of(PROEZA_A, PROEZA_B, PROEZA_C); }
    /** Golpes exclusivos: a patada e a cambalhota. */
    @Override public List<String> golpesExclusivos() { return List.of("patada", "cambalhota"); }
    @Override public String propriedade() { return "caca_no_ar"; }

    @Override
    public EstadoLuas novoEstado(ContextoDivino d) {
        // A fresh state has zero Moons, so the first aplicarPeso call sees factor 1.0.
        EstadoLuas s = new EstadoLuas();
        // The cut level is clamped to 0..3 whatever lapidacao returns.
        s.degrau = Math.max(0, Math.min(3, d.lapidacao()));
        // The no-damage timer starts now, so the first free Moon arrives one full R_SEM_DANO_S
        // later (6 s by default).
        s.semDanoDesde = d.agoraMs();
        return s;
    }

    /**
     * Transforming re-pushes the penalty; aplicarPeso only calls fatorVelocidade when the factor
     * differs from the stored one.
     */
    @Override public void aoTransformar(ContextoDivino d, EstadoLuas s) { aplicarPeso(d, s); }

    // === Helpers ===

    int max(ContextoDivino d) { return Math.max(0, (int) d.numero(R_MAX)); }

    /** Ganha Luas até o máximo; nada enquanto as Luas estão caídas (semLuaAte). */
    int ganhar(ContextoDivino d, EstadoLuas s, int qtd, int fonte) {
        // Returns the Moons actually added; zero or negative requests change nothing.
        if (qtd <= 0) return 0;
        long agora = d.agoraMs();
        // During the drop lockout no source can add Moons, and no event is emitted.
        if (agora < s.semLuaAte) return 0;
        int antes = s.luas;
        // Gains are clamped to the max: with max 5, 4 Moons and qtd 2 the count becomes 5 and
        // ganho is 1.
        s.luas = Math.min(max(d), s.luas + qtd);
        int ganho = s.luas - antes;
        if (ganho > 0) {
            s.contagens.somar("lua_ganha", ganho);
            // The event carries the source code and the new total; the count and penalty are
            // updated only when something was added.
            d.evento(EV_LUA, fonte, s.luas);
            aplicarPeso(d, s);
        }
        return ganho;
    }

    /** Aplica o fatorVelocidade do peso das Luas: QUANTO MAIS LUAS, MAIS LENTO (mínimo 0.5). */
    void aplicarPeso(ContextoDivino d, EstadoLuas s) {
        // With the preco item off the weight is zero, so the factor stays 1.0 however many Moons
        // are held.
        double peso = PonteII.ligada(d, ItemKit.PRECO, "preco") ? Math.max(0.0, d.numero(P_PESO)) : 0.0;
        // With weight 0.03, five Moons give 1 - 0.15 = 0.85; the 0.5 floor is reached only above
        // sixteen Moons.
        double fator = Math.max(0.5, Math.min(1.0, 1.0 - peso * s.luas));
        // NaN in velocidadeAplicada never equals a number, which forces a push after aoGuardar or
        // aoRestaurar.
        if (fator != s.velocidadeAplicada) {
            d.fatorVelocidade(fator);
            s.velocidadeAplicada = fator;
        }
    }

    /** Gasta Luas e recalcula o fatorVelocidade (lazy via aplicarPeso quando a velocidade muda). */
    private void gastar(ContextoDivino d, EstadoLuas s, int n) {
        // Both the request and the result are clamped at zero, so overspending leaves 0 Moons.
        s.luas = Math.max(0, s.luas - Math.max(0, n));
        aplicarPeso(d, s);
    }

    // === Ciclo de vida ===

    @Override
    public void aoPasso(ContextoDivino d, EstadoLuas s, long tick) {
        // Step order: pending roll, no-damage timer, air-chain expiry, flank-window trim, mine
        // check, then a final weight push.
        long agora = d.agoraMs();
        // Cached each tick because reacaoExtra gets no context and must read the graca toggle from
        // state.
        s.gracaLigada = PonteII.ligada(d, ItemKit.GRACA, "graca");

        // Cambalhota pendente → Luas
        if (s.cambalhotaPendente) {
            // The flag comes from aoGolpeExclusivo; clearing it first means one roll grants Moons
            // once.
            s.cambalhotaPendente = false;
            ganhar(d, s, (int) d.numero(R_ESQUIVA), 1);
        }
        // TEMPO SEM DANO → Luas
        long semDanoMs = (long) (d.numero(R_SEM_DANO_S) * 1000.0);
        // A non-positive setting disables this source; otherwise one Moon is granted per full
        // period without damage, e.g. every 6 s.
        if (semDanoMs > 0 && agora - s.semDanoDesde >= semDanoMs) {
            // The timer restarts even if ganhar adds nothing (at max or in lockout), so Moons do
            // not pile up and arrive at once later.
            s.semDanoDesde = agora;
            ganhar(d, s, 1, 4);
        }
        // Janela de aéreos expirou → zera a sequência
        if (s.noArSeguidos > 0 && agora - s.noArUltimo > (long) (d.numero(R_AR_JANELA_S) * 1000.0)) {
            // The air chain is dropped once the gap since the last airborne hit exceeds
            // R_AR_JANELA_S; aoAcertar also checks this, but this check catches idle time. Below,
            // flank-curve timestamps older than Q_JANELA_S are then trimmed from the front of the
            // deque.
            s.noArSeguidos = 0;
        }
        // Proeza A: limpa curvas-pelas-costas fora da janela
        long janelaMs = (long) (d.numero(Q_JANELA_S) * 1000.0);
        while (!s.curvasNoFlanco.isEmpty() && agora - s.curvasNoFlanco.peekFirst() > janelaMs) s.curvasNoFlanco.pollFirst();
        // Minas: conferência throttled
        if (!s.minas.isEmpty() && agora >= s.proximaConferencia) {
            // The next check is scheduled before running, so at most one scan happens per
            // CONFERIR_MS.
            s.proximaConferencia = agora + CONFERIR_MS;
            conferirMinas(d, s, agora);
        }
        // Runs every tick so a change to P_PESO or the preco toggle takes effect without a change
        // in the count.
        aplicarPeso(d, s);
    }

    /** Remove minas expiradas e detona as que têm oponentes no raio. Throttled. */
    void conferirMinas(ContextoDivino d, EstadoLuas s, long agora) {
        // An explicit iterator lets expired or detonated mines be removed while walking the list.
        Iterator<EstadoLuas.Mina> it = s.minas.iterator();
        while (it.hasNext()) {
            EstadoLuas.Mina m = it.next();
            // Mines past their local expiry leave the list without hitting anyone.
            if (agora >= m.ate()) { it.remove(); continue; }
            // Up to six opponents inside the mine radius are gathered; an empty result leaves the
            // mine armed.
            List<ContextoDivino.AlvoVisto> victimas = d.oponentesPerto(m.onde(), m.raio(), 6);
            if (victimas.isEmpty()) continue;
            // Each mine detonates once: it is removed and its zone closed before damage is dealt.
            it.remove();
            d.fecharZona(m.id());
            List<ContextoDivino.AlvoGolpe> lote = new ArrayList<>(victimas.size());
            for (ContextoDivino.AlvoVisto v : victimas) {
                // The multiplier is taken per target, so players and non-players can get the
                // separate D_MINA values.
                lote.add(new ContextoDivino.AlvoGolpe(v.id(),
                        d.numero(D_MINA, v.jogador())));
            }
            // When the batch call returns false, the same targets are hit one by one with the same
            // multipliers and a reach of radius + 2.
            if (!d.golpearLote(lote, TipoGolpe.KI, "lua_mina", m.raio() + 2.0)) {
                for (ContextoDivino.AlvoGolpe g : lote) {
                    d.golpear(g.alvo(), g.mult(), TipoGolpe.KI, "lua_mina", m.raio() + 2.0);
                }
            }
            s.contagens.somar("mina_acertou", victimas.size());
            d.evento(EV_MINA, victimas.size(), 0);
            // Feat B fires when one mine hits at least Q_MINA_ALVOS (3) targets, credited to the
            // first victim.
            if (victimas.size() >= (int) d.numero(Q_MINA_ALVOS)) PonteII.proeza(d, PROEZA_B, victimas.get(0).id());
        }
    }

    // === Doms ===

    @Override
    public ResultadoDom aoUsarDom(ContextoDivino d, EstadoLuas s, DomEntrada.Acao acao, int toques) {
        // Holding goes straight to the barrage, which checks its own toggle, kit level and Moons.
        if (acao == DomEntrada.Acao.SEGURAR) return chuva(d, s);
        if (!PonteII.ligada(d, ItemKit.DOM, "dom")) return ResultadoDom.recusado("desligado");
        // Every tap variant costs one Moon, so an empty count refuses before any target search.
        if (s.luas <= 0) return ResultadoDom.recusado("vazio");
        long recarga = (long) (d.numero(D_RECARGA) * 1000.0);
        // A double tap places a mine at the current position and needs no target.
        if (toques == 2) return mina(d, s, recarga);

        ContextoDivino.AlvoVisto alvo = d.alvoNaFrente(d.numero(D_ALCANCE), d.numero(D_CONE));
        if (alvo == null) return ResultadoDom.recusado("sem_alvo");
        // Taps 3 and 4 curve; any other count not handled above flies straight.
        boolean curva = (toques == 3 || toques == 4);
        // With the default of 60, tap 3 curves at -60 degrees and tap 4 at +60.
        double grauLado = curva ? (toques == 3 ? -1 : 1) * d.numero(D_CURVA_GRAUS) : 0.0;
        double mult = d.numero(curva ? D_CURVA : D_FRENTE, alvo.jogador());
        String habilidade = curva ? "lua_curva" : "lua_frente";
        String erro = d.lancarProjetil(new GanchosII.ProjetilPedido(
                alvo.id(), mult, d.numero(D_VELOCIDADE), grauLado, 0L, false, habilidade, habilidade));
        // A non-empty error means the launch failed; the Moon is spent only after a successful
        // launch.
        if (!erro.isEmpty()) return ResultadoDom.recusado(motivo(erro));
        gastar(d, s, 1);
        s.ultimoAlvo = alvo.id();
        s.contagens.somar(habilidade);
        // The event's u1 is 2 for a curve and 1 for a straight shot, with the count left.
        d.evento(EV_LANCOU, curva ? 2 : 1, s.luas);
        return ResultadoDom.usado(recarga);
    }

    /** MINA: coloca uma zona de armadilha na posição atual (gasta 1 Lua). Cap 4; FIFO evicta a mais velha. */
    private ResultadoDom mina(ContextoDivino d, EstadoLuas s, long recarga) {
        ContextoDivino.Posicao chao = d.posicao();
        // Without a position the mine is refused, using the same reason as a missing target.
        if (chao == null) return ResultadoDom.recusado("sem_alvo");
        long duracao = (long) (d.numero(D_MINA_S) * 1000.0);
        double raio = d.numero(D_MINA_RAIO);
        // The counter is bumped first, so ids run mina1, mina2 and so on, unique within this
        // state.
        String idZona = "mina" + (++s.seqMina);
        String erro = d.abrirZona(new GanchosII.ZonaPedido(chao, null, raio, duracao, "mina", idZona));
        // The zone must open first; only then are the oldest mines closed and evicted until fewer
        // than four remain.
        if (!erro.isEmpty()) return ResultadoDom.recusado(motivo(erro));
        while (s.minas.size() >= 4) d.fecharZona(s.minas.remove(0).id());
        // The local expiry is capped at 18 s even if D_MINA_S is longer; with the 6 s default the
        // cap does not bite.
        s.minas.add(new EstadoLuas.Mina(idZona, chao, raio, d.agoraMs() + Math.min(duracao, 18000L)));
        gastar(d, s, 1);
        s.contagens.somar("mina");
        d.evento(EV_LANCOU, 3, s.luas);
        return ResultadoDom.usado(recarga);
    }

    /** (segurar) CHUVA DE LUAS: uma lua guiada no alvo por Lua guardada; abre a janela de golpe forte. */
    private ResultadoDom chuva(ContextoDivino d, EstadoLuas s) {
        // The barrage needs kit level 2 or higher, checked before the toggle.
        if (d.nivelKit() < 2) return ResultadoDom.recusado("maestria");
        if (!PonteII.ligada(d, ItemKit.DOM, "domSegurar")) return ResultadoDom.recusado("desligado");
        if (s.luas <= 0) return ResultadoDom.recusado("vazio");
        ContextoDivino.AlvoVisto alvo = d.alvoNaFrente(d.numero(D_ALCANCE), d.numero(D_CONE));
        if (alvo == null) return ResultadoDom.recusado("sem_alvo");

        // The count is snapshotted; one projectile is attempted per Moon held.
        int n = s.luas, pagas = 0;
        double mult = d.numero(S_POR_LUA, alvo.jogador());
        for (int i = 0; i < n; i++) {
            // Speeds are staggered by 2 per projectile: 22, 24, 26 and so on with the default
            // velocity.
            String erro = d.lancarProjetil(new GanchosII.ProjetilPedido(
                    alvo.id(), mult, d.numero(D_VELOCIDADE) + 2 * i, 0.0, 0L, false, "lua_chuva", "chuva"));
            if (!erro.isEmpty()) {
                // If the first launch fails nothing is spent; a later failure stops the loop and
                // keeps what already flew.
                if (pagas == 0) return ResultadoDom.recusado(motivo(erro));
                break;
            }
            pagas++;
        }
        gastar(d, s, pagas); // gasta só o que disparou
        // chuvaLuas and the 5 s chuvaAte window let aoAcertar judge feat C, and chuvaPagou resets
        // so it can pay once per barrage.
        s.chuvaLuas = pagas;
        s.chuvaAte = d.agoraMs() + 5000L;
        // forteAte opens the strong-hit flag window read by visivel.
        s.forteAte = d.agoraMs() + FORTE_MS;
        s.chuvaPagou = false;
        s.contagens.somar("chuva");
        d.evento(EV_CHUVA, pagas, 0);
        // The cooldown comes from S_RECARGA (14 s by default), not from D_RECARGA.
        return ResultadoDom.usado((long) (d.numero(S_RECARGA) * 1000.0));
    }

    /** Traduz o erro dos ganchos ao motivo de recusa do painel. */
    static String motivo(String erro) {
        // "sem_gancho" maps to "desligado", "longe" and "sem_alvo" pass through, and anything else
        // becomes "bloqueado".
        if ("sem_gancho".equals(erro)) return "desligado";
        if ("longe".equals(erro) || "sem_alvo".equals(erro)) return erro;
        return "bloqueado";
    }

    // === Hooks de combate ===

    @Override
    public void aoAcertar(ContextoDivino d, EstadoLuas s, GolpeDivino golpe) {
        long agora = d.agoraMs();
        // Hits flagged as the mechanic's own only feed feats and return early, so they never build
        // the air chain, trigger the back-hit grant or the paw.
        if (golpe.daMecanica()) {
            String hab = golpe.habilidade();
            // Any side other than FRENTE counts as a flank hit for a curved moon.
            if (hab.contains(":lua_curva") && golpe.lado() != LadoGolpe.FRENTE) {
                s.curvasNoFlanco.addLast(agora);
                s.contagens.somar("lua_curva_flanco");
                // Four hits (Q_CURVAS) within the trimmed window award feat A; clearing afterwards
                // requires four fresh ones for the next.
                if (s.curvasNoFlanco.size() >= (int) d.numero(Q_CURVAS)) {
                    s.curvasNoFlanco.clear();
                    PonteII.proeza(d, PROEZA_A, golpe.alvo());
                }
            } else if (hab.contains(":chuva") && !s.chuvaPagou && agora < s.chuvaAte
                    && s.chuvaLuas >= (int) d.numero(Q_CHUVA_LUAS) && golpe.chefe()) {
                s.chuvaPagou = true;
                PonteII.proeza(d, PROEZA_C, golpe.alvo());
            }
            return;
        }
        // Sequência de golpes corpo a corpo fora do chão → Luas
        if (golpe.corpoACorpo() && !d.movimento().noChao()) {
            long janelaMs = (long) (d.numero(R_AR_JANELA_S) * 1000.0);
            // A gap longer than the window restarts the chain before this hit is counted.
            if (agora - s.noArUltimo > janelaMs) s.noArSeguidos = 0;
            s.noArUltimo = agora;
            // With the defaults, the third airborne hit, each within 1.5 s of the previous, grants
            // R_AR Moons and resets the chain.
            if (++s.noArSeguidos >= (int) d.numero(R_AR_SEGUIDOS)) {
                s.noArSeguidos = 0;
                ganhar(d, s, (int) d.numero(R_AR), 2);
            }
        }
        // OLHAR DA NOITE (graça): pelas costas → +1 Lua (com recarga)
        if (golpe.lado() != LadoGolpe.FRENTE && agora >= s.gracaProntaEm
                && PonteII.ligada(d, ItemKit.GRACA, "graca", golpe.pvp())) {
            double dist = d.distanciaAte(golpe.alvo());
            // A non-finite distance is accepted; otherwise the target must be within G_ALCANCE.
            if (!Double.isFinite(dist) || dist <= d.numero(G_ALCANCE, golpe.pvp())) {
                // The cooldown starts even if ganhar adds nothing because the count is full or
                // locked out.
                s.gracaProntaEm = agora + (long) (d.numero(G_RECARGA, golpe.pvp()) * 1000.0);
                ganhar(d, s, 1, 5);
                s.contagens.somar("olhar");
                PonteII.graca(d, "olhar_da_noite", golpe.alvo());
            }
        }
        // PATADA: o Golpe Final gasta 1 Lua e acerta um golpe de ki extra
        if (golpe.tipo() == TipoGolpe.FINALIZACAO && s.luas > 0) {
            gastar(d, s, 1);
            d.golpear(golpe.alvo(), d.numero(D_FRENTE, golpe.pvp()), TipoGolpe.KI, "patada");
            s.contagens.somar("patada");
            d.evento(EV_PATADA, s.luas, 0);
        }
    }

    @Override
    public void aoApanhar(ContextoDivino d, EstadoLuas s, GolpeDivino golpe) {
        long agora = d.agoraMs();
        // Only positive damage restarts the no-damage timer.
        if (golpe.valor().signum() > 0) s.semDanoDesde = agora;
        // A strong hit from an attacker, not from a mechanic, drops every Moon once the count
        // reaches P_CAEM: with 3 or more, the count goes to 0 and ganhar refuses gains for
        // P_SEM_LUA_S (4 s).
        if (golpe.atacante() != null && !golpe.daMecanica() && golpe.forte()) {
            if (s.luas >= (int) d.numero(P_CAEM, golpe.pvp())
                    && PonteII.ligada(d, ItemKit.PRECO, "preco", golpe.pvp())) {
                s.luas = 0;
                s.semLuaAte = agora + (long) (d.numero(P_SEM_LUA_S, golpe.pvp()) * 1000.0);
                aplicarPeso(d, s);
                s.contagens.somar("luas_cairam");
                d.evento(EV_CAIRAM, 0, 0);
                d.aviso("message.dragonminez.divino.p2.sphinxian.luas_cairam");
                PonteII.preco(d, "peso_das_luas");
            }
        }
    }

    @Override
    public void aoDefesaPerfeita(ContextoDivino d, EstadoLuas s, TipoDefesa defesa, UUID atacante) {
        // Only dodge and zanzoken perfect defenses count as dodges here.
        if (defesa == TipoDefesa.ESQUIVA || defesa == TipoDefesa.ZANZOKEN) esquiva(d, s);
    }

    @Override
    public void aoMover(ContextoDivino d, EstadoLuas s, Movimento movimento) {
        if (movimento == Movimento.MICRO_DASH_PERFEITO) esquiva(d, s);
    }

    /**
     * Dodges within 300 ms of the last one grant nothing, so one dodge reported by both hooks pays
     * once.
     */
    void esquiva(ContextoDivino d, EstadoLuas s) {
        long agora = d.agoraMs();
        if (agora - s.esquivaUltima < 300L) return;
        s.esquivaUltima = agora;
        ganhar(d, s, (int) d.numero(R_ESQUIVA), 1);
    }

    @Override
    public void aoDerrotar(ContextoDivino d, EstadoLuas s, UUID vitima) {
        // A defeat grants R_DERROTA Moons unless the lockout is active.
        ganhar(d, s, (int) d.numero(R_DERROTA), 3);
    }

    @Override
    public void aoTrocarMundo(ContextoDivino d, EstadoLuas s) {
        // Only the local list is cleared, so no mine is checked or detonated after the move.
        s.minas.clear(); // as minas somem na troca de mundo
    }

    // === Contratos de valor ===

    @Override public int elosExtra(EstadoLuas s, boolean pvp) { return pvp ? 1 : 0; }

    @Override
    public int reacaoExtra(EstadoLuas s, UUID at, LadoGolpe lado, boolean pvp, long agora) {
        // Gives one extra reaction on a hit from the side or back while the graca is on and its
        // cooldown has passed; a null side gives 0.
        return s.gracaLigada && lado != null && lado != LadoGolpe.FRENTE && agora >= s.gracaProntaEm ? 1 : 0;
    }

    @Override
    public void aoGolpeExclusivo(EstadoLuas s, String exId, UUID quem, boolean noAr, double dist, long agora) {
        // Only the roll matters; the paw needs nothing here.
        if (!"cambalhota".equals(exId)) return;
        // Rolling during a chain refreshes its timestamp, so the roll keeps the chain alive.
        if (s.noArSeguidos > 0) s.noArUltimo = agora;
        long cdMs = (long) (4.0 * 1000.0); // recarga da cambalhota (4 s)
        // Only an airborne roll at least 4 s after the last rewarded one sets the flag, which
        // aoPasso pays on its next run.
        if (noAr && agora - s.cambalhotaUltima >= cdMs) {
            s.cambalhotaUltima = agora;
            s.cambalhotaPendente = true;
        }
    }

    // === Observação ===

    @Override
    public void painel(ContextoDivino d, EstadoLuas s, PainelDados out) {
        long agora = d.agoraMs();
        // NaN means no factor has been pushed yet and is shown as full speed.
        double vel = Double.isNaN(s.velocidadeAplicada) ? 1.0 : s.velocidadeAplicada;
        boolean semLua = agora < s.semLuaAte;
        // Slots: 0 Moons, 1 max, 2 cut level, 3 lockout deadline, 4 mine count, 5 slow percent
        // (factor 0.85 gives 15), 6 air chain, 7 graca cooldown, 8 next no-damage Moon (0 during
        // lockout), 9 flags.
        out.valor(0, s.luas).valor(1, max(d)).valor(2, s.degrau)
           .prazo(3, semLua ? PonteII.prazo(s.semLuaAte) : 0L)
           .valor(4, s.minas.size())
           .valor(5, (int) Math.round((1.0 - vel) * 100))
           .valor(6, s.noArSeguidos)
           .prazo(7, agora < s.gracaProntaEm ? PonteII.prazo(s.gracaProntaEm) : 0L)
           .prazo(8, semLua ? 0L : PonteII.prazo(s.semDanoDesde + (long) (d.numero(R_SEM_DANO_S) * 1000.0)))
           .bandeiras(9, estadoAlto(d, s), s.gracaLigada && agora >= s.gracaProntaEm,
                   d.nivelKit() >= 2 && s.luas > 0, semLua);
    }

    @Override
    public void visivel(ContextoDivino d, EstadoLuas s, VisivelDados out) {
        long agora = d.agoraMs();
        // && binds before ||, so the fighter reads as slowed when the factor is below 1, or during
        // the lockout.
        boolean lenta = !Double.isNaN(s.velocidadeAplicada) && s.velocidadeAplicada < 1.0 || agora < s.semLuaAte;
        out.valor(0, s.luas).valor(1, max(d))
           .bandeiras(2, estadoAlto(d, s), agora < s.forteAte, lenta)
           .bandeiras(3, agora < s.semLuaAte, s.gracaLigada && agora >= s.gracaProntaEm)
           .valor(4, s.minas.size())
           .valor(7, s.degrau);
        // Markers are numbered 1 to 4, following list order from oldest to newest mine.
        int id = 1;
        for (EstadoLuas.Mina m : s.minas) {
            if (id > 4) break;
            ContextoDivino.Posicao p = m.onde();
            out.marca(new VisivelDados.Marca(1, id++, p.x(), p.y(), p.z(), (float) m.raio(), m.ate(), 0, 0, 0, null));
        }
    }

    /**
     * A null state reads as zero Moons.
     */
    @Override public int recursoII(EstadoLuas s) { return s == null ? 0 : s.luas; }
    /**
     * The high state starts at A_LUAS Moons (4 by default).
     */
    @Override public boolean estadoAlto(ContextoDivino d, EstadoLuas s) { return s.luas >= (int) d.numero(A_LUAS); }
    @Override
    public void aplicarBonusDeixa(ContextoDivino d, EstadoLuas s, boolean lapidada, boolean pvp) {
        // Without a cut there is no bonus.
        if (d.lapidacao() <= 0) return; // sem lapidação não há bônus
        double cheio = d.numero(lapidada ? X_LAPIDADA : X_NIVEL, pvp);
        // PvP halves the value, floored with a small epsilon; a value of 1 gives 0.5, floored to
        // 0.
        int pts = (int) Math.floor(cheio * (pvp ? 0.5 : 1.0) + 1e-9);
        if (pvp && pts == 0 && d.numero(lapidada ? X_LAPIDADA : X_NIVEL, pvp) > 0) pts = 1;
        int max = (int) d.numero(A_LUAS, pvp);
        // The bonus only fills up to A_LUAS, not R_MAX: at 3 Moons with max 4 it adds at most 1.
        if (pts <= 0 || s.luas >= max) return;
        ganhar(d, s, Math.min(pts, max - s.luas), 6);
    }
    /**
     * The price counts as active exactly while the drop lockout runs.
     */
    @Override public boolean precoAtivo(ContextoDivino d, EstadoLuas s) { return d.agoraMs() < s.semLuaAte; }
    @Override public long precoRestanteMs(ContextoDivino d, EstadoLuas s) { return Math.max(0, s.semLuaAte - d.agoraMs()); }

    // === Guardar/Restaurar ===

    @Override
    public void aoGuardar(ContextoDivino d, EstadoLuas s, double fracao) {
        // The loss fraction is clamped to 0..1, and a non-finite value loses nothing.
        double perda = Double.isFinite(fracao) ? Math.max(0, Math.min(1, fracao)) : 0.0;
        s.minas.clear(); // estado transitório
        s.noArSeguidos = 0;
        s.cambalhotaPendente = false;
        // Five Moons with fraction 0.5 become floor(2.5) = 2.
        s.luas = (int) Math.floor(s.luas * (1.0 - perda));
        // NaN forces aplicarPeso to push the factor again after restore.
        s.velocidadeAplicada = Double.NaN;
    }

    @Override
    public boolean aoRestaurar(ContextoDivino d, EstadoLuas s, long agora) {
        // Restore recomputes the cut level, restarts the no-damage timer and reapplies the weight;
        // it always reports success.
        s.degrau = Math.max(0, Math.min(3, d.lapidacao()));
        s.semDanoDesde = d.agoraMs();
        s.velocidadeAplicada = Double.NaN; // força a reaplicação do peso
        aplicarPeso(d, s);
        return true;
    }

    // === Medidas ===

    @Override public List<String> valores() { return List.of("luas", "lentidao", "no_ar", "no_ar_seguidos", "minas"); }

    @Override
    public double valor(EstadoLuas s, String k) {
        // A null key is treated as "" and, like any unknown key, yields NaN.
        return switch (k == null ? "" : k) {
            case "luas" -> s.luas;
            // Slowdown is 1 minus the factor: 0.15 for factor 0.85, and 0 before any push.
            case "lentidao" -> Double.isNaN(s.velocidadeAplicada) ? 0.0 : 1.0 - s.velocidadeAplicada;
            case "no_ar" -> s.noArSeguidos > 0 ? 1.0 : 0.0;
            case "no_ar_seguidos" -> s.noArSeguidos;
            case "minas" -> s.minas.size();
            default -> Double.NaN;
        };
    }

    @Override
    public List<String> eventos() {
        // These names match the keys that the hooks above add to contagens.
        return List.of("lua_ganha", "lua_frente", "lua_curva", "lua_curva_flanco", "mina",
                "mina_acertou", "chuva", "luas_cairam", "patada", "olhar");
    }

    /**
     * Returns the live counter object held in the state.
     */
    @Override public Contagens contagens(EstadoLuas s) { return s.contagens; }
}
