package com.dragonminez.champions.desafios.conteudo.chefe;

import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Sons;
import com.dragonminez.champions.desafios.conteudo.entidade.ChefeDesafioEntity;
import com.dragonminez.champions.desafios.tematicas.rift.GomahRegras;
import com.dragonminez.champions.desafios.tematicas.rift.RiftConfig;
import com.dragonminez.champions.desafios.tematicas.rift.RiftCues;
import com.dragonminez.champions.desafios.tematicas.rift.RiftRelogio;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Gomah: cresce a cada degrau e, quando desperto, fica fora de controle (ritmo acelerado) e passa a dar
 * o PISÃO (golpe {@code rift_gomah_pisao}). O olho, quando aberto, recebe os acertos dos jogadores.
 * Alcance e dano dos golpes escalam com o tamanho.
 */
final class RiftGomahCresce extends EventosFase.Evento {
    static final String PISAO = "rift_gomah_pisao";

    final RiftConfig.Gomah cfg;
    final GomahRegras regras;
    private final RiftRelogio relogio = new RiftRelogio();
    /**
     * Holds the unscaled radius, reach, width and size of every attack, so aplicar always
     * multiplies from these values and repeated growth never compounds.
     */
    private final Map<String, double[]> base = new HashMap<>();   // golpes base do Gomah (para reescalar SEM acumular)
    private final double fatorDanoBase;
    private double proximoPisao = -1;
    private int ultimaDeixa = -100;
    private int aberturas;
    private boolean furiaPosta;   // flag de fúria posta enquanto desperto

    RiftGomahCresce(DiretorChefe d, RiftConfig.Gomah cfg) {
        super(d, def());
        this.cfg = cfg;
        this.regras = new GomahRegras(cfg);
        // Captured once, so each aplicar sets the damage to base × current factor: a base of 1.0
        // at factor 1.5 gives 1.5 every time, not 2.25.
        this.fatorDanoBase = l.config().fatorDano;
        // snapshot dos golpes base (raio/alcance/largura/escala) que o ciclo reescala, de forma não acumulativa
        for (var e : l.config().def.golpes.entrySet()) {
            ChefeDef.GolpeDef g = e.getValue();
            base.put(e.getKey(), new double[]{g.raio, g.alcance, g.largura, g.tamanho});
        }
        // injeta o golpe de pisão (fora do snapshot, então não é reescalado)
        l.config().def.golpes.put(PISAO, pisao(cfg));
        // Applies the starting scale and sends the first state cue before the first tick.
        aplicar();
        deixa();
    }

    private static ChefeDef.EventoDef def() {
        var d = new ChefeDef.EventoDef();
        d.tipo = "rift_gomah_cresce";
        return d;
    }

    /** Golpe de pisão: onda de choque circular no chão, soChao (não escala com o corpo). */
    static ChefeDef.GolpeDef pisao(RiftConfig.Gomah c) {
        var g = new ChefeDef.GolpeDef();
        g.id = PISAO;
        g.tipo = "area";
        g.nome = "dsc.golpe.gomah.pisao_desperto";
        g.forma = "circulo";
        g.aviso = c.pisaoAviso(); g.execucao = 12;
        g.raio = c.pisaoRaio(); g.dano = c.pisaoDano();
        g.atordoa = 12; g.empurra = 0.8; g.soChao = true;
        g.peso = 0.0; g.recarga = 0; g.distMin = 0; g.distMax = 64;
        g.som = "dragonminez:ki_explosion_charge"; g.somExec = "dragonminez:champions_ground_impact";
        g.cor = "#FF5A3C";
        return g;
    }

    @Override boolean bloqueia() { return false; } // evento de fundo: o combate normal (e o pisão) segue

    @Override void tick() {
        t++;
        if (l.vencido()) { encerrarVisual(); fim = true; return; }
        double dt = relogio.passo(RiftChefes.agoraReal()) / 20.0;
        // The rules run on the real-time step from relogio, not on the tick counter t. They are
        // handled before the awake check, so a DESPERTOU this tick sets its 1.5 s delay before the
        // -1 check below.
        tratar(regras.tick(dt, false), null);

        if (regras.desperto()) {
            RiftChefes.ritmo(l, true);   // ritmo acelerado enquanto desperto
            // flag 4: fúria
            if (!furiaPosta) { v().definirFlag(4, true); furiaPosta = true; }
            // -1 means no stomp is scheduled. If the boss is awake without a DESPERTOU event
            // having set a time, the first stomp is due at once.
            if (proximoPisao < 0) proximoPisao = regras.agora();
            // pisão só quando livre de outro golpe e em condições de agir
            if (regras.agora() >= proximoPisao && !d.emGolpe() && podeAgir()
                    && d.forcar(PISAO)) proximoPisao = regras.agora() + cfg.pisaoCada();
        } else if (furiaPosta) {
            furiaPosta = false; RiftChefes.ritmo(l, false);
            // restaura a fúria conforme a fase atual
            v().definirFlag(4, l.fase() != null && l.fase().furia);
            proximoPisao = -1;
        }

        // Resends the state at least every 20 ticks. tratar also refreshes it and resets this
        // count.
        if (t - ultimaDeixa >= 20) deixa();
    }

    /** Pronto pra dar golpe: não atordoado, derrubado, invulnerável nem escondido. */
    private boolean podeAgir() {
        ChefeDesafioEntity c = v();
        return !c.isStunned() && !c.isDowned() && !c.invulneravel() && !c.escondido();
    }

    /** Trata os eventos das regras: sons, cues, anúncios e reescala. */
    private void tratar(GomahRegras.Evento ev, @Nullable ServerPlayer atacante) {
        if (ev == GomahRegras.Evento.NADA) return;
        ChefeDesafioEntity c = v();
        Vec3 olho = olho();
        switch (ev) {
            case ABRINDO -> Sons.tocar(ctx(), olho, "dragonminez:ki_sparks", 1.2f, 0.7f);
            case ABRIU -> {
                aberturas++;
                Sons.tocar(ctx(), olho, "dragonminez:lockon", 1.2f, 0.8f);
                // Only the first two openings are announced.
                if (aberturas <= 2) l.h().anunciar("dsc.anuncio.gomah_olho", 2, "");
            }
            case CRESCEU, DESPERTOU -> {
                aplicar();
                Sons.tocar(ctx(), c.m_20182_(), "dragonminez:transform_on", 1.4f, 0.8f);
                ctx().cue(RiftCues.de("gomah_cresce", c, c.m_20182_(), 20, 0xE0524A,
                        Deixas.json("tam", regras.degrau(), "de", regras.degraus(), "enc", 0)));
                if (ev == GomahRegras.Evento.DESPERTOU) {
                    l.h().anunciar("dsc.anuncio.gomah_desperto", 3, "");
                    proximoPisao = regras.agora() + 1.5;   // pisa pouco depois de despertar
                }
            }
            case FECHOU, ACALMOU -> {
                aplicar();
                Sons.tocar(ctx(), olho, "dragonminez:ki_explosion_impact", 1.4f, 1.0f);
                Sons.tocar(ctx(), olho, "dragonminez:block3", 1.0f, 0.8f);
                ctx().cue(RiftCues.de("gomah_cresce", c, c.m_20182_(), 20, 0xFF5FA2,
                        Deixas.json("tam", regras.degrau(), "de", regras.degraus(), "enc", 1)));
                l.h().anunciar("dsc.anuncio.olho_fechado", 2, "");
                // interrompe o pisão em andamento
                if (d.emGolpe() && d.golpe != null && PISAO.equals(d.golpe.definicao.id)) {
                    d.golpe.encerrar(false); d.golpe = null;
                }
                RiftChefes.janela(l, cfg.tontoSegundos());
            }
            case ACERTO -> ctx().cue(RiftCues.de("gomah_olho", c, olho, 6, 0xFF5FA2,
                    Deixas.json("ac", regras.acertos(), "meta", regras.meta(),
                            "quem", atacante == null ? -1 : atacante.m_19879_())));
            default -> { }
        }
        deixa();
    }

    /** Acerto no olho (chamado pela entidade). Ignorado quando o olho não é alvo. */
    void acerto(ServerPlayer atacante, @Nullable Entity alvo) {
        if (!regras.alvo() || atacante == null) return;
        Vec3 olho = olho();
        // A hit carried by a separate entity is measured from that entity with raioKi. Otherwise
        // it is measured from the attacker with raioCorpo.
        boolean acertouKi = alvo != null && alvo != atacante;
        Vec3 posAlvo = acertouKi ? alvo.m_20182_() : atacante.m_146892_();
        double raio = acertouKi ? cfg.raioKi() : cfg.raioCorpo();
        // The tolerance grows with the body but never shrinks below the base radius: escala 0.8
        // gives × 1, escala 2 gives × 2.
        if (posAlvo.m_82554_(olho) > raio * Math.max(1.0, regras.escala())) return; // tolerância raio × escala (>1)
        tratar(regras.acerto(atacante.m_20148_()), atacante);
    }

    /** Posição do olho: na altura relativa do corpo, avançado na direção do corpo. */
    Vec3 olho() {
        ChefeDesafioEntity c = v();
        double ang = Math.toRadians(c.f_20883_);
        // Forward vector from the body yaw: 0° gives (0, 0, 1) and 90° gives (-1, 0, 0).
        Vec3 frente = new Vec3(-Math.sin(ang), 0, Math.cos(ang));
        // Height and forward offset are fractions of the current body size, so the eye follows
        // growth.
        return c.m_20182_().m_82520_(0, c.m_20206_() * cfg.olhoAltura(), 0)
                .m_82549_(frente.m_82490_(c.m_20205_() * cfg.olhoFrente()));
    }

    /** Escala do corpo derivada do estado atual (determinística). */
    private float escalaAlvo() { return (float) regras.escala(); }

    /** Abre espaço, aplica a forma escalada, reescala golpes (não acumulativo) e o fator de dano. */
    void aplicar() {
        float s = escalaAlvo();
        // espaco compares the new box with the current dimensions, so it must run before
        // aplicarForma changes them.
        espaco(s);                    // primeiro abre espaço para o corpo maior
        l.aplicarForma(l.fase(), s);
        double esc = regras.fatorAlcance();
        for (var e : base.entrySet()) {
            ChefeDef.GolpeDef g = l.config().def.golpes.get(e.getKey());
            if (g == null) continue;
            double[] b = e.getValue();
            // Radius and reach are kept within 0.5 to 40; for example a base of 30 × 1.5 becomes
            // 40. A width of zero or less stays 0, and size has only a lower bound.
            g.raio = Math.max(0.5, Math.min(40, b[0] * esc));
            g.alcance = Math.max(0.5, Math.min(40, b[1] * esc));
            g.largura = b[2] <= 0 ? 0 : Math.max(0.2, Math.min(12, b[2] * esc));
            g.tamanho = (float) Math.max(0.2, b[3] * esc);
        }
        // dano cresce com o tamanho
        l.config().fatorDano = fatorDanoBase * regras.fatorDano();
    }

    /** Garante que a altura real do corpo case com a escala alvo; reaplica a forma se divergir. */
    void garantirEscala() {
        if (fim || l.vencido()) return;
        ChefeDef.FaseDef fase = l.fase();
        if (fase == null) return;
        double alvoH = l.config().def.forma(fase.forma).altura * fase.escalaExtra * escalaAlvo();
        ChefeDesafioEntity c = v();
        // Bodies with hitbox parts are not corrected by height.
        if (c.hasHitboxParts()) return; // hitboxes se auto-dimensionam
        // A 0.05 tolerance avoids reapplying the form over rounding differences.
        if (Math.abs(c.m_20206_() - alvoH) > 0.05) {
            l.aplicarForma(fase, escalaAlvo());
        }
    }

    /** Se a caixa escalada ficar maior que a atual, procura (em passos de até 1 bloco rumo ao centro da arena)
     *  a primeira posição livre para ela e move o chefe para lá. */
    private void espaco(float s) {
        ChefeDesafioEntity c = v();
        ChefeDef.FaseDef fase = l.fase();
        if (fase == null) return;
        ChefeDef.FormaDef f = l.config().def.forma(fase.forma);
        double w = f.largura * fase.escalaExtra * s;
        double h = f.altura * fase.escalaExtra * s;
        if (w <= c.m_20205_() + 1.0E-3 && h <= c.m_20206_() + 1.0E-3) return; // não ficou maior: nada a fazer
        Vec3 centro = ctx().pontos().centro();
        Vec3 cur = c.m_20182_();
        // Step 0 tests the current spot. Steps 1–8 move i blocks toward the arena centre, capped
        // at the distance to it so they never overshoot. If no spot is free, the boss grows where
        // it stands.
        for (int i = 0; i <= 8; i++) {
            Vec3 pos = i == 0 ? cur
                    : cur.m_82549_(new Vec3(centro.f_82479_ - cur.f_82479_, 0, centro.f_82481_ - cur.f_82481_).m_82541_()
                        .m_82490_(Math.min(i, Math.hypot(centro.f_82479_ - cur.f_82479_, centro.f_82481_ - cur.f_82481_))));
            AABB grande = new AABB(pos.f_82479_ - w / 2, pos.f_82480_, pos.f_82481_ - w / 2,
                    pos.f_82479_ + w / 2, pos.f_82480_ + h, pos.f_82481_ + w / 2);
            if (ctx().nivel().m_45756_(c, grande)) {
                if (i > 0) c.m_6021_(pos.f_82479_, pos.f_82480_, pos.f_82481_); // move para a posição livre
                return;
            }
        }
    }

    /** Envia o estado do Gomah (tamanho, olho, acertos, tempos) como cue. */
    private void deixa() {
        ultimaDeixa = t;
        // Numeric codes for the cue. tot is the full length of the current eye state, so resta/tot
        // gives the progress.
        int olho = switch (regras.olho()) { case FECHADO -> 0; case ABRINDO -> 1; case ABERTO -> 2; case TONTO -> 3; };
        double tot = switch (regras.olho()) {
            case FECHADO -> cfg.cicloSegundos(); case ABRINDO -> cfg.avisoSegundos();
            case ABERTO -> cfg.abertoSegundos(); case TONTO -> cfg.tontoSegundos(); };
        ctx().cue(RiftCues.de("gomah", v(), null, 30, 0xFF5FA2, Deixas.json(
                "tam", regras.degrau(), "de", regras.degraus(), "olho", olho,
                "ac", regras.acertos(), "meta", regras.meta(),
                "resta", Math.round(regras.resta() * 10) / 10.0, "tot", tot,
                "oa", cfg.olhoAltura(), "of", cfg.olhoFrente(),
                "desp", regras.desperto() ? 1 : 0)));
    }

    private void encerrarVisual() { ctx().cue(RiftCues.de("fim", v(), null, 0, 0, "")); }

    @Override void cancelar() {
        super.cancelar();
        // The accelerated rhythm of the awake phase is switched off with the event.
        if (furiaPosta) RiftChefes.ritmo(l, false);
        // Removes the injected stomp so the definition no longer offers it.
        l.config().def.golpes.remove(PISAO);
        encerrarVisual();
    }

    /** Painel do objetivo enquanto o olho está aberto. */
    @Override EventosFase.Painel painel() {
        if (regras.olho() != GomahRegras.Olho.ABERTO) return null;
        // Fraction of open time left, limited to 0–1: 3 s left of 6 gives 0.5.
        return new EventosFase.Painel("dsc.obj.gomah_olho", "", regras.acertos(), regras.meta(),
                (float) Math.max(0, Math.min(1, regras.resta() / cfg.abertoSegundos())));
    }
}
