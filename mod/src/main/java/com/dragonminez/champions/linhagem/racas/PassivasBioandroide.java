package com.dragonminez.champions.linhagem.racas;

import com.dragonminez.champions.combat.PveCleave;
import com.dragonminez.champions.linhagem.AcaoChampions;
import com.dragonminez.champions.linhagem.Dash;
import com.dragonminez.champions.linhagem.Golpe;
import com.dragonminez.champions.linhagem.LinhagemConfig;
import com.dragonminez.champions.linhagem.LinhagemCtx;
import com.dragonminez.champions.linhagem.LinhagemIds;
import com.dragonminez.champions.linhagem.PassivaBase;
import com.dragonminez.champions.linhagem.Recurso;
import com.dragonminez.champions.linhagem.Salvamento;
import com.dragonminez.champions.linhagem.TipoGolpe;
import com.dragonminez.champions.linhagem.TipoQuebra;
import com.dragonminez.common.stats.techniques.KiAttackData;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Bioandroide lineage passives.
 */
public final class PassivasBioandroide {

    /**
     * Halved so that adding a duration or subtracting from a current time never overflows: `agora
     * - NUNCA` stays positive and `NUNCA + dur` stays far below any real time, so `agora <= ate`
     * is false until a deadline is actually set.
     */
    static final long NUNCA = Long.MIN_VALUE / 2;

    /**
     * Each node number equals 5 × the second plus the third constructor argument of its passive,
     * e.g. GenomaPerfeito (2, 0, 4) → 4 and EvolucaoSobPressao (2, 3, 2) → 17.
     */
    static final int NO_GENOMA = 4;
    static final int NO_SOBREVIVENCIA = 8;
    static final int NO_EVOLUCAO = 17;   // EvolucaoSobPressao — consulted by FormaEmergente.
    static final int NO_PERFEICAO = 19;  // PerfeicaoAdaptativa.

    private PassivasBioandroide() {}

    /** All Bioandroide passives, in registry order. */
    public static List<PassivaBase> todas() {
        // List positions line up with the node constants: index 4 is GenomaPerfeito, 8
        // SobrevivenciaDoNucleo, 17 EvolucaoSobPressao and 19 PerfeicaoAdaptativa.
        return List.of(
                new CelulasSaiyajin(), new CelulasNamek(), new CelulasArcosianas(), new CelulasHumanas(),
                new GenomaPerfeito(), new NucleoCelular(), new Reconstituicao(), new RegeneracaoAgressiva(),
                new SobrevivenciaDoNucleo(), new ReconstrucaoAbsoluta(),
                new DrenagemDeBioenergia(), new MassaAssimilada(), new RouboDeFuncao(), new DigestaoSeletiva(),
                new PredacaoPerfeita(), new AdaptacaoHostil(), new ImitacaoMotora(),
                new EvolucaoSobPressao(), new FormaEmergente(), new PerfeicaoAdaptativa());
    }

    // ===== helpers compartilhados =====

    /** UUID of `e`, or null. */
    static UUID uuid(LivingEntity e) {
        return e == null ? null : e.m_20148_();
    }

    /** True if the target was reached as a secondary (light) hit. */
    static boolean secundario(Golpe g) {
        return g.alvo != null && PveCleave.lightHit(g.alvo);
    }

    /** Consumes the boost armed by Perfeicao Adaptativa for the calling node (otherwise x1). */
    static double perfeicao(LinhagemCtx c) {
        // SobrevivenciaDoNucleo and PerfeicaoAdaptativa itself never take the boost; this matches
        // `dado`, which never counts the survival node.
        if (c.no() == NO_SOBREVIVENCIA || c.no() == NO_PERFEICAO) return 1.0;
        PerfeicaoAdaptativa.Estado k = c.estadoDe(NO_PERFEICAO, PerfeicaoAdaptativa.Estado.class);
        // Consuming disarms the boost, so each activation must call this once and keep the result;
        // a second call in the same activation returns 1.0.
        return k == null ? 1.0 : k.consumir(c.no());
    }

    /** True if Genoma Perfeito currently has `celula` dominant. */
    static boolean domina(LinhagemCtx c, int celula) {
        GenomaPerfeito.Estado g = c.estadoDe(NO_GENOMA, GenomaPerfeito.Estado.class);
        // No GenomaPerfeito state means no cell is dominant.
        return g != null && g.domina(celula, c.agora());
    }

    // ===== linha 1 =====

    /** CelulasSaiyajin — a big hit (fracaoDano ≥ limiar): vigor regen and guard reduction for duracao. */
    public static final class CelulasSaiyajin extends PassivaBase {
        CelulasSaiyajin() { super(2, 0, 0); }
        public static final class Estado {
            public long ate = NUNCA; public double forca = 1.0;
            /** Big hit by fraction: the hit took ≥ limiar of maximum HP and didn't kill. */
            public static boolean grande(Golpe g, double limiar) { return g.fracaoDepois > 0 && g.fracaoDano >= limiar; }
            public boolean ativa(long agora) { return agora <= ate; }
        }
        @Override public void aoReceber(LinhagemCtx c, Golpe g) {
            // Only opponent hits count, and nothing triggers while the recharge runs.
            if (!g.deOponente || c.emRecarga() || !Estado.grande(g, c.f("limiar"))) return;
            Estado e = c.estado(Estado.class, Estado::new);
            int dur = c.ticks("duracao");
            // The boost is taken before the recharge starts; PerfeicaoAdaptativa shortens the next
            // recharge of the passive it last boosted.
            e.forca = perfeicao(c); e.ate = c.agora() + dur; c.recargaSegundos("recarga");
            c.janela(dur, dur); c.cena(0, g.atacante);
        }
        private boolean vale(LinhagemCtx c) {
            // While GenomaPerfeito has Saiyajin dominant, this passive's own bonus is off, so the
            // two never stack.
            return c.estado(Estado.class, Estado::new).ativa(c.agora()) && !domina(c, 0);
        }
        @Override public double regen(LinhagemCtx c, Recurso r) {
            // Multiplier around 1.0, e.g. regenVigor 0.5 and forca 1.2 → 1.6.
            return r == Recurso.VIGOR && vale(c) ? 1.0 + c.f("regenVigor") * c.estado(Estado.class, Estado::new).forca : 1.0;
        }
        @Override public double guardaRecebida(LinhagemCtx c, LivingEntity atacante, boolean bloqueio, TipoGolpe tipo) {
            return vale(c) ? 1.0 - c.f("reducaoGuarda") * c.estado(Estado.class, Estado::new).forca : 1.0;
        }
    }

    /** CelulasNamek — without being hit for `espera`: regenerates `cura` per second up to `teto`. */
    public static final class CelulasNamek extends PassivaBase {
        CelulasNamek() { super(2, 0, 1); }
        public static final class Estado {
            public boolean regenerando; public double forca = 1.0;
            public static double porTique(double porSegundo, double forca, double vida, double teto) {
                // A quarter of the per-second amount per call, clamped to what is left below the
                // cap and never negative. E.g. cura 8, forca 1.5, teto 20, vida 18 → min(3, 2) =
                // 2.
                return Math.max(0, Math.min(porSegundo * forca / 4.0, teto - vida));
            }
        }
        @Override public void tique(LinhagemCtx c) {
            if (domina(c, 1)) return;
            Estado e = c.estado(Estado.class, Estado::new);
            double teto = c.f("teto");
            // Any hit inside `espera`, or reaching the cap, ends the run; the next run draws a
            // fresh strength.
            if (c.apanhouHa(c.ticks("espera")) || c.vida() >= teto) { e.regenerando = false; return; } // stops when hit / at the cap
            // Strength is fixed once per run, and the PerfeicaoAdaptativa boost is spent only in
            // combat.
            if (!e.regenerando) { e.regenerando = true; e.forca = c.emLuta() ? perfeicao(c) : 1.0; c.cena(0, null); }
            double q = Estado.porTique(c.f("cura"), e.forca, c.vida(), teto);
            if (q > 0) c.curar(q);
        }
    }

    /** CelulasArcosianas — dropping to limiar HP or below, once per fight: ki damage reduction for duracao. */
    public static final class CelulasArcosianas extends PassivaBase {
        CelulasArcosianas() { super(2, 0, 2); }
        public static final class Estado { public long ate = NUNCA; public double forca = 1.0; }
        @Override public void aoReceber(LinhagemCtx c, Golpe g) {
            // `fracaoDepois <= 0` leaves out lethal hits; the "abaixo" key allows one trigger per
            // fight.
            if (!g.deOponente || g.fracaoDepois <= 0 || g.fracaoDepois > c.f("limiar") || c.usadoNaLuta("abaixo")) return;
            c.usarNaLuta("abaixo");
            Estado e = c.estado(Estado.class, Estado::new);
            int dur = c.ticks("duracao");
            e.forca = perfeicao(c); e.ate = c.agora() + dur; c.janela(dur, dur); c.cena(0, g.atacante);
        }
        @Override public double danoRecebido(LinhagemCtx c, Golpe g) {
            Estado e = c.estado(Estado.class, Estado::new);
            return g.deOponente && g.ki() && c.agora() <= e.ate && !domina(c, 2) ? 1.0 - c.f("reducao") * e.forca : 1.0;
        }
    }

    /** CelulasHumanas — executing `acoes` DISTINCT actions inside `janela`: all recharges are reduced by reducao. */
    public static final class CelulasHumanas extends PassivaBase {
        CelulasHumanas() { super(2, 0, 3); }
        public static final class Estado {
            final Map<String, Long> acoes = new HashMap<>();
            /** Registers an action and tests the condition: true → reached (the set is cleared). */
            public boolean acao(String a, long agora, int janela, int quantas) {
                // Re-registering an action only refreshes its time, so repeats never add up.
                // Entries older than `janela` are dropped after the insert. E.g. acoes 3, janela
                // 60: dash@0, FORTE@30, KI@50 → reached; with KI@70 the dash has expired and only
                // 2 remain.
                acoes.put(a, agora); acoes.values().removeIf(t -> agora - t > janela);
                if (acoes.size() < quantas) return false;
                // Reaching the count clears every action, so the next trigger needs `quantas`
                // fresh distinct actions.
                acoes.clear(); return true;
            }
            public int distintas() { return acoes.size(); }
        }
        private void registrar(LinhagemCtx c, String a) {
            // In recharge, actions are not even recorded, so nothing carries over into the next
            // cycle.
            if (c.emRecarga()) return;
            Estado e = c.estado(Estado.class, Estado::new);
            int q = c.i("acoes");
            if (e.acao(a, c.agora(), c.ticks("janela"), q)) {
                double f = perfeicao(c);
                // The reduction scales with the boost, e.g. reducao 0.2 × forca 1.25 → 0.25.
                c.reduzirRecargaTodas(c.f("reducao") * f); c.recargaSegundos("recarga");
                // Clears the progress display after triggering; otherwise it shows distinct
                // actions against the target.
                c.cargas(0, 0); c.cena(0, null);
            } else {
                c.cargas(e.distintas(), q);
            }
        }
        @Override public void aoCausar(LinhagemCtx c, Golpe g) {
            // Names go through `acao`, so STRIKE, FINALIZACAO and FORTE count as one action, and
            // so do CONTRA and COMBO.
            if (g.tipo.acao()) registrar(c, acao(g.tipo));
        }
        @Override public int kiDisparo(LinhagemCtx c, KiAttackData tecnica, int recarga) {
            registrar(c, acao(TipoGolpe.KI));
            return recarga;
        }
        @Override public void aoDash(LinhagemCtx c, Dash d) { registrar(c, "dash"); }
        @Override public void aoAcaoChampions(LinhagemCtx c, AcaoChampions a, LivingEntity alvo) {
            registrar(c, "acao:" + a.name());
        }
    }

    /** Nome canônico da ação (CONTRA conta como COMBO; STRIKE e FINALIZACAO como FORTE). */
    static String acao(TipoGolpe t) { return "golpe:" + switch (t) { case STRIKE, FINALIZACAO -> TipoGolpe.FORTE; case CONTRA -> TipoGolpe.COMBO; default -> t; }; }

    /** Família de ataque: FORTE (inclui STRIKE e FINALIZACAO), KI, AGARRAO; o resto é COMBO. */
    static TipoGolpe familia(TipoGolpe t) {
        // Unlike `acao`, AGARRAO keeps its own family, and every type not listed, CONTRA included,
        // falls into COMBO.
        return switch (t) { case STRIKE, FINALIZACAO, FORTE -> TipoGolpe.FORTE; case KI -> TipoGolpe.KI; case AGARRAO -> TipoGolpe.AGARRAO; default -> TipoGolpe.COMBO; };
    }

    /** GenomaPerfeito — every `intervalo` in combat, the cell with the highest score becomes dominant for `duracao` (Saiyajin: vigor/guard, Namek: healing, Arcosiana: ki resistance, Humana: recharge reduction). Resets when leaving combat. */
    public static final class GenomaPerfeito extends PassivaBase {
        GenomaPerfeito() { super(2, 0, 4); }
        public static final int SAIYAJIN = 0, NAMEK = 1, ARCOSIANA = 2, HUMANA = 3;
        public static final class Estado {
            public int dominante = -1; public int dashes; public long ate = NUNCA, proximo = NUNCA; public double dano, ki, forca = 1.0;
            final Set<String> acoes = new HashSet<>();
            public boolean domina(int celula, long agora) { return dominante == celula && agora <= ate; }
            /**
             * Negative fractions add nothing. A ki hit raises both `dano` and `ki`.
             */
            public void recebeu(double fracao, boolean deKi) { dano += Math.max(0, fracao); if (deKi) ki += Math.max(0, fracao); }
            /** Cell with the highest score above zero (dashes/dano/ki/ações); tie → lower index. Resets the counters. */
            public int escolher(double refDano, double refDashes, double refKi, double refAcoes) {
                // Index order is the cell order: dashes → SAIYAJIN, dano → NAMEK, ki → ARCOSIANA,
                // distinct actions → HUMANA. The 1e-9 floor avoids division by zero when a
                // reference is 0. E.g. dashes 3 / refDashes 6 = 0.5 and dano 0.4 / refDano 0.2 =
                // 2.0 → NAMEK.
                double[] s = { dashes / Math.max(1e-9, refDashes), dano / Math.max(1e-9, refDano),
                        ki / Math.max(1e-9, refKi), acoes.size() / Math.max(1e-9, refAcoes) };
                int melhor = -1; double m = 0;
                // The strict `>` lets ties keep the lower index, and all-zero scores return -1.
                for (int i = 0; i < s.length; i++) if (s[i] > m) { m = s[i]; melhor = i; }
                // Counters reset every round, even when no cell wins.
                zerar(); return melhor;
            }
            public void zerar() { dano = 0; ki = 0; dashes = 0; acoes.clear(); }
        }
        @Override public void entrouLuta(LinhagemCtx c, LivingEntity oponente) {
            Estado e = c.estado(Estado.class, Estado::new);
            // Entering a fight starts a full interval before the first choice.
            e.zerar(); e.proximo = c.agora() + c.ticks("intervalo");
        }
        @Override public void aoReceber(LinhagemCtx c, Golpe g) {
            if (g.deOponente) c.estado(Estado.class, Estado::new).recebeu(g.fracaoDano, g.ki());
        }
        @Override public void aoCausar(LinhagemCtx c, Golpe g) {
            if (g.tipo.acao()) c.estado(Estado.class, Estado::new).acoes.add(acao(g.tipo));
        }
        @Override public int kiDisparo(LinhagemCtx c, KiAttackData tecnica, int recarga) {
            c.estado(Estado.class, Estado::new).acoes.add(acao(TipoGolpe.KI));
            return recarga;
        }
        @Override public void aoDash(LinhagemCtx c, Dash d) {
            Estado e = c.estado(Estado.class, Estado::new); e.dashes++; e.acoes.add("dash");
        }
        @Override public void aoAcaoChampions(LinhagemCtx c, AcaoChampions a, LivingEntity alvo) {
            c.estado(Estado.class, Estado::new).acoes.add("acao:" + a.name());
        }
        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new); long agora = c.agora();
            // Out of combat there is no dominance and the schedule is unset, so the next fight
            // starts a fresh interval on line 236.
            if (!c.emLuta()) { e.dominante = -1; e.proximo = NUNCA; return; }
            if (e.proximo == NUNCA) e.proximo = agora + c.ticks("intervalo");
            // Namek healing runs on every call while dominant, not only on round boundaries. It is
            // halved if hit in the last 20 ticks and capped at `tetoNamek - vida`.
            if (e.domina(NAMEK, agora) && c.vida() < c.f("tetoNamek"))
                c.curar(Math.min(c.f("curaNamek") * e.forca / 4.0 * (c.apanhouHa(20) ? 0.5 : 1.0), c.f("tetoNamek") - c.vida())); // half while recently hit
            // Only the dominance choice waits for the round; the healing above has already run.
            if (agora < e.proximo) return; // escolha de domínio só por rodada
            e.proximo = agora + c.ticks("intervalo");
            // With no winner the previous dominance is kept until its own `ate` expires.
            int cel = e.escolher(c.f("refDano"), c.f("refDashes"), c.f("refKi"), c.f("refAcoes")); if (cel < 0) return;
            // Strength is 1 + bonus, e.g. bonus 0.25 → 1.25 for every dominant effect this round.
            int dur = c.ticks("duracao"); e.dominante = cel; e.ate = agora + dur; e.forca = 1.0 + c.f("bonus");
            // The Humana recharge cut is applied once, at the moment of choice, not across the
            // duration.
            if (cel == HUMANA) c.reduzirRecargaTodas(c.f("recargaHumana") * e.forca);
            c.janela(dur, dur); c.cena(0, c.oponente(), cel);
        }
        @Override public double regen(LinhagemCtx c, Recurso r) {
            Estado e = c.estado(Estado.class, Estado::new);
            return r == Recurso.VIGOR && e.domina(SAIYAJIN, c.agora()) ? 1.0 + c.f("regenVigor") * e.forca : 1.0;
        }
        @Override public double guardaRecebida(LinhagemCtx c, LivingEntity atacante, boolean bloqueio, TipoGolpe tipo) {
            Estado e = c.estado(Estado.class, Estado::new);
            return e.domina(SAIYAJIN, c.agora()) ? 1.0 - c.f("reducaoGuarda") * e.forca : 1.0;
        }
        @Override public double danoRecebido(LinhagemCtx c, Golpe g) {
            Estado e = c.estado(Estado.class, Estado::new);
            return g.deOponente && g.ki() && e.domina(ARCOSIANA, c.agora()) ? 1.0 - c.f("reducaoKi") * e.forca : 1.0;
        }
        @Override public void saiuLuta(LinhagemCtx c) {
            // Clears the dominance, the counters and the window display when leaving combat.
            Estado e = c.estado(Estado.class, Estado::new); e.dominante = -1; e.zerar(); c.janela(0, 0);
        }
    }

    // ===== linha 2 =====

    /** NucleoCelular — a hit above limiar of max HP opens a window of `duracao` in which each counted hit dealt heals `cura`. */
    public static final class NucleoCelular extends PassivaBase {
        NucleoCelular() { super(2, 1, 0); }
        public static final class Estado {
            public long ate = NUNCA; public double forca = 1.0;
            /** Hit above limiar of maximum HP that didn't kill. */
            public static boolean abre(Golpe g, double limiar) { return g.fracaoDepois > 0 && g.fracaoDano > limiar; }
        }
        @Override public void aoReceber(LinhagemCtx c, Golpe g) {
            if (!g.deOponente || c.emRecarga() || !Estado.abre(g, c.f("limiar"))) return;
            Estado e = c.estado(Estado.class, Estado::new);
            int dur = c.ticks("duracao");
            e.forca = perfeicao(c); e.ate = c.agora() + dur; c.recargaSegundos("recarga");
            c.janela(dur, dur); c.cena(0, g.atacante);
        }
        @Override public void aoCausar(LinhagemCtx c, Golpe g) {
            Estado e = c.estado(Estado.class, Estado::new);
            // Only counted hits inside the open window heal.
            if (!g.conta || c.agora() > e.ate) return;
            c.curar(c.f("cura") * e.forca);
        }
    }

    /** Reconstituicao — after a heavy reaction, waiting `espera` without being hit starts healing `cura` over `duracao`; an opponent hit interrupts it. */
    public static final class Reconstituicao extends PassivaBase {
        public static final int NADA = 0, ESPERANDO = 1, CURANDO = 2;
        Reconstituicao() { super(2, 1, 1); }
        public static final class Estado {
            public int fase; public long desde = NUNCA, ate = NUNCA; public double forca = 1.0;
            public void derrubado(long agora) { fase = ESPERANDO; desde = agora; }
            /** A hit after the first tick interrupts waiting or healing; true if something was interrupted. */
            public boolean apanhou(long agora) { if (fase != NADA && agora - desde > 1) { fase = NADA; return true; } return false; }
            /**
             * Healing starts only after a full `espera` of uninterrupted waiting. `desde` then
             * moves to the start of healing.
             */
            public boolean comecar(long agora, int espera) { if (fase != ESPERANDO || agora - desde < espera) return false; fase = CURANDO; desde = agora; return true; }
        }
        @Override public void reacaoPesada(LinhagemCtx c, LivingEntity atacante) {
            if (!c.emRecarga()) c.estado(Estado.class, Estado::new).derrubado(c.agora());
        }
        @Override public void aoReceber(LinhagemCtx c, Golpe g) {
            Estado e = c.estado(Estado.class, Estado::new);
            // `apanhou` resets the phase, so it has to be read first.
            boolean curava = e.fase == CURANDO; // sinaliza ANTES de zerar
            // Only an interrupted heal clears the window and plays the scene; an interrupted wait
            // ends silently.
            if (g.deOponente && e.apanhou(c.agora()) && curava) { c.janela(0, 0); c.cena(2, null); }
        }
        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new); int dur = c.ticks("duracao");
            // Healing starts and its first portion is applied in the same call.
            if (e.comecar(c.agora(), c.ticks("espera"))) { e.ate = c.agora() + dur; e.forca = perfeicao(c); c.recargaSegundos("recarga"); c.janela(dur, dur); c.cena(0, null); }
            if (e.fase != CURANDO) return;
            if (c.agora() >= e.ate) { e.fase = NADA; return; } // acabou — para de regenerar
            // `cura` is split into dur/5 parts, floored at 1. E.g. duracao 100 ticks, cura 10 →
            // 0.5 per call; twenty calls add up to the full cura.
            c.curar(c.f("cura") * e.forca / Math.max(1.0, dur / 5.0)); // cura distribuída ao longo da duração
        }
    }

    /** RegeneracaoAgressiva — every `acertos` consecutive hits on the same target heals `cura`; receiving a hit resets the count. */
    public static final class RegeneracaoAgressiva extends PassivaBase {
        RegeneracaoAgressiva() { super(2, 1, 2); }
        public static final class Estado {
            public UUID alvo; public int acertos;
            /** Registra um acerto contra `quem`; true → a contagem fechou. Trocar de alvo zera. */
            public boolean acerto(UUID quem, int precisa) {
                // A new or null target restarts the count at this hit.
                if (quem == null || !quem.equals(alvo)) { alvo = quem; acertos = 0; }
                // The count is capped at `precisa`. During the recharge it stays full, so the
                // first hit after the recharge heals at once.
                acertos = Math.min(precisa, acertos + 1);
                return acertos >= precisa;
            }
        }
        @Override public void aoCausar(LinhagemCtx c, Golpe g) {
            if (!g.conta || !g.tipo.acao() || secundario(g)) return;
            Estado e = c.estado(Estado.class, Estado::new);
            int n = c.i("acertos");
            if (e.acerto(g.alvoId, n) && !c.emRecarga()) {
                // The count is reset only when the heal actually fires.
                e.acertos = 0;
                c.curar(c.f("cura") * perfeicao(c)); c.recargaSegundos("recarga"); c.cena(0, g.alvo);
            }
            c.cargas(e.acertos, n);
        }
        @Override public void aoReceber(LinhagemCtx c, Golpe g) {
            Estado e = c.estado(Estado.class, Estado::new);
            // Any opponent hit breaks the streak; the display is cleared only if there was
            // something to clear.
            if (!g.deOponente || e.acertos == 0) return;
            e.acertos = 0; c.cargas(0, 0);
        }
    }

    /** SobrevivenciaDoNucleo — lethal hit: with ki above kiMin and enough to pay custoKi of max ki, the hit is negated, heals `cura` over `duracao` and blocks attacking for `semAtacar`. */
    public static final class SobrevivenciaDoNucleo extends PassivaBase {
        SobrevivenciaDoNucleo() { super(2, 1, 3); }
        public static final class Estado {
            public long curaAte = NUNCA;
            /** Ki has to be above kiMin. */
            public static boolean pode(double ki, double kiMin) { return ki > kiMin; }
            /**
             * A null kiMax costs nothing, and negative fractions are clamped to 0. E.g. kiMax
             * 1000, custoKi 0.3 → 300.
             */
            public static BigDecimal custo(BigDecimal kiMax, double fracao) { return kiMax == null ? BigDecimal.ZERO : kiMax.multiply(BigDecimal.valueOf(Math.max(0, fracao))); }
        }
        @Override public Salvamento salvamento(LinhagemCtx c, Golpe g) {
            // Ki must be above kiMin and also cover the cost; the cost is recomputed from `s` when
            // it is paid.
            if (c.emRecarga() || !Estado.pode(c.ki(), c.f("kiMin"))
                    || c.kiAtual().compareTo(Estado.custo(c.kiMax(), c.f("custoKi"))) < 0) return null;
            return Salvamento.negar(1, s -> {
                s.pagarKi(Estado.custo(s.kiMax(), s.f("custoKi")));
                s.estado(Estado.class, Estado::new).curaAte = s.agora() + s.ticks("duracao");
                s.semAtacar(s.ticks("semAtacar"));
                s.recargaSegundos("recarga"); s.janela(s.ticks("duracao"), s.ticks("duracao"));
                s.cena(3, g.atacante);
            });
        }
        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            // Healing runs only while `curaAte` lies ahead, split over duracao/5 calls like
            // Reconstituicao.
            if (c.agora() < e.curaAte)
                c.curar(c.f("cura") / Math.max(1.0, c.ticks("duracao") / 5.0));
        }
    }

    /** ReconstrucaoAbsoluta — a hit leaving HP below limiar arms it; after `espera` without damage, heals `cura` over `duracao` while slowed and unable to attack. */
    public static final class ReconstrucaoAbsoluta extends PassivaBase {
        ReconstrucaoAbsoluta() { super(2, 1, 4); }
        public static final class Estado {
            public boolean armada; public long ultimoDano = NUNCA, ate = NUNCA; public double forca = 1.0;
            public void golpe(double depois, double limiar, long agora) {
                // Only a surviving hit that leaves HP under the limit arms it; once armed, it
                // stays armed until it fires or the fight ends.
                if (depois > 0 && depois < limiar) armada = true; // abaixo do limiar → arma
                // Every opponent hit restarts the wait, even one that doesn't arm.
                ultimoDano = agora; // qualquer golpe reinicia a espera
            }
            public boolean liga(long agora, int espera, boolean emRecarga) {
                if (!armada || agora - ultimoDano < espera) return false;
                // Arming is used up even when in recharge, so a wait that ends during the recharge
                // is lost.
                armada = false;
                return !emRecarga;
            }
        }
        @Override public void aoReceber(LinhagemCtx c, Golpe g) {
            if (g.deOponente) c.estado(Estado.class, Estado::new).golpe(g.fracaoDepois, c.f("limiar"), c.agora());
        }
        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            int dur = c.ticks("duracao");
            if (e.liga(c.agora(), c.ticks("espera"), c.emRecarga())) {
                e.ate = c.agora() + dur; e.forca = perfeicao(c);
                // Effects are cleared before the slow is applied, so the passive's own slow is not
                // removed.
                c.limparEfeito(null);
                c.lentidaoTicks(null, c.f("movimento"), dur);
                c.semAtacar(dur);
                c.recargaSegundos("recarga"); c.janela(dur, dur); c.cena(0, null);
            }
            // `ate == NUNCA` means no reconstruction is running.
            if (e.ate == NUNCA) return;
            if (c.agora() < e.ate) {
                c.curar(c.f("cura") * e.forca / Math.max(1.0, dur / 5.0));
            } else {
                // Reset to NUNCA so the end scene plays only once.
                e.ate = NUNCA; c.cena(1, null); // fim da reconstrução
            }
        }
        @Override public void saiuLuta(LinhagemCtx c) { c.estado(Estado.class, Estado::new).armada = false; }
    }

    // ===== linha 3 =====

    /** DrenagemDeBioenergia — a grab, the last combo hit or a final blow drains `dreno` ki from the target (players only). */
    public static final class DrenagemDeBioenergia extends PassivaBase {
        DrenagemDeBioenergia() { super(2, 2, 0); }
        public static final class Estado {
            /**
             * `&&` binds tighter than `||`: grabs always qualify, and a COMBO hit only when it is
             * the last of the combo.
             */
            public static boolean contato(TipoGolpe t, boolean ultimoDoCombo) { return t == TipoGolpe.AGARRAO || t == TipoGolpe.COMBO && ultimoDoCombo; }
        }
        @Override public void aoCausar(LinhagemCtx c, Golpe g) {
            if (!g.conta || c.emRecarga()) return;
            boolean ultimo = g.tipo == TipoGolpe.COMBO && g.ultimoDoCombo;
            if (Estado.contato(g.tipo, ultimo)) drenar(c, g.alvo);
        }
        @Override public void finalizacao(LinhagemCtx c, LivingEntity alvo, boolean golpeFinal) {
            if (golpeFinal && !c.emRecarga()) drenar(c, alvo);
        }
        private void drenar(LinhagemCtx c, LivingEntity alvo) {
            // Non-players return before any drain or recharge; a null target is not filtered here.
            if (alvo != null && !(alvo instanceof Player)) return; // só drena jogadores
            c.drenarKi(alvo, c.f("dreno") * perfeicao(c), c.f("paraMim"));
            c.recargaSegundos("recarga"); c.cena(0, alvo);
        }
    }

    /** MassaAssimilada — each defeat grants `cargas` (`cargasChefe` for bosses) up to `max` for `duracao`; each charge reduces guard received and boosts HP regen. */
    public static final class MassaAssimilada extends PassivaBase {
        MassaAssimilada() { super(2, 2, 1); }
        public static final class Estado {
            public int cargas; public long ate = NUNCA;
            /** Adds `n` charges up to `max` and refreshes the deadline; expired charges start from zero. */
            public void ganhar(int n, int max, long agora, int dur) {
                // Expired charges are dropped before the new ones are added, so they never revive.
                if (agora > ate) cargas = 0; // as antigas expiraram — recomeça do zero
                cargas = Math.min(max, cargas + n);
                // Every defeat refreshes the deadline for all charges.
                ate = agora + dur;
            }
            /** Charges still active: zero once expired, even before the tick clears them. */
            public int ativas(long agora) { return agora <= ate ? cargas : 0; }
        }
        @Override public void derrota(LinhagemCtx c, LivingEntity vitima) {
            Estado e = c.estado(Estado.class, Estado::new);
            int max = c.i("max"), dur = c.ticks("duracao");
            e.ganhar(c.ehChefe(vitima) ? c.i("cargasChefe") : c.i("cargas"), max, c.agora(), dur);
            c.cargas(e.cargas, max); c.janela(dur, dur); c.cena(0, vitima);
        }
        @Override public double guardaRecebida(LinhagemCtx c, LivingEntity atacante, boolean bloqueio, TipoGolpe t) {
            // Scales with the active charges, e.g. reducaoGuarda 0.05 × 4 → 0.8.
            return 1.0 - c.f("reducaoGuarda") * c.estado(Estado.class, Estado::new).ativas(c.agora());
        }
        @Override public double regen(LinhagemCtx c, Recurso r) {
            return r == Recurso.VIDA ? 1.0 + c.f("regenVida") * c.estado(Estado.class, Estado::new).ativas(c.agora()) : 1.0;
        }
        /** Clears the charges once they expire. */
        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            // Only resets the stored count and the display; `ativas` already returns 0 once
            // expired.
            if (e.cargas > 0 && c.agora() > e.ate) { e.cargas = 0; c.cargas(0, 0); }
        }
    }

    /** RouboDeFuncao — breaking or defeating a transformed target reduces form drain and increases damage dealt for `duracao`. */
    public static final class RouboDeFuncao extends PassivaBase {
        RouboDeFuncao() { super(2, 2, 2); }
        public static final class Estado {
            public long ate = NUNCA; public double forca = 1.0;
            public boolean ativa(long agora) { return agora <= ate; }
        }
        void roubar(LinhagemCtx c, LivingEntity alvo) {
            Estado e = c.estado(Estado.class, Estado::new);
            int dur = c.ticks("duracao");
            e.forca = perfeicao(c); e.ate = c.agora() + dur; c.janela(dur, dur); c.cena(0, alvo);
        }
        @Override public void quebraCausada(LinhagemCtx c, LivingEntity alvo, TipoQuebra t, TipoGolpe p) {
            // Only transformed targets trigger it. A break and a defeat both refresh the same
            // deadline and draw a new boost.
            if (alvo != null && c.transformado(alvo)) roubar(c, alvo);
        }
        @Override public void derrota(LinhagemCtx c, LivingEntity vitima) {
            if (vitima != null && c.transformado(vitima)) roubar(c, vitima);
        }
        @Override public double drenoForma(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            return e.ativa(c.agora()) ? 1.0 - c.f("reducaoDreno") * e.forca : 1.0;
        }
        @Override public double danoCausado(LinhagemCtx c, Golpe g) {
            Estado e = c.estado(Estado.class, Estado::new);
            // Only damage against opponents gets the bonus.
            return g.deOponente && e.ativa(c.agora()) ? 1.0 + c.f("bonusDano") * e.forca : 1.0;
        }
    }

    /** DigestaoSeletiva — when drained, clears an effect if there is one to clear. */
    public static final class DigestaoSeletiva extends PassivaBase {
        DigestaoSeletiva() { super(2, 2, 3); }
        @Override public void drenou(LinhagemCtx c, LivingEntity alvo, Recurso r) {
            if (c.emRecarga()) return;
            // nada a limpar → sem cena e sem recarga
            if (!c.limparEfeito(null)) return;
            c.recargaSegundos("recarga");
            c.cena(0, alvo);
        }
    }

    /** PredacaoPerfeita — a boss going from above `acima` to below `abaixo` is marked for `marca`; defeating or draining it while marked grants a matrix by its style (fighter: cheaper dash, shooter: ki regen, defensive: shield) for `matriz`. */
    public static final class PredacaoPerfeita extends PassivaBase {
        PredacaoPerfeita() { super(2, 2, 4); }
        public static final int LUTADOR = 0, ATIRADOR = 1, DEFENSIVO = 2;
        public static final class Estado {
            public UUID alvo;            // alvo atual
            public UUID presa;           // chefe marcado para absorção
            public boolean viuAcima;     // esteve acima do limiar `acima`
            public int corpo, ki, bloqueios; // golpes corpo/ki recebidos do alvo e bloqueios dele
            public int matriz = -1; public long presaAte = NUNCA, matrizAte = NUNCA;
            /** Hit on `quem`: changing target resets; after being above `acima`, dropping into [0, abaixo) marks it. true → new mark. */
            public boolean golpe(UUID quem, double antes, double depois, double acima, double abaixo, long agora, int marca) {
                if (quem == null) return false;
                // Switching target drops progress and the style counters of the previous one.
                if (!quem.equals(alvo)) { alvo = quem; viuAcima = false; corpo = 0; ki = 0; bloqueios = 0; } // trocou de alvo — recomeça
                // The prey must have been seen above `acima` before any drop into the mark range
                // counts.
                if (antes > acima) viuAcima = true;
                // A live mark on the same target blocks re-marking. `viuAcima` is cleared, so
                // another mark needs the boss to go above `acima` again.
                if (viuAcima && depois >= 0 && depois < abaixo && !presa(quem, agora)) {
                    presa = quem; presaAte = agora + marca; viuAcima = false; return true;
                }
                return false;
            }
            /** True if `quem` is the marked prey and the mark hasn't expired. */
            public boolean presa(UUID quem, long agora) { return presa != null && presa.equals(quem) && agora <= presaAte; }
            /** Estilo da presa: pelo arquétipo; desconhecido → pelos contadores de golpes e bloqueios. */
            public static int estilo(String arquetipo, int corpo, int ki, int bloqueios) {
                // A null archetype is treated like an unknown one.
                return switch (arquetipo == null ? "" : arquetipo) {
                    case "VELOZ" -> LUTADOR; case "ATIRADOR", "MISTICO" -> ATIRADOR; case "TANQUE" -> DEFENSIVO;
                    // DEFENSIVO needs blocks strictly above both counters; a ki–melee tie gives
                    // LUTADOR.
                    default -> bloqueios > corpo && bloqueios > ki ? DEFENSIVO : ki > corpo ? ATIRADOR : LUTADOR;
                };
            }
            /**
             * A new matrix replaces any earlier one, and the prey mark is spent.
             */
            public void absorver(int estilo, long agora, int dur) { matriz = estilo; matrizAte = agora + dur; presa = null; }
            public boolean matriz(int estilo, long agora) { return matriz == estilo && agora <= matrizAte; }
        }
        @Override public void aoCausar(LinhagemCtx c, Golpe g) {
            // Only primary hits on bosses can mark.
            if (!g.deOponente || g.alvo == null || secundario(g) || !c.ehChefe(g.alvo)) return;
            int marca = c.ticks("marca");
            if (c.estado(Estado.class, Estado::new).golpe(g.alvoId, g.fracaoAntes, g.fracaoDepois,
                    c.f("acima"), c.f("abaixo"), c.agora(), marca)) {
                c.marca(g.alvo, 0, 0, marca);
                c.janela(marca, marca);
                c.cena(0, g.alvo);
            }
        }
        @Override public void aoReceber(LinhagemCtx c, Golpe g) {
            Estado e = c.estado(Estado.class, Estado::new);
            // Only hits from the current target, the last boss hit, feed the style counters.
            if (g.atacanteId == null || !g.atacanteId.equals(e.alvo)) return; // só conta golpes do alvo atual
            // Ki is checked first; hits that are neither ki nor melee are not counted.
            if (g.ki()) e.ki++; else if (g.corpoACorpo()) e.corpo++;
        }
        @Override public void foiBloqueado(LinhagemCtx c, LivingEntity alvo, boolean parry) {
            Estado e = c.estado(Estado.class, Estado::new);
            UUID a = uuid(alvo); if (a != null && a.equals(e.alvo)) e.bloqueios++;
        }
        @Override public void derrota(LinhagemCtx c, LivingEntity vitima) {
            if (c.estado(Estado.class, Estado::new).presa(uuid(vitima), c.agora())) absorver(c, vitima);
        }
        @Override public void drenou(LinhagemCtx c, LivingEntity alvo, Recurso r) {
            if (alvo != null && c.estado(Estado.class, Estado::new).presa(uuid(alvo), c.agora())) absorver(c, alvo);
        }
        private void absorver(LinhagemCtx c, LivingEntity presa) {
            Estado e = c.estado(Estado.class, Estado::new);
            int est = Estado.estilo(c.arquetipo(presa), e.corpo, e.ki, e.bloqueios);
            int dur = c.ticks("matriz");
            e.absorver(est, c.agora(), dur);
            // The shield applies only to the defensive style, with a duration floored at 1.
            if (est == DEFENSIVO) c.escudoVida(c.f("escudo"), Math.max(1, c.i("matriz")));
            c.marca(presa, 0, 0, 0); c.janela(dur, dur);
            c.cena(1, presa, est);
        }
        @Override public void custoDash(LinhagemCtx c, Dash d) {
            if (!c.estado(Estado.class, Estado::new).matriz(LUTADOR, c.agora())) return;
            // Math.round rounds half up, e.g. ki 15 × 0.7 = 10.5 → 11 and vigor 10 × 0.7 → 7.
            double f = 1.0 - c.f("descontoDash"); d.ki = (int) Math.round(d.ki * f); d.vigor = (int) Math.round(d.vigor * f);
        }
        @Override public double regen(LinhagemCtx c, Recurso r) {
            return r == Recurso.KI && c.estado(Estado.class, Estado::new).matriz(ATIRADOR, c.agora())
                    ? 1.0 + c.f("regenKi") : 1.0;
        }
        // A marca da presa expira; a matriz não é afetada aqui.
        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            // Only the mark expires here; an active matrix runs until `matrizAte`.
            if (e.presa != null && c.agora() > e.presaAte) { e.presa = null; c.janela(0, 0); c.cena(2, null); }
        }
    }

    // ===== linha 4 =====

    /** AdaptacaoHostil — receiving `golpes` hits of the same family within `janela` grants `reducao` against that family for `duracao`. */
    public static final class AdaptacaoHostil extends PassivaBase {
        AdaptacaoHostil() { super(2, 3, 0); }
        public static final class Estado {
            /**
             * One time queue per family, so different families never share a count.
             */
            final EnumMap<TipoGolpe, Deque<Long>> vistos = new EnumMap<>(TipoGolpe.class);
            public TipoGolpe resiste; public long ate = NUNCA;
            /** Registra um hit (família); ao fechar a contagem → true, resistência a essa família por `duracao`. */
            public boolean golpe(TipoGolpe f, long agora, int janela, int golpes, int duracao) {
                Deque<Long> d = vistos.computeIfAbsent(f, k -> new ArrayDeque<>());
                d.addLast(agora);
                while (!d.isEmpty() && agora - d.peekFirst() > janela) d.pollFirst();
                if (d.size() < golpes) return false;
                // The family's queue is emptied. A new resistance replaces any earlier family and
                // restarts the duration.
                d.clear(); resiste = f; ate = agora + duracao; return true;
            }
            public double fator(TipoGolpe f, long agora, double reducao) {
                return f == resiste && agora <= ate ? 1.0 - reducao : 1.0;
            }
        }
        @Override public void aoReceber(LinhagemCtx c, Golpe g) {
            // Only counted action hits from opponents feed the adaptation, while line 615 reduces
            // every opponent hit of the resisted family.
            if (!g.conta || !g.deOponente || !g.tipo.acao()) return;
            int dur = c.ticks("duracao");
            TipoGolpe f = familia(g.tipo);
            if (c.estado(Estado.class, Estado::new).golpe(f, c.agora(), c.ticks("janela"), c.i("golpes"), dur)) {
                c.janela(dur, dur); c.cena(0, g.atacante, f.ordinal());
            }
        }
        @Override public double danoRecebido(LinhagemCtx c, Golpe g) {
            return g.deOponente ? c.estado(Estado.class, Estado::new).fator(familia(g.tipo), c.agora(), c.f("reducao")) : 1.0;
        }
    }

    /** ImitacaoMotora — being hit `vezes` times by the same PvP ki technique arms its family for `duracao`; the next technique of that family costs less and deals bonus damage. */
    public static final class ImitacaoMotora extends PassivaBase {
        ImitacaoMotora() { super(2, 3, 1); }
        public static final String[] FAMILIAS = {"BOLA", "ONDA", "FEIXE", "AREA"};
        /** KiType → família em FAMILIAS, ou null se não tiver. */
        public static String familiaKi(String kiTipo) {
            if (kiTipo == null) return null;
            return switch (kiTipo) {
                case "SMALL_BALL", "MEDIUM_BALL", "GIANT_BALL", "DISK", "BARRAGE" -> "BOLA";
                case "WAVE" -> "ONDA";
                case "BEAM", "LASER" -> "FEIXE";
                case "AREA", "EXPLOSION" -> "AREA";
                default -> null;
            };
        }
        /** Índice em FAMILIAS (0 se não encontrada). */
        static int indice(String familia) {
            for (int i = 0; i < FAMILIAS.length; i++) if (FAMILIAS[i].equals(familia)) return i;
            return 0;
        }
        public static final class Estado {
            final Map<String, Deque<Long>> vistos = new HashMap<>();
            public String familia;                              // família armada, se houver
            public String disparada; public long ate = NUNCA, disparoAte = NUNCA, disparoTick = NUNCA;
            public double forca = 1.0;
            /** Registra um hit do (atacante, tecnica); true quando chega a `vezes` dentro da memória (zera os contadores). */
            public boolean levou(UUID de, String tecnica, long agora, int memoria, int vezes) {
                // Past 16 keys the whole map is cleared, dropping every partial count.
                if (vistos.size() > 16) vistos.clear();                      // limita o tamanho do mapa
                // The key joins attacker and technique; a null attacker becomes the text "null",
                // so such hits share one key per technique.
                Deque<Long> d = vistos.computeIfAbsent(de + "|" + tecnica, k -> new ArrayDeque<>());
                d.addLast(agora);
                while (!d.isEmpty() && agora - d.peekFirst() > memoria) d.pollFirst();
                if (d.size() < vezes) return false;
                // Arming clears every counter, not only the one that triggered.
                vistos.clear(); return true;
            }
            public boolean armada(long agora) { return familia != null && agora <= ate; }
            /** True if armed and `kiTipo` belongs to the armed family. */
            public boolean casa(String kiTipo, long agora) {
                return armada(agora) && familia.equals(familiaKi(kiTipo));
            }
        }
        @Override public void aoReceber(LinhagemCtx c, Golpe g) {
            if (!g.pvp || !g.ki() || !g.conta || g.tecnica == null) return;
            if (c.emRecarga()) return;
            Estado e = c.estado(Estado.class, Estado::new);
            String fam = familiaKi(g.kiTipo);
            // While armed, new hits are not recorded at all.
            if (fam == null || e.armada(c.agora())) return;
            if (!e.levou(g.atacanteId, g.tecnica, c.agora(), c.ticks("memoria"), c.i("vezes"))) return;
            int dur = c.ticks("duracao");
            e.familia = fam; e.ate = c.agora() + dur; e.forca = perfeicao(c);
            c.janela(dur, dur); c.cena(0, g.atacante, indice(fam));
        }
        @Override public double custoTecnica(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            String t = c.tecnicaCarregando();
            // `kiDisparo` clears `familia`, so a cost check in the same tick as the release would
            // lose the discount; `disparoTick` keeps it for that tick only.
            boolean soltura = t != null && t.equals(e.disparada) && c.agora() == e.disparoTick;
            return soltura || e.casa(c.tipoKi(t), c.agora()) ? 1.0 - c.f("desconto") * e.forca : 1.0;
        }
        @Override public int kiDisparo(LinhagemCtx c, KiAttackData tecnica, int recarga) {
            Estado e = c.estado(Estado.class, Estado::new);
            // Uses the technique's KiType when known, otherwise the type of the technique being
            // charged.
            String tipo = tecnica != null && tecnica.getKiType() != null ? tecnica.getKiType().name() : c.tipoKi(c.tecnicaCarregando());
            if (!e.casa(tipo, c.agora())) return recarga;
            // The damage bonus covers hits from this technique for 100 ticks after the release.
            e.disparada = tecnica != null ? tecnica.getId() : c.tecnicaCarregando(); e.disparoAte = c.agora() + 100L;
            e.disparoTick = c.agora();
            // Disarms after one matching release.
            e.familia = null; c.recargaSegundos("recarga"); c.janela(0, 0); c.cena(1, null);
            return recarga;
        }
        @Override public double danoCausado(LinhagemCtx c, Golpe g) {
            Estado e = c.estado(Estado.class, Estado::new);
            return g.ki() && g.tecnica != null && g.tecnica.equals(e.disparada) && c.agora() <= e.disparoAte ? 1.0 + c.f("bonusDano") * e.forca : 1.0;
        }
    }

    /** EvolucaoSobPressao — each `passo` of HP fraction lost grants a charge up to `max`; charges reduce pushback and boost non-HP regen. Reset when leaving combat. */
    public static final class EvolucaoSobPressao extends PassivaBase {
        EvolucaoSobPressao() { super(2, 3, 2); }
        public static final class Estado {
            public double perdido; public int marcos; public int cargas; public long bloqueadoAte = NUNCA; public boolean sujo;
            /** Accumulates the lost fraction; each new multiple of `passo` is a milestone that grants a charge unless blocked or at `max`. Returns the charges gained. */
            public int golpe(double fracao, boolean conta, double passo, int max, long agora) {
                // The loss adds up even for uncounted hits, but milestones move only on counted
                // ones. E.g. passo 0.1: 0.05 uncounted, then 0.07 counted → 0.12 → one milestone.
                perdido += Math.max(0.0, fracao);
                if (!conta || passo <= 0.0) return 0;
                int ganhou = 0;
                // One big hit can pass several milestones, e.g. passo 0.1 and perdido 0.05 → 0.33
                // gives milestones 1–3.
                while (perdido >= passo * (marcos + 1)) {
                    marcos++;
                    // Milestones passed while blocked or at `max` are used up without granting a
                    // charge.
                    if (agora >= bloqueadoAte && cargas < max) { cargas++; ganhou++; }
                }
                return ganhou;
            }
            /**
             * All charges go at once. `sujo` makes the next tick resync the display.
             */
            public void gastar(long agora, int bloqueio) { cargas = 0; bloqueadoAte = agora + bloqueio; sujo = true; }
            public void zerar() { perdido = 0.0; marcos = 0; cargas = 0; bloqueadoAte = NUNCA; }
        }
        @Override public void aoReceber(LinhagemCtx c, Golpe g) {
            if (!g.deOponente) return;
            Estado e = c.estado(Estado.class, Estado::new);
            int max = c.i("max");
            if (e.golpe(g.fracaoDano, g.conta, c.f("passo"), max, c.agora()) > 0) { c.cargas(e.cargas, max); c.cena(0, g.atacante, e.cargas); }
        }
        @Override public double empurrao(LinhagemCtx c, LivingEntity atacante, double forca) {
            // Scales with charges, e.g. empurrao 0.1 × 3 → 0.7.
            return 1.0 - c.f("empurrao") * c.estado(Estado.class, Estado::new).cargas;
        }
        @Override public double regen(LinhagemCtx c, Recurso r) {
            // Boosts every resource except VIDA.
            return r != Recurso.VIDA ? 1.0 + c.f("regen") * c.estado(Estado.class, Estado::new).cargas : 1.0;
        }
        /** Syncs the charge display after the charges were spent elsewhere. */
        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            if (e.sujo) { e.sujo = false; c.cargas(e.cargas, c.i("max")); }
        }
        @Override public void saiuLuta(LinhagemCtx c) {
            c.estado(Estado.class, Estado::new).zerar(); c.cargas(0, 0);
        }
    }

    /** FormaEmergente — with `cargas` charges (from EvolucaoSobPressao if present, otherwise its own), ignores a break, spends the charges and grants armor for `armadura`. */
    public static final class FormaEmergente extends PassivaBase {
        FormaEmergente() { super(2, 3, 3); }
        public static final class Estado {
            public long armaduraAte = NUNCA;
            public final EvolucaoSobPressao.Estado propria = new EvolucaoSobPressao.Estado();
        }
        /** Charge source: EvolucaoSobPressao's state when it is present, otherwise this passive's own. */
        private EvolucaoSobPressao.Estado evolucoes(LinhagemCtx c) {
            EvolucaoSobPressao.Estado ev = c.estadoDe(NO_EVOLUCAO, EvolucaoSobPressao.Estado.class);
            // With EvolucaoSobPressao present its charges are spent, so both passives share one
            // pool.
            return ev != null ? ev : c.estado(Estado.class, Estado::new).propria;
        }
        @Override public void aoReceber(LinhagemCtx c, Golpe g) {
            // It counts its own charges only when EvolucaoSobPressao has no state, so no loss is
            // counted twice.
            if (!g.deOponente || c.estadoDe(NO_EVOLUCAO, EvolucaoSobPressao.Estado.class) != null) return;
            EvolucaoSobPressao.Estado p = c.estado(Estado.class, Estado::new).propria;   // só conta aqui sem EvolucaoSobPressao
            // "cargas" is both the cap and the count needed in `ignorarQuebra`.
            int max = c.i("cargas");
            if (p.golpe(g.fracaoDano, g.conta, c.f("passo"), max, c.agora()) > 0)
                c.cargas(p.cargas, max);
        }
        @Override public boolean ignorarQuebra(LinhagemCtx c, LivingEntity atacante) {
            Estado e = c.estado(Estado.class, Estado::new);
            // Every break inside the armor is ignored without spending charges.
            if (c.agora() <= e.armaduraAte) return true;                 // dentro da armadura
            EvolucaoSobPressao.Estado ev = evolucoes(c);
            if (ev.cargas < c.i("cargas")) return false;
            // Spends all charges, not just the required ones, and blocks new charges for
            // `bloqueio` ticks.
            ev.gastar(c.agora(), c.ticks("bloqueio"));
            int arm = c.ticks("armadura");
            e.armaduraAte = c.agora() + arm;
            if (ev == e.propria) c.cargas(0, 0);                         // com EvolucaoSobPressao, o tique dela sincroniza
            c.janela(arm, arm); c.cena(0, atacante);
            return true;
        }
        @Override public int reacao(LinhagemCtx c, LivingEntity atacante, int nivel) {
            // During the armor reactions are capped at level 0; lower levels pass unchanged.
            return c.agora() <= c.estado(Estado.class, Estado::new).armaduraAte ? Math.min(nivel, 0) : nivel;
        }
        @Override public void saiuLuta(LinhagemCtx c) {
            // Only its own pool resets here; EvolucaoSobPressao resets its state in its own
            // `saiuLuta`.
            c.estado(Estado.class, Estado::new).propria.zerar(); c.cargas(0, 0);
        }
    }

    /**
     * PerfeicaoAdaptativa — each other passive entering recharge (with a base recharge of at least `recargaMin`,
     * at most once per `porPassiva` per passive) gives a die; with `dados` dice it arms, and the next passive that
     * consumes it is boosted by `bonus`. That passive's next recharge is then reduced by `rapidez`.
     */
    public static final class PerfeicaoAdaptativa extends PassivaBase {
        PerfeicaoAdaptativa() { super(2, 3, 4); }
        public static final class Estado {
            public int dados; public int reforcado = -1; public boolean armado; public boolean consumido; public double forca = 1.0;
            final Map<Integer, Long> ultimoDado = new HashMap<>();
            /** Adds a die; true → reached `max` and armed. */
            public boolean dado(int no, int max) {
                // The survival node never gives a die, and no dice are added while armed.
                if (no == NO_SOBREVIVENCIA || armado) return false;
                dados = Math.min(max, dados + 1);
                if (dados < max) return false;
                armado = true; return true;
            }
            /** Die from a passive's recharge: `recargaBase` (ticks) below `recargaMin` doesn't count, and each
             *  passive gives at most one die per `porPassiva`. true → armed. */
            public boolean dado(int no, double recargaBase, int recargaMin, long agora, int porPassiva, int max) {
                if (no == NO_SOBREVIVENCIA || armado || recargaBase < recargaMin) return false;
                Long antes = ultimoDado.get(no);
                // Throttled per passive: one die per `porPassiva` ticks from each node.
                if (antes != null && agora - antes < porPassiva) return false;
                ultimoDado.put(no, agora);
                return dado(no, max);
            }
            /** Consumes the armed boost for passive `no`: clears the dice and remembers `no`. Returns the
             *  strength (1.0 when not armed). */
            public double consumir(int no) {
                if (!armado) return 1.0;
                // Remembers the boosted node for the recharge cut and flags the display update for
                // the next tick.
                armado = false; consumido = true; dados = 0; reforcado = no;
                return forca;
            }
            /** Fraction of the recharge removed: 1 − 1/(1+rapidez). */
            public static double fracaoRecarga(double rapidez) { return 1.0 - 1.0 / (1.0 + Math.max(0.0, rapidez)); }
        }
        @Override public void outraEmRecarga(LinhagemCtx c, int no) {
            if (no == NO_SOBREVIVENCIA) return;
            Estado e = c.estado(Estado.class, Estado::new);
            int max = c.i("dados");
            // The boosted passive's recharge is cut once, before this same recharge is weighed as
            // a die.
            if (e.reforcado == no) { e.reforcado = -1; c.reduzirRecargaPassiva(no, Estado.fracaoRecarga(c.f("rapidez"))); }  // a passiva reforçada recarrega mais rápido
            // The configured recharge is in seconds; ×20 turns it into ticks, e.g. 8 s → 160
            // ticks, compared with recargaMin.
            double base = LinhagemConfig.param(
                    LinhagemIds.global(2, no), "recarga", c.pvp()) * 20.0;
            if (e.dado(no, base, c.ticks("recargaMin"), c.agora(), c.ticks("porPassiva"), max)) {
                // Strength is set when arming, e.g. bonus 0.3 → 1.3 for the passive that consumes
                // it.
                e.forca = 1.0 + c.f("bonus");
                c.cena(0, null);              // armou
            }
            c.cargas(e.dados, max);
        }
        // Atualiza a barra no tique seguinte ao consumo.
        @Override public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            // Runs once after each consumption, to show the emptied dice.
            if (!e.consumido) return;
            e.consumido = false;
            c.cargas(e.dados, c.i("dados"));
            c.cena(1, null);
        }
    }
}
