/*
 * Tracks five portrait charge counters and one copied-attack slot in an EstadoHeranca, and turns
 * them into techniques. Hits, posture breaks, dodges and the exclusive moves feed carregar, which
 * lights a portrait once it reaches the per-portrait count. A tap of the Dom (aoUsarDom) arms one
 * lit slot for a few seconds, and the next finishing hit in aoAcertar calls disparar, which fires
 * that technique, empties the slot, starts the cooldown and adds an overload slice. Holding the
 * Dom (dupla) spends the first two lit slots at once. Overload slices are expiry timestamps in a
 * queue that aoPasso trims before reapplying the drain factor, while painel, visivel and valor
 * report the state.
 */
package com.dragonminez.champions.divino.racas2.bioandroid;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DomEntrada;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.ItemKit;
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
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Mecânica do Bio-Androide: cinco retratos (Goku, Vegeta, Piccolo, Freeza, Kuririn) acendem ao juntar
 * cargas; o Dom arma um retrato aceso e a próxima finalização dispara a técnica correspondente. Um
 * sexto slot (5) guarda a cópia de um golpe de ki recebido.
 */
public final class PerfeicaoMaxima implements MecanicaDivinaII<EstadoHeranca>, CorrenteII<EstadoHeranca>,
        MedidasII<EstadoHeranca> {

    /**
     * Config keys read through contexto.numero; their defaults live in PADROES below.
     */
    public static final String R_RETRATOS = "recurso.retratos";
    public static final String R_CARGAS = "recurso.cargasPorRetrato";
    public static final String R_INTERVALO = "recurso.cargaIntervaloS";
    public static final String R_DISTANCIA = "recurso.distanciaPiccolo";
    public static final String D_RECARGA = "dom.recargaS";
    public static final String D_MULT = "dom.mult";
    public static final String D_ARMADO_S = "dom.armadoS";
    public static final String D_ONDA_RAIO = "dom.ondaRaio";
    public static final String D_VELOCIDADE = "dom.velocidade";
    public static final String S_MIN = "domSegurar.retratosMin";
    public static final String S_MULT = "domSegurar.mult";
    public static final String S_RECARGA = "domSegurar.recargaS";
    public static final String S_ALCANCE = "domSegurar.alcance";
    public static final String S_CONE = "domSegurar.cone";
    public static final String G_GRAVA_S = "graca.gravaS";
    public static final String G_COPIA = "graca.copia";
    public static final String P_POR = "preco.porTecnica";
    public static final String P_TETO = "preco.teto";
    public static final String P_DURACAO = "preco.duracaoS";
    public static final String A_ACESOS = "estadoAlto.retratosAcesos";
    public static final String X_NIVEL = "deixa.nivel.retratoS";
    public static final String X_LAPIDADA = "deixa.lapidada.retratoS";

    /** Ordem = slot 0..4 do painel. */
    public static final List<String> RETRATO = List.of("goku", "vegeta", "piccolo", "freeza", "kuririn");
    /** Mesma ordem de {@link #RETRATO}. */
    public static final List<String> TECNICA = List.of("kamehameha", "canhao_galick", "onda_explosiva",
            "raio_da_morte", "kienzan");

    /** Velocidade do projétil de cada retrato; o Piccolo (onda) não lança projétil. */
    static final double[] VELOCIDADE = {30, 30, 0, 60, 24};

    /**
     * Event codes sent through contexto.evento, usually with the slot as the first argument.
     */
    public static final int EV_ACESO = 100, EV_ARMADO = 101, EV_TECNICA = 102, EV_DUPLA = 103,
            EV_COPIA = 104, EV_SOBRECARGA = 105;

    public static final String PROEZA_A = "cinco_retratos";
    public static final String PROEZA_B = "copia_devolvida";
    public static final String PROEZA_C = "dupla_no_chefe";

    /**
     * Each key is followed by two numbers; they differ only for D_MULT and G_COPIA, which are also
     * the multipliers read with a pvp flag in disparar and aoApanhar.
     */
    private static final Map<String, DivinoConfig.Par> PADROES = PonteII.padroes(
            R_RETRATOS, 5, 5,
            R_CARGAS, 3, 3,
            R_INTERVALO, 1, 1,
            R_DISTANCIA, 5, 5,
            D_RECARGA, 10, 10,
            D_MULT, 0.80, 0.50,
            D_ARMADO_S, 6, 6,
            D_ONDA_RAIO, 5, 5,
            D_VELOCIDADE, 1, 1,
            S_MIN, 2, 2,
            S_MULT, 1.20, 1.20,
            S_RECARGA, 10, 10,
            S_ALCANCE, 20, 20,
            S_CONE, 20, 20,
            G_GRAVA_S, 20, 20,
            G_COPIA, 0.80, 0.50,
            P_POR, 0.10, 0.10,
            P_TETO, 0.40, 0.40,
            P_DURACAO, 15, 15,
            A_ACESOS, 2, 2,
            X_NIVEL, 5, 5,
            X_LAPIDADA, 8, 8,
            "dom.pvpAtivo", 1, 1,
            "domSegurar.pvpAtivo", 1, 1,
            "graca.pvpAtivo", 1, 1,
            "preco.pvpAtivo", 1, 1);

    @Override public RacaDivina raca() { return RacaDivina.BIO_ANDROIDE; }

    @Override public int esquemaPainel() { return 2; }

    @Override public Map<String, DivinoConfig.Par> numerosPadrao() { return PADROES; }

    @Override public List<String> proezas() {
        return List.of(PROEZA_A, PROEZA_B, PROEZA_C);
    }

    @Override public List<String> golpesExclusivos() {
        return List.of("asas_abertas", "giro_de_elitro");
    }

    @Override public String propriedade() { return "final_herdado"; }

    /**
     * Returns false because the class keeps its own cooldown in domProntoEm, which aoUsarDom and
     * dupla check.
     */
    @Override public boolean domRespeitaRecarga(DomEntrada.Acao acao) { return false; }

    @Override
    public EstadoHeranca novoEstado(ContextoDivino contexto) {
        EstadoHeranca e = new EstadoHeranca();
        // Clamps the polish level to 0..3, so a lapidacao of 5 stores 3 and -1 stores 0;
        // aoRestaurar repeats the same clamp.
        e.degrau = Math.max(0, Math.min(3, contexto.lapidacao()));
        return e;
    }

    /* ---- Os retratos ---- */

    /** Cargas que um retrato pede para acender. */
    int porRetrato(ContextoDivino contexto) { return Math.max(1, (int) contexto.numero(R_CARGAS)); }

    /** Slots 0..4 são os retratos; o slot 5 é a cópia. */
    boolean aceso(ContextoDivino contexto, EstadoHeranca e, int slot) {
        // The copy slot has no charges and is lit only while temCopia holds at the current time.
        if (slot == 5) return e.temCopia(contexto.agoraMs());
        if (slot < 0 || slot >= 5) return false;
        // A portrait is lit either by full charges or by a temporary window in acesoAte set by
        // aplicarBonusDeixa, so a lit portrait may hold fewer than the full count.
        return e.cargas[slot] >= porRetrato(contexto) || contexto.agoraMs() < e.acesoAte[slot];
    }

    /** Quantos slots estão acesos, a cópia inclusa. */
    int acesos(ContextoDivino contexto, EstadoHeranca e) {
        int n = 0;
        // Walks all six slots, so the result ranges from 0 to 6.
        for (int i = 0; i <= 5; i++) if (aceso(contexto, e, i)) n++;
        return n;
    }

    /** Soma uma carga ao retrato, respeitando o intervalo mínimo entre cargas. */
    boolean carregar(ContextoDivino contexto, EstadoHeranca e, int slot) {
        long agora = contexto.agoraMs();
        int teto = porRetrato(contexto);
        // Only portraits 0..4 take charges; the copy slot and bad indices are rejected.
        if (slot < 0 || slot >= 5) return false;
        // A full portrait stops counting, so the lighting branch below runs once per fill.
        if (e.cargas[slot] >= teto) return false;
        // A zero timestamp means no charge since the last spend, so the first charge skips the
        // interval; with the default of 1 s, charges at 1000 ms and 1500 ms give only one.
        if (e.cargaUltima[slot] != 0
                && agora - e.cargaUltima[slot] < (long) (contexto.numero(R_INTERVALO) * 1000)) return false;
        e.cargaUltima[slot] = agora;
        e.cargas[slot]++;
        e.contagens.somar("carga");
        // Reached only on the charge that hits the count, so the lit event and counter fire once
        // per lighting.
        if (e.cargas[slot] >= teto) {
            e.contagens.somar("retrato_aceso");
            e.acenderamNaLuta |= 1 << slot;
            contexto.evento(EV_ACESO, slot, 0);
            // 31 = os cinco retratos acesos nesta luta
            if (e.acenderamNaLuta == 31 && !e.proezaCincoPaga) {
                e.proezaCincoPaga = true;
                PonteII.proeza(contexto, PROEZA_A, null);
            }
        }
        return true;
    }

    /**
     * Escolhe o slot a armar: 2 prefere a cópia; 3 e 4 giram pelos retratos acesos a partir do armado;
     * os demais pegam o retrato aceso com mais cargas, e a cópia só se nenhum retrato arder.
     */
    int escolher(ContextoDivino contexto, EstadoHeranca e, int apetite) {
        // Scroll value 2 returns the copy whenever it is lit, before any portrait.
        if (apetite == 2 && aceso(contexto, e, 5)) return 5;
        if (apetite == 3 || apetite == 4) {
            int dir = apetite == 3 ? -1 : 1;
            // Without a valid armed portrait, the start sits just outside the ring (-1 going
            // forward, 5 going back), so the first probe is slot 0 or slot 4; with armado 1 and
            // value 4 the probes are 2, 3, 4, 0, 1.
            int status = e.armado < 0 || e.armado >= 5 ? (dir > 0 ? -1 : 5) : e.armado;
            for (int passo = 1; passo <= 5; passo++) {
                int k = Math.floorMod(status + dir * passo, 5);
                if (aceso(contexto, e, k)) return k;
            }
        }
        // Fallback for other values, or when the rotation finds no lit portrait: the strict
        // comparison keeps the lowest slot on ties, so equal charges on 0 and 3 pick 0.
        int melhor = -1;
        for (int i = 0; i < 5; i++) {
            if (!aceso(contexto, e, i)) continue;
            if (melhor < 0 || e.cargas[i] > e.cargas[melhor]) melhor = i;
        }
        // The copy is used only when no portrait is lit; -1 tells aoUsarDom there is nothing to
        // arm.
        if (melhor < 0 && aceso(contexto, e, 5)) return 5;
        return melhor;
    }

    /**
     * Empties a slot after use; for the copy this clears its name, expiry and source together.
     */
    private void gastar(ContextoDivino contexto, EstadoHeranca e, int slot) {
        if (slot == 5) {
            e.copia = ""; e.copiaAte = 0; e.copiaDe = null;
            return;
        }
        e.cargas[slot] = 0;
        e.acesoAte[slot] = 0;
        // Clearing the timestamp lets the refill's first charge ignore the interval.
        e.cargaUltima[slot] = 0;
    }

    /* ---- O corpo ---- */

    @Override
    public void aoPasso(ContextoDivino contexto, EstadoHeranca e, long t) {
        long agora = contexto.agoraMs();
        // The exclusive-move callback gets no context, so it only sets flags and the charges are
        // applied here on the next step.
        if (e.asasPendente) {
            e.asasPendente = false;
            carregar(contexto, e, 2);
        }
        if (e.giroPendente) {
            e.giroPendente = false;
            carregar(contexto, e, 1);
        }
        // Disarms once the armed window ends or the armed slot has gone dark, for example after a
        // timed light expires.
        if (e.armado != -1 && (agora >= e.armadoAte || !aceso(contexto, e, e.armado))) {
            e.armado = -1;
        }
        // Clears an expired copy so later checks and the panel stop seeing it.
        if (!e.copia.isEmpty() && agora >= e.copiaAte) {
            e.copia = "";
            e.copiaDe = null;
        }
        /* Só as fatias de preço expiradas saem; o dreno é reaplicado quando alguma sai ou ainda não foi aplicado. */
        boolean saiu = false;
        // Pops from the front while the front slice has expired.
        while (!e.sobrecarga.isEmpty() && e.sobrecarga.peekFirst() <= agora) {
            e.sobrecarga.pollFirst();
            saiu = true;
        }
        // NaN in drenoAplicado marks that the drain must be pushed again, as set by aoGuardar and
        // aoRestaurar.
        if (saiu || Double.isNaN(e.drenoAplicado)) aplicarDreno(contexto, e);
        // Caches the lit count for valor, which has no context to recompute it.
        e.acesosAgora = acesos(contexto, e);
    }

    /**
     * Sets the drain factor to 1 plus the overload extra, calling the context only on a change;
     * NaN never equals the new value, so a reset always reapplies.
     */
    void aplicarDreno(ContextoDivino contexto, EstadoHeranca e) {
        double multNovo = 1.0 + extra(contexto, e);
        if (multNovo != e.drenoAplicado) {
            contexto.fatorDreno(multNovo);
            e.drenoAplicado = multNovo;
        }
    }

    /** O acréscimo de dreno: por fatia, até o teto. */
    double extra(ContextoDivino contexto, EstadoHeranca e) {
        // Each slice adds P_POR up to P_TETO: with defaults, 2 slices give 0.20 and 5 slices give
        // 0.50, capped to 0.40.
        if (e.sobrecarga.isEmpty()) return 0;
        return Math.max(0, Math.min(contexto.numero(P_TETO), contexto.numero(P_POR) * e.sobrecarga.size()));
    }

    /**
     * Adds slices only when the price item is switched on, each expiring P_DURACAO seconds from
     * now (15 s by default).
     */
    private void sobrecarregar(ContextoDivino contexto, EstadoHeranca e, int fatias) {
        if (!PonteII.ligada(contexto, ItemKit.PRECO, "preco")) return;
        long ate = contexto.agoraMs() + (long) (contexto.numero(P_DURACAO) * 1000);
        for (int i = 0; i < fatias; i++) e.sobrecarga.addLast(ate);
        /* O teto corta a fila: fatias além de teto / porFatia descartam as mais antigas. */
        int maximo = (int) Math.ceil(contexto.numero(P_TETO) / Math.max(1e-6, contexto.numero(P_POR)) - 1e-9);
        while (e.sobrecarga.size() > Math.max(1, maximo)) e.sobrecarga.pollFirst();
        aplicarDreno(contexto, e);
        // Reports the extra drain as a whole percent, e.g. 40 for 0.40.
        contexto.evento(EV_SOBRECARGA, (int) Math.round(extra(contexto, e) * 100), 0);
        PonteII.preco(contexto, "corpo_sobrecarregado");
    }

    @Override
    public void aoAcertar(ContextoDivino contexto, EstadoHeranca e, GolpeDivino golpe) {
        // Hits from this mechanic's own techniques never charge portraits; their tags only decide
        // the copy-returned and double-on-boss achievements.
        if (golpe.daMecanica()) {
            String tag = golpe.habilidade();
            if (tag.contains(":copia")) {
                e.contagens.somar("copia_devolvida");
                PonteII.proeza(contexto, PROEZA_B, golpe.alvo());
            } else if (tag.contains(":dupla") && golpe.chefe()) {
                PonteII.proeza(contexto, PROEZA_C, golpe.alvo());
            }
            return;
        }
        // One hit can charge several portraits: a counter charges slot 0, a strong clean hit slot
        // 1, a hit at R_DISTANCIA or more (5 by default) slot 2.
        if (golpe.tipo() == TipoGolpe.CONTRA) carregar(contexto, e, 0);
        if (golpe.forte() && golpe.limpo()) carregar(contexto, e, 1);
        double d = contexto.distanciaAte(golpe.alvo());
        // A non-finite distance, when the context cannot measure one, charges nothing.
        if (Double.isFinite(d) && d >= contexto.numero(R_DISTANCIA)) carregar(contexto, e, 2);
        // Only a finishing hit inside the armed window fires the armed technique at that hit's
        // target.
        if (golpe.tipo() == TipoGolpe.FINALIZACAO && e.armado != -1 && contexto.agoraMs() < e.armadoAte) {
            disparar(contexto, e, e.armado, golpe.alvo(), golpe.pvp());
        }
    }

    @Override
    public void aoQuebrarPostura(ContextoDivino contexto, EstadoHeranca e, UUID alvo) {
        // Breaking a posture charges slot 3, still subject to carregar's interval and cap.
        carregar(contexto, e, 3);
    }

    /* ---- A metade de se defender ---- */

    @Override
    public void aoDefesaPerfeita(ContextoDivino contexto, EstadoHeranca e, TipoDefesa tipo, UUID atacante) {
        // Only dodge and zanzoken perfect defenses count; other defense types do nothing here.
        if (tipo == TipoDefesa.ESQUIVA || tipo == TipoDefesa.ZANZOKEN) esquiva(contexto, e);
    }

    @Override
    public void aoMover(ContextoDivino contexto, EstadoHeranca e, Movimento movimento) {
        if (movimento == Movimento.MICRO_DASH_PERFEITO) esquiva(contexto, e);
    }

    /** Carrega o retrato do Kuririn, no máximo uma vez a cada 300 ms. */
    private void esquiva(ContextoDivino contexto, EstadoHeranca e) {
        // Dodges and perfect micro-dashes share one 300 ms throttle, so both within 300 ms charge
        // slot 4 only once.
        long agora = contexto.agoraMs();
        if (agora - e.esquivaUltima < 300L) return;
        e.esquivaUltima = agora;
        carregar(contexto, e, 4);
    }

    /* ---- A metade de tomar ---- */

    /** Um golpe de ki recebido é gravado como cópia, se não houver outra ativa. */
    @Override
    public void aoApanhar(ContextoDivino contexto, EstadoHeranca e, GolpeDivino golpe) {
        // Ignores this mechanic's own hits and hits with no known attacker.
        if (golpe.daMecanica() || golpe.atacante() == null) return;
        if (golpe.forte()) e.contagens.somar("golpe_forte_recebido");
        long agora = contexto.agoraMs();
        // Records only ki hits, only when no copy is active, and only with the grace item on; an
        // active copy blocks new ones until it expires or is spent.
        if (golpe.ki() && !e.temCopia(agora)
                && PonteII.ligada(contexto, ItemKit.GRACA, "graca", golpe.pvp())) {
            // Keeps only lowercase letters, digits and underscores, so "Kame-Hame!" becomes
            // "ameame"; an empty result is stored as "ki" and longer ones are cut to 40
            // characters.
            String art = golpe.habilidade().replaceAll("[^a-z0-9_]", "");
            e.copia = art.isEmpty() ? "ki" : art.length() > 40 ? art.substring(0, 40) : art;
            // The copy lasts G_GRAVA_S seconds, 20 by default.
            e.copiaAte = agora + (long) (contexto.numero(G_GRAVA_S, golpe.pvp()) * 1000);
            e.copiaDe = golpe.atacante();
            e.contagens.somar("copia_gravada");
            contexto.evento(EV_COPIA, 0, 0);
            PonteII.graca(contexto, "copia_perfeita", golpe.atacante());
        }
    }

    /* ---- O Dom ---- */

    @Override
    public ResultadoDom aoUsarDom(ContextoDivino contexto, EstadoHeranca e, DomEntrada.Acao acao, int scroll) {
        long agora = contexto.agoraMs();
        // Holding goes straight to dupla, which checks its own "domSegurar" switch, cooldown and
        // kit level.
        if (acao == DomEntrada.Acao.SEGURAR) return dupla(contexto, e, agora);
        if (!PonteII.ligada(contexto, ItemKit.DOM, "dom")) return ResultadoDom.recusado("desligado");
        if (agora < e.domProntoEm) return ResultadoDom.recusado("recarga");
        // The scroll value is passed as escolher's preference.
        int slot = escolher(contexto, e, scroll);
        if (slot == -1) return ResultadoDom.recusado("p2.bioandroid.sem_retrato");
        e.armado = slot;
        // Arming opens a window of D_ARMADO_S seconds (6 by default) and starts no cooldown;
        // disparar does that when the technique actually fires.
        e.armadoAte = agora + (long) (contexto.numero(D_ARMADO_S) * 1000);
        contexto.evento(EV_ARMADO, slot, 0);
        return ResultadoDom.usado(0);
    }

    /** Solta a técnica do slot armado contra o alvo e gasta a carga. */
    void disparar(ContextoDivino contexto, EstadoHeranca e, int slot, UUID alvo, boolean pvp) {
        long agora = contexto.agoraMs();
        // Disarms first, so the early returns below also leave nothing armed, without spending the
        // slot.
        e.armado = -1;
        // The slot can go dark between arming and the finishing hit; then nothing fires or is
        // spent.
        if (!aceso(contexto, e, slot)) return;
        if (alvo == null) return;
        String magia;
        if (slot == 5) {
            magia = "copia";
            // The copy always flies at speed 30 under the tag "copia", whatever attack it copied.
            lancar(contexto, alvo, contexto.numero(G_COPIA, pvp), 30, "copia", "copia");
        } else if (slot == 2) {
            /* A onda do Piccolo atinge os oponentes no raio; sem nenhum, acerta o próprio alvo. */
            magia = TECNICA.get(slot);
            // Takes up to 6 opponents within the wave radius, each with a multiplier chosen by
            // whether that one is a player.
            List<ContextoDivino.AlvoVisto> perto = contexto.oponentesPerto(null, contexto.numero(D_ONDA_RAIO), 6);
            List<ContextoDivino.AlvoGolpe> golpes = new ArrayList<>();
            for (ContextoDivino.AlvoVisto visto : perto) {
                golpes.add(new ContextoDivino.AlvoGolpe(visto.id(), contexto.numero(D_MULT, visto.jogador())));
            }
            if (golpes.isEmpty()) {
                golpes.add(new ContextoDivino.AlvoGolpe(alvo, contexto.numero(D_MULT, pvp)));
            }
            // When the batch call reports false, each target is hit on its own with the same
            // multiplier, tag and reach of radius plus 1.
            if (!contexto.golpearLote(golpes, TipoGolpe.KI, "heranca_" + magia, contexto.numero(D_ONDA_RAIO) + 1.0)) {
                for (ContextoDivino.AlvoGolpe golpe : golpes) {
                    contexto.golpear(golpe.alvo(), golpe.mult(), TipoGolpe.KI, "heranca_" + magia,
                            contexto.numero(D_ONDA_RAIO) + 1.0);
                }
            }
        } else {
            magia = TECNICA.get(slot);
            // Speed is the portrait's base times D_VELOCIDADE, e.g. 60 for Freeza at the default
            // of 1; Piccolo's 0 is never used because slot 2 takes the wave branch.
            lancar(contexto, alvo, contexto.numero(D_MULT, pvp), VELOCIDADE[slot] * contexto.numero(D_VELOCIDADE),
                    magia, "heranca_" + magia);
        }
        // Spends the slot only after the technique left, and then starts the D_RECARGA cooldown
        // (10 s by default).
        gastar(contexto, e, slot);
        e.domProntoEm = agora + (long) (contexto.numero(D_RECARGA, pvp) * 1000);
        e.contagens.somar("tecnica");
        // The set grows only with technique names not seen before, so the "tecnica_nova" counter
        // counts distinct techniques.
        if (e.tecnicasUsadas.add(magia)) e.contagens.somar("tecnica_nova");
        contexto.evento(EV_TECNICA, slot, 0);
        // Each single technique adds one overload slice.
        sobrecarregar(contexto, e, 1);
    }

    /** Lança o projétil; sem gancho de projétil, golpeia direto. */
    private static void lancar(ContextoDivino contexto, UUID alvo, double mult, double vel, String magia,
                               String tag) {
        String redir = contexto.lancarProjetil(
                new GanchosII.ProjetilPedido(alvo, mult, vel, 0, 0L, false, magia, tag));
        // Falls back to a direct ki hit with reach 24 only when the context reports no projectile
        // hook.
        if ("sem_gancho".equals(redir)) contexto.golpear(alvo, mult, TipoGolpe.KI, tag, 24);
    }

    private ResultadoDom dupla(ContextoDivino contexto, EstadoHeranca e, long agora) {
        // The held Dom needs kit level 2 or more.
        if (contexto.nivelKit() < 2) return ResultadoDom.recusado("maestria");
        if (!PonteII.ligada(contexto, ItemKit.DOM, "domSegurar")) return ResultadoDom.recusado("desligado");
        if (agora < e.domProntoEm) return ResultadoDom.recusado("recarga");

        /* O armado entra primeiro, se arder; depois os demais acesos em ordem de slot, a cópia por último. */
        List<Integer> itens = new ArrayList<>(6);
        if (e.armado != -1 && aceso(contexto, e, e.armado)) itens.add(e.armado);
        for (int i = 0; i <= 5; i++) {
            if (itens.contains(i) || !aceso(contexto, e, i)) continue;
            itens.add(i);
        }
        // At least two slots are needed even when S_MIN is set below 2.
        if (itens.size() < Math.max(2, (int) contexto.numero(S_MIN))) {
            return ResultadoDom.recusado("p2.bioandroid.dois_retratos");
        }
        // The target must be in front within S_ALCANCE and S_CONE (20 and 20 by default); none
        // means no spend.
        ContextoDivino.AlvoVisto alvo = contexto.alvoNaFrente(contexto.numero(S_ALCANCE), contexto.numero(S_CONE));
        if (alvo == null) return ResultadoDom.recusado("sem_alvo");

        int primeiro = itens.get(0);
        int segundo = itens.get(1);
        String magia1 = primeiro == 5 ? "copia" : TECNICA.get(primeiro);
        String magia2 = segundo == 5 ? "copia" : TECNICA.get(segundo);

        // Both techniques go out as one projectile named after the pair, at speed 30 with the
        // S_MULT multiplier.
        lancar(contexto, alvo.id(), contexto.numero(S_MULT, alvo.jogador()), 30,
                "dupla_" + magia1 + "_" + magia2, "dupla");
        gastar(contexto, e, primeiro);
        gastar(contexto, e, segundo);
        e.armado = -1;
        // Cooldown and multiplier depend on whether the target is a player, not on a passed pvp
        // flag.
        e.domProntoEm = agora + (long) (contexto.numero(S_RECARGA, alvo.jogador()) * 1000);
        e.contagens.somar("dupla");
        // Counts as two techniques and adds two overload slices, so two defaults raise the drain
        // by 0.20.
        e.contagens.somar("tecnica", 2);
        if (e.tecnicasUsadas.add(magia1)) e.contagens.somar("tecnica_nova");
        if (e.tecnicasUsadas.add(magia2)) e.contagens.somar("tecnica_nova");
        contexto.evento(EV_DUPLA, primeiro, segundo);
        sobrecarregar(contexto, e, 2);
        return ResultadoDom.usado(0);
    }

    @Override
    public String finalVira(EstadoHeranca e) {
        // Gives the technique the next finisher will turn into, the empty string when nothing is
        // armed.
        return e.armado == -1 ? "" : e.armado == 5 ? "copia" : TECNICA.get(e.armado);
    }

    @Override
    public void aoGolpeExclusivo(EstadoHeranca e, String movimento, UUID alvo, boolean resultado,
                                 double distancia, long agora) {
        // Failed exclusive moves charge nothing.
        if (!resultado) return;
        /* As asas só contam a 5 metros ou mais; a carga entra no próximo passo. */
        if ("asas_abertas".equals(movimento) && Double.isFinite(distancia) && distancia >= 5.0) {
            e.asasPendente = true;
        } else if ("giro_de_elitro".equals(movimento)) {
            e.giroPendente = true;
        }
    }

    /* ---- Painel e medidas ---- */

    int bitsAcesos(ContextoDivino contexto, EstadoHeranca e) {
        // Bit i set means slot i is lit, with bit 5 for the copy.
        int bits = 0;
        for (int i = 0; i <= 5; i++) if (aceso(contexto, e, i)) bits |= 1 << i;
        return bits;
    }

    @Override
    public void painel(ContextoDivino contexto, EstadoHeranca e, PainelDados dados) {
        long agora = contexto.agoraMs();
        int teto = porRetrato(contexto);
        boolean deixaAcesa = false;
        long deixaAte = 0;
        // Finds whether any portrait has a timed light and the latest time one ends.
        for (int i = 0; i < 5; i++) {
            if (agora < e.acesoAte[i]) {
                deixaAcesa = true;
                deixaAte = Math.max(deixaAte, e.acesoAte[i]);
            }
        }
        // Entries 0 and 1 are the capped charge total and its maximum, e.g. 15 for three charges
        // per portrait.
        dados.valor(0, recursoII(e, teto)).valor(1, 5 * teto).valor(2, e.degrau);
        for (int i = 0; i < 5; i++) dados.valor(3 + i, Math.min(teto, e.cargas[i]));
        // Bits 0..5 are the lit slots, 64 the high state and 128 a running timed light.
        int bits = bitsAcesos(contexto, e) | (estadoAlto(contexto, e) ? 64 : 0) | (deixaAcesa ? 128 : 0);
        // Reads the last queued slice as the end of the price.
        long fimPreco = e.sobrecarga.isEmpty() ? 0L : e.sobrecarga.peekLast();
        boolean temCopia = e.temCopia(agora);
        // The armed entry stores slot plus one, so 0 means nothing armed; deadlines are 0 when
        // their time has passed.
        dados.valor(8, teto).bandeiras(9, temCopia).prazo(10, temCopia ? PonteII.prazo(e.copiaAte) : 0L)
                .valor(11, (int) Math.round(extra(contexto, e) * 100))
                .valor(12, e.armado == -1 ? 0 : e.armado + 1)
                .prazo(13, e.armado == -1 ? 0L : PonteII.prazo(e.armadoAte)).valor(14, bits)
                .prazo(15, fimPreco > agora ? PonteII.prazo(fimPreco) : 0L)
                .prazo(16, agora < e.domProntoEm ? PonteII.prazo(e.domProntoEm) : 0L)
                .prazo(17, deixaAcesa ? PonteII.prazo(deixaAte) : 0L);
    }

    @Override
    public void visivel(ContextoDivino contexto, EstadoHeranca e, VisivelDados dados) {
        int teto = porRetrato(contexto);
        int bits = bitsAcesos(contexto, e);
        // The price counts as alive while the last queued slice is still in the future.
        boolean precoVivo = !e.sobrecarga.isEmpty() && e.sobrecarga.peekLast() > contexto.agoraMs();
        dados.valor(0, recursoII(e, teto)).valor(1, 5 * teto)
                .bandeiras(2, estadoAlto(contexto, e), bits != 0, precoVivo).valor(3, bits)
                .valor(4, e.armado == -1 ? 0 : e.armado + 1).valor(5, e.sobrecarga.size())
                .valor(7, e.degrau);
    }

    /** Soma das cargas, cada retrato limitado a {@code teto}. */
    int recursoII(EstadoHeranca e, int teto) {
        // Each portrait contributes at most teto, so overfilled counters do not inflate the total.
        int soma = 0;
        for (int i = 0; i < 5; i++) soma += Math.min(teto, e.cargas[i]);
        return soma;
    }

    @Override
    public int recursoII(EstadoHeranca e) {
        // Integer.MAX_VALUE removes the cap; a null state reads as 0.
        return e == null ? 0 : recursoII(e, Integer.MAX_VALUE);
    }

    @Override
    public boolean estadoAlto(ContextoDivino contexto, EstadoHeranca e) {
        // The copy counts toward the lit total, so with the default of 2 one portrait plus a copy
        // already reaches the high state.
        return acesos(contexto, e) >= (int) contexto.numero(A_ACESOS);
    }

    /** Acende por um tempo o retrato apagado com mais cargas; metade do tempo no PvP. */
    @Override
    public void aplicarBonusDeixa(ContextoDivino contexto, EstadoHeranca e, boolean lapidada, boolean pvp) {
        // Does nothing without polish or when the high state is already reached.
        if (contexto.lapidacao() <= 0 || estadoAlto(contexto, e)) return;
        // With defaults, a polished bonus lasts 8 s, a level bonus 5 s, and PvP halves them to 4 s
        // and 2.5 s.
        double segundos = contexto.numero(lapidada ? X_LAPIDADA : X_NIVEL, pvp) * (pvp ? 0.5 : 1.0);
        int melhor = -1;
        for (int i = 0; i < 5; i++) {
            // Picks the unlit portrait with the most charges, the lowest slot on ties; the copy is
            // never chosen.
            if (!aceso(contexto, e, i) && (melhor < 0 || e.cargas[i] > e.cargas[melhor])) melhor = i;
        }
        if (melhor != -1 && segundos > 0.0) {
            e.acesoAte[melhor] = contexto.agoraMs() + (long) (segundos * 1000);
            contexto.evento(EV_ACESO, melhor, 1);
        }
    }

    @Override
    public boolean precoAtivo(ContextoDivino contexto, EstadoHeranca e) {
        long agora = contexto.agoraMs();
        // Scans every slice, so any unexpired one keeps the price active.
        for (Long ate : e.sobrecarga) {
            if (ate > agora) return true;
        }
        return false;
    }

    @Override
    public long precoRestanteMs(ContextoDivino contexto, EstadoHeranca e) {
        // Takes the last queued slice as the end of the price, never returning less than 0.
        return e.sobrecarga.isEmpty() ? 0L : Math.max(0L, e.sobrecarga.peekLast() - contexto.agoraMs());
    }

    /** Ao guardar, as cargas perdem a fração {@code perda} (entre 0 e 1). */
    @Override
    public void aoGuardar(ContextoDivino contexto, EstadoHeranca e, double perda) {
        // A non-finite loss counts as 0 and others are clamped to 0..1.
        double fracao = Double.isFinite(perda) ? Math.max(0.0, Math.min(1.0, perda)) : 0.0;
        for (int i = 0; i < 5; i++) {
            // Rounds down, so 3 charges with a loss of 0.5 keep floor(1.5) = 1.
            e.cargas[i] = (int) Math.floor(e.cargas[i] * (1.0 - fracao));
            e.acesoAte[i] = 0;
        }
        e.armado = -1;
        e.giroPendente = false;
        e.asasPendente = false;
        // The copy and overload slices survive saving; NaN forces the drain to be pushed again
        // afterwards.
        e.drenoAplicado = Double.NaN;
    }

    @Override
    public boolean aoRestaurar(ContextoDivino contexto, EstadoHeranca e, long t) {
        // Restoring drops slices that expired while stored and always reapplies the drain, because
        // NaN differs from any factor.
        e.degrau = Math.max(0, Math.min(3, contexto.lapidacao()));
        long agora = contexto.agoraMs();
        while (!e.sobrecarga.isEmpty() && e.sobrecarga.peekFirst() <= agora) e.sobrecarga.pollFirst();
        e.drenoAplicado = Double.NaN;
        aplicarDreno(contexto, e);
        return true;
    }

    @Override
    public List<String> valores() {
        return List.of("retratos_acesos", "dreno_extra_pct", "cargas", "copia");
    }

    @Override
    public List<String> eventos() {
        return List.of("carga", "retrato_aceso", "tecnica", "tecnica_nova", "copia_gravada", "copia_devolvida",
                "dupla", "golpe_forte_recebido");
    }

    @Override
    public double valor(EstadoHeranca e, String nome) {
        // A null name falls through to the default and yields NaN, like any unknown name.
        switch (nome == null ? "" : nome) {
            case "retratos_acesos":
                // This is the count cached at the last aoPasso, not a fresh one.
                return e.acesosAgora;
            case "dreno_extra_pct":
                // A factor of 1.3 reads as 30; NaN, before the drain is pushed again, reads as 0.
                return Double.isNaN(e.drenoAplicado) ? 0.0 : (e.drenoAplicado - 1.0) * 100.0;
            case "cargas":
                return recursoII(e);
            case "copia":
                return e.copia.isEmpty() ? 0.0 : 1.0;
            default:
                return Double.NaN;
        }
    }

    @Override
    public Contagens contagens(EstadoHeranca e) {
        return e.contagens;
    }
}
