/*
 * Keeps the boss HUD state received from the server and turns it into one drawable Quadro per
 * frame. The ao* methods are fed by network messages: they parse json through BossesRede.ler and
 * store the latest event list, bars, player part, rift data, effects and results. montar then runs
 * the private montar* steps in a fixed order: alert, then either the fight view or the placard
 * outside it, then the get-up prompt, the other bar and the timed result. Smoothed values (seen
 * life and trail, fade-in times, alert queue) carry over between frames in fields. Public methods
 * are synchronized, so parsing and frame building share one lock.
 */
package com.dragonminez.champions.bosses.cliente.hud;

import com.dragonminez.champions.bosses.comum.BossBarraVisao;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.comum.BossFendaVisao;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.comum.BossParteVisao;
import com.dragonminez.champions.bosses.comum.BossResultadoVisao;
import com.dragonminez.champions.bosses.comum.BossVisao;
import com.dragonminez.champions.bosses.rede.BossesRede;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Mantem o que o servidor mandou e, a cada quadro, monta um Quadro pronto para desenhar. */
public final class BossHudEstado {

    /** Dimensao da sala privada. Lutador aqui ja luta o boss universal, mesmo longe da placa. */
    public static final String DIM_FENDA = "dragonminez:fenda";
    /**
     * Category value checked on events and results: universal events are fought in the private
     * room and their result goes to a separate screen instead of the HUD.
     */
    public static final String UNIVERSAL = "universal";

    /* Janelas de tempo do HUD, em milissegundos. */
    public static final long ALERTA_MS = 2700;
    public static final long BARRA_RECENTE_MS = 2500;
    public static final long RESULTADO_MS = 9000;
    /**
     * Grace period after faseFimMs during which vivo still counts an event as alive.
     */
    public static final long VENCIDO_MS = 120_000;
    public static final long ENTRADA_MS = 200;
    /** Sem ser vista por mais que isto, a peca entra de novo do zero. */
    public static final long VOLTA_MS = 250;
    /**
     * Lift prompt window when the effect force is at least 1: the lift duration plus this margin,
     * counted from arrival.
     */
    public static final long LEVANTAR_VENCE_MS = 3000;
    /**
     * Lift prompt window when the effect only warns that a lift is nearby.
     */
    public static final long LEVANTAR_PERTO_MS = 30_000;
    /**
     * Length assumed for a downed state whose end time never arrived.
     */
    public static final long CAIDO_PADRAO_MS = 10_000;

    /** Posicao e dados do jogador local. */
    public record Onde(String dim, double x, double y, double z, String nome, int id, float vida) {
        public Onde(String dim, double x, double y, double z, String nome) { this(dim, x, y, z, nome, -1, 1f); }
    }

    /* Formatos lidos do json do servidor. */
    private static final class PacoteEstado {
        List<BossVisao> eventos;
        long agoraMs;
    }

    private static final class PacoteZeros {
        List<Zero> eventos;
    }

    /**
     * Per-event entry: zeroMs is the known opening time, and a non-empty motivoFim marks the event
     * as ended.
     */
    private static final class Zero {
        String id;
        long zeroMs;
        String motivoFim;
    }

    private static final class ExtraResultado {
        String semPremio;
    }

    /**
     * Replaced as a whole on each state packet; it is an empty list rather than null when nothing
     * arrived.
     */
    private List<BossVisao> eventos = List.of();
    private BossBarraVisao barra;
    /**
     * Arrival time of the main bar, which barraRecente uses to keep a fight visible briefly
     * outside the zone.
     */
    private long barraEm;
    private BossParteVisao parte;
    private BossFendaVisao fenda;

    /**
     * Non-universal result shown inside the HUD; resultadoDesde 0 means its timer starts on the
     * next frame.
     */
    private BossResultadoVisao resultado;
    private String resultadoSemPremio = "";
    private String telaSemPremio = "";
    private long resultadoDesde;
    /**
     * Universal result waiting for its own screen; telaFrente is the player's front for that
     * event, or -1.
     */
    private BossResultadoVisao telaPendente;
    private int telaFrente = -1;
    private BossFxVisao levantar;
    private BossFxVisao barraEtiqueta;
    private final List<BossFxVisao> alertasFx = new ArrayList<>();
    private long levantarEm;

    /**
     * alertados remembers which events were already queued, so each event is announced at most
     * once until trocouDeMundo clears it.
     */
    private final Set<String> alertados = new HashSet<>();
    private final ArrayDeque<String> filaAlerta = new ArrayDeque<>();
    private String alertaId;
    private long alertaDesde;

    /**
     * caidoFimVisto is the last end time used, and caidoTotal the span measured when that end
     * first appeared, used as the bar denominator.
     */
    private long caidoFimVisto, caidoTotal;
    /* Fim do caido vindo pelo efeito, e a estimativa local quando nenhum fim chegou. */
    private long caidoFxFim, caidoLocalFim;

    private String ajudaNome = "";
    private long ajudaInicio, ajudaDur;

    /**
     * Known opening times from the state packet, looked up by event id in tempoAteAbrir.
     */
    private final Map<String, Long> zeros = new HashMap<>();
    /* Eventos que o servidor ja marcou com motivo de fim. */
    private final Set<String> encerrados = new HashSet<>();

    /**
     * Event whose seen life is currently smoothed; a different id resets vidaVista and rastroVisto
     * to the new target.
     */
    private String vistaId = "";
    private float vidaVista = 1f, rastroVisto = 1f;
    /**
     * Value of ultimo in the previous frame, used for the smoothing delta; 0 means no earlier
     * frame.
     */
    private long ultimoQuadro;

    /**
     * A null or empty packet leaves an empty event list, so the HUD drops every event it showed.
     */
    public synchronized void aoEstado(String json) {
        PacoteEstado estado = BossesRede.ler(json, PacoteEstado.class);
        eventos = estado != null && estado.eventos != null ? estado.eventos : List.of();
        // The zero times and ended flags are rebuilt from scratch on each packet, so an event
        // missing from it loses both.
        zeros.clear();
        encerrados.clear();
        PacoteZeros pacoteZeros = BossesRede.ler(json, PacoteZeros.class);
        if (pacoteZeros != null && pacoteZeros.eventos != null) {
            for (Zero z : pacoteZeros.eventos) {
                if (z == null || z.id == null) continue;
                if (z.zeroMs > 0) zeros.put(z.id, z.zeroMs);
                if (z.motivoFim != null && !z.motivoFim.isEmpty()) encerrados.add(z.id);
            }
        }
        /* Cada evento avisa uma vez so por mundo. */
        for (BossVisao b : eventos) {
            // add returns false for ids already seen, so an event staying in its alert phase
            // across packets is queued only once.
            if (ehFaseDeAlerta(b) && alertados.add(b.id)) filaAlerta.addLast(b.id);
        }
    }

    /**
     * Tracks a bar for a boss other than the local fight, keyed by origin; a closed bar removes
     * that origin outright.
     */
    public synchronized void aoBarraOutra(String origem, String json, long em) {
        BossBarraVisao visao = BossesRede.ler(json, BossBarraVisao.class);
        if (visao == null || origem == null) return;
        if (!visao.aberto) {
            outras.remove(origem);
            return;
        }
        Outra o = outras.computeIfAbsent(origem, chave -> new Outra());
        String id = visao.eventoId == null ? "" : visao.eventoId;
        /* Evento novo nesta origem: a vida vista comeca no valor relatado. */
        if (o.visao == null || !id.equals(o.id)) {
            o.id = id;
            o.vida = visao.barra;
            o.rastro = visao.barra;
        }
        o.visao = visao;
        o.em = em;
    }

    /**
     * A failed parse stores null, which hides the bar; barraEm still records the arrival.
     */
    public synchronized void aoBarra(String json, long em) {
        barra = BossesRede.ler(json, BossBarraVisao.class);
        barraEm = em;
    }

    public synchronized void aoParte(String json) {
        parte = BossesRede.ler(json, BossParteVisao.class);
    }

    public synchronized void aoFenda(String json) {
        fenda = BossesRede.ler(json, BossFendaVisao.class);
    }

    public synchronized void aoFx(String json, long em) {
        aoFx(json, em, -1);
    }

    /**
     * meuId picks out downed effects that concern this player, since their extra holds a player
     * id; the one-argument overload passes -1.
     */
    public synchronized void aoFx(String json, long em, int meuId) {
        /* Filtro barato antes de ler: so estes efeitos interessam ao HUD. */
        if (json == null || !(json.contains("levantar") || json.contains("caido") || json.contains("virada")
                || json.contains("alerta") || json.contains("barra_etiqueta"))) return;
        BossFxVisao fx = BossesRede.ler(json, BossFxVisao.class);
        if (fx == null || fx.fx == null) return;
        // Compared as text to extra, so the downed cases match only when extra holds this id.
        String meu = Integer.toString(meuId);
        switch (fx.fx) {
            case "levantar":
                levantar = fx;
                levantarEm = em;
                break;
            case "virada":
            case "alerta": {
                // A newer alert with the same key and event replaces the old one, so it restarts
                // its timing instead of stacking.
                alertasFx.removeIf(antigo -> Objects.equals(antigo.extra, fx.extra)
                        && Objects.equals(antigo.eventoId, fx.eventoId));
                alertasFx.add(fx);
                while (alertasFx.size() > 4) alertasFx.remove(0);
                break;
            }
            case "barra_etiqueta":
                barraEtiqueta = fx;
                break;
            case "caido":
                // The effect end is inicioMs plus duracaoMs; montarCaido uses it when the part
                // state brings no end of its own.
                if (meu.equals(fx.extra)) caidoFxFim = fx.inicioMs + fx.duracaoMs;
                break;
            case "caido_fim":
            case "caido_executado":
                if (meu.equals(fx.extra)) {
                    caidoFxFim = 0;
                    caidoLocalFim = 0;
                    ajudaNome = "";
                }
                break;
            case "caido_ajuda":
                if (meu.equals(fx.extra)) {
                    ajudaNome = fx.quem == null ? "" : fx.quem;
                    ajudaInicio = fx.inicioMs;
                    ajudaDur = fx.duracaoMs;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The json is read twice: once as the result, and once for the extra semPremio field, which
     * becomes an empty string when it is missing.
     */
    public synchronized void aoResultado(String json) {
        BossResultadoVisao r = BossesRede.ler(json, BossResultadoVisao.class);
        if (r == null) return;
        ExtraResultado extra = BossesRede.ler(json, ExtraResultado.class);
        String semPremio = extra != null && extra.semPremio != null ? extra.semPremio : "";
        /* O universal abre tela propria; os outros aparecem no HUD. */
        if (UNIVERSAL.equals(r.categoria)) {
            telaPendente = r;
            telaSemPremio = semPremio;
            // The front is known only when the stored part belongs to the same event; otherwise it
            // is -1.
            telaFrente = parte != null && parte.eventoId.equals(r.eventoId) ? parte.frente : -1;
        } else {
            resultado = r;
            resultadoSemPremio = semPremio;
            // Zero makes montar restart the nine-second display from the next frame, even if an
            // older result was on screen.
            resultadoDesde = 0;
        }
    }

    /**
     * Unlike trocouDeMundo on its own, this also drops the HUD result and the pending universal
     * screen.
     */
    public synchronized void limpar() {
        trocouDeMundo();
        resultado = null;
        telaPendente = null;
    }

    /** Limpa o estado do mundo antigo; diz se ainda ha resultado a mostrar. */
    public synchronized boolean trocouDeMundo() {
        eventos = List.of();
        barra = null;
        parte = null;
        fenda = null;
        levantar = null;
        outras.clear();
        alertasFx.clear();
        barraEtiqueta = null;
        alertados.clear();
        filaAlerta.clear();
        alertaId = null;
        vistaId = "";
        caidoFimVisto = 0;
        caidoFxFim = 0;
        caidoLocalFim = 0;
        zeros.clear();
        encerrados.clear();
        // With ultimoQuadro at 0, the next frame uses a delta of 0 and does not jump the
        // smoothing.
        ultimoQuadro = 0;
        ajudaNome = "";
        // Clearing both arrays makes every piece fade in from zero the next time it appears.
        for (int i = 0; i < P_N; i++) {
            pecaDesde[i] = 0;
            pecaVista[i] = 0;
        }
        // Results are not cleared here, so a result can still be shown after changing worlds.
        return resultado != null || telaPendente != null;
    }

    /**
     * With consumir true the pending result is handed over once and cleared; with false it is only
     * read.
     */
    public synchronized BossResultadoVisao telaPendente(boolean consumir) {
        BossResultadoVisao r = telaPendente;
        if (consumir) telaPendente = null;
        return r;
    }

    public synchronized int telaFrente() {
        return telaFrente;
    }

    public synchronized String telaSemPremio() {
        return telaSemPremio;
    }

    /**
     * Counts events that vivo accepts, ignoring the ended flags.
     */
    public synchronized int eventosVivos(long agora) {
        int n = 0;
        for (BossVisao b : eventos) if (vivo(b, agora)) n++;
        return n;
    }

    private static boolean ehUniversal(BossVisao v) { return UNIVERSAL.equals(v.categoria); }

    /** Fases em que o evento ainda nao abriu e merece aviso. */
    private static boolean ehFaseDeAlerta(BossVisao v) {
        // Universal events alert during RACHADURA and PREPARO, and the other events during
        // PRESSAGIO.
        BossFase f = BossHudTexto.fase(v.fase);
        return ehUniversal(v) ? f == BossFase.RACHADURA || f == BossFase.PREPARO : f == BossFase.PRESSAGIO;
    }

    /**
     * A faseFimMs of 0 or less means no known end, so the event stays alive. Example: with
     * faseFimMs 10_000 it is alive up to agora 130_000 and gone at 130_001.
     */
    static boolean vivo(BossVisao v, long agora) {
        BossFase f = BossHudTexto.fase(v.fase);
        if (f == BossFase.INATIVO || f == BossFase.ENCERRADO) return false;
        return v.faseFimMs <= 0 || agora <= v.faseFimMs + VENCIDO_MS;
    }

    /**
     * Linear search by id; null when the event is not in the current list.
     */
    private BossVisao evento(String id) {
        for (BossVisao b : eventos) if (b.id.equals(id)) return b;
        return null;
    }

    /* A barra deste evento chegou ha pouco. */
    private boolean barraRecente(String eventoId, long agora) {
        // Example: a bar that arrived at 1000 counts until agora 3500 and stops counting at 3501.
        return barra != null && barra.eventoId.equals(eventoId) && (agora - barraEm) <= BARRA_RECENTE_MS;
    }

    private static boolean noMesmoMundo(BossVisao v, Onde o) {
        return v.dim != null && v.dim.equals(o.dim());
    }

    /* Raio horizontal apenas: so olha x/z. */
    private static boolean naZona(BossVisao v, Onde o) {
        // Compares squared distances to avoid a root. Example: dx 3, dz 4 and radius 5 give 25 <=
        // 25, so the player is inside.
        if (!noMesmoMundo(v, o) || v.raioZona <= 0) return false;
        double dx = o.x() - v.x, dz = o.z() - v.z;
        return dx * dx + dz * dz <= (double) v.raioZona * v.raioZona;
    }

    /* Universal: estar na dimensao da fenda, ou ter recebido a barra dele ha pouco. */
    private boolean dentroDaSala(BossVisao v, Onde o, long agora) {
        // Uses ultimo as its clock, the same clock as barraEm.
        return ehUniversal(v) && (DIM_FENDA.equals(o.dim()) || barraRecente(v.id, agora));
    }

    private boolean encerrado(BossVisao v) {
        return encerrados.contains(v.id);
    }

    /** O boss que ganha o HUD agora, ou nenhum. Com mais de um, prefere o da parte do jogador. */
    private BossVisao eventoDaLuta(Onde o, long agora, long ultimo) {
        // vivo uses agora, while the recent-bar checks use ultimo, the clock that the bar arrival
        // times were stored with.
        BossVisao escolhido = null;
        for (BossVisao b : eventos) {
            if (!vivo(b, agora) || encerrado(b)) continue;
            BossFase f = BossHudTexto.fase(b.fase);
            boolean mostra;
            if (ehUniversal(b)) {
                mostra = f.combate() && dentroDaSala(b, o, ultimo);
            } else {
                // Non-universal events show in combat when the player is in the zone or just got
                // their bar, and during a truce in PRESSAGIO or QUEDA only inside the zone.
                mostra = (f.combate() && (naZona(b, o) || barraRecente(b.id, ultimo)))
                        || (b.tregua && (f == BossFase.PRESSAGIO || f == BossFase.QUEDA)
                                && naZona(b, o));
            }
            if (!mostra) continue;
            // The first event shown is kept unless a later one matches the player's part, so the
            // last part match wins.
            if (escolhido == null || parte != null && parte.eventoId.equals(b.id)) escolhido = b;
        }
        return escolhido;
    }

    /** Presenca suave: a peca entra com fade e so recomeca depois de ficar mais de VOLTA_MS sem ser vista. */
    private float presenca(int peca, boolean chegou, long agora) {
        // A piece not drawn this frame returns 0 and keeps its last-seen time, so a short gap does
        // not restart its fade.
        if (!chegou) return 0f;
        // Example: seen at 1000 and again at 1200 (gap 200) continues; seen again at 1500 (gap 300
        // > 250) restarts the 200 ms fade-in.
        if (pecaVista[peca] == 0 || agora - pecaVista[peca] > VOLTA_MS) pecaDesde[peca] = agora;
        pecaVista[peca] = agora;
        return BossHudTexto.sai((agora - pecaDesde[peca]) / (float) ENTRADA_MS);
    }

    /**
     * Piece indices into pecaDesde and pecaVista; P_N is the array size.
     */
    private static final int P_BARRA = 0, P_PLACA = 1, P_PARTE = 2, P_GRUPO = 3,
            P_GOLPE = 4, P_CAIDO = 5, P_LEVANTAR = 6, P_ASSISTIR = 7, P_OUTRA = 8, P_N = 9;
    private final long[] pecaDesde = new long[P_N];
    private final long[] pecaVista = new long[P_N];

    /** Barra de outro boss relatada por uma origem, com vida vista propria. */
    private static final class Outra {
        /**
         * visao is the last reported bar and em its arrival time; id, vida and rastro hold the
         * smoothed display for the event that origin is reporting.
         */
        BossBarraVisao visao;
        long em;
        String id = "";
        float vida = 1f, rastro = 1f;
    }

    /**
     * Keyed by origin; entries go away when their bar closes, in montarOutra after
     * OUTRA_EXPIRA_MS, and on world change.
     */
    private final Map<String, Outra> outras = new HashMap<>();
    /**
     * Age limit for an origin's bar; older ones are neither drawn nor matched to alerts.
     */
    public static final long OUTRA_EXPIRA_MS = 3000;

    /**
     * An alert is either a queued opening warning (v set, restaMs) or a turn from an effect
     * (virada, key, seconds, color, and origin when it comes from another bar).
     */
    public static final class Alerta {
        public BossVisao v;
        public long restaMs;
        public float alfa;
        public boolean virada;
        public String chaveVirada = "";
        public int seg;
        public int cor;
        public String origem = "";
        public String nomeKeyOutra = "";
    }

    /**
     * vida and rastro are the smoothed values; frente is -1 outside universal events, and the
     * etiquetaFx fields come from the temporary label effect.
     */
    public static final class Barra {
        public BossVisao v;
        public float vida;
        public float rastro;
        public float postura;
        public float alfa;
        public int fases;
        public int faseAtual;
        public int frente;
        public int naFrente;
        public boolean parada;
        public boolean aberto;
        public String etiquetaChave = "";
        public String etiquetaFxChave = "";
        public int etiquetaFxSeg;
        public int etiquetaFxCor;
    }

    /** Outro boss em linha, ao lado da barra principal. */
    public static final class BarraOutra {
        public String origem = "";
        public String nomeKey = "";
        public float vida;
        public float rastro;
        public float postura;
        public float alfa;
        public boolean compacta;
        public boolean parada;
    }

    /** Placa do evento universal vista de fora da sala. */
    public static final class Placa {
        /**
         * fora is true when the event is already in combat and the player is outside the room;
         * distancia is the full 3D distance to the event.
         */
        public BossVisao v;
        public boolean fora;
        public boolean selando;
        public long restaMs;
        public int gente;
        public int firmes;
        public int total;
        public int dentro;
        public float vida;
        public double distancia = -1.0;
        public float alfa;
    }

    /** Carga coletiva do golpe. */
    public record Golpe(float carga, int segurando, int total, int segundos, boolean euSegurando,
                        boolean universal) {}

    /** A tela inteira do boss, pronta. */
    public static final class Quadro {
        /**
         * Built fresh each frame by montar; null or empty fields mean that piece is not drawn.
         */
        public long agora;
        public Alerta alerta;
        public Barra barra;
        public BarraOutra outra;
        public Placa placa;
        public BossParteVisao parte;
        public float parteAlfa;
        public BossParteVisao grupo;
        public float grupoAlfa;
        public Golpe golpe;
        public float golpeAlfa;
        public boolean caido;
        public float caidoFrac;
        public float caidoAlfa;
        public int caidoSeg;
        public boolean caidoUniversal;

        public String levantarNome = "";
        public float levantarFrac, levantarAlfa;
        public int levantarModo, levantarEstado;
        public String levantarQuem = "";
        public long levantarRestaMs;
        public String teclaLevantar = "", teclaShift = "";
        public String caidoAjuda = "";
        public float caidoAjudaFrac;

        public boolean assistindo;
        public float assistirAlfa;

        public BossResultadoVisao resultado;
        public String resultadoSemPremio = "";
        public float resultadoResta;
        public float resultadoAlfa;

        public String nomeJogador = "";
        public float vidaJogador = 1f;

        /** Nada a desenhar. */
        public boolean vazio() {
            // The caido bar, the lift prompt and the watch view count through their flags and
            // name, not through their alpha values.
            return alerta == null && barra == null && outra == null && placa == null
                && parte == null && grupo == null && golpe == null && !caido
                && levantarNome.isEmpty() && !assistindo && resultado == null;
        }
    }

    /**
     * agora is used against server time stamps, while ultimo is the local clock used for arrivals,
     * fades and smoothing.
     */
    public synchronized Quadro montar(Onde o, long agora, long ultimo, Golpe golpe,
                                      boolean golpeCobrado) {
        Quadro q = new Quadro();
        q.agora = agora;
        q.nomeJogador = o.nome();
        q.vidaJogador = o.vida();
        // Example: frames at ultimo 1000 and 1050 give delta 50; a clock going backwards gives 0.
        long delta = this.ultimoQuadro == 0 ? 0 : Math.max(0, ultimo - this.ultimoQuadro);
        this.ultimoQuadro = ultimo;

        // The alert runs first because montarPlaca skips the event the alert already shows.
        montarAlerta(q, agora, ultimo);

        // Leaving the fight clears vistaId, so returning to a boss starts its seen life at the
        // current value.
        BossVisao b = eventoDaLuta(o, agora, ultimo);
        if (b != null) montarLuta(q, b, o, agora, ultimo, delta, golpe, golpeCobrado);
        else {
            this.vistaId = "";
            montarPlaca(q, o, agora, ultimo);
            montarParteFora(q, agora, ultimo);
        }
        montarLevantar(q, agora, ultimo);
        // Runs after the fight view so it can make the other bar compact when a main bar exists.
        montarOutra(q, ultimo, delta);

        if (resultado != null) {
            // The result timer starts on the first frame that sees it, not on arrival.
            if (resultadoDesde == 0) resultadoDesde = ultimo;
            long e = ultimo - resultadoDesde;
            if (e >= RESULTADO_MS) {
                resultado = null;
            } else {
                q.resultado = resultado;
                q.resultadoSemPremio = resultadoSemPremio;
                q.resultadoResta = 1f - e / (float) RESULTADO_MS;
                // Fade in over 260 ms, fade out in the last 300 ms. Example: e = 8850 gives (8850
                // - 8700) / 300 = 0.5 into the fade-out.
                q.resultadoAlfa = BossHudTexto.sai(e / 260f)
                        * (1f - BossHudTexto.suave((e - (RESULTADO_MS - 300)) / 300f));
            }
        }
        return q;
    }

    /** Viradas de eventos conhecidos primeiro, depois a fila de alertas, e por fim viradas de outras barras. */
    private void montarAlerta(Quadro q, long agora, long ultimo) {
        // A turn for a known live event takes the slot before any queued warning.
        if (montarVirada(q, agora, ultimo, false)) return;

        // Up to four stale queue entries are discarded per frame before giving up, which bounds
        // the work when many events went stale together.
        for (int tent = 0; tent < 4; tent++) {
            if (alertaId == null) {
                String id = filaAlerta.pollFirst();
                if (id == null) break;
                alertaId = id;
                alertaDesde = ultimo;
            }
            BossVisao b = evento(alertaId);
            long decorrido = ultimo - alertaDesde;
            if (b == null || !vivo(b, agora) || !ehFaseDeAlerta(b)
                    || decorrido >= ALERTA_MS) { alertaId = null; continue; }
            float alfa;
            float em = decorrido / 1000f;
            // em is in seconds: 0.09 s gives half of the fade-in.
            if (em < 0.18f) { alfa = BossHudTexto.sai(em / 0.18f); }
            else if (em < 2.4f) { alfa = 1f; }
            else { alfa = 1f - BossHudTexto.suave((em - 2.4f) / 0.3f); }
            Alerta a = new Alerta();
            a.v = b;
            a.restaMs = tempoAteAbrir(b, agora);
            a.alfa = alfa;
            q.alerta = a;
            return;
        }
        // Turns from other origins' bars show only when nothing else took the alert slot.
        montarVirada(q, agora, ultimo, true);
    }

    /** Sem segOrigem so mostra viradas de eventos conhecidos; com ele, so as que vem da barra de outra origem. */
    private boolean montarVirada(Quadro q, long agora, long ultimo, boolean segOrigem) {
        // Walks from the newest alert back, so the most recent valid one wins, and removes by
        // index without skipping entries.
        for (int k = alertasFx.size() - 1; k >= 0; k--) {
            BossFxVisao fx = alertasFx.get(k);
            long passou = agora - fx.inicioMs;
            // Alerts with no duration or a used-up duration are removed for good.
            if (fx.duracaoMs <= 0 || passou >= fx.duracaoMs) { alertasFx.remove(k); continue; }
            BossVisao dono = evento(fx.eventoId);
            String org = null;
            if (dono != null) {
                // An alert whose event is no longer alive, ended or out of combat is removed; in
                // the origin pass known events are only skipped, not removed.
                if (!vivo(dono, agora) || encerrado(dono)
                        || !BossHudTexto.fase(dono.fase).combate()) { alertasFx.remove(k); continue; }
                if (segOrigem) continue;
            } else {
                if (!segOrigem) continue;
                org = origemDaBarra(fx.eventoId, ultimo);
                if (org == null) continue;
            }
            // A start time in the future is treated as just started.
            if (passou < 0) passou = 0;
            Alerta a = new Alerta();
            a.v = dono;
            a.virada = true;
            a.chaveVirada = fx.extra == null ? "" : fx.extra;
            // Rounds up to whole seconds with a minimum of 1. Example: duration 5000 and 1200
            // elapsed give (3800 + 999) / 1000 = 4.
            a.seg = (int) Math.max(1, (fx.duracaoMs - passou + 999) / 1000);
            a.cor = fx.cor;
            if (org != null) {
                Outra o = outras.get(org);
                a.origem = org;
                // origemDaBarra just found this origin in outras, so the lookup has an entry.
                a.nomeKeyOutra = o.visao.nomeKey == null ? "" : o.visao.nomeKey;
            }
            // Same envelope as the queued alert, but the hold lasts until 0.3 s before this
            // effect's own duration ends.
            float alfa, em = passou / 1000f, dur = fx.duracaoMs / 1000f;
            if (em < 0.18f) alfa = BossHudTexto.sai(em / 0.18f);
            else if (em < dur - 0.3f) alfa = 1f;
            else alfa = 1f - BossHudTexto.suave((em - (dur - 0.3f)) / 0.3f);
            a.alfa = alfa;
            q.alerta = a;
            return true;
        }
        return false;
    }

    /** Origem cuja barra recente e deste evento, ou null. */
    private String origemDaBarra(String eventoId, long agora) {
        // When several origins report the same event, which one is returned follows HashMap
        // iteration order.
        if (eventoId == null || eventoId.isEmpty()) return null;
        for (Map.Entry<String, Outra> en : outras.entrySet()) {
            Outra o = en.getValue();
            if (eventoId.equals(o.id) && agora - o.em <= OUTRA_EXPIRA_MS) return en.getKey();
        }
        return null;
    }

    /** Tempo ate a abertura; -1 se a rachadura ainda nao tem hora conhecida. */
    private long tempoAteAbrir(BossVisao v, long agora) {
        // For a crack, an opening time from the state packet comes first, then the rift data for
        // the same event; with neither, -1.
        if (BossHudTexto.fase(v.fase) == BossFase.RACHADURA) {
            Long z = zeros.get(v.id);
            if (z != null) return Math.max(0, z - agora);
            if (fenda != null && v.id.equals(fenda.eventoId) && fenda.zeroMs > 0)
                return Math.max(0, fenda.zeroMs - agora);
            return -1;
        }
        // Other phases count down to the phase end, clamped at 0 once it has passed.
        return Math.max(0, v.faseFimMs - agora);
    }

    /**
     * Builds the main bar, part lines, downed state and joint strike for the chosen event; a
     * recent bar packet for this event overrides the values in the event list.
     */
    private void montarLuta(Quadro q, BossVisao b, Onde o, long agora, long ultimo,
                            long delta, Golpe golpe, boolean golpeCobrado) {
        BossFase f = BossHudTexto.fase(b.fase);
        boolean temBarra = barra != null && barra.eventoId.equals(b.id);
        float alvo = temBarra ? barra.barra : b.barra;
        if (!vistaId.equals(b.id)) {
            vistaId = b.id;
            vidaVista = alvo;
            rastroVisto = alvo;
        }
        float k = delta / 1000f;
        // Approaches the target at 12 per second. Example: seen 1.0, target 0.5, delta 50 ms gives
        // a factor of 0.6, so 0.7.
        vidaVista += (alvo - vidaVista) * Math.min(1f, k * 12f);
        /* Cura nunca fica atras do rastro: so o dano deixa o rastro atras da vida. */
        rastroVisto = alvo > rastroVisto ? alvo : rastroVisto + (alvo - rastroVisto) * Math.min(1f, k * 2.2f);

        Barra ba = new Barra();
        ba.v = b;
        ba.vida = vidaVista;
        // The trail drawn is never below the drawn life.
        ba.rastro = Math.max(rastroVisto, vidaVista);
        ba.postura = temBarra ? barra.postura : b.postura;
        // Without a phase list the bar is split into 3 sections.
        ba.fases = b.fasesBarra != null && !b.fasesBarra.isEmpty() ? b.fasesBarra.size() : 3;
        ba.faseAtual = temBarra ? barra.faseBarra : b.faseBarra;
        ba.aberto = temBarra ? barra.aberto : b.aberto;
        // Stopped when the bar packet says so, or during a truce outside combat.
        ba.parada = temBarra && barra.parada || (b.tregua && !f.combate());
        boolean temParte = parte != null && parte.eventoId.equals(b.id);
        // The front is only shown for universal events; naFrente still comes through for any event
        // with the player's part.
        ba.frente = temParte && ehUniversal(b) ? parte.frente : -1;
        ba.naFrente = temParte ? parte.naFrente : 0;
        /* Etiqueta temporaria da barra, vinda por efeito; vale para este evento ou para qualquer um. */
        BossFxVisao etiqueta = barraEtiqueta;
        if (etiqueta != null) {
            long resta = etiqueta.inicioMs + etiqueta.duracaoMs - agora;
            if (resta <= 0 || etiqueta.extra == null || etiqueta.extra.isEmpty()) {
                // An expired or empty label is cleared for good, even if it belonged to another
                // event.
                barraEtiqueta = null;
            } else if (etiqueta.eventoId == null || etiqueta.eventoId.isEmpty()
                    || etiqueta.eventoId.equals(b.id)) {
                ba.etiquetaFxChave = etiqueta.extra;
                // Remaining seconds rounded up: 1200 ms shows 2.
                ba.etiquetaFxSeg = (int) ((resta + 999) / 1000);
                ba.etiquetaFxCor = etiqueta.cor;
            }
        }
        ba.alfa = presenca(P_BARRA, true, ultimo);
        q.barra = ba;

        if (temParte) {
            q.parte = parte;
            q.parteAlfa = presenca(P_PARTE, true, ultimo);
            /* Segunda linha quando ha grupo, ou sempre no universal. */
            if ((parte.grupo != null && !parte.grupo.isEmpty()) || ehUniversal(b)) {
                q.grupo = parte;
                q.grupoAlfa = presenca(P_GRUPO, true, ultimo);
            }
        }
        montarCaido(q, b, temParte, agora, ultimo);
        /* Sem golpe local, mostra um golpe vazio com o tempo da fase, a menos que ja tenha sido cobrado. */
        if (f == BossFase.GOLPE_CONJUNTO || golpe != null) {
            Golpe g = golpe;
            // The placeholder shows no charge, the event's fighter count and the phase time
            // rounded up to seconds.
            if (g == null && !golpeCobrado) g = new Golpe(0f, 0, Math.max(0, b.lutadores),
                    (int) Math.max(0, (b.faseFimMs - agora + 999) / 1000), false,
                    ehUniversal(b));
            if (g != null) {
                q.golpe = g;
                q.golpeAlfa = presenca(P_GOLPE, true, ultimo);
            }
        }
    }

    /**
     * Shows the downed countdown for this player, or, when not downed in a universal event with
     * zero lives left, the watch view.
     */
    private void montarCaido(Quadro q, BossVisao b, boolean temParte, long agora, long ultimo) {
        boolean caido = temParte && parte.caido;
        /* O fim do estado manda; sem ele, vale o fim vindo pelo efeito. */
        long fim = caido && parte.caidoFimMs > 0 ? parte.caidoFimMs : caidoFxFim;
        /* Caido sem fim conhecido: estimativa local para a barra andar. */
        if (caido && fim <= 0) {
            // A fresh 10 s estimate is made only when the last one ended at least 15 s ago;
            // otherwise it is reused, so the bar does not restart each frame.
            if (caidoLocalFim <= agora - 15000) caidoLocalFim = agora + CAIDO_PADRAO_MS;
            fim = caidoLocalFim;
        }
        // When not downed, fim equals caidoFxFim, so both branches mean the end has already
        // passed.
        if (!caido && caidoFxFim <= agora || fim <= agora) {
            /* Sem vidas no universal: o jogador so assiste. */
            if (temParte && ehUniversal(b) && parte.vidas == 0) {
                q.assistindo = true;
                q.assistirAlfa = presenca(P_ASSISTIR, true, ultimo);
            }
            return;
        }
        // The total is fixed when a new end first appears, at least 1000 ms. Example: 8000 ms left
        // then, and 4000 later gives a fraction of 0.5 and 4 seconds.
        if (caidoFimVisto != fim) { caidoFimVisto = fim; caidoTotal = Math.max(1000, fim - agora); }
        long resta = fim - agora;
        q.caido = true;
        q.caidoSeg = (int) Math.max(1, (resta + 999) / 1000);
        // clamp01 keeps the fraction within 0 to 1 if the end moves later.
        q.caidoFrac = BossHudTexto.clamp01(resta / (float) caidoTotal);
        q.caidoUniversal = ehUniversal(b);
        q.caidoAlfa = presenca(P_CAIDO, true, ultimo);
        /* A ajuda some sozinha 3s depois do fim previsto. */
        if (!ajudaNome.isEmpty() && ajudaDur > 0 && agora > ajudaInicio + ajudaDur + 3000)
            ajudaNome = "";
        if (!ajudaNome.isEmpty()) {
            q.caidoAjuda = ajudaNome;
            q.caidoAjudaFrac = ajudaDur > 0
                    ? BossHudTexto.clamp01((agora - ajudaInicio) / (float) ajudaDur) : 0f;
        }
    }

    /* Fora da luta, a parte so aparece se o evento dela ainda estiver em combate. */
    private void montarParteFora(Quadro q, long agora, long ultimo) {
        // Only shown when the part has strikes to count.
        if (parte == null || parte.golpes <= 0) return;
        BossVisao b = evento(parte.eventoId);
        if (b == null || !vivo(b, agora) || encerrado(b)
                || !BossHudTexto.fase(b.fase).combate()) return;
        q.parte = parte;
        q.parteAlfa = presenca(P_PARTE, true, ultimo);
    }

    private void montarPlaca(Quadro q, Onde o, long agora, long ultimo) {
        for (BossVisao b : eventos) {
            // The first universal event in the same world that is alive and not ended is the one
            // taken.
            if (!ehUniversal(b) || !vivo(b, agora) || encerrado(b) || !noMesmoMundo(b, o)) continue;
            BossFase f = BossHudTexto.fase(b.fase);
            boolean pre = f == BossFase.RACHADURA || f == BossFase.PREPARO
                    || f == BossFase.ABERTURA;
            boolean luta = f.combate();
            /* Nao repete a placa do evento que ja ocupa o alerta. */
            if (!pre && !luta || q.alerta != null && q.alerta.v == b && !q.alerta.virada) continue;

            /* Dados da fenda, quando sao deste evento, tem prioridade. */
            BossFendaVisao fd = fenda != null && b.id.equals(fenda.eventoId) ? fenda : null;
            Placa p = new Placa();
            p.v = b;
            // In combat the placard shows the fight from outside the room; SELANDO and
            // GOLPE_CONJUNTO mark sealing.
            p.fora = luta;
            p.selando = f == BossFase.SELANDO || f == BossFase.GOLPE_CONJUNTO;
            // ABERTURA has no countdown left to show.
            p.restaMs = f == BossFase.ABERTURA ? 0 : tempoAteAbrir(b, agora);
            p.gente = fd != null ? fd.noAnel : b.noPortal;
            p.firmes = fd != null ? fd.ancorasCheias : b.ancorasCheias;
            // The anchor total prefers the rift data, then the event, and falls back to 3.
            p.total = fd != null && fd.ancorasTotal > 0 ? fd.ancorasTotal
                    : b.ancorasTotal > 0 ? b.ancorasTotal : 3;
            p.dentro = fd != null ? fd.dentro : b.lutadores;
            p.vida = fd != null ? fd.vidaBoss : b.barra;
            double dx = o.x() - b.x, dy = o.y() - b.y, dz = o.z() - b.z;
            // Unlike naZona, this includes height.
            p.distancia = Math.sqrt(dx * dx + dy * dy + dz * dz);
            p.alfa = presenca(P_PLACA, true, ultimo);
            q.placa = p;
            return;
        }
    }

    /** Mostra a outra barra relatada mais recentemente; as vencidas saem do mapa. */
    private void montarOutra(Quadro q, long agora, long delta) {
        // Called with ultimo as agora, the same clock as the em values stored by aoBarraOutra.
        if (outras.isEmpty()) return;
        String org = null;
        Outra k = null;
        for (Iterator<Map.Entry<String, Outra>> it = outras.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Outra> e = it.next();
            // Removal goes through the iterator so the map can change during the walk.
            if (agora - e.getValue().em > OUTRA_EXPIRA_MS) { it.remove(); continue; }
            // The most recently updated origin is shown; on equal times the first one met in
            // iteration order is kept.
            if (k == null || e.getValue().em > k.em) { org = e.getKey(); k = e.getValue(); }
        }
        if (k == null) return;
        float k2 = delta / 1000f;
        float alvo = BossHudTexto.clamp01(k.visao.barra);
        // Same smoothing as the main bar, with the reported value clamped to 0..1.
        k.vida += (alvo - k.vida) * Math.min(1f, k2 * 12f);
        k.rastro = alvo > k.rastro ? alvo
                : k.rastro + (alvo - k.rastro) * Math.min(1f, k2 * 2.2f);
        BarraOutra bo = new BarraOutra();
        bo.origem = org;
        bo.nomeKey = k.visao.nomeKey == null ? "" : k.visao.nomeKey;
        bo.vida = k.vida;
        bo.rastro = Math.max(k.rastro, k.vida);
        bo.postura = k.visao.postura;
        bo.parada = k.visao.parada;
        // Compact when the main fight bar is also on screen.
        bo.compacta = q.barra != null;
        bo.alfa = presenca(P_OUTRA, true, agora);
        q.outra = bo;
    }

    private void montarLevantar(Quadro q, long agora, long ultimo) {
        BossFxVisao fx = levantar;
        // Without a name in extra, no prompt is built and the stored effect is not cleared.
        if (fx == null || fx.extra == null || fx.extra.isEmpty()) return;
        /* forca >= 1: levantamento em curso; senao, so o aviso de perto. */
        long traduzidoMs = fx.forca >= 1f ? fx.duracaoMs + LEVANTAR_VENCE_MS : LEVANTAR_PERTO_MS;
        // Example: force 1 with a 5000 ms lift stays up to 8000 ms after arrival; a nearby warning
        // stays up to 30 s.
        if (ultimo - levantarEm > traduzidoMs) { levantar = null; return; }
        q.levantarNome = fx.extra;
        q.levantarFrac = fx.forca >= 1f && fx.duracaoMs > 0
                ? BossHudTexto.clamp01((agora - fx.inicioMs) / (float) fx.duracaoMs) : 0f;
        q.levantarModo = fx.cor;
        q.levantarQuem = fx.quem == null ? "" : fx.quem;
        // State 1 is a lift in progress, 2 a warning naming who, 0 a warning without a name.
        q.levantarEstado = fx.forca >= 1f ? 1 : q.levantarQuem.isEmpty() ? 0 : 2;
        q.levantarRestaMs = fx.forca >= 1f
                ? Math.max(0, fx.inicioMs + fx.duracaoMs - agora) : 0;
        q.levantarAlfa = presenca(P_LEVANTAR, true, ultimo);
    }

    /**
     * Empties the alert queue without touching alertados, so those events do not alert again.
     */
    synchronized void limparAlertaParaPrevia() { filaAlerta.clear(); alertaId = null; }
    /**
     * Sets the seen life and trail directly; montarLuta keeps them only if vistaId already matches
     * the event being drawn.
     */
    synchronized void forcarRastro(float vida, float rastro) { vidaVista = vida; rastroVisto = rastro; }
}
