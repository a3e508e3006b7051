package com.dragonminez.champions.bosses.cliente;

import com.dragonminez.champions.bosses.comum.BossBarraVisao;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.comum.BossVisao;
import com.dragonminez.champions.bosses.multidao.ArenaRegras;
import com.dragonminez.champions.bosses.multidao.CortesRegras;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.multidao.client.MultidaoOrdem;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Arena Multidão no cliente: com muitos lutadores por perto, limita o que
 * não é do próprio jogador — auras, feridas, partículas e sons de terceiros.
 *
 * A decisão fica em {@link ArenaRegras}; aqui mora a leitura dos pacotes de
 * estado, barra e fx "multidao". Propriedades JVM
 * {@code dragonminez.champions.bosses.arena.*} têm prioridade sobre os
 * valores padrão e os ajustes do servidor.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class MultidaoArena {

    private MultidaoArena() {}

    /** Quando não nulos, forçam o estado da arena no lugar da decisão. */
    public static Boolean auditAtiva;
    public static Boolean auditReduzido;
    private static boolean ativa;
    private static boolean reduzido;
    private static boolean ouvindo;
    private static String estadoVisto;
    private static String barraVista;

    /**
     * Long.MIN_VALUE marks that no bar was seen yet; limpar restores it.
     */
    private static long barraMs = Long.MIN_VALUE;
    private static int lutadoresBarra;
    private static String eventoBarra = "";
    private static final List<BossVisao> EVENTOS = new ArrayList<>();
    private static int contaTick;

    private static ArenaRegras.Orcamento normal =
            comJvm(ArenaRegras.normal(), "");
    private static ArenaRegras.Orcamento menor =
            comJvm(ArenaRegras.reduzido(), ".reduzido");
    /**
     * Not overridable by JVM property. Only a received ajuste changes it, floored at 1.
     */
    private static int limiar = 60;
    private static double perto2 = q(prop("perto", 2.5));
    private static double detalhes2 = q(prop("detalhes", 12.0));
    private static double feridas2 = q(prop("feridas", 8.0));
    private static double somProprio2 = q(prop("somProprio", 2.5));
    private static double particulaPropria2 = q(prop("particulaPropria", 3.0));

    private static final CortesRegras.Balde PARTICULAS = new CortesRegras.Balde();
    private static final CortesRegras.Balde SONS = new CortesRegras.Balde();
    private static final IntOpenHashSet AURAS = new IntOpenHashSet();
    private static boolean auraValida;

    /**
     * Limits are kept squared so comparisons skip the square root: 2.5 blocks gives 6.25.
     */
    private static double q(final double blocos) { return blocos * blocos; }

    private static double prop(final String nome, final double padrao) {
        try {
            // An unset property yields "", which fails to parse, so the default is used.
            return Double.parseDouble(System.getProperty(
                    "dragonminez.champions.bosses.arena." + nome, ""));
        } catch (RuntimeException e) {
            return padrao;
        }
    }

    private static ArenaRegras.Orcamento comJvm(final ArenaRegras.Orcamento b,
                                         final String sufixo) {
        return new ArenaRegras.Orcamento(
                (int) prop("completos" + sufixo, b.completos),
                (int) prop("leves" + sufixo, b.leves),
                (int) prop("auras" + sufixo, b.auras),
                (int) prop("quadro" + sufixo, b.quadro),
                prop("particulasPorSeg" + sufixo, b.particulasPorSeg),
                prop("particulasRajada" + sufixo, b.particulasRajada),
                prop("sonsPorSeg" + sufixo, b.sonsPorSeg),
                prop("sonsRajada" + sufixo, b.sonsRajada)
        ).saneado();
    }

    /** @return se a Arena Multidão está agindo agora neste cliente */
    public static boolean ativa() {
        final Boolean forcada = auditAtiva;
        return forcada != null ? forcada : ativa;
    }

    /** @return se a arena roda com orçamento reduzido */
    public static boolean reduzido() {
        final Boolean forcado = auditReduzido;
        return forcado != null ? forcado : reduzido;
    }

    private static ArenaRegras.Orcamento orc() { return reduzido() ? menor : normal; }

    public static int completos() { return orc().completos; }
    public static int leves() { return orc().leves; }

    /** @param padrao o valor fora da arena
     * @return o limiar "perto" (ao quadrado) enquanto a arena está agindo */
    public static double perto2(final double padrao) {
        return ativa() ? perto2 : padrao;
    }

    /** @param padrao o valor fora da arena
     * @return o limiar de detalhes (ao quadrado) enquanto a arena está agindo */
    public static double detalhes2(final double padrao) {
        return ativa() ? detalhes2 : padrao;
    }

    /** @param padrao o orçamento de quadro fora da arena
     * @return o orçamento limitado enquanto a arena está agindo */
    public static int orcamentoQuadro(final int padrao) {
        // Never raises the budget above padrao.
        return ativa() ? Math.min(padrao, orc().quadro) : padrao;
    }

    /** @param jogador o jogador renderizado
     * @return se as feridas deste jogador deixam de ser desenhadas */
    public static boolean semFeridas(final AbstractClientPlayer jogador) {
        if (!ativa() || jogador == null) return false;
        final Minecraft mc = Minecraft.m_91087_();
        // The own player never loses wounds.
        if (jogador == mc.f_91074_) return false;
        // distância medida até a câmera
        return jogador.m_20182_()
                .m_82557_(mc.f_91063_.m_109153_().m_90583_()) > feridas2;
    }

    // --- auras ------------------------------------------------------------------

    /** Começa uma nova rodada de escolha de auras. */
    public static void novaRodada() {
        if (!ativa()) return;
        // Outside the arena the set is left as is. semAura checks ativa() anyway.
        AURAS.clear();
        auraValida = true;
    }

    /** Invalida a rodada: sem escolha válida, ninguém perde a aura. */
    public static void semOrcamento() {
        // With auraValida false, semAura answers false for everyone until the next novaRodada.
        auraValida = false;
    }

    /** @param playerId jogador que mantém a aura nesta rodada */
    public static void auraFixa(final int playerId) {
        if (ativa()) AURAS.add(playerId);
    }

    /** Escolhe, pela ordem de {@link MultidaoOrdem}, quem mantém a aura.
     * @param candidatos os candidatos da rodada */
    public static void auraCandidatos(final List<MultidaoOrdem.Candidato> candidatos) {
        if (!ativa()) return;
        AURAS.addAll(MultidaoOrdem.escolher(candidatos, orc().auras));
    }

    /** @param jogador o jogador renderizado
     * @return se a aura deste jogador deixa de ser desenhada */
    public static boolean semAura(final AbstractClientPlayer jogador) {
        return ativa() && auraValida && jogador != null
                && jogador != Minecraft.m_91087_().f_91074_
                && !AURAS.contains(jogador.m_19879_());
    }

    /** @param candidatos os candidatos da rodada
     * @param vagas as vagas completas
     * @param escolheu se a escolha já foi feita por outro caminho
     * @return os ids escolhidos (vagas mais leves), ou null fora da arena ou
     * quando já houve escolha */
    public static IntOpenHashSet levesDaArena(
            final List<MultidaoOrdem.Candidato> candidatos, final int vagas,
            final boolean escolheu) {
        if (!ativa() || escolheu) return null;
        // Example: 4 full slots plus 6 light slots picks up to 10 ids.
        return new IntOpenHashSet(MultidaoOrdem.escolher(candidatos, vagas + leves()));
    }

    // --- partículas -------------------------------------------------------------

    /** @param particula a partícula a nascer
     * @return se a partícula pode ser criada agora */
    public static boolean pedirParticula(final Particle particula) {
        final Minecraft mc = Minecraft.m_91087_();
        // partículas perto do próprio jogador passam sem gastar o orçamento
        if (mc.f_91074_ != null) {
            final AABB box = particula.m_107277_();
            final double dx = (box.f_82288_ + box.f_82291_) * 0.5 - mc.f_91074_.m_20185_();
            final double dy = (box.f_82289_ + box.f_82292_) * 0.5 - mc.f_91074_.m_20186_();
            final double dz = (box.f_82290_ + box.f_82293_) * 0.5 - mc.f_91074_.m_20189_();
            // Distance is from the particle box centre, squared. The default of 3 blocks compares
            // against 9.
            if (dx * dx + dy * dy + dz * dz < particulaPropria2) return true;
        }
        // There is no ativa() check here: every particle outside that radius spends from the
        // bucket.
        final ArenaRegras.Orcamento b = orc();
        return PARTICULAS.pedir(Util.m_137550_(),
                b.particulasPorSeg, b.particulasRajada);
    }

    // --- sons -------------------------------------------------------------------

    @SubscribeEvent
    public static void som(final PlaySoundEvent e) {
        if (!ativa()) return;
        final SoundInstance som = e.getSound();
        if (som == null) return;
        final Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        final double dx = som.m_7772_() - camera.f_82479_;
        final double dy = som.m_7780_() - camera.f_82480_;
        final double dz = som.m_7778_() - camera.f_82481_;
        if (!ArenaRegras.somDeTerceiro(som.m_8070_() == SoundSource.PLAYERS,
                som.m_7796_(), dx * dx + dy * dy + dz * dz, somProprio2)) return;
        final ArenaRegras.Orcamento b = orc();
        if (!SONS.pedir(Util.m_137550_(), b.sonsPorSeg, b.sonsRajada)) {
            // Clearing the sound cancels playback once the bucket is empty.
            e.setSound(null);
        }
    }

    // --- tick: lê os pacotes e refaz a decisão a cada 10 ticks ------------------

    @SubscribeEvent
    public static void tick(final TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            // fora de um mundo: descarta o estado da arena
            if (ativa || estadoVisto != null || barraVista != null) limpar();
            return;
        }
        // tipo 0: estado; tipo 1: barra
        final String estado = BossesCliente.ultimo(0);
        final String barra = BossesCliente.ultimo(1);
        if (estado == null && barra == null) {
            if (ativa) limpar();
            return;
        }
        // Registered once, lazily. The listener is never removed, so the flag stays true across
        // limpar.
        if (!ouvindo) {
            ouvindo = true;
            BossesCliente.aoReceber(3, MultidaoArena::fx);
        }
        final long agora = Util.m_137550_();
        // Reference comparison on purpose: each arrival stores a new String, so a repeated packet
        // with identical text still refreshes barraMs.
        if (barra != null && barra != barraVista) {
            barraVista = barra;
            barraMs = agora;
        }
        // Same reference rule: only a newly stored estado is parsed again.
        if (estado != null && estado != estadoVisto) {
            estadoVisto = estado;
            lerEstado(estado);
        }
        // Packets are tracked every tick, but the decision is recomputed only every 10th END tick.
        if (++contaTick < 10) return;
        contaTick = 0;
        // só considera a barra recebida nos últimos 3 segundos
        if (barraVista != null && agora - barraMs < 3000L) lerBarra(barraVista);
        final ArenaRegras.Decisao d = ArenaRegras.decidir(agora, barraMs, eventoBarra,
                lutadoresBarra, EVENTOS, mc.f_91073_.m_46472_().m_135782_().toString(),
                mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                limiar);
        ativa = d.ativa();
        reduzido = d.reduzido();
    }

    /** Forma mínima do JSON de estado: só a lista de eventos. */
    private static final class EstadoJson { List<BossVisao> eventos; }

    private static void lerEstado(final String json) {
        // Cleared before parsing, so invalid JSON leaves the list empty rather than stale.
        EVENTOS.clear();
        try {
            final EstadoJson r = BossesRede.ler(json, EstadoJson.class);
            if (r != null && r.eventos != null) EVENTOS.addAll(r.eventos);
        } catch (RuntimeException e) {
            // JSON inválido: a lista de eventos fica vazia
        }
    }

    private static void lerBarra(final String json) {
        try {
            final BossBarraVisao b = BossesRede.ler(json, BossBarraVisao.class);
            if (b == null) return;
            lutadoresBarra = b.lutadores;
            eventoBarra = b.eventoId == null ? "" : b.eventoId;
        } catch (RuntimeException ignorado) {
            // JSON inválido: mantém a última leitura
        }
    }

    /** Aplica o ajuste trazido no "extra" de um fx "multidao". */
    private static void fx(final String json) {
        // A cheap substring check avoids parsing fx payloads that cannot be "multidao".
        if (json == null || !json.contains("multidao")) return;
        try {
            final BossFxVisao visao = BossesRede.ler(json, BossFxVisao.class);
            if (visao == null || !"multidao".equals(visao.fx)
                    || visao.extra == null || visao.extra.isEmpty()) return;
            aplicar(BossesRede.ler(visao.extra, ArenaRegras.Ajuste.class));
        } catch (RuntimeException e) {
            // JSON inválido: mantém os valores atuais
        }
    }

    /** Troca orçamentos e limiares; as propriedades JVM continuam valendo
     * sobre os valores recebidos. */
    static void aplicar(final ArenaRegras.Ajuste ajuste) {
        if (ajuste == null) return;
        // A missing block resets to the defaults, not to the previous values. JVM properties are
        // applied again on top.
        normal = comJvm(ajuste.normal != null ? ajuste.normal.saneado() : ArenaRegras.normal(), "");
        menor = comJvm(ajuste.reduzido != null ? ajuste.reduzido.saneado() : ArenaRegras.reduzido(),
                ".reduzido");
        if (ajuste.limiarReduzido != null) limiar = Math.max(1, ajuste.limiarReduzido);
        // The received value becomes the default of prop, so a JVM property still wins. Negatives
        // are clamped to 0 before squaring.
        if (ajuste.pertoBlocos != null) perto2 = q(prop("perto", Math.max(0, ajuste.pertoBlocos)));
        if (ajuste.detalhesBlocos != null) detalhes2 = q(prop("detalhes", Math.max(0, ajuste.detalhesBlocos)));
        if (ajuste.feridasBlocos != null) feridas2 = q(prop("feridas", Math.max(0, ajuste.feridasBlocos)));
        if (ajuste.somProprioBlocos != null)
            somProprio2 = q(prop("somProprio", Math.max(0, ajuste.somProprioBlocos)));
        if (ajuste.particulaPropriaBlocos != null)
            particulaPropria2 = q(prop("particulaPropria", Math.max(0, ajuste.particulaPropriaBlocos)));
    }

    /**
     * eventoBarra, contaTick, limiar and the budgets survive this reset.
     */
    private static void limpar() {
        ativa = reduzido = false;
        barraVista = estadoVisto = null;
        barraMs = Long.MIN_VALUE;
        lutadoresBarra = 0;
        EVENTOS.clear();
        AURAS.clear();
        auraValida = false;
    }

    /** Resumo do estado da arena para diagnóstico. */
    public static String resumo() {
        final ArenaRegras.Orcamento b = orc();
        return "arena=" + ativa() + " reduzido=" + reduzido()
                + " completos=" + b.completos + " leves=" + b.leves + " auras=" + b.auras
                + " quadro=" + b.quadro + " particulas/s=" + b.particulasPorSeg
                + " sons/s=" + b.sonsPorSeg + " limiar=" + limiar;
    }
}
