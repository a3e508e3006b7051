package com.dragonminez.champions.eventoaovivo.servidor;

import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatEngine;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.cosmos.CosmosNavigationService;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.champions.transformation.TransformationPresentationService;
import com.dragonminez.champions.treinamentomental.comum.TmIds;
import com.dragonminez.champions.treinamentomental.comum.TmResultado;
import com.dragonminez.champions.treinamentomental.servidor.TmJogador;
import com.dragonminez.champions.treinamentomental.servidor.TmServico;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.PlayerSyncRevision;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.TransformationItemCostHelper;
import com.dragonminez.common.util.TransformationsHelper;
import com.dragonminez.server.events.players.StatsEvents;
import com.dragonminez.server.util.FusionLogic;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * JUNÇÃO com os sistemas normais: deixa o jogador LIMPO dos outros sistemas, guarda para
 * onde ele volta e DEVOLVE-o como estava ao sair.
 */
public final class EvJuntar {
    private EvJuntar() {}

    /** Executa uma operação de guarda; uma falha num sistema ALHEIO não derruba a nossa. */
    static void tenta(Runnable acao) {
        // Catching LinkageError too means a missing or incompatible class in another system is
        // logged and skipped. Any other Error still propagates.
        try { acao.run(); } catch (RuntimeException | LinkageError falha) {
            EvLog.aviso("guarda de outro sistema falhou (seguindo): {}", falha.toString());
        }
    }

    /** Dados de stats do jogador, ou {@code null}. */
    public static StatsData dados(ServerPlayer jogador) {
        // Null when the player is null or has no stats capability. Every caller checks for null
        // before touching stats.
        return jogador == null ? null : StatsProvider.get(StatsCapability.INSTANCE, jogador)
                .resolve().orElse(null);
    }

    /**
     * ENCERRA TODO O RESTO que o jogador tinha em curso noutros sistemas (transformação,
     * cinemáticas, travessia, navegação, treinamento mental, combate, fusão, cargas, instância
     * e duelo). Não toca em Energia/Stamina.
     */
    public static void encerrarOResto(ServerPlayer jogador) {
        // Read once up front because the fusion end and the flag resets below need it. Each step
        // is guarded on its own, so one failing system never skips the rest.
        StatsData stats = dados(jogador);
        tenta(() -> TransformacaoCinematicService.cancelarCena(jogador));
        tenta(() -> TransformationPresentationService.cancel(jogador));
        tenta(() -> { if (PrestigeCinematicService.busy(jogador)) PrestigeCinematicService.finishNow(jogador); });
        tenta(() -> { if (TravessiaService.busy(jogador)) TravessiaService.teleporteExterno(jogador); });
        tenta(() -> { if (CosmosNavigationService.active(jogador)) CosmosNavigationService.cancel(jogador); });
        tenta(() -> TmServico.parar(jogador, TmResultado.INTERROMPIDA)); // treinamento mental
        tenta(() -> ChampionsCinematicService.cancelForFusionEnd(jogador));
        tenta(() -> ChampionsCombatEngine.cancelParticipant(jogador.f_8924_, jogador.m_20148_(), "evento_ao_vivo"));
        tenta(() -> ChampionsCombatService.clearStaleState(jogador));
        tenta(() -> SuperDashService.clearStaleState(jogador));
        if (stats != null) {
            // Ends the fusion when either the fused flag or a partner id is set, so a half-cleared
            // fusion is closed too.
            tenta(() -> { if (stats.getStatus().isFused() || stats.getStatus().getFusionPartnerUUID() != null) FusionLogic.endFusion(jogador, stats, true); });
            tenta(() -> {
                stats.getStatus().setActionCharging(false);
                stats.getStatus().setChargingKi(false);
                stats.getStatus().setBlocking(false);
                stats.getTechniques().clearTechniqueCharge();
            });
        }
        tenta(jogador::m_8127_);
        tenta(jogador::m_5810_);
        tenta(jogador::m_6915_);
        tenta(() -> { if (ChampionsInstanceService.isInstanced(jogador)) ChampionsInstanceService.leave(jogador); });
        tenta(() -> EvCore.sairDoDuelo(jogador));
        tenta(() -> EvCore.tirarMarcaPvp(jogador));
        // Sent once, after every flag above is cleared, so the client gets a single final state.
        if (stats != null) tenta(() -> publicar(jogador, stats));
    }

    /**
     * VOLTA À FORMA BASE (forma ativa e pilha). Devolve {@code false} se o jogador já estava
     * na base. Não toca em Ki/Stamina.
     */
    public static boolean voltarABase(ServerPlayer jogador) {
        StatsData stats = dados(jogador);
        if (stats == null) return false;
        com.dragonminez.common.stats.character.Character personagem = stats.getCharacter();
        // Either the active form or the stack counts as transformed.
        boolean tinha = personagem.hasActiveForm() || personagem.hasActiveStackForm();
        if (!tinha) return false;
        tenta(() -> TransformationPresentationService.cancel(jogador));
        tenta(() -> {
            // The stack is cleared before the active form reverts. Even if this block fails, the
            // method still publishes and returns true.
            personagem.clearActiveStackForm(jogador, false); // a pilha
            TransformationsHelper.revertToBaseForm(jogador, stats); // a forma ativa
            TransformationItemCostHelper.clearFormDurationSecondsRemaining(jogador);
            jogador.m_21195_(MainEffects.TRANSFORMED.get());
            jogador.m_6210_();
        });
        tenta(() -> publicar(jogador, stats));
        return true;
    }

    /**
     * Avisa o CLIENTE da mudança (status + recursos). Por padrão manda só ao próprio jogador;
     * {@code -Ddragonminez.champions.show.syncSoParaSi=false} volta ao broadcast do sistema
     * nativo ({@link StatsEvents#publishCurrentState}).
     */
    static volatile boolean SYNC_SO_PARA_SI = !"false"
            .equalsIgnoreCase(System.getProperty("dragonminez.champions.show.syncSoParaSi"));

    static void publicar(ServerPlayer jogador, StatsData stats) {
        // Any property value except "false" (in any case), including no property at all, keeps the
        // per-player path below.
        if (!SYNC_SO_PARA_SI) {
            StatsEvents.publishCurrentState(jogador, stats);
            return;
        }
        // The exact caches are dropped first so both packets are built from current values.
        stats.invalidateExactCaches();
        // Both packets carry the same revision, taken once before either is built.
        long rev = PlayerSyncRevision.next(jogador);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(jogador, rev), jogador);
        NetworkHandler.sendToPlayer(new ResourceSyncS2C(jogador, rev), jogador);
    }

    // ==========================================================================
    // ÂNCORA DE RETORNO
    // ==========================================================================

    /** O que estava ANTES do evento: lugar, olhar, voo, modo de jogo e recursos. */
    public record Ancora(UUID sessao, ResourceKey<Level> dim, Vec3 pos, float yaw, float pitch,
                         byte voo, int modo, String ki, String stamina) {}

    /** A subárvore PRÓPRIA desta mecânica, criada NO ACESSO. */
    static CompoundTag raiz(ServerPlayer jogador) {
        CompoundTag dadosPersistentes = jogador.getPersistentData();
        // Type 10 is the NBT compound type. A value of another type under this key is replaced by
        // an empty compound.
        if (!dadosPersistentes.m_128425_("DragonMineZEventoAoVivo", 10)) {
            dadosPersistentes.m_128365_("DragonMineZEventoAoVivo", new CompoundTag());
        }
        return dadosPersistentes.m_128469_("DragonMineZEventoAoVivo");
    }

    /**
     * A ONDE O JOGADOR VOLTA. Dentro do treinamento mental vale a âncora dele; na caixa do
     * evento ou numa instância de luta volta ao PONTO DE RENASCIMENTO.
     */
    static Ancora calcular(ServerPlayer jogador, UUID sessao) {
        ResourceKey<Level> dim = jogador.m_9236_().m_46472_();
        Vec3 pos = jogador.m_20182_();
        float yaw = jogador.m_146908_();
        float pitch = jogador.m_146909_();
        try {
            // Inside mental training the current position is inside the simulation, so that
            // system's anchor is used instead. Without one, the player goes to respawn.
            if (dim.equals(TmIds.DIMENSAO)) {
                TmJogador.Ancora a = TmJogador.lerAncora(jogador);
                if (a == null) return renascer(jogador, sessao);
                dim = a.dimensao();
                pos = a.pos();
                yaw = a.yaw();
                pitch = a.pitch();
            }
        } catch (RuntimeException | LinkageError ignorado) { /* a simulação não carrega - segue com a posição ATUAL */ }
        // Checked after the mental-training swap, so a mental-training anchor that points into the
        // event box also goes to respawn.
        if (dim.equals(EvDimensao.CHAVE)) return renascer(jogador, sessao); // a caixa não é mundo de ninguém

        // INSTÂNCIA DE LUTA - o mesmo: não existe no mundo aberto.
        try {
            if (ChampionsInstanceService.isInstanced(jogador)) return renascer(jogador, sessao);
        } catch (RuntimeException | LinkageError ignorado) { /* o serviço não carrega - segue */ }
        // Ki and Stamina start empty here and are filled in by comRecursos.
        return comRecursos(jogador, new Ancora(sessao, dim, pos, yaw, pitch, voo(jogador),
                jogador.f_8941_.m_9290_().m_46392_(), "", ""));
    }

    /**
     * Âncora no ponto de renascimento do jogador, ou no do mundo principal quando ele não
     * tem um válido.
     */
    static Ancora renascer(ServerPlayer jogador, UUID sessao) {
        MinecraftServer servidor = jogador.f_8924_;
        ResourceKey<Level> dim = jogador.m_8963_();
        BlockPos pontoRenascer = jogador.m_8961_();
        ServerLevel nivelAlvo = servidor.m_129880_(dim);
        // Falls back to the main world's shared spawn when there is no respawn point or its level
        // is not loaded.
        if (pontoRenascer == null || nivelAlvo == null) {
            nivelAlvo = servidor.m_129783_();
            dim = nivelAlvo.m_46472_();
            pontoRenascer = nivelAlvo.m_220360_();
        }
        // Lifted 0.1 above the block point, with pitch reset to 0 (level gaze). The current yaw is
        // kept.
        return comRecursos(jogador, new Ancora(sessao, dim,
                Vec3.m_82539_(pontoRenascer).m_82520_(0, 0.1, 0), jogador.m_146908_(), 0f,
                voo(jogador), jogador.f_8941_.m_9290_().m_46392_(), "", ""));
    }

    /** CONGELA o Ki e a Stamina atuais na âncora, para a volta. */
    static Ancora comRecursos(ServerPlayer jogador, Ancora ancora) {
        StatsData stats = dados(jogador);
        if (stats == null) return ancora;
        try {
            // toPlainString never uses exponent notation, so restaurar parses the value back
            // exactly with new BigDecimal.
            return new Ancora(ancora.sessao(), ancora.dim(), ancora.pos(), ancora.yaw(),
                    ancora.pitch(), ancora.voo(), ancora.modo(),
                    stats.getResources().getCurrentEnergyExact().toPlainString(),
                    stats.getResources().getCurrentStaminaExact().toPlainString());
        } catch (RuntimeException ignorado) {
            return ancora; // os recursos não leem - segue sem os restaurar
        }
    }

    /** Bit 1: pode voar; bit 2: está voando. */
    static byte voo(ServerPlayer jogador) {
        Abilities habilidades = jogador.m_150110_();
        // May fly and flying gives 3, may fly but grounded gives 1, neither gives 0.
        return (byte) ((habilidades.f_35936_ ? 1 : 0) | (habilidades.f_35935_ ? 2 : 0));
    }

    /** GRAVA a âncora no jogador. */
    public static void gravarAncora(ServerPlayer jogador, Ancora ancora) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Sessao", ancora.sessao());
        tag.m_128359_("Dim", ancora.dim().m_135782_().toString());
        tag.m_128347_("X", ancora.pos().f_82479_);
        tag.m_128347_("Y", ancora.pos().f_82480_);
        tag.m_128347_("Z", ancora.pos().f_82481_);
        tag.m_128350_("Yaw", ancora.yaw());
        tag.m_128350_("Pitch", ancora.pitch());
        tag.m_128344_("Voo", ancora.voo());
        tag.m_128405_("Modo", ancora.modo());
        tag.m_128359_("Ki", ancora.ki());
        tag.m_128359_("Stamina", ancora.stamina());
        // Replaces any anchor already stored for this player.
        raiz(jogador).m_128365_("Ancora", tag);
    }

    /** LÊ a âncora - {@code null} quando não há. */
    public static Ancora lerAncora(ServerPlayer jogador) { return lerAncora(jogador, "Ancora"); }

    /** A leitura comum às duas âncoras - a do EVENTO tem o MESMO formato. */
    static Ancora lerAncora(ServerPlayer jogador, String chave) {
        // Reads without raiz, so a lookup never creates the subtree. A missing subtree reads as an
        // empty compound and gives null.
        CompoundTag raizEvento = jogador.getPersistentData().m_128469_("DragonMineZEventoAoVivo");
        if (!raizEvento.m_128425_(chave, 10)) return null;
        CompoundTag tag = raizEvento.m_128469_(chave);
        ResourceLocation recurso = ResourceLocation.m_135820_(tag.m_128461_("Dim"));
        if (recurso == null) return null; // uma âncora que não aponta para um lugar vale como ausente
        // A missing Modo gives -1, and missing Ki or Stamina give empty strings, which restaurar
        // treats as nothing to restore.
        return new Ancora(
                tag.m_128403_("Sessao") ? tag.m_128342_("Sessao") : new UUID(0, 0),
                ResourceKey.m_135785_(Registries.f_256858_, recurso),
                new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z")),
                tag.m_128457_("Yaw"), tag.m_128457_("Pitch"), tag.m_128445_("Voo"),
                // modo NEGATIVO = sem modo gravado
                tag.m_128441_("Modo") ? tag.m_128451_("Modo") : -1,
                tag.m_128461_("Ki"), tag.m_128461_("Stamina"));
    }

    /** APAGA a âncora. */
    public static void limparAncora(ServerPlayer jogador) {
        CompoundTag raizEvento = jogador.getPersistentData().m_128469_("DragonMineZEventoAoVivo");
        raizEvento.m_128473_("Ancora");
    }

    /**
     * Grava a âncora do EVENTO numa chave PRÓPRIA, separada da âncora normal. Não carrega
     * sessão, modo, Ki nem Stamina: só o LUGAR, o olhar e o voo.
     */
    public static void gravarAncoraEvento(ServerPlayer jogador) {
        // The normal anchor rules pick the place. Session, mode and resources are left out on
        // write, so reading this back yields mode -1 and empty Ki and Stamina.
        Ancora ancora = calcular(jogador, new UUID(0, 0));
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Dim", ancora.dim().m_135782_().toString());
        tag.m_128347_("X", ancora.pos().f_82479_);
        tag.m_128347_("Y", ancora.pos().f_82480_);
        tag.m_128347_("Z", ancora.pos().f_82481_);
        tag.m_128350_("Yaw", ancora.yaw());
        tag.m_128350_("Pitch", ancora.pitch());
        tag.m_128344_("Voo", ancora.voo());
        // Kept under its own key, so writing it never overwrites the normal anchor.
        raiz(jogador).m_128365_("AncoraEvento", tag);
    }

    /** A âncora do EVENTO, ou {@code null}. */
    public static Ancora lerAncoraEvento(ServerPlayer jogador) { return lerAncora(jogador, "AncoraEvento"); }

    // ==========================================================================
    // TRANSPORTE
    // ==========================================================================

    /** {@code true} enquanto o teleporte em curso nesta thread é desta mecânica. */
    private static final ThreadLocal<Boolean> NOSSO = ThreadLocal.withInitial(() -> false);

    /** Se o teleporte em curso foi pedido por esta mecânica. */
    public static boolean teleporteNosso() {
        // Lets listeners tell this mechanic's teleports from others on the same thread.
        return NOSSO.get();
    }

    /**
     * O transporte do evento. Devolve se o jogador CHEGOU: mesmo mundo e a menos de 2 blocos
     * do destino.
     */
    public static boolean teleportar(ServerPlayer jogador, ServerLevel nivel, double x, double y, double z,
                                     float yaw, float pitch) {
        // Non-finite coordinates are refused before anything is touched, and the result is false.
        if (jogador == null || nivel == null || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return false;
        // The previous value is restored in finally, so a nested call does not clear the outer
        // call's flag.
        boolean antes = NOSSO.get();
        NOSSO.set(true);
        try {
            tenta(jogador::m_8127_);
            // no mesmo mundo usa o teleporte do combate; noutra dimensão, a troca completa
            if (jogador.m_9236_() == nivel) {
                CombatTeleport.move(jogador, x, y, z, yaw);
            } else {
                jogador.m_8999_(nivel, x, y, z, yaw, pitch);
            }
            jogador.m_20256_(Vec3.f_82478_);
            jogador.f_19789_ = 0.0F;
            jogador.f_19864_ = true;
        } catch (RuntimeException falha) {
            // A refused teleport is only logged, and the arrival check still decides the result.
            // That check compares squared distance with 4, meaning within 2 blocks: 1.9 blocks off
            // gives 3.61 and counts as arrived.
            EvLog.aviso("teleporte de {} recusado: {}", jogador.m_36316_().getName(), falha.toString());
        } finally { NOSSO.set(antes); }
        // CHEGOU? Quem pede um teleporte não pode acreditar que ele valeu.
        return jogador.m_9236_() == nivel && jogador.m_20182_().m_82531_(x, y, z) < 4;
    }

    /** Como {@link #teleportar}, e reaplica o olhar quando a chegada não o respeitou. */
    public static boolean teleportarOlhando(ServerPlayer jogador, ServerLevel nivel, double x, double y, double z,
                                            float yaw, float pitch) {
        boolean chegou = teleportar(jogador, nivel, x, y, z, yaw, pitch);
        // Only resent when teleportar reported arrival and the arrived pitch differs from the
        // requested one by more than 0.5 degrees.
        if (chegou && Float.isFinite(pitch) && Math.abs(pitch - jogador.m_146909_()) > 0.5f) {
            // The flag is set again so the resend is also seen as ours.
            boolean antes = NOSSO.get();
            NOSSO.set(true);
            try {
                // reenvia a posição atual com a rotação pedida
                jogador.f_8906_.m_9774_(jogador.m_20185_(), jogador.m_20186_(), jogador.m_20189_(),
                        yaw, pitch);
                jogador.f_8906_.m_9953_();
            } catch (RuntimeException falha) {
                EvLog.aviso("o olhar da chegada de {} não foi aplicado: {}", jogador.m_36316_().getName(), falha.toString());
            } finally { NOSSO.set(antes); }
        }
        return chegou;
    }

    // ==========================================================================
    // VÔO
    // ==========================================================================

    /**
     * Liga ou desliga o voo (fora de criativo e espectador) e acompanha a habilidade
     * {@code fly}, quando o jogador a tem.
     */
    public static void voo(ServerPlayer jogador, boolean ligado) {
        // Creative and spectator flight is left untouched, and so is the fly skill.
        if (jogador.m_5833_() || jogador.m_7500_()) return;
        Abilities habilidades = jogador.m_150110_();
        // Abilities are sent to the client only when either flag actually changes.
        boolean mudou = habilidades.f_35936_ != ligado || habilidades.f_35935_ != ligado;
        habilidades.f_35936_ = ligado;
        habilidades.f_35935_ = ligado;
        if (mudou) jogador.m_6885_();
        StatsData stats = dados(jogador);
        // The skill is synced only when the player has it and its state differs from the request.
        if (stats != null && stats.getSkills().hasSkill("fly") && stats.getSkills().isSkillActive("fly") != ligado) {
            tenta(() -> {
                stats.getSkills().setSkillActive("fly", ligado);
                if (SYNC_SO_PARA_SI) {
                    NetworkHandler.sendToPlayer(new ProgressionSyncS2C(jogador), jogador);
                } else {
                    NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(jogador), jogador);
                }
            });
        }
    }

    // ==========================================================================
    // VOLTA E RECURSOS
    // ==========================================================================

    /** Devolve o voo e os recursos gravados na âncora (Ki/Stamina presos ao máximo atual). */
    public static void restaurar(ServerPlayer jogador, Ancora ancora) {
        if (ancora == null) return;
        // Flight is restored only outside creative and spectator, matching voo(jogador, ligado).
        if (!jogador.m_7500_() && !jogador.m_5833_()) {
            Abilities habilidades = jogador.m_150110_();
            habilidades.f_35936_ = (ancora.voo() & 1) != 0;
            // Flying needs both bits, so a saved 2 without the may-fly bit restores as not flying.
            habilidades.f_35935_ = (ancora.voo() & 3) == 3;
            jogador.m_6885_();
        }
        StatsData stats = dados(jogador);
        if (stats != null) {
            tenta(() -> {
                boolean mudou = false;
                // The fly skill is only switched off here, never on.
                if (stats.getSkills().isSkillActive("fly") && (ancora.voo() & 2) == 0) {
                    stats.getSkills().setSkillActive("fly", false);
                    mudou = true;
                }
                if (!ancora.ki().isEmpty()) {
                    // Clamped into zero through the current max. A saved 1500 with max now 1200
                    // restores 1200, and a negative value restores 0.
                    BigDecimal ki = new BigDecimal(ancora.ki()).min(stats.getMaxEnergyExact()).max(BigDecimal.ZERO);
                    if (stats.getResources().getCurrentEnergyExact().compareTo(ki) != 0) {
                        stats.getResources().setCurrentEnergyExact(ki);
                        mudou = true;
                    }
                }
                if (!ancora.stamina().isEmpty()) {
                    BigDecimal stamina = new BigDecimal(ancora.stamina()).min(stats.getMaxStaminaExact()).max(BigDecimal.ZERO);
                    if (stats.getResources().getCurrentStaminaExact().compareTo(stamina) != 0) {
                        stats.getResources().setCurrentStaminaExact(stamina);
                        mudou = true;
                    }
                }
                // In broadcast mode it publishes even when nothing changed.
                if (mudou || !SYNC_SO_PARA_SI) publicar(jogador, stats);
            });
        }
        // o modo de jogo gravado não é reaplicado
        if (ancora.modo() >= 0 && jogador.f_8941_.m_9290_().m_46392_() != ancora.modo()
                && ancora.modo() != GameType.SPECTATOR.m_46392_()) {}
    }

    /**
     * Leva o jogador de volta à âncora (ou ao renascimento, se o mundo dela não existe mais),
     * restaura-o e apaga a âncora.
     */
    public static void devolver(ServerPlayer jogador) {
        Ancora ancora = lerAncora(jogador);
        if (ancora == null) return;
        ServerLevel nivel = jogador.f_8924_.m_129880_(ancora.dim());
        // If the anchor's world is not loaded, the respawn place is used but the anchor's look,
        // flight and resources are kept.
        if (nivel == null) {
            Ancora renascimento = renascer(jogador, ancora.sessao());
            nivel = jogador.f_8924_.m_129880_(renascimento.dim());
            ancora = new Ancora(ancora.sessao(), renascimento.dim(), renascimento.pos(), ancora.yaw(),
                    ancora.pitch(), ancora.voo(), ancora.modo(), ancora.ki(), ancora.stamina());
        }
        teleportar(jogador, nivel, ancora.pos().f_82479_, ancora.pos().f_82480_, ancora.pos().f_82481_,
                ancora.yaw(), ancora.pitch());
        // Restored after the move, then the anchor is erased whether or not teleportar reported
        // arrival.
        restaurar(jogador, ancora);
        limparAncora(jogador);
    }

    /** Sobe Ki e Stamina até a fração {@code minimo} do máximo, sem cortar o que já há. */
    public static void completar(ServerPlayer jogador, double minimo) {
        StatsData stats = dados(jogador);
        if (stats == null) return;
        tenta(() -> {
            BigDecimal kMax = stats.getMaxEnergyExact();
            BigDecimal sMax = stats.getMaxStaminaExact();
            // minimo is a fraction of the max. With max 1000 and minimo 0.5, a current 300 rises
            // to 500 and a current 700 is left as is.
            BigDecimal kMin = kMax.multiply(BigDecimal.valueOf(minimo));
            BigDecimal sMin = sMax.multiply(BigDecimal.valueOf(minimo));
            boolean mudou = false;
            if (stats.getResources().getCurrentEnergyExact().compareTo(kMin) < 0) {
                stats.getResources().setCurrentEnergyExact(kMin);
                mudou = true;
            }
            if (stats.getResources().getCurrentStaminaExact().compareTo(sMin) < 0) {
                stats.getResources().setCurrentStaminaExact(sMin);
                mudou = true;
            }
            // Nothing is sent from here in per-player mode.
            if (mudou && !SYNC_SO_PARA_SI) NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(jogador), jogador);
        });
    }
}
