package com.dragonminez.champions.desafios.tematicas.ls.bills;

import com.dragonminez.champions.desafios.comum.DsTempos;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Evasivos;
import com.dragonminez.champions.desafios.conteudo.base.Geo;
import com.dragonminez.champions.desafios.conteudo.base.Mitigacao;
import com.dragonminez.champions.desafios.conteudo.base.Sons;
import com.dragonminez.champions.desafios.conteudo.chefe.ChefeDef;
import com.dragonminez.champions.desafios.conteudo.chefe.FaseExtras;
import com.dragonminez.champions.desafios.conteudo.chefe.LutaChefe;
import com.dragonminez.champions.desafios.conteudo.entidade.ChefeDesafioEntity;
import com.dragonminez.champions.desafios.servidor.DsCorrida;
import com.dragonminez.champions.desafios.servidor.DsUnidade;
import com.dragonminez.champions.desafios.tematicas.ls.LsEnvio;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.linhagem.TipoDefesa;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Teste Um de Cada Vez do Bills. Escolhe um jogador pelo rodizio, abre um ringue
 * em volta dele, lanca golpes do kit nele e termina com um piparote: quem esquiva
 * ou apara a tempo pontua e abre uma janela no Bills; senao leva dano e e empurrado.
 *
 * <p>Enquanto o teste corre, so o escolhido pode bater no Bills e apanhar dele
 * ({@link #filtrar}); os demais jogadores e os mobs sao empurrados para fora do
 * ringue. No modo solo o anel nao tem raio e os mobs podem ser congelados.</p>
 */
public final class UmDeCadaVez extends FaseExtras.Extra {

    /** Tipo no JSON do desafio. */
    public static final String TIPO = "um_de_cada_vez";
    /** Momento (tempo real) do ultimo ataque de cada jogador. */
    public static final String CHAVE_ATAQUES = "a4.umavez.ataques";
    /** Estado compartilhado do rodizio que cada teste completo avanca. */
    public static final String CHAVE_RODIZIO = "a4.umavez.rodizio";
    /** Marca de mob congelado pelo modo solo. */
    private static final String PARADO = "a4.umavez.parado";

    /** Testes ativos por UUID do Bills, pra focar SO o jogador escolhido. */
    private static final Map<UUID, UmDeCadaVez> ATIVOS = new HashMap<>();

    private UmDeCadaVezNumeros n;
    private UmDeCadaVezRegras r;
    private UmDeCadaVezRegras.Rodizio rodizio;

    /**
     * Cleared on the first tick.
     */
    private boolean inicio = true;

    /** Vez solo: no maximo um jogador na dimensao, ringue sem raio. */
    private boolean solo;
    /** Mobs congelados pelo modo solo. */
    private boolean congelou;
    /**
     * A marker for "no tick seen yet".
     */
    private int ultimoAgora = Integer.MIN_VALUE;
    /** Tick do proximo golpe (golpes espacados dentro do teste). */
    private int proximoGolpe;
    /** Janela de esquiva perfeita. */
    private int perfeita;
    @Nullable
    private ServerPlayer escolhido;
    private Vec3 centro;
    private int ordem;

    /** Fabrica (lookupTipo). */
    public static FaseExtras.Extra criar(LutaChefe luta, ChefeDef.EventoDef def) {
        return new UmDeCadaVez();
    }

    @Override
    protected void iniciar() {
        DsCorrida corrida = ctx().corrida();
        n = UmDeCadaVezNumeros.de(LsEnvio.blocoChefe(corrida, luta().config().chefeId,
                "umDeCadaVez"));
        if (!n.ativo() || !LsEnvio.ligadas() || corrida.rift()) {
            terminar();
            return;
        }
        int aviso = DsTempos.aviso(ctx().altos(), ctx().tier(), n.aviso(),
                corrida.ajustes().fator("avisos.fator"));
        // o aviso nunca passa da duracao do teste menos 10 ticks
        r = new UmDeCadaVezRegras(n, Math.min(aviso, n.teste() - 10));
        perfeita = DsTempos.perfeita(ctx().altos(), ctx().tier());
        // This r is a pattern local that shadows the field. Only rodizio is set here. Keeping the
        // rotation in the run data lets it carry over between tests.
        if (corrida.dados().get(CHAVE_RODIZIO) instanceof UmDeCadaVezRegras.Rodizio r) {
            rodizio = r;
        } else {
            rodizio = new UmDeCadaVezRegras.Rodizio();
            corrida.dados().put(CHAVE_RODIZIO, rodizio);
        }
    }

    @Override
    protected boolean bloqueia() {
        // Because inicio starts true, this blocks before the first tick has run, while r is not
        // yet known to exist.
        return inicio || (r != null && r.estado().bloqueia());
    }

    @Override
    protected void tick() {
        inicio = false;
        // r stays null when iniciar ended early.
        if (r == null) {
            terminar();
            return;
        }
        ChefeDesafioEntity b = chefe();
        // This returns without updating ultimoAgora, so the next step is the full gap clamped to
        // 10.
        if (b == null || !b.m_6084_() || luta().vencido()) {
            return;
        }
        // Frozen mobs are released only once the test stops blocking and no scene is playing.
        if (congelou && !r.estado().bloqueia() && !ctx().emCena()) {
            descongelar(); // fim da vez solo: solta os mobs congelados
        }
        int agora = ctx().agora();
        // The first tick uses a step of 1. After that the step is the real tick gap, clamped to
        // 0..10. A jump from 100 to 135 gives 10, and a clock that went backwards gives 0, so one
        // late tick cannot skip a whole phase.
        int delta = ultimoAgora == Integer.MIN_VALUE ? 1 : Math.max(0, Math.min(10, agora - ultimoAgora));
        ultimoAgora = agora;
        boolean livre = !emGolpe() && !b.isStunned() && !b.isCasting() && !b.isComboing();
        switch (r.passo(delta, livre)) {
            case COMECAR -> comecar(b);
            case PIPAROTE -> piparote(b);
            case IMPACTO -> impacto(b);
            default -> { /* nada */ }
        }
        if (r.estado() == UmDeCadaVezRegras.Estado.TESTE) teste(b, agora);
        if (r.estado().bloqueia() && !solo && centro != null) paredes(b);
    }

    /** Escolhe o proximo jogador do rodizio, leva o Bills ate ele e abre o ringue. */
    private void comecar(ChefeDesafioEntity b) {
        DsCorrida corrida = ctx().corrida();
        // alvos = jogadores na mesma dimensao do Bills
        List<UUID> alvos = new ArrayList<>();
        Map<UUID, ServerPlayer> porId = new HashMap<>();
        for (ServerPlayer p : ctx().emJogo()) {
            if (p.m_9236_() != ctx().nivel()) continue;
            alvos.add(p.m_20148_());
            porId.put(p.m_20148_(), p);
        }
        // A null result means nobody is eligible. The check is retried after waiting 100.
        UUID id = rodizio.proximo(alvos, ataques(corrida), corrida.real(), n.afk());
        if (id == null) {
            r.esperar(100);
            return;
        }
        escolhido = porId.get(id);
        // Solo needs at most one player in the boss's dimension and the config option turned on.
        solo = alvos.size() <= 1 && n.soloSemRingue();
        neutro();
        r.comecar();
        // This registration is what makes filtrar restrict attacks. fim and aoCancelar must remove
        // it.
        ATIVOS.put(b.m_20148_(), this);
        centro = lugarDoRingue(escolhido);
        // pousa dentro do circulo, do lado do centro oposto ao alvo
        Vec3 entrada = centro.m_82549_(Geo.dirH(escolhido.m_20182_(), centro).m_82490_(
                Math.max(2.5, n.raio() * 0.4)));
        Vec3 ent = Geo.chao(ctx().nivel(), entrada.m_82520_(0, 2, 0), 6.0);
        // If the spot is blocked, the Bills does not teleport and starts from where he stands.
        if (Geo.livre(ctx().nivel(), ent)) {
            Vec3 antes = b.m_20182_();
            b.m_6021_(ent.f_82479_, ent.f_82480_, ent.f_82481_);
            ctx().cue(Deixas.golpe("teleporte", b, antes, ent, 0.0, 4, 0xB07CFF, false));
            Sons.tocar(ctx(), ent, "dragonminez:tp_short", 1f, 0.9f);
        }
        b.m_21391_(escolhido, 360f, 360f);
        // o Bills mira no escolhido desde o inicio do teste
        b.m_6710_(escolhido);
        // The first strike comes 16 ticks after the ring opens.
        proximoGolpe = ctx().agora() + 16;
        if (solo && n.soloPausaSurto()) congelar();
        // ringue (no modo solo o anel vai sem raio)
        LsEnvio.cue(corrida, LsEnvio.de("ringue")
                .entidade(escolhido).em(centro)
                .raio(solo ? 0.0 : n.raio()).duracao(n.teste()).cor(0xB07CFF)
                .extra(Deixas.json("bills", b.m_19879_(), "nome",
                        escolhido.m_36316_().getName(), "solo", solo)).criar());
        Sons.tocar(ctx(), centro, "dragonminez:lockon", 1.2f, 0.8f);
    }

    /** Durante o teste o Bills lanca golpes do kit no escolhido; se ele morrer,
     *  sair da corrida ou da dimensao, o teste e cancelado. */
    private void teste(ChefeDesafioEntity b, int agora) {
        if (escolhido == null || !escolhido.m_6084_()
                || !ctx().emJogo().contains(escolhido) || escolhido.m_9236_() != ctx().nivel()) {
            fim(b, UmDeCadaVezRegras.Resultado.CANCELADO);
            return;
        }
        if (emGolpe() || !r.cabeGolpe() || agora < proximoGolpe) return;
        String canon = proximoGolpe(b);
        // golpe aceito: o proximo vem em 6 ticks; senao tenta de novo em 20
        if (canon != null && golpe(escolhido, canon)) proximoGolpe = agora + 6;
        else proximoGolpe = agora + 20;
    }

    /** Proximo golpe do teste, em ordem ciclica entre os golpes elegiveis. */
    @Nullable
    private String proximoGolpe(ChefeDesafioEntity b) {
        ChefeDef.FaseDef f = luta().fase();
        List<String> elegiveis = new ArrayList<>();
        for (String c : n.golpes()) {
            // Moves listed for the test but not defined on this boss are skipped.
            if (!luta().config().def.golpes.containsKey(c)) continue; // golpe ausente no chefe
            if (f == null || f.golpes.contains(c)) elegiveis.add(c);
        }
        // sem golpe do teste na fase: usa os golpes da propria fase
        if (elegiveis.isEmpty() && f != null) elegiveis.addAll(f.golpes);
        if (elegiveis.isEmpty()) return null;
        // floorMod keeps the index non-negative even if ordem wraps past Integer.MAX_VALUE. ordem
        // is never reset, so the cycle carries on across tests. With ordem 4 and 3 eligible moves,
        // index 1 is used.
        return elegiveis.get(Math.floorMod(ordem++, elegiveis.size()));
    }

    /** Arma o piparote: o Bills para, encara o escolhido e o aviso e enviado. */
    private void piparote(ChefeDesafioEntity b) {
        if (escolhido == null) {
            fim(b, UmDeCadaVezRegras.Resultado.CANCELADO);
            return;
        }
        neutro();
        r.piparote();
        // o Bills espera parado, nao corre atras do alvo
        b.controleExterno(true);
        b.m_21573_().m_26573_();
        b.m_21391_(escolhido, 360f, 360f);
        LsEnvio.cue(ctx().corrida(), LsEnvio.de("piparote")
                .entidade(escolhido).em(escolhido.m_20182_())
                .duracao(r.aviso()).cor(0xFFB547)
                .extra(Deixas.json("perfeita", perfeita, "bills", b.m_19879_())).criar());
        Sons.tocar(ctx(), b.m_20182_(), "dragonminez:ki_explosion_charge", 1f, 1.4f);
    }

    /** Impacto do piparote: o Bills teleporta pro lado do alvo e julga se ele
     *  esquivou ou aparou (nada mal) ou se leva o piparote. */
    private void impacto(ChefeDesafioEntity b) {
        ServerPlayer a = escolhido;
        if (a == null || !a.m_6084_() || !ctx().emJogo().contains(a)) {
            fim(b, UmDeCadaVezRegras.Resultado.CANCELADO);
            b.controleExterno(false);
            return;
        }
        // The landing spot is 1.3 blocks from the player, on the side facing the Bills.
        Vec3 alvo = a.m_20182_().m_82549_(Geo.dirH(a.m_20182_(), b.m_20182_())
                .m_82490_(1.3));
        Vec3 fut = Geo.chao(ctx().nivel(), alvo.m_82520_(0, 1.5, 0), 4.0);
        if (Geo.livre(ctx().nivel(), fut)) {
            b.m_6021_(fut.f_82479_, fut.f_82480_, fut.f_82481_);
            b.m_7618_(EntityAnchorArgument.Anchor.EYES, a.m_146892_());
        }
        Sons.tocar(ctx(), a.m_20182_(), "dragonminez:champions_zanzoken_tight", 1f, 1f);

        // The dodge is judged in game ticks. The parry in aparou uses wall-clock milliseconds.
        long agora = ctx().nivel().m_46467_();
        boolean esquivou = luta().h().esquivouEm(a, agora, perfeita);
        UmDeCadaVezRegras.Resultado res = UmDeCadaVezRegras.julgar(esquivou,
                aparou(a, b));
        if (res == UmDeCadaVezRegras.Resultado.NADA_MAL) {
            if (esquivou) {
                ctx().cue(Deixas.esquiva(true, a));
                // A perfect dodge is credited only for a dodge, never for a parry.
                ctx().pontuacao().perfeita(a.m_20148_());
            }
            ctx().pontuacao().objetivo(a.m_20148_());
            ctx().pontuacao().somar(a.m_20148_(), n.pontos());
            fim(b, res);
            b.controleExterno(false);
            // o Bills fica atordoado e aberto por um tempo
            atordoar(b, n.aberto());
            janelaLivre(n.aberto());
            ctx().anunciar("dsc.tem.bills.nada_mal", 2, Deixas.json("p", a.m_36316_().getName()));
            Sons.tocar(ctx(), b.m_20182_(), "dragonminez:parry", 1.2f, 1f);
            return; // jogada limpa, sem dano
        }
        // dano sem teto efetivo e empurrao pra longe do Bills
        luta().h().ferirComTeto(a, n.dano(), "piparote", Double.MAX_VALUE);
        Vec3 push = Geo.dirH(b.m_20182_(), a.m_20182_());
        Evasivos.ignorar(a, 10);
        a.m_20256_(push.m_82490_(n.empurra()).m_82520_(0, n.alto(), 0));
        // This flags the velocity change so the new motion reaches the client.
        a.f_19864_ = true;
        if (n.atordoa() > 0) luta().h().atordoar(a, n.atordoa());
        ctx().cue(Deixas.golpe("piparote", b, a.m_20182_(), a.m_20182_(),
                2.0, 8, 0xFFB547, true));
        Sons.tocar(ctx(), a.m_20182_(), "dragonminez:ki_explosion_impact", 1.4f, 1.3f);
        ctx().anunciar("dsc.tem.bills.piparote", 2, Deixas.json("p", a.m_36316_().getName()));
        fim(b, res);
        b.controleExterno(false);
    }

    /** Fim da vez: libera o alvo e marca o rodizio. CANCELADO nao conta como
     *  teste feito e espera so metade do intervalo. */
    private void fim(ChefeDesafioEntity b, UmDeCadaVezRegras.Resultado res) {
        if (escolhido != null) {
            if (res != UmDeCadaVezRegras.Resultado.CANCELADO)
                rodizio.testado(escolhido.m_20148_());
            LsEnvio.cue(ctx().corrida(), LsEnvio.de("teste_fim")
                    .entidade(escolhido).em(escolhido.m_20182_())
                    .duracao(30).extra(Deixas.json("r", res.id())).criar());
        }
        // remove o anel (re-envio com duracao 0), no centro ou na posicao do Bills
        LsEnvio.cue(ctx().corrida(), LsEnvio.de("ringue")
                .entidade(escolhido).em(centro == null ? b.m_20182_() : centro).duracao(0).criar());
        pararGolpe();
        ATIVOS.remove(b.m_20148_());
        escolhido = null;
        centro = null;
        // Integer division: an intervalo of 61 waits 30.
        if (res == UmDeCadaVezRegras.Resultado.CANCELADO) r.esperar(n.intervalo() / 2);
        else r.esperarIntervalo();
        // During a scene, release is left to the check in tick once the scene ends.
        if (!ctx().emCena()) descongelar();
    }

    /** Centro do ringue: anda do alvo em direcao ao cristal (ou ao centro da
     *  arena), ate o raio, e usa o primeiro ponto com espaco livre em volta;
     *  se nenhum couber, usa o chao onde o alvo esta. */
    private Vec3 lugarDoRingue(ServerPlayer a) {
        Vec3 alvo = ctx().corrida().dados().get("b.cristal") instanceof Entity c && c.m_6084_()
                ? c.m_20182_() : ctx().pontos().centro();
        Vec3 pos = a.m_20182_();
        Vec3 dir = Geo.dirH(pos, alvo);
        // The search is capped by both the distance and the raio. At distance 7 with raio 10 it
        // tries d = 0, 2, 4 and 6. The 0.01 lets a float sum that lands on teto still be tried.
        double teto = Math.min(Geo.distH(pos, alvo), n.raio());
        for (double d = 0; d <= teto + 0.01; d += 2.0) {
            Vec3 c = Geo.chao(ctx().nivel(), pos.m_82549_(dir.m_82490_(d)).m_82520_(0, 2, 0), 8.0);
            if (livre(c)) return c;
        }
        return Geo.chao(ctx().nivel(), pos.m_82520_(0, 2, 0), 8.0);
    }

    /** Ao menos 10 de 12 pontos na borda (85% do raio) livres e a ate 4 blocos
     *  de altura do centro. */
    private boolean livre(Vec3 c) {
        // There are 12 points, one every 30 degrees, at 0.85 raio (8.5 blocks for raio 10). Up to
        // two may fail.
        int ok = 0, passos = 12;
        for (int i = 0; i < passos; i++) {
            Vec3 p = Geo.chao(ctx().nivel(), Geo.polar(c,
                    2 * Math.PI * i / passos, n.raio() * 0.85).m_82520_(0, 2, 0), 6.0);
            if (Geo.livre(ctx().nivel(), p) && Math.abs(p.f_82480_ - c.f_82480_) <= 4.0) ok++;
        }
        return ok >= passos - 2;
    }

    /** Paredes do ringue: empurra jogadores conforme a regra de parede e os mobs
     *  pra fora; traz o Bills de volta se ele se afastar do centro. */
    private void paredes(ChefeDesafioEntity b) {
        for (ServerPlayer p : ctx().emJogo()) {
            if (p.m_9236_() != ctx().nivel()) continue;
            // s = 0 leaves the player alone. Otherwise the sign picks the direction: positive
            // pushes away from the centre, negative pulls toward it.
            int s = UmDeCadaVezRegras.parede(Geo.distH(p.m_20182_(), centro),
                    n.raio(), p == escolhido, 0.6);
            // Players more than raio above or below the centre are ignored.
            if (s == 0 || Math.abs(p.m_20186_() - centro.f_82480_) > n.raio()) continue;
            Vec3 dir = Geo.dirH(centro, p.m_20182_()).m_82490_(s * n.parede());
            // Vertical speed is kept but never goes below 0.05, so the push lifts the player
            // slightly.
            p.m_20334_(dir.f_82479_, Math.max(0.05, p.m_20184_().f_82480_), dir.f_82481_);
            p.f_19864_ = true;
        }
        for (DsUnidade u : ctx().unidades())
            if (!u.rank().chefe() && u.entidade() instanceof Mob m) {
                // Every mob inside raio+0.6 is pushed outward, whatever its side.
                if (Geo.distH(m.m_20182_(), centro) >= n.raio() + 0.6
                        || Math.abs(m.m_20186_() - centro.f_82480_) > n.raio()) continue;
                Vec3 dir = Geo.dirH(centro, m.m_20182_()).m_82490_(n.parede());
                m.m_20334_(dir.f_82479_, Math.max(0.05, m.m_20184_().f_82480_), dir.f_82481_);
                m.f_19864_ = true;
            }
        // o Bills volta pra metade do raio se chegar perto da borda
        if (Geo.distH(b.m_20182_(), centro) > n.raio() - 1.0) {
            Vec3 to = centro.m_82549_(Geo.dirH(centro,
                    b.m_20182_()).m_82490_(n.raio() * 0.5));
            // Only X and Z are corrected. The Bills keeps his current height.
            b.m_6021_(to.f_82479_, b.m_20186_(), to.f_82481_);
        }
    }

    /** Congela os mobs (sem IA, sem caminho) no teste solo. */
    private void congelar() {
        // os mobs perto do cristal (ou do centro da arena) sao afastados ate o recuo
        Vec3 recuo = ctx().corrida().dados().get("b.cristal") instanceof Entity c && c.m_6084_()
                ? c.m_20182_() : ctx().pontos().centro();
        for (DsUnidade u : ctx().unidades())
            if (!u.rank().chefe() && u.entidade() instanceof Mob m && !m.m_21525_()) {
                if (Geo.distH(m.m_20182_(), recuo) < n.soloRecuo()) {
                    Vec3 to = Geo.chao(ctx().nivel(), recuo.m_82549_(Geo.dirH(recuo,
                            m.m_20182_()).m_82490_(n.soloRecuo())).m_82520_(0, 2, 0), 8.0);
                    if (Geo.livre(ctx().nivel(), to)) m.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
                }
                m.m_21557_(true);
                m.m_21573_().m_26573_();
                u.dados().put(PARADO, true);
            }
        congelou = true;
    }

    /** Solta os mobs congelados. Durante uma cena so marca a unidade para nao
     *  voltar sem IA depois. */
    private void descongelar() {
        // This can be called more than once. Only the first call after congelar does anything.
        if (!congelou) return;
        congelou = false;
        boolean continuo = ctx().emCena();
        for (DsUnidade u : ctx().unidades()) {
            if (u.dados().remove(PARADO) != null && u.entidade() instanceof Mob m) {
                if (continuo) u.dados().put("a.noAiAntes", false);
                else m.m_21557_(false);
            }
        }
    }

    /** Aparou o piparote: bloqueando, sem atordoamento, de frente pro Bills e
     *  dentro da janela de parry do mod (mais o extra da linhagem). */
    static boolean aparou(ServerPlayer a, LivingEntity b) {
        // Any runtime or linkage failure counts as no parry.
        try {
            StatsData d = Mitigacao.dados(a);
            if (d == null || d.getStatus() == null) return false;
            Status s = d.getStatus();
            if (!s.isBlocking() || s.isStunEffect()) return false;
            CombatConfig cc = ConfigManager.getCombatConfig();
            // A null setting counts as parrying turned off.
            if (!Boolean.TRUE.equals(cc.getEnableParrying())) return false;
            Vec3 dir = b.m_20182_().m_82546_(a.m_20182_());
            // Zero length is rejected before normalising. A dot product of 0 or less means the
            // Bills is at 90 degrees or behind.
            if (dir.m_82556_() < 1.0E-6 || a.m_20154_().m_82526_(dir.m_82541_()) <= 0.0)
                return false; // tem que estar de frente pro Bills
            DamageSource src =
                    a.m_269291_().m_269333_(b);
            // A config window of 150 ms plus a lineage extra of 50 ms allows 200 ms since the last
            // block.
            int janela = cc.getParryWindowMs()
                    + LinhagemServico.janelaExtraMs(a, TipoDefesa.PARRY, b, src);
            return System.currentTimeMillis() - s.getLastBlockTime() <= janela
                    && !LinhagemServico.semParry(a, b);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Registra o momento do ataque de um jogador. */
    public static void atacou(DsCorrida corrida, ServerPlayer a) {
        if (corrida == null || a == null) return;
        // A value under this key that is not a Map is replaced by a new map.
        Map<UUID, Integer> m = corrida.dados().get(CHAVE_ATAQUES) instanceof Map<?, ?> x
                ? (Map<UUID, Integer>) x : null;
        if (m == null) {
            m = new HashMap<>();
            corrida.dados().put(CHAVE_ATAQUES, m);
        }
        m.put(a.m_20148_(), corrida.real());
    }

    static Map<UUID, Integer> ataques(DsCorrida corrida) {
        // When absent this is an immutable empty map, so callers must not write to it.
        return corrida.dados().get(CHAVE_ATAQUES) instanceof Map<?, ?> m
                ? (Map<UUID, Integer>) m : Map.of();
    }

    /** Filtro de prioridade: durante um teste, o Bills so bate no escolhido e
     *  so o escolhido bate no Bills. */
    public static boolean filtrar(@Nullable LivingEntity quemAtaca,
                                  @Nullable LivingEntity alvo) {
        // true means the hit is filtered out. Non-player targets and non-player attackers are
        // never filtered.
        if (ATIVOS.isEmpty() || quemAtaca == null || alvo == null) return false;
        // The attacker is looked up first, so a Bills hitting a Bills is judged as the attacker.
        UmDeCadaVez luta = ATIVOS.get(quemAtaca.m_20148_());
        if (luta != null) { // o Bills vai bater: so no jogador escolhido
            return luta.escolhido != null && alvo instanceof ServerPlayer
                    && alvo != luta.escolhido;
        }
        luta = ATIVOS.get(alvo.m_20148_()); // tentaram bater no Bills
        return luta != null && luta.escolhido != null
                && quemAtaca instanceof ServerPlayer && quemAtaca != luta.escolhido;
    }

    /** Cancelar: libera tudo. */
    @Override
    protected void aoCancelar() {
        ChefeDesafioEntity b = chefe();
        if (b != null) {
            ATIVOS.remove(b.m_20148_());
            b.controleExterno(false);
        }
        // tira o anel se havia ringue ou escolhido
        if (centro != null || escolhido != null)
            LsEnvio.cue(ctx().corrida(), LsEnvio.de("ringue")
                    .entidade(escolhido).em(centro == null ? Vec3.f_82478_ : centro)
                    .duracao(0).criar());
        escolhido = null;
        centro = null;
        descongelar();
    }

    /** Reset de estado estatico. */
    public static void limparTodos() {
        // ATIVOS is static and outlives instances, so stale entries would keep filtering attacks.
        ATIVOS.clear();
    }
}
