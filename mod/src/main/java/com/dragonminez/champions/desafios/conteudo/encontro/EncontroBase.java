package com.dragonminez.champions.desafios.conteudo.encontro;

import com.dragonminez.champions.desafios.comum.DsEscala;
import com.dragonminez.champions.desafios.comum.DsRank;
import com.dragonminez.champions.desafios.comum.DsTempos;
import com.dragonminez.champions.desafios.conteudo.DsEntidades;
import com.dragonminez.champions.desafios.conteudo.base.Alea;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Geo;
import com.dragonminez.champions.desafios.conteudo.base.Mitigacao;
import com.dragonminez.champions.desafios.conteudo.base.Recursos;
import com.dragonminez.champions.desafios.conteudo.base.Tema;
import com.dragonminez.champions.desafios.conteudo.base.Vida;
import com.dragonminez.champions.desafios.conteudo.chefe.Ecos;
import com.dragonminez.champions.desafios.conteudo.chefe.Perigos;
import com.dragonminez.champions.desafios.conteudo.efeito.Mutadores;
import com.dragonminez.champions.desafios.conteudo.entidade.CristalBastiaoEntity;
import com.dragonminez.champions.desafios.conteudo.entidade.OrbeEntity;
import com.dragonminez.champions.desafios.servidor.DsMembro;
import com.dragonminez.champions.desafios.servidor.DsUnidade;
import com.dragonminez.champions.desafios.servidor.dados.DsJson;
import com.dragonminez.champions.desafios.servidor.dados.DsLastStandDef;
import com.dragonminez.champions.desafios.servidor.dados.DsPowerupDef;
import com.dragonminez.champions.desafios.servidor.nucleo.Encontro;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Base dos comportamentos de encontro, com os auxiliares que servem a todos.
 * As categorias derivam dela (ondas de Última Estância, oleadas de Rift).
 */
public abstract class EncontroBase implements Encontro {

    protected SalaCtx ctx;
    protected Alea alea;
    protected Recursos rec;
    protected Situacao situacao = Situacao.RODANDO;
    protected float progresso;
    /** Parâmetros da sala, lidos de {@code ctx.parametros()}. */
    protected JsonObject par = new JsonObject();
    /** Tick atual. */
    protected int t;
    /** Orçamento total de ameaça da sala (separado do "restante"). */
    protected double orcamento;
    /** Ameaça ainda não convocada. Cai a cada leva e reforço. */
    protected double restante;
    /** Vida somada das unidades mortas. */
    protected double mortos;
    /** Orbes convocadas por este encontro. */
    protected final List<OrbeEntity> orbes = new ArrayList<>();
    /** Orbes de power-up (nunca as de cura/ki, em que o UUID não está aqui). UUID da entidade -> id do power-up. */
    private final Map<UUID, String> orbePowerUp = new HashMap<>();
    /** Fugitivos de objetivo vivos (mensageiro/dourado): UUID da entidade -> tick em que escapam de vez. */
    private final Map<UUID, Integer> fugitivos = new LinkedHashMap<>();
    /** Kamikazes em aviso: UUID da entidade -> tick da explosão. */
    private final Map<UUID, Long> kamikazes = new HashMap<>();
    /** Reforços convocados: id -> [restantes]. Senzu pequeno ao sumir o último. */
    private final Map<Integer, int[]> reforcos = new HashMap<>();
    private int proximoReforco;
    /** Se a música de elite está tocando (evita trocar a faixa a cada tick). */
    private boolean musicaElite;
    private boolean objetivoFalho;
    /** Tick a partir do qual a sala fecha como sucesso: o triplo da duração máxima
     * (no mínimo 60 s), em ticks. */
    protected int limiteSeguranca;

    private record Unid(String grupo, DsRank rank) {}

    // ---- bootstrap ----------------------------------------------------------------

    @Override public final void iniciar(SalaCtx ctx) {
        this.ctx = ctx;
        this.alea = new Alea(ctx.semente());
        this.rec = Recursos.de(ctx);
        // Null parameters become an empty object, so every DsJson read below returns its default
        // instead of failing.
        this.par = ctx.parametros() == null ? new JsonObject() : ctx.parametros();
        // ctx must already be set, because escalar reads the party size and the run adjustments
        // from it. "orcamento" falls back to "orcamentoPlano", then to 10, and a negative value
        // scales to 0.
        this.orcamento = escalar(DsJson.d(par, "orcamento", DsJson.d(par, "orcamentoPlano", 10)));
        this.restante = orcamento;
        int[] dur = DsJson.ints(par, "duracao", new int[]{60, 90});
        // The cap uses the longest duration: dur[1] when present, else dur[0], else 90 seconds. It
        // is floored at 60, then multiplied by 20 ticks and by 3. With the default {60, 90} it is
        // 90 * 20 * 3 = 5400 ticks; with {30} it is 60 * 60 = 3600.
        this.limiteSeguranca = Math.max(60, dur.length > 1 ? dur[1] : dur.length > 0 ? dur[0] : 90) * 20 * 3;
        // Fora do Rift a sala defende um cristal.
        if (!ctx.corrida().rift()) {
            // The crystal is planted before preparar(), so subclasses can already rely on
            // cristal() and centroCristal() there.
            garantirCristal();
        }
        preparar();
    }

    @Override public final void tick(SalaCtx ctx) {
        this.ctx = ctx;
        this.t = ctx.agora();
        // Unidades recém-vistas: talvez virem kamikaze, e passam pelo gancho nova().
        for (DsUnidade u : ctx.unidades()) {
            if (rec.ver(u)) {
                kamikazeTalvez(u);
                nova(u);
            }
        }
        tickOrbes();
        tickFugitivos();
        tickKamikazes();
        if (!ctx.corrida().rift()) tickTorres();
        if (usaMusicaElite()) musicaElite();
        if (situacao == Situacao.RODANDO) passo();
        // Teto de segurança: remove o que restou e fecha a sala como sucesso.
        if (situacao == Situacao.RODANDO && t > limiteSeguranca && podeDesistir()) {
            for (DsUnidade u : ctx.unidades()) u.remover();
            concluir();
        }
    }

    /** Pode fechar por segurança ao passar do teto? */
    protected boolean podeDesistir() { return true; }

    @Override public final void aoMorrer(SalaCtx ctx, DsUnidade d, @Nullable ServerPlayer matou) {
        this.ctx = ctx;
        mortos += Math.max(0.3, d.rank().vida());
        Vec3 aqui = d.posicao();
        if (d.marcada("volatil") && ctx.corrida().ajustes().soma("comuns.explodem") > 0) {
            double[] v = Mutadores.kiVolatil(ctx.corrida());
            rec.explosoes().agendar(aqui, v[0], (int) v[1], v[2], "ki_volatil");
        }
        // Kamikaze morto antes do aviso explode mesmo assim.
        Long avisou = kamikazes.remove(d.uuid());
        // A kamikaze that was already warned had its explosion scheduled when it was armed in
        // tickKamikazes, so only an unwarned one schedules a second explosion here. The remove
        // above runs in both cases, so no dead UUID stays in the map.
        if (d.marcada("kamikaze") && avisou == null) {
            rec.explosoes().agendar(aqui, 2.5, 18, 0.08, "kamikaze");
        }
        // Elite larga orbe de cura ou de ki.
        if (d.rank() == DsRank.ELITE) {
            orbe(alea.chance(0.5) ? "cura" : "ki", aqui.m_82520_(0, 0.6, 0), 0x6FE3A1, null);
        }
        // The reward runs only while the UUID is still pending; a fugitive that expired was
        // already dropped from the map in tickFugitivos.
        if (fugitivos.remove(d.uuid()) != null) {
            if (d.marcada("dourado")) {
                orbe("powerup", aqui.m_82520_(0, 0.6, 0), 0xFFD54A, sortearPowerUp());
            }
            if (d.marcada("mensageiro_evento")) {
                // This raises the altar options to at least 4 (the default is 3) and never lowers
                // a higher value.
                ctx.corrida().ajustes().definir("altar.opcoes",
                        Math.max(4.0, ctx.corrida().ajustes().valor("altar.opcoes", 3.0)));
                ctx.anunciar("dsc.anuncio.mensageiro_pego", 2, "");
                if (matou != null) {
                    ctx.pontuacao().objetivo(matou.m_20148_());
                    ctx.pontuacao().somar(matou.m_20148_(), 150);
                }
            }
        }
        // Reforço que perdeu o último integrante pode largar um senzu pequeno.
        for (Map.Entry<Integer, int[]> r : reforcos.entrySet()) {
            if (!d.marcada("reforco#" + r.getKey())) continue;
            // Each death of a marked unit counts the group down. Only a death that leaves the
            // counter at zero or below reaches the orb check.
            if (--r.getValue()[0] > 0) continue;
            if (ctx.corrida().ajustes().soma("portais.orbeAoFechar") > 0) {
                orbe("senzu_pequeno", aqui.m_82520_(0, 0.6, 0), 0x6FE3A1, null);
            }
        }
        morreu(d, matou);
    }

    @Override public final void aoDano(SalaCtx ctx, DsUnidade d, ServerPlayer atacante, double dano) {
        this.ctx = ctx;
        ferido(d, atacante, dano);
    }

    @Override public void aoEvento(SalaCtx ctx, String evento) {
        this.ctx = ctx;
        if (situacao != Situacao.RODANDO || evento == null) return;
        // "forcar:" is 7 characters, so "forcar:perigo:x" passes "perigo:x". It is checked before
        // eventoProprio, so subclasses cannot intercept console targets.
        if (evento.startsWith("forcar:")) { forcar(evento.substring(7)); return; }
        // Subclass events run before the built-in switch and can take over its names.
        if (eventoProprio(evento)) return;
        switch (evento) {
            case "reforco" -> reforco();
            case "orbe" -> orbeSenzu();
            // One hazard, plus a second one with a 40% chance.
            case "perigo" -> rec.perigos().lancarTema(Tema.perigos(ctx), 1 + (alea.chance(0.4) ? 1 : 0));
            case "eco_chefe" -> Ecos.chamar(ctx, rec.perigos());
            case "mensageiro" -> fugitivo("mensageiro_evento", 240, Tema.grupo(ctx, "normal"));
            case "dourado" -> fugitivo("dourado", 300, Tema.grupo(ctx, "ouro"));
            case "tempestade" -> rec.perigos().tempestade(ctx.pontos().centro(), 5, 1.5, 0.03, 240);
            case "pulso" -> pulsoCristal(120, 10);
            default -> { }
        }
    }

    // ---- interface ----------------------------------------------------------------

    @Override public Situacao situacao() { return situacao; }
    @Override public float progresso() { return progresso; }

    @Override public final void encerrar(SalaCtx ctx) {
        this.ctx = ctx;
        try {
            fim();
        } finally {
            // Orbes restantes somem junto com o encontro, mesmo que fim() lance.
            for (OrbeEntity o : orbes) if (o.m_6084_()) o.m_146870_();
            orbes.clear();
            // This runs in the finally block, so the agenda lock is released even if fim() throws.
            ctx.corrida().dados().put("b.agenda.bloqueada", false);
            rec.encerrar();
        }
    }

    // ---- ganchos ------------------------------------------------------------------

    protected abstract void preparar();
    protected abstract void passo();

    protected void nova(DsUnidade d) { }
    protected void morreu(DsUnidade d, @Nullable ServerPlayer matou) { }
    protected void ferido(DsUnidade d, ServerPlayer atacante, double dano) { }
    /** Evento de console: {@code forcar:sala:sucesso}, {@code forcar:perigo:<id>}, {@code forcar:evento:reforco}... */
    protected void forcar(String alvo) {
        // The limit of 2 keeps later colons in nome: "perigo:a:b" gives qual "perigo" and nome
        // "a:b".
        String[] p = alvo.split(":", 2);
        String qual = p[0];
        String nome = p.length > 1 ? p[1] : "";
        switch (qual) {
            // Any nome other than "sucesso" does nothing here.
            case "sala", "onda" -> { if ("sucesso".equals(nome)) { for (DsUnidade d : ctx.unidades()) d.remover(); concluir(); } }
            // A blank name draws a hazard by the theme's weights.
            case "perigo" -> rec.perigos().lancar(nome.isBlank() ? alea.pesos(Tema.perigos(ctx), null) : nome, null, true);
            case "evento" -> aoEvento(ctx, nome);
            default -> forcarProprio(qual, nome);
        }
    }
    /** Alvos de console próprios da subclasse. Padrão: nada. */
    protected void forcarProprio(String qual, String nome) { }
    /** Eventos próprios da subclasse. true = consumiu. */
    protected boolean eventoProprio(String evento) { return false; }
    /** Gancho de encerramento. */
    protected void fim() { }

    /** Subclasses podem desligar a troca para a música de elite. */
    protected boolean usaMusicaElite() { return true; }

    // ---- fecho e ruína ------------------------------------------------------------

    protected void concluir() {
        situacao = Situacao.SUCESSO;
        progresso = 1f;
        ctx.barra(-1);
    }

    protected void falhar() { situacao = Situacao.FALHA; }

    protected void falhaObjetivo(String codigo) {
        // Only the first objective failure is reported; later codes are ignored.
        if (objetivoFalho) return;
        objetivoFalho = true;
        ctx.falhaObjetivo(codigo);
    }

    protected boolean objetivoFalhou() { return objetivoFalho; }

    // ---- cálculos repetidos -------------------------------------------------------

    /** Escalada de um número pelo tamanho do grupo e pelos ajustes da corrida. */
    protected double escalar(double base) {
        return Math.max(0, base) * DsEscala.contagem(ctx.jogadoresEscala())
                * ctx.corrida().ajustes().fator("inimigos.contagem");
    }

    protected int vivos() { return ctx.unidades().size(); }

    protected double ameacaViva() {
        double s = 0;
        for (DsUnidade d : ctx.unidades()) s += d.ameaca();
        return s;
    }

    /** Pesos dos grupos da onda; sem mistura usa o padrão, e descarta grupos sem unidades no tema. */
    protected Map<String, Integer> mistura() {
        Map<String, Integer> m = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : DsJson.obj(par, "mistura").entrySet()) {
            try {
                // Fractions become integer weights: 0.35 gives 35. Values that round to 0, or are
                // negative, are dropped, and non-numeric entries are skipped by the catch.
                int p = (int) Math.round(e.getValue().getAsDouble() * 100);
                if (p > 0) m.put(e.getKey(), p);
            } catch (RuntimeException ignored) { }
        }
        if (m.isEmpty()) { m.put("massa", 30); m.put("normal", 50); m.put("forte", 20); }
        // Groups with no units in the theme are removed. If none remain, "normal" with weight 1 is
        // the last fallback, without checking it again.
        m.keySet().removeIf(g -> Tema.unidades(ctx, g).isEmpty());
        if (m.isEmpty()) m.put("normal", 1);
        return m;
    }

    // ---- portais ------------------------------------------------------------------

    private List<Unid> compor(double orcamento, Map<String, Integer> mistura) {
        List<Unid> out = new ArrayList<>();
        double r = orcamento;
        int guarda = 0;
        // Each draw spends the rank's vida from the budget. The loop stops once 0.25 or less
        // remains, or after 60 units.
        while (r > 0.25 && guarda++ < 60) {
            String sorteio = alea.pesos(mistura, null);
            if (sorteio == null) break;
            // Only "massa" draws get MASSA rank; every other group is summoned as NORMAL.
            DsRank rank = "massa".equals(sorteio) ? DsRank.MASSA : DsRank.NORMAL;
            out.add(new Unid(Tema.grupo(ctx, sorteio), rank));
            r -= rank.vida();
        }
        return out;
    }

    /**
     * Convoca uma leva para pontos já escolhidos. Custo <= 0 e elites 0 não faz nada e segue em frente.
     * Sem {@code orcado}, pergunta ao diretor se a ameaça cabe; se não couber, nada é convocado.
     */
    protected boolean leva(double ameaca, List<Vec3> pontos, int dracoes, @Nullable Map<String, Integer> mistura,
                           int elites, boolean orcado) {
        // There is nothing to summon, so this counts as done.
        if (ameaca <= 0 && elites <= 0) return true;
        List<Unid> unids = compor(ameaca, mistura != null ? mistura : mistura());
        double total = 0;
        for (Unid u : unids) total += u.rank().ameaca();
        total += elites * DsRank.ELITE.ameaca();
        // Only unbudgeted waves ask the director, and the request is capped at 60% of its ceiling.
        // A wave with total threat above that cap is checked as if it were exactly the cap.
        if (!orcado && !ctx.diretor().cabe(Math.min(total, ctx.diretor().tetoAmeaca() * 0.6))) return false;
        List<Vec3> pt = pontos == null || pontos.isEmpty() ? List.of(ctx.pontos().centro()) : pontos;
        // At most 3 portals are used, however many points are given.
        int qtdPortais = Math.min(3, pt.size());
        Map<String, int[]> agrupar = new LinkedHashMap<>();
        for (int i = 0; i < unids.size(); i++) {
            Unid u = unids.get(i);
            // Units are dealt round-robin across the portals and merged per portal|group|rank, so
            // each combination opens one portal. For example, 5 units on 2 points send indices 0,
            // 2 and 4 to portal 0 and 1 and 3 to portal 1. Group names must not contain "|", or
            // the split below breaks.
            agrupar.computeIfAbsent((i % qtdPortais) + "|" + u.grupo() + "|" + u.rank().name(), k -> new int[1])[0]++;
        }
        for (Map.Entry<String, int[]> e : agrupar.entrySet()) {
            String[] p = e.getKey().split("\\|");
            ctx.portal(pt.get(Integer.parseInt(p[0])), dracoes, e.getValue()[0], p[1], DsRank.valueOf(p[2]));
        }
        for (int i = 0; i < elites; i++) {
            // Elites are also dealt round-robin, each on its own portal with dracoes + 4.
            ctx.portal(pt.get(i % qtdPortais), dracoes + 4, 1, Tema.grupo(ctx, "eliteDe"), DsRank.ELITE);
        }
        // This subtracts the requested ameaca, not the composed total, plus one ELITE vida per
        // elite, and never drops below 0.
        restante = Math.max(0, restante - ameaca - elites * DsRank.ELITE.vida());
        return true;
    }

    /** Pontos para portais, espalhados; com {@code longeDe}, a pelo menos {@code raio} dele. */
    protected List<Vec3> pontosPortal(int n, @Nullable Vec3 longeDe, double raio) {
        // This is a copy, because the loop below removes from it.
        List<Vec3> base = new ArrayList<>(longeDe == null ? ctx.pontos().slots() : ctx.pontos().longeDe(longeDe, raio));
        if (base.isEmpty()) base.addAll(ctx.pontos().slots());
        if (base.isEmpty()) base.add(ctx.pontos().centro());
        List<Vec3> out = new ArrayList<>();
        while (out.size() < n && !base.isEmpty()) out.add(base.remove(alea.i(base.size())));
        while (out.size() < n) out.add(out.get(alea.i(out.size())));
        return out;
    }

    protected int elitesExtras() {
        int extras = DsEscala.elitesExtras(ctx.jogadoresEscala());
        double bonus = ctx.corrida().ajustes().soma("elites.extra");
        // The "elites.extra" bonus is applied only once per run, guarded by the run flag; a bonus
        // of 1.6 rounds to 2 extras.
        if (bonus > 0 && !Boolean.TRUE.equals(ctx.corrida().dados().get("b.eliteExtraUsada"))) {
            ctx.corrida().dados().put("b.eliteExtraUsada", true);
            extras += (int) Math.round(bonus);
        }
        return extras;
    }

    /** Unidades de cerco sem alvo por perto andam até {@code onde}. */
    protected void cercar(Vec3 onde, double raio) {
        // Re-pathing happens only once every 20 ticks.
        if (t % 20 != 0) return;
        for (DsUnidade d : ctx.unidades()) {
            if (!d.marcada("cerco") || !(d.entidade() instanceof Mob mob)) continue;
            LivingEntity alvo = mob.m_5448_();
            if (alvo != null && alvo.m_20270_(mob) <= raio) continue;
            if (mob.m_20182_().m_82554_(onde) > 3) mob.m_21573_().m_26519_(onde.f_82479_, onde.f_82480_, onde.f_82481_, 1.1);
        }
    }

    // ---- recompensas variadas -----------------------------------------------------

    protected void orbe(String tipo, Vec3 onde, int cor, @Nullable String rotulo) {
        OrbeEntity o = ctx.objeto(DsEntidades.ORBE, onde);
        // If the spawn fails, nothing is tracked.
        if (o == null) return;
        // Orbe de power-up usa a cor do power-up, se definida.
        int c = cor;
        if (rotulo != null) {
            DsPowerupDef def = ctx.corrida().retrato().powerups().get(rotulo);
            if (def != null) c = def.cor();
            // Only labelled orbs enter orbePowerUp; cura, ki and senzu orbs never do.
            orbePowerUp.put(o.m_20148_(), rotulo);
        }
        o.definir(rotulo != null ? rotulo : tipo, c);
        // Power-up orbs get 300 and the others 400.
        o.definirVida(rotulo != null ? 300 : 400);
        orbes.add(o);
    }

    private void tickOrbes() {
        Iterator<OrbeEntity> it = orbes.iterator();
        while (it.hasNext()) {
            OrbeEntity o = it.next();
            // Dead orbs are dropped from both collections so the label map does not grow.
            if (!o.m_6084_()) {
                it.remove();
                orbePowerUp.remove(o.m_20148_());
                continue;
            }
            ServerPlayer quem = null;
            for (ServerPlayer j : ctx.emJogo()) {
                if (j.m_20182_().m_82520_(0, 0.9, 0).m_82554_(o.m_20182_()) <= 1.8) { quem = j; break; }
            }
            // The first player in emJogo order that is in range takes the orb.
            if (quem == null) continue;
            // The label is taken out before collecting, and its presence forces the "powerup" type
            // whatever o.tipo() says.
            String rotuloOrig = orbePowerUp.remove(o.m_20148_());
            coletar(quem, rotuloOrig != null ? "powerup" : o.tipo(), rotuloOrig, o.m_20182_());
            o.m_146870_();
            it.remove();
        }
    }

    private void coletar(ServerPlayer j, String tipo, @Nullable String id, Vec3 onde) {
        switch (tipo) {
            case "powerup" -> ctx.powerUp(id, j);
            case "cura" -> ctx.efeitos().curar(j, 0.2);
            case "ki" -> restaurarKi(j, 0.25);
            // Senzu heals every player in play by 25%; senzu_pequeno below heals them by 10%.
            case "senzu" -> { for (ServerPlayer z : ctx.emJogo()) ctx.efeitos().curar(z, 0.25); }
            case "senzu_pequeno" -> { for (ServerPlayer z : ctx.emJogo()) ctx.efeitos().curar(z, 0.1); }
            default -> { }
        }
        // Power-ups send no pickup cue from here.
        if (!"powerup".equals(tipo)) {
            ctx.cue(Deixas.powerup(tipo, j, onde, "ki".equals(tipo) ? 0x6FA8FF : 0x6FE3A1, 20));
        }
    }

    /** Restaura uma fração da energia máxima (Ki) e sincroniza. Falhas são ignoradas. */
    static void restaurarKi(ServerPlayer j, double frac) {
        try {
            StatsData st = Mitigacao.dados(j);
            if (st == null) return;
            BigDecimal max = st.getMaxEnergyExact();
            BigDecimal cur = st.getResources().getCurrentEnergyExact();
            // The gain is capped at the maximum: with a max of 1000, frac 0.25 and current 900,
            // 900 + 250 = 1150 is stored as 1000.
            st.getResources().setCurrentEnergyExact(cur.add(max.multiply(BigDecimal.valueOf(frac))).min(max));
            // Clients only see the new energy after this sync.
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(j), j);
        } catch (RuntimeException | LinkageError ignored) { }
    }

    protected void orbeSenzu() {
        ServerPlayer alvo = alea.um(ctx.emJogo());
        // With no players in play, the orb is placed around the room centre.
        Vec3 centro = alvo == null ? ctx.pontos().centro() : alvo.m_20182_();
        // Até 8 tentativas de achar chão livre perto de um jogador.
        for (int i = 0; i < 8; i++) {
            Vec3 lan = Geo.chao(ctx.nivel(),
                    Geo.polar(centro, alea.d() * Math.PI * 2, alea.entre(8, 15)).m_82520_(0, 3, 0),
                    8);
            if (!Geo.livre(ctx.nivel(), lan)) continue;
            orbe("senzu", lan.m_82520_(0, 0.6, 0), 0x6FE3A1, null);
            ctx.anunciar("dsc.anuncio.orbe_senzu", 1, "");
            // At most one orb per call; if all 8 tries fail, there is no orb and no announcement.
            return;
        }
    }

    /** Sorteia um power-up pelos pesos do retrato; sem pesos, usa um pool padrão. */
    @Nullable protected String sortearPowerUp() {
        Map<String, Integer> pool = new LinkedHashMap<>();
        // Only power-ups with a positive weight take part.
        for (DsPowerupDef p : ctx.corrida().retrato().powerups().values()) if (p.peso() > 0) pool.put(p.id(), p.peso());
        // The fallback pool has four equal weights of 25.
        if (pool.isEmpty()) { pool.put("kaioken", 25); pool.put("barreira", 25); pool.put("senzu", 25); pool.put("onda_choque", 25); }
        return alea.pesos(pool, null);
    }

    protected void reforco() {
        int n = alea.entre(2, 3);
        List<Vec3> pt = pontosPortal(1, mediaGrupo(), 8);
        boolean elite = alea.chance(0.2);
        // Ids start at 1 and are never reused within the encounter.
        int id = ++proximoReforco;
        // The counter includes the elite, so the senzu check waits for it too.
        reforcos.put(id, new int[]{n + (elite ? 1 : 0)});
        ctx.portal(pt.get(0), 30, n, Tema.grupo(ctx, alea.chance(0.5) ? "massa" : "normal"),
                alea.chance(0.5) ? DsRank.MASSA : DsRank.NORMAL);
        if (elite) ctx.portal(pt.get(0), 34, 1, Tema.grupo(ctx, "eliteDe"), DsRank.ELITE);
        // The budget drops by a flat 1 per unit and 4 per elite, floored at 0.
        restante = Math.max(0, restante - n - (elite ? 4 : 0));
        // Id do reforço atual, para a marca "reforco#<id>" das unidades.
        ctx.corrida().dados().put("b.reforcoAtual", id);
    }

    /** Um alvo correndo para a borda, que vai embora sozinho se ninguém der fim nele a tempo. */
    protected void fugitivo(String marca, int expiraEm, String grupo) {
        List<Vec3> pt = pontosPortal(1, mediaGrupo(), 10);
        DsUnidade d = ctx.spawnar(grupo, DsRank.OURO, pt.get(0));
        // If the spawn fails, nothing is tracked or announced.
        if (d == null) return;
        d.marcar(marca);
        d.marcar("fugitivo");
        // The fugitive counts only 0.3 toward live threat.
        d.ameaca(0.3);
        // This stores an absolute tick, compared with t in tickFugitivos.
        fugitivos.put(d.uuid(), t + expiraEm);
        ctx.cue(Deixas.ouro(marca, d.entidade(), 0xFFD54A));
        ctx.anunciar("mensageiro_evento".equals(marca) ? "dsc.anuncio.mensageiro" : "dsc.anuncio.dourado", 2, "");
    }

    private void tickFugitivos() {
        if (fugitivos.isEmpty()) return;
        Iterator<Map.Entry<UUID, Integer>> it = fugitivos.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> e = it.next();
            DsUnidade d = rec.unidades().get(e.getKey());
            // A unit missing from rec.unidades is dropped. One that is present but dead stays
            // until aoMorrer removes it and pays the reward.
            if (d == null || !d.viva()) {
                if (d == null) it.remove();
                continue;
            }
            // On expiry the unit is removed with no reward, only the cue.
            if (t >= e.getValue()) {
                ctx.cue(Deixas.objetivo("mensageiro_fugiu", d.entidade(), d.posicao(), 20, 0xFFD54A, ""));
                d.remover();
                it.remove();
                continue;
            }
            fugir(d, 1.25);
        }
    }

    protected void fugir(DsUnidade d, double vel) {
        if (!(d.entidade() instanceof Mob mob)) return;
        // Paths are recomputed only every 10 ticks.
        if (t % 10 != 0) return;
        mob.m_6710_(null);
        ServerPlayer perto = null;
        double melhor = Double.MAX_VALUE;
        for (ServerPlayer j : ctx.emJogo()) {
            double q = j.m_20280_(mob);
            if (q < melhor) { melhor = q; perto = j; }
        }
        Vec3 de = perto == null ? ctx.pontos().centro() : perto.m_20182_();
        Vec3 longe = ctx.pontos().maisLonge(de);
        mob.m_21573_().m_26519_(longe.f_82479_, longe.f_82480_, longe.f_82481_, vel);
    }

    // ---- kamikaze -----------------------------------------------------------------

    private void kamikazeTalvez(DsUnidade d) {
        // Only MASSA units can become kamikazes, with the chance from the theme's "kamikaze" key
        // (default 0).
        if (d.rank() != DsRank.MASSA) return;
        double chance = DsJson.d(Tema.bruto(ctx), "kamikaze", 0);
        if (chance <= 0 || !alea.chance(chance)) return;
        d.marcar("kamikaze");
    }

    private void tickKamikazes() {
        for (DsUnidade d : ctx.unidades()) {
            // Units already armed are skipped, so the explosion is scheduled once per unit.
            if (!d.marcada("kamikaze") || kamikazes.containsKey(d.uuid())) continue;
            for (ServerPlayer j : ctx.emJogo()) {
                if (j.m_20270_(d.entidade()) <= 2.5) {
                    if (d.entidade() instanceof Mob mob) {
                        mob.m_21573_().m_26573_();
                        mob.m_20256_(Vec3.f_82478_);
                    }
                    // The explosion is scheduled when the unit is armed; the entry below only
                    // holds the unit still until t reaches t + aviso, then removes it.
                    rec.explosoes().agendar(d.posicao(), 3, 20, 0.12, "kamikaze");
                    int aviso = DsTempos.aviso(ctx.altos(), ctx.tier(), 20,
                            ctx.corrida().ajustes().fator("avisos.fator"));
                    kamikazes.put(d.uuid(), (long) t + aviso);
                    // The first player in range arms the unit; the others are not checked.
                    break;
                }
            }
        }
        Iterator<Map.Entry<UUID, Long>> it = kamikazes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            DsUnidade d = rec.unidades().get(e.getKey());
            // Missing or dead units leave the map.
            if (d == null || !d.viva()) { it.remove(); continue; }
            if (d.entidade() instanceof Mob mob) mob.m_21573_().m_26573_();
            if (t >= e.getValue()) {
                d.remover();
                it.remove();
            }
        }
    }

    // ---- utilidades gerais --------------------------------------------------------

    /** Troca a faixa só quando o valor muda. */
    private void musicaElite() {
        boolean sobe = false;
        for (DsUnidade u : ctx.unidades()) {
            // Only an elite with 2 or more affixes switches to the elite track.
            if (u.rank() == DsRank.ELITE && u.afixos().size() >= 2) { sobe = true; break; }
        }
        if (sobe == musicaElite) return;
        musicaElite = sobe;
        ctx.musica(sobe ? "elite" : ctx.corrida().rift() ? "rift_combate" : "ls_onda");
    }

    protected Vec3 mediaGrupo() {
        List<ServerPlayer> js = ctx.emJogo();
        // With no players, this returns the centre, which also avoids dividing by zero.
        if (js.isEmpty()) return ctx.pontos().centro();
        double x = 0, y = 0, z = 0;
        for (ServerPlayer j : js) { x += j.m_20185_(); y += j.m_20186_(); z += j.m_20189_(); }
        return new Vec3(x / js.size(), y / js.size(), z / js.size());
    }

    // ---- o cristal-bastião --------------------------------------------------------

    /** Cristal da base guardado nos dados da corrida, se ainda vivo. */
    @Nullable protected CristalBastiaoEntity cristal() {
        // The crystal is kept in the run data rather than in this object; a dead crystal reads as
        // null.
        return ctx.corrida().dados().get("b.cristal") instanceof CristalBastiaoEntity c && c.m_6084_() ? c : null;
    }

    /** Planta o cristal no ponto extra "cristal" (ou no centro), se ainda não houver um. */
    protected void garantirCristal() {
        if (cristal() != null) return;
        Vec3 base = ctx.pontos().extras("cristal").isEmpty() ? ctx.pontos().centro() : ctx.pontos().extras("cristal").get(0);
        Vec3 p = Geo.chao(ctx.nivel(), base.m_82520_(0, 1, 0), 6);
        CristalBastiaoEntity c = ctx.objeto(DsEntidades.CRISTAL, p);
        // If the spawn fails, nothing is stored, so the next call tries again.
        if (c == null) return;
        c.definirCor(0x5FE3F0);
        c.definirIntegridade(1f);
        ctx.corrida().dados().put("b.cristal", c);
    }

    protected Vec3 centroCristal() {
        CristalBastiaoEntity c = cristal();
        return c == null ? ctx.pontos().centro() : c.m_20182_();
    }

    /** Pontos de portal a pelo menos 8 blocos do cristal. */
    protected List<Vec3> portaisLs(int n) {
        return pontosPortal(n, centroCristal(), 8);
    }

    /** Cerco a uma base: dano conforme os inimigos no raio, regeneração quando ela fica limpa. Nunca cai abaixo de 0. */
    protected float cercoCristal(float saude, double raio, double poderPorMob) {
        CristalBastiaoEntity c = cristal();
        if (c == null) return saude;
        int sitiantes = 0;
        for (DsUnidade d : ctx.unidades()) if (d.posicao().m_82554_(c.m_20182_()) <= raio) sitiantes++;
        float depois;
        if (sitiantes > 0) {
            // Damage per call is poderPorMob * besiegers * 0.25: health 1.0, power 0.02 and 3 mobs
            // give 0.985.
            depois = (float) Math.max(0, saude - poderPorMob * sitiantes * 0.25);
            // The cue is sent only once every 20 ticks, although damage applies every call.
            if (t % 20 == 0) ctx.cue(Deixas.objetivo("cristal_dano", c, c.m_20182_(), 20, 0x5FE3F0, Deixas.json("integridade", depois)));
        } else {
            double regen = 0;
            // Regeneration adds up the adjustment of every member; a total of 0.004 adds 0.001 per
            // call, capped at 1.
            for (DsMembro m : ctx.corrida().membros()) regen += m.ajustes().soma("cristal.regen");
            // Sem o ajuste de regeneração, a integridade fica como está.
            depois = regen > 0 ? (float) Math.min(1, saude + regen * 0.25) : saude;
        }
        c.definirIntegridade(depois);
        return depois;
    }

    /** Pulso do cristal por {@code ticks}: jogadores no raio recebem o efeito por {@code cura} segundos. */
    protected void pulsoCristal(int ticks, int cura) {
        CristalBastiaoEntity c = cristal();
        if (c == null) return;
        c.definirPulsando(true);
        // This must be stored as a Long; tickTorres only recognizes a Long and ignores any other
        // type.
        ctx.corrida().dados().put("b.pulsoAte", (long) t + ticks);
        // This is read back as an Integer, with 10 as the fallback.
        ctx.corrida().dados().put("b.pulsoSegundos", cura);
        ctx.cue(Deixas.aviso("pulso_cristal", c, c.m_20182_(), c.m_20182_(), 6, ticks, 0x5FE3F0,
                "circulo", 6, 0, "dsc.golpe.pulso_cristal", "pulso", false, "positivo", true));
        ctx.anunciar("dsc.anuncio.pulso_cristal", 2, "");
    }

    // ---- pressão contra unidades fundidas -----------------------------------------

    /** Tira uma fração da vida máxima do alvo; mata se a vida chegar a zero. */
    protected static void ferirInimigo(LivingEntity e, double fracao) {
        BigDecimal max = Vida.maxima(e);
        BigDecimal dano = max.multiply(BigDecimal.valueOf(fracao), Vida.MC);
        BigDecimal vai = Vida.atual(e).subtract(dano);
        // A lethal amount goes through a damage call with Float.MAX_VALUE instead of writing a
        // non-positive life. Otherwise, a max of 5000 and fraction 0.1 take 500 off the current
        // life.
        if (vai.signum() <= 0) {
            e.m_6469_(e.m_269291_().m_269425_(), Float.MAX_VALUE);
        } else {
            Vida.atual(e, vai);
        }
    }

    /** Pulso do cristal sobre os jogadores próximos e, a cada 120 ticks, golpe das torres
     * do ato atual nos inimigos em volta, em fração da vida conforme o rank. */
    private void tickTorres() {
        Object ate = ctx.corrida().dados().get("b.pulsoAte");
        CristalBastiaoEntity c = cristal();
        if (ate instanceof Long n && c != null) {
            // Once t passes the end tick, pulsing stops and the key is cleared, so later ticks
            // skip this block.
            if (t > n) {
                c.definirPulsando(false);
                ctx.corrida().dados().remove("b.pulsoAte");
            } else if (t % 20 == 0) {
                int amonte = ctx.corrida().dados().get("b.pulsoSegundos") instanceof Integer i ? i : 10;
                for (ServerPlayer j : ctx.emJogo()) {
                    if (Geo.noCirculo(j.m_20182_(), c.m_20182_(), 6, 4)) {
                        ctx.efeitos().efeito(j, "pulso_cristal", "outgoing", 1.2, amonte);
                    }
                }
            }
        }
        if (t % 120 != 0) return;
        // Entries are double[] {x, y, z, act}; other element types are ignored.
        if (!(ctx.corrida().dados().get("b.torres") instanceof List<?> torres) || torres.isEmpty()) return;
        DsLastStandDef.Onda onda = Tema.onda(ctx);
        int ato = onda == null ? 0 : onda.ato();
        Iterator<?> it = torres.iterator();
        while (it.hasNext()) {
            if (!(it.next() instanceof double[] t0)) continue;
            // Towers from another act are removed from the shared run list for good, not just
            // skipped.
            if ((int) t0[3] != ato) { it.remove(); continue; }
            Vec3 tp = new Vec3(t0[0], t0[1], t0[2]);
            ctx.cue(Deixas.golpe("torre", null, tp, tp, 8, 10, 0x5FE3F0, true));
            for (DsUnidade d : ctx.unidades()) {
                if (!Geo.noCirculo(d.posicao(), tp, 8, 4)) continue;
                // The strike takes 1% of max life from bosses, 4% from elites and 10% from the
                // rest.
                double frac = d.rank().chefe() ? 0.01 : d.rank() == DsRank.ELITE ? 0.04 : 0.10;
                ferirInimigo(d.entidade(), frac);
            }
        }
    }

    // ---- leitura de parâmetro que evita repisar o básico --------------------------

    protected double p(String chave, double padrao) { return DsJson.d(par, chave, padrao); }
    protected int pi(String chave, int padrao) { return DsJson.i(par, chave, padrao); }
    protected String ps(String chave, String padrao) { return DsJson.str(par, chave, padrao); }
    protected JsonObject gabarito() { return Tema.sala(ctx); }
    protected Perigos perigos() { return rec.perigos(); }
}
