package com.dragonminez.champions.colheita.servidor;

import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Convocacao;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Maos;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Servidor;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Sombras;
import com.dragonminez.champions.colheita.comum.AmCombateCalc;
import com.dragonminez.champions.colheita.comum.AmanhecerCalc;
import com.dragonminez.champions.colheita.comum.AmanhecerFila;
import com.dragonminez.champions.colheita.rede.AmanhecerS2C;
import com.dragonminez.champions.combat.PercentHpGuard;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Ponte entre o v4 e o Amanhecer: tudo o que o v4 precisa do serviço, da fila e do combate do
 * Amanhecer passa por aqui.
 */
public final class AmV4Ponte {

    private AmV4Ponte() {}

    // -- O Amanhecer já tem ----------------------------------------------------------------

    public static List<ServerPlayer> participantes(MinecraftServer servidor) {
        return AmanhecerServico.participantes(servidor);
    }

    public static void enviarLista(List<ServerPlayer> ps, AmanhecerS2C pk) {
        AmanhecerServico.enviarLista(ps, pk);
    }

    public static void sincronizarJa(MinecraftServer servidor) {
        // A null server syncs nothing.
        if (servidor == null) return;
        AmanhecerDados dados = AmanhecerDados.de(servidor);
        AmanhecerServico.sincronizar(servidor, dados, AmanhecerServico.participantes(servidor),
                AmanhecerServico.agora(), true);
    }

    public static AmanhecerCalc.Lugar lugarAgora(MinecraftServer servidor, long agora) {
        return AmanhecerServico.lugarAgora(AmanhecerDados.de(servidor), agora);
    }

    public static ServerLevel nivel(MinecraftServer servidor, String dim) {
        return AmanhecerLugares.nivel(servidor, dim);
    }

    public static boolean noSalao(UUID u) { return AmanhecerServico.noSalao(u); }

    public static boolean carregando(ServerPlayer jogador) { return AmanhecerServico.carregando(jogador); }

    public static boolean ignorarEspectadores() { return AmanhecerConfig.get().ignorarEspectadores; }

    public static double raioAurora() { return AmanhecerConfig.get().raioAurora; }

    /** Fúria em segundos do v4 quando ligado; senão, ou em erro, o padrão recebido. */
    public static double padraoFuria(double padrao) {
        try {
            return AmV4Servidor.ligado() ? AmV4Servidor.cfg().furiaSegundos : padrao;
        } catch (RuntimeException | LinkageError e) {
            return padrao;
        }
    }

    public static boolean agendar(UUID id, AmanhecerCalc.Lugar destino, long devido,
                                  int ordem, String janela, int vaga) {
        return AmanhecerServico.FILA.agendar(id, destino, devido, ordem, janela, vaga);
    }

    public static boolean cancelarFila(UUID id, String janela) {
        AmanhecerFila.Pedido pedido = AmanhecerServico.FILA.pedido(id);
        // A null window cancels any pending request. A different window leaves the request in the
        // queue and returns false.
        if (pedido == null || (janela != null && !janela.equals(pedido.janela))) return false;
        AmanhecerServico.FILA.cancelar(id);
        return true;
    }

    public static AmanhecerFila.Pedido pedido(UUID id) { return AmanhecerServico.FILA.pedido(id); }

    public static boolean feito(String janela, UUID id) {
        return AmanhecerServico.FILA.feito(janela, id);
    }

    /** Momento em que o overlay dispara; agora se não for do v4 ou se o início falhar. */
    static long epoca(MinecraftServer servidor, AmanhecerDados dados, String id, long agora) {
        try {
            if (AmV4Sombras.minha(id)) return AmV4Sombras.iniciar(servidor, dados, agora);
            if (AmV4Maos.minha(id)) return AmV4Maos.iniciar(servidor, dados, agora);
        } catch (RuntimeException | LinkageError e) {
            // On failure the overlay fires at once rather than never.
            ColheitaConfig.LOG.warn("[Amanhecer/v4] overlay {} epoch failed: fired now", id, e);
        }
        return agora;
    }

    /** Verdadeiro se o overlay é das sombras e elas pedem para adiar o disparo. */
    static boolean adiar(AmanhecerDados dados, String id, long agora) {
        try {
            return AmV4Sombras.minha(id) && AmV4Sombras.adiar(agora);
        } catch (RuntimeException | LinkageError e) {
            // Any failure means no delay.
            return false;
        }
    }

    static boolean assumiu(String id) {
        try { return AmV4Sombras.minha(id); } catch (RuntimeException | LinkageError e) { return false; }
    }

    // -- A luta do Amanhecer ---------------------------------------------------------------

    public static String lutaId() {
        ColheitaChefes.Luta luta = AmanhecerServico.luta;
        return luta == null ? null : luta.id;
    }

    public static boolean lutaEmLuta() {
        ColheitaChefes.Luta luta = AmanhecerServico.luta;
        return luta != null && luta.boss != null
                && luta.etapa == ColheitaChefes.Etapa.LUTA && luta.boss.m_6084_();
    }

    public static Vec3 lutaArena() {
        ColheitaChefes.Luta luta = AmanhecerServico.luta;
        return luta == null ? null : luta.arena;
    }

    public static double lutaRaio() {
        ColheitaChefes.Luta luta = AmanhecerServico.luta;
        // Without a fight, the configured fight radius is used.
        return luta == null ? AmanhecerConfig.get().raioLuta : luta.raioLuta();
    }

    /** Verdadeiro se há luta em andamento com uma janela de salva ainda não resolvida. */
    public static boolean lutaOcupada() {
        ColheitaChefes.Luta luta = AmanhecerServico.luta;
        if (luta == null || luta.boss == null || luta.etapa != ColheitaChefes.Etapa.LUTA) return false;
        // Unlike lutaEmLuta, this does not check that the boss is alive.
        AmCombate.Janela janela = AmCombate.janela;
        return janela != null && !janela.resolvida;
    }

    // -- Salva e janela --------------------------------------------------------------------

    /** Encerra o golpe pendente, solta as marcações e empurra o próximo golpe e o fim da luta
     *  para depois da pausa. Retorna o id da luta parada, ou null se não houver luta. */
    public static String congelarGuardiao(long porMs) {
        ColheitaChefes.Luta luta = AmanhecerServico.luta;
        if (luta == null || luta.boss == null || luta.etapa != ColheitaChefes.Etapa.LUTA) return null;
        long agora = System.currentTimeMillis();
        // A pending hit is finished before the marks are cleared, so none of them is left half
        // applied.
        if (!luta.golpe.isEmpty()) ColheitaChefes.fim(luta, agora);
        luta.impactos.clear();
        luta.marcados.clear();
        luta.marcas.clear();
        // A negative pause counts as zero. The next hit is never moved earlier, only to at least
        // now plus the pause plus 1.5 s: with porMs 4000, no sooner than now + 5500 ms.
        luta.proximoGolpe = Math.max(luta.proximoGolpe, agora + Math.max(0, porMs) + 1500L);
        // The maximum duration grows by the pause plus 3 s, so the paused time does not eat into
        // the fight.
        luta.duracaoMaxMs = luta.duracaoMax() + Math.max(0, porMs) + 3000L;
        // A failure while stopping is ignored, so the fight id is still returned.
        try { ColheitaChefes.parar(luta.boss); } catch (RuntimeException e) {}
        return luta.id;
    }

    /** Trava o Guardião por alguns segundos, se houver luta em andamento. */
    public static void travarGuardiao(MinecraftServer servidor, double segundos) {
        ColheitaChefes.Luta luta = AmanhecerServico.luta;
        if (luta == null || luta.boss == null || luta.etapa != ColheitaChefes.Etapa.LUTA) return;
        AmCombate.travar(servidor, luta, segundos, true);
    }

    public static double quebraPd() { return AmCombate.cfg().salva.quebraSegundos; }
    /** Golpes por participante vezes o multiplicador imediato da salva. */
    public static double multAgoraPd() {
        AmCombateConfig.Salva salva = AmCombate.cfg().salva;
        // With 3 hits per participant and a multiplier of 1.5, this gives 4.5.
        return salva.golpesPorParticipante * salva.multAgora;
    }

    /** Aplica a queda dos participantes ao Guardião e, com ficha, soma os golpes a cada um.
     *  Retorna {HP tirado, fração do máximo, número de participantes}. */
    public static double[] quedaNoGuardiao(MinecraftServer servidor, Collection<UUID> part,
                                           double mult, boolean ficha) {
        ColheitaChefes.Luta luta = AmanhecerServico.luta;
        if (servidor == null || luta == null || luta.boss == null
                || luta.etapa != ColheitaChefes.Etapa.LUTA || !luta.boss.m_6084_()
                || part == null || part.isEmpty()) {
            return new double[]{0, 0, part == null ? 0 : part.size()};
        }
        AmCombateConfig.Salva salva = AmCombate.cfg().salva;
        try {
            BigDecimal maximo = ChampionsExactHealthService.maximum(luta.boss);
            BigDecimal atual = ChampionsExactHealthService.current(luta.boss);
            if (maximo == null || atual == null || maximo.signum() <= 0) {
                return new double[]{0, 0, part.size()};
            }
            BigDecimal soma = BigDecimal.ZERO;
            for (UUID u : part) {
                ServerPlayer jogador = servidor.m_6846_().m_11259_(u);
                // An offline or weak participant counts as a hit of at least 1, so nobody adds
                // nothing to the sum.
                BigDecimal forte = jogador == null ? BigDecimal.ONE : PercentHpGuard.strongestHit(jogador)
                        .max(BigDecimal.ONE);
                soma = soma.add(forte.multiply(BigDecimal.valueOf(mult)));
            }
            double[] resultado = AmCombateCalc.dano(soma.doubleValue(), atual.doubleValue(), maximo.doubleValue(),
                    salva.tetoFracaoVida, salva.pisoFracaoVida);
            // The sum is scaled by the factor from AmCombateCalc.dano and rounded to six decimals
            // before it is subtracted.
            BigDecimal aplicado = soma.multiply(BigDecimal.valueOf(resultado[1]))
                    .setScale(6, RoundingMode.HALF_UP);
            BigDecimal piso = maximo.multiply(BigDecimal.valueOf(salva.pisoFracaoVida));
            // The new health never drops below the floor fraction of the maximum, nor below 1.
            // With maximum 1000, floor 0.1, current 150 and 80 applied, the result is max(70, 100,
            // 1) = 100.
            BigDecimal nova = atual.subtract(aplicado).max(piso).max(BigDecimal.ONE);
            // Health is written only when it goes down, so this call never heals the Guardian.
            if (nova.compareTo(atual) < 0) ChampionsExactHealthService.setCurrent(luta.boss, nova);
            if (ficha) {
                // Each participant gets the same share, mult times the factor, added to both hits
                // and threat.
                double golpes = mult * resultado[1];
                long agora = System.currentTimeMillis();
                for (UUID u : part) {
                    ColheitaChefes.Parte parte = luta.partes.computeIfAbsent(u, ColheitaChefes.Parte::new);
                    ServerPlayer jogador = servidor.m_6846_().m_11259_(u);
                    // The name is filled once, from the first time the player is seen online.
                    if (jogador != null && parte.nome.isEmpty()) parte.nome = jogador.m_36316_().getName();
                    parte.golpes += golpes;
                    parte.ameaca += golpes;
                    parte.ultimoVisto = agora;
                }
            }
            // The damage reported is the actual drop after clamping. In the example above it is
            // 50, not 80.
            double feito = atual.subtract(nova).doubleValue();
            return new double[]{feito, feito / maximo.doubleValue(), part.size()};
        } catch (RuntimeException e) {
            ColheitaConfig.LOG.warn("[Amanhecer/v4] the fall's damage failed", e);
            return new double[]{0, 0, part.size()};
        }
    }

    /** Remove os golpes de anel, mão e punho do rei, limpa as ameaças e retorna quantos saíram. */
    public static int limparGolpesDaLuta() {
        int removidos = 0;
        // Removal goes through the iterator so the collection is not changed behind the loop.
        Iterator<AmanhecerServico.Golpe> iterador = AmanhecerServico.GOLPES.iterator();
        while (iterador.hasNext()) {
            AmanhecerServico.Golpe golpe = iterador.next();
            if (!"anel".equals(golpe.tipo()) && !"mao".equals(golpe.tipo()) && !"punho_rei".equals(golpe.tipo())) {
                continue;
            }
            iterador.remove();
            removidos++;
        }
        // The threat, key and decision maps are cleared even when no hit was removed.
        AmCombate.AMEACAS.clear();
        AmCombate.CHAVES.clear();
        AmCombate.DECIDIDO.clear();
        return removidos;
    }

    /** Adia o próximo Punho e a próxima noite até ateMs e remove os já agendados. */
    public static int adiarPunhosAurora(long ateMs) {
        // Math.max only ever delays: a deadline earlier than the current one leaves it unchanged.
        AmanhecerServico.proximoPunho = Math.max(AmanhecerServico.proximoPunho, ateMs);
        AmanhecerServico.proximaNoite = Math.max(AmanhecerServico.proximaNoite, ateMs);
        int removidos = 0;
        Iterator<AmanhecerServico.Golpe> iterador = AmanhecerServico.GOLPES.iterator();
        while (iterador.hasNext()) {
            AmanhecerServico.Golpe golpe = iterador.next();
            if (!"punho".equals(golpe.tipo()) && !"noite".equals(golpe.tipo())) continue;
            iterador.remove();
            removidos++;
        }
        return removidos;
    }

    /**
     * Aplica um impulso horizontal para fora do centro, com um pouco de altura.
     */
    public static void empurrar(ServerPlayer jogador, Vec3 de, double forca) {
        Vec3 fora = new Vec3(jogador.m_20185_() - de.f_82479_, 0, jogador.m_20189_() - de.f_82481_);
        // When the player stands almost on the centre, the offset has no usable direction, so a
        // random horizontal one is picked.
        if (fora.m_82556_() < 0.0001) fora = new Vec3(Math.random() - 0.5, 0, Math.random() - 0.5);
        fora = fora.m_82541_().m_82490_(forca);
        // The horizontal push uses the given force; the vertical lift is always 0.45.
        jogador.m_20334_(fora.f_82479_, 0.45, fora.f_82481_);
        jogador.f_19864_ = true;
    }

    /** Marca o sopro do jogador até agora mais soproSegundos. */
    public static void apagarLuz(ServerPlayer jogador, long agora) {
        // With soproSegundos 2.5, the breath lasts until agora + 2500 ms.
        AmanhecerServico.SOPRO.put(jogador.m_20148_(), agora + Math.round(
                AmanhecerConfig.get().soproSegundos * 1000.0));
    }

    // -- O alvo e o lume, do lado do Amanhecer ---------------------------------------------

    public static Vec3 alvoRei(AmanhecerDados dados, long quando) {
        return AmCombate.alvoRei(dados, quando);
    }

    /** Soma só valores positivos e retorna o que foi somado. */
    public static double somarLumes(AmanhecerDados dados, double lumes) {
        // Zero or negative amounts change nothing and return 0.
        if (lumes <= 0) return 0;
        dados.lumes += lumes;
        dados.m_77762_();
        return lumes;
    }

    // - A salva e o PD
    /** Nem salva nem Rei antes de ateMs. */
    public static void pausarCombate(long ateMs) {
        // Both deadlines only move later, never earlier.
        AmCombate.proximaSalva = Math.max(AmCombate.proximaSalva, ateMs);
        AmCombate.proximoRei = Math.max(AmCombate.proximoRei, ateMs);
    }

    /** Id da janela de salva aberta, ou vazio. */
    public static String salvaPdAberta() {
        AmCombate.Janela janela = AmCombate.janela;
        // No open window gives an empty string, never null.
        return janela != null && !janela.resolvida ? janela.id : "";
    }

    // -- Sobrepostos -----------------------------------------------------------------------

    public static String dispararSobreposto(MinecraftServer servidor, String id) {
        // A null server or id fires nothing.
        if (servidor == null || id == null) return "fora";
        AmanhecerDados dados = AmanhecerDados.de(servidor);
        // The entry is removed before firing. If it is present afterwards, disparar has registered
        // it again, and "" is returned; otherwise the answer is "fora".
        dados.sobrepostos.remove(id);
        AmanhecerServico.disparar(servidor, dados, id, AmanhecerServico.agora());
        return dados.sobrepostos.containsKey(id) ? "" : "fora";
    }

    /** Assento da convocação, ou null se falhar. */
    static double[] assento(UUID id, AmanhecerCalc.Lugar lugar, String janela) {
        try { return AmV4Convocacao.assento(id, lugar, janela); }
        catch (RuntimeException | LinkageError e) { return null; }
    }
}
