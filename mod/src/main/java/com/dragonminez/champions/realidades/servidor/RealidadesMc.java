/*
 * Connects the Realidades game logic to a running Minecraft server, implementing each Ambiente
 * operation over the server, its player list, the realidades dimension and external Champions
 * modules (instances, party, music, notices, events, exact health). Trips run in a fixed order:
 * criarInstancia prepares the instance, levar or levarLab records the player's way back in their
 * Ficha and places them at the entry point, and devolver leaves the instance and restores that
 * saved position. Calls into the optional modules mostly catch RuntimeException (and often
 * LinkageError) and fall back to an empty or null result. The fichas field is shared state that
 * the trip methods read and mark dirty.
 */
package com.dragonminez.champions.realidades.servidor;

import com.dragonminez.champions.api.instance.ChampionsInstanceApi;
import com.dragonminez.champions.api.musica.ChampionsMusicaCenaApi;
import com.dragonminez.champions.api.party.ChampionsPartyApi;
import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.eventos.AgendaEventos;
import com.dragonminez.champions.realidades.config.RealidadesConfig;
import com.dragonminez.champions.realidades.rede.RealidadesRede;
import com.dragonminez.champions.realidades.servidor.api.RealidadesModulos;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * {@link Ambiente} real do Minecraft: jogadores, dimensão, instâncias, música e avisos. Falhas dos
 * módulos externos são engolidas, para que a ausência deles não derrube o jogo.
 */
public final class RealidadesMc implements Ambiente {

    /** A dimensão das realidades. */
    public static final ResourceKey<Level> DIMENSAO = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dragonminez", "realidades"));

    /**
     * Every player, level and player-list lookup in this class goes through this server.
     */
    final MinecraftServer servidor;
    /**
     * Must be assigned before levar, levarLab or devolver run, since they call fichas.ficha
     * without a null check; only nome tolerates it being null.
     */
    Fichas fichas;

    public RealidadesMc(MinecraftServer servidor) {
        this.servidor = servidor;
    }

    // === Tempo ===

    @Override public long relogioMs() { return ChampionsCombatClock.nowMs(); }
    @Override public long epochMs() { return System.currentTimeMillis(); }

    // === Jogadores ===

    @Override
    public ServerPlayer jogador(UUID id) {
        // A null id short-circuits to null, so every method built on jogador treats a null id like
        // an offline player.
        return id == null ? null : servidor.m_6846_().m_11259_(id);
    }

    @Override public boolean online(UUID id) { return jogador(id) != null; }

    @Override
    public void sinalCajado(UUID id, String factId) {
        var p = jogador(id);
        // The player reference is handed on even when jogador returned null for an offline or
        // unknown id.
        com.dragonminez.champions.sintonia.cajado.servidor.SinaisCajado.evento(p, factId, 1.0);
    }

    @Override
    public String nome(UUID id) {
        var p = jogador(id);
        // Online players report their profile name; offline players fall back to the name stored
        // in their ficha, and to "" when there is no ficha store or no ficha.
        if (p != null) return p.m_36316_().getName();
        // Offline: o nome guardado na ficha.
        var f = fichas == null || id == null ? null : fichas.ficha(id);
        return f == null ? "" : f.nome;
    }

    @Override
    public String ip(UUID id) {
        var p = jogador(id);
        if (p == null) return "";
        // Offline players and any RuntimeException from the address lookup both yield "".
        try { return p.m_9239_(); } catch (RuntimeException ignorado) { return ""; }
    }

    @Override
    public void enviar(UUID id, Object mensagem) {
        var p = jogador(id);
        if (p != null) RealidadesRede.enviar(p, mensagem);
    }

    @Override
    public void enviarSempre(UUID id, Object mensagem) {
        var p = jogador(id);
        if (p != null) RealidadesRede.enviarSempre(p, mensagem);
    }

    @Override
    public List<UUID> todosOnline() {
        List<UUID> quem = new ArrayList<>();
        // Builds a fresh list on each call, so callers may keep or change it without touching the
        // server's player list.
        for (var p : servidor.m_6846_().m_11314_()) quem.add(p.m_20148_());
        return quem;
    }

    // === Dimensão / instâncias ===

    @Override public ServerLevel nivel() { return servidor.m_129880_(DIMENSAO); }

    @Override
    public boolean criarInstancia(Subida subida) {
        // With no realidades level loaded the instance is not created and false is returned, so
        // callers must check the result before moving anyone.
        if (nivel() == null) {
            RealidadesLog.aviso("dimensão {} não existe (datapack do jar?)",
                    DIMENSAO.m_135782_());
            return false;
        }
        var cfg = RealidadesConfig.geral();
        // Worked example: reconexaoS = 30 gives 30*20+200 = 800, which stays 800 after max(20, …)
        // and min(12_000, …); a very large reconexaoS is capped at 12_000 and a negative one is
        // lifted to at least 20.
        int dormencia = Math.max(20, cfg.reconexaoS * 20 + 200);
        return ChampionsInstanceApi.create(subida.instancia(), DIMENSAO.m_135782_().toString(),
                72_000, Math.min(12_000, dormencia));
    }

    @Override
    public void destruirInstancia(Subida subida) {
        try {
            ChampionsInstanceApi.destroy(subida.instancia());
        } catch (RuntimeException falha) {
            RealidadesLog.aviso("destruir instância {}: {}", subida.instancia(), falha.toString());
        }
    }

    @Override
    public void levar(Subida subida, UUID id) {
        var p = jogador(id);
        var nivel = nivel();
        if (p == null || nivel == null) return;
        var f = fichas.ficha(id);
        // The way back is recorded only when none is stored and the player is outside the
        // dimension, so a second trip during the same run never overwrites the original origin
        // with a point inside the dimension.
        if (f.volta.isEmpty() && p.m_9236_().m_46472_() != DIMENSAO) {
            f.volta = p.m_9236_().m_46472_().m_135782_() + "|" + p.m_20185_() + "|" + p.m_20186_() + "|"
                    + p.m_20189_() + "|" + p.m_146908_();
            fichas.sujo();
        }
        // Cenário sem marcadores: plataforma de teste sob a entrada.
        Plano.Item item = subida.item();
        // With no plan item the lab_nexo scenario is used; otherwise the item's scenario id picks
        // both the entry point and the marker check.
        String via = item == null ? "lab_nexo" : RealidadesModulos.conteudo().cenario(item.id());
        double[] pop = RealidadesMapa.entrada(servidor, via);
        // Scenarios without markers get a test platform under the entry, so the player does not
        // fall into empty space.
        if (!RealidadesMapa.temMarcadores(servidor, via)) plataforma(nivel, pop);
        // Position and yaw come from pop[0..3]; velocity is zeroed and f_19789_ reset right after,
        // and only then is the instance joined, so a join failure is logged while the player stays
        // where they were placed.
        p.m_8999_(nivel, pop[0], pop[1], pop[2], (float) pop[3], 0f);
        p.m_20256_(Vec3.f_82478_);
        p.f_19789_ = 0f;
        try { ChampionsInstanceApi.joinByName(p.m_36316_().getName(), subida.instancia()); }
        catch (RuntimeException falha) { RealidadesLog.aviso("entrar na instância: {}", falha.toString()); }
    }

    @Override
    public void levarLab(Subida subida, UUID id, int indice) {
        var p = jogador(id);
        var nivel = nivel();
        if (p == null || nivel == null) return;
        var f = fichas.ficha(id);
        if (f.volta.isEmpty() && p.m_9236_().m_46472_() != DIMENSAO) {
            f.volta = p.m_9236_().m_46472_().m_135782_() + "|" + p.m_20185_() + "|" + p.m_20186_() + "|"
                    + p.m_20189_() + "|" + p.m_146908_();
            fichas.sujo();
        }
        // The lab point depends on the player's index and on subida.dupla, while the platform
        // check always uses the lab_nexo markers regardless of the subida's item.
        double[] pop = RealidadesMapa.pontoLab(servidor, indice, subida.dupla);
        if (!RealidadesMapa.temMarcadores(servidor, "lab_nexo")) plataforma(nivel, pop);
        p.m_8999_(nivel, pop[0], pop[1], pop[2], (float) pop[3], 0f);
        p.m_20256_(Vec3.f_82478_);
        p.f_19789_ = 0f;
        try { ChampionsInstanceApi.joinByName(p.m_36316_().getName(), subida.instancia()); }
        catch (RuntimeException falha) { RealidadesLog.aviso("entrar na instância: {}", falha.toString()); }
    }

    /** Plataforma 7x7 logo abaixo do ponto de entrada, só quando ali há ar. */
    static void plataforma(ServerLevel nivel, double[] pop) {
        BlockPos pe = BlockPos.m_274561_(pop[0], pop[1] - 1, pop[2]);
        // Returns without placing anything when the block just below the entry is not air, so
        // existing terrain is never replaced.
        if (!nivel.m_8055_(pe).m_60795_()) return;
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++)
                nivel.m_46597_(pe.m_7918_(dx, 0, dz), Blocks.f_50058_.m_49966_());
        RealidadesLog.info("cenário sem MARKERS: plataforma de teste em {}", pe.m_123344_());
    }

    @Override
    public void devolver(Subida subida, UUID id) {
        var p = jogador(id);
        if (p == null) return;
        // Without a subida, players already outside the dimension are left alone; with a subida,
        // the music and instance steps below still run for them.
        if (subida == null && p.m_9236_().m_46472_() != DIMENSAO) return;
        // Para a música da subida para este jogador.
        if (subida != null) {
            try { ChampionsMusicaCenaApi.pararJogador(p.m_36316_().getName(), DONO_MUSICA, 40); }
            catch (RuntimeException ignorado) { }
        }
        // Leaves only when the player's current instance is this subida's instance, so a player
        // who has already moved to another instance is not pulled out of it.
        if (subida != null && subida.instancia()
                .equals(ChampionsInstanceApi.instanceOfPlayer(p.m_36316_().getName()))) {
            try { ChampionsInstanceApi.leaveByName(p.m_36316_().getName()); }
            catch (RuntimeException ignorado) { }
        }
        // The position restore applies only to players still inside the realidades dimension.
        if (p.m_9236_().m_46472_() != DIMENSAO) return;
        // Sem subida, admins em criativo ou espectador ficam onde estão.
        if (p.m_20310_(2) && (p.m_7500_() || p.m_5833_()) && subida == null) return;
        Ficha f = fichas.ficha(id);
        ServerLevel nivel = null;
        double[] ponto = null;
        float yaw = 0f;
        if (!f.volta.isEmpty()) {
            // volta has the form "dimension|x|y|z|yaw" as written by levar and levarLab; a missing
            // field or bad number throws, is caught, and nulls the level so the fallback below
            // applies.
            String[] p2 = f.volta.split("\\|");
            try {
                ResourceLocation dim = ResourceLocation.m_135820_(p2[0]);
                nivel = dim == null ? null : servidor.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim));
                ponto = new double[] {Double.parseDouble(p2[1]), Double.parseDouble(p2[2]),
                        Double.parseDouble(p2[3])};
                yaw = Float.parseFloat(p2[4]);
            } catch (RuntimeException ignorado) { nivel = null; }
        }
        // A saved point that cannot be parsed, names an unloaded level, or lies inside the
        // realidades dimension itself is replaced by the m_129783_ level at its m_220360_
        // position, shifted +0.5 on x and z to the block's centre.
        if (nivel == null || ponto == null || nivel.m_46472_() == DIMENSAO) {
            nivel = servidor.m_129783_();
            BlockPos sp = nivel.m_220360_();
            ponto = new double[] {sp.m_123341_() + 0.5, sp.m_123342_(), sp.m_123343_() + 0.5};
        }
        p.m_8999_(nivel, ponto[0], ponto[1], ponto[2], yaw, 0f);
        p.m_20256_(Vec3.f_82478_);
        p.f_19789_ = 0f;
        // Clearing volta after the return lets the next trip record a fresh origin, and sujo marks
        // the ficha store as changed.
        f.volta = "";
        fichas.sujo();
    }

    // === HUD / canais ===

    @Override
    public void aviso(String feature, UUID id, String titulo, Object... args) {
        // A null id is sent as "" to the notice module.
        try { Avisos.emitir(feature, id == null ? "" : id.toString(), titulo, args); }
        catch (RuntimeException | LinkageError ignorado) {
            // módulo de avisos ausente: segue sem aviso.
        }
    }

    @Override
    public void anuncio(String moldura, Object... args) {
        MutableComponent aviso = Component.m_264642_(moldura, moldura, args);
        servidor.m_6846_().m_240416_(aviso, false);
    }

    @Override
    public void mensagem(UUID id, String moldura, Object... args) {
        // Empty or null templates send nothing, and offline players are skipped silently.
        if (moldura == null || moldura.isEmpty()) return;
        var p = jogador(id);
        if (p != null) p.m_213846_(Component.m_264642_(moldura, moldura, args));
    }

    // === Vivência ===

    @Override
    public double tps() {
        double mspt = servidor.m_129903_();
        // Worked example: 40 ms per tick reports 20.0, the ceiling; 100 ms per tick reports
        // 1000/100 = 10.0.
        return mspt <= 50.0 ? 20.0 : 1000.0 / mspt;
    }

    @Override
    public String agenda() {
        // Janela de meia hora a partir de agora.
        long agora = System.currentTimeMillis();
        try {
            // Asks the events agenda for a free NORMAL-priority slot in the next 1_800_000 ms; any
            // failure or a missing module yields "".
            return AgendaEventos.livre("realidades", AgendaEventos.Prioridade.NORMAL, agora, agora + 1_800_000L);
        } catch (RuntimeException | LinkageError ignorado) {
            return ""; // módulo de eventos ausente.
        }
    }

    // === Parceria ===

    @Override
    public UUID parceiro(UUID id) {
        var p = jogador(id);
        if (p == null) return null;
        try {
            String[] membros = ChampionsPartyApi.memberUuids(p.m_36316_().getName());
            // A partner is reported only for parties of exactly two members; any other size, or a
            // null member array, gives null.
            if (membros == null || membros.length != 2) return null;
            for (String s : membros) {
                // A malformed UUID string throws IllegalArgumentException, which the
                // RuntimeException catch turns into null; if both entries equal id the loop ends
                // and null is returned.
                UUID u = UUID.fromString(s);
                if (!u.equals(id)) return u;
            }
            return null;
        } catch (RuntimeException | LinkageError ignorado) {
            return null; // módulo de party ausente ou uuid inválido.
        }
    }

    // === Mapas ===

    @Override
    public double[] origem(String cenario) {
        return RealidadesMapa.origem(cenario);
    }

    @Override
    public String marcadores(String cenario) {
        com.google.gson.JsonObject mk = RealidadesMapa.marcadores(servidor, cenario);
        return mk == null ? "" : mk.toString();
    }

    // === Música ===

    /** Pontos da faixa de cada cenário, lidos uma vez de {@code lacos.json}: {@code faixa}, {@code de}/{@code ate},
     *  {@code lacoDe}/{@code lacoAte} (trecho que repete), {@code volume}, {@code fadeIn}/{@code fadeOut} e
     *  {@code bpm}/{@code faseGrade}. */
    private static volatile com.google.gson.JsonObject LACOS;

    /** Dono do slot de música das Realidades na instância da subida. */
    static final String DONO_MUSICA = "realidades_subida";

    static com.google.gson.JsonObject lacos() {
        // The first successful read is kept in the volatile LACOS field, and later calls return it
        // without reading the file again.
        com.google.gson.JsonObject cache = LACOS;
        if (cache != null) return cache;
        com.google.gson.JsonObject lido;
        try (var res = RealidadesMc.class.getClassLoader()
                .getResourceAsStream("assets/dragonminez/sounds/realidades/lacos.json")) {
            // A missing resource or an unreadable file caches an empty object, so every scenario
            // then logs "sem pontos" until restart.
            lido = res == null ? new com.google.gson.JsonObject()
                    : com.google.gson.JsonParser.parseReader(
                    new java.io.InputStreamReader(res, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException | RuntimeException falha) {
            RealidadesLog.aviso("lacos.json da música ilegível: {}", falha.toString());
            lido = new com.google.gson.JsonObject();
        }
        return LACOS = lido;
    }

    @Override
    public void musica(Subida sub, String cenario) {
        // A null or empty scenario stops the instance's music for this owner with a fade value of
        // 60 instead of playing anything.
        if (cenario == null || cenario.isEmpty()) {
            ChampionsMusicaCenaApi.pararInstancia(sub.instancia(), DONO_MUSICA, 60);
            return;
        }
        // A scenario key whose value is not a JSON object is treated like an absent one.
        com.google.gson.JsonObject cfg = lacos().has(cenario) && lacos().get(cenario).isJsonObject()
                ? lacos().getAsJsonObject(cenario) : null;
        // Without a faixa entry nothing is played and only a warning is logged; each numeric field
        // falls back through num, so fadeIn defaults to 40, fadeOut to 60, volume to 1.0 and the
        // rest to 0.
        if (cfg != null && cfg.has("faixa")) {
            ChampionsMusicaCenaApi.tocarInstancia(sub.instancia(), DONO_MUSICA, cfg.get("faixa").getAsString(),
                    num(cfg, "de", 0), num(cfg, "ate", 0), num(cfg, "lacoDe", 0), num(cfg, "lacoAte", 0),
                    num(cfg, "volume", 1.0), (int) num(cfg, "fadeIn", 40), (int) num(cfg, "fadeOut", 60),
                    num(cfg, "bpm", 0), num(cfg, "faseGrade", 0));
        } else {
            RealidadesLog.aviso("música {}: sem pontos no lacos.json", cenario);
        }
    }

    private static double num(com.google.gson.JsonObject o, String chave, double padrao) {
        // A missing key or a value that is not a number (for example a string such as "alto") both
        // return the given default.
        try { return o.has(chave) ? o.get(chave).getAsDouble() : padrao; }
        catch (RuntimeException ignorado) { return padrao; }
    }

    // === Efeito de toque ===

    @Override
    public void curar(UUID id) {
        var p = jogador(id);
        if (p != null) {
            // Vida exata quando o serviço de números grandes a gerencia; a cura vanilla segue sempre.
            try {
                // The exact current health is set to its maximum only when the service manages
                // this player and reports a positive maximum; a null or zero maximum leaves it
                // unchanged.
                if (com.dragonminez.common.numeric.ChampionsExactHealthService.isManaged(p)) {
                    BigDecimal maxExato = com.dragonminez.common.numeric.ChampionsExactHealthService
                            .maximum(p);
                    if (maxExato != null && maxExato.signum() > 0) {
                        com.dragonminez.common.numeric.ChampionsExactHealthService.setCurrent(p, maxExato);
                    }
                }
            } catch (RuntimeException | LinkageError ignorado) { /* serviço ausente: só a cura vanilla abaixo */ }
            // The vanilla steps run even when the exact-health service is absent or fails: health
            // is set to the m_21233_ value, then m_20095_ is called and f_19789_ is reset to zero.
            p.m_21153_(p.m_21233_());
            p.m_20095_();
            p.f_19789_ = 0f;
        }
    }
}
