/*
 * Runs a boss-fight side event in which dishes, placed on table markers or on a ring around a
 * crystal, open while a player stands near them, and an open dish pulls the boss out of the fight
 * to walk over and taste it. iniciar reads the numbers, picks the dish positions and builds the
 * PaladarRegras state machine. Each tick feeds a clamped tick delta and player proximity into that
 * machine, moves the boss by direct positioning, steers "comilão" units toward the open dish, and
 * resends the dish state when its signature changes or a deadline passes. absorver lets the boss
 * dodge damage on a random roll, and aoCancelar releases the boss and sends an empty dish list.
 */
package com.dragonminez.champions.desafios.tematicas.ls.whis;

import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.comum.DsRank;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Geo;
import com.dragonminez.champions.desafios.conteudo.base.Sons;
import com.dragonminez.champions.desafios.conteudo.chefe.ChefeDef;
import com.dragonminez.champions.desafios.conteudo.chefe.FaseExtras;
import com.dragonminez.champions.desafios.conteudo.chefe.LutaChefe;
import com.dragonminez.champions.desafios.conteudo.entidade.ChefeDesafioEntity;
import com.dragonminez.champions.desafios.servidor.DsCorrida;
import com.dragonminez.champions.desafios.servidor.DsUnidade;
import com.dragonminez.champions.desafios.tematicas.ls.LsEnvio;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class PaladarWhis extends FaseExtras.Extra {

    public static final String TIPO = "paladar_whis";

    /**
     * Read once in iniciar and used by every later step as the source of radii, speeds, counts and
     * durations.
     */
    private PaladarNumeros n;
    /**
     * Stays null when iniciar ends early, which is why tick, bloqueia, absorver and aoCancelar all
     * check it before use.
     */
    private PaladarRegras r;
    /**
     * Dish positions; index i here is the same dish as index i in r.pratos().
     */
    private final List<Vec3> pos = new ArrayList<>();
    private boolean inicio = true;
    /**
     * Sentinel meaning no tick has been measured yet, so the first measured tick uses dt = 1.
     */
    private int ultimoAgora = Integer.MIN_VALUE;
    private int proximaDeixa;
    /**
     * Signature of the state last sent by deixaPratos, compared each tick to detect changes.
     */
    private int assinatura;
    /**
     * Starts far in the past so the first dodge passes the 12-tick gap and shows its effect.
     */
    private int ultimoEscapou = -1 << 30;
    private int proximoComilao;
    /**
     * -1 means no portal is pending; otherwise it is the tick at which the summoned comilão spawns
     * at chamadoOnde.
     */
    private int chamadoEm = -1;
    private Vec3 chamadoOnde;
    private Random rnd;

    /**
     * Ignores both arguments; all setup waits for iniciar, where the context is available.
     */
    public static FaseExtras.Extra criar(LutaChefe luta, ChefeDef.EventoDef def) { return new PaladarWhis(); }

    @Override
    protected void iniciar() {
        DsCorrida corrida = ctx().corrida();
        n = PaladarNumeros.de(LsEnvio.blocoChefe(corrida, luta().config().chefeId, "paladar"),
                LsEnvio.blocoArena(corrida, "paladar"));
        // The event ends at once if its numbers are inactive, LsEnvio is switched off, or the run
        // is a rift.
        if (!n.ativo() || !LsEnvio.ligadas() || corrida.rift()) { terminar(); return; }
        lugares();
        if (pos.isEmpty()) { terminar(); return; }
        r = new PaladarRegras(n, pos.size());
        // Derived from the run seed, so dodge rolls and portal choices repeat for the same seed,
        // and the draws stay separate from the ring layout's generator in lugares.
        rnd = new Random(ctx().semente() ^ 0x5ea7da1L);
        deixaPratos();
    }

    // Onde nascem os pratos: marcadores na mesa. Sem marcadores, um anel em volta do cristal.
    private void lugares() {
        // Markers past n.pratos() are ignored; if n.pratos() is 0 and there are no markers, pos
        // stays empty and iniciar terminates.
        for (Vec3 p : ctx().pontos().extras("mesa")) {
            if (pos.size() < n.pratos()) pos.add(p);
        }
        if (!pos.isEmpty()) return;
        Vec3 cristal = cristal();
        Random r0 = new Random(ctx().semente() ^ 0x7ab1eL);
        double ang0 = r0.nextDouble() * Math.PI * 2;
        for (int i = 0; i < n.pratos(); i++) {
            Vec3 ponto = null;
            for (int t = 0; t < 6 && ponto == null; t++) {
                // Each retry swings the angle to alternating sides by a growing amount: t = 1
                // gives -0.12 rad, t = 2 gives +0.24, t = 3 gives -0.36 around the dish's even
                // slot.
                double ang = ang0 + Math.PI * 2 * i / n.pratos() + (t % 2 == 0 ? 1 : -1) * t * 0.12;
                // The radius widens linearly over the six tries; with anelMin 4 and anelMax 9, t =
                // 2 gives 4 + 5 * 0.4 = 6.
                double raio = n.anelMin() + (n.anelMax() - n.anelMin()) * (t / 5.0);
                Vec3 p = Geo.chao(ctx().nivel(), Geo.polar(cristal, ang, raio).m_82520_(0, 3, 0), 8);
                if (Geo.livre(ctx().nivel(), p)) ponto = p;
            }
            // When none of the six tries finds a free spot, the dish is placed at its even slot on
            // the inner radius without the free-space check.
            pos.add(ponto != null ? ponto : Geo.chao(ctx().nivel(),
                    Geo.polar(cristal, ang0 + Math.PI * 2 * i / n.pratos(), n.anelMin()).m_82520_(0, 3, 0), 8));
        }
    }

    private Vec3 cristal() {
        // A stored crystal entity is used only while alive; otherwise the arena centre stands in
        // for it.
        if (ctx().corrida().dados().get("b.cristal") instanceof Entity e && e.m_6084_()) return e.m_20182_();
        return ctx().pontos().centro();
    }

    // Bloqueia no primeiro tick e enquanto Whis não está na luta.
    @Override protected boolean bloqueia() { return inicio || r != null && r.whis() != PaladarRegras.EstadoWhis.LUTA; }

    @Override
    protected void tick() {
        // Cleared here so bloqueia blocks on the first tick only and afterwards depends just on
        // Whis's state.
        inicio = false;
        if (r == null) { terminar(); return; }
        ChefeDesafioEntity chefe = chefe();
        // Returning early leaves ultimoAgora unchanged, so the next counted tick covers the whole
        // gap, capped at 10.
        if (chefe == null || !chefe.m_6084_() || luta().vencido()) return;
        int agora = ctx().agora();
        // Clamps the elapsed time: a jump of 25 ticks counts as 10, and a clock that went
        // backwards counts as 0.
        int dt = ultimoAgora == Integer.MIN_VALUE ? 1 : Math.max(0, Math.min(10, agora - ultimoAgora));
        ultimoAgora = agora;

        // 1) A máquina de estados faz o tempo passar.
        if (r.passo(dt)) { fimDaProva(chefe); }

        // 2) Pratos: um jogador perto de um prato vai abrindo.
        for (int i = 0; i < pos.size(); i++) {
            // Only the first player found in emJogo order is credited with opening this dish.
            ServerPlayer perto = perto(pos.get(i), n.raioAbrir());
            if (r.abrindo(i, perto != null, dt)) abriu(i, perto);
        }

        // 3) Whis reage ao prato aberto: sai da luta e passa ao controle externo.
        int novo = aberto();
        // Whis leaves only while fighting, with an open dish present, not mid-attack, stunned,
        // casting or comboing, and when the rules agree to send it.
        if (r.whis() == PaladarRegras.EstadoWhis.LUTA && novo >= 0 && !emGolpe() && !chefe.isStunned()
                && !chefe.isCasting() && !chefe.isComboing() && r.whisVai()) {
            neutro();
            chefe.controleExterno(true);
            // Stops the boss's navigation so pathfinding does not pull against the direct
            // positioning done in indo.
            chefe.m_21573_().m_26573_();
            ctx().anunciar("dsc.tem.whis.cheiro", 1, "");
        }

        // 4) Movimento de Whis, por posição direta.
        switch (r.whis()) {
            case INDO -> indo(chefe, dt);
            // While tasting, the boss is held still with zero velocity, facing the dish.
            case PROVANDO -> {
                chefe.m_21573_().m_26573_();
                chefe.m_20256_(Vec3.f_82478_);
                int alvo = r.alvo();
                if (alvo >= 0) chefe.m_7618_(EntityAnchorArgument.Anchor.EYES, pos.get(alvo));
            }
            default -> { }
        }

        // 5) Comilões correm para o prato aberto.
        if (novo >= 0) comiloes(novo, agora);

        // 6) Reenvia os pratos quando algo muda ou quando vence o prazo.
        if (assinatura() != assinatura || agora >= proximaDeixa) deixaPratos();
    }

    private void indo(ChefeDesafioEntity chefe, int dt) {
        int alvo = r.alvo();
        if (alvo < 0) return;
        Vec3 ponto = pos.get(alvo).m_82520_(0, 0.15, 0);
        Vec3 chefePos = chefe.m_20182_();
        double d = chefePos.m_82554_(ponto);
        // When the rules say the trip took too long, the boss is teleported 1.4 blocks from the
        // dish on the side it came from, then treated as arrived.
        if (r.viagemEstourou()) {
            // A viagem demorou demais: teleporta para junto do prato.
            Vec3 novo = ponto.m_82549_(Geo.dirH(ponto, chefePos).m_82490_(1.4));
            Vec3 antes = chefePos;
            chefe.m_6021_(novo.f_82479_, novo.f_82480_, novo.f_82481_);
            Sons.tocar(ctx(), novo, "dragonminez:champions_zanzoken_tight", 1, 1.2F);
            ctx().cue(Deixas.golpe("teleporte", chefe, antes, novo, 0, 4, 0xC9D3DE, false));
            chegou(chefe);
            return;
        }
        // Arrival counts at 1.8 blocks from the point just above the dish.
        if (d <= 1.8) { chegou(chefe); return; }
        // The step never carries the boss closer than 1.4 blocks; with d = 5, speed 0.3 and dt = 2
        // it moves min(3.6, 0.6) = 0.6.
        double passo = Math.min(d - 1.4, n.velocidade() * Math.max(1, dt));
        Vec3 novo = chefePos.m_82549_(ponto.m_82546_(chefePos).m_82541_().m_82490_(Math.max(0, passo)));
        // Moves the boss in place, keeping its current rotation, rather than letting physics carry
        // it.
        chefe.m_7678_(novo.f_82479_, novo.f_82480_, novo.f_82481_, chefe.m_146908_(), chefe.m_146909_());
        chefe.m_20256_(Vec3.f_82478_);
        chefe.m_7618_(EntityAnchorArgument.Anchor.EYES, ponto);
    }

    private void chegou(ChefeDesafioEntity chefe) {
        r.whisChegou();
        // If the rules did not switch to tasting, the boss is released back to its own control
        // instead of waiting.
        if (r.whis() != PaladarRegras.EstadoWhis.PROVANDO) { chefe.controleExterno(false); return; }
        int alvo = r.alvo();
        janelaLivre(n.prova());
        LsEnvio.cue(ctx().corrida(), LsEnvio.de("prova").entidade(chefe).em(pos.get(alvo))
                .duracao(n.prova()).cor(0xFFF4D6).extra(Deixas.json("fala", n.fala())).criar());
        Sons.tocar(ctx(), pos.get(alvo), "dragonminez:senzu", 0.9F, 1.1F);
        ctx().anunciar("dsc.tem.whis.distraido", 2, "");
        deixaPratos();
    }

    private void fimDaProva(ChefeDesafioEntity chefe) {
        // Devolve o chefe à luta, mirando o alvo atual.
        chefe.controleExterno(false);
        ServerPlayer h = luta().h().alvo();
        // Re-targets the player chosen by the fight, if any, so the boss resumes attacking at
        // once.
        if (h != null) chefe.m_6710_(h);
        deixaPratos();
    }

    private void abriu(int i, ServerPlayer atraiu) {
        Sons.tocar(ctx(), pos.get(i), "dragonminez:confirm_menu", 1, 1.2F);
        // A dish can finish opening with no player nearby; points are added only when a player
        // caused it.
        if (atraiu != null) {
            ctx().pontuacao().objetivo(atraiu.m_20148_());
            ctx().pontuacao().somar(atraiu.m_20148_(), n.pontosAbrir());
        }
        deixaPratos();
    }

    // Comilões perseguem o prato aberto; sem nenhum vivo, um novo é chamado por portal.
    private void comiloes(int alvo, int agora) {
        Vec3 destino = pos.get(alvo);
        boolean temComilao = false;
        for (DsUnidade u : ctx().unidades()) {
            // Dead units, boss-rank units and units that are not comilões are skipped.
            if (!u.viva() || u.rank().chefe() || !comilao(u)) continue;
            temComilao = true;
            // Reach grows with the unit's size: the eating radius plus half its width.
            if (u.posicao().m_82554_(destino) <= n.raioComer() + u.entidade().m_20205_() * 0.5) {
                if (r.gokuComeu(alvo)) comeu(u, destino);
                // Returns whether or not the rules accepted the meal, so the first unit in reach
                // ends the loop and the path refresh timer is not advanced that tick.
                return;
            }
            // Orders are refreshed at most every 10 ticks, clearing any attack target so the unit
            // heads only for the dish.
            if (agora >= proximoComilao && u.entidade() instanceof Mob m) {
                m.m_6710_(null);
                m.m_21573_().m_26519_(destino.f_82479_, destino.f_82480_, destino.f_82481_, n.velComilao());
            }
        }
        if (agora >= proximoComilao) proximoComilao = agora + 10;
        // A portal is considered only when no comilão is alive and summoning is enabled.
        if (temComilao || !n.chamarComilao()) return;
        if (chamadoEm < 0) {
            // Abre um portal longe do prato; o comilão nasce nele 30 ticks depois.
            List<Vec3> longe = new ArrayList<>(ctx().pontos().longeDe(destino, 12));
            // A random point from the far list is used; if that list is empty, the single farthest
            // point is used.
            chamadoOnde = longe.isEmpty() ? ctx().pontos().maisLonge(destino) : longe.get(rnd.nextInt(longe.size()));
            chamadoEm = agora + 30;
            ctx().cue(DsCue.de("portal", "abrir").em(chamadoOnde).raio(0.8).duracao(30)
                    .cor(0xB07CFF).extra(Deixas.json("n", 1, "rank", DsRank.NORMAL.id())).criar());
        } else if (agora >= chamadoEm) {
            DsUnidade novo = ctx().spawnar(n.grupoComilao(), DsRank.NORMAL, chamadoOnde);
            // A failed spawn retries after 20 ticks; a success clears the pending portal.
            chamadoEm = novo == null ? agora + 20 : -1;
            // The mark lets comilao recognise the summoned unit even when its clone name does not
            // match.
            if (novo != null) novo.marcar("a4.comilao");
        }
    }

    private boolean comilao(DsUnidade u) {
        if (u.marcada("a4.comilao")) return true;
        // A null or empty configured name matches nothing by name, leaving only marked units.
        String nome = n.nomeComilao() == null ? "" : n.nomeComilao().toLowerCase(Locale.ROOT);
        return !nome.isEmpty() && u.nomeClone().toLowerCase(Locale.ROOT).contains(nome);
    }

    private void comeu(DsUnidade u, Vec3 prato) {
        LsEnvio.cue(ctx().corrida(), LsEnvio.de("comeu").entidade(u.entidade()).em(prato)
                .duracao(30).cor(0xFFD54A).criar());
        ctx().anunciar("dsc.tem.whis.goku_comeu", 2, "");
        Sons.tocar(ctx(), prato, "dragonminez:senzu", 1, 0.8F);
        u.remover();
        ChefeDesafioEntity chefe = chefe();
        // The boss is released only if it is still in fight state.
        if (chefe != null && r.whis() == PaladarRegras.EstadoWhis.LUTA) chefe.controleExterno(false);
        deixaPratos();
    }

    private int aberto() {
        // When several dishes are open, the first in list order wins.
        for (PaladarRegras.Prato p : r.pratos()) if (p.estado() == PaladarRegras.EstadoPrato.ABERTO) return p.indice();
        return -1;
    }

    private ServerPlayer perto(Vec3 centro, double raio) {
        for (ServerPlayer p : ctx().emJogo())
            if (Geo.noCirculo(p.m_20182_(), centro, raio, 2.5)) return p;
        return null;
    }

    // Whis pode escapar do dano; o efeito de escape sai no máximo a cada 12 ticks.
    @Override
    protected boolean absorver(BigDecimal dano) {
        // A null rules object or a failed roll lets the damage through; true means the hit is
        // absorbed.
        if (r == null || !r.escapa(rnd.nextDouble())) return false;
        int agora = ctx().agora();
        if (agora - ultimoEscapou >= 12) {
            ultimoEscapou = agora;
            ChefeDesafioEntity chefe = chefe();
            LsEnvio.cue(ctx().corrida(), LsEnvio.de("escapou").entidade(chefe).em(chefe.m_20182_())
                    .duracao(10).cor(0xC9D3DE).criar());
            Sons.tocar(ctx(), chefe.m_20182_(), "dragonminez:evasion1", 0.7F, 1.3F);
        }
        return true;
    }

    private int assinatura() {
        int s = r.whis().ordinal();
        // Progress is bucketed to eighths so tiny changes do not trigger resends; with Whis state
        // 0 and one dish in state 1 at progress 0.5, s = 0 * 31 + 7 + 4 = 11.
        for (PaladarRegras.Prato p : r.pratos()) s = s * 31 + p.estado().ordinal() * 7 + (int) Math.round(p.progresso() * 8);
        return s;
    }

    private void deixaPratos() {
        // Stored before sending so tick only resends after a further change or when proximaDeixa
        // passes.
        assinatura = assinatura();
        boolean abrindo = false;
        List<double[]> lista = new ArrayList<>();
        // Stops at the shorter of the two lists, so positions and dish states stay paired by
        // index.
        for (int i = 0; i < pos.size() && i < r.pratos().size(); i++) {
            Vec3 p = pos.get(i);
            lista.add(new double[]{p.f_82479_, p.f_82480_, p.f_82481_});
            abrindo |= r.pratos().get(i).estado() == PaladarRegras.EstadoPrato.ABRINDO;
        }
        JsonObject d = PaladarRegras.deixa(lista, r.pratos(), n.volta(), n.itens(),
                chefe() == null ? -1 : chefe().m_19879_(), n.abrir(), 512);
        // Com um prato abrindo, o próximo envio sai mais cedo.
        proximaDeixa = ctx().agora() + (abrindo ? 5 : 40);
        LsEnvio.cue(ctx().corrida(), LsEnvio.de("pratos").entidade(chefe()).em(cristal())
                .duracao(1).extra(d).criar());
    }

    @Override protected void aoCancelar() {
        // Cuts the rules first, then releases the boss even if the event never got its rules.
        if (r != null) r.cortar();
        ChefeDesafioEntity chefe = chefe();
        if (chefe != null) chefe.controleExterno(false);
        // When dishes were set up, a final zero-duration dish cue with an empty "p" array replaces
        // the last list sent.
        if (r != null && !pos.isEmpty()) {
            JsonObject quieto = new JsonObject();
            quieto.add("p", new JsonArray());
            LsEnvio.cue(ctx().corrida(), LsEnvio.de("pratos").em(cristal()).duracao(0).extra(quieto).criar());
        }
    }
}
