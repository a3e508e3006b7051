package com.dragonminez.champions.armas.cliente;

import com.dragonminez.champions.armas.logica.Evento;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.armas.logica.Mundo;
import com.dragonminez.champions.armas.logica.Parametros;
import com.dragonminez.champions.armas.logica.Passo;
import com.dragonminez.champions.armas.rede.ArmasEventoS2C;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Despacho de eventos de combate no cliente: o mesmo {@link ArmasEv} alimenta som
 * ({@link ArmasSom}), VFX ({@link ArmasFaiscas} e {@link ArmasExtras}), câmera e HUD.
 *
 * <p>Eventos previstos localmente ({@link #doMundo}) ficam pendentes; quando o eco
 * do servidor chega em {@link #doServidor} e casa com um deles, ele é <i>consumido</i>
 * em vez de apresentado de novo.
 */
public final class ArmasEventos {

    /** Último evento de combate (nanos). */
    private static long ultimoCombateNs;

    private ArmasEventos() {
    }

    /** Piso da janela de consumo do previsto. */
    private static final long JANELA_NS = 1_500_000_000L; // 1,5 s de piso (ping 0)

    /** Instante (nanos) da última amostra de ritmo do servidor. */
    private static long amostraNs;

    /** Janela de consumo (nanos): 2× ping + 6 ticks + 500 ms, entre 1,5 s e 4 s. */
    static long janelaNs() {
        // Example: with a 100 ms ping and 50 ms ticks this is 200 + 300 + 500 = 1000 ms, so the
        // 1.5 s floor applies. With a 1000 ms ping it is 2800 ms. Anything past 4000 ms is capped
        // at 4 s.
        double ms = 2.0 * ArmasPrevisao.pingMs() + 6.0 * msPorTick + 500;
        return Math.max(JANELA_NS, (long) (Math.min(4000, ms) * 1_000_000.0));
    }
    private static long amostraTick = Long.MIN_VALUE;
    private static double msPorTick = 50.0;

    /** Tick médio do servidor em ms (média móvel). */
    static double msPorTickServidor() {
        return msPorTick;
    }

    /**
     * Alimenta a média móvel do tick do servidor a partir dos ecos:
     * delta-tempo/delta-ticks entre amostras. Intervalos curtos (< 1 s) não contam;
     * intervalos grandes (> 10 s) ou tick recuado reiniciam a amostra.
     */
    static void amostrarRitmo(long ns, long tick) {
        // The first sample, a tick counter that went backwards, or a gap over 10 s only restarts
        // the baseline and leaves msPorTick untouched.
        if (amostraTick == Long.MIN_VALUE || tick < amostraTick || ns - amostraNs > 10_000_000_000L) {
            amostraNs = ns;
            amostraTick = tick;
            return;
        }
        long dt = tick - amostraTick;
        double ms = (ns - amostraNs) / 1_000_000.0;
        if (ms < 1000 || dt <= 0) return; // curto demais ou sem ticks novos: espera a próxima amostra
        // Each sample is clamped to 50–500 ms per tick and then weighted half-and-half with the
        // old average. Example: 2000 ms over 20 ticks gives 100, so an average of 50 becomes 75.
        msPorTick = msPorTick * 0.5 + Math.max(50, Math.min(500, ms / dt)) * 0.5;
        amostraNs = ns;
        amostraTick = tick;
    }

    /** Evento previsto pendente de confirmação. {@code passo} é o índice do Passo. */
    private record Previsto(int tipo, int de, int para, int passo, long ns) {
    }

    private static final ArrayDeque<Previsto> PREVISTOS = new ArrayDeque<>();
    /** Buffer de toques reaproveitado. */
    private static final ArmasSom.Toque[] TOQUES = new ArmasSom.Toque[4];
    /** entidade → [Passo do sopro, último índice de janela tocado]. */
    private static final Map<Integer, Object[]> SOPRO = new HashMap<>();

    /** Limpa o estado transitório. */
    static void reiniciar() {
        // The tick-rate average and its baseline are reset too, so the next packet starts a fresh
        // sample at 50 ms.
        PREVISTOS.clear();
        SOPRO.clear();
        ultimoCombateNs = 0L;
        amostraTick = Long.MIN_VALUE;
        msPorTick = 50.0;
    }

    /** Há combate acontecendo: evento de combate nos últimos 5 s ou lutador local fora do estado 0. */
    public static boolean emCombate() {
        // Any combat event refreshes this 5 s window. Outside it, only a non-zero estado of the
        // local fighter counts as combat.
        if (System.nanoTime() - ultimoCombateNs < 5_000_000_000L) return true;
        ArmasCorpo c = ArmasCliente.corpoLocal();
        return c != null && c.L != null && c.L.estado != 0;
    }

    /** Tipo que o cliente local já apresentou: o eco do servidor é descartado. */
    static boolean descarta(int tipo) {
        return switch (tipo) {
            case 1, 8, 9, 11, 12, 25, 26, 27, 43, 44, 45, 46 -> true;
            default -> false;
        };
    }

    // ───────────────────── previsão ─────────────────────

    /** Eventos previstos no Mundo local: ficam pendentes e são apresentados na hora. */
    static void doMundo(Mundo M) {
        for (int i = M.evIni; i < M.evN; i++) {
            Evento e = M.evento(i);
            // Local predictions are copied with origin 0.
            ArmasEv ev = new ArmasEv().copiar(e, entidade(M, e.de), entidade(M, e.para), 0);
            Lutador A = M.lutador(e.de);
            // The scene frame is copied from the fighter at emission time, so later moves of that
            // fighter do not shift the effect.
            if (e.cena != null && A != null) { // referencial da cena do lutador no momento da emissão
                ev.cenaOx = A.cenaOx; ev.cenaOy = A.cenaOy;
                ev.cenaOz = A.cenaOz; ev.cenaYaw = A.cenaYaw;
            }
            // Type 39 never enters PREVISTOS, so no echo of it is matched here.
            if (ev.tipo == 39) { // só a camada de extras, sem ficar pendente
                ArmasExtras.evento(ArmasCtx.get(), corpos(ev));
                continue;
            }
            // Every prediction except type 39 is queued, NPC ones included, so their echoes can be
            // consumed too. The queue keeps at most 96 entries and drops the oldest first.
            PREVISTOS.addLast(new Previsto(ev.tipo, ev.de, ev.para, ev.passoIdx, System.nanoTime()));
            while (PREVISTOS.size() > 96) PREVISTOS.removeFirst();
            if (A != null && !A.npc) ArmasNetDiag.conta(ArmasNetDiag.PREVISTOS, ev.tipo);
            apresentar(ev);
        }
    }

    /** Id do lutador → id da entidade (-1 se não houver lutador). */
    private static int entidade(Mundo M, int id) {
        Lutador L = M.lutador(id);
        return L == null ? -1 : L.entidade;
    }

    /** Eventos do servidor: consome o que o cliente já mostrou, apresenta o resto. */
    static void doServidor(ArmasEventoS2C m) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        int local = p == null ? -1 : p.m_19879_();
        boolean previsto = ArmasPrevisao.ligada();
        // todo pacote amostra o ritmo do servidor
        amostrarRitmo(System.nanoTime(), m.tickServidor());
        for (ArmasEventoS2C.Ev e : m.eventos()) {
            boolean meu = previsto && e.de() == local;
            // Discarded types skip consumir, so their queued predictions leave only by expiry or
            // by the 96-entry cap.
            if (meu && descarta(e.tipo())) continue;
            // Consumption is tried for every echo, not only the local player's, because NPC
            // predictions are queued as well.
            if (consumir(e.tipo(), e.de(), e.para(), e.passo())) {
                if (meu) ArmasNetDiag.conta(ArmasNetDiag.CONSUMIDOS, e.tipo());
                continue;
            }
            Passo passo = ArmasCliente.passo(e.passo());
            if (meu) ArmasNetDiag.conta(ArmasNetDiag.CORRECOES, e.tipo());
            // The last argument marks the origin: 0 for a local prediction, 2 for a correction of
            // the local player's own event, 1 for anything else from the server.
            apresentar(new ArmasEv().copiar(e, passo, meu ? 2 : 1));
        }
    }

    /** Casa o eco com um previsto pendente (consome); pendentes expirados são jogados fora. */
    private static boolean consumir(int tipo, int de, int para, int passo) {
        long agora = System.nanoTime();
        long janela = janelaNs();
        Iterator<Previsto> it = PREVISTOS.iterator();
        while (it.hasNext()) {
            Previsto x = it.next();
            if (agora - x.ns > janela) { it.remove(); continue; }
            // A negative passo on either side acts as a wildcard. Entries are in insertion order,
            // so expired ones sit at the head and are dropped as the scan reaches them. The scan
            // stops at the first match.
            if (x.tipo == tipo && x.de == de && x.para == para
                    && (x.passo == passo || x.passo < 0 || passo < 0)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** Resolve os corpos do atacante e do alvo no evento. */
    private static ArmasEv corpos(ArmasEv ev) {
        ev.corpoDe = ArmasCliente.corpo(ev.de);
        ev.corpoPara = ArmasCliente.corpo(ev.para);
        return ev;
    }

    // ─────────────────────────── apresentação ───────────────────────────

    /** Freeze-frame da classe (ms): tabela dos parâmetros, ou a padrão;
     *  a ponta sobe uma faixa até a classe 2. */
    static double paradaMs(int classe, boolean ponta) {
        Parametros P = ArmasPrevisao.parametros();
        double[] l = P != null ? P.paradas : new double[]{60, 100, 150, 200, 150, 230, 300, 500};
        int c = classe;
        // Example with the default table: class 2 with ponta reads index 3, which is 200 ms.
        // Out-of-range classes clamp to the first or last entry, so class 9 gives 500.
        if (ponta && c <= 2) c++; // ponta sobe a faixa
        return l[Math.max(0, Math.min(l.length - 1, c))];
    }

    static void apresentar(ArmasEv e) {
        corpos(e);
        LocalPlayer pl = Minecraft.m_91087_().f_91074_;
        int local = pl == null ? -1 : pl.m_19879_();
        // && binds tighter than ||. The local >= 0 checks stop a missing player (-1) from matching
        // events whose ids are -1.
        boolean com1 = e.de == local && local >= 0 || e.para == local && local >= 0;
        boolean deLocal = e.de == local && local >= 0;
        if (combate(e.tipo)) ultimoCombateNs = System.nanoTime();
        // proximidade do impacto: 1 se o jogador está envolvido; senão cai a 0 entre 4 e 24 blocos
        float perto = com1 ? 1f : pl == null ? 0f
                : (float) Math.max(0, Math.min(1, 1 - (Math.sqrt(pl.m_20275_(e.x, e.y, e.z)) - 4) / 20));

        // som declarativo do catálogo
        int n = ArmasSom.doEvento(e.tipo, e.classe, e.ponta, e.valor, deLocal, TOQUES);
        float volCleave = e.cleave ? 0.6f : 1f; // cleave toca a 60% do volume
        for (int i = 0; i < n; i++)
            ArmasSom.camada(TOQUES[i].camada(), TOQUES[i].tom(), TOQUES[i].vol() * volCleave, e.x, e.y, e.z);

        ArmasFaiscas F = ArmasFaiscas.INSTANCIA;
        ArmasCtx ctx = ArmasCtx.get();
        switch (e.tipo) {
            // início do golpe: zera a memória do sopro para este Passo
            case 1 -> SOPRO.put(e.de, new Object[]{e.passo, -1});
            case 2, 7 -> {
                if (e.cleave) { // cleave: faísca leve + micro-pausa, sem tremor
                    F.acerto(e.x, e.y, e.z, e.dx, e.dy, e.dz, 0, false);
                    // The attacker slot gets -1 here, as in case 6, so only the target id is
                    // passed to the freeze.
                    ArmasParada.par(-1, e.para, paradaMs(0, false), 0, 0.8f);
                    trancar(e.para, e.dx, e.dz, 0.45f);
                    break;
                }
                boolean ult = e.classe == 7;
                // Capped at 3 because the trauma table below has four entries. Class 2 with ponta
                // gives 3, and so does class 3 with ponta.
                int peso = Math.min(3, e.classe + (e.ponta ? 1 : 0)); // ponta: classe +1
                F.acerto(e.x, e.y, e.z, e.dx, e.dy, e.dz, Math.min(3, e.classe), e.ponta);
                ArmasParada.par(e.de, e.para, paradaMs(e.classe, e.ponta), 0.25f, 1f);
                trancar(e.para, e.dx, e.dz, 0.45f + peso * 0.2f);
                if (com1) {
                    ArmasCamera.trauma(ult ? 0.85f : new float[]{0.16f, 0.26f, 0.42f, 0.5f}[peso]);
                    if (peso >= 2 || ult) ArmasCamera.socoFov(ult ? 13f : 6f);
                } else {
                    ArmasCamera.trauma(0.12f * perto, false); // fora: tremor leve pela distância
                }
                if (ult) {
                    if (com1) {
                        ArmasHud.clarao(0.55f); ArmasHud.linhas(1.2f); ArmasHud.vinheta(1f);
                    } else if (perto > 0) ArmasHud.clarao(0.15f * perto);
                } else if (e.passo != null && e.passo.tipo == 3 || e.tipo == 7) {
                    ArmasHud.linhas(0.8f);
                }
                if (deLocal) ArmasHud.acerto(e.valor);
            }
            case 3 -> { // aço contra aço: faísca metálica e pausa curta
                F.metal(e.x, e.y, e.z, e.dx, e.dy, e.dz, e.classe);
                ArmasParada.par(e.cleave ? -1 : e.de, e.para, paradaMs(e.classe, false), 0.25f, 0.6f);
                if (com1 && !e.cleave) ArmasCamera.trauma(0.15f); // cleave: sem tremor
            }
            case 4 -> { // aparo
                F.parry(e.x, e.y, e.z, e.dx, e.dy, e.dz, false);
                ArmasParada.par(e.de, e.para, paradaMs(4, false), 0.25f, 0.8f);
                if (deLocal) ArmasHud.pop(texto("aparado", "APARADO"), -7024670, 700, 2f);
                // The trauma scales with distance. perto is 1 when the local player is involved.
                // Otherwise it is 0.5 at 14 blocks and 0 from 24 blocks on.
                ArmasCamera.trauma(0.32f * perto, com1);
            }
            case 5 -> { // aparo perfeito
                F.parry(e.x, e.y, e.z, e.dx, e.dy, e.dz, true);
                ArmasParada.par(e.de, e.para, paradaMs(5, false), 0.25f, 1f);
                if (deLocal) {
                    ArmasHud.pop(texto("perfeito", "PERFEITO"), -1325720, 800, 2.4f);
                    ArmasHud.clarao(0.35f); ArmasHud.vinheta(1f);
                }
                ArmasCamera.trauma(0.5f * perto, com1);
                if (com1) ArmasCamera.socoFov(9f);
            }
            case 6 -> { // postura quebrada
                F.quebra(e.x, e.y, e.z);
                ArmasParada.par(-1, e.para, paradaMs(6, false), 0, 1f);
                if (e.para == local) {
                    ArmasHud.pop(texto("postura_quebrada", "POSTURA QUEBRADA"), -1546918, 900, 2f);
                } else if (com1 || perto > 0.5f) {
                    ArmasHud.pop(texto("quebra", "QUEBRA!"), -1325720, 900, 2.4f);
                }
                ArmasCamera.trauma(0.6f * perto, com1);
                if (com1) { ArmasCamera.socoFov(8f); ArmasHud.vinheta(1f); }
            }
            case 9 -> {
                if (deLocal) ArmasHud.trocouEstilo(false);
            }
            case 10 -> {
                if (deLocal) {
                    ArmasHud.trocouEstilo(true);
                    ArmasHud.pop(texto("fluxo", "FLUXO"), -7024670, 600, 1.8f);
                }
            }
            case 12 -> {
                if (deLocal && e.corpoDe != null && e.corpoDe.laminaValida)
                    F.anel(e.corpoDe.lamina[3], e.corpoDe.lamina[4], e.corpoDe.lamina[5], 0xFFE6A0, 220, 1.0);
            }
            case 14 -> {
                if (e.valor != 0) F.anel(e.x, e.y + 0.6, e.z, 0xFF3020, 260, 1.4);
            }
            case 15 -> { // choque de lâminas: faísca do encontro + micro-freeze dos dois
                F.metal(e.x, e.y, e.z, 0, 1, 0, 3);
                F.anel(e.x, e.y, e.z, 16767392, 260, 1.8);
                ArmasParada.par(e.de, e.para, 150, 0.5f, 0.5f);
                if (com1) ArmasHud.pop(texto("choque", "CHOQUE!"), -1774093, 600, 2f);
                ArmasCamera.trauma(0.45f * perto, com1);
            }
            case 16 -> { // finalização
                if (com1) { ArmasHud.linhas(1f); ArmasHud.pop(texto("finalizacao", "FINALIZAÇÃO"),
                        -1325720, 700, 2.2f); }
                ArmasCamera.trauma(0.3f * perto, com1);
            }
            case 18 -> { // guarda quebrada
                F.metal(e.x, e.y, e.z, e.dx, e.dy, e.dz, 3);
                if (com1) ArmasHud.pop(texto("guarda_quebrada", "GUARDA QUEBRADA"), -1546918, 800, 2f);
                ArmasCamera.trauma(0.5f * perto, com1);
            }
            case 20 -> {
                if (com1) ArmasHud.linhas(0.9f);
            }
            case 22 -> { // contra-ataque (valor != 0: perfeito)
                if (deLocal) ArmasHud.pop(e.valor != 0 ? texto("contra_perfeito", "CONTRA PERFEITO")
                        : texto("contra", "CONTRA"), e.valor != 0 ? -1325720 : -7024670, 600, 1.6f);
            }
            // onda de choque: anéis de chão pela intensidade; a partir de 2,5 é forte
            case 23 -> {
                // Intensity 2.5 and above uses the strong rings, stronger trauma and the FOV
                // punch.
                boolean forte = e.valor >= 2.5;
                F.onda(e.x, chao(e), e.z, e.valor, forte);
                ArmasCamera.trauma((forte ? 0.55f : 0.35f) * perto, com1);
                if (forte && com1) ArmasCamera.socoFov(6f);
            }
            case 24 -> { // aguentou o golpe: faísca de aço e micro-freeze de quem toma
                F.metal(e.x, e.y, e.z, e.dx, e.dy, e.dz, 1);
                ArmasParada.um(e.para, 80, 0.9f);
                if (e.para == local) ArmasHud.pop(texto("aguentou", "AGUENTOU"), -1325720, 500, 1.4f);
            }
            // carga da lâmina: anel na ponta, mais forte a partir do nível 3
            case 25 -> {
                ArmasCorpo c = e.corpoDe;
                if (c != null && c.laminaValida) {
                    // Example: at valor 3 the ring is red and sized 1.5. At valor 1 it is the pale
                    // colour and sized 0.9.
                    F.anel(c.lamina[3], c.lamina[4], c.lamina[5], e.valor >= 3 ? 0xFF4030 : 0xFFE6A0,
                            220, 0.6 + 0.3 * e.valor);
                }
                if (deLocal && e.valor >= 3) ArmasHud.pop(texto("nivel3", "NÍVEL 3"), -1546918, 600, 1.6f);
            }
            case 26 -> {
                if (deLocal) ArmasHud.estaloFim();
            }
            case 27 -> { // estalo: clarão na base da lâmina
                ArmasCorpo c = e.corpoDe;
                if (deLocal) { // dura o ritmo do Passo atual, ou 150 ms
                    var pp = c == null ? null : c.L;
                    var p = pp == null ? null : pp.passo;
                    double dur = p != null && p.ritmo1 > p.ritmo0
                            ? (p.ritmo1 - p.ritmo0) / Math.max(1e-6, p.vel * pp.velMult) : 150;
                    ArmasHud.estalo(dur);
                }
                if (c != null && c.laminaValida)
                    F.clarao(c.lamina[0], c.lamina[1], c.lamina[2], 140, 0.1, 0.6, 0xFFFFFF, 1);
            }
            case 28 -> {
                if (deLocal) ArmasHud.tropeco();
            }
            case 29 -> { // salto temporal: marca a partida, dessatura e avisa o sumiço
                Entity ent = entidade(e.de);
                if (ent != null) F.salto(e.x, e.y, e.z, ent.m_20185_(), ent.m_20186_() + 1, ent.m_20189_());
                // A positive valor is used as the desaturation length. Otherwise 400 is used.
                ctx.dessatura(e.valor > 0 ? (int) e.valor : 400);
                if (deLocal) ArmasHud.pop(texto("salto_temporal", "SALTO TEMPORAL"), -7024670, 700, 1.8f);
                else if (e.para == local) // quem apanha vê o sumiço dele
                    ArmasHud.pop(texto("sumiu", "ELE SUMIU"), -1546918, 600, 1.6f);
                ArmasCamera.trauma(0.35f * perto, com1);
            }
            case 31 -> { F.clarao(e.x, e.y, e.z, 180, 0.3, 1.6, 0x9FE0FF, 1);
                F.faiscas(e.x, e.y, e.z, 16, 6, 0, 1, 0, 1, 1);
                if (com1) ArmasCamera.trauma(0.3f);
            }
            case 32 -> {
                F.anel(e.x, e.y, e.z, 0x9FE0FF, 300, 2.2);
                F.clarao(e.x, e.y, e.z, 220, 0.4, 2.2, 0xFFFFFF, 1);
                ArmasCamera.trauma(0.3f * perto, com1);
            }
            case 34 -> { // lâmina estilhaçada: cacos na ponta, ou no ponto do evento
                ArmasCorpo c = e.corpoDe;
                if (c != null && c.laminaValida) F.estilhaca(c.lamina[3], c.lamina[4], c.lamina[5]);
                else F.estilhaca(e.x, e.y, e.z);
                if (deLocal) ArmasHud.pop(texto("estilhacada", "LÂMINA ESTILHAÇADA"), -1546918, 800, 1.6f);
            }
            case 35, 36 -> { // invocação da lâmina, se não houver camada "ki" viva
                ArmasCorpo c = e.corpoDe;
                if (ctx.padrao.invocar && !ArmasExtras.temViva("ki")) {
                    if (c != null && c.laminaValida) F.invocar(c.lamina[0], c.lamina[1], c.lamina[2]);
                    else F.invocar(e.x, e.y, e.z);
                }
            }
            case 37 -> {
                ArmasCorpo c = e.corpoDe;
                if (c != null && c.laminaValida) F.estilhaca(c.lamina[3], c.lamina[4], c.lamina[5]);
            }
            case 40 -> ArmasCamera.trauma(0.4f * perto, com1);
            case 45 -> {
                if (deLocal) ArmasHud.pop(texto("carga_guardada", "IMPACTO: CARGA 1"), -1325720, 700, 1.5f);
            }
            case 47 -> {
                F.anelChao(e.x, chao(e), e.z, 0xE8D0A0, 280, 1.3);
                if (com1) ArmasCamera.trauma(0.3f);
            }
            case 48 -> { // anel de chão e faíscas crescem com o valor
                double y = chao(e);
                F.anelChao(e.x, y, e.z, 0xE8D0A0, 300, 1.1 + 0.3 * e.valor);
                // Example: valor 2 gives 24 sparks and a ring of 1.7.
                F.faiscas(e.x, y + 0.1, e.z, (int) (12 + 6 * e.valor), 6, 0, 1, 0, 1, 2);
                if (com1) ArmasCamera.trauma(0.25f);
            }
            case 51 -> {
                F.clarao(e.x, e.y, e.z, 160, 0.1, 0.7, 0x9FE0FF, 1);
                F.faiscas(e.x, e.y, e.z, 10, 5, 0, 0.4, 0, 0.9, 1);
            }
            case 52 -> {
                if (com1) ArmasHud.linhas(1f);
                ArmasCamera.trauma(0.3f * perto, com1);
            }
            case 53 -> { // puxa a vítima na direção do atacante
                F.anel(e.x, e.y, e.z, 0x9FE0FF, 220, 1.4);
                F.faiscas(e.x, e.y, e.z, 8, 4, 0, 1, 0, 1, 1);
                Entity a = entidade(e.de), v = entidade(e.para);
                if (a != null && v != null)
                    trancar(e.para, a.m_20185_() - v.m_20185_(), a.m_20189_() - v.m_20189_(), 0.7f, true);
                if (com1) ArmasCamera.trauma(0.2f);
            }
            case 54 -> F.clarao(e.x, e.y, e.z, 120, 0.2, 0.8, 0x9FE0FF, 0.8);
            default -> { }
        }
        ArmasExtras.evento(ctx, e); // camadas declarativas dos extras
    }

    private static boolean combate(int tipo) {
        // These types do not refresh ultimoCombateNs, so they alone never keep emCombate true.
        return tipo != 9 && tipo != 36 && tipo != 37
                && tipo != 46 && tipo != 35;
    }

    /** Y do chão sob o evento: o menor entre o Y do evento e o da entidade (alvo, ou atacante). */
    private static double chao(ArmasEv e) {
        // A negative target id falls back to the attacker. With no entity, the event Y is used as
        // is.
        Entity ent = entidade(e.para >= 0 ? e.para : e.de);
        return ent != null ? Math.min(e.y, ent.m_20186_()) : e.y;
    }

    private static Entity entidade(int id) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns null for negative ids or when no level is loaded.
        return id >= 0 && mc.f_91073_ != null ? mc.f_91073_.m_6815_(id) : null;
    }

    /** Texto localizado via hud.*; fallback quando a chave não existe em lang. */
    private static String texto(String chave, String padrao) {
        return ArmasHud.texto("hud." + chave, padrao);
    }

    // ───────────────────────────── trancar ─────────────────────────────

    /**
     * Recuo de impacto na entidade atingida: animação aditiva sobre
     * {@code waist} e {@code head}, com o lado calculado a partir da direção
     * mundial (dx, dz) relativa ao corpo. {@code amp} é a magnitude (até 1,2);
     * {@code paraFrente} inverte o sentido e o lado.
     */
    static void trancar(int para, double dx, double dz, float amp) {
        trancar(para, dx, dz, amp, false);
    }

    static void trancar(int para, double dx, double dz, float amp, boolean paraFrente) {
        Entity ent = entidade(para);
        if (!(ent instanceof LivingEntity le)) return;
        double y = Math.toRadians(le.f_20883_); // dx/dz mundiais → lado local
        double s = Math.sin(y), c = Math.cos(y);
        double n = Math.hypot(dx, dz);
        // This projects the unit direction onto (-cos, -sin) of the body yaw. Example: yaw 0 with
        // a direction of (-1, 0) gives lado 1. A zero-length direction gives 0, which avoids
        // dividing by zero.
        float lado = n < 1e-6 ? 0 : (float) ((-c * dx + -s * dz) / n);
        // The magnitude is capped at 1.2. With paraFrente both a and lado flip sign, so the a·lado
        // channel keeps its sign and only the plain a channels reverse.
        float a = Math.min(1.2f, amp) * (paraFrente ? -1f : 1f);
        if (paraFrente) lado = -lado;
        // The first and last rows have zero offsets, so the additive starts and ends at rest.
        float[][] k = {
                {0, 0, 0, 0, 0, 0, 0},
                {0.6f, 9 * a, 0, 6 * a * lado, 6 * a, 0, 0},
                {1.5f, 14 * a, 0, 10 * a * lado, 10 * a, 0, 0},
                {4.0f, 6 * a, 0, 4 * a * lado, 4 * a, 0, 0},
                {8.0f, 0, 0, 0, 0, 0, 0},
        };
        FightAnimator.additive(para, FightClock.now(),
                new FightAnimator.Additive(new String[]{"waist", "head"}, k), 1f);
    }

    // ─────────────────────────── sopro ───────────────────────────

    /**
     * Sopro do golpe: toca um som a cada janela ativa do Passo que se abre,
     * com tom crescente nas janelas seguintes. Chamado por corpo; só avança
     * quando o Passo atual é o registrado no início do golpe.
     */
    static void sopro(ArmasCorpo c) {
        Object[] s = SOPRO.get(c.entidade);
        // The step is accepted if it is the same Passo object or has the same non-negative indice.
        // Otherwise a stale entry from an earlier swing does nothing.
        if (s == null || !(s[0] instanceof Passo p) || c.L == null || c.L.passo == null
                || c.parado() || c.L.passo != p && (p.indice < 0 || c.L.passo.indice != p.indice)) return;
        // s[1] starts at -1 from event type 1, so the first window checked is 0.
        int k = (int) s[1] + 1;
        // ativos holds pairs per window, so 2·k is the start of window k. The sound fires 20 units
        // before that start. Each call advances at most one window.
        if (k >= p.nJan || c.tVis < p.ativos[2 * k] - 20) return;
        s[1] = k;
        // ruído de ±4% no tom; a partir da 2ª janela o tom sobe (0,9 + 0,08·k)
        float tom = (float) ((0.96 + Math.random() * 0.08) * (k > 0 ? 0.90 + 0.08 * k : 1.0));
        float vol = c.local ? 1f : 0.85f;
        double x = c.laminaValida ? c.lamina[3] : c.x;
        double y = c.laminaValida ? c.lamina[4] : c.y + 1.0;
        double z = c.laminaValida ? c.lamina[5] : c.z;
        // a 1ª janela toca o som do golpe; as seguintes, o sopro médio
        ArmasSom.camada(k > 0 ? "sopro_medio" : ArmasSom.somDoGolpe(p),
                tom, vol, x, y, z);
    }
}
