/*
 * Server-side effects for the Criacao ability set: healing that overflows into life shields,
 * ground sprouts that heal allies or root enemies, a lifting hand, an area heal, a turret-like
 * tree and a damaging field. The usar entry point dispatches casts; most casts charge ki, send a
 * client event at once and schedule the real effect through HerdeiroCampos.depois. Long-lived
 * effects are Vivo objects that HerdeiroCampos steps, and that are also listed in static
 * collections (BROTOS, ARVORES, GENESES, ESCUDOS, ERGUIDOS). The damage hooks antesDoDanoEscudo,
 * antesDoDanoBonus and geneseSalva read those collections. porSegundo prunes expired entries, saiu
 * drops per-player state and limpar resets everything.
 */
package com.dragonminez.champions.herdeiro.servidor;

import com.dragonminez.champions.herdeiro.HerdeiroConfig;
import com.dragonminez.champions.herdeiro.HerdeiroEvento;
import com.dragonminez.champions.herdeiro.HerdeiroRede;
import com.dragonminez.champions.herdeiro.HerdeiroRegrasCombate;
import com.dragonminez.champions.herdeiro.HerdeiroServico;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.numeric.ChampionsPostureService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Efeitos da Criacao: brotos de luz, escudo de vida, mao de luz, florada, arvore de luz e genese.
 */
public final class EfeitosCriacao {

    private EfeitosCriacao() {}

    private static HerdeiroConfig.Criacao criacao() {
        return HerdeiroConfig.get().criacao;
    }

    // #region estado

    /** brotos de luz vivos, em ordem de criacao. */
    private static final java.util.List<Broto> BROTOS = new java.util.ArrayList<>();
    /** golpes acumulados por jogador no ciclo de armar brotos. */
    private static final Map<UUID, HerdeiroRegrasCombate.ContadorBroto> CONTADOR = new HashMap<>();
    /** uma arvore de luz por dono (re-plantar troca). */
    private static final Map<UUID, ArvoreLuz> ARVORES = new HashMap<>();
    /**
     * Active genese fields; antesDoDanoBonus and geneseSalva scan this list, and Genese.fim
     * removes its own entry.
     */
    private static final java.util.List<Genese> GENESES = new java.util.ArrayList<>();
    /** escudos de vida por alvo: {escudo, dono, teto, inicio}. */
    private record Escudado(HerdeiroRegrasCombate.Escudo escudo, UUID dono, double teto, long inicio) {}
    /**
     * Keyed by the shielded target's UUID, so a target holds at most one shield, which later heals
     * from any owner keep adding to.
     */
    private static final Map<UUID, Escudado> ESCUDOS = new HashMap<>();
    /** ultimo aviso de escudo enviado por alvo (limita a frequencia dos eventos). */
    private static final Map<UUID, Long> ESCUDO_AVISO = new HashMap<>();
    /** alvos erguidos pela mao de luz: dono e ate quando. */
    private record Erguido(UUID dono, long ate) {}
    /**
     * Keyed by the lifted target; the value records which owner's allies get the bonus and the end
     * time, so a newer lift simply replaces the entry.
     */
    private static final Map<UUID, Erguido> ERGUIDOS = new HashMap<>();
    /**
     * Shared counter for broto and tree ids sent to clients; novoId wraps it back to 1.
     */
    private static int proximoId = 1;

    /**
     * Empties every collection but leaves proximoId alone, so ids keep counting after a reset.
     */
    public static void limpar() {
        BROTOS.clear();
        CONTADOR.clear();
        ARVORES.clear();
        GENESES.clear();
        ESCUDOS.clear();
        ESCUDO_AVISO.clear();
        ERGUIDOS.clear();
    }

    /**
     * Drops only the leaving player's hit counter, shield and notice time; their brotos, tree,
     * genese and lifts stay in their collections and end through their own owner-online checks.
     */
    public static void saiu(UUID quem) {
        CONTADOR.remove(quem);
        ESCUDOS.remove(quem);
        ESCUDO_AVISO.remove(quem);
    }

    /** Varredura 1x/segundo: escudos que secaram, erguidos vencidos e avisos antigos. */
    public static void porSegundo(MinecraftServer servidor, long agora) {
        // The isEmpty guards skip the sweep when nothing is stored, which is the common case.
        if (!ESCUDOS.isEmpty()) {
            // A shield whose value has decayed to zero or below is dropped here even if no damage
            // ever reached it.
            ESCUDOS.values().removeIf(e -> e.escudo().valor(agora) <= 0.0);
        }
        if (!ERGUIDOS.isEmpty()) {
            ERGUIDOS.values().removeIf(e -> e.ate() <= agora);
        }
        if (!ESCUDO_AVISO.isEmpty()) {
            // Notice times older than 10 seconds are purged; avisoEscudo only compares against the
            // last 250 ms, so older entries no longer matter.
            ESCUDO_AVISO.values().removeIf(t -> agora - t > 10000L);
        }
    }

    /**
     * Returns the current value and advances; after handing out 1,000,000 the next call returns 1
     * again, so ids only need to be unique among effects alive at once.
     */
    private static int novoId() {
        int id = proximoId++;
        if (proximoId > 1_000_000) proximoId = 1;
        return id;
    }

    /**
     * Yields -1 when the UUID has no online player, which clients receive as the "o" field in
     * place of an entity id.
     */
    private static int idDe(UUID uuid) {
        ServerPlayer jogador = online(uuid);
        return jogador == null ? -1 : jogador.m_19879_();
    }

    /**
     * Null when the server reference or the UUID is null, or when nobody with that UUID is online;
     * every effect uses this to stop once its owner leaves.
     */
    private static ServerPlayer online(UUID uuid) {
        MinecraftServer servidor = HerdeiroServico.servidor();
        return servidor == null || uuid == null ? null : servidor.m_6846_().m_11259_(uuid);
    }

    // #endregion

    // #region cura e escudo de vida

    /**
     * Cura por fracao da vida maxima; o excedente vira escudo do alvo. Devolve a vida realmente recuperada.
     */
    public static double curar(ServerPlayer dono, LivingEntity alvo, double fracao) {
        // A missing target, or one that fails the first check, heals nothing and makes no shield.
        if (alvo == null || !alvo.m_6084_()) return 0.0;
        double vidaAntes = HerdeiroAlvos.vida(alvo);
        double vidaMax = HerdeiroAlvos.vidaMax(alvo);
        // partes[0] is the life actually restored (the return value), and a positive partes[1]
        // means part of the heal overflowed the maximum.
        double[] partes = HerdeiroAlvos.curarFracao(alvo, fracao);
        // Only a heal with a known owner can create a shield, and only when something overflowed.
        if (dono != null && partes[1] > 0.0) {
            escudo(dono, alvo, vidaAntes, vidaMax, vidaMax * fracao);
        }
        return partes[0];
    }

    /**
     * Needs the owner's "c_vida" level of at least 1; the cap (teto) comes from that level through
     * tetoEscudo.
     */
    private static void escudo(ServerPlayer dono, LivingEntity alvo, double vidaAntes, double vidaMax, double excedente) {
        int tc = HerdeiroServico.nivel(dono, "c_vida");
        if (tc < 1) return;
        long agora = System.currentTimeMillis();
        double teto = HerdeiroRegrasCombate.tetoEscudo(tc, criacao());
        // An existing shield that still has value is reused, so several healers stack into one
        // shield that keeps its first owner and start time.
        Escudado atual = ESCUDOS.get(alvo.m_20148_());
        // escudo seco recomeca com novo dono e novo inicio
        if (atual == null || atual.escudo.valor(agora) <= 0.0) {
            atual = new Escudado(new HerdeiroRegrasCombate.Escudo(), dono.m_20148_(), teto, agora);
            ESCUDOS.put(alvo.m_20148_(), atual);
        }
        // The shield keeps the highest level any contributor had, and that level later decides
        // whether breaking it heals nearby players.
        atual.escudo.nivel = Math.max(atual.escudo.nivel, tc);
        // The cap used is the larger of this healer's cap and the cap stored at creation, so a
        // weaker healer can't shrink a stronger shield; a true result forces a client notice right
        // away.
        if (atual.escudo.somar(vidaAntes, vidaMax, excedente, Math.max(teto, atual.teto), agora,
                criacao().vidaEscudoDuracao)) {
            avisoEscudo(alvo, atual, vidaMax, agora, true);
        }
    }

    /**
     * Sends "v" as the shield's fill fraction of the capped maximum, plus the total duration and
     * the elapsed time since the shield began.
     */
    private static void avisoEscudo(LivingEntity alvo, Escudado escudo, double vidaMax, long agora, boolean forcar) {
        Long ultimo = ESCUDO_AVISO.get(alvo.m_20148_());
        // Notices without forcar are throttled to one per 250 ms per target, which keeps a stream
        // of small hits from flooding the network.
        if (!forcar && ultimo != null && agora - ultimo < 250) return;
        ESCUDO_AVISO.put(alvo.m_20148_(), agora);
        // Example: vidaMax 20 and teto 0.5 give a capacity of 10, so a shield worth 4 is sent as v
        // = 0.4; the 1e-9 floor avoids dividing by zero when the max life is 0.
        double fracao = Math.max(1e-9, vidaMax * escudo.teto);
        HerdeiroRede.enviar(alvo, HerdeiroEvento.de("c_vida").com("a", alvo.m_19879_()).com("o", idDe(escudo.dono))
                .com("v", Math.min(1.0, escudo.escudo.valor(agora) / fracao))
                .com("dur", Math.max(0L, escudo.escudo.ateMs - escudo.inicio) / 1000.0)
                .ha(agora - escudo.inicio));
    }

    /** Cura vanilla que passa da vida maxima tambem vira escudo. */
    public static void curaVanilla(ServerPlayer quem, float quanto) {
        // Players without "c_vida" level 1 or more, and zero or negative heals, are ignored.
        if (HerdeiroServico.nivel(quem, "c_vida") < 1 || quanto <= 0.0f) return;
        double vida = HerdeiroAlvos.vida(quem);
        double max = HerdeiroAlvos.vidaMax(quem);
        // Only a heal that would pass the maximum makes a shield, and the whole heal amount is
        // passed as the excess; the player is both owner and target.
        if (vida + quanto > max) escudo(quem, quem, vida, max, quanto);
    }

    /**
     * O escudo absorve o dano recebido. Devolve o dano que sobrou.
     */
    public static double antesDoDanoEscudo(LivingEntity alvo, double quanto, long agora) {
        // Returns the damage unchanged when the target has no shield.
        if (ESCUDOS.isEmpty() || alvo == null) return quanto;
        Escudado ativo = ESCUDOS.get(alvo.m_20148_());
        if (ativo == null) return quanto;
        // A shield that decayed to zero is removed here without absorbing anything, so
        // porSegundo's sweep is not needed for correctness.
        if (ativo.escudo.valor(agora) <= 0.0) {
            ESCUDOS.remove(alvo.m_20148_());
            return quanto;
        }
        // absorver takes the damage from the shield and returns what got through, which is also
        // this method's result.
        double sobra = ativo.escudo.absorver(quanto, agora);
        // A value at or below 1e-9 counts as broken, so floating-point leftovers don't keep a zero
        // shield alive.
        if (ativo.escudo.valor(agora) <= 1e-9) {
            // quebrou
            ESCUDOS.remove(alvo.m_20148_());
            int niv = ativo.escudo.nivel;
            HerdeiroRede.enviar(alvo, HerdeiroEvento.de("c_vida_quebra").com("a", alvo.m_19879_())
                    .com("o", idDe(ativo.dono)).com("r", criacao().vidaQuebraRaio)
                    .pos("", alvo.m_20185_(), alvo.m_20186_(), alvo.m_20189_()).com("niv", niv));
            // Only shields of level 2 or more, on a server level, heal players around the spot
            // where they broke.
            if (niv >= 2 && alvo.m_9236_() instanceof ServerLevel nv) {
                Vec3 onde = alvo.m_20182_();
                // a cura da quebra roda depois do dano atual
                HerdeiroCampos.depois(0.0, () -> {
                    ServerPlayer dono = online(ativo.dono);
                    for (LivingEntity perto : HerdeiroAlvos.naArea(nv, onde, criacao().vidaQuebraRaio,
                            e -> e instanceof ServerPlayer)) {
                        // With the owner offline only the shielded target itself is healed;
                        // otherwise every living ally of the owner in range is healed, the target
                        // included when it qualifies.
                        boolean aliado = dono == null ? perto == alvo
                                : HerdeiroAlvos.aliadoVivo(dono, perto);
                        if (aliado) HerdeiroAlvos.curarFracao(perto, criacao().vidaQuebraCura);
                    }
                });
            }
        } else {
            // A surviving shield sends a throttled update so the client bar follows the absorbed
            // damage.
            avisoEscudo(alvo, ativo, HerdeiroAlvos.vidaMax(alvo), agora, false);
        }
        return sobra;
    }

    // #endregion

    // #region bonus de dano e acertos

    /**
     * Aliado do dono bate mais forte num alvo erguido pela mao de luz; chefe dentro de uma genese causa menos dano.
     */
    public static double antesDoDanoBonus(LivingEntity atacante, LivingEntity alvo, double quanto, long agora) {
        // The hand bonus and the genese reduction are applied in that order and multiply, so both
        // can affect one hit.
        double travessia = quanto;
        // The bonus applies only when a player hits a target whose lift has not expired and the
        // lifting owner is online and allied to that player.
        if (!ERGUIDOS.isEmpty() && alvo != null && atacante instanceof ServerPlayer jogador) {
            Erguido erguido = ERGUIDOS.get(alvo.m_20148_());
            if (erguido != null && erguido.ate() > agora) {
                ServerPlayer dono = online(erguido.dono());
                // Example: maoBonusAliado 0.25 turns a 100 damage hit into 125; a negative setting
                // is clamped to 0, giving no bonus.
                if (dono != null && HerdeiroAlvos.aliado(dono, jogador)) {
                    travessia *= (1.0 + Math.max(0.0, criacao().maoBonusAliado));
                }
            }
        }
        // Genese reduction only applies to non-player attackers that count as chiefs and stand in
        // a server level.
        if (GENESES.isEmpty() || atacante == null || atacante instanceof Player) return travessia;
        if (!HerdeiroAlvos.chefe(atacante) || !(atacante.m_9236_() instanceof ServerLevel nivelVivo)) return travessia;
        for (Genese trilha : GENESES) {
            if (trilha.contem(nivelVivo, atacante.m_20182_(), agora)) {
                // The first genese containing the attacker decides; example: geneseChefeDano 0.4
                // makes 100 damage into 60, and values of 1 or more cut it to 0.
                return travessia * Math.max(0.0, 1.0 - criacao().geneseChefeDano);
            }
        }
        return travessia;
    }

    /** Acertos diretos em inimigos contam para plantar um broto aos pes do atacante. */
    public static void aoAcertar(ServerPlayer atacante, LivingEntity alvo, boolean indireto) {
        // Indirect hits, missing targets and non-enemies don't count toward sprouting.
        if (indireto || alvo == null || !HerdeiroAlvos.inimigo(atacante, alvo)) return;
        // The counter is created on the first hit; acerto gets the time, the 200 value and the
        // configured hits per broto, and a true result plants a weak broto at the attacker's feet
        // with no arming delay.
        if (CONTADOR.computeIfAbsent(atacante.m_20148_(), u -> new HerdeiroRegrasCombate.ContadorBroto())
                .acerto(System.currentTimeMillis(), 200, criacao().brotoACadaGolpes)) {
            plantar(atacante, atacante.m_284548_(), atacante.m_20182_(), false, 0.0);
        }
    }

    // #endregion

    // #region brotos

    /** Planta um broto; acima do limite do dono, os mais antigos murcham. */
    public static Broto plantar(ServerPlayer dono, ServerLevel nv, Vec3 onde, boolean forte, double preparo) {
        // Every broto reads the configuration at creation, so later config changes affect only new
        // brotos and the live checks in passo.
        HerdeiroConfig.Criacao c = criacao();
        java.util.List<Broto> meus = new java.util.ArrayList<>();
        for (Broto b : BROTOS) {
            if (b.dono.equals(dono.m_20148_()) && !b.acabou) meus.add(b);
        }
        // BROTOS is in creation order, so meus starts with the oldest; example: brotosMax 3 with
        // three live brotos murches the oldest, leaving two before the new one makes three. A max
        // below 1 is treated as 1.
        while (meus.size() >= Math.max(1, c.brotosMax)) {
            meus.remove(0).murchar();
        }
        int tv = HerdeiroServico.nivel(dono, "c_terraviva");
        long agora = System.currentTimeMillis();
        // Example: preparo 0.5 gives pronto = now + 500 ms and the lifetime brotoVida starts
        // counting from there, so the arming delay does not eat into it.
        long pronto = agora + Math.round(Math.max(0.0, preparo) * 1000.0);
        // armaEm adds 0.12 s on top of the preparation, so a prepared broto arms 620 ms after
        // creation when preparo is 0.5; an unprepared one is armed at once.
        Broto broto = new Broto(novoId(), dono.m_20148_(), nv, onde, pronto + Math.round(c.brotoVida * 1000.0), forte,
                tv, HerdeiroServico.tem(dono, "c_transmutacao"), HerdeiroServico.tem(dono, "c_polinizacao"),
                agora, Math.max(0.0, preparo),
                preparo > 0.0 ? agora + Math.round((preparo + 0.12) * 1000.0) : agora);
        // Registering it with HerdeiroCampos is what makes passo run; the first client notice goes
        // out after that.
        BROTOS.add(broto);
        HerdeiroCampos.vivo(broto);
        broto.aviso(false);
        return broto;
    }

    /** Broto no chao: cura o aliado que pisa nele ou prende o inimigo. */
    public static final class Broto implements HerdeiroCampos.Vivo {
        final int id;
        final UUID dono;
        final ServerLevel lv;
        final Vec3 pos;
        /**
         * Not final because transmutar shortens it for each projectile it swallows.
         */
        long ate;
        final boolean forte;
        final int tv;
        final boolean transmuta;
        final boolean poliniza;
        final long nasceu;
        final long armaEm;
        final double prep;
        /**
         * Set by murchar and by every flowering, so other code can skip spent brotos still listed
         * in BROTOS.
         */
        boolean acabou;
        /**
         * Starts false so the owner doesn't trigger a broto planted under their own feet; it turns
         * true once the owner is farther than the step radius.
         */
        boolean donoSaiu;

        Broto(int id, UUID dono, ServerLevel lv, Vec3 pos, long ate, boolean forte, int tv, boolean transmuta,
              boolean poliniza, long nasceu, double prep, long armaEm) {
            this.id = id;
            this.dono = dono;
            this.lv = lv;
            this.pos = pos;
            this.ate = ate;
            this.forte = forte;
            this.tv = tv;
            this.transmuta = transmuta;
            this.poliniza = poliniza;
            this.nasceu = nasceu;
            this.prep = prep;
            this.armaEm = armaEm;
        }

        /**
         * "dur" is the remaining lifetime after preparation, computed from ate, so a notice sent
         * after transmutation shows the shortened life.
         */
        void aviso(boolean morte) {
            long agora = System.currentTimeMillis();
            HerdeiroEvento ev = HerdeiroEvento.de("c_broto").com("id", id)
                    .pos("", pos.f_82479_, pos.f_82480_, pos.f_82481_)
                    .com("prep", prep)
                    .com("dur", Math.max(0L, ate - nasceu) / 1000.0 - prep)
                    .com("forte", forte).com("tv", tv >= 1).com("morte", morte)
                    .ha(agora - nasceu);
            ServerPlayer o = online(dono);
            if (o != null) ev.com("o", o.m_19879_());
            HerdeiroRede.enviar(lv, pos, ev);
        }

        /**
         * Idempotent: only the first call sends the end event; it doesn't remove the broto from
         * BROTOS.
         */
        void murchar() {
            if (acabou) return;
            acabou = true;
            HerdeiroRede.enviar(lv, pos, HerdeiroEvento.de("c_broto_fim").com("id", id)
                    .pos("", pos.f_82479_, pos.f_82480_, pos.f_82481_));
        }

        /**
         * Check order matters: expiry, owner presence, arming, the Anjo field, transmutation, then
         * the step test; returning false ends the broto.
         */
        @Override
        public boolean passo(MinecraftServer s, long agora) {
            // Brotos already spent by another path (planting over the limit, flowering) end here
            // on the next step.
            if (acabou) return false;
            if (agora >= ate) {
                murchar();
                return false;
            }
            ServerPlayer dono = online(this.dono);
            // A broto needs its owner online and in its own level; otherwise it murches.
            if (dono == null || dono.m_9236_() != lv) {
                murchar();
                return false;
            }
            // Before armaEm nothing can trigger it, not even an Anjo field.
            if (agora < armaEm) return true; // ainda carregando
            HerdeiroConfig.Valores cfgNow = HerdeiroConfig.get();
            // broto dentro de um campo do Anjo vira primavera
            if (cfgNow.trindade.ligada && EfeitosAnjo.campoEm(lv, pos) != null) {
                primavera(dono);
                return false;
            }
            // Transmutation may use up the remaining life and murch the broto, hence the acabou
            // check right after.
            if (transmuta) transmutar(dono, agora);
            if (acabou) return false;
            double raioPisa = cfgNow.criacao.brotoRaioPisar;
            // Distances are compared squared; example: radius 1.5 is compared against 2.25.
            if (!donoSaiu
                    && dono.m_20182_().m_82557_(pos) > raioPisa * raioPisa) {
                donoSaiu = true; // a partir dai o proprio dono tambem ativa o broto
            }
            LivingEntity aliadoPerto = null;
            LivingEntity inimigoPerto = null;
            // Only the first ally and the first enemy found are kept; the else keeps one entity
            // from filling both slots.
            for (LivingEntity perto : HerdeiroAlvos.naArea(lv, pos, raioPisa, e -> true)) {
                if (perto == dono && !donoSaiu) continue;
                if (aliadoPerto == null && HerdeiroAlvos.aliadoVivo(dono, perto)) {
                    aliadoPerto = perto;
                } else if (inimigoPerto == null && HerdeiroAlvos.inimigo(dono, perto)) {
                    inimigoPerto = perto;
                }
            }
            // An ally in range wins over an enemy in range: the broto heals and is spent without
            // rooting anyone.
            if (aliadoPerto != null) {
                florescerCura(dono, aliadoPerto, false);
                return false;
            }
            if (inimigoPerto != null) {
                florescerEspinhos(dono, inimigoPerto, false);
                return false;
            }
            return true;
        }

        /**
         * Marks the broto spent before healing, then reports the real amount restored; the strong
         * variant uses brotoLuzCura.
         */
        void florescerCura(ServerPlayer dono, LivingEntity entra, boolean primavera) {
            // Setting acabou first makes the next passo end this broto even when called from
            // primavera.
            acabou = true;
            double cura = curar(dono, entra, forte ? criacao().brotoLuzCura : criacao().brotoCura);
            HerdeiroRede.enviar(lv, pos, HerdeiroEvento.de("c_broto_flor").com("id", id)
                    .pos("", pos.f_82479_, pos.f_82480_, pos.f_82481_).com("tipo", "cura")
                    .ids("lista", List.of(entra.m_19879_())).com("forte", forte)
                    .com("prim", primavera).com("dur", 0.0)
                    .com("tv", tv >= 1).com("v", cura));
            if (poliniza) polinizar(dono, entra, null);
        }

        /**
         * Roots the stepping enemy and every enemy of the owner within brotoPrendeRaio of it.
         */
        void florescerEspinhos(ServerPlayer dono, LivingEntity alvo, boolean primavera) {
            acabou = true;
            HerdeiroConfig.Criacao c = criacao();
            // The base hold time depends on forte, and a "c_terraviva" level of 1 or more adds
            // terraPrendeExtra seconds.
            double segura = (forte ? c.brotoLuzPrende : c.brotoPrende) + (tv >= 1 ? c.terraPrendeExtra : 0);
            java.util.List<Integer> prendidos = new java.util.ArrayList<>();
            java.util.List<LivingEntity> alvos = new java.util.ArrayList<>();
            alvos.add(alvo);
            // inimigos em volta do alvo tambem sao presos
            for (LivingEntity perto : HerdeiroAlvos.naArea(lv, alvo.m_20182_(),
                    c.brotoPrendeRaio, e -> e != alvo && HerdeiroAlvos.inimigo(dono, e))) {
                alvos.add(perto);
            }
            // This duration, computed for the first target, is only sent to clients; each target's
            // own stun is recomputed below with its own player flag.
            double segundos = HerdeiroRegrasCombate.controle(segura,
                    alvo instanceof Player, HerdeiroConfig.get().pvp);
            for (LivingEntity atingido : alvos) {
                prendidos.add(atingido.m_19879_());
                // Targets that can't be controlled get their combo interrupted instead of a stun.
                if (HerdeiroAlvos.controlavel(atingido)) {
                    HerdeiroAlvos.atordoar(atingido,
                            HerdeiroRegrasCombate.controle(segura, atingido instanceof Player, HerdeiroConfig.get().pvp));
                } else {
                    HerdeiroAlvos.interromperCombo(atingido);
                }
                // With "c_terraviva" each rooted target also takes ki-scaled damage once, using
                // the per-second factor.
                if (tv >= 1) {
                    HerdeiroAlvos.dano(dono, atingido,
                            HerdeiroAlvos.danoKi(dono, atingido) * c.terraDanoXKiPorSegundo,
                            "c_terraviva");
                }
            }
            HerdeiroRede.enviar(lv, pos, HerdeiroEvento.de("c_broto_flor").com("id", id)
                    .pos("", pos.f_82479_, pos.f_82480_, pos.f_82481_).com("tipo", "espinhos")
                    .ids("lista", prendidos).com("forte", forte).com("prim", primavera)
                    .com("dur", segundos).com("tv", tv >= 1).com("v", 0.0));
        }

        /**
         * Primavera: o broto floresce para o primeiro aliado e o primeiro inimigo por perto, repetindo
         * em rodadas a cada meio segundo.
         */
        void primavera(ServerPlayer dono) {
            // Primavera spends the broto at once; the rounds below run from the captured position
            // even after the broto is gone.
            acabou = true;
            HerdeiroConfig.Criacao c = criacao();
            Vec3 miolo = pos;
            // One round: the first living ally and the first enemy in brotoPrendeRaio around the
            // broto each get a flowering; both can happen in the same round.
            Runnable trinco = () -> {
                LivingEntity melhorAliado = null, proximoMal = null;
                for (LivingEntity onde : HerdeiroAlvos.naArea(lv, miolo, c.brotoPrendeRaio, e -> true)) {
                    if (melhorAliado == null && HerdeiroAlvos.aliadoVivo(dono, onde)) {
                        melhorAliado = onde;
                    } else if (proximoMal == null && HerdeiroAlvos.inimigo(dono, onde)) {
                        proximoMal = onde;
                    }
                }
                if (melhorAliado != null) florescerCura(dono, melhorAliado, true);
                if (proximoMal != null) florescerEspinhos(dono, proximoMal, true);
                // A round with no one in range still sends an empty heal flowering so clients show
                // the bloom.
                if (melhorAliado == null && proximoMal == null) {
                    HerdeiroRede.enviar(lv, miolo, HerdeiroEvento.de("c_broto_flor").com("id", id)
                            .pos("", miolo.f_82479_, miolo.f_82480_, miolo.f_82481_)
                            .com("tipo", "cura").ids("lista", List.of()).com("forte", forte)
                            .com("prim", true).com("dur", 0.0).com("tv", tv >= 1).com("v", 0.0));
                }
            };
            // The primavera notice is centred on the Anjo field when there is one, and carries the
            // broto position as its point.
            EfeitosAnjo.Campo campo = EfeitosAnjo.campoEm(lv, pos);
            Vec3 aviso = campo != null ? campo.centro() : miolo;
            HerdeiroRede.enviar(lv, miolo, HerdeiroEvento.de("t_primavera").com("o", dono.m_19879_())
                    .pos("", aviso.f_82479_, aviso.f_82480_, aviso.f_82481_)
                    .pts("pts", List.of(new double[] { miolo.f_82479_, miolo.f_82480_, miolo.f_82481_ })));
            // The first round runs now and each further round at 0.5 s steps; example: 3 rounds
            // run at 0, 0.5 and 1.0 s.
            int rodadas = HerdeiroRegrasCombate.florescer(true, true);
            trinco.run();
            for (int extra = 1; extra < rodadas; extra++) {
                HerdeiroCampos.depois(0.5 * extra, trinco);
            }
        }

        /**
         * Transmutacao: o broto engole projeteis de ki inimigos proximos e cura os aliados em volta;
         * cada projetil encurta a vida do broto.
         */
        void transmutar(ServerPlayer ri, long agora) {
            // Each swallowed projectile is discarded, heals the owner's living allies within
            // polinizacaoRaio of the broto, and costs broto lifetime.
            HerdeiroConfig.Criacao c = criacao();
            // The capture radius is transmutacaoRaio, while the heal uses polinizacaoRaio, so the
            // two can differ.
            for (AbstractKiProjectile tiro : kiPerto(lv, pos, c.transmutacaoRaio, ri)) {
                Vec3 de = tiro.m_20182_();
                tiro.m_146870_();
                java.util.List<Integer> alvos = new java.util.ArrayList<>();
                for (LivingEntity aliado : HerdeiroAlvos.naArea(lv, pos, c.polinizacaoRaio,
                        e -> HerdeiroAlvos.aliadoVivo(ri, e))) {
                    curar(ri, aliado, c.transmutacaoCura);
                    alvos.add(aliado.m_19879_());
                }
                HerdeiroRede.enviar(lv, pos, HerdeiroEvento.de("c_transmuta").com("o", ri.m_19879_())
                        .pos("", de.f_82479_, de.f_82480_, de.f_82481_)
                        .pos("p2", pos.f_82479_, pos.f_82480_, pos.f_82481_).ids("lista", alvos));
                // Example: transmutacaoCusto 0.5 removes 500 ms per projectile; once ate falls to
                // now or earlier the broto murches and the rest of the list is left alone.
                ate -= Math.round(c.transmutacaoCustoVida * 1000.0);
                if (agora >= ate) {
                    murchar();
                    return;
                }
            }
        }

        /**
         * Runs when HerdeiroCampos ends this broto; the removal from BROTOS is the only cleanup
         * done here.
         */
        @Override
        public void fim(MinecraftServer s) {
            BROTOS.remove(this);
        }
    }

    /** Projeteis de ki inimigos cuja trajetoria passa a menos de {@code raio} do centro. */
    static java.util.List<AbstractKiProjectile> kiPerto(ServerLevel nv, Vec3 c, double raio, ServerPlayer ri) {
        // Returns projectiles not yet removed whose swept path passes within raio of the point
        // raised by 0.5.
        java.util.List<AbstractKiProjectile> out = new java.util.ArrayList<>();
        // The search box is widened by 8 beyond the radius so projectiles centred outside it but
        // heading through it are still found.
        AABB caixa = new AABB(c, c).m_82400_(raio + 8.0);
        for (AbstractKiProjectile tiro : nv.m_45976_(AbstractKiProjectile.class, caixa)) {
            if (tiro.m_213877_()) continue;
            Entity dono = tiro.m_19749_();
            // Projectiles of ri itself and of players allied to ri are skipped; those fired by
            // non-players or non-allied players are kept.
            if (dono == ri) continue;
            if (dono instanceof ServerPlayer odono && HerdeiroAlvos.aliado(ri, odono)) continue;
            Vec3 atual = tiro.m_20182_();
            // segmento percorrido pelo projetil em volta da posicao atual
            Vec3 vel = tiro.m_20184_();
            // The half-segment length is the velocity scaled by 5 ticks' worth at 20 tps; example:
            // at 20 tps it is 5, at 10 tps it is 10, and it never drops below 1.
            double dist = Math.max(1.0, 20.0 / HerdeiroCampos.tps() * 5.0);
            Vec3 depois = atual.m_82549_(vel.m_82490_(dist));
            Vec3 antes = atual.m_82546_(vel.m_82490_(dist));
            double[] inicioSeg = { antes.f_82479_, antes.f_82480_, antes.f_82481_ };
            double[] fimSeg = { depois.f_82479_, depois.f_82480_, depois.f_82481_ };
            double[] broto = { c.f_82479_, c.f_82480_ + 0.5, c.f_82481_ };
            // The segment runs from the projectile's position minus the scaled velocity to plus
            // it, so a fast projectile between two steps is not missed.
            if (HerdeiroRegrasCombate.distSegmento3d(inicioSeg, fimSeg, broto) <= raio) out.add(tiro);
        }
        return out;
    }

    /**
     * Polinizacao: ao curar um aliado, repassa a cura ao aliado vivo mais proximo dentro do raio.
     * {@code ja} impede repetir o mesmo alvo numa cadeia.
     */
    static void polinizar(ServerPlayer dono, LivingEntity curado, Set<UUID> ja) {
        // Does nothing unless the owner has "c_polinizacao" and the healed entity is in a server
        // level.
        if (!HerdeiroServico.tem(dono, "c_polinizacao") || !(curado.m_9236_() instanceof ServerLevel nv)) return;
        HerdeiroConfig.Criacao c = criacao();
        LivingEntity perto = null;
        double menor = Double.MAX_VALUE;
        for (LivingEntity cand : HerdeiroAlvos.naArea(nv, curado.m_20182_(), c.polinizacaoRaio,
                e -> e != curado && HerdeiroAlvos.aliadoVivo(dono, e))) {
            // With a shared set, each entity receives pollen at most once per chain; a null set
            // adds no exclusion.
            if (ja != null && ja.contains(cand.m_20148_())) continue;
            double d2 = cand.m_20280_(curado);
            if (d2 < menor) {
                menor = d2;
                perto = cand;
            }
        }
        if (perto == null) return;
        // The chosen entity is added before healing, so later calls with the same set skip it.
        if (ja != null) ja.add(perto.m_20148_());
        double quanto = curar(dono, perto, c.polinizacaoCura);
        Vec3 origem = curado.m_20182_(), ponto = perto.m_20182_();
        HerdeiroRede.enviar(nv, origem, HerdeiroEvento.de("c_polen").com("o", dono.m_19879_())
                .pts("pts", List.of(new double[] { origem.f_82479_, origem.f_82480_, origem.f_82481_,
                        ponto.f_82479_, ponto.f_82480_, ponto.f_82481_ }))
                .com("a", perto.m_19879_()).com("v", quanto));
    }

    /** Um nao-jogador que morre perto de um broto faz nascer outro (terra viva nivel 2+). */
    public static void morreuPerto(LivingEntity morreu) {
        // Only a broto in the same level, still alive, within terraBrotoNaMorteRaio of the death,
        // whose owner is online with "c_terraviva" level 2 or more, can sprout.
        if (BROTOS.isEmpty() || !(morreu.m_9236_() instanceof ServerLevel nv)) return;
        double raio = criacao().terraBrotoNaMorteRaio;
        // Iterates a copy because plantar adds to BROTOS during the loop.
        for (Broto b : new ArrayList<>(BROTOS)) {
            if (b.acabou || b.lv != nv) continue;
            if (b.pos.m_82557_(morreu.m_20182_()) > raio * raio) continue;
            ServerPlayer dono = online(b.dono);
            // Player deaths, the owner's included, never sprout a broto.
            if (dono == null || HerdeiroServico.nivel(dono, "c_terraviva") < 2) continue;
            if (morreu == dono || morreu instanceof Player) continue;
            plantar(dono, nv, morreu.m_20182_(), false, 0.0);
            // At most one new broto per death: the first matching broto wins.
            return;
        }
    }

    /** Broto ativo de outro dono que nao {@code porQuem}, dentro do raio. */
    static Broto brotoPerto(ServerLevel nv, Vec3 c, double raio, UUID porQuem) {
        // Distances compared squared; returns the first match in creation order or null.
        for (Broto b : BROTOS) {
            if (!b.acabou && b.lv == nv && !b.dono.equals(porQuem)
                    && b.pos.m_82557_(c) <= raio * raio) return b;
        }
        return null;
    }

    static UUID donoDo(Broto b) {
        return b.dono;
    }

    public static int brotosVivos() {
        return BROTOS.size();
    }

    // #endregion

    // #region genese

    private static final class Genese implements HerdeiroCampos.Vivo {
        /**
         * A damaging field fixed where it was cast; it hurts non-player enemies each step, strips
         * chiefs' buffs once a second and, through geneseSalva, saves each allied player once.
         */
        final UUID dono;
        final ServerLevel lv;
        final Vec3 centro;
        final double raio;
        final long ate;
        final int tv;
        /**
         * geneseSalva fills this set, so the once-per-player rule holds per field, not across
         * fields.
         */
        final Set<UUID> salvos = new HashSet<>(); // cada jogador e salvo uma vez
        long proximoBons;

        Genese(UUID dono, ServerLevel lv, Vec3 centro, double raio, long ate, int tv) {
            this.dono = dono;
            this.lv = lv;
            this.centro = centro;
            this.raio = raio;
            this.ate = ate;
            this.tv = tv;
        }

        /**
         * Requires the field not to have expired, the same level, and a squared distance inside
         * the radius.
         */
        boolean contem(ServerLevel nv, Vec3 onde, long agora) {
            return agora < ate && nv == lv && onde.m_82557_(centro) <= raio * raio;
        }

        @Override
        public boolean passo(MinecraftServer s, long agora) {
            // Expiry or the owner going offline or changing level ends the field.
            if (agora >= ate) return false;
            ServerPlayer dono = online(this.dono);
            if (dono == null || dono.m_9236_() != lv) return false;
            HerdeiroConfig.Criacao c = criacao();
            // The bons flag is true at most once per 1000 ms, the only cadence at which chiefs
            // lose buffs.
            boolean bons = agora >= proximoBons;
            if (bons) proximoBons = agora + 1000;
            for (LivingEntity alvo : HerdeiroAlvos.naArea(lv, centro, raio,
                    e -> HerdeiroAlvos.inimigo(dono, e))) {
                // Players and already condemned targets are never damaged by the field.
                if (alvo instanceof Player) continue;
                if (HerdeiroPo.condenado(alvo)) continue;
                // chefe nao sofre dano da genese; perde os bons 1x por segundo
                if (HerdeiroAlvos.chefe(alvo)) {
                    if (bons) HerdeiroAlvos.tirarBons(alvo);
                    continue;
                }
                // Damage comes from a field fraction sized for a 250 ms step; "c_terraviva" level
                // 1 or more adds the ki-scaled per-second damage for the same step.
                double dano = HerdeiroAlvos.parteGenese(dono, alvo,
                        HerdeiroRegrasCombate.geneseFracao(false, HerdeiroAlvos.fenda(alvo), c), 250L);
                if (tv >= 1) {
                    dano += HerdeiroAlvos.danoKi(dono, alvo) * HerdeiroRegrasCombate.porPasso(
                            c.terraDanoXKiPorSegundo, 250L);
                }
                // When this step's damage would bring the target down and the condemnation
                // succeeds, the target is purified instead of damaged.
                if (HerdeiroRegrasCombate.derruba(HerdeiroAlvos.vida(alvo), dano)
                        && HerdeiroPo.condenar(dono, alvo, 0.8, "c_genese", null)) {
                    HerdeiroRede.enviar(lv, alvo.m_20182_(), HerdeiroRede.alvo(HerdeiroEvento.de("c_purifica"), alvo, false)
                            .com("o", dono.m_19879_()));
                    continue;
                }
                // The position is taken before dealing damage so the purify event still has a
                // place if the target dies.
                Vec3 onde = alvo.m_20182_();
                HerdeiroAlvos.dano(dono, alvo, dano, "c_genese");
                if (!alvo.m_6084_() || alvo.m_21224_()) {
                    HerdeiroRede.enviar(lv, onde, HerdeiroRede.alvo(HerdeiroEvento.de("c_purifica"), alvo, false)
                            .com("o", dono.m_19879_()));
                }
            }
            return true;
        }

        @Override
        public void fim(MinecraftServer s) {
            GENESES.remove(this);
        }
    }

    /** Jogador aliado ao dono de uma genese que o contem sobrevive uma vez com 1 de vida. */
    public static boolean geneseSalva(ServerPlayer caido, DamageSource origem) {
        // Only applies when some field exists and the damage source qualifies for a save.
        if (GENESES.isEmpty() || !HerdeiroAlvos.salvavel(origem, caido)) return false;
        long agora = System.currentTimeMillis();
        for (Genese b : GENESES) {
            // Skips fields that don't contain the player or already saved them.
            if (!b.contem(caido.m_284548_(), caido.m_20182_(), agora) || b.salvos.contains(caido.m_20148_())) {
                continue;
            }
            ServerPlayer au = online(b.dono);
            if (au == null || !HerdeiroAlvos.aliado(au, caido)) continue;
            // Recorded before setting life so this field won't save the same player again.
            b.salvos.add(caido.m_20148_());
            // Life is set to 1 now and again a tick later, in case the same tick lowers it after
            // this call.
            HerdeiroAlvos.definirVida(caido, 1.0);
            // reforca a vida no proximo tick
            HerdeiroCampos.depois(0.0, () -> { if (caido.m_6084_()) HerdeiroAlvos.definirVida(caido, 1.0); });
            return true;
        }
        return false;
    }

    // #endregion

    // #region acoes

    /** Executa a acao; devolve null se executou ou o motivo de nao ter executado. */
    public static String usar(ServerPlayer jogador, String habilidade) {
        // Unknown ability names return "bloqueado"; null means the cast went through.
        return switch (habilidade) {
            case "c_broto" -> broto(jogador);
            case "c_mao" -> mao(jogador);
            case "c_florada" -> florada(jogador);
            case "c_arvore" -> arvore(jogador);
            case "c_genese" -> genese(jogador);
            default -> "bloqueado";
        };
    }

    /** Broto de luz forte onde o jogador mira. */
    static String broto(ServerPlayer dono) {
        // The strong broto uses brotoLuzPreparo, so it arms after that delay plus 0.12 s.
        HerdeiroConfig.Criacao c = criacao();
        // The aim point is computed before charging, so a failed charge wastes nothing.
        Vec3 onde = HerdeiroAlvos.pontoMirado(dono, c.brotoLuzAlcance);
        if (!HerdeiroServico.cobrar(dono, "c_broto")) return "sem_ki";
        HerdeiroAlvos.pose(dono, "ki.kienzan_fire", false);
        plantar(dono, dono.m_284548_(), onde, true, c.brotoLuzPreparo);
        return null;
    }

    /** Mao de luz: ergue os inimigos no cone; chefes perdem postura e tem o combo interrompido. */
    static String mao(ServerPlayer dono) {
        // Chiefs are lifted differently from other targets: they lose posture and their combo
        // instead.
        HerdeiroConfig.Criacao c = criacao();
        java.util.List<LivingEntity> alvo = HerdeiroAlvos.noCone(dono, c.maoAlcance, c.maoCone,
                c.maoAlvos, e -> HerdeiroAlvos.inimigo(dono, e));
        // No target in the cone returns "sem_alvo" before ki is charged.
        if (alvo.isEmpty()) return "sem_alvo";
        if (!HerdeiroServico.cobrar(dono, "c_mao")) return "sem_ki";
        HerdeiroAlvos.pose(dono, "ki.bigbang_cast", false);

        // Clients get normal targets with their positions and chiefs in a separate list.
        List<Integer> ids = new java.util.ArrayList<>();
        List<Integer> idsChefes = new java.util.ArrayList<>();
        List<double[]> recuo = new java.util.ArrayList<>();
        for (LivingEntity n : alvo) {
            if (HerdeiroAlvos.chefe(n)) {
                idsChefes.add(n.m_19879_());
            } else {
                ids.add(n.m_19879_());
                recuo.add(new double[] { n.m_20185_(), n.m_20186_(), n.m_20189_() });
            }
        }

        HerdeiroRede.enviar(dono, HerdeiroRede.de("c_mao", dono)
                .ids("lista", ids).pts("pts", recuo)
                .ids("lista2", idsChefes)
                .com("prep", c.maoPreparo).com("dur", c.maoSegura).com("alt", c.maoAltura));

        // The lift runs after maoPreparo with the target list captured at cast time, so targets
        // that died or changed level meanwhile are skipped.
        HerdeiroCampos.depois(c.maoPreparo, () -> {
            HerdeiroAlvos.pose(dono, "ki.bigbang_fire", false);
            for (LivingEntity n : alvo) {
                if (!n.m_6084_() || n.m_9236_() != dono.m_9236_()) continue;
                // Uncontrollable non-chiefs are skipped; uncontrollable chiefs take posture damage
                // equal to maoChefePostura times their maximum posture.
                if (!HerdeiroAlvos.controlavel(n)) {
                    if (!HerdeiroAlvos.chefe(n)) continue;
                    try {
                        // Posture damage is skipped when the maximum is missing or not positive.
                        BigDecimal maxPostura = ChampionsPostureService.maximum(n);
                        if (maxPostura != null && maxPostura.signum() > 0) {
                            ChampionsPostureService.applyPostureDamage(dono, n,
                                    maxPostura.multiply(BigDecimal.valueOf(c.maoChefePostura)),
                                    UUID.randomUUID(), ChampionsPostureService.SourceType.KI);
                        }
                    } catch (RuntimeException | LinkageError e) {
                        // a postura e auxiliar; falhar nela nao derruba a mao de luz
                    }
                    // The combo is interrupted even when the posture call failed.
                    HerdeiroAlvos.interromperCombo(n);
                    continue;
                }
                erguer(dono, n);
            }
        });
        return null;
    }

    /** Segura o alvo no ar enquanto dura o controle e o derruba com dano ao soltar. */
    private static void erguer(ServerPlayer dono, LivingEntity alvo) {
        // Records the lift, stuns the target and, for non-players, holds it in the air until the
        // control time ends.
        HerdeiroConfig.Criacao c = criacao();
        boolean jogador = alvo instanceof Player;
        double controle = HerdeiroRegrasCombate.controle(c.maoSegura, jogador, HerdeiroConfig.get().pvp);
        // Example: a control time of 1.5 s puts the end 1500 ms from now; the same time drives the
        // stun and the lift.
        long ate = System.currentTimeMillis() + Math.round(controle * 1000.0);
        Erguido erguido = new Erguido(dono.m_20148_(), ate);
        // Replacing any previous entry lets fim see whether a newer lift took over.
        ERGUIDOS.put(alvo.m_20148_(), erguido);
        HerdeiroAlvos.atordoar(alvo, controle);
        // Players are only stunned; non-players lose gravity and are moved up by maoAltura.
        Vec3 onde = alvo.m_20182_().m_82520_(0.0, c.maoAltura, 0.0);
        if (!jogador) {
            HerdeiroAlvos.semGravidade(alvo);
            alvo.m_6021_(onde.f_82479_, onde.f_82480_, onde.f_82481_);
        }
        // Each step zeroes a non-player's velocity and keeps the lift alive until the end time or
        // until the target passes the first check.
        HerdeiroCampos.vivo(new HerdeiroCampos.Vivo() {
            @Override
            public boolean passo(MinecraftServer s, long agora) {
                if (agora < ate && alvo.m_6084_()) {
                    if (!jogador) {
                        alvo.m_20256_(Vec3.f_82478_);
                        alvo.f_19864_ = true;
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void fim(MinecraftServer s) {
                // Unless a newer lift holds the target, gravity is restored even when the target died.
                Erguido atual = ERGUIDOS.get(alvo.m_20148_());
                if (atual == null || atual == erguido) {
                    ERGUIDOS.remove(alvo.m_20148_());
                    HerdeiroAlvos.comGravidade(alvo);
                }
                // Targets that fail the first check skip the drop and the damage.
                if (!alvo.m_6084_()) return;
                // The target is pushed downward, and takes ki-scaled damage only when the owner
                // passes the same check and is in its level.
                alvo.m_20334_(0.0, -1.4, 0.0);
                alvo.f_19864_ = true;
                if (dono.m_6084_() && dono.m_9236_() == alvo.m_9236_()) {
                    HerdeiroAlvos.dano(dono, alvo, HerdeiroAlvos.danoKi(dono, alvo) * c.maoDanoXKi, "c_mao");
                }
            }
        });
    }

    /**
     * Florada: cura os aliados no raio, levanta os caidos e tira um efeito negativo de cada um.
     */
    static String florada(ServerPlayer dono) {
        // Allies are collected before charging, so someone who leaves the radius during
        // preparation is still healed later.
        HerdeiroConfig.Criacao c = criacao();
        ServerLevel nv = dono.m_284548_();
        java.util.List<ServerPlayer> caidos = new java.util.ArrayList<>();
        // Skips players failing the first check and those for which the second check is true.
        for (ServerPlayer au : nv.m_6907_()) {
            if (!au.m_6084_() || au.m_5833_()) continue;
            if (au.m_20270_(dono) <= c.floradaRaio && HerdeiroAlvos.aliado(dono, au)) {
                caidos.add(au);
            }
        }
        if (!HerdeiroServico.cobrar(dono, "c_florada")) return "sem_ki";

        HerdeiroAlvos.pose(dono, "ki.explosion_fire", false);
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        java.util.List<Integer> lev = new java.util.ArrayList<>();
        java.util.List<double[]> pos = new java.util.ArrayList<>();
        for (ServerPlayer au : caidos) {
            ids.add(au.m_19879_());
            pos.add(new double[] { au.m_20185_(), au.m_20186_(), au.m_20189_() });
            // Fallen allies are also listed in "lev" so clients can show the revive.
            if (HerdeiroAlvos.caido(au)) lev.add(au.m_19879_());
        }
        HerdeiroRede.enviar(nv, dono.m_20182_(), HerdeiroRede.de("c_florada", dono)
                .pos("", dono.m_20185_(), dono.m_20186_(), dono.m_20189_())
                .com("r", c.floradaRaio)
                .com("prep", c.floradaPreparo)
                .com("atraso", c.floradaAtraso)
                .ids("lista", ids)
                .pts("pts", pos)
                .ids("lev", lev));

        // Runs after preparation plus delay; allies that failed the first check or changed level
        // meanwhile are skipped.
        HerdeiroCampos.depois(c.floradaPreparo + c.floradaAtraso, () -> {
            // Shared across the pollination pass so each ally receives pollen at most once.
            Set<UUID> contaminada = new HashSet<>();
            for (ServerPlayer au : caidos) {
                if (!au.m_6084_() || au.m_9236_() != nv) continue;
                boolean caido = HerdeiroAlvos.caido(au);
                if (caido) HerdeiroAlvos.levantarCaido(dono, au, c.floradaCura);
                // Fallen allies are revived and then healed with floradaLevantaExtra added;
                // example: 0.3 + 0.2 heals half of max life.
                curar(dono, au, c.floradaCura + (caido ? c.floradaLevantaExtra : 0));
                HerdeiroAlvos.tirarUmNegativo(au);
            }
            // Pollination runs after all direct heals and starts from each collected ally that
            // passes the first check.
            if (HerdeiroServico.tem(dono, "c_polinizacao")) {
                for (ServerPlayer au : caidos) if (au.m_6084_()) polinizar(dono, au, contaminada);
            }
        });
        return null;
    }

    /**
     * Arvore de luz: nasce onde o jogador mira, atira no inimigo mais proximo e cura os aliados em volta.
     */
    static String arvore(ServerPlayer dono) {
        // Only one tree per owner is kept; casting again replaces the previous one after the new
        // preparation.
        HerdeiroConfig.Criacao c = criacao();
        Vec3 onde = HerdeiroAlvos.pontoMirado(dono, c.arvoreAlcance);
        if (!HerdeiroServico.cobrar(dono, "c_arvore")) return "sem_ki";
        HerdeiroAlvos.pose(dono, "ki.kienzan_fire", false);
        ServerLevel nv = dono.m_284548_();
        // The id is taken now so the cast event and the later tree share it.
        int id = novoId();
        int tv = HerdeiroServico.nivel(dono, "c_terraviva");
        HerdeiroRede.enviar(nv, onde, HerdeiroRede.de("c_arvore", dono).com("id", id)
                .pos("", onde.f_82479_, onde.f_82480_, onde.f_82481_)
                .com("prep", c.arvorePreparo).com("dur", c.arvoreVida).com("tv", tv >= 1)
                .com("r", c.arvoreCuraRaio));
        // The old tree is marked spent here, and its fim won't remove the new entry because the
        // map no longer points to it.
        HerdeiroCampos.depois(c.arvorePreparo, () -> {
            // so uma arvore por dono: a anterior acaba
            ArvoreLuz velha = ARVORES.remove(dono.m_20148_());
            if (velha != null) velha.acabou = true;
            ArvoreLuz nova = new ArvoreLuz(id, dono.m_20148_(), nv, onde, System.currentTimeMillis(), tv,
                    HerdeiroServico.tem(dono, "c_transmutacao"));
            ARVORES.put(dono.m_20148_(), nova);
            HerdeiroCampos.vivo(nova);
        });
        return null;
    }

    /**
     * Shoots the nearest enemy each arvoreTiro interval, heals allies each second and, with
     * transmutation, swallows nearby enemy ki projectiles without losing life.
     */
    private static final class ArvoreLuz implements HerdeiroCampos.Vivo {
        final int id;
        final UUID dono;
        final ServerLevel lv;
        final Vec3 pos;
        final long inicio;
        final long ate;
        final int tv;
        final boolean transmuta;
        int tiros;
        long proximaCura;
        boolean acabou;

        ArvoreLuz(int id, UUID dono, ServerLevel lv, Vec3 pos, long inicio, int tv, boolean transmuta) {
            this.id = id;
            this.dono = dono;
            this.lv = lv;
            this.pos = pos;
            this.inicio = inicio;
            // The lifetime starts when the tree is created, after preparation, not at cast time.
            this.ate = inicio + Math.round(criacao().arvoreVida * 1000.0);
            this.tv = tv;
            this.transmuta = transmuta;
            // The first heal comes one second after creation.
            this.proximaCura = inicio + 1000L;
        }

        @Override
        public boolean passo(MinecraftServer s, long agora) {
            // Replacement, expiry, or the owner leaving or changing level ends the tree.
            if (acabou || agora >= ate) return false;
            ServerPlayer dono = online(this.dono);
            if (dono == null || dono.m_9236_() != lv) return false;
            HerdeiroConfig.Criacao c = criacao();
            // tirosAte counts shots due since inicio; when several are due at once the counter
            // jumps to the total but only one shot is fired.
            int tirosAte = HerdeiroRegrasCombate.tirosAte(inicio, agora, c.arvoreTiro);
            if (tirosAte > tiros) {
                tiros = tirosAte;
                LivingEntity maisPerto = null;
                double menor = Double.MAX_VALUE;
                for (LivingEntity cand : HerdeiroAlvos.naArea(lv, pos, c.arvoreTiroRaio,
                        e -> HerdeiroAlvos.inimigo(dono, e))) {
                    double d2 = cand.m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
                    if (d2 < menor) {
                        menor = d2;
                        maisPerto = cand;
                    }
                }
                // With no enemy in arvoreTiroRaio the shot is still counted but nothing is sent.
                if (maisPerto != null) {
                    Vec3 copa = pos.m_82520_(0.0, 3.2, 0.0);
                    HerdeiroRede.enviar(lv, pos, HerdeiroEvento.de("c_arvore_tiro").com("id", id)
                            .pos("", copa.f_82479_, copa.f_82480_, copa.f_82481_).com("a", maisPerto.m_19879_())
                            .pos("a", maisPerto.m_20185_(), maisPerto.m_20186_(), maisPerto.m_20189_()));
                    HerdeiroAlvos.dano(dono, maisPerto,
                            HerdeiroAlvos.danoKi(dono, maisPerto) * c.arvoreDanoXKi, "c_arvore");
                }
            }
            // Adding 1000 to the previous time keeps a steady cadence; a late step catches up one
            // heal per step.
            if (agora >= proximaCura) {
                proximaCura += 1000L;
                for (LivingEntity aliado : HerdeiroAlvos.naArea(lv, pos, c.arvoreCuraRaio,
                        e -> HerdeiroAlvos.aliadoVivo(dono, e))) {
                    curar(dono, aliado, c.arvoreCuraPorSegundo);
                }
                // "c_terraviva" level 1 or more also damages enemies in the heal radius once per
                // second.
                if (tv >= 1) {
                    for (LivingEntity inimigo : HerdeiroAlvos.naArea(lv, pos, c.arvoreCuraRaio,
                            e -> HerdeiroAlvos.inimigo(dono, e))) {
                        HerdeiroAlvos.dano(dono, inimigo,
                                HerdeiroAlvos.danoKi(dono, inimigo) * c.terraDanoXKiPorSegundo, "c_terraviva");
                    }
                }
            }
            // Capture is checked 1.5 above the base with the radius widened by 0.5.
            if (transmuta) {
                for (AbstractKiProjectile tiro : kiPerto(lv, pos.m_82520_(0.0, 1.5, 0.0),
                        c.transmutacaoRaio + 0.5, dono)) {
                    Vec3 de = tiro.m_20182_();
                    tiro.m_146870_();
                    java.util.List<Integer> alvos = new java.util.ArrayList<>();
                    for (LivingEntity aliado : HerdeiroAlvos.naArea(lv, pos, c.polinizacaoRaio,
                            e -> HerdeiroAlvos.aliadoVivo(dono, e))) {
                        curar(dono, aliado, c.transmutacaoCura);
                        alvos.add(aliado.m_19879_());
                    }
                    HerdeiroRede.enviar(lv, pos, HerdeiroEvento.de("c_transmuta").com("o", dono.m_19879_())
                            .pos("", de.f_82479_, de.f_82480_, de.f_82481_)
                            .pos("p2", pos.f_82479_, pos.f_82480_ + 1.5, pos.f_82481_).ids("lista", alvos));
                }
            }
            return true;
        }

        @Override
        public void fim(MinecraftServer s) {
            // Removes the entry only if it still points to this tree, so ending an old tree
            // doesn't remove its replacement.
            if (ARVORES.get(dono) == this) {
                ARVORES.remove(dono);
            }
        }
    }

    /** Genese: campo em volta do jogador que consome os inimigos dentro dele. */
    static String genese(ServerPlayer dono) {
        // The field takes the caster's position at cast time and does not follow them.
        HerdeiroConfig.Criacao c = criacao();
        if (!HerdeiroServico.cobrar(dono, "c_genese")) return "sem_ki";
        HerdeiroAlvos.pose(dono, "ki.large_ball_cast", false);
        ServerLevel nv = dono.m_284548_();
        Vec3 centro = dono.m_20182_();
        HerdeiroRede.enviar(nv, centro, HerdeiroRede.de("c_genese", dono)
                .pos("", centro.f_82479_, centro.f_82480_, centro.f_82481_)
                .com("r", c.geneseRaio).com("prep", c.genesePreparo).com("dur", c.geneseDuracao));
        // The "c_terraviva" level is read at cast time and kept for the whole field.
        int tv = HerdeiroServico.nivel(dono, "c_terraviva");
        // The field exists only after genesePreparo; its duration counts from then.
        HerdeiroCampos.depois(c.genesePreparo, () -> {
            Genese genese = new Genese(dono.m_20148_(), nv, centro, c.geneseRaio,
                    System.currentTimeMillis() + Math.round(c.geneseDuracao * 1000.0), tv);
            GENESES.add(genese);
            HerdeiroCampos.vivo(genese);
        });
        return null;
    }

    // #endregion
}
