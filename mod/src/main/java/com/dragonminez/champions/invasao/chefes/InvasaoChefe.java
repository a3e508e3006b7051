/*
 * Runs one commander or lieutenant of an invasion room as a boss fight whose health is counted in
 * hits rather than in the body's own health. nascer builds the body, attaches it to the room,
 * starts range tracking and opens a public encounter. That encounter calls back into this object
 * through the EncontroRegras methods for targeting, damage, jumps and liveness. golpesRestam and
 * golpesTotais are the shared state: fracaoVida derives from them, and projetarVida writes them
 * onto whichever body is current, including one swapped in by trocarCorpo. fechar ends the
 * encounter and removes the body only once, guarded by finalizado.
 */
package com.dragonminez.champions.invasao.chefes;

import com.dragonminez.champions.bosses.luta.DanoJusto;
import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.bossfight.EncontroAberto;
import com.dragonminez.champions.bossfight.EncontroRegras;
import com.dragonminez.champions.invasao.InvasaoAto;
import com.dragonminez.champions.invasao.InvasaoSala;
import com.dragonminez.champions.invasao.construcao.InvasaoConstrucoes;
import com.dragonminez.champions.planet.PlanetPower;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Chefe (comandante ou tenente) de uma sala de invasão, com a vida contada em golpes. */
final class InvasaoChefe implements EncontroRegras {
    final InvasaoSala sala;
    final InvasaoElenco.Ficha ficha;
    final String frente;
    final boolean comandante;
    /**
     * Hit budget fixed at construction and never below 1, so fracaoVida never divides by zero.
     */
    final double golpesTotais;
    /**
     * fracaoVida clamps the ratio to 0..1, so a count below zero reads as empty and one above the
     * total reads as full.
     */
    double golpesRestam;
    DBSagasEntity corpo;
    EncontroAberto encontro;
    /**
     * Set by fechar and never cleared, so fechar's cleanup runs a single time and vivo returns
     * false from then on.
     */
    boolean finalizado;
    boolean caiu;
    boolean perdeuCorpo;
    boolean pausado;
    boolean furia;
    double aceitosJanela;
    int recusadosEscudo;
    int recusadosOutros;
    int quebrasPostura;
    final Set<UUID> quemBateu = new HashSet<>();
    /**
     * Whether the battlepower override has been written on the current body; trocarCorpo resets it
     * so a replacement body gets it too.
     */
    private boolean bpPosto;

    private InvasaoChefe(InvasaoSala sala, InvasaoElenco.Ficha ficha, String frente, boolean comandante) {
        this.sala = sala;
        this.ficha = ficha;
        this.frente = frente;
        this.comandante = comandante;
        // The result is whichever is larger: the config minimum or the per-fighter value times
        // lotacao. With defaults, a commander with lotacao 3 gets max(150, 70*3) = 210, and with
        // lotacao 1 gets max(150, 70) = 150. A lieutenant with lotacao 2 gets max(80, 35*2) = 80.
        double min = sala.num("chefes", "golpesChefeMin", 150.0);
        if (!comandante) min = sala.num("chefes", "golpesTenenteMin", 80.0);
        golpesTotais = Math.max(1.0, Math.max(min, sala.num("chefes",
                comandante ? "golpesComandantePorLutador" : "golpesTenentePorLutador",
                comandante ? 70.0D : 35.0D) * sala.lotacao()));
        golpesRestam = golpesTotais;
    }

    static InvasaoChefe nascer(InvasaoSala sala, InvasaoElenco.Ficha ficha, String frente,
                               boolean comandante, Vec3 pos) {
        InvasaoChefe chefe = new InvasaoChefe(sala, ficha, frente, comandante);
        BossFightDef def = InvasaoElenco.encontro(ficha);
        // The yaw is the angle of the horizontal offset between the spawn position and the room
        // centre, so the facing depends on where the body stands around the centre.
        DBSagasEntity corpo = chefe.criarCorpo(ficha.corpo(), pos, (float) Math.toDegrees(Math.atan2(
                pos.f_82479_ - sala.centro().f_82479_, sala.centro().f_82481_ - pos.f_82481_)));
        if (corpo == null) return null;
        chefe.corpo = corpo;
        // A body the room refuses is disposed of here, because no encounter was opened for it and
        // nothing else holds it.
        if (!sala.anexar(corpo, comandante ? "boss" : "elite", 0)) {
            corpo.m_146870_();
            return null;
        }
        chefe.rastrear(corpo);
        // If opening the encounter throws, fechar stops tracking and removes the already attached
        // body before the exception reaches the caller.
        try {
            chefe.encontro = BossFightService.iniciarPublico(def, corpo,
                    "invasao:" + sala.id() + ":" + ficha.id(), chefe);
        } catch (RuntimeException e) {
            chefe.fechar("erro");
            throw e;
        }
        return chefe;
    }

    private DBSagasEntity criarCorpo(String id, Vec3 pos, float yaw) {
        Entity nu = EntityType.m_20632_(id).map(t -> t.m_20615_(sala.nivel())).orElse(null);
        // Any created entity that is not a DBSagasEntity is disposed of, so callers get either a
        // usable body or null.
        if (!(nu instanceof DBSagasEntity real)) {
            if (nu != null) nu.m_146870_();
            return null;
        }
        real.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, 0.0F);
        CompoundTag tag = real.getPersistentData();
        tag.m_128359_("dmz_galactic", sala.id());
        tag.m_128379_("dmz_invasao_conta_propria", true);
        tag.m_128379_("dmz_quest_no_transform", true);
        tag.m_128379_("ChampionsNoKiGriefing", true);
        tag.m_128359_("dmz_planet_posture", "0");
        tag.m_128405_("dmz_quest_ai_tier", 3);
        // The power cap follows the invasion level and is never below 1. The rank is boss for a
        // commander and elite for a lieutenant.
        int cap = Math.max(1, sala.inv().ivNivel());
        String rank = comandante ? "boss" : "elite";
        PlanetPower.tag(real, null, cap, PlanetPower.creature(cap, 1.0D, 1.0D, rank),
                "invasao_chefe", rank);
        // In fraction-damage mode the fair-damage tags are removed, so a body never carries both
        // damage schemes. This matches the branch that ferir takes.
        if (!InvasaoChefes.danoPorFracao(sala)) {
            DanoJusto.marcar(real, DanoJusto.fatorChefe(), rank);
        } else {
            tag.m_128473_("dmz_dano_justo");
            tag.m_128473_("dmz_dano_justo_rank");
        }
        // The skill pool may be unmodifiable; in that case the clear is skipped and the body keeps
        // its skills.
        try {
            real.getSkillPool().clear();
        } catch (UnsupportedOperationException ignored) {
        }
        // Only a body the level accepts is returned; otherwise it is disposed of and null goes
        // back.
        if (!sala.nivel().m_7967_(real)) {
            real.m_146870_();
            return null;
        }
        return real;
    }

    private void rastrear(DBSagasEntity corpo) {
        // Tracking reaches 48 blocks beyond the room radius and is passed squared: a radius of 32
        // gives 80*80 = 6400.
        double raio = sala.raio() + 48.0D;
        BossFightService.rastrear(corpo, raio * raio);
    }

    @Override
    public DBSagasEntity trocarCorpo(DBSagasEntity velho, String eid) {
        // Builds the replacement at the old body's position and facing. The invasion must accept
        // the swap before the old body is touched. After that, constructions are relinked to the
        // new entity id, the old body leaves tracking and is removed, and the hit count is
        // projected onto the new one.
        DBSagasEntity novo = criarCorpo(eid, velho.m_20182_(), velho.m_146908_());
        if (novo == null) return null;
        if (!sala.inv().trocarCorpo(velho.m_20148_(), novo)) {
            novo.m_146870_();
            return null;
        }
        InvasaoConstrucoes.vincularNovoCorpo(sala, velho.m_19879_(), novo.m_19879_());
        BossFightService.pararRastreio(velho);
        velho.m_146870_();
        corpo = novo;
        bpPosto = false;
        rastrear(novo);
        projetarVida();
        return novo;
    }

    /** Mostra no corpo a vida restante em golpes; sem essa escala, aplica a fração de vida. */
    void projetarVida() {
        if (corpo == null || !corpo.m_6084_()) return;
        // The 0.001 floor keeps the fallback paths from setting a boss that still counts as alive
        // to zero health.
        double f = Math.max(0.001D, fracaoVida());
        if (ChampionsExactHealthService.isManaged(corpo)
                && sala.numLogico("chefes", "vidaEmGolpes", true)) {
            // In hit-scale mode the shown maximum is the rounded hit total and the current value
            // is the remaining hits rounded up, at least 1. Example: a total of 210 with 104.2
            // remaining shows 105 of 210. With bpPorGolpe 10, battlepower is set once to 2100.
            BigDecimal maxTela = BigDecimal.valueOf(Math.max(1L, Math.round(golpesTotais)));
            BigDecimal atualTela = BigDecimal.valueOf(Math.max(1L, (long) Math.ceil(golpesRestam)));
            BigDecimal total = ChampionsExactHealthService.maximum(corpo);
            // A new maximum is set only when the stored one differs. If setting it fails, the code
            // falls through to the fraction paths.
            boolean escala = total != null && total.compareTo(maxTela) == 0
                    || ChampionsExactHealthService.setMaximum(corpo, maxTela);
            if (escala) {
                if (!bpPosto) {
                    double bpGolpe = sala.num("chefes", "bpPorGolpe", 10.0D);
                    if (bpGolpe > 0.0D) ChampionsExactHealthService.setExactOverride(corpo,
                            "battlepower", BigDecimal.valueOf(Math.max(1L, Math.round(golpesTotais * bpGolpe))));
                    bpPosto = true;
                }
                ChampionsExactHealthService.setCurrentSilently(corpo, atualTela.min(maxTela));
                return;
            }
        }
        // The fallback scales the managed maximum by the life fraction, with a floor of one. An
        // unmanaged body instead gets its own max health scaled, at least 1.0.
        if (ChampionsExactHealthService.isManaged(corpo)) {
            BigDecimal total = ChampionsExactHealthService.maximum(corpo);
            if (total != null && total.signum() > 0) {
                ChampionsExactHealthService.setCurrentSilently(corpo,
                        total.multiply(BigDecimal.valueOf(f)).max(BigDecimal.ONE));
                return;
            }
        }
        corpo.m_21153_(Math.max(1.0F, (float) (corpo.m_21233_() * f)));
    }

    void fechar(String motivo) {
        if (finalizado) return;
        finalizado = true;
        if (encontro != null) encontro.encerrar(motivo);
        if (corpo != null) {
            BossFightService.pararRastreio(corpo);
            corpo.m_146870_();
        }
    }

    @Override
    public boolean participa(ServerPlayer p) {
        return sala.naZona(p) && !p.m_7500_() && !p.m_9232_();
    }

    @Override
    public boolean podeApanhar(ServerPlayer p) {
        // A player can be hit or targeted only while participating, not downed, not protected and
        // not in a scene.
        return participa(p) && !EstadoCaido.caido(p) && !EstadoCaido.protegido(p)
                && !InvasaoChefes.emCena(p);
    }

    @Override
    public double fracaoVida() {
        return Math.max(0.0D, Math.min(1.0D, golpesRestam / golpesTotais));
    }

    @Override
    public boolean lutando() {
        return vivo() && !pausado;
    }

    @Override
    public ServerPlayer alvo(DBSagasEntity corpo) {
        // The search starts from the squared room radius, so farther players are ignored and null
        // is returned when no hittable player qualifies.
        ServerPlayer melhor = null;
        double menor = sala.raio() * sala.raio();
        for (ServerPlayer p : sala.jogadores()) {
            if (!podeApanhar(p)) continue;
            double d = p.m_20280_(corpo);
            if (d < menor) {
                menor = d;
                melhor = p;
            }
        }
        return melhor;
    }

    @Override
    public boolean ferir(DBSagasEntity corpo, ServerPlayer p, double valor, boolean melee) {
        if (!podeApanhar(p)) return false;
        // Without fraction mode the hit goes through fair damage with the boss factor. Otherwise
        // power becomes a fraction at rate 0.10 for a commander or 0.08 for a lieutenant, capped
        // at 0.25 and at InvasaoDanoRegra's 0.95. Example: power 2 on a commander gives 0.2; power
        // 5 gives 0.5, cut to 0.25.
        if (!InvasaoChefes.danoPorFracao(sala)) {
            return DanoJusto.ferir(corpo, p, valor, melee, DanoJusto.fatorChefe());
        }
        double fracao = InvasaoDanoRegra.fracaoGolpe(valor, sala.num("chefes",
                comandante ? "danoGolpeComandante" : "danoGolpeTenente",
                comandante ? 0.10D : 0.08D), sala.num("chefes", "danoGolpeTeto", 0.25D));
        return InvasaoChefes.ferirFracao(sala, corpo, p, fracao, melee);
    }

    @Override
    public boolean podeSaltarPara(Vec3 destino) {
        // A jump target must lie within the room radius of the centre, compared squared, and also
        // pass the level's check at its x and z.
        return destino.m_82557_(sala.centro()) <= sala.raio() * sala.raio()
                && sala.nivel().m_6857_().m_156093_(destino.f_82479_, destino.f_82481_);
    }

    @Override
    public double chaoEm(Vec3 destino) {
        // Shifting by 4 gives chunk coordinates. When that chunk is available, the ground is the
        // motion-blocking heightmap without leaves; otherwise the destination's own height is
        // kept.
        int x = Mth.m_14107_(destino.f_82479_);
        int z = Mth.m_14107_(destino.f_82481_);
        return sala.nivel().m_7232_(x >> 4, z >> 4)
                ? sala.nivel().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z)
                : destino.f_82480_;
    }

    @Override
    public void corpoSumiu() {
        perdeuCorpo = true;
    }

    @Override
    public boolean vivo() {
        // A commander counts as alive only during the COMANDANTE act and a lieutenant only during
        // CERCO. In both cases the boss must also be unclosed and the invasion not ended.
        return !finalizado && !sala.inv().ended()
                && sala.ato() == (comandante ? InvasaoAto.COMANDANTE : InvasaoAto.CERCO);
    }

    @Override
    public void encerrarOrfao() {
        fechar("sem_invasao");
    }

    JsonObject json() {
        JsonObject json = new JsonObject();
        json.addProperty("id", ficha.id());
        json.addProperty("nome", ficha.nome());
        json.addProperty("frente", frente);
        json.addProperty("vida", fracaoVida());
        json.addProperty("escudo", InvasaoConstrucoes.protegido(sala, corpo));
        // An id of -1 means the boss has fallen or has no live body.
        json.addProperty("eid", !caiu && corpo != null && !corpo.m_213877_()
                ? corpo.m_19879_() : -1);
        return json;
    }

}
