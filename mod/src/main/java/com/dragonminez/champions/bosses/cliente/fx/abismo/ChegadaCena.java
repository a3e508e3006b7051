package com.dragonminez.champions.bosses.cliente.fx.abismo;

import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.fenda.RevelacaoDados;
import com.dragonminez.champions.fight.client.FightCamera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

/**
 * A cena de chegada na sala do Abismo, depois do mergulho da {@link EntradaCena}: o voo da fenda até a
 * vaga (ou a versão curta), o respiro no escuro, a revelação do boss e a devolução da câmera ao
 * jogador. Guarda também o palco da sala e as viagens dos outros jogadores que chegam.
 *
 * <p>Fases: CHEGADA de 0 a {@link ChegadaLinha#dur}, RESPIRO até a revelação chegar (no máximo
 * {@link ChegadaLinha#RESPIRO_MAX}), REVELACAO pela duração mandada pelo servidor e DEVOLUCAO por
 * {@link ChegadaLinha#DEVOLVE} (ou {@link ChegadaLinha#DEVOLVE_CURTA}).
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChegadaCena {

    private ChegadaCena() {
    }

    private static final Object DONO = new Object();
    private static final int PRIORIDADE = 97;

    /** Uma cena de chegada em curso. */
    static final class Sessao {
        final Palco palco;
        final boolean pulou;
        final long inicioNanos = System.nanoTime();
        final Plano[] planos;
        final List<EntradaCena.SomCena> sons = new ArrayList<>();
        /** O relógio dos sons herdados da entrada, no instante em que a chegada começou. */
        double somDe;
        boolean fim;
        /** Pulada: a cena corre sem tomar a câmera. */
        final boolean semCamera;
        ChegadaApi.Fase fase = ChegadaApi.Fase.CHEGADA;
        RevelacaoDados dados;
        Plano[] planosRevela;
        long revelaNanos = -1L;
        double revelaDur;
        long devolveNanos = -1L;
        double devolveDur;
        Plano devolucao;
        double[] ultimoOlho;
        double[] ultimoFoco;
        double ultimoFov = 70.0;

        Sessao(Palco palco, boolean pulou) {
            this.palco = palco;
            this.pulou = pulou;
            this.semCamera = pulou;
            this.planos = ChegadaLinha.planos(palco);
        }

        double t() {
            return (System.nanoTime() - inicioNanos) / 1e9;
        }

        /** Segundos desde o início da revelação; NaN sem revelação. */
        double tRevela() {
            return revelaNanos < 0L ? Double.NaN : (System.nanoTime() - revelaNanos) / 1e9;
        }

        double tDevolve() {
            return devolveNanos < 0L ? Double.NaN : (System.nanoTime() - devolveNanos) / 1e9;
        }
    }

    /** Um outro jogador que chega pela fenda, visto de quem já está na sala. */
    private record Viagem(long inicioNanos, boolean espera, double[] ponto) {
        double t() {
            return (System.nanoTime() - inicioNanos) / 1e9;
        }
    }

    private static volatile Sessao ativa;
    private static volatile Palco palco;
    private static boolean salaPronta;
    private static final List<Runnable> AO_PRONTA = new ArrayList<>();
    private static final List<Runnable> AO_REVELAR = new ArrayList<>();
    private static final Map<Integer, Viagem> VIAGENS = new HashMap<>();
    private static final Map<String, RevelacaoDados> DADOS = new HashMap<>();

    // --- consultas ---------------------------------------------------------------------------

    static Sessao sessao() {
        return ativa;
    }

    static ChegadaApi.Fase fase() {
        Sessao s = ativa;
        if (s == null || s.fim) return ChegadaApi.Fase.NENHUMA;
        avancar(s);
        return s.fim ? ChegadaApi.Fase.NENHUMA : s.fase;
    }

    static boolean salaPronta() {
        return salaPronta;
    }

    static void aoSalaPronta(Runnable acao) {
        if (salaPronta) acao.run();
        else AO_PRONTA.add(acao);
    }

    /** Segundos desde o início da revelação; NaN quando ela não está correndo. */
    static double tRevelacao() {
        Sessao s = ativa;
        return s == null || s.fim ? Double.NaN : s.tRevela();
    }

    static void aoRevelar(Runnable acao) {
        Sessao s = ativa;
        if (s != null && !s.fim && s.revelaNanos >= 0L) acao.run();
        else AO_REVELAR.add(acao);
    }

    /** O boss fica escondido da chegada até o fim do trecho oculto da revelação. */
    static boolean bossOculto() {
        Sessao s = ativa;
        if (s == null || s.fim) return false;
        avancar(s);
        if (s.fase == ChegadaApi.Fase.CHEGADA || s.fase == ChegadaApi.Fase.RESPIRO) return true;
        return s.fase == ChegadaApi.Fase.REVELACAO && s.dados != null && s.tRevela() < s.dados.ocultoAte;
    }

    /** O corpo do boss enquanto oculto, ou o de outro jogador ainda dentro da fenda. */
    static boolean corpoEscondido(int entityId) {
        Palco p = palco;
        if (p != null && p.corpoId == entityId && bossOculto()) return true;
        Viagem v = VIAGENS.get(entityId);
        if (v == null) return false;
        // Quem espera aparece na espera alta; os outros só ao sair da fenda.
        return !v.espera() && v.t() < ChegadaLinha.VOO_DE;
    }

    /**
     * Os valores molang do voo (cd, ce, cp, vento, ap, an, barreira, fecha, abre, assim) de quem está
     * no ar na chegada: o vento segue a rapidez do voo. Falso fora de um voo.
     */
    static boolean molangDaViagem(int entityId, double[] out) {
        Palco p = palco;
        if (p == null) return false;
        double t;
        Minecraft mc = Minecraft.m_91087_();
        Sessao s = ativa;
        if (s != null && !s.fim && mc.f_91074_ != null && mc.f_91074_.m_19879_() == entityId) {
            t = s.t();
        } else {
            Viagem v = VIAGENS.get(entityId);
            if (v == null) return false;
            t = v.t();
        }
        if (!ChegadaLinha.noAr(p, t)) return false;
        double[] de = ChegadaLinha.boca(p);
        double pico = Math.max(1e-6, ChegadaVoo.cruzeiro(de, p.vaga));
        out[3] = Math.max(0.0, Math.min(1.0, ChegadaVoo.rapidez(de, p.vaga, t) / pico));
        return true;
    }

    static boolean cameraDaCena() {
        Sessao s = ativa;
        return s != null && !s.fim && !s.semCamera;
    }

    static Palco palcoDaSala() {
        return palco;
    }

    /** Os dados da revelação do boss, lidos uma vez por boss. */
    static RevelacaoDados dadosDe(String boss) {
        return DADOS.computeIfAbsent(boss, RevelacaoDados::doBoss);
    }

    /** Enquanto a chegada roda, o corpo do jogador é dela. */
    static boolean donaDoCorpo() {
        Sessao s = ativa;
        return s != null && !s.fim && (s.fase == ChegadaApi.Fase.CHEGADA || s.fase == ChegadaApi.Fase.RESPIRO);
    }

    /** Para onde o corpo do jogador local aponta no voo; null fora dele ou com orientação livre. */
    static Vec3 direcaoDoCorpo(Player jogador) {
        Sessao s = ativa;
        if (s == null || s.fim || jogador != Minecraft.m_91087_().f_91074_) return null;
        double[] d = ChegadaLinha.direcaoDoCorpo(s.palco, s.t());
        return d == null ? null : new Vec3(d[0], d[1], d[2]);
    }

    // --- pacotes ------------------------------------------------------------------------------

    static void recebeuPalco(BossFxVisao fx) {
        Palco novo = Palco.ler(fx.x, fx.y, fx.z, fx.raio, fx.extra);
        if (novo != null) palco = novo;
    }

    /** Outro jogador chegando: {@code extra} = "id" ou "id;espera". */
    static void recebeuViagem(BossFxVisao fx) {
        if (fx.extra == null || fx.extra.isEmpty()) return;
        String[] p = fx.extra.split(";");
        try {
            int id = Integer.parseInt(p[0].trim());
            VIAGENS.put(id, new Viagem(System.nanoTime(), p.length > 1 && "espera".equals(p[1]),
                    new double[]{fx.x, fx.y, fx.z}));
        } catch (NumberFormatException ignorado) {
            // id ilegível: a viagem não é mostrada
        }
    }

    /** A revelação do boss: {@code extra} = "bossId;entityId;cena", duração em {@code duracaoMs}. */
    static void recebeuRevela(BossFxVisao fx) {
        Sessao s = ativa;
        if (s == null || s.fim) return;
        String[] p = fx.extra == null ? new String[0] : fx.extra.split(";");
        String boss = p.length > 0 && !p[0].isEmpty() ? p[0] : s.palco.boss;
        RevelacaoDados dados;
        try {
            dados = dadosDe(boss);
        } catch (RuntimeException | LinkageError e) {
            dados = RevelacaoDados.padrao(boss, p.length > 2 ? p[2] : "", RevelacaoDados.SEM_CENA_S);
        }
        s.dados = dados;
        s.revelaDur = fx.duracaoMs > 0L ? fx.duracaoMs / 1000.0 : dados.dur;
        s.planosRevela = RevelacaoPlanos.planos(s.palco, dados, s.revelaDur, 0.0);
        s.revelaNanos = System.nanoTime();
        s.fase = ChegadaApi.Fase.REVELACAO;
        rodar(AO_REVELAR);
    }

    // --- ciclo --------------------------------------------------------------------------------

    /** Começa a chegada; falso sem palco da sala. {@code pulou}: a entrada foi pulada. */
    static boolean comecar(boolean pulou) {
        Palco p = palco;
        if (p == null) return false;
        if (ativa != null) encerrar("nova");
        salaPronta = false;
        Sessao s = new Sessao(p, pulou);
        ativa = s;
        if (!s.semCamera) FightCamera.direct(DONO, PRIORIDADE, (t, parcial) -> plano(s));
        return true;
    }

    /** Os sons da entrada seguem tocando na chegada, no relógio em que estavam. */
    static void herdarSons(List<EntradaCena.SomCena> sons, double t) {
        Sessao s = ativa;
        if (s == null || s.fim) {
            for (EntradaCena.SomCena som : sons) som.parar();
            return;
        }
        s.sons.addAll(sons);
        s.somDe = t;
    }

    static void encerrar(String motivo) {
        Sessao s = ativa;
        ativa = null;
        if (s == null) return;
        s.fim = true;
        FightCamera.release(DONO);
        for (EntradaCena.SomCena som : s.sons) som.parar();
        s.sons.clear();
        AO_REVELAR.clear();
        // Quem pediu a sala pronta não fica esperando uma cena que acabou.
        marcarPronta();
        LoggerFactory.getLogger("DMZ/Bosses/Cenas").debug("[Cenas] chegada encerrada: {}", motivo);
    }

    static void esquecerPalco() {
        palco = null;
        VIAGENS.clear();
        salaPronta = false;
        AO_PRONTA.clear();
    }

    private static void marcarPronta() {
        if (salaPronta) return;
        salaPronta = true;
        rodar(AO_PRONTA);
    }

    private static void rodar(List<Runnable> fila) {
        List<Runnable> copia = new ArrayList<>(fila);
        fila.clear();
        for (Runnable r : copia) {
            try {
                r.run();
            } catch (RuntimeException e) {
                LoggerFactory.getLogger("DMZ/Bosses/Cenas").warn("[Cenas] ação da chegada falhou: {}", e.toString());
            }
        }
    }

    /** Passa a sessão para a fase que o relógio pede. */
    private static void avancar(Sessao s) {
        if (s.fim) return;
        double t = s.t();
        switch (s.fase) {
            case CHEGADA -> {
                if (t >= ChegadaLinha.dur(s.palco)) {
                    s.fase = ChegadaApi.Fase.RESPIRO;
                    marcarPronta();
                }
            }
            case RESPIRO -> {
                // Sem revelação a tempo, a câmera volta ao jogador.
                if (t >= ChegadaLinha.dur(s.palco) + ChegadaLinha.RESPIRO_MAX) devolver(s);
            }
            case REVELACAO -> {
                if (s.tRevela() >= s.revelaDur) devolver(s);
            }
            case DEVOLUCAO -> {
                if (s.tDevolve() >= s.devolveDur) encerrar("fim");
            }
            default -> {
            }
        }
    }

    private static void devolver(Sessao s) {
        s.fase = ChegadaApi.Fase.DEVOLUCAO;
        s.devolveNanos = System.nanoTime();
        s.devolveDur = s.palco.curta ? ChegadaLinha.DEVOLVE_CURTA : ChegadaLinha.DEVOLVE;
        double[] a = s.ultimoOlho != null ? s.ultimoOlho : s.palco.v(-12.0, 5.0, 3.0);
        double[] b = s.ultimoFoco != null ? s.ultimoFoco : ChegadaLinha.alvoDoJogador(s.palco);
        s.devolucao = ChegadaLinha.devolucao(s.palco, a, b, s.ultimoFov, s.devolveDur);
    }

    /** O plano de câmera do instante, ou null para devolver a câmera. */
    private static FightCamera.Plan plano(Sessao s) {
        if (s.fim) return null;
        avancar(s);
        if (s.fim) return null;
        Plano pl;
        double t;
        switch (s.fase) {
            case CHEGADA -> {
                t = s.t();
                pl = Plano.em(s.planos, t);
            }
            case RESPIRO -> {
                t = s.t() - ChegadaLinha.dur(s.palco);
                pl = ChegadaLinha.respiro(s.palco);
            }
            case REVELACAO -> {
                t = s.tRevela();
                pl = Plano.em(s.planosRevela, t);
            }
            case DEVOLUCAO -> {
                t = s.tDevolve();
                pl = s.devolucao;
            }
            default -> {
                return null;
            }
        }
        if (pl == null) return null;
        double k = pl.k(t);
        double[] olho = Plano.mix(pl.olhoA, pl.olhoB, k);
        double[] foco = pl.segue ? pl.focoVivo : Plano.mix(pl.focoA, pl.focoB, k);
        double fov = Plano.mix(pl.fovA, pl.fovB, k);
        s.ultimoOlho = olho;
        s.ultimoFoco = foco;
        s.ultimoFov = fov;
        return new FightCamera.Plan(new Vec3(olho[0], olho[1], olho[2]), new Vec3(foco[0], foco[1], foco[2]),
                (float) fov, pl.corte, 1f, (float) pl.tremor);
    }

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent evento) {
        if (evento.phase != TickEvent.Phase.END) return;
        // Viagens de mais de 10 s já pousaram.
        VIAGENS.values().removeIf(v -> v.t() > 10.0);
        Sessao s = ativa;
        if (s == null) return;
        if (Minecraft.m_91087_().f_91074_ == null) {
            encerrar("saiu");
            return;
        }
        avancar(s);
        if (s.fim) return;
        double somT = s.somDe + s.t();
        for (EntradaCena.SomCena som : s.sons) som.passo(somT);
        s.sons.removeIf(EntradaCena.SomCena::m_7801_);
    }
}
