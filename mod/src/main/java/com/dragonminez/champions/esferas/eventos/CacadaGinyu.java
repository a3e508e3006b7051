package com.dragonminez.champions.esferas.eventos;

import com.dragonminez.champions.desafios.conteudo.base.Vida;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.animal.NamekFrogGinyuEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.SagaGinyuForcesEntity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Caçada ao Ginyu. Ele nasce a uma distância do centro e, a cada parte
 * configurável de vida perdida, foge para outro ponto.
 *
 * Troca de alvos: a cada intervalo o Ginyu troca de lugar com o jogador mais
 * próximo dentro do raio (no máximo N vezes por evento) e recupera parte da vida.
 *
 * O dano é contado por jogador: ganha quem deu o golpe final, se tiver uma
 * parte mínima do dano; senão, quem causou mais dano. No ranking, jogadores
 * com o mesmo IP contam só uma vez.
 */
final class CacadaGinyu extends EventosNamek.Evento {

    /** Ticket que prende o chunk do Ginyu. */
    static final net.minecraft.server.level.TicketType<net.minecraft.world.level.ChunkPos> PRESO =
            net.minecraft.server.level.TicketType.m_9462_("dmz_evento_ginyu", java.util.Comparator.comparingLong(net.minecraft.world.level.ChunkPos::m_45588_));

    final EventosNamek.Parametros p;
    final BlockPos centro; // âncora do evento, usada para limitar a fuga
    UUID ginyu;
    BlockPos ultimaPos;
    /** Chunk preso no momento. */
    ChunkPos preso;

    // Dano por jogador (fração de uma vida cheia — não importa a vida real do Ginyu).
    final Map<UUID, Double> dano = new HashMap<>();
    final Map<UUID, String> ips = new HashMap<>();
    double fracao = 1, ultimaFuga = 1;
    UUID ultimoAtacante;
    long ultimoAtaqueEm;

    // Troca de alvos.
    int trocas, fugas;
    long proximaTroca;
    UUID alvoTroca;   // jogador escolhido; recebe o aviso e a troca acontece depois do delay
    long trocaEm;

    // Ajustes.
    final int trocasMax, raioTroca;
    final long intervalo;
    final double cura, passoFuga, minParte;
    String vencedor;

    private CacadaGinyu(UUID grant, UUID invocador, UUID cla, ServerLevel nivel, BlockPos centro,
                        EventosNamek.Parametros p, long inicio) {
        super("ginyu_hunt", grant, invocador, cla, nivel, inicio, inicio + p.duracaoMs(), BossEvent.BossBarColor.PURPLE);
        this.p = p;
        this.centro = centro;
        this.trocasMax   = (int) p.l("swap_max", 3, 0, 20);
        this.raioTroca   = (int) p.l("swap_radius", 24, 4, 96);
        this.intervalo   = p.l("swap_seconds", 240, 30, 3600) * 1000L;
        // Percent settings become fractions: 25 becomes 0.25.
        this.cura        = p.d("heal_percent", 25.0, 0, 100) / 100.0;
        this.passoFuga   = p.d("flee_percent", 15.0, 5, 100) / 100.0;
        this.minParte    = p.d("min_damage_share", 5.0, 0, 100) / 100.0;
        // carregar overwrites this with the saved value.
        this.proximaTroca = inicio + intervalo; // a primeira troca demora um intervalo inteiro
    }

    static CacadaGinyu comecar(UUID grant, UUID invocador, UUID cla, ServerLevel nivel, BlockPos centro,
                               EventosNamek.Parametros p, BlockPos fixo, long agora) {
        BlockPos onde = fixo != null ? fixo
                : ponto(nivel, centro, (int) p.l("min_distance", 150, 16, 4000), (int) p.l("max_distance", 400, 32, 8000));
        // Callers get null when no spawn point is found or the entity cannot be created.
        if (onde == null) return null;

        CacadaGinyu ev = new CacadaGinyu(grant, invocador, cla, nivel, centro, p, agora);
        LivingEntity g = ev.nascer(onde, 1.0);
        if (g == null) return null;
        EventosNamek.avisar(nivel, Component.m_237110_("gui.dragonminez.eventos.ginyu.inicio", p.duracaoMs() / 60000L),
                Component.m_237115_("gui.dragonminez.eventos.ginyu.titulo"),
                Component.m_237115_("gui.dragonminez.eventos.ginyu.sub"));
        return ev;
    }

    /** Ponto aleatório entre min e max blocos de c, com chão onde dê pra nascer. */
    static BlockPos ponto(ServerLevel nivel, BlockPos c, int min, int max) {
        RandomSource r = nivel.m_213780_();
        // This guarantees a band at least 16 blocks wide. Example: min 150 and max 100 become max
        // 166.
        max = Math.max(min + 16, max);
        // Da segunda leva em diante carrega o chunk do primeiro ponto de cada leva.
        for (int carregar = 0; carregar <= 3; carregar++)
            for (int i = 0; i < 24; i++) {
                double ang = r.m_188500_() * Math.PI * 2;
                double d = min + r.m_188500_() * (max - min);
                int x = c.m_123341_() + (int) (Math.cos(ang) * d);
                int z = c.m_123343_() + (int) (Math.sin(ang) * d);
                // x >> 4 and z >> 4 turn block coordinates into chunk coordinates, rounding down
                // for negatives too: -1 becomes -1.
                if (carregar > 0 && i == 0) nivel.m_6325_(x >> 4, z >> 4);
                BlockPos ch = EventosNamek.chao(nivel, x, z);
                if (ch != null) return ch;
            }
        return null;
    }

    private LivingEntity nascer(BlockPos onde, double vida) {
        @SuppressWarnings("unchecked")
        EntityType<SagaGinyuForcesEntity.SagaGinyuEntity> tipo =
                MainEntities.SAGA_GINYU.get();
        Entity e = tipo.m_20615_(nivel);
        if (!(e instanceof LivingEntity g)) return null;

        g.m_7678_(onde.m_123341_() + 0.5, onde.m_123342_(), onde.m_123343_() + 0.5, nivel.m_213780_().m_188501_() * 360, 0);
        if (g instanceof Mob mob) mob.m_21530_();
        if (g instanceof DBSagasEntity saga) saga.setTransformationDisabled(true); // sem transformações durante o evento
        g.m_20049_("dmz_evento_namek");
        g.m_20049_("dmz_evento_" + grant);
        g.m_6593_(Component.m_237115_("gui.dragonminez.eventos.ginyu.nome"));
        g.m_20340_(true);
        g.m_146915_(true);
        nivel.m_7967_(g);

        // Vida: base + por jogador, com teto
        int n = EventosNamek.jogadores.apply(nivel).size();
        // Example: with 10 players, 20 + 4 × 10 = 60 times the base life, capped by
        // health_max_mult (400 by default).
        double mult = Math.min(p.d("health_max_mult", 400.0, 1, 100_000),
                p.d("health_base", 20.0, 1, 10_000) + p.d("health_per_player", 4.0, 0, 1000) * n);
        BigDecimal max = Vida.maxima(g).multiply(BigDecimal.valueOf(mult));
        // The starting life fraction is clamped to [0.01, 1], so a respawn never arrives dead or
        // above full.
        Vida.aplicar(g, max, max.multiply(BigDecimal.valueOf(Math.max(0.01, Math.min(1.0, vida)))));

        ginyu = g.m_20148_();
        ultimaPos = onde;
        fracao = Vida.fracao(g);
        prender(onde);

        return g;
    }

    /** Prende o chunk da posição e solta o anterior. */
    private void prender(BlockPos onde) {
        ChunkPos cp = new ChunkPos(onde);
        // Staying in the same chunk leaves the ticket untouched. Otherwise the old chunk is
        // released before the new one is held, so only one chunk is ever held.
        if (cp.equals(preso)) return;
        if (preso != null) nivel.m_7726_().m_8438_(PRESO, preso, 1, preso);
        preso = cp;
        nivel.m_7726_().m_8387_(PRESO, cp, 1, cp);
    }

    LivingEntity entidade() {
        // This is null when no Ginyu is set, or when the UUID does not resolve to a living entity
        // in this level.
        return ginyu == null ? null : nivel.m_8791_(ginyu) instanceof LivingEntity vivo ? vivo : null;
    }

    /** Registra o jogador que acertou o Ginyu por último. */
    void apanhou(LivingHurtEvent e) {
        // Hurt events for any other entity are ignored.
        if (ginyu == null || !ginyu.equals(e.getEntity().m_20148_())) return;
        Entity atacante = e.getSource().m_7639_();
        if (atacante instanceof ServerPlayer jogador) {
            ultimoAtacante = jogador.m_20148_();
            ultimoAtaqueEm = EventosNamek.agora();
            ips.put(jogador.m_20148_(), EventosNamek.ipDe.apply(jogador));
            EventosNamek.marcarAtivo(jogador, ultimoAtaqueEm); // bater no Ginyu conta como atividade
        }
    }

    /** Atribui a vida perdida desde a última leitura ao último atacante, se ele bateu há menos de 3s. */
    private void contarDano(LivingEntity g, long agora) {
        double f = Vida.fracao(g);
        // Damage is credited only when life dropped and the last player hit was less than 3000 ms
        // ago. Rises from healing are never credited, but fracao still moves to the new value, so
        // later drops are measured from it.
        if (f < fracao && ultimoAtacante != null && agora - ultimoAtaqueEm < 3000)
            dano.merge(ultimoAtacante, fracao - f, Double::sum);
        fracao = f;
    }

    // --- a morte do Ginyu --------------------------------------------------
    void morreu(LivingDeathEvent e) {
        // The acabou check keeps a second death event from paying the prizes again.
        if (ginyu == null || !ginyu.equals(e.getEntity().m_20148_()) || acabou) return;

        long agora = EventosNamek.agora();
        contarDano(e.getEntity(), agora);
        // Any fraction still unattributed, for example because the last hit was more than 3s ago,
        // goes to the last attacker. After this, the credited damage covers the whole life that
        // was lost.
        if (fracao > 0 && ultimoAtacante != null) dano.merge(ultimoAtacante, fracao, Double::sum); // o que faltava da vida vai para o último atacante
        fracao = 0;
        // If the killing blow did not come from a player, the last recorded attacker counts as the
        // killing blow.
        UUID golpe = e.getSource().m_7639_() instanceof ServerPlayer jogador ? jogador.m_20148_() : ultimoAtacante;
        if (e.getSource().m_7639_() instanceof ServerPlayer jogador) ips.put(jogador.m_20148_(), EventosNamek.ipDe.apply(jogador));

        // Quem deu o golpe final ganha se tiver a parte mínima do dano; senão, quem causou mais dano.
        double total = dano.values().stream().mapToDouble(Double::doubleValue).sum();
        UUID campeao = golpe;
        // Example: with min_damage_share 5 and a total of 1.0, a killing blow from someone with
        // 0.04 is 4% of the damage, so the prize goes to the top damager instead. If dano is
        // empty, orElse keeps golpe, which may still be null.
        if (campeao == null || total <= 0 || dano.getOrDefault(campeao, 0.0) / total < minParte)
            campeao = dano.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(golpe);

        // From here entidade() returns null, so encerrar's frog branch does not run for a Ginyu
        // that was defeated.
        ginyu = null; // o mob ainda existe até o servidor descartá-lo
        if (campeao != null) {
            vencedor = EventosNamek.nome(campeao);
            EventosNamek.pagar(grant, "ginyu_vencedor", campeao, p.zeni(), p.essencias());
            ServerPlayer online = EventosNamek.servidor == null ? null
                    : EventosNamek.servidor.m_6846_().m_11259_(campeao);
            if (online != null)
                online.m_213846_(Component.m_237110_("gui.dragonminez.eventos.premio", p.zeni(), p.essencias()));

            // Até três jogadores seguintes por dano recebem o prêmio top_zeni/top_essences.
            java.util.List<UUID> ordem = new java.util.ArrayList<>(dano.keySet());
            // This sorts by damage, highest first. Ties are broken by the UUID string so the order
            // is deterministic. The champion is then moved to the front of the list handed to
            // umPorIp, even if the champion has no entry in dano.
            ordem.sort(Comparator.<UUID>comparingDouble(u -> -dano.get(u)).thenComparing(UUID::toString));
            ordem.remove(campeao);
            ordem.add(0, campeao);
            java.util.List<UUID> filtrados = EventosNamek.umPorIp(ordem, ips); // um jogador por IP
            long tz = p.l("top_zeni", 40_000, 0, 1_000_000_000);
            long te = p.l("top_essences", 100, 0, 1_000_000);
            int dados = 0;
            for (UUID outro : filtrados) {
                // This uses continue rather than break, so the loop scans the whole list but pays
                // at most three extra players. The ranks are top1 to top3.
                if (outro.equals(campeao) || dados == 3 || total <= 0) continue;
                // Example: with a total of 1.0, a player who credited 0.015 (1.5%) is skipped and
                // does not use up a rank.
                if (dano.get(outro) / total < 0.02) continue; // menos de 2% do dano não entra no ranking
                dados++;
                EventosNamek.pagar(grant, "ginyu_top" + dados, outro, tz, te);
                ServerPlayer jogadorOutro = EventosNamek.servidor == null ? null
                        : EventosNamek.servidor.m_6846_().m_11259_(outro);
                if (jogadorOutro != null)
                    jogadorOutro.m_213846_(Component.m_237110_("gui.dragonminez.eventos.premio", tz, te));
            }
            EventosNamek.avisar(nivel, Component.m_237110_("gui.dragonminez.eventos.ginyu.derrotado", vencedor),
                    Component.m_237115_("gui.dragonminez.eventos.ginyu.titulo_fim"),
                    Component.m_237110_("gui.dragonminez.eventos.ginyu.sub_derrotado", vencedor));
        }
        terminar("derrotado");
    }

    // --- o dia a dia -------------------------------------------------------
    @Override
    void tick(long agora) {
        LivingEntity g = entidade();
        if (g == null) return;
        contarDano(g, agora);
        ultimaPos = g.m_20183_();
        prender(ultimaPos);

        // A cada passoFuga de vida perdida desde a última fuga, ele foge.
        if (fracao <= ultimaFuga - passoFuga && fracao > 0) fugir(g, agora);

        // Passado o aviso, faz a troca com o jogador escolhido.
        if (alvoTroca != null && agora >= trocaEm) trocar(g, agora);
    }

    private void fugir(LivingEntity g, long agora) {
        // This is set before a destination is picked, so even when no point is found the step is
        // used up, and he does not retry on every tick.
        ultimaFuga = fracao;
        fugas++;

        BlockPos de = g.m_20183_();
        BlockPos para = ponto(nivel, de, 120, 220);
        // 810000 is 900 squared, because m_123331_ is compared here as a squared distance.
        if (para == null || para.m_123331_(centro) > 810_000.0) // sem ponto, ou a mais de 900 blocos do centro: sorteia perto do centro
            para = ponto(nivel, centro, 150, 400);
        if (para == null) return; // não tem pra onde fugir: fica

        efeito(de);
        g.m_6021_(para.m_123341_() + 0.5, para.m_123342_() + 1, para.m_123343_() + 0.5);
        efeito(para);
        prender(para);
        ultimaPos = para;
        EventosNamek.avisar(nivel, Component.m_237110_("gui.dragonminez.eventos.ginyu.fugiu",
                para.m_123341_(), para.m_123343_()), null, null);
    }

    private void efeito(BlockPos pos) {
        nivel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123747_, pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, 1, 0, 0, 0, 0);
        nivel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123771_, pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, 30, 0.5, 1, 0.5, 0.05);
        nivel.m_5594_(null, pos, net.minecraft.sounds.SoundEvents.f_11852_, net.minecraft.sounds.SoundSource.HOSTILE, 1.2f, 0.7f);
    }

    // --- a troca de posições ----------------------------------------------

    /** Jogador jogável mais próximo dentro do raio de troca, num lugar onde dê pra nascer. */
    ServerPlayer alvo(LivingEntity g) {
        ServerPlayer melhor = null;
        // Squared radius is compared with squared distance. Because of <=, a tie goes to the
        // player found later.
        double d = (double) raioTroca * raioTroca;
        for (ServerPlayer jogador : EventosNamek.jogadores.apply(nivel)) {
            if (!EventosNamek.jogavel(jogador) || !EventosNamek.podeNascer(nivel, jogador.m_20183_())) continue;
            double dist = jogador.m_20280_(g);
            if (dist <= d) { d = dist; melhor = jogador; }
        }
        return melhor;
    }

    private void trocar(LivingEntity g, long agora) {
        ServerPlayer jogador = null;
        for (ServerPlayer candidato : EventosNamek.jogadores.apply(nivel))
            if (candidato.m_20148_().equals(alvoTroca)) jogador = candidato;
        // This is cleared before the checks, so a failed swap is not tried again on the next tick.
        alvoTroca = null;
        proximaTroca = agora + intervalo; // a próxima demora o intervalo todo, quer a troca tenha dado certo ou não

        // Se o jogador saiu, não está jogável ou se afastou além do raio + 8 blocos, escapou da troca.
        if (jogador == null || !EventosNamek.jogavel(jogador)
                || jogador.m_20280_(g) > (raioTroca + 8.0) * (raioTroca + 8.0)) {
            if (jogador != null) jogador.m_213846_(Component.m_237115_("gui.dragonminez.eventos.ginyu.escapou"));
            return;
        }

        // O jogador vai para onde o Ginyu estava, no chão se estiver a menos de 32 blocos de altura.
        BlockPos gp = g.m_20183_();
        BlockPos jp = jogador.m_20183_();
        BlockPos seguro = EventosNamek.chao(nivel, gp.m_123341_(), gp.m_123343_());
        // The ground is used only if it is less than 32 blocks from the Ginyu's height. Otherwise
        // the player lands at the Ginyu's exact block.
        BlockPos destino = seguro != null && Math.abs(seguro.m_123342_() - gp.m_123342_()) < 32 ? seguro : gp;

        efeito(gp);
        efeito(jp);
        jogador.m_8999_(nivel, destino.m_123341_() + 0.5, destino.m_123342_(), destino.m_123343_() + 0.5,
                jogador.m_146908_(), jogador.m_146909_());
        // jp was read before the player was moved, so the Ginyu lands where the player stood.
        // Unlike a flee, no block is added to the height.
        g.m_6021_(jp.m_123341_() + 0.5, jp.m_123342_(), jp.m_123343_() + 0.5);

        Vida.curar(g, cura); // a troca cura
        // The healed fraction is read right away, so the flee check and the bar use it at once.
        fracao = Vida.fracao(g);
        // Healing raises the flee threshold. Example: with ultimaFuga 0.85, a heal to 0.95 and a
        // 0.15 step, the next flee comes at 0.80 instead of 0.70.
        ultimaFuga = Math.max(ultimaFuga, fracao);

        jogador.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 1));
        jogador.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200, 0));
        trocas++;
        prender(jp);
        EventosNamek.avisar(nivel, Component.m_237110_("gui.dragonminez.eventos.ginyu.trocou",
                jogador.m_36316_().getName(), Math.round(cura * 100)), null, null);
    }

    // --- tick de segundo ---------------------------------------------------
    @Override
    void segundo(long agora) {
        LivingEntity g = entidade();
        if (g == null) {
            // O mob sumiu: renasce no último ponto conhecido, com a mesma fração de vida, se o chunk estiver carregado.
            if (ultimaPos != null && nivel.m_7232_(ultimaPos.m_123341_() >> 4, ultimaPos.m_123343_() >> 4))
                nascer(ultimaPos, fracao);
            return;
        }

        // Escolhe o alvo da troca e o avisa 3s antes.
        if (alvoTroca == null && trocas < trocasMax && agora >= proximaTroca) {
            ServerPlayer jogador = alvo(g);
            // When no one is in range, the next try is in 30s instead of a full interval.
            if (jogador == null) proximaTroca = agora + 30_000L; // sem ninguém por perto: tenta de novo em 30s
            else {
                alvoTroca = jogador.m_20148_();
                trocaEm = agora + 3_000L;
                EventosNamek.avisar(jogador, Component.m_237115_("gui.dragonminez.eventos.ginyu.troca_aviso"),
                        Component.m_237115_("gui.dragonminez.eventos.ginyu.troca_titulo"),
                        Component.m_237110_("gui.dragonminez.eventos.ginyu.troca_sub", raioTroca));
            }
        }

        // This counts down to the pending swap if one is announced, otherwise to the next pick. It
        // never goes below zero.
        long falta = Math.max(0, (alvoTroca != null ? trocaEm : proximaTroca) - agora);
        barra.m_6456_(trocas < trocasMax
                ? Component.m_237110_("gui.dragonminez.eventos.ginyu.barra",
                    Math.round(fracao * 100), EventosNamek.tempo(falta), EventosNamek.tempo(fim - agora))
                : Component.m_237110_("gui.dragonminez.eventos.ginyu.barra_sem_troca",
                    Math.round(fracao * 100), EventosNamek.tempo(fim - agora)));
        barra.m_142711_((float) Math.max(0, Math.min(1, fracao)));

        // Marca a posição do Ginyu para todos os jogadores, a cada 2s.
        if (agora % 2000 < 1000)
            for (ServerPlayer jogador : EventosNamek.jogadores.apply(nivel))
                EventosNamek.marcar(jogador, "ginyu", nivel, g.m_20183_(),
                        Component.m_237115_("gui.dragonminez.eventos.ginyu.nome"), "minecraft:purple_banner", 0xFFAA00FF, 0, ginyu);
    }

    // --- fim ---------------------------------------------------------------
    @Override
    void encerrar(String motivo) {
        LivingEntity g = entidade();
        if (g != null) {
            // No lugar dele fica o Sapo Ginyu.
            NamekFrogGinyuEntity sapo = MainEntities.NAMEK_FROG_GINYU.get().m_20615_(nivel);
            if (sapo != null) {
                sapo.m_7678_(g.m_20185_(), g.m_20186_(), g.m_20189_(), g.m_146908_(), 0);
                nivel.m_7967_(sapo);
            }
            efeito(g.m_20183_());
            g.m_146870_();
            EventosNamek.avisar(nivel, Component.m_237115_("gui.dragonminez.eventos.ginyu.sapo"),
                    Component.m_237115_("gui.dragonminez.eventos.ginyu.titulo_fim"),
                    Component.m_237115_("gui.dragonminez.eventos.ginyu.sub_sapo"));
        }
        // This releases the held chunk when the event ends, whether or not the Ginyu still exists.
        if (preso != null) { nivel.m_7726_().m_8438_(PRESO, preso, 1, preso); preso = null; }
        ginyu = null;
    }

    // --- salvar / carregar --------------------------------------------------
    @Override
    JsonObject salvar() {
        JsonObject o = base();
        o.add("centro", EventosNamek.pos(centro));
        o.addProperty("duracao", p.duracaoMs());
        o.addProperty("zeni", p.zeni());
        o.addProperty("ess", p.essencias());
        o.add("extra", EventosNamek.GSON.toJsonTree(p.extra()));
        if (ginyu != null) o.addProperty("ginyu", ginyu.toString());
        if (ultimaPos != null) o.add("ultima", EventosNamek.pos(ultimaPos));
        o.addProperty("fracao", fracao);
        o.addProperty("ultimaFuga", ultimaFuga);
        o.addProperty("trocas", trocas);
        o.addProperty("fugas", fugas);
        o.addProperty("proximaTroca", proximaTroca);

        JsonObject d = new JsonObject();
        // UUIDs are saved as string keys, which carregar reads back with UUID.fromString.
        dano.forEach((k, v) -> d.addProperty(k.toString(), v));
        o.add("dano", d);

        JsonObject ip = new JsonObject();
        ips.forEach((k, v) -> ip.addProperty(k.toString(), v));
        o.add("ips", ip);
        return o;
    }

    static CacadaGinyu carregar(JsonObject o, ServerLevel nivel) {
        Map<String, String> extra = EventosNamek.GSON.fromJson(o.get("extra"), Map.class);
        EventosNamek.Parametros p = new EventosNamek.Parametros(o.get("duracao").getAsLong(),
                o.get("zeni").getAsLong(), o.get("ess").getAsLong(), extra == null ? Map.of() : extra);
        CacadaGinyu ev = new CacadaGinyu(EventosNamek.uuid(o, "grant"), EventosNamek.uuid(o, "invocador"),
                EventosNamek.uuid(o, "cla"), nivel, EventosNamek.pos(o.getAsJsonArray("centro")),
                p, o.get("inicio").getAsLong());
        ev.ginyu = EventosNamek.uuid(o, "ginyu");
        if (o.has("ultima")) ev.ultimaPos = EventosNamek.pos(o.getAsJsonArray("ultima"));
        ev.fracao = o.get("fracao").getAsDouble();
        ev.ultimaFuga = o.get("ultimaFuga").getAsDouble();
        ev.trocas = o.get("trocas").getAsInt();
        ev.fugas = o.get("fugas").getAsInt();
        ev.proximaTroca = o.get("proximaTroca").getAsLong();
        o.getAsJsonObject("dano").entrySet()
                .forEach(e -> ev.dano.put(UUID.fromString(e.getKey()), e.getValue().getAsDouble()));
        o.getAsJsonObject("ips").entrySet()
                .forEach(e -> ev.ips.put(UUID.fromString(e.getKey()), e.getValue().getAsString()));

        // preso is still null here, so prender always adds the ticket.
        if (ev.ultimaPos != null) ev.prender(ev.ultimaPos); // o ticket não é salvo: prende o chunk de novo
        return ev;
    }
}
