package com.dragonminez.champions.multidao.client;

import com.dragonminez.champions.bosses.cliente.MultidaoArena;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.colheita.cliente.AmCliente;
import com.dragonminez.champions.colheita.cliente.AmMultidao;
import com.dragonminez.champions.entrada.client.duble.EntradaDuble;
import com.dragonminez.champions.eventoaovivo.cliente.EvCliente;
import com.dragonminez.champions.eventoaovivo.cliente.EvMarionete;
import com.dragonminez.champions.ocultar.client.OcultarJogadoresCliente;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.render.PortraitRenderContext;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import it.unimi.dsi.fastutil.ints.Int2ByteOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Nivel de LOD decidido por JOGADOR.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class MultidaoLod {

    private MultidaoLod() { }

    /** Três níveis: corpo completo, leve (menos camadas e animação espaçada) e oculto. */
    public enum Nivel { COMPLETO, LEVE, OCULTO }

    // Só desliga se a propriedade de sistema for explicitamente "false".
    private static final boolean JVM_DESLIGADO = "false".equalsIgnoreCase(System.getProperty("dragonminez.champions.multidao"));

    /** Nomes de classe das camadas puladas no nível LEVE (lista separada por vírgula). */
    private static final Set<String> PULAR_LEVE = Set.of(lista(System.getProperty(
            "dragonminez.champions.multidao.pular", "DMZAuraLayer,FxCamada")));

    /**
     * Squared distance: 36 puts the close ring at 6 blocks from the camera. It is the base value
     * handed to MultidaoArena.perto2.
     */
    private static final double PERTO2 = 36.0;

    /** values() por jogador por frame é alocação que não precisa existir. */
    private static final Nivel[] NIVEL = Nivel.values();

    // Overrides de auditoria: null/vazio/false mantém o comportamento normal.
    public static volatile Boolean auditAtivo;
    public static volatile Integer auditCompletos;
    public static volatile Nivel auditLonge;
    public static volatile Set<String> auditPularSempre = Set.of();
    public static volatile boolean auditSemSombra;
    public static volatile boolean auditSemAura;
    public static volatile boolean auditAnimCongelada;
    public static volatile Boolean auditShow;

    /**
     * Entity id to Nivel ordinal, rebuilt by recalcular. Ids missing from the map fall back to
     * padrao.
     */
    private static final Int2ByteOpenHashMap NIVEIS = new Int2ByteOpenHashMap();
    /**
     * Level for players not in NIVEIS, such as ones that appeared after the last recalculation.
     */
    private static Nivel padrao = Nivel.COMPLETO;
    private static int contagem;
    private static int completos;
    private static int leves;
    /**
     * Ids that were full in the previous round. MultidaoOrdem weights them lower so the chosen set
     * stays stable between rounds.
     */
    private static IntOpenHashSet eraCompleto = new IntOpenHashSet();

    // Nível do jogador sendo desenhado neste instante (entre comecar e terminar).
    private static Nivel atual = Nivel.COMPLETO;
    // Jogador sendo desenhado neste instante.
    private static AbstractClientPlayer desenhando;

    public static final int SHOW_COMPLETOS = 16;

    /** Show ou arena ativa ligam o LOD sozinhos, a menos que o jogador tenha escolhido na config. */
    public static boolean ligado() {
        // The JVM property wins over audit overrides and config.
        if (JVM_DESLIGADO) return false;
        Boolean a = auditAtivo;
        if (a != null) return a;
        GeneralUserConfig cfg = ConfigManager.getUserConfig();
        if (emShow() && !cfg.multidaoLodEscolhido()) return true;
        if (MultidaoArena.ativa() && !cfg.multidaoLodEscolhido()) return true;
        return cfg.getMultidaoLod();
    }

    /** Show = evento ativo, OU sessão de evento com você na dimensão dele,
     *  OU show do AmCliente. */
    public static boolean emShow() {
        Boolean a = auditShow;
        if (a != null) return a;
        try {
            return EvCliente.ativo()
                    || (EvCliente.emSessao() && EvCliente.naDimensaoDoEvento())
                    || AmCliente.emShow();
        } catch (RuntimeException | LinkageError e) {
            // falha na detecção de show não pode derrubar o cliente
            return false;
        }
    }

    /**
     * Audit and config values are clamped to at least 1. The arena value is returned as given.
     */
    private static int orcamento() {
        Integer a = auditCompletos;
        if (a != null) return Math.max(1, a);
        GeneralUserConfig cfg = ConfigManager.getUserConfig();
        if (emShow() && !cfg.multidaoCorposEscolhido()) return 16;
        if (MultidaoArena.ativa() && !cfg.multidaoCorposEscolhido()) return MultidaoArena.completos();
        return Math.max(1, cfg.getMultidaoCorposCompletos());
    }

    private static Nivel longe() {
        Nivel a = auditLonge;
        if (a != null) return a;
        GeneralUserConfig cfg = ConfigManager.getUserConfig();
        if (emShow() && !cfg.multidaoDistantesEscolhido()) return Nivel.OCULTO;
        // Arena: distantes ficam ocultos, a menos que a config tenha sido escolhida
        if (MultidaoArena.ativa() && !cfg.multidaoDistantesEscolhido()) return Nivel.OCULTO;
        return "OCULTO".equalsIgnoreCase(cfg.getMultidaoDistantes()) ? Nivel.OCULTO : Nivel.LEVE;
    }

    public static Nivel nivel(AbstractClientPlayer p) {
        if (p == null) return Nivel.COMPLETO;
        Minecraft mc = Minecraft.getInstance();
        // The local player and the camera entity are always full and are checked before hiding, so
        // they never disappear.
        if (p == mc.player || p == mc.getCameraEntity()) return Nivel.COMPLETO;
        // Jogador ocultado some mesmo com o LOD desligado
        if (OcultarJogadoresCliente.oculta(p)) return Nivel.OCULTO;

        // Hidden players stay hidden even with the LOD off, because that check comes before this
        // one.
        if (!ligado()) return Nivel.COMPLETO;
        // retrato e duble sempre desenham o corpo completo
        if (PortraitRenderContext.active() || EntradaDuble.eh(p)) return Nivel.COMPLETO;

        // -1 means the player was not placed in the last round. Other values are ordinals that
        // index NIVEL.
        byte id = NIVEIS.getOrDefault(p.getId(), (byte) -1);
        return id < 0 ? padrao : NIVEL[id];
    }

    /** Liga o jogador que está sendo desenhado. */
    public static Nivel comecar(AbstractClientPlayer p) {
        // Must be paired with terminar. Otherwise atual and desenhando carry over to the next
        // entity drawn. The state is static, so calls do not nest.
        desenhando = p;
        atual = nivel(p);
        return atual;
    }

    public static void terminar() { desenhando = null; atual = Nivel.COMPLETO; }

    public static Nivel atual() { return atual; }

    /** Decide se a camada passada deve ser pulada para o jogador atual. */
    public static boolean pulaCamada(Object camada) {
        // Common case: a full player with nothing to force skips returns before any getClass call.
        if (atual == Nivel.COMPLETO && auditPularSempre.isEmpty()
                && !MultidaoArena.semAura(desenhando)) {
            return false;
        }
        // Compara pelo nome simples da classe da camada.
        String nome = camada.getClass().getSimpleName();
        // Matching is by simple name, so same-named classes in different packages all match.
        if (auditPularSempre.contains(nome)) return true;
        // Completo sem aura na arena: só a camada de aura some.
        if (atual == Nivel.COMPLETO && MultidaoArena.semAura(desenhando)) {
            return "DMZAuraLayer".equals(nome);
        }
        return atual == Nivel.LEVE && PULAR_LEVE.contains(nome);
    }

    /** Nível LEVE: acessórios de detalhe só somem para quem está além da distância de detalhes. */
    public static boolean semDetalhes(Entity e) {
        // 576 = 24², so details drop beyond 24 blocks unless MultidaoArena.detalhes2 returns
        // another value.
        return atual == Nivel.LEVE && e == desenhando
                && pos(e).distanceToSqr(Minecraft.getInstance().gameRenderer.getMainCamera()
                        .getPosition()) > MultidaoArena.detalhes2(576.0);
    }

    public static boolean permiteAura() {
        return !auditSemAura && atual == Nivel.COMPLETO && !MultidaoArena.semAura(desenhando);
    }

    public static float sombra(float raioCheio) {
        // Any level other than COMPLETO gets radius 0, so it casts no shadow.
        return auditSemSombra || atual != Nivel.COMPLETO ? 0.0f : raioCheio;
    }

    /** Passo de atualização da animação: 1 para todo quadro, maior quanto mais longe
     *  estiver um jogador LEVE. */
    public static int passoAnimacao(Entity e) {
        // auditoria: congela a animação de todos menos o jogador local
        if (auditAnimCongelada && e != Minecraft.getInstance().player) return 1_000_000;
        // 576 = 24² and 2304 = 48². A LEVE player updates every 2nd frame under 24 blocks, every
        // 3rd under 48 blocks, and every 4th beyond that.
        if (atual != Nivel.LEVE || e != desenhando) return 1;
        double d = pos(e).distanceToSqr(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition());
        return d < 576.0 ? 2 : d < 2304.0 ? 3 : 4;
    }

    /**
     * True only when more players are counted than the budget allows.
     */
    public static boolean emMultidao() { return ligado() && contagem > orcamento(); }

    public static String resumo() {
        return String.format(Locale.ROOT, "ligado=%s jogadores=%d completos=%d leves=%d orcamento=%d longe=%s",
                ligado(), contagem, completos, leves, orcamento(), longe());
    }

    /** Recalcula a cada 4 ticks enquanto houver jogadores contados. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.getInstance();
        // Without a world, stale ids must not carry into the next level, where the same entity ids
        // can be reused.
        if (mc.level == null || mc.player == null) {
            NIVEIS.clear(); eraCompleto.clear(); padrao = Nivel.COMPLETO;
            return;
        }
        // Recalculates when game time is a multiple of 4, e.g. 8 and 12. With zero players counted
        // it runs every tick, so new arrivals get a level quickly.
        if ((mc.level.getGameTime() & 3L) != 0 && contagem > 0) return;
        recalcular(mc);
    }

    /** Posição visível: a da marionete do evento, senão a do AmMultidao, senão a real. */
    private static Vec3 pos(Entity e) {
        // The event puppet takes priority, then AmMultidao, then the real position.
        Vec3 p = EvMarionete.posicaoVisivel(e, 1.0f);
        if (p == null) {
            p = AmMultidao.posicaoVisivel(e, 1.0f);
        }
        return p != null ? p : e.position();
    }

    private static UUID party(Player player) {
        try {
            // Any runtime failure reads as "no party".
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            return stats == null || stats.getPlayerQuestData() == null ? null : stats.getPlayerQuestData().getActivePartyId();
        } catch (RuntimeException ignored) { return null; }
    }

    static void recalcular(Minecraft mc) {
        // Counters are reset first, so every early return leaves them consistent.
        NIVEIS.clear();
        leves = 0;
        completos = 0;
        contagem = 0;
        if (!ligado()) { padrao = Nivel.COMPLETO; eraCompleto.clear();
            MultidaoArena.semOrcamento(); return; }

        int orcamento = orcamento();
        Nivel distantes = longe();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 frente = new Vec3(mc.gameRenderer.getMainCamera().getLookVector());
        LivingEntity locked = LockOnEvent.getLockedTarget();

        List<MultidaoOrdem.Candidato> fora = new ArrayList<>();
        UUID partyLocal = party(mc.player);
        IntOpenHashSet completosPerto = new IntOpenHashSet();
        int fixos = 0;
        MultidaoArena.novaRodada();
        double perto2 = MultidaoArena.perto2(PERTO2);
        for (Player outro : mc.level.players()) {
            if (!(outro instanceof AbstractClientPlayer p)) continue;
            // The local player, the camera entity and hidden players are not counted in contagem.
            if (p == mc.player || p == mc.getCameraEntity()) continue;
            if (OcultarJogadoresCliente.oculta(p)) continue;
            contagem++;
            Vec3 posicaoOutro = pos(p);
            double d2 = posicaoOutro.distanceToSqr(cam);
            // Perto, alvo travado ou vilão do cinematic: sempre completo, fora da escolha.
            if (d2 < perto2 || p == locked
                    || ChampionsCinematicClientState.ownsAttackerPose(p)) {
                NIVEIS.put(p.getId(), (byte) Nivel.COMPLETO.ordinal());
                completosPerto.add(p.getId());
                MultidaoArena.auraFixa(p.getId());
                fixos++;
                continue;
            }

            // Centro do corpo relativo à câmera, pra saber se está atrás dela.
            Vec3 paraCentro = posicaoOutro.add(0.0, p.getBbHeight() * 0.5, 0.0).subtract(cam);
            // Party primeiro, depois clã, depois o resto.
            int grupo = (partyLocal != null && partyLocal.equals(party(p)))
                    || OcultarJogadoresCliente.naParty(p.getUUID()) ? MultidaoOrdem.GRUPO
                    : OcultarJogadoresCliente.noCla(p.getUUID()) ? MultidaoOrdem.CLA : MultidaoOrdem.OUTROS;
            // A negative dot product means the body centre is behind the camera plane.
            fora.add(new MultidaoOrdem.Candidato(p.getId(), d2, paraCentro.dot(frente) < 0,
                    eraCompleto.contains(p.getId()), grupo));
        }
        MultidaoArena.auraCandidatos(fora);
        // Within budget, the map is emptied and padrao COMPLETO covers everyone, including fixed
        // players. eraCompleto is emptied too, so no one carries the bonus into the next round.
        if (contagem <= orcamento) {
            NIVEIS.clear();
            padrao = Nivel.COMPLETO;
            completos = contagem;
            eraCompleto.clear();
            return;
        }

        // Example: a budget of 10 with 3 fixed players leaves 7 places.
        int vagas = Math.max(0, orcamento - fixos);
        IntOpenHashSet escolhidos = new IntOpenHashSet(MultidaoOrdem.escolher(fora, vagas));
        // Na arena, parte das sobras vira LEVE em vez do nível dos distantes.
        IntOpenHashSet levesArena = MultidaoArena.levesDaArena(fora, vagas,
                ConfigManager.getUserConfig().multidaoDistantesEscolhido());
        for (MultidaoOrdem.Candidato candidato : fora) {
            boolean completo = escolhidos.contains(candidato.id());
            NIVEIS.put(candidato.id(), (byte) (completo ? Nivel.COMPLETO
                    : levesArena != null && levesArena.contains(candidato.id()) ? Nivel.LEVE : distantes).ordinal());
            if (completo) completosPerto.add(candidato.id());
        }
        // leves counts everyone who is not full, including players set to OCULTO.
        completos = fixos + Math.min(vagas, fora.size());
        leves = contagem - completos;
        // This round's full set becomes the previous set for the next round.
        eraCompleto = completosPerto;
        // Players that show up before the next round get the far level.
        padrao = distantes;
    }

    private static String[] lista(String value) {
        // A blank value gives an empty list. Spaces around commas are dropped, so "A , B" gives A
        // and B.
        return value == null || value.isBlank() ? new String[0] : value.trim().split("\\s*,\\s*");
    }
}
