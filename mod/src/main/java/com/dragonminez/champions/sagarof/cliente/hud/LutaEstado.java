package com.dragonminez.champions.sagarof.cliente.hud;

import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.RecorteSaga;
import com.dragonminez.champions.sagarof.cliente.kit.TextosSaga;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-side state for the fight HUD, fed by server packets. Each section keeps its own enc and
 * receive time. After VALIDADE_MS with no packet, a section reads as absent, and its next packet
 * starts over with no transition.
 */
public final class LutaEstado {
    public static final int LINHA = 24;
    public static final int BRILHO = 25;
    public static final int RELOGIO = 26;
    public static final int REPRISE = 30;
    public static final int AMBIENTE = 31;

    /** Validade base: três segundos de silêncio apagam os valores antigos. */
    public static final long VALIDADE_MS = 3_000L;
    /** Total por omissão do relógio quando o pacote não o traz. */
    public static final long TOTAL_PADRAO_MS = 180_000L;
    /** Depois deste tempo parado, o "era isto" do fantasma começa a descer
     *  (Macio.caiu). */
    private static final long SEGURA_MS = 320L;

    /** Instante do passo anterior. Zero até haver um passo anterior —
     *  o macio nasce centrado no alvo, sem deslize falso na primeira leitura. */
    private long passou;

    /**
     * Liga um valor real (vida, brilho, progresso) ao que se desenha: persegue o
     * alvo sem oscilar, e o fantasma (o "era isto") segura uns instantes antes
     * de descer. Aproximação por frame: {@code exp(-dt*11)}.
     */
    static final class Macio {
        /** Em [0,1]. */
        float alvo;
        float valor;
        float fantasma;
        /** Quando o alvo desceu: é dali que o fantasma começa a cair. */
        private long caiu;

        void comeca(float real) {
            fantasma = valor = alvo = real;
            caiu = 0L;
        }

        /** Muda o alvo; descer marca o relógio do fantasma. Subir não é ferida. */
        void alvo(float novo, long agora) {
            // The 0.002 tolerance stops tiny downward jitter from restarting the ghost's hold.
            if (novo < alvo - 0.002f) caiu = agora;
            alvo = novo;
        }

        void passo(float dt, long agora, boolean instantaneo) {
            if (instantaneo) {
                fantasma = valor = alvo;
                return;
            }
            // Frame-rate-independent approach. At dt 0.016 the factor is 1 - exp(-0.176), about
            // 0.16, so roughly 16% of the gap closes per frame.
            valor += (alvo - valor) * (1f - (float) Math.exp(-dt * 11f));
            // Não fica orbitando o alvo ao infinito enquanto recheia.
            if (Math.abs(alvo - valor) < 0.0008f) valor = alvo;
            // The ghost is never below valor; a rising value carries it up.
            if (valor >= fantasma) fantasma = valor;
            else if (agora - caiu >= SEGURA_MS) {
                // After the hold, the ghost falls 0.6 per second and never below valor. Dropping
                // from 1.0 to 0.4 takes 320 ms of hold plus one second.
                fantasma = Math.max(valor, fantasma - dt * 0.6f);
            }
        }
    }

    /** Um setor da linha, já em fração [0,1] e pronto para desenhar. */
    public record Setor(String id, float vida, float fantasma, boolean perigo,
                        int aliados, boolean foco, double x, double z) {}

    /**
     * A coisa que acabou de acontecer. {@code id} curto; o HUD aplica os textos.
     * carimbo vazio / {@code ms < 0} = nada para mostrar.
     */
    public record Carimbo(String id, long ms) {
        public static final Carimbo NENHUM = new Carimbo("", -1L);

        /** Dentro da janela de visibilidade: o carimbo passa e apaga. */
        public boolean aVista() {
            return !id.isEmpty() && ms >= 0 && ms < 2400L;
        }
    }

    // --------------------------------------------------- a linha de fina ----

    private static final class S {
        String id = "";
        final Macio vida = new Macio();
        boolean perigo;
        int aliados;
        /** NaN = posição desconhecida. */
        double x = Double.NaN;
        double z = Double.NaN;
    }

    private final List<S> setores = new ArrayList<>();
    private String linhaEnc = "";
    private String foco = "";
    private long linhaEm = -1L;

    /** Aplica os setores do pacote (no máximo três, todos com id); um encontro
     *  novo ou uma troca de setores recomeça os valores sem transição. */
    private void linha(JsonObject j, long agora) {
        List<JsonObject> setores = new ArrayList<>();
        for (var el : RecorteSaga.arr(j, "setores")) {
            // Sectors that are skipped as invalid do not count toward the three.
            if (setores.size() >= 3) break;
            if (!el.isJsonObject() || RecorteSaga.txt(el.getAsJsonObject(), "id").isEmpty()) continue;
            setores.add(el.getAsJsonObject());
        }
        // A packet with no valid sector changes nothing, including linhaEm, so the old line can
        // still expire.
        if (setores.isEmpty()) return;

        String enc = RecorteSaga.txt(j, "enc");
        boolean novo = !enc.equals(linhaEnc) || velho(linhaEm, agora)
            || this.setores.size() != setores.size();
        // Os setores trocaram no meio: não tem de onde atenuar nada.
        if (!novo) for (int i = 0; i < setores.size(); i++) {
            if (!this.setores.get(i).id.equals(RecorteSaga.txt(setores.get(i), "id"))) { novo = true; break; }
        }
        if (novo) {
            this.setores.clear();
            for (int i = 0; i < setores.size(); i++) this.setores.add(new S());
        }
        for (int i = 0; i < setores.size(); i++) {
            JsonObject o = setores.get(i);
            S s = this.setores.get(i);
            // vida arrives as a percentage, so 75 becomes 0.75; when missing it reads as 100.
            float vida = Kit.limita((float) (RecorteSaga.num(o, "vida", 100) / 100.0));
            s.id = RecorteSaga.txt(o, "id");
            s.perigo = RecorteSaga.bool(o, "perigo", false);
            s.aliados = (int) Math.max(0, Math.min(99, RecorteSaga.num(o, "aliados", 0)));
            s.x = RecorteSaga.num(o, "x", Double.NaN);
            s.z = RecorteSaga.num(o, "z", Double.NaN);
            // A restart jumps straight to the value; otherwise it becomes the target, so the ghost
            // can hold.
            if (novo) s.vida.comeca(vida);
            else s.vida.alvo(vida, agora);
        }
        foco = RecorteSaga.txt(j, "foco");
        linhaEnc = enc;
        linhaEm = agora;
    }

    // -------------------------------------------------- as orbes de brilho ---

    private final Macio brilho = new Macio();
    private String brilhoEnc = "";
    /** O último carimbo recebido. */
    private String brilhoCarimbo = "";
    private long brilhoEm = -1L;
    /** Quando o carimbo atual apareceu; -1 sem carimbo. */
    private long brilhoCarimboEm = -1L;
    private int rachaduras;

    private void brilho(JsonObject j, long agora) {
        double max = RecorteSaga.num(j, "max", 100);
        if (!(max > 0)) return;
        String enc = RecorteSaga.txt(j, "enc");
        String carimbo = RecorteSaga.txt(j, "carimbo");
        boolean novo = !enc.equals(brilhoEnc) || velho(brilhoEm, agora);
        // A missing valor defaults to max, so the bar reads full.
        float real = Kit.limita((float) (RecorteSaga.num(j, "valor", max) / max));

        if (novo) {
            brilho.comeca(real);
            brilhoCarimboEm = -1L;     // orbe nova não chega com carimbo velho
        } else {
            brilho.alvo(real, agora);
            // The timer resets only when the text changes, so repeating the same carimbo does not
            // replay it. An empty one clears it.
            if (!carimbo.equals(brilhoCarimbo))
                brilhoCarimboEm = carimbo.isEmpty() ? -1L : agora;
        }
        rachaduras = (int) Math.max(0, Math.min(3, RecorteSaga.num(j, "rachaduras", 0)));
        brilhoCarimbo = carimbo;
        brilhoEnc = enc;
        brilhoEm = agora;
    }

    // ----------------------------------------------------------- o relógio ---

    private String relogioEnc = "";
    private long relogioEm = -1L;
    /** Falta, em ms, como o servidor a mandou pela última vez. */
    private long falta;
    /** Total da fase. */
    private long total = TOTAL_PADRAO_MS;
    /** A falta que o HUD *mostra*. */
    private long mostrado;
    /** Início e duração da rebobinagem em curso. */
    private long rebobinaEm;
    private long rebobinaMs;
    /** Quanto tempo se passa por milissegundo real: acompanha o servidor
     *  sem puxar os ponteiros de cada vez que o pacote chega. */
    private double ritmo = 1.0;
    private boolean rebobinando;

    /** A correcção do ritmo mete metade da distância por sondagem: acompanha a
     *  deriva real sem que cada pacote dê um salto nos ponteiros. */
    private void relogio(JsonObject j, long agora) {
        // A packet without faltaMs is ignored entirely, enc and receive time included.
        if (!j.has("faltaMs")) return;
        String enc = RecorteSaga.txt(j, "enc");
        long falta = (long) Math.max(0, Math.min(3_600_000, RecorteSaga.num(j, "faltaMs", 0)));
        long totalJ = (long) Math.max(0, RecorteSaga.num(j, "totalMs", 0));
        boolean novo = !enc.equals(relogioEnc) || velho(relogioEm, agora);
        boolean rebobina = RecorteSaga.bool(j, "rebobinando", false);

        if (novo) {
            ritmo = 1.0;
            // Total is at least the default 180 s and never below falta.
            total = Math.max(TOTAL_PADRAO_MS, falta);
            rebobinando = false;
            mostrado = falta;
        }
        if (totalJ > 0) total = Math.max(totalJ, falta);
        else total = Math.max(total, falta);

        // Only the rising edge starts a rewind, so repeated rewind packets do not restart it.
        // Duration is clamped to 300..10000 ms, with 2500 by default.
        if (rebobina && !rebobinando) {            // borda: começa a rebobinar
            rebobinaEm = agora;
            rebobinaMs = (long) Math.max(300, Math.min(10_000,
                RecorteSaga.num(j, "rebobinarMs", 2500)));
        } else if (!rebobina) {
            if (rebobinando) {                     // acabou a rebobinagem
                // When a rewind ends, the display snaps to the server's value.
                mostrado = falta;
                ritmo = 1.0;
            } else if (!novo) {
                long dt = agora - relogioEm;
                // Observed rate is server milliseconds consumed per real millisecond, measured
                // only across gaps of at least 400 ms. Example: 60000 falls to 59000 over 500 ms,
                // so obs is 2.0 and ritmo goes from 1.0 to 1.5. Values outside 0.5..3.2 are
                // ignored.
                double obs = dt >= 400 ? (double) (this.falta - falta) / dt : 0.0;
                if (obs >= 0.5 && obs <= 3.2) ritmo = ritmo * 0.5 + obs * 0.5;
            }
        }
        rebobinando = rebobina;
        this.falta = falta;
        relogioEnc = enc; relogioEm = agora;
    }

    // --------------------------------------------- o medidor do Patamar 3 ----

    private MedidorVista medidor;
    private String medidorEnc = "";
    private String medidorRegra = "";
    private String medidorPede = "";
    private String medidorCarimbo = "";
    private long medidorEm = -1L;
    /** Quando a linha do pedido mudou; -1 sem mudança. */
    private long pedeEm = -1L;
    private long medidorCarimboEm = -1L;
    /** Um macio por lado, na ordem em que o pacote os manda. */
    private final List<Macio> lados = new ArrayList<>();
    private final Macio barra = new Macio();

    private void medidor(int tipo, JsonObject j, long agora) {
        MedidorVista novo = MedidorVista.de(j);
        String enc = RecorteSaga.txt(j, "enc");
        String regra = RecorteSaga.txt(j, "regra");
        if (novo == null) {
            // Um ambiente sem medidor, com o mesmo enc/regra, encerra o medidor.
            if (tipo == AMBIENTE && medidor != null && RecorteSaga.obj(j, "medidor") == null
                && enc.equals(medidorEnc) && regra.equals(medidorRegra)) {
                fimMedidor();
            }
            return;
        }
        // Sameness needs the same id, the same enc, and a state that is not stale; regra is not
        // compared.
        boolean igual = medidor != null && novo.id().equals(medidor.id())
            && enc.equals(medidorEnc) && !velho(medidorEm, agora);
        // A change in side count rebuilds every side, so the indexes below stay valid. Negative
        // values start at 0.
        if (!igual || lados.size() != novo.lados().size()) {
            lados.clear();
            for (MedidorVista.Lado lado : novo.lados()) {
                Macio m = new Macio(); m.comeca(Math.max(0f, (float) lado.valor()));
                lados.add(m);
            }
        } else for (int i = 0; i < lados.size(); i++) {
            lados.get(i).alvo(
                Math.max(0f, (float) novo.lados().get(i).valor()), agora);
        }
        // Both parts are joined so that a change in either one counts as a new request.
        String pede = novo.pede() + "\n" + novo.pedeTexto();
        if (!igual) {
            // Não lerp da barra a partir do nada: nasce já na percentagem.
            barra.comeca(novo.fracao());
            // A new meter starts with no highlighted request and no carimbo.
            medidorCarimboEm = -1L; pedeEm = -1L;
        } else {
            barra.alvo(novo.fracao(), agora);
            // Pedido novo: o HUD destaca-o a partir deste instante.
            if (!pede.equals(medidorPede)) pedeEm = agora;
            if (!novo.carimbo().equals(medidorCarimbo))
                medidorCarimboEm = novo.carimbo().isEmpty() ? -1L : agora;
        }
        medidor = novo;
        medidorEnc = enc; medidorRegra = regra; medidorPede = pede;
        medidorCarimbo = novo.carimbo(); medidorEm = agora;
    }

    private void fimMedidor() {
        medidor = null; lados.clear();
        medidorPede = ""; medidorRegra = "";
        medidorEnc = ""; pedeEm = -1L; medidorEm = -1L;
        medidorCarimbo = ""; medidorCarimboEm = -1L;
    }

    // -------------------------------------------------- a reprise do chefe ---

    private String repriseEnc = "";
    private String repriseChefe = "";

    /** Devolve {@code true} quando chega um chefe e não havia nenhum, ou o
     *  encontro mudou. */
    private boolean reprise(JsonObject j) {
        String enc = RecorteSaga.txt(j, "enc");
        String chefe = RecorteSaga.txt(j, "chefe");
        // An entry needs a non-empty chefe and either no previous chefe or a changed enc.
        // Re-sending the same chefe in the same encounter does not fire again, while an empty
        // chefe arms the next one.
        boolean entrada = !chefe.isEmpty() && (repriseChefe.isEmpty() || !enc.equals(repriseEnc));
        repriseEnc = enc;
        repriseChefe = chefe;
        return entrada;
    }

    // ----------------------------------------------------------------------

    private static boolean velho(long ultimo, long agora) {
        // A negative time means nothing has been received yet. Stale means strictly more than 3000
        // ms.
        return ultimo < 0 || agora - ultimo > VALIDADE_MS;
    }

    /**
     * passou returns to 0, so the first passo afterwards uses a dt of 0.
     */
    public void limpar() {
        passou = 0L;
        setores.clear();
        linhaEnc = ""; foco = ""; linhaEm = -1L;
        brilhoEnc = ""; brilhoCarimbo = ""; brilhoEm = -1L; brilhoCarimboEm = -1L; rachaduras = 0;
        relogioEnc = ""; relogioEm = -1L; falta = 0L; total = TOTAL_PADRAO_MS; mostrado = 0L;
        rebobinaEm = 0L; rebobinaMs = 0L; rebobinando = false; ritmo = 1.0;
        fimMedidor();
        repriseEnc = ""; repriseChefe = "";
    }

    /** Aplica um pacote do servidor; devolve {@code true} quando uma reprise
     *  acabou de entrar. Qualquer pacote pode trazer o medidor. */
    public boolean pacote(int tipo, JsonObject j, long agora) {
        if (j == null) return false;
        boolean entrada = false;
        switch (tipo) {
            case LINHA -> linha(j, agora);
            case BRILHO -> brilho(j, agora);
            case RELOGIO -> relogio(j, agora);
            case REPRISE -> entrada = reprise(j);
            default -> { }
        }
        // Runs for every packet type, unknown ones included.
        medidor(tipo, j, agora);
        return entrada;
    }

    /** Avança todos os macios um frame. */
    public void passo(long agora, boolean sustenido) {
        // limite dos cem: um frame longo não dá um salto grande.
        float dt = passou == 0L ? 0f : Math.max(0L, Math.min(100L, agora - passou)) / 1000f;
        passou = agora;
        // sustenido jumps every value to its target with no animation.
        for (S s : setores) s.vida.passo(dt, agora, sustenido);
        brilho.passo(dt, agora, sustenido);
        barra.passo(dt, agora, sustenido);
        for (Macio l : lados) l.passo(dt, agora, sustenido);
    }

    /** Alguma coisa viva — o HUD nem consulta o resto senão. */
    public boolean algum(long agora) {
        return temLinha(agora) || temBrilho(agora) || temRelogio(agora) || temMedidor(agora);
    }

    public boolean temLinha(long agora) { return !setores.isEmpty() && !velho(linhaEm, agora); }
    public boolean temBrilho(long agora) { return !velho(brilhoEm, agora); }
    public boolean temRelogio(long agora) { return !velho(relogioEm, agora); }
    public boolean temMedidor(long agora) { return medidor != null && !velho(medidorEm, agora); }

    /** Os setores para a linha — vazia sem haver luta. */
    public List<Setor> linha(long agora) {
        if (!temLinha(agora)) return List.of();
        List<Setor> out = new ArrayList<>(setores.size());
        for (S s : setores) out.add(new Setor(s.id, s.vida.valor, s.vida.fantasma,
            s.perigo, s.aliados, s.id.equals(foco), s.x, s.z));
        return out;
    }

    /** As orbes já no formato de {@link BrilhoHud}. */
    public BrilhoHud.Estado brilho(long agora) {
        if (!temBrilho(agora)) return null;
        return new BrilhoHud.Estado(brilho.valor, brilho.fantasma, rachaduras,
            "o_ouro_cansa".equals(brilhoCarimbo), "", -1L);
    }

    /** O último carimbo. {@code ms >= 0} desde que chegou. */
    public Carimbo carimboBrilho(long agora) {
        if (!temBrilho(agora) || brilhoCarimboEm < 0) return Carimbo.NENHUM;
        return new Carimbo(brilhoCarimbo, agora - brilhoCarimboEm);
    }

    /** O relógio: a falta descontada pelo ritmo observado entre sondagens; uma
     *  subida de menos de 1,5s sobre o mostrado é ignorada. Numa rebobinagem
     *  sobe suavemente até ao total. */
    public RelogioHud.Estado relogio(long agora, boolean instantaneo) {
        if (!temRelogio(agora)) return null;
        if (rebobinando) {
            // While rebobinando is true, rebobinaMs is at least 300, so this division is never by
            // zero.
            float frac = instantaneo ? 1f
                : Kit.limita((float) (agora - rebobinaEm) / rebobinaMs);
            // Keeps mostrado at the top while the rewind plays.
            mostrado = total;
            return new RelogioHud.Estado(Math.round((double) total * Kit.suave(frac)),
                total, frac);
        }
        // A rate within 0.15 of 1 is treated as exactly 1, so noise does not make the clock drift.
        // Example: 1.1 becomes 1.0, but 1.2 is kept.
        double r = Math.abs(ritmo - 1.0) < 0.15 ? 1.0 : ritmo;
        // Example: falta 30000, 2000 ms since the packet, and r 1.5 give 27000.
        long estim = Math.max(0L, falta - Math.round((agora - relogioEm) * r));
        // A rise of less than 1.5 s over what is shown stays held, so the clock never ticks
        // backwards on small corrections; bigger jumps are shown. Each call overwrites mostrado,
        // so the result depends on earlier calls.
        if (estim > mostrado && estim - mostrado < 1500) estim = mostrado;
        mostrado = estim;
        return new RelogioHud.Estado(estim, total, -1f);
    }

    /** O medidor no formato de {@link MedidorHud}, com os valores dos lados
     *  suavizados e os nomes já traduzidos. */
    public MedidorHud.Estado medidor(long agora, TextosSaga t) {
        if (!temMedidor(agora)) return null;
        MedidorVista m = medidor;
        String[] nomes = new String[m.lados().size()];
        List<MedidorVista.Lado> lados2 = new ArrayList<>(nomes.length);
        for (int i = 0; i < nomes.length; i++) {
            MedidorVista.Lado lado = m.lados().get(i);
            // Um nome com ponto é chave de tradução: sem tradução, fica vazio.
            nomes[i] = t.ou(lado.nome(), lado.nome().indexOf('.') >= 0 ? "" : lado.nome());
            // Negative values and sides beyond the smoothed list pass through unsmoothed.
            lados2.add(!(lado.valor() < 0) && i < lados.size()
                ? new MedidorVista.Lado(lado.id(), lado.nome(), lados.get(i).valor, lado.ativo(), lado.corpo())
                : lado);
        }
        // faltaMs counts down from the moment the packet arrived.
        long falta = m.faltaMs() <= 0 ? 0
            : Math.max(0, m.faltaMs() - (agora - medidorEm));
        return new MedidorHud.Estado(m.comLados(lados2),
            t.ou(m.nome(), t.t("sagaui.medidor.outro")),
            m.pedido(t), barra.valor, barra.fantasma, falta, nomes,
            pedeEm < 0 ? -1L : agora - pedeEm, "", -1L);
    }

    public Carimbo carimboMedidor(long agora) {
        if (!temMedidor(agora) || medidorCarimboEm < 0) return Carimbo.NENHUM;
        return new Carimbo(medidorCarimbo, agora - medidorCarimboEm);
    }

    /** O medidor decide o perigo pelos próprios limites. */
    public boolean perigo() { return medidor != null && medidor.perigo(barra.valor); }
    public int corMedidor() {
        if (medidor == null) return 0xFF7FD4FF;
        return Kit.legivel(medidor.cor());
    }

    public String repriseChefe() { return repriseChefe; }
}
