/*
 * Runs a timed hunt in which ball item entities are scattered in a ring around a sanctuary and
 * only one of them is real. Touching a fake turns it to stone and may pay a reward capped per
 * player and per IP. Touching the real ball makes that player the carrier, who wins by bringing it
 * within the delivery radius of the sanctuary. Each tick places at most one ball, runs the carrier
 * checks, refreshes map markers for a slice of players and, at a set cadence, checks touches; the
 * once-a-second pass respawns missing entities and updates the boss bar. All of these passes share
 * the bolas list, its estado strings, the verdadeiraIdx index and carregador, and salvar and
 * carregar round-trip that state through JSON.
 */
package com.dragonminez.champions.esferas.eventos;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

final class EsferasFalsas extends EventosNamek.Evento {

    /**
     * NBT key under which criarEntidade stores the star and the event grant; daqui reads it back
     * to tell which event a ball item belongs to.
     */
    static final String TAG_BOLA = "NamekEventoBola";

    /**
     * One placed ball. estado moves between "chao" (on the ground with an item entity),
     * "carregada", "pedra" (a fake already touched) and "entregue". pos is mutable because
     * dropping the real ball moves it.
     */
    static final class Bola {
        final int estrela;
        BlockPos pos;
        final boolean verdadeira;
        /**
         * UUID of the ball's item entity, or null while it has none.
         */
        UUID entidade;
        String estado = "chao";

        Bola(int estrela, BlockPos pos, boolean verdadeira) {
            this.estrela = estrela;
            this.pos = pos;
            this.verdadeira = verdadeira;
        }
    }

    final EventosNamek.Parametros p;
    final BlockPos santuario;
    final List<Bola> bolas = new ArrayList<>();
    final int total, espaco, minD, maxD, maxFalsas, raioEntrega;
    final long vantagemAte;

    /**
     * UUID of the player holding the real ball, null when nobody holds it.
     */
    UUID carregador;
    /**
     * Carrier position from the previous tick, used to detect teleports and as the drop point.
     */
    BlockPos ultimaPos;
    /**
     * Winner's name; while null, encerrar announces the ending with no winner.
     */
    String vencedor;

    /**
     * Fakes already paid per player UUID and per IP; a reward needs both counts below maxFalsas.
     */
    final Map<UUID, Integer> falsasDe = new HashMap<>();
    final Map<String, Integer> falsasIp = new HashMap<>();

    /**
     * Index in bolas of the real ball; it can be at or past bolas.size() until that many balls are
     * placed.
     */
    int verdadeiraIdx;
    /**
     * Placement attempts; after total * 60 of them, placement stops and garantirVerdadeira runs.
     */
    int tentativas;
    int passos;
    long brilhouEm;
    /**
     * Grows by one each tick to pick which slice of players gets its markers refreshed.
     */
    long fatiaMarca;

    /**
     * Position whose chunk has been requested and awaits a ground lookup, plus the time of the
     * request.
     */
    BlockPos candidato;
    long pedidoEm;

    private EsferasFalsas(UUID grant, UUID invocador, UUID cla, ServerLevel nivel,
                          BlockPos santuario, EventosNamek.Parametros p, long inicio) {
        super("namek_fake_balls", grant, invocador, cla, nivel,
                inicio, inicio + p.duracaoMs(), BossEvent.BossBarColor.YELLOW);
        this.p = p;
        this.santuario = santuario;
        this.total = (int) p.l("count", 22, 2, 40);
        this.espaco = (int) p.l("spacing", 120, 16, 1024);
        this.minD = (int) p.l("min_distance", 200, 16, 8000);
        // The ring is kept at least 32 blocks wide: with min_distance 8000, maxD becomes at least
        // 8032.
        this.maxD = (int) Math.max(minD + 32, p.l("max_distance", 1200, 64, 16000));
        this.maxFalsas = (int) p.l("fake_max_per_player", 3, 0, 40);
        this.raioEntrega = (int) p.l("deliver_radius", 6, 2, 32);
        // head_start is in seconds, so a value of 60 puts vantagemAte at inicio + 60000 ms.
        this.vantagemAte = inicio + p.l("head_start", 60, 0, 600) * 1000L;
    }

    static EsferasFalsas comecar(UUID grant, UUID invocador, UUID cla, ServerLevel nivel,
                                 BlockPos santuario, EventosNamek.Parametros p, List<BlockPos> fixas, long agora) {
        EsferasFalsas ev = new EsferasFalsas(grant, invocador, cla, nivel, santuario, p, agora);
        RandomSource r = nivel.m_213780_();
        // Random index in [0, total) for the real ball, placed later by colocarAosPoucos.
        ev.verdadeiraIdx = r.m_188503_(ev.total);

        // With fixed positions the real ball is index 0, so the first fixed position holds it.
        // Only up to total positions are used, and any remaining balls are placed gradually.
        if (fixas != null && !fixas.isEmpty()) {
            ev.verdadeiraIdx = 0;
            for (int i = 0; i < fixas.size() && i < ev.total; i++) ev.colocar(fixas.get(i));
        }
        // Duration is shown in whole minutes through integer division by 60000.
        EventosNamek.avisar(nivel,
                Component.m_237110_("gui.dragonminez.eventos.falsas.inicio", ev.total, p.duracaoMs() / 60000),
                Component.m_237115_("gui.dragonminez.eventos.falsas.titulo"),
                Component.m_237110_("gui.dragonminez.eventos.falsas.sub", ev.total));
        return ev;
    }

    private void colocar(BlockPos pos) {
        int i = bolas.size();
        // Stars cycle 1 to 7 by index, so index 8 gets star 2. A ball is real only if its index
        // equals verdadeiraIdx at the moment it is placed.
        Bola b = new Bola(1 + i % 7, pos, i == verdadeiraIdx);
        bolas.add(b);
        b.entidade = criarEntidade(nivel, pos, b.estrela, grant).m_20148_();
    }

    static ItemEntity criarEntidade(ServerLevel nivel, BlockPos pos, int estrela, UUID grant) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("dragonminez", "dball" + estrela + "_namek"));
        // Falls back to a fixed item when the registry lookup gives null or the f_41852_ item.
        ItemStack st = new ItemStack(item == null || item == Items.f_41852_ ? Items.f_42518_ : item);
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("star", estrela);
        tag.m_128359_("evento", grant.toString());
        // The tag carries the star and the grant string so daqui can match the item to this event.
        st.m_41784_().m_128365_(TAG_BOLA, tag);

        // Centered on the block, slightly above its base, with velocity zeroed below so it stays
        // put.
        ItemEntity e = new ItemEntity(nivel, pos.m_123341_() + 0.5, pos.m_123342_() + 0.05, pos.m_123343_() + 0.5, st);
        e.m_149678_();
        e.m_32062_();
        e.m_20334_(0, 0, 0);
        e.m_20331_(true);
        e.m_20049_("dmz_evento_namek");
        nivel.m_7967_(e);
        return e;
    }

    /**
     * Does at most one step per call: it either resolves the pending candidate or picks a new one
     * and requests its chunk, which spreads world loading over many ticks.
     */
    private void colocarAosPoucos(long agora) {
        if (bolas.size() >= total) return;

        if (candidato != null) {
            // While the level check on the candidate's chunk fails, it waits. Ten seconds after
            // the request it releases the chunk and drops the candidate, so a new one is drawn.
            if (!nivel.m_7232_(candidato.m_123341_() >> 4, candidato.m_123343_() >> 4)) {
                if (agora - pedidoEm > 10_000) {
                    EventosNamek.soltarChunk(nivel, candidato.m_123341_(), candidato.m_123343_());
                    candidato = null;
                }
                return;
            }
            // The chunk is released whatever the outcome. A ball is placed only if ground was
            // found and it is far enough from the other balls; otherwise the attempt is simply
            // spent.
            BlockPos ch = EventosNamek.chao(nivel, candidato.m_123341_(), candidato.m_123343_());
            EventosNamek.soltarChunk(nivel, candidato.m_123341_(), candidato.m_123343_());
            candidato = null;
            if (ch != null && longeDasOutras(ch)) colocar(ch);
            return;
        }

        // With 22 balls this gives up after 1320 attempts, then makes sure the real ball exists
        // among those already placed.
        if (++tentativas > total * 60) {
            garantirVerdadeira();
            return;
        }
        RandomSource r = nivel.m_213780_();
        double ang = r.m_188500_() * Math.PI * 2;
        // Uniform angle and a distance in [minD, maxD). y is 0 because only x and z feed the chunk
        // request and the ground lookup.
        double d = minD + r.m_188500_() * (maxD - minD);
        candidato = new BlockPos(
                santuario.m_123341_() + (int) (Math.cos(ang) * d), 0,
                santuario.m_123343_() + (int) (Math.sin(ang) * d));
        pedidoEm = agora;
        EventosNamek.pedirChunk(nivel, candidato.m_123341_(), candidato.m_123343_());
    }

    /**
     * Used when placement stopped before reaching verdadeiraIdx. It promotes a random ball still
     * on the ground to be the real one, replacing the Bola because verdadeira is final and copying
     * its entity and state. It ends the event with "sem_lugar" if no ball is on the ground, and
     * does nothing if the real ball exists or the event has ended.
     */
    void garantirVerdadeira() {
        if (verdadeiraIdx < bolas.size() || acabou) return;
        List<Integer> livres = new ArrayList<>();
        for (int i = 0; i < bolas.size(); i++) if ("chao".equals(bolas.get(i).estado)) livres.add(i);
        if (livres.isEmpty()) {
            terminar("sem_lugar");
            return;
        }
        int k = livres.get(nivel.m_213780_().m_188503_(livres.size()));
        Bola velha = bolas.get(k);
        Bola nova = new Bola(velha.estrela, velha.pos, true);
        nova.entidade = velha.entidade;
        nova.estado = velha.estado;
        bolas.set(k, nova);
        verdadeiraIdx = k;
    }

    private boolean longeDasOutras(BlockPos c) {
        // Compares squared distances: a spacing of 120 rejects any candidate within 14400 squared
        // blocks of an existing ball.
        long e2 = (long) espaco * espaco;
        for (Bola b : bolas) if (b.pos.m_123331_(c) < e2) return false;
        return true;
    }

    @Override
    void tick(long agora) {
        // Placement and the carrier step run before markers and touches. The method returns if a
        // delivery just ended the event.
        colocarAosPoucos(agora);
        List<ServerPlayer> todos = EventosNamek.jogadores.apply(nivel);

        if (carregador != null) {
            carregar(agora, todos);
            if (acabou) return;
        }

        // Each player's markers are refreshed every 40 ticks: slice 3 covers players at indices 3,
        // 43, 83 and so on.
        int fatia = (int) (fatiaMarca++ % 40);
        for (int k = fatia; k < todos.size(); k += 40) marcarJogador(todos.get(k), agora);

        // Touch checks run only every cadenciaToque ticks, treated as at least 1.
        if (++passos % Math.max(1, EventosNamek.cadenciaToque) != 0) return;
        for (Bola b : bolas) {
            if (!"chao".equals(b.estado)) continue;
            for (ServerPlayer j : todos) {
                if (!EventosNamek.jogavel(j)) continue;
                double dx = j.m_20185_() - (b.pos.m_123341_() + 0.5);
                double dy = j.m_20186_() - b.pos.m_123342_();
                double dz = j.m_20189_() - (b.pos.m_123343_() + 0.5);
                // A touch needs a horizontal distance within 1.6 of the block center and a
                // vertical distance within 2.2.
                if (dx * dx + dz * dz > 1.6 * 1.6) continue;
                if (Math.abs(dy) > 2.2) continue;
                encostou(b, j, agora);
                // Only the first qualifying player in list order gets each ball.
                break;
            }
        }
    }

    private void encostou(Bola b, ServerPlayer j, long agora) {
        EventosNamek.marcarAtivo(j, agora);
        tirarEntidade(b);

        if (b.verdadeira) {
            b.estado = "carregada";
            carregador = j.m_20148_();
            ultimaPos = j.m_20183_();
            // Setting the time this low makes the first carregar call apply the glow at once,
            // while halving Long.MIN_VALUE keeps agora - brilhouEm from overflowing.
            brilhouEm = Long.MIN_VALUE / 2;
            EventosNamek.avisar(nivel,
                    Component.m_237110_("gui.dragonminez.eventos.falsas.pegou_verdadeira",
                            j.m_36316_().getName()),
                    Component.m_237115_("gui.dragonminez.eventos.falsas.titulo_verdadeira"),
                    Component.m_237110_("gui.dragonminez.eventos.falsas.sub_verdadeira",
                            j.m_36316_().getName()));
            return;
        }

        // A fake becomes "pedra" for good and is never checked or respawned again.
        b.estado = "pedra";
        BlockPos pos = b.pos;
        nivel.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                        Blocks.f_50069_.m_49966_()),
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                40, 0.3, 0.3, 0.3, 0.1);
        nivel.m_8767_(ParticleTypes.f_123755_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.6,
                pos.m_123343_() + 0.5, 8, 0.2, 0.2, 0.2, 0.01);
        nivel.m_5594_(null, pos, SoundEvents.f_12442_, SoundSource.PLAYERS, 1f, 0.7f);

        String ip = EventosNamek.ipDe.apply(j);
        int minhas = falsasDe.getOrDefault(j.m_20148_(), 0);
        int doIp = falsasIp.getOrDefault(ip, 0);
        // Counts balls still on the ground, including the real one if it lies there.
        long restantes = bolas.stream().filter(x -> "chao".equals(x.estado)).count();
        // Hitting the cap for either the player or the IP gives a message and no payment; a
        // maxFalsas of 0 means no fake ever pays.
        if (minhas >= maxFalsas || doIp >= maxFalsas) {
            j.m_213846_(Component.m_237110_("gui.dragonminez.eventos.falsas.falsa_sem_premio",
                    maxFalsas, restantes));
            return;
        }
        falsasDe.put(j.m_20148_(), minhas + 1);
        falsasIp.put(ip, doIp + 1);
        long z = p.l("fake_zeni", 15_000, 0, 1_000_000_000);
        long es = p.l("fake_essences", 40, 0, 1_000_000);
        // The payment key includes the new count, so a player's second paid fake uses "falsa2".
        EventosNamek.pagar(grant, "falsa" + (minhas + 1), j.m_20148_(), z, es);
        j.m_213846_(Component.m_237110_("gui.dragonminez.eventos.falsas.falsa_premio", z, es, restantes));
    }

    /**
     * Discards the entity if the level still finds it, and clears the UUID either way.
     */
    private void tirarEntidade(Bola b) {
        if (b.entidade != null) {
            Entity e = nivel.m_8791_(b.entidade);
            if (e != null) e.m_146870_();
        }
        b.entidade = null;
    }

    private void carregar(long agora, List<ServerPlayer> todos) {
        ServerPlayer j = null;
        for (ServerPlayer x : todos) if (x.m_20148_().equals(carregador)) {
            j = x;
            break;
        }
        Bola b = bolas.get(verdadeiraIdx);

        // If the carrier is missing from the list or fails either state check, the ball drops at
        // the last known position; the reason is "saiu" only when the carrier is absent.
        if (j == null || !j.m_6084_() || j.m_5833_()) {
            soltar(b, ultimaPos, j == null ? "saiu" : "morreu", j);
            return;
        }

        BlockPos agoraPos = j.m_20183_();
        // A move of more than 40 blocks (1600 squared) between two ticks counts as a teleport, and
        // the ball drops at the previous position.
        if (ultimaPos != null && agoraPos.m_123331_(ultimaPos) > 1600) {
            soltar(b, ultimaPos, "teleporte", j);
            return;
        }
        ultimaPos = agoraPos;

        // The 40-tick effect is renewed every second so it never lapses while the ball is carried.
        if (agora - brilhouEm >= 1000) {
            brilhouEm = agora;
            j.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 40, 0, false, false));
        }

        double dx = j.m_20185_() - (santuario.m_123341_() + 0.5);
        double dz = j.m_20189_() - (santuario.m_123343_() + 0.5);
        double dy = j.m_20186_() - santuario.m_123342_();
        // Delivery needs a horizontal distance within raioEntrega of the sanctuary center (36
        // squared for radius 6) and a vertical distance within 8.
        if (dx * dx + dz * dz <= (double) raioEntrega * raioEntrega && Math.abs(dy) <= 8) {
            b.estado = "entregue";
            vencedor = j.m_36316_().getName();
            EventosNamek.pagar(grant, "falsas_vencedor", j.m_20148_(), p.zeni(), p.essencias());
            j.m_213846_(Component.m_237110_("gui.dragonminez.eventos.premio", p.zeni(), p.essencias()));
            j.m_21195_(MobEffects.f_19619_);
            EventosNamek.avisar(nivel,
                    Component.m_237110_("gui.dragonminez.eventos.falsas.entregou", vencedor),
                    Component.m_237115_("gui.dragonminez.eventos.falsas.titulo_fim"),
                    Component.m_237110_("gui.dragonminez.eventos.falsas.sub_entregou", vencedor));
            // carregador is cleared before terminar so encerrar does not treat the winner as a
            // carrier still holding the ball.
            carregador = null;
            terminar("entregue");
        }
    }

    /**
     * Acts only when the player who died is the current carrier, dropping the ball where they
     * died.
     */
    void morreuJogador(ServerPlayer j) {
        if (carregador == null || !carregador.equals(j.m_20148_())) return;
        soltar(bolas.get(verdadeiraIdx), j.m_20183_(), "morreu", j);
    }

    /**
     * Removes the effect, then drops at onde or the ball's own position. It snaps to the ground
     * lookup only if that lands within 24 blocks vertically, resets the carrier state, spawns a
     * fresh entity and announces x and z.
     */
    void soltar(Bola b, BlockPos onde, String porque, ServerPlayer quem) {
        if (quem != null) quem.m_21195_(MobEffects.f_19619_);
        BlockPos ch = onde == null ? b.pos : onde;
        BlockPos seguro = EventosNamek.chao(nivel, ch.m_123341_(), ch.m_123343_());
        if (seguro != null && Math.abs(seguro.m_123342_() - ch.m_123342_()) < 24) ch = seguro;
        b.pos = ch;
        b.estado = "chao";
        carregador = null;
        ultimaPos = null;
        b.entidade = criarEntidade(nivel, ch, b.estrela, grant).m_20148_();
        EventosNamek.avisar(nivel,
                Component.m_237110_("gui.dragonminez.eventos.falsas.caiu", ch.m_123341_(), ch.m_123343_()), null, null);
    }

    @Override
    void segundo(long agora) {
        // Recreates entities only for balls on the ground whose chunk passes the level check and
        // whose entity is gone.
        for (Bola b : bolas) {
            if (!"chao".equals(b.estado)) continue;
            if (!nivel.m_7232_(b.pos.m_123341_() >> 4, b.pos.m_123343_() >> 4)) continue;
            if (b.entidade == null || nivel.m_8791_(b.entidade) == null) {
                b.entidade = criarEntidade(nivel, b.pos, b.estrela, grant).m_20148_();
            }
        }
        long noChao = bolas.stream().filter(x -> "chao".equals(x.estado)).count();
        barra.m_6456_(carregador != null
                ? Component.m_237110_("gui.dragonminez.eventos.falsas.barra_carrega",
                EventosNamek.nome(carregador), EventosNamek.tempo(fim - agora))
                : Component.m_237110_("gui.dragonminez.eventos.falsas.barra",
                noChao, EventosNamek.tempo(fim - agora)));
        // Shows the remaining fraction of the duration, clamped to [0, 1]; a duration of at least
        // 1 avoids dividing by zero.
        barra.m_142711_(Math.max(0, Math.min(1, (float) (fim - agora) / Math.max(1, p.duracaoMs()))));
    }

    private void marcarJogador(ServerPlayer j, long agora) {
        // Balls are visible once the head start has passed, or earlier to the invoker and to
        // members of the invoker's clan.
        boolean ve = agora >= vantagemAte || j.m_20148_().equals(invocador)
                || (claInvocador != null && claInvocador.equals(EventosNamek.claDe.apply(j.m_20148_())));

        for (int i = 0; i < bolas.size(); i++) {
            Bola b = bolas.get(i);
            // Hidden balls and balls no longer on the ground have their marker removed, keyed by
            // index as "bola" + i.
            if (!ve || !"chao".equals(b.estado)) {
                EventosNamek.desmarcar(j, "bola" + i);
                continue;
            }
            // Within 48 blocks the marker sits exactly on the ball with radius 0. Farther away it
            // marks the center of the 256-block grid cell with radius 181, about half the cell's
            // diagonal. For example, x 300 maps to 384 and x -10 maps to -128.
            boolean perto = j.m_20183_().m_123331_(b.pos) < 48 * 48;
            BlockPos centro = perto ? b.pos
                    : new BlockPos(Math.floorDiv(b.pos.m_123341_(), 256) * 256 + 128, b.pos.m_123342_(),
                    Math.floorDiv(b.pos.m_123343_(), 256) * 256 + 128);
            EventosNamek.marcar(j, "bola" + i, nivel, centro,
                    Component.m_237115_("gui.dragonminez.eventos.falsas.marca"),
                    "dragonminez:dball" + b.estrela + "_namek", -1325720,
                    perto ? 0 : 181, null);
        }
        // The real ball's marker follows the carrier's last position, or the sanctuary when that
        // is unknown.
        if (carregador != null) {
            EventosNamek.marcar(j, "verdadeira", nivel,
                    ultimaPos == null ? santuario : ultimaPos,
                    Component.m_237110_("gui.dragonminez.eventos.falsas.marca_verdadeira",
                            EventosNamek.nome(carregador)),
                    "dragonminez:dball4_namek", -11702, 0, carregador);
        } else {
            EventosNamek.desmarcar(j, "verdadeira");
        }
        EventosNamek.marcar(j, "santuario", nivel, santuario,
                Component.m_237115_("gui.dragonminez.eventos.falsas.marca_santuario"),
                "", -7156824, raioEntrega, null);
    }

    @Override
    void encerrar(String motivo) {
        for (Bola b : bolas) if ("chao".equals(b.estado)) tirarEntidade(b);
        if (carregador != null) {
            ServerPlayer j = EventosNamek.servidor == null ? null
                    : EventosNamek.servidor.m_6846_().m_11259_(carregador);
            if (j != null) j.m_21195_(MobEffects.f_19619_);
            carregador = null;
        }
        if (vencedor == null) {
            EventosNamek.avisar(nivel, Component.m_237115_("gui.dragonminez.eventos.falsas.fim_pedra"),
                    Component.m_237115_("gui.dragonminez.eventos.falsas.titulo_fim"),
                    Component.m_237115_("gui.dragonminez.eventos.falsas.sub_pedra"));
        }
    }

    @Override
    JsonObject salvar() {
        JsonObject o = base();
        o.add("santuario", EventosNamek.pos(santuario));
        o.addProperty("duracao", p.duracaoMs());
        o.addProperty("zeni", p.zeni());
        o.addProperty("ess", p.essencias());
        o.add("extra", EventosNamek.GSON.toJsonTree(p.extra()));
        o.addProperty("verdadeira", verdadeiraIdx);
        JsonArray bs = new JsonArray();
        for (Bola b : bolas) {
            JsonObject x = new JsonObject();
            x.addProperty("estrela", b.estrela);
            x.add("pos", EventosNamek.pos(b.pos));
            x.addProperty("estado", b.estado);
            if (b.entidade != null) x.addProperty("entidade", b.entidade.toString());
            bs.add(x);
        }
        o.add("bolas", bs);
        if (carregador != null) {
            o.addProperty("carregador", carregador.toString());
            if (ultimaPos != null) o.add("ultima", EventosNamek.pos(ultimaPos));
        }
        JsonObject fd = new JsonObject();
        falsasDe.forEach((k, v) -> fd.addProperty(k.toString(), v));
        o.add("falsasDe", fd);
        JsonObject fi = new JsonObject();
        falsasIp.forEach(fi::addProperty);
        o.add("falsasIp", fi);
        return o;
    }

    /**
     * Rebuilds the event from JSON and marks the real ball by index. A saved carrier is not
     * restored: the real ball goes back on the ground at the last position with no entity, so
     * segundo spawns a new one.
     */
    static EsferasFalsas carregar(JsonObject o, ServerLevel nivel) {
        @SuppressWarnings("unchecked")
        Map<String, String> extra = EventosNamek.GSON.fromJson(o.get("extra"), Map.class);
        EventosNamek.Parametros p = new EventosNamek.Parametros(o.get("duracao").getAsLong(),
                o.get("zeni").getAsLong(), o.get("ess").getAsLong(),
                extra == null ? Map.of() : extra);
        EsferasFalsas ev = new EsferasFalsas(EventosNamek.uuid(o, "grant"),
                EventosNamek.uuid(o, "invocador"), EventosNamek.uuid(o, "cla"),
                nivel, EventosNamek.pos(o.getAsJsonArray("santuario")), p, o.get("inicio").getAsLong());
        ev.verdadeiraIdx = o.get("verdadeira").getAsInt();
        int i = 0;
        for (JsonElement e : o.getAsJsonArray("bolas")) {
            JsonObject x = e.getAsJsonObject();
            Bola b = new Bola(x.get("estrela").getAsInt(),
                    EventosNamek.pos(x.getAsJsonArray("pos")), i++ == ev.verdadeiraIdx);
            b.estado = x.get("estado").getAsString();
            b.entidade = EventosNamek.uuid(x, "entidade");
            ev.bolas.add(b);
        }
        if (o.has("carregador")) {
            Bola b = ev.bolas.get(ev.verdadeiraIdx);
            BlockPos ult = o.has("ultima") ? EventosNamek.pos(o.getAsJsonArray("ultima")) : b.pos;
            b.pos = ult;
            b.estado = "chao";
            b.entidade = null;
        }
        o.getAsJsonObject("falsasDe").entrySet().forEach(e ->
                ev.falsasDe.put(UUID.fromString(e.getKey()), e.getValue().getAsInt()));
        o.getAsJsonObject("falsasIp").entrySet().forEach(e ->
                ev.falsasIp.put(e.getKey(), e.getValue().getAsInt()));
        return ev;
    }

    /**
     * Returns true for items without the ball tag and for balls of the event being created or of
     * the running, unfinished event with the same grant; it returns false for any other tagged
     * ball.
     */
    static boolean daqui(ItemEntity e) {
        CompoundTag t = e.m_32055_().m_41783_();
        if (t == null || !t.m_128441_(TAG_BOLA)) return true;
        String ev = t.m_128469_(TAG_BOLA).m_128461_("evento");
        if (EventosNamek.criando != null && EventosNamek.criando.toString().equals(ev)) return true;
        return EventosNamek.atual() instanceof EsferasFalsas f && !f.acabou && f.grant.toString().equals(ev);
    }
}
