package com.dragonminez.champions.bosses.leviata;

import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.comum.BossesRegras;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.fenda.AbismoMapa;
import com.dragonminez.champions.bosses.fenda.ArenaAbismo;
import com.dragonminez.champions.bosses.fenda.SalaServico;
import com.dragonminez.champions.bosses.luta.ContaServidor;
import com.dragonminez.champions.bosses.luta.DanoJusto;
import com.dragonminez.champions.bosses.luta.EncontroPublico;
import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.champions.bossfight.AjusteEncontro;
import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.bossfight.BossFightDefs;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.rede.DsCueS2C;
import com.dragonminez.champions.desafios.rede.DsRede;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lógica de servidor da luta contra a Leviatã numa frente: chegada, trocas de estação,
 * golpes e seus danos, lajes que caem com o sopro e as crias que nascem pela barra.
 */
final class LeviataLuta {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses");

    /** Alcance de rastreio do corpo (o serviço recebe o quadrado). */
    private static final double RASTREIO = 420D;
    private static final double BOTE_TRANSICAO = 0.50D;
    private static final double TF_GOLPE = 0.35D;
    private static final double TF_ASSENTA = 0.45D;
    private static final double TF_SOPRO = 0.60D;
    private static final double TF_VIRADA = 0.60D;
    /** Intervalo entre atualizações do olhar. */
    private static final long OLHAR_MS = 500L;
    /** Quanto o alvo precisa andar (no espaço do rig) pra o olhar ser mandado de novo. */
    private static final double OLHAR_PASSO = 3D;
    /** Atraso (s, depois do início do golpe) de cada ponto da chuva. */
    static final double[] CHUVA_DELTA = {0.1D, 0.5D, 0.9D, 0.25D, 0.7D, 1.1D};
    /** As lajes que caem com o sopro, na ordem em que caem quando o sopro não acerta nenhuma. */
    private static final String[] LAJES = {"laje_leste", "laje_oeste", "laje_l2", "laje_o2"};
    /** Centro de cada laje no espaço do rig (x, y, z). */
    private static final double[][] LAJE_FOCO = {
            {33, 23, -39},   // laje_leste
            {-29, 14, -39},   // laje_oeste
            {72, 6, -2},   // laje_l2
            {-72, 8, -4}    // laje_o2
    };

    /** O evento dono da luta. */
    final EventoBoss ev;
    /** A frente do evento em que a luta corre. */
    final EventoBoss.Frente f;
    LeviataCorpoEntity corpo;

    private final ServerLevel nivel;
    /** Conversão entre o mundo e o espaço do rig. */
    private final LeviataMapa mapa;
    private final LeviataAjustes aj;
    /** A definição da luta, já ajustada. */
    private final BossFightDef def;
    private final Random rnd = new Random();

    /** Em que parte da luta o corpo está (0, 1 ou 2). */
    private int estacao = 0;
    /** Quando a luta foi criada. */
    private long nascidoMs;
    /** Sem cena, o corpo chega sozinho depois desse tempo com lutadores no elenco. */
    private static final long CHEGADA_SEM_CENA_MS = 40_000L;
    /** Quando o elenco deixou de estar vazio pela primeira vez. */
    private long primeiroElencoMs;
    private long proximoOlharMs;
    /** Último ponto para onde o olhar foi mandado (espaço do rig); NaN = nenhum. */
    private double olharX = Double.NaN, olharY, olharZ;

    // Gatilhos da luta (cada um dispara uma vez)

    private boolean chegou, mergulhou, subiu;
    private boolean abertoAntes;
    /** Peças da arena derrubadas pelo bote e pela cauda. */
    private boolean colunataCaiu, ruinaCaiu;
    /** Estalactites em cena (0..3). */
    private int estalactites;
    /** Quando o servidor pode forçar cada golpe de novo. */
    private long proximoSoproMs, proximaVarreduraMs, proximasPresasMs, proximoSelandoMs;

    /** Quais levas de crias já vieram (cada uma uma vez, ao cruzar a barra). */
    private final boolean[] levas;

    /** Quais lajes já caíram. */
    private final boolean[] lajeCaiu = new boolean[LAJES.length];
    /** A laje do sopro atual que ainda não caiu (-1 = nenhuma pendente) e quando ela racha/cai. */
    private int lajePendente = -1;
    private long lajeRachaMs, lajeCaiMs;

    /** Último dash de cada lutador (escapa dos anéis do grito). */
    private final Map<UUID, Long> dashes = new HashMap<>();

    // O golpe em curso

    /** Id do golpe (chave do BossFightDef) e a receita. Vazio = corpo sem golpe. */
    private String golpe = "";
    private BossFightDef.Golpe g;
    /** Quando o golpe começou (relógio da coreografia). */
    private double t0Golpe;
    /** Aviso atual do golpe (s). */
    private double avisoS;
    /** Tempo que o golpe fica depois do aviso (s). */
    private double ficaS;
    /** A mira já travou (a partir daí ela não segue mais o alvo). */
    private boolean travou;
    private boolean impactou;
    /** O golpe já foi solto. */
    private boolean soltou;
    /** Quem o golpe segue. */
    private ServerPlayer alvo;
    /** Mira do golpe no mundo. */
    private Vec3 miraW = Vec3.f_82478_;
    private long proximaMiraMs;
    /** Quem já sofreu o dano desse golpe (não repete no mesmo golpe). */
    private final Set<UUID> atingidos = new HashSet<>();
    /** Quem já levou dano de cada anel do grito. */
    private final List<Set<UUID>> atingidosAnel = new ArrayList<>();
    /** Pontos da chuva no mundo (x, y, z por ponto). */
    private double[] pontosChuva = new double[0];
    private final boolean[] chuvaFeita = new boolean[CHUVA_DELTA.length];
    private final boolean[] chuvaAvisada = new boolean[CHUVA_DELTA.length];

    // Acompanhamento dos efeitos

    /** Posição anterior da parte que varre (pra medir o rastro entre ticks). */
    private double rAntes, xAntes, zAntes;
    private boolean temAntes;
    private long proximaPuxadaMs;
    /** Sopro em curso e se ele foi interrompido com a guarda aberta. */
    private boolean noSopro, soproQuebrado;
    /** Contador de sopros, vai como parâmetro do programa. */
    private int soproNumero;
    /** Região que fica vulnerável depois de um golpe de mão ou cauda (-1 = nenhuma). */
    private int regiaoPresa = -1;
    private double presaDe, presaAte;

    LeviataLuta(EventoBoss ev, EventoBoss.Frente f, LeviataCorpoEntity corpo) {
        this.ev = ev;
        this.f = f;
        this.corpo = corpo;
        this.nivel = (ServerLevel) corpo.m_9236_();

        AbismoMapa.Ancora a = AbismoMapa.ancoraOuPadrao();
        this.mapa = new LeviataMapa(a.x(), a.y(), a.z(), a.rotacao());
        this.aj = LeviataAjustes.atuais();
        BossFightDef receita = BossFightDefs.porChave("leviata");
        // def may be null, and every use checks for it.
        this.def = receita == null ? null : AjusteEncontro.de(receita).def();
        this.levas = new boolean[aj.criasVida.length];

        // The service takes the squared range: 420² = 176,400.
        BossFightService.rastrear(corpo, RASTREIO * RASTREIO);
        corpo.noMapa(mapa);

        long agora = System.currentTimeMillis();
        this.nascidoMs = agora;
        // 13: espera da chegada
        corpo.programa(13, estacao, 0, 10_000_000D, 1D, 0, LeviataCoreo.CENTRO[0], LeviataCoreo.CENTRO[1], LeviataCoreo.CENTRO[2], 0D, null);
        corpo.passoServidor(agora);
        this.proximoSoproMs = agora + aj.soproIntervaloMs;
    }

    /**
     * Põe um corpo novo no lugar do antigo sem perder o progresso da luta.
     *
     * @return se a troca entrou
     */
    boolean trocarCorpo(LeviataCorpoEntity novo) {
        if (novo == null || novo.m_9236_() != this.nivel) return false;
        long agora = System.currentTimeMillis();
        // a estação só anda pra frente
        if (mergulhou && estacao == 0) estacao = 1;
        if (subiu && estacao != 2) {
            estacao = 2;
            proximoSoproMs = agora + aj.soproIntervaloMs / 2;
        }
        limparGolpe();
        soltou = false;
        impactou = false;
        travou = false;
        temAntes = false;
        regiaoPresa = -1;
        atingidos.clear();
        atingidosAnel.clear();
        // Resetting this lets passo see the guard edge again and replay program 12 on the new body
        // if the guard is still open.
        abertoAntes = false;
        this.corpo = novo;
        BossFightService.rastrear(novo, RASTREIO * RASTREIO);
        novo.noMapa(mapa);
        if (!chegou) novo.programa(13, estacao, 0, 10_000_000D,1D, 0, LeviataCoreo.CENTRO[0], LeviataCoreo.CENTRO[1], LeviataCoreo.CENTRO[2], 0D, null);
        else
            novo.programa(0, estacao, 0, novo.relogio(agora), 1D, 0, LeviataCoreo.CENTRO[0], LeviataCoreo.CENTRO[1], LeviataCoreo.CENTRO[2], 0D, null);
        novo.passoServidor(agora);
        if (LeviataMecanica.LOG)
            LOG.info("[leviata] corpo trocado: frente {} estacao {} chegou {}", f.numero, estacao, chegou);
        return true;
    }

    /** Fração da vida do boss (0..1). */
    private double barra() {
        // A vidaMax of 0 or less reads as a full bar, so no threshold can cross. For example, 330
        // of 1000 gives 0.33.
        return ev.vidaMax > 0D ? Math.max(0D, Math.min(1D, ev.vida / ev.vidaMax)) : 1D;
    }

    /** Barra em que a fase {@code i} vira (valor padrão na falta da definição). */
    private double virada(int i) {
        // Without a definition or an apex, the first turn is at 0.66 and the second at 0.33.
        return def != null && i < def.fases.size() && def.fase(i).apice() != null ? def.fase(i).apice().vida() : (i == 0 ? 0.66D : 0.33D);
    }

    void passo(long agora) {
        corpo.passoServidor(agora);
        double t = corpo.relogio(agora);
        double no = t - corpo.coreo.t0();
        int prog = corpo.coreo.programa();
        boolean emCena = EncontroPublico.emCena(f);

        // Golpe conjunto: o corpo fica no programa 14, alinhado ao início da fase.
        if (ev.fase == BossFase.GOLPE_CONJUNTO) {
            if (prog != 14) {
                // The program 14 start is set back by the seconds already spent in the phase, so
                // the body joins the phase in step. For example, 2500 ms in means a start 2.5 s
                // before now. The clamp covers a phase start stamped in the future.
                double agoraEv = Math.max(0L, agora - ev.faseInicioMs) / 1000D;
                ir(14, t - agoraEv, 1D, 0D, 0.4D);
            }
            // While the joint strike runs, nothing else in the fight advances.
            return;
        }
        // A value of 0 means no fighter has been seen yet. The first non-empty cast starts the 40
        // s countdown for arrival without a scene.
        if (!chegou && primeiroElencoMs == 0 && !EncontroPublico.elenco(f).isEmpty()) primeiroElencoMs = agora;
        boolean publicoPartiu = !chegou && ev.fase == BossFase.LUTA && primeiroElencoMs > 0
                && (agora - Math.max(nascidoMs, primeiroElencoMs)) > CHEGADA_SEM_CENA_MS
                && !EncontroPublico.elenco(f).isEmpty();
        // Arrival needs a scene or that countdown, and also a bar still above the first turn.
        // Otherwise arrival happens below, inside program 13, without playing it.
        if (!chegou && (emCena || publicoPartiu) && !mergulhou && barra() > virada(0)) {
            chegou = true;
            ir(13, t, 1D, 0D, 0D);
            return;
        }
        // 13: chegada
        if (prog == 13) {
            // Program 13 is left once 15.2 s have passed since it restarted on arrival.
            if (chegou && no >= 15.2D) {
                parar(1D);
            }
            // If the bar crosses the first turn before arrival, the body goes straight to idle so
            // the dive check can run on a later tick.
            if (!chegou && barra() <= virada(0)) {
                chegou = true;
                parar(1D);
            }
            return;
        }

        // 5: mergulho para a estação 1
        if (!mergulhou && emCena && estacao == 0 && barra() <= virada(0)) {
            mergulhou = true;
            limparGolpe();
            ir(5, t, 1D, 0D, 0.3D);
            return;
        }
        if (prog == 5) {
            if (no >= 7.48D) {
                estacao = 1;
                parar(0.6D);
            }
            return;
        }

        // 9: subida para a estação 2
        if (!subiu && emCena && estacao == 1 && barra() <= virada(1)) {
            subiu = true;
            limparGolpe();
            ir(9, t, 1D, 0D, 0.5D);
            ArenaAbismo.ambiente(ev, f.numero, "sol_negro", 1F, 3_000);
            return;
        }
        if (prog == 9) {
            // The climb takes 3.96 s. The first sopro in station 2 comes after half the usual
            // interval.
            if (no >= 3.96D) {
                estacao = 2;
                proximoSoproMs = agora + aj.soproIntervaloMs / 2;
                parar(0.6D);
            }
            return;
        }

        // 12: guarda aberta
        if (ev.aberto != abertoAntes) {
            abertoAntes = ev.aberto;
            if (ev.aberto) {
                // An open guard lasts 6 s by default. If it opens during a sopro, or after one
                // ended broken, it lasts soproAbertoMs instead and the break sound plays.
                double atual = 6D;
                // quebrar o sopro deixa a guarda aberta por mais tempo
                if (noSopro || soproQuebrado) {
                    soproQuebrado = false;
                    ContaServidor.abrir(ev, aj.soproAbertoMs);
                    atual = aj.soproAbertoMs / 1000D;
                    som("amanhecer_barra_rei_quebra", 6F, 1F);
                }
                limparGolpe();
                // A longer recovery (0.8) is used when the opening interrupts the station-2 tail.
                ir(12, t, 1D, atual, prog == 7 && estacao == 2 ? 0.8D : 0.18D);
            } else if (prog == 12) {
                parar(1.4D);
            }
            return;
        }
        // While the guard is open no strike, slab or spawn step runs.
        if (prog == 12) return;

        // bote (6) e cauda (7) que ficaram sem golpe voltam a parar
        if (prog == 6 && golpe.isEmpty() && no >= LeviataCoreo.fimBote(corpo.coreo.aviso(), corpo.coreo.fica())) {
            parar(0.5D);
        }
        // In station 2, acabar leaves the tail without stopping it, so it is stopped here 2.3 s
        // after its warning plus hold time.
        if (prog == 7 && estacao == 2 && golpe.isEmpty()
                && no >= corpo.coreo.aviso() + corpo.coreo.fica() + 2.3D) {
            parar(0.45D);
        }

        // Look, strikes, slabs, spawns and forced strikes only run during LUTA or SELANDO.
        if (ev.fase != BossFase.LUTA && ev.fase != BossFase.SELANDO) return;

        passoDoOlhar(agora);
        passoDoGolpe(t, agora);
        passoDasLajes(agora);
        criasDaBarra();
        forcarGolpes(agora);
    }

    /** Troca o programa do corpo, mirando na mira atual. */
    private void ir(int acao, double t, double aviso, double fica, double recupera) {
        corpo.programa(acao, estacao, 0, t, aviso, fica, miraPx(), miraPy(), miraPz(), recupera, null);
    }

    private void parar(double recupera) {
        corpo.programa(0, estacao, 0, corpo.relogio(System.currentTimeMillis()),
                1D, 0D, LeviataCoreo.CENTRO[0], LeviataCoreo.CENTRO[1], LeviataCoreo.CENTRO[2],
                recupera, null);
    }

    /** Vira o olhar do corpo pro alvo (ou pro mais perto) quando ele está parado e sem golpe. */
    private void passoDoOlhar(long agora) {
        // The look only updates when the body is in program 0 with no strike, at most every 500
        // ms.
        if (agora < proximoOlharMs || !golpe.isEmpty() || corpo.coreo.programa() != 0) return;
        proximoOlharMs = agora + OLHAR_MS;
        ServerPlayer p = corpo.m_5448_() instanceof ServerPlayer atual && podeApanhar(atual) ? atual : maisPerto();
        if (p == null) {
            // With no target the look resets to the centre once. NaN then makes sure the next
            // target is always sent.
            if (!Double.isNaN(olharX)) {
                olharX = Double.NaN;
                corpo.olhar(LeviataCoreo.CENTRO[0], LeviataCoreo.CENTRO[1], LeviataCoreo.CENTRO[2], 0D);
            }
            return;
        }
        double px = mapa.px(p.m_20185_(), p.m_20189_());
        double py = mapa.py(p.m_20186_());
        double pz = mapa.pz(p.m_20185_(), p.m_20189_());
        // só manda de novo quando o alvo andou o bastante
        if (!Double.isNaN(olharX)
                && Math.abs(px - olharX) + Math.abs(py - olharY) + Math.abs(pz - olharZ) < OLHAR_PASSO) return;
        olharX = px;
        olharY = py;
        olharZ = pz;
        corpo.olhar(px, py, pz, 1D);
    }

    private double miraPx() {
        return mapa.px(miraW.f_82479_, miraW.f_82481_);
    }
    private double miraPy() { return mapa.py(miraW.f_82480_); }
    private double miraPz() {
        return mapa.pz(miraW.f_82479_, miraW.f_82481_);
    }

    /** Ao entrar na fase 1 abre a fissura central. */
    void aoFase(int anterior, int fase) {
        if (fase == 1) ArenaAbismo.peca(ev, f.numero, "fissura_central", 1);
    }

    /** Pode dar mais um golpe? (corpo parado há pelo menos 0,3s) */
    boolean podeGolpear(long agora) {
        return corpo.coreo.programa() == 0
                && corpo.relogio(agora) - corpo.coreo.t0() >= 0.3D;
    }

    /** Golpes que o servidor força por conta própria quando não há cena. */
    private void forcarGolpes(long agora) {
        // Strikes are only forced when there is no scene. The priority is sopro, then varredura,
        // then presas, then a random strike while sealing, and only the chosen strike's timer is
        // advanced.
        if (!golpe.isEmpty() || !podeGolpear(agora) || EncontroPublico.emCena(f)) return;
        String gk = null;
        if (estacao == 2 && agora >= proximoSoproMs) {
            gk = "sopro";
            proximoSoproMs = agora + aj.soproIntervaloMs;
        } else if (agora >= proximaVarreduraMs && maisAlto() != null) {
            gk = "varredura";
            proximaVarreduraMs = agora + aj.varreduraEsperaMs;
        } else if (estacao == 2 && agora >= proximasPresasMs && naBoca()) {
            gk = "presas";
            proximasPresasMs = agora + aj.presasEsperaMs;
        } else if (ev.fase == BossFase.SELANDO && agora >= proximoSelandoMs && def != null) {
            // selando: um golpe qualquer da fase atual
            proximoSelandoMs = agora + aj.selandoIntervaloMs;
            // The encounter phase is clamped to the range of defined phases.
            List<BossFightDef.GolpeRef> lista = def.fase(Math.max(0, Math.min(def.fases.size() - 1, EncontroPublico.fase(f)))).golpes();
            if (!lista.isEmpty()) gk = lista.get(rnd.nextInt(lista.size())).id();
        }
        if (gk != null) EncontroPublico.forcarGolpe(f, gk);
    }

    /** Quem está mais alto acima do chão, além da altura da varredura. */
    private ServerPlayer maisAlto() {
        ServerPlayer melhor = null;
        // The threshold starts at varreduraAltura, so the method returns null if nobody is higher
        // than that.
        double tamanho = aj.varreduraAltura; // so conta quem está mais alto que isso
        for (ServerPlayer p : EncontroPublico.elenco(f)) {
            if (!podeApanhar(p)) continue;
            double h = p.m_20186_() - chaoEm(p.m_20185_(), p.m_20186_(), p.m_20189_());
            if (h > tamanho) {
                tamanho = h;
                melhor = p;
            }
        }
        return melhor;
    }

    /** Alguém ao alcance das presas? */
    private boolean naBoca() {
        int boca = LeviataRegiao.GARGANTA.ordinal();
        double limite = aj.presasAlcance * aj.presasAlcance;
        for (ServerPlayer p : EncontroPublico.elenco(f)) {
            if (podeApanhar(p) && corpo.pose.distancia2(boca, p.m_20185_(), p.m_20186_(), p.m_20189_()) <= limite)
                return true;
        }
        return false;
    }

    /** Quem pode apanhar? (vivo, de pé e lutando) */
    private static boolean podeApanhar(ServerPlayer p) {
        return p != null && p.m_6084_() && !EstadoCaido.caido(p) && SalaServico.lutando(p);
    }

    /** A altura do chão sob um ponto (o próprio y se o chunk não está carregado ou não há chão). */
    private double chaoEm(double x, double y, double z) {
        int bx = BlockPos.m_274561_(x, y, z).m_123341_();
        int bz = BlockPos.m_274561_(x, y, z).m_123343_();
        // An unloaded chunk returns the given y (block >> 4 gives the chunk coordinate). A height
        // of at most one above nivel.m_141937_() is treated as having no floor.
        if (!nivel.m_7232_(bx >> 4, bz >> 4)) return y;
        int h = nivel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        return h <= nivel.m_141937_() + 1 ? y : h;
    }

    /** Eventos de golpe do encontro: aviso, solta, impacto, fim e quebrado. */
    void aoGolpe(String chave, String fase, long agora) {
        if (LeviataMecanica.LOG)
            LOG.info("[leviata] golpe {} {} frente {} estacao {}", chave, fase, f.numero, estacao);
        double t = corpo.relogio(agora);
        switch (fase) {
            case "aviso" -> comecar(chave, t, agora);
            case "solta" -> {
                if (chave.equals(golpe)) soltar(t);
            }
            case "impacto" -> {
                if (chave.equals(golpe)) impacto(t);
            }
            case "fim", "quebrado" -> {
                if (chave.equals(golpe)) acabar("quebrado".equals(fase));
            }
        }
    }

    /**
     * An unknown key, or a missing definition, leaves any current strike in place.
     */
    private void comecar(String chave, double t, long agora) {
        BossFightDef.Golpe rec = def == null ? null : def.golpes.get(chave);
        if (rec == null) return;
        golpe = chave;
        g = rec;
        t0Golpe = t;
        soltou = false;
        impactou = false;
        travou = false;
        temAntes = false;
        atingidos.clear();
        atingidosAnel.clear();
        // The warning is given in ticks. 40 ticks becomes 2.0 s, or 3.0 s in minimal-lag mode.
        avisoS = rec.aviso() * fatorAviso() / 20D;
        alvo = corpo.m_5448_() instanceof ServerPlayer atual && podeApanhar(atual) ? atual : maisPerto();
        if ("varredura".equals(chave)) {
            ServerPlayer alto = maisAlto();
            if (alto != null) alvo = alto;
        }
        miraW = miraDe(alvo);
        ficaS = rec.recupera() / 20D;
        int acao = programaDe(chave);
        int param = 0;
        float[] chuva = null;
        if (acao == 10) param = ++soproNumero;
        // mão: escolhe o braço
        if (acao == 3) param = rnd.nextInt(estacao == 2 ? 2 : LeviataRig.BRACOS.length);
        // The bote hold is shortened by 0.7 s and the hand hold by 1.2 s, never below 0.
        if (acao == 6) ficaS = Math.max(0, ficaS - 0.7D);
        if (acao == 3) ficaS = Math.max(0, ficaS - 1.2D);
        if (acao == 8) {
            chuva = montarChuva();
            // The chuva hold comes from "circulo" (32 ticks by default), which is 1.6 s, or 2.4 s
            // in minimal-lag mode.
            ficaS = rec.p().i("circulo", 32) * fatorAviso() / 20D;
        }
        if (acao == 10) {
            noSopro = true;
            soproQuebrado = false;
            ArenaAbismo.ambiente(ev, f.numero, "sopro", 1F, 1_400);
        }
        corpo.programa(acao, estacao, param, t0Golpe, avisoS, ficaS, miraPx(), miraPy(), miraPz(),
                TF_GOLPE, chuva);
        cue(false);
    }

    /** No modo de lag mínimo o aviso fica 1,5x maior. */
    private double fatorAviso() {
        return BossesServico.modoLag() == BossesRegras.ModoLag.MINIMO ? 1.5D : 1.0D;
    }

    /** Programa da coreografia de cada golpe (0 = nenhum). */
    private static int programaDe(String gk) {
        return switch (gk) {
            case "feixe" -> 1;
            case "varredura" -> 2;
            case "mao" -> 3;
            case "grito" -> 4;
            case "bote" -> 6;
            case "cauda" -> 7;
            case "chuva" -> 8;
            case "sopro" -> 10;
            case "presas" -> 11;
            default -> 0;
        };
    }

    private ServerPlayer maisPerto() {
        ServerPlayer m = null;
        double md = Double.MAX_VALUE;
        for (ServerPlayer p : EncontroPublico.elenco(f)) {
            if (!podeApanhar(p)) continue;
            double d = p.m_20280_(corpo);
            if (d < md) {
                md = d;
                m = p;
            }
        }
        return m;
    }

    /** Pra onde a mira aponta: o chão sob o jogador, ou o próprio jogador na varredura. */
    private Vec3 miraDe(ServerPlayer p) {
        if (p == null) return new Vec3(mapa.x(LeviataCoreo.CENTRO[0], LeviataCoreo.CENTRO[2]),
                mapa.y(LeviataCoreo.CENTRO[1]), mapa.z(LeviataCoreo.CENTRO[0], LeviataCoreo.CENTRO[2]));
        if ("varredura".equals(golpe))
            return new Vec3(p.m_20185_(), p.m_20186_() + 1.0D, p.m_20189_());
        return new Vec3(p.m_20185_(), chaoEm(p.m_20185_(), p.m_20186_(), p.m_20189_()), p.m_20189_());
    }

    /** Parâmetro do golpe atual, ou o padrão. */
    private double frac(String chave, double pad) {
        return g == null ? pad : g.p().d(chave, pad);
    }

    /** Manda o aviso do golpe atual (círculo ou linha) pra quem vê o corpo. */
    private void cue(boolean trava) {
        if (g == null) return;
        Vec3 p = miraW;
        Vec3 ponta = Vec3.f_82478_;
        String forma;
        switch (golpe) {
            case "feixe", "mao" -> forma = "circulo";
            case "bote" -> {
                forma = "linha";
                // linha que sai da borda de onde o corpo dá o bote em direção à mira
                double[] d = estacao == 1 ? LeviataCoreo.LESTE : LeviataCoreo.TOPO_F3;
                // inicio and fim hold the world x and z of the edge the bote comes from.
                double inicio = mapa.x(d[0], d[2]), fim = mapa.z(d[0], d[2]);
                double dx = miraW.f_82479_ - inicio, dz = miraW.f_82481_ - fim;
                double len = Math.max(1e-6D, Math.hypot(dx, dz));
                // The reach is clamped between 60 and 170. The line starts 30 along in station 1,
                // otherwise reach − 70 (at least 10), and ends 50 past the reach. For example, an
                // aim 200 away gives reach 170, a start at 100 and an end at 220.
                double ux = dx / len, uz = dz / len, alcance = Math.max(60D, Math.min(170D, len));
                double start = estacao == 1 ? 30D : Math.max(10D, alcance - 70D);
                double sx = inicio + ux * start, sz = fim + uz * start, l = alcance - start + 50D;
                p = new Vec3(sx, chaoEm(sx, miraW.f_82480_ + 4D, sz), sz);
                ponta = new Vec3(sx + ux * l, p.f_82480_, sz + uz * l);
            }
            default -> { return; }
        }
        restanteCue(avisoId(""), p, ponta, forma, frac("raio", 4D), frac("largura", 3D),
                avisoS - (corpo.relogio(System.currentTimeMillis()) - t0Golpe), 0xFFB547, false);
    }

    private String avisoId(String sufixo) {
        return "bf_" + (def == null ? "leviata_fenda" : def.id) + "_" + golpe + "#" + corpo.m_19879_() + sufixo;
    }

    /** Manda um aviso com o tempo que falta (no mínimo 4 ticks). */
    private void restanteCue(String id, Vec3 p, Vec3 ponta, String forma, double raio, double largura,
                             double restanteS, int cor, boolean chuva) {
        // For example, 0.1 s left is 2 ticks, which is raised to 4.
        int dur = (int) Math.max(4, Math.round(restanteS * 20D));
        DsCue cue = Deixas.aviso(id, corpo, p, ponta, raio, dur, cor, forma, largura,
                g == null ? 6 : g.p().i("perfeita", 6), "", g == null ? "impacto" : g.tipo(), chuva);
        // A RuntimeException while sending the cue is dropped so the fight tick goes on.
        try {
            DsRede.paraQuemVe(new DsCueS2C(cue), corpo);
        } catch (RuntimeException ignored) {
        }
    }

    /** O golpe foi solto: se saiu antes do aviso, o aviso encurta. */
    private void soltar(double t) {
        soltou = true;
        double decorrido = t - t0Golpe;
        // If the strike is released more than 0.08 s before its warning ends, the warning is cut
        // to the time elapsed (at least 0.05 s) so the choreography keeps step with it.
        if (decorrido < avisoS - 0.08D) {
            avisoS = Math.max(0.05D, decorrido);
            corpo.ajustar(avisoS, ficaS, miraPx(), miraPy(), miraPz());
        }
    }

    /** Dano do impacto (uma vez por golpe). */
    private void impacto(double t) {
        if (impactou) return;
        impactou = true;
        double dano = frac("dano", 1.0D);
        switch (golpe) {
            case "feixe", "mao" -> {
                double raio = frac("raio", 11.5D);
                double r2 = raio * raio;
                double todo = alturaAntiaerea();
                for (ServerPlayer p : EncontroPublico.elenco(f)) {
                    if (!podeApanhar(p)) continue;
                    double dx = p.m_20185_() - miraW.f_82479_, dz = p.m_20189_() - miraW.f_82481_;
                    double dy = p.m_20186_() - miraW.f_82480_; // a mira ta no chão
                    // This is a horizontal circle, with a vertical window from 3 below the aim to
                    // alturaAntiaerea (48 by default) above it. Only the hand strike does not
                    // interrupt.
                    if (dx * dx + dz * dz <= r2 && dy > -3.0D && dy < todo)
                        ferir(p, dano, !"mao".equals(golpe), 1.2D);
                }
            }
            case "varredura" -> {
                // feixe da garganta até a mira: acerta quem está perto da reta
                double[] gar = garganta();
                double dx = miraW.f_82479_ - gar[0];
                double dy = miraW.f_82480_ - gar[1];
                double dz = miraW.f_82481_ - gar[2];
                double lm = Math.max(1e-6D, Math.sqrt(dx * dx + dy * dy + dz * dz));
                double vx = dx / lm, vy = dy / lm, vz = dz / lm;
                double lar = frac("comprimento", 240D);
                double mg = frac("largura", 6D) * 0.5D + 0.6D;
                for (ServerPlayer p : EncontroPublico.elenco(f)) {
                    if (!podeApanhar(p)) continue;
                     double px = p.m_20185_() - gar[0], py = p.m_20186_() + 1D - gar[1],
                            pz = p.m_20189_() - gar[2];
                    double l = px * vx + py * vy + pz * vz;
                    if (l < 0 || l > lar) continue;
                    double ox = px - vx * l, oy = py - vy * l, oz = pz - vz * l;
                    if (ox * ox + oy * oy + oz * oz <= mg * mg) ferir(p, dano, true, 0D);
                }
            }
            case "presas" -> {
                // esfera à frente da garganta, na direção de saída
                double[] gar = garganta();
                LeviataCoreo.Saida s = corpo.saida;
                double alc = frac("alcance", 14D);
                // The bite sphere is centred alc blocks ahead of the throat, along the exit
                // direction.
                double mx = gar[0] + mapa.dx(s.fx, s.fz) * alc, my = gar[1] + s.fy * alc,
                        mz = gar[2] + mapa.dz(s.fx, s.fz) * alc;
                double raio = frac("raio", 16D);
                double r2 = raio * raio;
                for (ServerPlayer p : EncontroPublico.elenco(f)) {
                    if (!podeApanhar(p)) continue;
                    double dx = p.m_20185_() - mx, dy = p.m_20186_() + 1D - my, dz = p.m_20189_() - mz;
                    if (dx * dx + dy * dy + dz * dz <= r2) ferir(p, dano, false, 1.4D);
                }
            }
            case "sopro" -> onda();
            case "chuva" -> {
                // The stalactite count is capped at 3.
                estalactites = Math.min(3, estalactites + 1);
                ArenaAbismo.peca(ev, f.numero, "estalactites", estalactites);
            }
        }
    }

    private double alturaAntiaerea() {
        return BossesConfig.numero("encontro", "alturaAntiaerea", 48D);
    }

    /** Aplica o dano (no máximo uma vez por golpe) e empurra. */
    private void ferir(ServerPlayer p, double dano, boolean interrompe, double empurrao) {
        // Adding the id returns false for someone already hit, so each player is hurt at most once
        // per strike.
        if (!atingidos.add(p.m_20148_())) return;
        DanoJusto.ferir(corpo, p, dano, interrompe);
        if (empurrao > 0D) empurrar(p, corpo.m_20185_(), corpo.m_20189_(), empurrao);
    }

    private void empurrar(ServerPlayer p, double x, double z, double forca) {
        double dx = p.m_20185_() - x, dz = p.m_20189_() - z;
        double l = Math.hypot(dx, dz);
        // When the player is exactly on the push origin, the push goes along +x.
        if (l < 1e-6D) {
            dx = 1D;
            dz = 0D;
            l = 1D;
        }
        // The upward part is 0.35 + 0.15 × force, so a force of 1.2 gives 0.53.
        p.m_20334_(dx / l * forca, 0.35D + forca * 0.15D, dz / l * forca);
        p.f_19864_ = true;
    }

    private double[] garganta() {
        int r = LeviataRegiao.GARGANTA.ordinal();
        return new double[]{corpo.pose.centroX(r), corpo.pose.centroY(r), corpo.pose.centroZ(r)};
    }

    /** Acompanha o golpe em curso: aviso, mira viva, trava e o efeito de cada golpe (t = relógio da coreografia). */
    private void passoDoGolpe(double t, long agora) {
        if (golpe.isEmpty() || g == null) {
            regiaoPresaFim(t);
            return;
        }
        double no = t - t0Golpe;
        // o aviso acompanha mudanças do modo de lag enquanto ainda há tempo
        if (!soltou) {
            double novoAviso = g.aviso() * fatorAviso() / 20D;

            // The warning is only resynced if it changed by more than 0.02 s and at least 0.25 s
            // remain under both the old and new value, so it never shrinks below the time already
            // elapsed. For example, a 2.0 s warning that becomes 3.0 s at 1.5 s elapsed is
            // accepted, since 1.5 < 2.0 − 0.25.
            if (Math.abs(novoAviso - avisoS) > 0.02D && no < Math.min(novoAviso, avisoS) - 0.25D) {
                avisoS = novoAviso;
                corpo.ajustar(avisoS, ficaS, miraPx(), miraPy(), miraPz());
                cue(travou);
            }
        }
        // antes de travar, a mira segue o alvo
        if (!travou) {
            if (alvo != null && alvo.m_6084_() && !alvo.m_213877_() && agora >= proximaMiraMs
                    && no < avisoS) {
                proximaMiraMs = agora + 200L;
                Vec3 nova = miraDe(alvo);
                // Small changes in the aim are ignored, so the body is not adjusted on every 200
                // ms check.
                if (nova.m_82557_(miraW) > 1D) {
                    miraW = nova;
                    corpo.ajustar(avisoS, ficaS, miraPx(), miraPy(), miraPz());
                }
            }
            // The aim locks at the "trava" fraction of the warning (0.6 by default). With a 2 s
            // warning it locks at 1.2 s; after that the aim is frozen and the cue is sent again.
            if (no >= avisoS * g.p().f("trava", 0.6F)) {
                travou = true;
                cue(true);
            }
        }

        switch (golpe) {
            case "grito" -> aneis(no);
            case "bote" -> {
                if (soltou) varrerBote(no, t);
                else antesDoGolpe(LeviataRegiao.GARGANTA.ordinal(), no);
            }
            case "cauda" -> {
                if (soltou) varrerCauda(no, t);
                else antesDoGolpe(LeviataRegiao.MAO_CAUDA.ordinal(), no);
            }
            case "sopro" -> {
                if (!soltou) puxar(agora);
            }
            case "chuva" -> chuva(no);
            case "mao" -> {
                // a mão que bateu fica vulnerável por um tempo
                if (soltou && regiaoPresa < 0) {
                    // The arm name, uppercased after "MAO_", must match a LeviataRegiao constant,
                    // or valueOf throws IllegalArgumentException.
                    regiaoPresa = LeviataRegiao.valueOf("MAO_" + LeviataRig.BRACOS[corpo.coreo.param()].toUpperCase()).ordinal();
                    presaDe = t;
                    // The hand that struck stays open to extra damage for ficaS seconds from the
                    // hit.
                    presaAte = t + ficaS;
                }
            }
        }
        regiaoPresaFim(t);
    }

    /** Guarda onde a parte que varre está nos últimos 0,15s do aviso, pra o rastro começar dali. */
    private void antesDoGolpe(int r, double no) {
        // Only the last 0.15 s of the warning is recorded, so the trail starts where the part was
        // just before release.
        if (no < avisoS - 0.15D) { temAntes = false; return; }
        if (no > avisoS) return;
        xAntes = corpo.pose.centroX(r);
        zAntes = corpo.pose.centroZ(r);
        temAntes = true;
    }

    /** A região vulnerável deixa de ser depois do prazo. */
    private void regiaoPresaFim(double t) {
        if (regiaoPresa >= 0 && t > presaAte) regiaoPresa = -1;
    }

    /** Três anéis do grito que se abrem pelo chão; quem está no ar ou acabou de dar dash escapa. */
    private void aneis(double no) {
        // The ring centre is in rig space and depends on the station. This local g hides the
        // strike recipe field.
        double[] g = estacao == 1 ? new double[]{60D, 4D, 2D} : new double[]{-5D, 4D, -46D};
        double cx = mapa.x(g[0], g[2]), cz = mapa.z(g[0], g[2]);
        double dano = frac("dano", 0.4D);
        double forca = frac("empurrao", 1.6D);
        double espessura = aj.gritoLargura * 0.5D;

        long agora = System.currentTimeMillis();
        for (int a = 0; a < 3; a++) {
            while (atingidosAnel.size() <= a) atingidosAnel.add(new HashSet<>());
            // The three rings start 0.44 s apart once the warning ends, and each one is live for 1
            // s.
            double tempo = no - avisoS - a * 0.44D;
            if (tempo < 0 || tempo > 1D) continue;
            double de = raioAnel(tempo);
            // A player is hit if they lie between the radius 0.12 s ago (minus half the width) and
            // the current radius (plus half the width). Using that band means a ring that moves
            // many blocks per tick still passes over everyone in its path.
            double para = raioAnel(Math.max(0, tempo - 0.12D));
            for (ServerPlayer p : EncontroPublico.elenco(f)) {
                if (!podeApanhar(p) || !p.m_20096_()) continue;
                double d = Math.hypot(p.m_20185_() - cx, p.m_20189_() - cz);
                if (d < para - espessura || d > de + espessura) continue;
                Long dash = dashes.get(p.m_20148_());
                // A dash registered less than 500 ms ago lets the player through this ring.
                if (dash != null && agora - dash < 500L) continue;
                if (!atingidosAnel.get(a).add(p.m_20148_())) continue;
                DanoJusto.ferir(corpo, p, dano, true);
                empurrar(p, cx, cz, forca);
            }
        }
    }

    /** Raio de um anel do grito após {@code u} segundos (de 8 a 158 blocos). */
    static double raioAnel(double u) {
        u = LeviataCoreo.sat(u);
        // The ring grows fast early and slows near the end. u = 0 gives 8, u = 0.5 gives about 8 +
        // 150 × 0.67 = 108.5, and u = 1 gives 158.
        return 8D + 150D * (1D - Math.pow(1D - u, 1.6D));
    }

    /** O rastro da garganta no bote fere quem ela atravessa; derruba a colunata. */
    private void varrerBote(double no, double t) {
        double aviso = avisoS;
        // The colonnade falls once per fight, 0.22 s after the warning. The trail does damage only
        // for the first 0.9 s.
        if (!colunataCaiu && no >= aviso + 0.22D) {
            colunataCaiu = true;
            ArenaAbismo.peca(ev, f.numero, "colunata", 1);
        }
        if (no > aviso + 0.9D) { temAntes = false; return; }
        int r = LeviataRegiao.GARGANTA.ordinal();
        double cx = corpo.pose.centroX(r), cy = corpo.pose.centroY(r), cz = corpo.pose.centroZ(r);
        double mg = frac("largura", 16D) * 0.5D + 0.6D;
        double dano = frac("dano", 1.2D);
        // Damage needs the previous point. The first tick only records it unless antesDoGolpe
        // already seeded it.
        if (temAntes) {
            for (ServerPlayer p : EncontroPublico.elenco(f)) {
                if (!podeApanhar(p)) continue;
                // Anyone more than 14 blocks above the throat is not hit by the bote.
                if (p.m_20186_() > cy + 14D) continue;
                if (distSeg(p.m_20185_(), p.m_20189_(), xAntes, zAntes, cx, cz) <= mg)
                    ferir(p, dano, false, 1.8D);
            }
        }
        xAntes = cx;
        zAntes = cz;
        temAntes = true;
    }

    /** O rastro da cauda fere quem ela atravessa; derruba a ruína oeste e deixa a cauda vulnerável. */
    private void varrerCauda(double no, double t) {
        double aviso = avisoS;
        // The tail is open from 0.72 s after the warning until the hold ends. For example, ficaS
        // 2.0 gives 1.28 s.
        if (regiaoPresa < 0 && no >= aviso + 0.72D) {
            regiaoPresa = LeviataRegiao.MAO_CAUDA.ordinal();
            presaDe = t;
            presaAte = t + Math.max(0D, ficaS - 0.72D);
        }
        if (!ruinaCaiu && no >= aviso + 0.56D) {
            ruinaCaiu = true;
            ArenaAbismo.peca(ev, f.numero, "ruina_oeste", 1);
        }
        if (no > aviso + 0.8D) { temAntes = false; return; }

        int r = LeviataRegiao.MAO_CAUDA.ordinal();
        double cx = corpo.pose.centroX(r), cz = corpo.pose.centroZ(r);
        double my = corpo.pose.maxY(r);
        double mg = frac("raio", 16D);
        double dano = frac("dano", 1.0D);
        if (temAntes) {
            for (ServerPlayer p : EncontroPublico.elenco(f)) {
                if (!podeApanhar(p)) continue;
                if (p.m_20186_() > my) continue; // acima da cauda não leva
                if (distSeg(p.m_20185_(), p.m_20189_(), xAntes, zAntes, cx, cz) <= mg)
                    ferir(p, dano, false, 1.6D);
            }
        }
        xAntes = cx;
        zAntes = cz;
        temAntes = true;
    }

    /** Distância de um ponto a um trecho do rastro (entre o passo anterior e o atual). */
    static double distSeg(double px, double pz, double ax, double az, double bx, double bz) {
        double dx = bx - ax, dz = bz - az;
        double comp = dx * dx + dz * dz;
        // The projection of the point onto the step is clamped to the segment, and a zero-length
        // step measures from its start. For example, with a step from (0,0) to (10,0), the point
        // (5,3) projects at t = 0.5 and is 3 away, while (-4,3) clamps to t = 0 and is 5 away.
        double t = comp < 1e-9D ? 0D : Math.max(0D, Math.min(1D, ((px - ax) * dx + (pz - az) * dz) / comp));
        return Math.hypot(px - ax - dx * t, pz - az - dz * t);
    }

    /** Durante o aviso do sopro, puxa os lutadores pra garganta (a cada 250ms). */
    private void puxar(long agora) {
        if (agora < proximaPuxadaMs) return;
        proximaPuxadaMs = agora + 250L;
        double[] gar = garganta();
        for (ServerPlayer p : EncontroPublico.elenco(f)) {
            if (!podeApanhar(p)) continue;
            double dx = gar[0] - p.m_20185_();
            double dy = gar[1] - p.m_20186_();
            double dz = gar[2] - p.m_20189_();
            // The distance is floored at 1 so players near the throat don't get a huge pull. The
            // pull is added to the current motion every 250 ms.
            double lm = Math.max(1D, Math.sqrt(dx * dx + dy * dy + dz * dz));
            double forca = aj.puxadaEm(lm) * 5D;
            p.m_20256_(p.m_20184_().m_82520_(dx / lm * forca, dy / lm * forca, dz / lm * forca));
            p.f_19864_ = true;
        }
    }

    /**
     * A onda do sopro sai da garganta: fere quem está à vista dela e quem se esconde atrás de uma
     * laje faz essa laje cair (sem nenhuma, cai a próxima da ordem).
     */
    private void onda() {
        double[] gar = garganta();
        Vec3 ponta = new Vec3(gar[0], gar[1], gar[2]);
        int bateu = -1;
        for (ServerPlayer p : EncontroPublico.elenco(f)) {
            if (!podeApanhar(p)) continue;
            Vec3 alvo = p.m_146892_();
            BlockHitResult h = nivel.m_45547_(new ClipContext(
                    ponta, alvo, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, corpo));
            // A blocked line does not hurt that player. If the block is near a standing slab, that
            // slab is chosen, and the last blocked player decides which.
            if (h.m_6662_() != HitResult.Type.MISS) {
                int lm = lajeDe(h.m_82450_());
                if (lm >= 0) bateu = lm;
                continue;
            }
            DanoJusto.ferirFracao(corpo, p, aj.soproEm(alvo.m_82554_(ponta)), true);
        }
        // With no slab hit, the next standing slab in order falls. If all have fallen, nothing
        // falls.
        int lm = bateu >= 0 ? bateu : proximaLaje();
        if (lm < 0) return;
        long agora = System.currentTimeMillis();
        lajePendente = lm;
        // The slab cracks 700 ms after the wave and falls at 1300 ms. Only one slab can be pending
        // at a time.
        lajeRachaMs = agora + 700L;
        lajeCaiMs = agora + 1300L;
    }

    /** A laje ainda de pé mais próxima de um ponto (até 26 blocos), ou -1. */
    private int lajeDe(Vec3 ponto) {
        double px = mapa.px(ponto.f_82479_, ponto.f_82481_), pz = mapa.pz(ponto.f_82479_, ponto.f_82481_);
        int melhor = -1;
        double d2Max = 26D * 26D;
        for (int i = 0; i < LAJES.length; i++) {
            if (lajeCaiu[i]) continue;
            double dx = px - LAJE_FOCO[i][0], dz = pz - LAJE_FOCO[i][2];
            double d2 = dx * dx + dz * dz;
            // Each closer slab lowers the limit, so the nearest standing slab within 26 blocks
            // wins.
            if (d2 < d2Max) { d2Max = d2;
                melhor = i; }
        }
        return melhor;
    }

    /** A primeira laje que ainda não caiu, ou -1. */
    private int proximaLaje() {
        for (int i = 0; i < LAJES.length; i++) if (!lajeCaiu[i]) return i;
        return -1;
    }

    /** A laje pendente racha primeiro e depois cai. */
    private void passoDasLajes(long agora) {
        if (lajePendente < 0) return;
        // Zero marks the crack as already sent.
        if (lajeRachaMs > 0 && agora >= lajeRachaMs) {
            lajeRachaMs = 0;
            ArenaAbismo.peca(ev, f.numero, LAJES[lajePendente], 1);
        }
        if (agora >= lajeCaiMs) {
            lajeCaiu[lajePendente] = true;
            ArenaAbismo.peca(ev, f.numero, LAJES[lajePendente], 2);
            som("champions_ground_impact", 8F, 0.62F);
            lajePendente = -1;
        }
    }

    /**
     * Sorteia os pontos da chuva perto de lutadores ao acaso (ou no centro, sem elenco), guarda-os no
     * mundo e devolve no espaço do rig pro programa.
     */
    private float[] montarChuva() {
        int n = CHUVA_DELTA.length;
        float[] saida = new float[n * 3];
        pontosChuva = new double[n * 3];
        Arrays.fill(chuvaFeita, false);
        Arrays.fill(chuvaAvisada, false);
        List<ServerPlayer> elenco = EncontroPublico.elenco(f);
        for (int i = 0; i < n; i++) {
            double x, y, z;
            if (!elenco.isEmpty()) {
                ServerPlayer p = elenco.get(rnd.nextInt(elenco.size()));
                // Each point is within ±8 blocks of a randomly picked fighter. Several points can
                // land around the same fighter.
                x = p.m_20185_() + (rnd.nextDouble() - 0.5D) * 16D;
                y = p.m_20186_();
                z = p.m_20189_() + (rnd.nextDouble() - 0.5D) * 16D;
            } else {
                x = mapa.x(LeviataCoreo.CENTRO[0], LeviataCoreo.CENTRO[2]);
                y = mapa.y(4D);
                z = mapa.z(LeviataCoreo.CENTRO[0], LeviataCoreo.CENTRO[2]);
            }
            double yc = chaoEm(x, y, z);
            pontosChuva[i * 3] = x;
            pontosChuva[i * 3 + 1] = yc;
            pontosChuva[i * 3 + 2] = z;
            saida[i * 3] = (float) mapa.px(x, z);
            saida[i * 3 + 1] = (float) mapa.py(yc);
            saida[i * 3 + 2] = (float) mapa.pz(x, z);
        }
        return saida;
    }

    /** Cada ponto da chuva avisa no seu atraso e cai {@code ficaS} depois. */
    private void chuva(double no) {
        double fica = ficaS;
        double raio = frac("raio", 6D);
        double r2 = raio * raio;
        double dano = frac("dano", 0.8D);
        // If limparGolpe has emptied the points, the loop stops at once.
        for (int i = 0; i < CHUVA_DELTA.length && i * 3 < pontosChuva.length; i++) {
            double x = pontosChuva[i * 3], y = pontosChuva[i * 3 + 1], z = pontosChuva[i * 3 + 2];
            if (!chuvaAvisada[i] && no >= CHUVA_DELTA[i]) {
                chuvaAvisada[i] = true;
                restanteCue(avisoId("_" + i), new Vec3(x, y, z), Vec3.f_82478_, "circulo", raio, raio,
                        fica, 0xB07DFF, true);
            }
            // Each point lands ficaS after its own delay. For example, a delay of 0.5 with ficaS
            // 1.6 lands at 2.1 s.
            if (chuvaFeita[i] || no < CHUVA_DELTA[i] + fica) continue;
            chuvaFeita[i] = true;
            for (ServerPlayer p : EncontroPublico.elenco(f)) {
                if (!podeApanhar(p)) continue;
                double dx = p.m_20185_() - x, dz = p.m_20189_() - z, dy = p.m_20186_() - y;
                if (dx * dx + dz * dz <= r2 && dy > -3D && dy < 40D)
                    DanoJusto.ferir(corpo, p, dano, false);
            }
            nivel.m_6263_(null, x, y, z, som0("champions_ground_impact"), SoundSource.HOSTILE,
                    4F, 1.2F + rnd.nextFloat() * 0.2F);
        }
    }

    /**
     * O golpe acabou: limpa o estado e, salvo nos programas que se encerram sozinhos, volta o
     * corpo a parar.
     */
    private void acabar(boolean quebrado) {
        int acao = corpo.coreo.programa();
        // fim do sopro: se não chegou a impactar com a guarda aberta, conta como quebrado
        if (acao == 10) {
            if (!impactou && ev.aberto) soproQuebrado = true;
            ArenaAbismo.ambiente(ev, f.numero, "sol_negro", 1F, 1_500);
        }
        double recupera = acao == 6 ? 0.5D
                : acao == 7 ? 1.5D
                : acao == 10 ? 0.6D : 0.45D;
        // A bote that was released in station 1 or 2 and not broken ends without stopping. The
        // station-2 tail is also left alone here and stopped in passo.
        boolean zona = acao == 6 && estacao != 0 && soltou && !quebrado;
        limparGolpe();
        if (zona || (acao == 7 && estacao == 2)) return;
        // golpeUltimo is the strike limparGolpe just cleared. Only a real strike stops the body;
        // transition, guard, arrival and joint-strike programs are left running.
        if (programaDe(golpeUltimo) != 0
                && acao != 12 && acao != 5
                && acao != 9 && acao != 14 && acao != 13) {
            parar(recupera);
        }
    }

    /** Guarda qual golpe era (acabar consulta depois de limpar). */
    private String golpeUltimo = "";

    private void limparGolpe() {
        golpeUltimo = golpe;
        golpe = "";
        g = null;
        alvo = null;
        noSopro = false;
        pontosChuva = new double[0];
    }

    /** Cada leva de crias nasce uma vez, ao redor da garganta, quando a barra cruza o seu limite. */
    private void criasDaBarra() {
        double barra = barra();
        for (int i = 0; i < levas.length; i++) {
            // Several levels can spawn on the same tick if the bar drops past more than one
            // threshold. Each level spawns only once.
            if (levas[i] || barra > aj.criasVida[i]) continue;
            levas[i] = true;
            // no modo de lag mínimo vem metade
            int qtd = aj.criasQtd[i];
            // The count is halved, rounding up, so 5 becomes 3.
            if (BossesServico.modoLag() == BossesRegras.ModoLag.MINIMO) qtd = (qtd + 1) / 2;
            double[] g = garganta();
            for (int k = 0; k < qtd; k++) {
                double ang = rnd.nextDouble() * Math.PI * 2D;
                Mob cria = EncontroPublico.capanga(f, "dragonminez:leviata_cria",
                        new Vec3(g[0] + Math.cos(ang) * 4D, g[1], g[2] + Math.sin(ang) * 4D));
                if (cria != null) cria.m_20334_(Math.cos(ang) * 0.3D, -0.05D, Math.sin(ang) * 0.3D);
            }
            som("halloween_fenda_succao_1", 6F, 1F);
        }
    }

    /** Registra o dash de um lutador. */
    void dash(ServerPlayer p, long agora) {
        dashes.put(p.m_20148_(), agora);
    }

    /**
     * Dano recebido pelo corpo: acha a região atingida e devolve o multiplicador; com a guarda
     * fechada, golpes nos pontos fracos ferem a postura.
     */
    double filtro(LivingEntity atacante, String habilidade, DamageSource origem) {
        LeviataRegiao regiao = AlcanceColossal.regiaoDoGolpe(corpo, atacante, origem);
        // This region is open only if it is the one left open by the last hand or tail strike.
        boolean aberta = regiaoPresa == regiao.ordinal();
        double multi = aj.multiplicador(regiao, ev.aberto, aberta);
        if (!ev.aberto) {
            if (aj.posturaFraco > 0D && (regiao == LeviataRegiao.OLHOS || aberta))
                ContaServidor.ferirPostura(corpo, aj.posturaFraco, "leviata_fraco");
            // durante o sopro a garganta fere a postura, dividido entre os lutadores
            if (noSopro && regiao == LeviataRegiao.GARGANTA && aj.soproPosturaGolpe > 0D)
                ContaServidor.ferirPostura(corpo,
                        aj.soproPosturaGolpe / Math.max(1, ContaServidor.lutadores(ev)), "leviata_sopro");
        }
        if (LeviataMecanica.LOG)
            LOG.info("[leviata] golpe de {} regiao={} x{} hab={}", atacante == null ? "?" : atacante.m_7755_().getString(), regiao.id, multi, habilidade);
        return multi;
    }

    /** O corpo foi removido: se não foi por descarregar, toca o mergulho. */
    void aoRemover(boolean descarregado) {
        // Removal while unloading, or during the joint strike, plays no dive.
        if (descarregado || corpo.coreo.programa() == 14) return;
        double t = corpo.relogio(System.currentTimeMillis());
        corpo.programa(5, estacao, 0, t, 1D, 0D, 0D, 0D, 0D, 1D, null);
    }

    private void som(String id, float vol, float pit) {
        nivel.m_6263_(null, corpo.m_20185_(), corpo.m_20186_(), corpo.m_20189_(),
                som0(id), SoundSource.HOSTILE, vol, pit);
    }

    private static SoundEvent som0(String id) {
        return SoundEvent.m_262824_(
                ResourceLocation.fromNamespaceAndPath("dragonminez", id));
    }
}
