package com.dragonminez.champions.bossfight;

import com.dragonminez.champions.bossfight.net.BossFightS2C;
import com.dragonminez.champions.combat.ChampionsCombatDamageGateway;
import com.dragonminez.champions.combat.DanoAviso;
import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.rede.DsCueS2C;
import com.dragonminez.champions.desafios.rede.DsRede;
import com.dragonminez.champions.npc.rhythm.NpcFightRhythm;
import com.dragonminez.common.combat.clash.BeamClashManager;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Controlador de golpes do chefão: escolhe o golpe e o alvo, dá o aviso antes de cada golpe,
 * aplica o dano na forma geométrica do golpe (círculo, linha, cone, anel e, com regras, as
 * formas livres) e manda o estado do golpe aos clientes.
 */
final class BossMoves {

    /** Tipo de cast usado no wind-up do golpe. */
    static final int CAST_ID = 61;

    /** Respiro padrão entre golpes, em ticks. */
    static final int RESPIRO = 60;

    /** Teto do multiplicador de dano de um golpe. */
    static final double DANO_MAX = 2D;

    private final BossEncounter enc;
    /**
     * Maps a move id to the tick from which it may be chosen again.
     */
    private final Map<String, Long> prontoEm = new HashMap<>();

    enum Etapa { AVISO, VIAGEM, GOLPE, RECUPERA }

    // estado do golpe corrente (null = livre)
    private BossFightDef.Golpe golpe;
    private Etapa etapa;
    private long t0;
    private long inicio;
    private int armado;
    private int golpesDados;
    private ServerPlayer alvo;
    /**
     * origem stays where the move started; mira and dir follow the target until the lock.
     */
    private Vec3 mira, origem, dir;
    private BigDecimal vidaInicio;
    private double fracaoInicio;
    private Vec3 dir3;
    private boolean travou;
    private final Set<UUID> atingidos = new HashSet<>();

    /** Tick a partir do qual o próximo golpe automático pode começar. */
    long proximo;

    private int absorvidos;
    /**
     * Starts at half of Integer.MIN_VALUE so that the difference checked in absorver cannot
     * overflow for a counter from 0 up to about a billion. At counter 0 the difference is
     * 1073741824, so the first absorption always counts.
     */
    private int ultimaAbsorcao = Integer.MIN_VALUE / 2;

    BossMoves(BossEncounter enc) {
        this.enc = enc;
    }

    boolean ativo() {
        return golpe != null;
    }

    String golpeAtual() {
        return golpe == null ? "" : golpe.id();
    }

    /** Verdadeiro enquanto o golpe está no aviso ou na viagem. */
    boolean noAviso() {
        return golpe != null && (etapa == Etapa.AVISO || etapa == Etapa.VIAGEM);
    }

    ServerPlayer alvoAtual() {
        return golpe == null ? null : alvo;
    }

    void cancelar(DBSagasEntity boss, String motivo) {
        if (golpe == null) return;
        // This must run before golpe is cleared, because enviar and avisarRegras return early when
        // golpe is null and clients would never get "fim".
        enviar(boss, "fim", motivo);
        avisarRegras("fim");
        // The cast is stopped only if it is still this controller's cast.
        if (boss != null && boss.isCasting() && boss.getSkillType() == CAST_ID)
            boss.stopCasting();
        golpe = null;
        etapa = null;
        alvo = null;
    }

    /** Adia o próximo golpe para pelo menos {@code agora + ticks}. */
    void respiro(long agora, int ticks) {
        proximo = Math.max(proximo, agora + ticks);
    }

    /** Um tick do controlador de golpes. Devolve true quando o golpe começado veio de um
     *  pedido dirigido. */
    boolean tick(long agora, DBSagasEntity boss, BossFightDef.Fase fase, String pedido) {
        // This drops the move silently: no "fim" is sent, the rules are not told, and the cast is
        // not stopped.
        if (boss == null || !boss.m_6084_()) {
            golpe = null;
            return false;
        }
        if (golpe != null) {
            passo(agora, boss);
            return false;
        }
        // com os golpes desligados na config, nem o pedido dirigido começa golpe
        boolean dirigido = pedido != null && !pedido.isEmpty() && enc.def.golpes.containsKey(pedido);
        if (!BossFightConfig.golpes())
            return false;
        if (enc.regras != null && !enc.regras.podeGolpear())
            return false;
        // A directed request skips the wait for proximo and also skips escolher, so it ignores
        // both the per-move cooldown and the range. Its cooldown is still recorded below.
        if (!dirigido && agora < proximo)
            return false;
        if (!livre(boss))
            return false;
        ServerPlayer pral = enc.alvoDoChefe(boss);
        if (pral == null)
            return false;
        BossFightDef.Golpe g = dirigido ? enc.def.golpes.get(pedido) : escolher(agora, boss, pral, fase);
        if (g == null) {
            // No move fits the phase, cooldowns or range, so escolher is retried in 20 ticks.
            proximo = agora + 20L;
            return false;
        }
        if (!comecar(agora, boss, pral, g)) {
            proximo = agora + 10L;
            return false;
        }
        // The upper bound is raised to at least the minimum so the random bound is never below 1.
        // For example, with min 40, max 80 and a move lasting 50 ticks, proximo is agora + 50 + 40
        // + 0..40.
        int[] iv = { fase.intervaloMin(), Math.max(fase.intervaloMin(), fase.intervaloMax()) };
        int dur = golpeDuracao(g) - g.aviso() + avisoDe(g);
        proximo = agora + dur + iv[0] + boss.m_217043_().m_188503_(iv[1] - iv[0] + 1);
        if (enc.regras != null)
            proximo = agora + dur + Math.round((proximo - agora - dur) * enc.regras.fatorIntervalo());
        // The cooldown counts from the start of the move, not from its end.
        prontoEm.put(g.id(), agora + g.cooldown());
        return dirigido;
    }

    /** Duração total de um golpe (aviso + viagem + duração + recupera): o intervalo conta a
     *  partir do fim do golpe. */
    private static int golpeDuracao(BossFightDef.Golpe g) {
        // These defaults (viagem 0, duracao 12) must stay equal to the ones passo uses, or proximo
        // will disagree with the real end of the move.
        return g.aviso() + g.p().i("viagem", 0) + g.p().i("duracao", 12) + g.recupera();
    }

    /** O boss pode começar um golpe: sem cast, combo, transformação, atordoamento ou queda,
     *  fora de clash e com o ritmo do NPC permitindo especial. */
    static boolean livre(DBSagasEntity b) {
        return !b.isCasting() && !b.isComboing() && !b.isTransforming()
                && !b.isStunned() && !b.isDowned() && !b.isGettingUp()
                && !BeamClashManager.isClashing(b.m_20148_())
                && NpcFightRhythm.allowsSpecial(b);
    }

    private BossFightDef.Golpe escolher(long t, DBSagasEntity boss, ServerPlayer pral,
                                        BossFightDef.Fase fase) {
        double d = boss.m_20270_(pral);
        int total = 0;
        BossFightDef.Golpe[] cand = new BossFightDef.Golpe[fase.golpes().size()];
        int[] peso = new int[cand.length];
        int n = 0;
        for (BossFightDef.GolpeRef ref : fase.golpes()) {
            BossFightDef.Golpe g = enc.def.golpes.get(ref.id());
            // A move never used has no entry and defaults to Long.MIN_VALUE, so it is ready.
            if (g == null || t < prontoEm.getOrDefault(g.id(), Long.MIN_VALUE)) continue;
            double[] alc = g.p().d3("alcance");
            // The range bounds are inclusive: a distance exactly at alc[0] or alc[1] qualifies.
            if (alc != null && (d < alc[0] || d > alc[1])) continue;
            cand[n] = g;
            peso[n] = ref.peso();
            total += ref.peso();
            n++;
        }
        if (n == 0) return null;
        // Weighted draw. For example, with weights 3 and 1, r is 0..3: values 0 to 2 pick the
        // first move and 3 picks the second.
        int r = boss.m_217043_().m_188503_(total);
        for (int i = 0; i < n; i++) {
            r -= peso[i];
            if (r < 0) return cand[i];
        }
        return cand[n - 1];
    }

    private boolean comecar(long t, DBSagasEntity boss, ServerPlayer pral, BossFightDef.Golpe g) {
        boss.startCasting(CAST_ID);
        // startCasting can be refused. In that case nothing about the move is set and tick retries
        // 10 ticks later.
        if (!boss.isCasting() || boss.getSkillType() != CAST_ID) return false;
        golpe = g;
        etapa = Etapa.AVISO;
        inicio = t;
        t0 = t;
        armado = 0;
        golpesDados = 0;
        alvo = pral;
        travou = false;
        atingidos.clear();
        absorvidos = 0;
        // These snapshots are the baseline for quebrado.
        vidaInicio = ChampionsExactHealthService.isManaged(boss)
                ? ChampionsExactHealthService.current(boss) : BigDecimal.valueOf(boss.m_21223_());
        if (enc.regras != null)
            fracaoInicio = enc.regras.fracaoVida();
        boss.m_21391_(pral, 360F, 360F);
        origem = boss.m_20182_();
        mira = pral.m_20182_();
        // dir ignores height, so line and cone checks are horizontal.
        dir = horizontal(pral.m_20182_().m_82546_(boss.m_20182_()));
        dir3 = mirar3d(pral, boss);
        // fala do golpe, se houver
        String falaGolpe = g.p().s("fala", "");
        if (!falaGolpe.isEmpty()) enc.falar(falaGolpe);
        anim(boss, g.p().s("clipeCarga", ""), g.p().b("cargaLaco", true));
        som(boss, g.p().s("somCarga", ""), g.p().f("volCarga", 1.4F), g.p().f("tomCarga", 1.0F));
        aviso(boss, t, false);
        enviar(boss, "aviso", "");
        avisarRegras("aviso");
        return true;
    }

    private void passo(long t, DBSagasEntity boss) {
        // re-arma o cast do wind-up a cada 40 ticks enquanto o golpe não está na recuperação
        if (++armado >= 40 && etapa != Etapa.RECUPERA) {
            armado = 0;
            boss.startCasting(CAST_ID);
        }
        // Any other cast, or the end of the cast, cancels the move with the reason "interrompido".
        if (!boss.isCasting() || boss.getSkillType() != CAST_ID) {
            cancelar(boss, "interrompido");
            return;
        }
        // This is the time in the current stage. t0 is reset on every stage change.
        long e = t - t0;
        int avisoDur = avisoDe(golpe);
        switch (etapa) {
            case AVISO -> {
                // segue o jogador até a trava; depois a mira fica congelada
                if (alvo != null && alvo.m_6084_() && !alvo.m_213877_()) {
                    boss.m_21391_(alvo, 360F, 360F);
                    if (!travou) {
                        mira = alvo.m_20182_();
                        dir = horizontal(alvo.m_20182_().m_82546_(boss.m_20182_()));
                        dir3 = mirar3d(alvo, boss);
                    }
                }
                // trava: manda o aviso final e o jogador tem o resto do aviso pra se mexer
                if (!travou && e >= Math.round(avisoDur * golpe.p().f("trava", 0.6F))) {
                    travou = true;
                    aviso(boss, t, true);
                }
                // dano suficiente durante o aviso quebra o golpe
                if (quebrado(boss)) {
                    enviar(boss, "quebrado", "");
                    avisarRegras("quebrado");
                    BossMotor15Ganchos.quebra(enc, boss);
                    anim(boss, golpe.p().s("clipeQuebra", ""), false);
                    if (boss.isCasting()) boss.stopCasting();
                    boss.lockKnockback(20);
                    golpe = null;
                    return;
                }
                if (e >= avisoDur) {
                    t0 = t;
                    // This stage change takes effect on the next tick because the switch does not
                    // fall through. soltar runs after etapa is already updated.
                    etapa = golpe.p().i("viagem", 0) > 0 ? Etapa.VIAGEM : Etapa.GOLPE;
                    soltar(boss);
                }
            }
            case VIAGEM -> {
                if (e >= golpe.p().i("viagem", 0)) {
                    t0 = t;
                    etapa = Etapa.GOLPE;
                }
            }
            case GOLPE -> {
                golpear(t, boss, e);
                // golpear runs before this end check, so it also fires on the final tick of the
                // stage.
                if (e >= golpe.p().i("duracao", 12)) {
                    t0 = t;
                    etapa = Etapa.RECUPERA;
                    anim(boss, golpe.p().s("clipeFim", ""), false);
                }
            }
            case RECUPERA -> {
                if (e >= golpe.recupera()) {
                    // The same order applies here: the notices go out before golpe is set to null.
                    enviar(boss, "fim", "");
                    avisarRegras("fim");
                    if (boss.isCasting() && boss.getSkillType() == CAST_ID) boss.stopCasting();
                    golpe = null;
                }
            }
        }
    }

    /** O dano sofrido desde o começo do golpe chegou à fração {@code quebra} da vida máxima
     *  (com regras, à queda da fração de vida). {@code quebra} <= 0 desativa. */
    private boolean quebrado(DBSagasEntity boss) {
        double alvo = golpe.p().d("quebra", 0D);
        if (alvo <= 0D) return false;
        if (vidaInicio == null) return false;
        if (enc.regras != null)
            return (fracaoInicio - enc.regras.fracaoVida()) >= alvo;
        BigDecimal agora = ChampionsExactHealthService.isManaged(boss)
                ? ChampionsExactHealthService.current(boss) : BigDecimal.valueOf(boss.m_21223_());
        BigDecimal max = ChampionsExactHealthService.isManaged(boss)
                ? ChampionsExactHealthService.maximum(boss) : BigDecimal.valueOf(boss.m_21233_());
        // Example: with a maximum of 1000, a quebra of 0.1 and a starting value of 800, the move
        // breaks once the current value is 700 or less. Healing makes the difference negative.
        return vidaInicio.subtract(agora).compareTo(max.multiply(BigDecimal.valueOf(alvo))) >= 0;
    }

    /** Fim da carga: pose e som de soltar e, na investida, salto até o alvo. */
    private void soltar(DBSagasEntity boss) {
        anim(boss, golpe.p().s("clipeSolta", ""), false);
        som(boss, golpe.p().s("somSolta", ""), golpe.p().f("volSolta", 1.6F), golpe.p().f("tomSolta", 1.0F));
        // The line test uses origem and the dir frozen at the lock, with a default length of 14.
        if ("investida".equals(golpe.tipo()) && alvo != null && alvo.m_6084_()
                && !golpe.p().b("semSalto", false)
                && !soRelogio(golpe, enc.regras != null)
                && dentroDaLinha(alvo.m_20182_(), origem,
                origem.m_82549_(dir.m_82490_(golpe.p().d("comprimento", 14D))),
                golpe.p().d("largura", 3D))) {
            // alvo na linha da investida: pousa junto dele, do lado de onde o boss vem
            Vec3 bd = horizontal(alvo.m_20182_().m_82546_(boss.m_20182_()));
            // The boss lands 1.6 blocks short of the target, on the side the boss comes from, at
            // the target's height.
            Vec3 destino = alvo.m_20182_().m_82546_(bd.m_82490_(1.6D));
            if (enc.regras == null || enc.regras.podeSaltarPara(destino))
                boss.m_6021_(destino.f_82479_, alvo.m_20186_(), destino.f_82481_);
            boss.m_21391_(alvo, 360F, 360F);
        }
        enviar(boss, "solta", "");
        avisarRegras("solta");
    }

    private void golpear(long t, DBSagasEntity boss, long e) {
        // golpe só relógio: conta o impacto uma vez, sem dano
        if (soRelogio(golpe, enc.regras != null)) {
            if (golpesDados == 0) impactoSemForma(boss);
            return;
        }
        switch (golpe.tipo()) {
            case "bola", "impacto", "rugido", "rajada", "feixe", "absorve" -> {
                // Instant types deal damage only on the first tick of GOLPE.
                if (golpesDados > 0) return; // uma vez só no dano
                golpesDados++;
                Vec3 centro = centroGolpe(boss);
                double dano = golpe.p().d("dano", 1D);
                if ("absorve".equals(golpe.tipo()))
                    dano += Math.min(absorvidos, golpe.p().i("maxAbsorve", 6)) * golpe.p().d("ganho", 0.15D);
                for (ServerPlayer p : enc.elencoVivo())
                    if (naForma(p, boss, centro)) {
                        // rugido only pushes. It deals no damage and does not mark the player in
                        // atingidos.
                        if ("rugido".equals(golpe.tipo())) {
                            empurrar(boss, p, centro, golpe.p().d("empurrao", 1.6D));
                        } else if (atingidos.add(p.m_20148_())) {
                            // cada jogador é atingido uma vez por golpe
                            ferir(boss, p, dano);
                            if (golpe.p().d("empurrao", 0D) > 0)
                                empurrar(boss, p, centro, golpe.p().d("empurrao", 0D));
                        }
                    }
                enviar(boss, "impacto", "");
                avisarRegras("impacto");
                som(boss, golpe.p().s("somImpacto", ""), golpe.p().f("volImpacto", 1.8F), golpe.p().f("tomImpacto", 1.0F));
            }
            case "investida" -> {
                int golpes = Math.max(1, golpe.p().i("golpes", 4));
                // Example: 4 golpes over duracao 16 give a window of 4, so hits land at e = 0, 4,
                // 8 and 12. With no duracao set, passo ends the stage at 12 and the fourth hit
                // still lands, because golpear runs first. If duracao is below golpes, the window
                // is 1.
                int janela = Math.max(1, Math.max(golpes, golpe.p().i("duracao", 16)) / golpes);
                if (golpesDados < golpes && e >= (long) golpesDados * janela) {
                    // A hit slot is used up even when nobody is in range, so missed hits are not
                    // retried.
                    golpesDados++;
                    // sem salto: as pauladas acertam quem está na forma em volta do boss
                    if (golpe.p().b("semSalto", false)) {
                        boolean acertou = false;
                        for (ServerPlayer p : enc.elencoVivo())
                            if (naForma(p, boss, boss.m_20182_())) {
                                // marca a paulada no gateway de dano
                                ChampionsCombatDamageGateway.step(golpesDados);
                                try { ferir(boss, p, golpe.p().d("dano", 0.5D)); }
                                finally { ChampionsCombatDamageGateway.endStep(); }
                                if (golpesDados == golpes) // a última paulada empurra
                                    empurrar(boss, p, boss.m_20182_(), golpe.p().d("empurrao", 1.4D));
                                acertou = true;
                            }
                        if (acertou)
                            som(boss, golpe.p().s("somImpacto", ""), 1.2F, 0.9F + 0.1F * golpesDados);
                        if (golpesDados == 1) avisarRegras("impacto");
                        return;
                    }
                    if (golpesDados == 1) avisarRegras("impacto");
                    // com salto: só acerta o alvo em contato
                    if (alvo != null && alvo.m_6084_()
                            && boss.m_20270_(alvo) <= golpe.p().d("contato", 3.6D)) {
                        boss.m_21391_(alvo, 360F, 360F);
                        // marca a paulada no gateway de dano
                        ChampionsCombatDamageGateway.step(golpesDados);
                        try { ferir(boss, alvo, golpe.p().d("dano", 0.5D)); }
                        finally { ChampionsCombatDamageGateway.endStep(); }
                        // a última paulada empurra
                        if (golpesDados == golpes)
                            empurrar(boss, alvo, boss.m_20182_(), golpe.p().d("empurrao", 1.4D));
                        som(boss, golpe.p().s("somImpacto", ""), 1.2F, 0.9F + 0.1F * golpesDados);
                    }
                }
            }
            default -> { }
        }
    }

    private boolean naForma(ServerPlayer p, DBSagasEntity boss, Vec3 centro) {
        Vec3 pp = p.m_20182_();
        double r = golpe.p().d("raio", 4D);
        double dy = pp.f_82480_ - centro.f_82480_;
        if (enc.regras != null) return naFormaPublica(p, centro, r);
        return switch (golpe.p().s("forma", "circulo")) {
            case "linha" -> {
                Vec3 a = origem;
                Vec3 b = origem.m_82549_(dir.m_82490_(golpe.p().d("comprimento", 32D)));
                yield Math.abs(dy) < golpe.p().d("altura", 4D) + 1
                        && dentroDaLinha(pp, a, b, golpe.p().d("largura", 3D));
            }
            case "cone" -> {
                Vec3 pd = horizontal(pp.m_82546_(centro));
                double dxz = Math.sqrt(
                        (pp.f_82479_ - centro.f_82479_) * (pp.f_82479_ - centro.f_82479_)
                        + (pp.f_82481_ - centro.f_82481_) * (pp.f_82481_ - centro.f_82481_));
                // The dot product is clamped to [-1, 1] so rounding cannot send acos out of its
                // domain and return NaN.
                double ang = Math.toDegrees(Math.acos(Mth.m_14008_(pd.m_82526_(dir), -1, 1)));
                // The angle is a half-angle: an angulo of 50 accepts players within 25 degrees of
                // dir.
                yield dxz <= r && ang <= golpe.p().d("angulo", 50D) / 2.0 && Math.abs(dy) < 4;
            }
            case "anel" -> {
                double dxz = Math.sqrt(
                        (pp.f_82479_ - centro.f_82479_) * (pp.f_82479_ - centro.f_82479_)
                        + (pp.f_82481_ - centro.f_82481_) * (pp.f_82481_ - centro.f_82481_));
                // The default band width is max(2, 0.4 r). For example, r 10 hits between 6 and 10
                // blocks out.
                double larg = golpe.p().d("largura", Math.max(2D, r * 0.4D));
                yield dxz <= r && dxz >= r - larg && p.m_20096_() && Math.abs(dy) < 1.6;
            }
            default -> {
                double dxz = Math.sqrt(
                        (pp.f_82479_ - centro.f_82479_) * (pp.f_82479_ - centro.f_82479_)
                        + (pp.f_82481_ - centro.f_82481_) * (pp.f_82481_ - centro.f_82481_));
                // The vertical tolerance grows with the radius: max(3, 0.75 r), so r 8 allows up
                // to 6.
                yield dxz <= r && Math.abs(dy) < Math.max(3D, r * 0.75D);
            }
        };
    }

    private static boolean dentroDaLinha(Vec3 pp, Vec3 a, Vec3 b, double largura) {
        Vec3 ab = new Vec3(b.f_82479_ - a.f_82479_, 0, b.f_82481_ - a.f_82481_);
        Vec3 ap = new Vec3(pp.f_82479_ - a.f_82479_, 0, pp.f_82481_ - a.f_82481_);
        double len2 = ab.m_82556_();
        // A segment of near-zero length falls back to a circle around a.
        if (len2 < 1.0E-6) return ap.m_82553_() <= largura / 2.0 + 0.6;
        double t = ap.m_82526_(ab) / len2;
        // Points beyond either end of the segment are outside, even if they are within the width.
        if (t < 0 || t > 1) return false;
        // There is a 0.6 margin on the half-width. For example, a largura of 3 accepts points
        // within 2.1 blocks of the segment.
        return ap.m_82546_(ab.m_82490_(t)).m_82553_() <= largura / 2.0 + 0.6;
    }

    private void ferir(DBSagasEntity boss, ServerPlayer p, double mult) {
        boolean ki = !"melee".equals(golpe.p().s("base", "ki"));
        if (enc.regras != null) {
            // com regras, o dano passa pelas regras do encontro
            if (enc.regras.podeApanhar(p) && enc.regras.ferir(boss, p, Mth.m_14008_(mult, 0, DANO_MAX), ki))
                prender(p);
            return;
        }
        // base do dano: o valor exato do boss ou, sem ele, o ki blast / ataque do boss
        BigDecimal base = ChampionsExactHealthService.override(boss, ki ? "ki" : "melee");
        if (base == null)
            base = BigDecimal.valueOf(ki ? boss.getKiBlastDamage()
                    : boss.m_21133_(Attributes.f_22281_));
        // The multiplier is clamped to 0..DANO_MAX, so a negative dano never heals and large
        // bonuses stop at 2x.
        double fator = Mth.m_14008_(mult, 0D, DANO_MAX);
        BigDecimal dano;
        try {
            dano = ExactNumericPolicy.normalizeComputedDecimal(base.multiply(BigDecimal.valueOf(fator)));
        } catch (RuntimeException e) {
            return; // valor fora da política numérica: o golpe não fere
        }
        // Zero or negative damage is skipped, and so is the slow effect.
        if (dano.signum() <= 0)
            return;
        DamageSource src = ki
                ? MainDamageTypes.kiblast(boss.m_9236_(), boss, boss)
                : boss.m_269291_().m_269333_(boss);
        ChampionsCombatDamageGateway.hurt(boss, p, dano, true,
                ki ? "KI" : "STRIKE", BigDecimal.ZERO, src);
        // The slow is applied only after damage has been dealt.
        prender(p);
    }

    /** Lentidão do golpe ({@code lentidao} > 0 = duração em ticks, até 100; nível 1..6). */
    private void prender(ServerPlayer p) {
        int ticks = golpe.p().i("lentidao", 0);
        if (ticks > 0 && p.m_6084_()) {
            // nivel is clamped to 1..6 and passed as nivel - 1. Example: the default 2 gives
            // amplifier 1. The duration is capped at 100 ticks.
            int nivel = Mth.m_14045_(golpe.p().i("lentidaoNivel", 2), 1, 6);
            p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, Math.min(100, ticks),
                    nivel - 1, false, false, true));
        }
    }

    private static void empurrar(DBSagasEntity boss, ServerPlayer p, Vec3 centro, double forca) {
        Vec3 d = horizontal(p.m_20182_().m_82546_(centro));
        // A player standing exactly on the centre is pushed along a direction taken from the boss
        // instead of a zero vector.
        if (d.m_82556_() < 1.0E-6) d = horizontal(boss.m_20154_());
        // The lift grows with the force: a forca of 1.6 gives 0.35 + 0.24 = 0.59.
        p.m_20334_(d.f_82479_ * forca, 0.35 + forca * 0.15, d.f_82481_ * forca);
        p.f_19864_ = true;
    }

    private static Vec3 horizontal(Vec3 v) {
        Vec3 h = new Vec3(v.f_82479_, 0, v.f_82481_);
        // A vertical or zero vector is replaced by (0, 0, 1) rather than normalizing zero.
        return h.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : h.m_82541_();
    }

    /** Manda o aviso do golpe (a cue de {@link Deixas}) a quem vê o boss. */
    private void aviso(DBSagasEntity boss, long t, boolean trava) {
        if (soRelogio(golpe, enc.regras != null)) return;
        String forma = golpe.p().s("forma", "circulo");
        if (enc.regras != null) forma = FormasLivres.formaNoChao(forma);
        int cor = enc.regras != null ? golpe.p().cor("corAviso", 0xFFB547) // âmbar só o aviso
                : golpe.p().cor("cor", enc.def.cor);
        // o aviso cobre a viagem também: some na chegada, não na liberação
        int vida = (int) Math.max(4L, avisoDe(golpe) + golpe.p().i("viagem", 0) - (t - inicio));
        double r = golpe.p().d("raio", 4D);
        double larg = golpe.p().d("largura", 3D);
        Vec3 ponto;
        Vec3 ponta;
        switch (forma) {
            case "linha" -> {
                ponto = boss.m_20182_();
                ponta = ponto.m_82549_(dir.m_82490_(golpe.p().d("comprimento", 32D)));
            }
            case "cone" -> {
                ponto = boss.m_20182_();
                ponta = ponto.m_82549_(dir.m_82490_(r));
            }
            default -> { // círculo: na mira (bola) ou no boss
                ponto = "bola".equals(golpe.tipo()) ? mira : boss.m_20182_();
                ponta = Vec3.f_82478_;
            }
        }
        if (enc.regras != null) {
            ponto = new Vec3(ponto.f_82479_, enc.regras.chaoEm(ponto), ponto.f_82481_);
            // The tip is moved to the same ground height only when it exists; the circle tip stays
            // at zero.
            if (ponta.m_82556_() > 1.0E-6) ponta = new Vec3(ponta.f_82479_, ponto.f_82480_, ponta.f_82481_);
        }
        DsCue c = "cone".equals(forma)
                ? Deixas.aviso(avisoId(boss), boss, ponto, ponta, r, vida, cor, forma, larg, golpe.p().i("perfeita", 6), "", golpe.tipo(), false, "angulo", golpe.p().d("angulo", 50D))
                : Deixas.aviso(avisoId(boss), boss, ponto, ponta, r, vida, cor, forma, larg, golpe.p().i("perfeita", 6), "", golpe.tipo(), false);
        try {
            DsRede.paraQuemVe(new DsCueS2C(c), boss);
        } catch (RuntimeException ignored) {
            // falha ao mandar a cue não interrompe o golpe
        }
    }

    /** Manda o estado do golpe aos clientes que acompanham o boss. */
    private void enviar(DBSagasEntity boss, String etapa, String motivo) {
        // This does nothing once golpe is null, so callers must send before clearing the move.
        if (boss == null || golpe == null) return;
        JsonObject j = new JsonObject();
        j.addProperty("def", enc.def.id);
        j.addProperty("boss", boss.m_19879_());
        j.addProperty("golpe", golpe.id());
        j.addProperty("tipo", golpe.tipo());
        j.addProperty("etapa", etapa);
        if (!motivo.isEmpty()) j.addProperty("motivo", motivo);
        j.add("origem", vec(origem == null ? boss.m_20182_() : origem));
        j.add("mira", vec(mira == null ? boss.m_20182_() : mira));
        j.add("dir", vec(dir == null ? new Vec3(0, 0, 1) : dir));
        if (alvo != null) j.addProperty("alvo", alvo.m_19879_());
        j.addProperty("aviso", avisoDe(golpe));
        j.addProperty("viagem", golpe.p().i("viagem", 0));
        j.addProperty("duracao", golpe.p().i("duracao", 12));
        j.addProperty("raio", golpe.p().d("raio", 4D));
        j.addProperty("largura", golpe.p().d("largura", 3D));
        j.addProperty("comprimento", golpe.p().d("comprimento", 32D));
        j.addProperty("cor", golpe.p().cor("cor", enc.def.cor));
        j.addProperty("fx", fxDe(golpe, enc.regras != null));
        j.addProperty("tamanho", golpe.p().d("tamanho", 3D));
        j.addProperty("alturaFx", golpe.p().d("alturaFx", -1D));
        j.addProperty("cor2", golpe.p().cor("cor2", 0xFFFFFF));
        // com regras: id do aviso e forma; dir3 só quando o golpe aponta pra cima ou pra baixo
        if (enc.regras != null) {
            j.addProperty("avisoId", avisoId(boss));
            j.addProperty("forma", golpe.p().s("forma", "circulo"));
            // dir3 is sent only when its vertical part exceeds 0.1, and only for feixe, rajada or
            // linha3d.
            if (dir3 != null && Math.abs(dir3.f_82480_) > 0.1
                    && ("feixe".equals(golpe.tipo()) || "rajada".equals(golpe.tipo())
                    || "linha3d".equals(golpe.p().s("forma", ""))))
                j.add("dir3", vec(dir3));
        }
        NetworkHandler.sendToTrackingEntityAndSelf(new BossFightS2C((byte) 7, j), boss);
    }

    static JsonArray vec(Vec3 v) {
        JsonArray a = new JsonArray();
        // Coordinates are rounded to two decimals, for example 1.23456 becomes 1.23.
        a.add(Math.round(v.f_82479_ * 100) / 100D);
        a.add(Math.round(v.f_82480_ * 100) / 100D);
        a.add(Math.round(v.f_82481_ * 100) / 100D);
        return a;
    }

    /** Toca um clipe de animação no boss; {@code laco} repete o clipe. Clipe vazio não manda nada. */
    static void anim(DBSagasEntity boss, String clip, boolean laco) {
        if (boss == null || clip == null || clip.isEmpty()) return;
        JsonObject j = new JsonObject();
        j.addProperty("ent", boss.m_19879_());
        j.addProperty("clip", clip);
        j.addProperty("laco", laco);
        j.addProperty("tr", 3);
        NetworkHandler.sendToTrackingEntityAndSelf(new BossFightS2C((byte) 9, j), boss);
    }

    /** Manda um clipe vazio, soltando a animação do boss. */
    static void soltarAnim(DBSagasEntity boss) {
        if (boss == null) return;
        JsonObject j = new JsonObject();
        j.addProperty("ent", boss.m_19879_());
        j.addProperty("clip", "");
        NetworkHandler.sendToTrackingEntityAndSelf(new BossFightS2C((byte) 9, j), boss);
    }

    static void som(DBSagasEntity boss, String ns, float vol, float pitch) {
        if (boss == null || ns == null || ns.isEmpty()) return;
        // sem namespace, o som é procurado em "dragonminez:"
        ResourceLocation id = ResourceLocation.m_135820_(ns.contains(":") ? ns : "dragonminez:" + ns);
        if (id == null) return; // id inválido: não toca
        boss.m_9236_().m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(),
                SoundEvent.m_262824_(id), SoundSource.HOSTILE, vol, pitch);
    }

    /**
     * Durante o aviso de um golpe {@code absorve}, absorve o ki blast de um jogador do elenco e
     * conta a carga do golpe. Devolve true quando o dano foi absorvido.
     */
    boolean absorver(DBSagasEntity boss, DamageSource src, Entity causa) {
        if (golpe == null || etapa != Etapa.AVISO || !"absorve".equals(golpe.tipo())
                || boss == null || src == null) return false;
        // Only ki blasts from players in the cast (elenco) are absorbed, and only during AVISO of
        // an absorve move.
        if (!src.m_276093_(MainDamageTypes.KIBLAST)) return false;
        if (!(causa instanceof ServerPlayer p) || !enc.elenco.contains(p.m_20148_())) return false;
        // a marca no jogador sai sempre; a contagem e o som no máximo a cada 4 ticks
        DanoAviso.absorvido(p);
        // The blast is still absorbed while throttled; only the count and the sound are skipped.
        // For example, with absorptions at counter 100 and 102, the second returns true but
        // absorvidos stays the same.
        if (boss.f_19797_ - ultimaAbsorcao < 4) return true;
        ultimaAbsorcao = boss.f_19797_;
        absorvidos++;
        enviar(boss, "absorvido", "");
        som(boss, golpe.p().s("somAbsorve", ""), golpe.p().f("volAbsorve", 1.3F), 0.9F + 0.05F * Math.min(absorvidos, 8));
        return true;
    }

    /** Repassa a etapa do golpe às regras do encontro. */
    private void avisarRegras(String etapa) {
        if (enc.regras == null || golpe == null) return;
        enc.regras.aoGolpe(golpe.id(), etapa);
    }

    /** Golpe sem forma ({@code semForma}) com regras: só conta o tempo, sem dano nem aviso. */
    static boolean soRelogio(BossFightDef.Golpe g, boolean emRegras) {
        return emRegras && g != null && g.p().b("semForma", false);
    }

    /** Efeito do golpe: o {@code fx} declarado ou, por padrão, o tipo ("nenhum" no golpe só relógio). */
    static String fxDe(BossFightDef.Golpe g, boolean emRegras) {
        return g.p().s("fx", soRelogio(g, emRegras) ? "nenhum" : g.tipo());
    }

    /** Impacto do golpe sem forma: conta uma vez, avisa e toca o som, sem dano. */
    private void impactoSemForma(DBSagasEntity boss) {
        golpesDados++;
        enviar(boss, "impacto", "");
        avisarRegras("impacto");
        som(boss, golpe.p().s("somImpacto", ""), golpe.p().f("volImpacto", 1.8F), golpe.p().f("tomImpacto", 1.0F));
    }

    private int avisoDe(BossFightDef.Golpe g) {
        if (enc.regras == null) return g.aviso();
        // With rules, the aviso is scaled but never goes below the minimum. For example, aviso 20
        // with a factor of 0.5 and a minimum of 15 gives 15.
        return Math.max(enc.regras.avisoMinimo(), (int) Math.ceil(g.aviso() * enc.regras.fatorAviso()));
    }

    /** Id da cue do aviso; com regras leva também o id do boss. */
    private String avisoId(DBSagasEntity boss) {
        String id = "bf_" + enc.def.id + "_" + golpe.id();
        // With rules, the boss entity id is appended so bosses sharing a definition get separate
        // cues.
        return enc.regras == null ? id : id + "#" + boss.m_19879_();
    }

    static List<String> tipos() {
        return List.of("bola", "feixe", "investida", "impacto", "rajada", "rugido", "absorve");
    }

    /** Direção 3D do peito do boss até o jogador. */
    private static Vec3 mirar3d(ServerPlayer p, DBSagasEntity boss) {
        // Aims from 1.3 above the boss to 1 above the player. linha3d starts from the same 1.3
        // offset.
        Vec3 d = p.m_20182_().m_82520_(0, 1, 0).m_82546_(boss.m_20182_().m_82520_(0, 1.3, 0));
        return d.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : d.m_82541_();
    }

    /** Centro da checagem do golpe: a mira (bola) ou o boss; com regras, posto no chão,
     *  menos nas formas esfera e disco. */
    private Vec3 centroGolpe(DBSagasEntity boss) {
        Vec3 base = "bola".equals(golpe.tipo()) ? mira : boss.m_20182_();
        if (enc.regras == null) return base;
        String f = golpe.p().s("forma", "circulo");
        if ("esfera".equals(f) || "disco".equals(f)) return base;
        return new Vec3(base.f_82479_, enc.regras.chaoEm(base), base.f_82481_);
    }

    /** Checagem de forma com regras, incluindo as formas 3D livres. */
    private boolean naFormaPublica(ServerPlayer p, Vec3 centro, double r) {
        Vec3 pp = p.m_20182_();
        double teto = enc.regras.alturaAntiaerea();
        String f = golpe.p().s("forma", "circulo");
        double dxz = Math.sqrt(
                (pp.f_82479_ - centro.f_82479_) * (pp.f_82479_ - centro.f_82479_)
                + (pp.f_82481_ - centro.f_82481_) * (pp.f_82481_ - centro.f_82481_));
        return switch (f) {
            case "esfera" -> FormasLivres.esfera(pp.f_82479_, pp.f_82480_, pp.f_82481_,
                    centro.f_82479_, centro.f_82480_, centro.f_82481_, r);
            case "disco" -> FormasLivres.disco(pp.f_82479_, pp.f_82480_, pp.f_82481_,
                    centro.f_82479_, centro.f_82480_ + golpe.p().d("alturaDisco", 0D), centro.f_82481_,
                    r, golpe.p().d("espessura", 3D));
            case "coluna" -> FormasLivres.coluna(pp.f_82479_, pp.f_82480_, pp.f_82481_,
                    centro.f_82479_, centro.f_82480_, centro.f_82481_,
                    r, golpe.p().d("altura", teto));
            case "plano" -> FormasLivres.plano(pp.f_82479_, pp.f_82480_, pp.f_82481_,
                    origem.f_82479_, origem.f_82480_, origem.f_82481_,
                    dir.f_82479_, dir.f_82481_,
                    golpe.p().d("comprimento", 32D), golpe.p().d("altura", 16D), golpe.p().d("largura", 2D));
            case "linha3d" -> {
                // Without dir3, the horizontal dir is used.
                Vec3 d3 = dir3 == null ? dir : dir3;
                yield FormasLivres.linha3d(pp.f_82479_, pp.f_82480_, pp.f_82481_,
                        origem.f_82479_, origem.f_82480_ + 1.3D, origem.f_82481_,
                        d3.f_82479_, d3.f_82480_, d3.f_82481_,
                        golpe.p().d("comprimento", 32D), golpe.p().d("largura", 2D));
            }
            case "linha" -> FormasLivres.naAltura(pp.f_82480_, centro.f_82480_, teto)
                    && dentroDaLinha(pp, origem,
                    origem.m_82549_(dir.m_82490_(golpe.p().d("comprimento", 32D))),
                    golpe.p().d("largura", 3D));
            case "cone" -> Math.toDegrees(Math.acos(Mth.m_14008_(
                    horizontal(pp.m_82546_(centro)).m_82526_(dir), -1, 1))) <= golpe.p().d("angulo", 50D) / 2.0
                    && dxz <= r && FormasLivres.naAltura(pp.f_82480_, centro.f_82480_, teto);
            case "anel" -> {
                double larg = golpe.p().d("largura", Math.max(2D, r * 0.4D));
                yield dxz <= r && dxz >= r - larg && p.m_20096_()
                        && Math.abs(pp.f_82480_ - centro.f_82480_) < 1.6;
            }
            default -> dxz <= r && FormasLivres.naAltura(pp.f_82480_, centro.f_82480_, teto);
        };
    }
}
