package com.dragonminez.champions.desafios.conteudo.chefe;

import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Geo;
import com.dragonminez.champions.desafios.conteudo.base.Sons;
import com.dragonminez.champions.desafios.conteudo.base.Tema;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;
import com.dragonminez.champions.desafios.tematicas.rift.EsferaGuardiaoEntity;
import com.dragonminez.champions.desafios.tematicas.rift.EsferaRegras;
import com.dragonminez.champions.desafios.tematicas.rift.RiftConfig;
import com.dragonminez.champions.desafios.tematicas.rift.RiftCues;
import com.dragonminez.champions.desafios.tematicas.rift.RiftEntidades;
import com.dragonminez.champions.desafios.tematicas.rift.RiftRelogio;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A Esfera do Guardião (o objetivo da sala).
 *
 * <p>A regra da posse mora em {@link EsferaRegras}. Este evento liga a regra ao mundo: a entidade
 * da esfera, a fase dormente do chefe e o despertar, o carregador virando alvo à força, o tique
 * contado pelo relógio dilatável e o golpe forte. E solta cada borda (portador <i>e</i> entidade)
 * ao acabar.
 */
public final class RiftEsferaGuardiao extends EventosFase.Evento {

    public static final String TORCAO = "esfera";

    /**
     * One entry per current carrier, pointing to the event it carries. Removals pass this event,
     * so an entry now held by another sphere is kept.
     */
    private static final Map<UUID, RiftEsferaGuardiao> POR_PORTADOR = new HashMap<>();

    /** Todas as esferas vivas. */
    private static final List<RiftEsferaGuardiao> ATIVAS = new ArrayList<>();

    final RiftConfig.Esfera cfg;
    final EsferaRegras regras;
    final EsferaGuardiaoEntity esfera;

    /** Relógio dilatável da esfera. */
    private final RiftRelogio relogio = new RiftRelogio();

    /** Estrelas desta colocação. */
    private final int estrelas;

    // ===== Despertar =================================================
    /** A fase em que o chefe estava quando a esfera ligou. */
    @Nullable private final ChefeDef.FaseDef primeira;
    /** A fase de poder, a seguinte à primeira quando a forma muda. */
    @Nullable private final ChefeDef.FaseDef poder;
    /** A fase dormente, montada a partir da primeira e da de poder. */
    @Nullable private final ChefeDef.FaseDef dormente;
    /** O desfecho original da primeira fase, guardado para ser restaurado. */
    private final String proximaOriginal;
    /** O chefe já dormiu neste evento (aviso uma vez). */
    private boolean dormindo;
    /** O despertar aconteceu. */
    private boolean desperto;
    /**
     * A esfera assentou no pedestal durante a fase dormente. Marcado dentro do tique do evento;
     * a troca de fase só acontece no {@link #posTique()}.
     */
    private boolean despertarPendente;
    /** A posição do tique passado, de onde parte a varredura de colisão do passe. */
    private Vec3 posAntes;
    /** Quem está carregando. */
    @Nullable private UUID portador;

    private RiftEsferaGuardiao(LutaChefe luta, RiftConfig.Esfera cfg, EsferaGuardiaoEntity esfera,
            Vec3 pedestal, int estrelas) {
        // The shell definition carries only the type; all behaviour lives in this class.
        super(luta.diretor(), casca());
        this.cfg = cfg;
        this.esfera = esfera;
        this.estrelas = estrelas;
        this.regras = new EsferaRegras(cfg, pedestal, luta.ctx().pontos().centro());
        // Overwritten at the start of every tick before the sweep reads it.
        this.posAntes = pedestal;
        // O despertar só existe se a fase seguinte tem outra forma.
        ChefeDef.FaseDef atual = luta.fase();
        ChefeDef.FaseDef depois = atual == null ? null
                : ChefeConfig.proxima(luta.config().def, atual, luta.config().tier);
        this.primeira = atual;
        this.proximaOriginal = atual == null || atual.proxima == null ? "" : atual.proxima;
        // Awakening needs the option on, a current phase, a following phase for this tier and a
        // change of forma. Otherwise poder and dormente stay null and despertar() does nothing.
        if (cfg.despertar() && atual != null && depois != null && !depois.forma.equals(atual.forma)) {
            this.poder = depois;
            this.dormente = dormente(luta.config().def, atual, depois, luta.config().tier);
            // A dormente entra nas alternativas do chefe para o motor poder trocar para ela.
            luta.config().def.alternativas.put(dormente.id, dormente);
        } else {
            this.poder = null;
            this.dormente = null;
        }
        this.esfera.definirEstrelas(estrelas);
        this.esfera.definirPedestal(pedestal);
        this.esfera.definirGuardiao(luta.entidade().m_19879_());
        // State 0 is the pedestal state (see the map in aplicarNaEntidade); -1 means no carrier.
        this.esfera.definirEstado((byte) 0, -1);
        if (cfg.alvoCarregador()) {
            // The supplier is read later, so it always returns the current carrier. soltarTudo
            // clears it with null.
            luta.h().alvoForcado(this::carregador);
        }
    }

    /** A casca é um {@code EventoDef} inerte: só o tipo vale. */
    private static ChefeDef.EventoDef casca() {
        ChefeDef.EventoDef def = new ChefeDef.EventoDef();
        def.tipo = "rift_esfera_guardiao";
        return def;
    }

    /**
     * A fase dormente: forma, golpes, passivas e fatores da fase base; fatia, gatilhos,
     * transição e nível mínimo da fase de poder; sem música, falas nem som de transição, e
     * com o desfecho da fase de poder.
     */
    static ChefeDef.FaseDef dormente(ChefeDef def, ChefeDef.FaseDef base, ChefeDef.FaseDef poder, int tier) {
        ChefeDef.FaseDef d = new ChefeDef.FaseDef();
        // A poder phase with id "p2" gives a dormant id "p2_dormente".
        d.id = poder.id + "_dormente";
        d.forma = base.forma;
        d.fatia = poder.fatia;
        // Lists are copied so later edits to the dormant phase do not reach the base or power
        // phase lists.
        d.golpes = new ArrayList<>(base.golpes);
        d.passivas = new ArrayList<>(base.passivas);
        d.aosVida = new ArrayList<>(poder.aosVida);
        d.aoZerar = poder.aoZerar;
        d.aoIniciar = null;
        d.musica = "";
        d.falas = new ArrayList<>();
        d.transicao = poder.transicao;
        d.somTransicao = "";
        d.recargaFator = base.recargaFator;
        d.avisoFator = base.avisoFator;
        d.escalaExtra = base.escalaExtra;
        d.furia = false;
        d.tierMin = poder.tierMin;
        // The dormant phase's own outcome goes past poder, to whatever follows poder for this
        // tier, or "" when nothing does. Poder is reached only through the awakening in posTique.
        ChefeDef.FaseDef fim = ChefeConfig.proxima(def, poder, tier);
        d.proxima = fim == null ? "" : fim.id;
        return d;
    }

    /** {@link #TORCAO} quando a esfera vale nesta etapa do Rift; senão, o padrão. */
    public static String torcao(SalaCtx ctx, String porPadrao) {
        // Any runtime failure while reading the config falls back to the default.
        try {
            if (ctx == null || !ctx.corrida().rift()) {
                return porPadrao;
            }
            return RiftConfig.esfera(Tema.bruto(ctx)).sala(ctx.etapa()) ? TORCAO : porPadrao;
        } catch (RuntimeException ruim) {
            return porPadrao;
        }
    }

    /**
     * Liga a esfera a uma luta de chefe, se a configuração a ativa. A entidade nasce antes do
     * evento: se ela não nascer, não há evento.
     */
    public static void ligar(@Nullable LutaChefe luta) {
        if (luta == null) {
            return;
        }
        SalaCtx ctx = luta.ctx();
        RiftConfig.Esfera cfg = RiftConfig.esfera(Tema.bruto(ctx));
        if (!cfg.ativo() || RiftEntidades.ESFERA == null) {
            return;
        }
        Vec3 pedestal = pedestal(ctx, cfg);
        // Spawned 0.4 below the pedestal point, the same offset aplicarNaEntidade keeps.
        EsferaGuardiaoEntity entidade = ctx.objeto(RiftEntidades.ESFERA, pedestal.m_82492_(0.0, 0.4, 0.0));
        // No entity means no event: nothing goes into the director or ATIVAS.
        if (entidade == null) {
            LogUtils.getLogger().warn("[Desafios/A4] esfera do guardião: não nasceu (teto de entidades?)");
            return;
        }
        RiftEsferaGuardiao evento = new RiftEsferaGuardiao(luta, cfg, entidade, pedestal,
                cfg.estrelas(ctx.etapa(), luta.config().chefeId));
        luta.diretor().passivos.add(evento);
        ATIVAS.add(evento);
        luta.h().anunciar("dsc.anuncio.esfera_guardiao", 2, Deixas.json("n", evento.estrelas));
    }

    /**
     * Marcador {@code pilar}; sem ele, a partir do centro na direção da entrada, girando até
     * achar chão livre.
     */
    static Vec3 pedestal(SalaCtx ctx, RiftConfig.Esfera cfg) {
        List<Vec3> pilares = ctx.pontos().extras("pilar");
        Vec3 ancora;
        // The first pilar marker wins; the free-ground search runs only without one.
        if (!pilares.isEmpty()) {
            ancora = pilares.get(0);
        } else {
            Vec3 centro = ctx.pontos().centro();
            Vec3 dir = Geo.dirH(centro, ctx.pontos().entrada());
            ancora = centro.m_82549_(dir.m_82490_(cfg.distPedestal()));
            // Alterna os lados, abrindo o ângulo a cada tentativa.
            for (int i = 0; i < 6 && !Geo.livre(ctx.nivel(),
                    Geo.chao(ctx.nivel(), ancora.m_82520_(0.0, 2.0, 0.0), 8.0).m_82520_(0.0, 0.1, 0.0)); i++) {
                double ang = Math.atan2(dir.f_82481_, dir.f_82479_) + (i % 2 == 0 ? 1 : -1) * (0.5 + i * 0.35);
                ancora = Geo.polar(centro, ang, cfg.distPedestal());
            }
        }
        Vec3 chao = Geo.chao(ctx.nivel(), ancora.m_82520_(0.0, 2.0, 0.0), 8.0);
        return chao.m_82520_(0.0, 1.1, 0.0);
    }

    /** O evento da esfera que este jogador carrega. */
    @Nullable
    public static RiftEsferaGuardiao doPortador(@Nullable UUID quem) {
        return quem == null ? null : POR_PORTADOR.get(quem);
    }

    /** Passe: só quem carrega passa, na direção em que olha. */
    public boolean passar(ServerPlayer jogador) {
        // Only the carrier per the rules may pass; anyone else gets false and nothing changes.
        if (fim || jogador == null || !jogador.m_20148_().equals(regras.portador())) {
            return false;
        }
        tratar(regras.passar(jogador.m_20148_(), jogador.m_20154_()));
        // Synced right away so the pass shows without waiting for the next tick.
        aplicarNaEntidade();
        return true;
    }

    /** O jogador carrega a esfera agora. */
    public boolean carregando(ServerPlayer jogador) {
        return !fim && jogador != null && jogador.m_20148_().equals(regras.portador());
    }

    /** Golpe forte vindo deste jogador: repassa às regras. */
    public void golpeForte(ServerPlayer jogador) {
        if (fim || jogador == null) {
            return;
        }
        tratar(regras.golpeForte(jogador.m_20148_()));
        aplicarNaEntidade();
    }

    public double golpeForteFracao() {
        return cfg.golpeForte();
    }

    /** A esfera não prende a fase. */
    @Override
    boolean bloqueia() {
        return false;
    }

    @Override
    void tick() {
        t++;
        // Vitória: solta tudo e a entidade some junto.
        if (l.vencido()) {
            soltarTudo();
            fim = true;
            if (esfera.m_6084_()) {
                esfera.m_146870_();
            }
            return;
        }
        // The entity vanished some other way: the event ends, and there is nothing left to remove.
        if (!esfera.m_6084_()) {
            soltarTudo();
            fim = true;
            return;
        }
        // dt in seconds at 20 steps per second; a step of 10 gives dt = 0.5.
        double dt = relogio.passo(RiftChefes.agoraReal()) / 20.0;
        posAntes = regras.pos(); // a trilha começa onde a esfera estava
        tratar(regras.tick(dt, 1, jogadores()));
        // Varredura de colisão do passe, da posição anterior até a nova.
        if (regras.estado() == EsferaRegras.Estado.PASSE) {
            Vec3 de = posAntes;
            Vec3 para = regras.pos();
            // No ray on a near-zero move.
            if (de.m_82557_(para) > 1e-6) {
                HitResult raio = ctx().nivel().m_45547_(new ClipContext(
                        de, para, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, (Entity) null));
                if (raio.m_6662_() == HitResult.Type.BLOCK) {
                    // Recua 0.4 do ponto de impacto, contra a direção do voo.
                    regras.bateu(raio.m_82450_().m_82546_(para.m_82546_(de).m_82541_().m_82490_(0.4)));
                }
            }
        }
        aplicarNaEntidade();
        // Runs after the entity update, so marks it changes reach the entity on the next sync.
        despertar();
        // O chefe mira o carregador, a menos que esteja em controle externo.
        ServerPlayer cara = carregador();
        if (cara != null && cfg.alvoCarregador() && !v().emControleExterno()) {
            v().m_6710_(cara);
        }
    }

    private List<EsferaRegras.Jogador> jogadores() {
        List<EsferaRegras.Jogador> lista = new ArrayList<>();
        UUID cara = regras.portador();
        for (ServerPlayer jogador : l.h().jogadores()) {
            // Altura sobre o chão, só do portador (99 quando não há chão abaixo).
            double altura = 0.0;
            if (jogador.m_20148_().equals(cara)) {
                Vec3 pos = jogador.m_20182_();
                Vec3 chao = Geo.chao(ctx().nivel(), pos, 48.0);
                altura = chao == pos ? 99.0 : Math.max(0.0, pos.f_82480_ - chao.f_82480_);
            }
            lista.add(new EsferaRegras.Jogador(jogador.m_20148_(), jogador.m_20182_(),
                    jogador.m_20206_(), altura, true));
        }
        return lista;
    }

    @Nullable
    private ServerPlayer carregador() {
        UUID quem = regras.portador();
        if (quem == null) {
            return null;
        }
        for (ServerPlayer jogador : l.h().jogadores()) {
            if (jogador.m_20148_().equals(quem)) {
                return jogador;
            }
        }
        return null;
    }

    private void tratar(List<EsferaRegras.Evento> eventos) {
        for (EsferaRegras.Evento ev : eventos) {
            Vec3 aqui = regras.pos();
            switch (ev.tipo()) {
                case PEGOU, PEGOU_PASSE -> {
                    // The previous carrier's entry is removed only if it still points to this
                    // event.
                    if (portador != null) {
                        POR_PORTADOR.remove(portador, this);
                    }
                    portador = ev.quem();
                    if (portador != null) {
                        POR_PORTADOR.put(portador, this);
                    }
                    Sons.tocar(ctx(), aqui, ev.tipo() == EsferaRegras.Tipo.PEGOU
                            ? "dragonminez:absorb1" : "dragonminez:pip_menu", 1.1F, 1.0F);
                    ServerPlayer cara = carregador();
                    // Only a pickup from the ground is announced; a caught pass gets just the
                    // sound and cue.
                    if (ev.tipo() == EsferaRegras.Tipo.PEGOU && cara != null) {
                        l.h().anunciar("dsc.anuncio.esfera_pegou", 2,
                                Deixas.json("nome", cara.m_36316_().getName()));
                    }
                    cue("pegou", cara);
                }
                case PASSOU -> {
                    if (portador != null) {
                        POR_PORTADOR.remove(portador, this);
                    }
                    portador = null;
                    Sons.tocar(ctx(), aqui, "dragonminez:tp_short", 1.0F, 1.2F);
                    cue("passou", null);
                }
                case CAIU, ESCAPOU -> {
                    if (portador != null) {
                        POR_PORTADOR.remove(portador, this);
                    }
                    portador = null;
                    Sons.tocar(ctx(), aqui, "dragonminez:block2", 1.0F, 0.9F);
                    cue(ev.tipo() == EsferaRegras.Tipo.CAIU ? "caiu" : "escapou", null, "motivo", ev.motivo());
                }
                case VOLTOU -> {
                    Sons.tocar(ctx(), aqui, "dragonminez:confirm_menu", 1.0F, 0.9F);
                    if (!desperto) { // depois do despertar a sala não anuncia mais a esfera
                        l.h().anunciar("dsc.anuncio.esfera_voltou", 1, "");
                    }
                    cue("voltou", null);
                }
                // Other event types change nothing here.
                default -> {
                }
            }
        }
    }

    /** Envia a deixa da esfera: o evento, quem (id da entidade ou -1) e os extras. */
    private void cue(String ev, @Nullable ServerPlayer quem, Object... extras) {
        // Keys and values alternate: with extras ("motivo", m) the array is [ev, e, quem, id,
        // motivo, m].
        Object[] base = new Object[4 + extras.length];
        base[0] = "ev"; base[1] = ev;
        base[2] = "quem"; base[3] = quem == null ? -1 : quem.m_19879_();
        System.arraycopy(extras, 0, base, 4, extras.length);
        ctx().cue(RiftCues.de("esfera", esfera, regras.pos(), 20, 0x5FE3F0, Deixas.json(base)));
    }

    /**
     * Estado, posição, progresso e marcas na entidade. A posição só se move fora do estado
     * carregado.
     */
    private void aplicarNaEntidade() {
        if (!esfera.m_6084_()) {
            return;
        }
        // Estado das regras → byte de estado da entidade.
        byte[] mapa = new byte[EsferaRegras.Estado.values().length];
        mapa[EsferaRegras.Estado.PEDESTAL.ordinal()] = 0;
        mapa[EsferaRegras.Estado.CARREGADA.ordinal()] = 1;
        mapa[EsferaRegras.Estado.PASSE.ordinal()] = 2;
        mapa[EsferaRegras.Estado.ROLANDO.ordinal()] = 3;
        ServerPlayer cara = carregador();
        esfera.definirEstado(mapa[regras.estado().ordinal()], cara == null ? -1 : cara.m_19879_());
        if (regras.estado() != EsferaRegras.Estado.CARREGADA) {
            // A entidade fica 0.4 abaixo da posição das regras.
            Vec3 p = regras.pos().m_82492_(0.0, 0.4, 0.0);
            if (p.m_82557_(esfera.m_20182_()) > 1e-5) { // sem empurrão em tique parado
                esfera.m_7678_(p.f_82479_, p.f_82480_, p.f_82481_, esfera.m_146908_(), 0.0F);
            }
        }
        esfera.definirProgresso((float) regras.progresso());
        // Mark bits 1, 2 and 4 carry dormant, awake, and lifted above 0.01.
        esfera.definirMarca(1, dormindo);
        esfera.definirMarca(2, desperto);
        esfera.definirMarca(4, regras.alto() > 0.01);
    }

    // ===== Despertar =================================================

    /**
     * Acompanha a fase do chefe: na primeira, desvia o desfecho para a dormente enquanto a
     * esfera está fora; na dormente, avisa uma vez e marca o despertar quando a esfera volta
     * ao pedestal; na de poder, encerra o despertar.
     */
    private void despertar() {
        // desperto is never cleared, so once awake this does nothing for the rest of the event.
        if (dormente == null || poder == null || primeira == null || desperto) {
            return;
        }
        ChefeDef.FaseDef agora = l.fase();
        if (agora == primeira) {
            // Written every tick: while the sphere is out, the first phase ends into the dormant
            // one; once it is back, the original outcome returns.
            primeira.proxima = regras.fora() ? dormente.id : proximaOriginal;
            return;
        }
        if (agora == dormente) {
            if (!dormindo) {
                dormindo = true;
                l.h().anunciar("dsc.anuncio.tamagami_dorme", 2, "");
                cue("dorme", null);
            }
            // Só marca; a troca de fase fica para o posTique.
            if (regras.noPedestal() && !v().invulneravel()) {
                despertarPendente = true;
            }
            return;
        }
        // Reaching poder another way, such as the first phase ending with the sphere home, also
        // counts as awake.
        if (agora == poder) {
            desperto = true;
            dormindo = false;
            primeira.proxima = proximaOriginal;
        }
    }

    /** A troca postergada para a fase de poder, depois do tique. */
    void posTique() {
        if (!despertarPendente) {
            return;
        }
        // Cleared first, so a mark is used up even when the checks below reject it.
        despertarPendente = false;
        // Rechecked because the fight or phase may have changed since the mark was set.
        if (fim || l.vencido() || l.encerrado() || poder == null || primeira == null
                || l.fase() != dormente || v().invulneravel()) {
            return;
        }
        dormindo = false;
        desperto = true;
        primeira.proxima = proximaOriginal;
        l.h().anunciar("dsc.anuncio.tamagami_desperta", 3, "");
        cue("desperta", null);
        // A fase de poder nasce com a fração atual da fase (mínimo 5%).
        l.transicao(poder.id, Math.max(0.05, l.fracaoFase()), 0);
        aplicarNaEntidade();
    }

    /** Cópia das esferas ativas. */
    static List<RiftEsferaGuardiao> ativas() {
        // A copy, so callers can iterate while events leave ATIVAS.
        return List.copyOf(ATIVAS);
    }

    /** Solta o portador, devolve a esfera, restaura o desfecho e tira o alvo forçado. */
    private void soltarTudo() {
        if (portador != null) {
            POR_PORTADOR.remove(portador, this);
        }
        portador = null;
        regras.voltarJa();
        if (primeira != null) {
            primeira.proxima = proximaOriginal;
        }
        l.h().alvoForcado(null);
        ATIVAS.remove(this);
    }

    @Override
    void cancelar() {
        // Unlike soltarTudo alone, cancelling also removes the entity.
        super.cancelar();
        soltarTudo();
        if (esfera.m_6084_()) {
            esfera.m_146870_();
        }
    }

    @Override
    EventosFase.Painel painel() {
        // No panel once awake or ended.
        if (desperto || fim) {
            return null;
        }
        ServerPlayer cara = carregador();
        return switch (regras.estado()) {
            case PEDESTAL -> new EventosFase.Painel("dsc.obj.esfera_pegar",
                    Deixas.json("n", estrelas), 0, 0, (float) regras.progresso());
            case CARREGADA -> new EventosFase.Painel("dsc.obj.esfera_carrega",
                    Deixas.json("nome", cara == null ? "?" : cara.m_36316_().getName()), 0, 0,
                    (float) (1.0 - regras.progresso()));
            case PASSE -> new EventosFase.Painel("dsc.obj.esfera_passe", "", 0, 0, -1.0F);
            case ROLANDO -> new EventosFase.Painel("dsc.obj.esfera_volta", "", 0, 0,
                    (float) (1.0 - regras.progresso()));
        };
    }

    static void limpar() {
        // Static state only; spawned entities are not touched.
        POR_PORTADOR.clear();
        ATIVAS.clear();
    }
}
