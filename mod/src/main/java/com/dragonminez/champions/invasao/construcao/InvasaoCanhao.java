package com.dragonminez.champions.invasao.construcao;

import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.invasao.InvasaoRede;
import com.dragonminez.champions.invasao.InvasaoSala;
import com.dragonminez.champions.invasao.pacto.PactoServico;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;

/** Canhão: mira com aviso, dispara e, quando desativado, pode ser capturado ({@link #prompt}). */
final class InvasaoCanhao {
    private InvasaoCanhao() {}

    /** Tiro armado, entre o aviso e o disparo. Também vai para o {@link #avisoEstado aviso}. */
    record Tiro(Vec3 de, Vec3 ate, boolean circulo, double raio, long soltaEmMs, long avisoMs, String gerador) {}

    /**
     * Order matters here. A disabled cannon only handles capture. Cannons that are not armed stop.
     * A captured cannon idles, and drops its shot when the owner cannot act. An armed shot fires
     * before any new aim is taken.
     */
    static void tique(InvasaoSala s, InvasaoPeca c, long agora) {
        if (c.estado == InvasaoPeca.Estado.DESATIVADO) {
            // The cannon stays disabled for 1400 ms before anyone can start capturing it.
            if (agora - c.desdeMs >= 1400L) captura(s, c, agora);
            return;
        }
        if (!c.armada()) return;
        // trocar resets desdeMs, so a newly captured cannon waits 1200 ms. This matches the
        // proximoTiroMs delay set in captura.
        if (c.estado == InvasaoPeca.Estado.CAPTURADO && agora - c.desdeMs < 1200L) return;

        ServerPlayer dono = c.dono == null ? null : s.nivel().m_7654_().m_6846_().m_11259_(c.dono);
        if (c.estado == InvasaoPeca.Estado.CAPTURADO
                && (!podeAgir(s, dono) || dono.m_20182_().m_82557_(c.pos) > 81.0)) {
            c.tiro = null; // dono longe ou sem poder agir interrompe o tiro armado
            return;
        }

        if (c.tiro != null) {
            if (agora >= c.tiro.soltaEmMs()) disparar(s, c, dono, agora);
            return;
        }
        // proximoTiroMs starts at 0, so a hostile cannon aims on its first armed tick.
        if (agora >= c.proximoTiroMs) mirar(s, c, dono, agora);
    }

    /** Quem pode usar a peça: na zona, fora do criativo, de pé e apto ao combate. */
    private static boolean podeAgir(InvasaoSala s, ServerPlayer p) {
        return s.naZona(p) && !p.m_7500_() && !EstadoCaido.semAgir(p) && ChampionsCombatEligibility.canAct(p);
    }

    /** Captura do canhão desativado por quem se mantém agachado perto dele. */
    private static void captura(InvasaoSala s, InvasaoPeca c, long agora) {
        // Distances are compared squared. A radius of 4 gives a threshold of 16.
        double r = Math.max(1.0, s.num("pecas", "canhaoRaioCaptura", 4.0));
        ServerPlayer candidato = null;
        double melhor = r * r;
        for (ServerPlayer p : s.jogadores()) {
            // só quem está agachado captura; a distância é medida nas três dimensões até a peça
            if (!podeAgir(s, p) || !p.m_6144_()) continue;
            double d = p.m_20182_().m_82557_(c.pos);
            // With <=, a later player at the same distance replaces the earlier one.
            if (d <= melhor) { melhor = d; candidato = p; }
        }
        if (candidato == null) { c.capturando = null; return; } // ninguém perto: larga a captura
        UUID u = candidato.m_20148_();
        if (!u.equals(c.capturando)) { c.capturando = u; c.capturaDesdeMs = agora; } // novo candidato reinicia o cronômetro
        // Progress counts only while the same candidate stays closest. If the candidate changes or
        // nobody is near, progress restarts.
        if (agora - c.capturaDesdeMs < msCaptura(s)) return;

        // captura concluída: a peça passa ao candidato
        c.dono = u;
        c.nomeDono = candidato.m_36316_().getName();
        c.capturando = null;
        // This matches the 1200 ms idle in tique, so the first aim waits for it.
        c.proximoTiroMs = agora + 1200L;
        c.trocar(InvasaoPeca.Estado.CAPTURADO, agora);
        s.papel(candidato, "canhao", s.num("parte", "canhao", 12.0));
        JsonObject e = InvasaoConstrucoes.chave(c);
        e.addProperty("nome", c.nomeDono);
        s.evento("capturado", e);
    }

    private static double msCaptura(InvasaoSala s) {
        // The floor of 1 ms keeps the division in prompt finite. 5 s becomes 5000 ms.
        return Math.max(1.0, s.num("pecas", "canhaoCapturaS", 5.0) * 1000.0);
    }

    /** Prompt de captura, com o progresso em {@code frac}. */
    static void prompt(InvasaoSala s, InvasaoPeca c, JsonObject voce) {
        JsonObject j = new JsonObject();
        j.addProperty("texto", "invasao.prompt.capturar");
        j.addProperty("cor", "dourado");
        // The value is clamped to 0..1. For example, 2500 ms into a 5000 ms capture gives 0.5.
        j.addProperty("frac", Math.max(0.0, Math.min(1.0,
                (s.agoraMs() - c.capturaDesdeMs) / msCaptura(s))));
        voce.add("prompt", j);
    }

    /** Mira no jogador atingível mais próximo, ou no gerador na mira do dono; alterna círculo e linha. */
    private static void mirar(InvasaoSala s, InvasaoPeca c, ServerPlayer dono, long agora) {
        // Only a captured cannon uses up shots. A hostile cannon ignores tiros.
        if (c.estado == InvasaoPeca.Estado.CAPTURADO && c.tiros <= 0) return;
        ServerPlayer alvo = null;
        double alcance = Math.max(1.0, s.num("pecas", "canhaoAlcance", 52.0));
        double melhor = alcance * alcance;
        // A generator in the owner's sight takes priority, and players are then not searched.
        InvasaoPeca gerador = c.estado == InvasaoPeca.Estado.CAPTURADO
                ? InvasaoConstrucoes.geradorNaMira(s, c, dono, alcance) : null;
        if (gerador == null) for (ServerPlayer p : s.jogadores()) {
            if (!podeAtingir(s, dono, p)) continue;
            double d = p.m_20182_().m_82557_(c.pos);
            // The comparison is strict, so when distances tie the first player found keeps the
            // target.
            if (d >= melhor) continue;
            alvo = p; melhor = d;
        }
        if (gerador == null && alvo == null) return;

        // A captured cannon counts tiros down, so it alternates shot by shot: at 6 it fires a
        // circle, at 5 a line.
        boolean circulo = c.tiros % 2 == 0;
        // o canhão hostil não gasta tiros; a alternância dele vem de inverteMiraHostil
        if (c.estado != InvasaoPeca.Estado.CAPTURADO && c.inverteMiraHostil) circulo = !circulo;
        double r = Math.max(0.5, s.num("pecas", circulo ? "canhaoRaioCirculo" : "canhaoRaioLinha",
                circulo ? 5.0 : 2.0));
        // The warning never drops below 250 ms. 1.5 s becomes 1500 ms.
        long aviso = Math.max(250L, (long) (s.num("pecas", "canhaoAvisoS", 1.5) * 1000.0));
        Vec3 destino = gerador == null ? InvasaoConstrucoes.noChao(s, alvo.m_20182_()) : gerador.pos;
        c.tiro = new Tiro(c.pos, destino, circulo, r, agora + aviso, aviso,
                gerador == null ? null : gerador.id);

        JsonObject e = dadosTiro(c, c.tiro);
        e.addProperty("ms", aviso);
        s.evento("canhao_mira", e);
    }

    private static void disparar(InvasaoSala s, InvasaoPeca c, ServerPlayer dono, long agora) {
        Tiro t = c.tiro;
        // The shot is cleared before its effects run, so each armed shot fires at most once.
        c.tiro = null;
        s.evento("canhao_tiro", dadosTiro(c, t));
        // Players inside the area still take damage when a generator is the target.
        if (c.estado == InvasaoPeca.Estado.CAPTURADO && t.gerador() != null) // tiro do dono num gerador
            InvasaoConstrucoes.atingirGerador(s, t.gerador());
        // atinge todos os jogadores atingíveis dentro da área do tiro
        for (ServerPlayer p : s.jogadores())
            if (podeAtingir(s, dono, p) && acertou(t, p.m_20182_())) dano(s, dono, p);

        // The interval counts from the moment of firing and never drops below 250 ms. 9 s becomes
        // 9000 ms.
        c.proximoTiroMs = agora + Math.max(250L, (long) (s.num("pecas", "canhaoIntervaloS", 9.0) * 1000.0));
        if (c.estado == InvasaoPeca.Estado.CAPTURADO) {
            // After the last captured shot, the cannon topples.
            if (--c.tiros <= 0) c.trocar(InvasaoPeca.Estado.TOMBA, agora);
        } else c.inverteMiraHostil = !c.inverteMiraHostil;
    }

    /** Alvos válidos: na zona, fora do criativo, nem caídos nem protegidos; com dono, só inimigos fora do pacto e com PvP ligado. */
    private static boolean podeAtingir(InvasaoSala s, ServerPlayer dono, ServerPlayer p) {
        // These rules apply to both hostile and captured cannons.
        if (!s.naZona(p) || p.m_7500_() || EstadoCaido.caido(p) || EstadoCaido.protegido(p)) return false;
        if (dono == null) return true;
        // The owner is never hit by their own cannon.
        return p != dono
                && s.nivel().m_7654_().m_129799_() && dono.m_7099_(p)
                && !PactoServico.aliados(s, dono.m_20148_(), p.m_20148_())
                && ChampionsCombatEligibility.canTarget(dono, p);
    }

    /** Círculo: distância horizontal ao centro; linha: distância ao segmento; ambos com tolerância vertical de 6 blocos. */
    private static boolean acertou(Tiro t, Vec3 p) {
        if (t.circulo()) {
            double dx = p.f_82479_ - t.ate().f_82479_;
            double dz = p.f_82481_ - t.ate().f_82481_;
            return Math.abs(p.f_82480_ - t.ate().f_82480_) <= 6.0
                    && dx * dx + dz * dz <= t.raio() * t.raio();
        }
        double dx = t.ate().f_82479_ - t.de().f_82479_;
        double dz = t.ate().f_82481_ - t.de().f_82481_;
        double ox = p.f_82479_ - t.de().f_82479_;
        double oz = p.f_82481_ - t.de().f_82481_;
        double d2 = dx * dx + dz * dz;
        // A segment with almost no horizontal length hits nobody.
        if (d2 < 1.0E-6) return false;
        // f is the position of the projection along the segment. Values outside 0..1 fall beyond
        // its ends.
        double f = (ox * dx + oz * dz) / d2;
        if (f < 0.0 || f > 1.0) return false;
        // The line's height is interpolated. For de (0,0,0), ate (10,0,0) and a point at (5,y,1),
        // f is 0.5 and the horizontal offset is 1, so the shot hits when raio is at least 1.
        double y = t.de().f_82480_ + (t.ate().f_82480_ - t.de().f_82480_) * f;
        double cx = ox - f * dx, cz = oz - f * dz;
        return Math.abs(p.f_82480_ - y) <= 6.0 && cx * cx + cz * cz <= t.raio() * t.raio();
    }

    private static void dano(InvasaoSala s, ServerPlayer dono, ServerPlayer p) {
        // The configured fraction is clamped to 0..0.3, so a higher setting is capped at 0.3.
        double fracao = Math.max(0.0, Math.min(0.3, s.num("pecas", "canhaoDanoMax", 0.3)));
        if (fracao <= 0.0) return;
        DamageSource fonte = dono == null ? p.m_269291_().m_269425_() : p.m_269291_().m_269075_(dono);
        // com vida exata, o dano é a fração do máximo exato; senão, a da vida vanilla sem matar
        if (ChampionsExactHealthService.isExact(p)) {
            BigDecimal max = ChampionsExactHealthService.maximum(p);
            // Without a positive exact maximum, no damage is dealt.
            if (max != null && max.signum() > 0)
                ChampionsExactHealthService.damage(dono, p, max.multiply(BigDecimal.valueOf(fracao)),
                        fonte, false, UUID.randomUUID(), "invasao:canhao");
        } else {
            // Health is never taken below 1. With a maximum of 20, current health of 4 and a
            // fraction of 0.3, the damage is min(6, 3) = 3.
            float valor = (float) Math.min(p.m_21233_() * fracao, p.m_21223_() - 1.0f);
            if (valor > 0) p.m_6469_(fonte, valor);
        }
    }

    private static JsonObject dadosTiro(InvasaoPeca c, Tiro t) {
        JsonObject j = InvasaoConstrucoes.chave(c);
        preencherTiro(j, t);
        return j;
    }

    /**
     * msRestante never goes negative once the release time has passed.
     */
    static JsonObject avisoEstado(Tiro t, long agora) {
        JsonObject j = new JsonObject();
        preencherTiro(j, t);
        j.addProperty("msTotal", t.avisoMs());
        j.addProperty("msRestante", Math.max(0L, t.soltaEmMs() - agora));
        return j;
    }

    private static void preencherTiro(JsonObject j, Tiro t) {
        j.add("de", InvasaoRede.vetor(t.de()));
        j.add("ate", InvasaoRede.vetor(t.ate()));
        j.addProperty("forma", t.circulo() ? "circulo" : "linha");
        j.addProperty("r", t.raio());
    }
}
