package com.dragonminez.champions.bossfight;

import com.dragonminez.champions.sagamotor.SagaMotorConfig;
import com.dragonminez.champions.sagamotor.logica.TrocaPalcoPlano;
import com.dragonminez.champions.sagamotor.logica.TrocaPalcoRegras;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * O Palco da 1.5: leva a luta de um palco a outro ({@link TrocaPalcoRegras}, bloco "palcos" da
 * definição). O {@link TrocaPalcoPlano} decide as etapas; aqui elas viram efeito: no TELEPORTE o
 * chefe e o elenco vão para o palco novo, posto em relação a onde a luta começou.
 */
final class BossPalco15 {

    private static final Logger LOG = LogUtils.getLogger();

    private final BossEncounter enc;
    private final TrocaPalcoPlano plano;
    private final Vec3 origem;
    private final long inicioMs;
    private final Set<String> cenasAcabadas = new HashSet<>();

    private BossPalco15(BossEncounter enc, TrocaPalcoRegras regras) {
        this.enc = enc;
        this.plano = new TrocaPalcoPlano(regras);
        this.origem = enc.boss == null ? Vec3.f_82478_ : enc.boss.m_20182_();
        this.inicioMs = System.currentTimeMillis();
    }

    /** O Palco do encontro, ou null sem o bloco "palcos" (ou com ele desligado ou inválido). */
    static BossPalco15 criar(BossEncounter enc) {
        try {
            if (!SagaMotorConfig.palcos()) return null;
            JsonObject extras = enc.def.extras;
            if (extras == null || !extras.has("palcos")) return null;
            TrocaPalcoRegras r = TrocaPalcoRegras.ler(extras.get("palcos"));
            if (r == null || !r.ativo) return null;
            return new BossPalco15(enc, r);
        } catch (RuntimeException ex) {
            LOG.warn("[DMZ saga_motor] {}: bloco palcos ignorado ({})", enc.def.id, ex.toString());
            return null;
        }
    }

    /** Em transição: a troca de personagem fica segura. */
    boolean segura() {
        return plano.segura();
    }

    /** Em aviso ou transição. */
    boolean ocupado() {
        return plano.ocupado();
    }

    /** Quando o último teleporte aconteceu; Long.MIN_VALUE se nunca. */
    long trocouEm() {
        return plano.trocouEm();
    }

    void cenaAcabou(String motivo) {
        if (motivo != null) cenasAcabadas.add(motivo);
    }

    void entrou(ServerPlayer player) {
        plano.pendente(player.m_20148_());
    }

    void saiu(UUID quem) {
        plano.saiu(quem);
    }

    void tick(long agora) {
        double progresso = 0.0;
        if (enc.boss != null && enc.boss.m_21233_() > 0) {
            progresso = 1.0 - Math.max(0.0, Math.min(1.0, enc.boss.m_21223_() / enc.boss.m_21233_()));
        }
        TrocaPalcoPlano.Contexto c = new TrocaPalcoPlano.Contexto(false, false, enc.fase, progresso,
                agora - inicioMs, cenasAcabadas);
        List<TrocaPalcoPlano.Evento> evs = plano.passo(agora, c);
        for (TrocaPalcoPlano.Evento e : evs) {
            if (e.tipo() == TrocaPalcoPlano.Tipo.TELEPORTE) levar();
        }
        // Quem entrou depois (ou ficou longe) é levado ao palco atual.
        if (!plano.ocupado() && !plano.pendentes().isEmpty()) {
            for (UUID id : Set.copyOf(plano.pendentes())) {
                ServerPlayer p = jogador(id);
                if (p == null) {
                    plano.saiu(id);
                } else if (plano.indice() == 0) {
                    plano.levou(id);
                } else {
                    levarJogador(p, plano.atual());
                }
            }
        }
    }

    /** Leva o chefe e o elenco ao palco atual. */
    private void levar() {
        TrocaPalcoRegras.Palco p = plano.atual();
        if (p.relChefe() != null && enc.boss != null) {
            Vec3 v = origem.m_82520_(p.relChefe()[0], p.relChefe()[1], p.relChefe()[2]);
            enc.boss.m_6021_(v.f_82479_, v.f_82480_, v.f_82481_);
        }
        for (UUID id : enc.elenco) {
            ServerPlayer j = jogador(id);
            if (j != null) levarJogador(j, p);
        }
    }

    private void levarJogador(ServerPlayer j, TrocaPalcoRegras.Palco p) {
        if (p.temRel() && enc.nivel != null) {
            Vec3 v = origem.m_82520_(p.rel()[0], p.rel()[1], p.rel()[2]);
            j.m_8999_(enc.nivel, v.f_82479_, v.f_82480_, v.f_82481_, j.m_146908_(), j.m_146909_());
        }
        plano.levou(j.m_20148_());
    }

    private ServerPlayer jogador(UUID id) {
        return enc.nivel == null ? null : enc.nivel.m_7654_().m_6846_().m_11259_(id);
    }

    /** Linha de diagnóstico: palco atual, etapa e destino. */
    String descricao() {
        TrocaPalcoRegras.Palco d = plano.destino();
        return "palco " + plano.atual().id() + " " + plano.etapa().name().toLowerCase(java.util.Locale.ROOT)
                + (d == null ? "" : " -> " + d.id());
    }

    /** Corta a transição em curso (falha no bloco). */
    void abortar() {
        plano.pular();
    }

    /** Fim do encontro. */
    void fim() {
        plano.pular();
    }
}
