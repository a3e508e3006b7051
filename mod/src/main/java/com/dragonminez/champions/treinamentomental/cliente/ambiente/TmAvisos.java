package com.dragonminez.champions.treinamentomental.cliente.ambiente;

import com.dragonminez.champions.treinamentomental.cliente.TreinoMentalCliente;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Zonas de AVISO de golpe pesado no chão: linha (beam), anel de choque, círculo, cone e LUA (bola com marca no chão).
 * COR de borda = cor do aviso (laranja-quente por padrão), BRANCA no VÃO PERFEITO. Durante a carga a zona preenche
 * até o raio; ao EXECUTAR estoura em FLASH e apaga. Antes da execução a origem acompanha a entidade que golpeia.
 * Alimentado pelos cues {@code golpe_*} do TreinoMentalCliente.
 */
public final class TmAvisos {
    private TmAvisos() {
    }

    /**
     * Times are in seconds on the TmReacoes.agora clock. execEm of -1 means the blow has not been
     * executed yet.
     */
    private static final class Aviso {
        String id, forma;
        int entidade;
        Vec3 origem, alvo;
        double raio, largura, t0, dur, perfeita, execEm = -1;
        float[] cor;
    }

    private static final List<Aviso> AVISOS = new ArrayList<>();

    public static void limpar() {
        AVISOS.clear();
    }

    public static void aoCue(final TreinoMentalCliente.CueMental c) {
        final double agora = TmReacoes.agora(Minecraft.m_91087_().m_91296_());
        switch (c.tipo()) {
            case "golpe_aviso" -> {
                final JsonObject x = extra(c.extra());
                final Aviso a = new Aviso();
                a.id = c.id();
                a.entidade = c.entidade();
                a.forma = TmJson.str(x, "forma", "linha");
                if ("lua".equals(TmJson.str(x, "tipo", ""))) a.forma = "bola"; // lua = bola com marca no chão
                a.origem = c.origem();
                a.alvo = c.alvo();
                // A nonpositive radius falls back to 3.
                a.raio = c.raio() > 0 ? c.raio() : 3.0;
                a.largura = TmJson.num(x, "largura", 1.5);
                // The perfect window arrives in ticks. The default 6 becomes 0.3 s.
                a.perfeita = TmJson.num(x, "perfeita", 6) / 20.0;
                a.t0 = agora;
                // Ticks become seconds, floored at 0.15 s so the progress division never uses
                // zero. A duration of 0 gives 0.15 s.
                a.dur = Math.max(0.15, c.duracao() / 20.0);
                a.cor = c.cor() != 0 ? TmJson.rgb(c.cor()) : new float[] { 1.0F, 0.55F, 0.35F };
                // A warning with the same entity and id replaces the old one instead of being
                // duplicated.
                AVISOS.removeIf(o -> o.entidade == a.entidade && o.id.equals(a.id));
                // At most 6 warnings are kept, and the oldest is dropped first.
                AVISOS.add(a);
                while (AVISOS.size() > 6) AVISOS.remove(0);
            }
            case "golpe_exec" -> {
                // Marks every still-charging warning of that entity. An execution time already set
                // is kept.
                for (final Aviso a : AVISOS)
                    if (a.entidade == c.entidade() && a.execEm < 0) a.execEm = agora;
            }
            case "golpe_fim" ->
                AVISOS.removeIf(a -> a.entidade == c.entidade() && (a.execEm >= 0 || agora - a.t0 > a.dur));
            default -> {
            }
        }
    }

    /**
     * Null, blank, non-object or unparseable text gives an empty object, so every field takes its
     * default.
     */
    private static JsonObject extra(final String s) {
        try {
            if (s == null || s.isBlank()) return new JsonObject();
            final JsonElement e = JsonParser.parseString(s);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (final RuntimeException e) {
            return new JsonObject();
        }
    }

    /** Preenche os cartões de zona no chão. */
    public static void preencher(final float parcial, final double chaoY) {
        if (AVISOS.isEmpty()) return;
        final double agora = TmReacoes.agora(parcial);
        final ClientLevel lv = Minecraft.m_91087_().f_91073_;
        final Iterator<Aviso> it = AVISOS.iterator();
        while (it.hasNext()) {
            final Aviso a = it.next();
            // Charge progress: 0 at the start of the warning, 1 when the duration ends.
            final double u = (agora - a.t0) / a.dur;
            // After execution the warning fades linearly over 0.25 s. Without execution it stays
            // fully visible until u passes 1.6, e.g. 1.6 s after the start for a 1 s duration.
            final double apaga = a.execEm >= 0 ? Math.max(0, 1.0 - (agora - a.execEm) / 0.25)
                    : (u > 1.6 ? 0 : 1.0);
            if (apaga <= 0) {
                it.remove();
                continue;
            }
            // antes da execução a origem acompanha a entidade (a altura fica a do aviso)
            Vec3 o = a.origem;
            // A negative entity id, or an entity not found in the level, keeps the stored origin.
            final Entity e = (lv != null && a.entidade >= 0) ? lv.m_6815_(a.entidade) : null;
            if (e != null && a.execEm < 0) o = new Vec3(e.m_20185_(), a.origem.f_82480_, e.m_20189_());
            // progresso da carga: 0 vazio → 1 cheio
            final double prog = TmCurvas.clamp(u, 0, 1);
            // VÃO PERFEITO: a borda acende BRANCA na janela antes do fim
            final boolean perfeita = a.execEm < 0 && agora >= a.t0 + a.dur - a.perfeita && u <= 1.05;
            final float[] borda = perfeita ? new float[] { 1.0F, 1.0F, 1.0F } : a.cor;
            final double kb = (perfeita ? 1.25 : 0.75) * apaga; // borda visível mas contida (não queima tela)
            final double kf = 0.16 * apaga; // preenchimento leve
            final double flash = a.execEm >= 0 ? apaga : 0; // execução: SÓ o clarão curto
            // Cards sit slightly above the given ground height.
            final double y = chaoY + 0.03;
            switch (a.forma) {
                // The circle is centred on the target, so it does not follow the entity.
                case "circulo" -> circulo(a.alvo.f_82479_, y, a.alvo.f_82481_, a.raio, prog, borda, a.cor, kb, kf, flash);
                case "anel" -> {
                    circulo(o.f_82479_, y, o.f_82481_, a.raio, 1, borda, a.cor, kb, 0, flash); // borda externa cheia
                    // anel interno que enche até o choque
                    circulo(o.f_82479_, y, o.f_82481_, Math.max(0.3, a.raio - a.largura), prog, borda, a.cor, kb * 0.7, kf, 0);
                }
                case "cone" -> cone(o, a.alvo, y, a.largura, prog, borda, a.cor, kb, kf, flash);
                case "bola" -> { // lua: orbe cada vez maior até estourar, com círculo no alvo
                    final double tam = 0.3 + 1.4 * TmCurvas.ease("out", prog);
                    // The orb stays at the stored origin, not at the followed position.
                    final double[] p = { a.origem.f_82479_, a.origem.f_82480_, a.origem.f_82481_ };
                    TmFx.CARTOES.add(new TmFx.Cartao(p, null, tam * 2.2, tam * 2.2, a.cor, 0.5 * apaga, 0, false));
                    TmFx.CARTOES.add(new TmFx.Cartao(p, null, tam, tam, new float[] { 1, 1, 1 }, 1.3 * apaga, 0, false));
                    TmFx.CARTOES.add(new TmFx.Cartao(p, null, tam * 0.7, tam * 0.7, new float[] { 1, 1, 1 }, 1.2 * apaga, 3, false));
                    if (a.alvo.m_82556_() > 1e-6) circulo(a.alvo.f_82479_, y, a.alvo.f_82481_, a.raio, prog, borda, a.cor, kb * 0.8, kf, flash);
                }
                default -> linha(o, a.alvo, y, a.largura, prog, borda, a.cor, kb, kf, flash); // beam
            }
        }
    }

    // círculo: BORDA de segmentos + anel interno crescendo do centro até a borda conforme prog + manchas internas fracas
    private static void circulo(final double cx, final double y, final double cz, final double r, final double prog,
            final float[] borda, final float[] cor, final double kb, final double kf, final double flash) {
        // At least 16 segments, about 9 per unit of radius. For r = 3 that gives 27 segments, each
        // about 0.70 long.
        final int n = Math.max(16, (int) Math.round(r * 9)); // mais segmentos = borda contínua, sem pontilhado
        final double seg = (2 * Math.PI * r) / n;
        for (int i = 0; i < n; i++) {
            final double a = (i + 0.5) / n * 2 * Math.PI;
            final double[] p = { cx + Math.cos(a) * r, y, cz + Math.sin(a) * r };
            final double[] t = { -Math.sin(a), 0, Math.cos(a) };
            TmFx.CARTOES.add(new TmFx.Cartao(p, t, 0.045, seg * 0.62, borda, kb + flash, 1, false));
            // preenchimento: o anel interno cresce do centro à borda conforme prog
            if (prog > 0.02) {
                final double ri = r * prog;
                final double[] pi = { cx + Math.cos(a) * ri, y, cz + Math.sin(a) * ri };
                TmFx.CARTOES.add(new TmFx.Cartao(pi, t, 0.03, seg * prog * 0.62, cor, 0.55 * kb, 1, false));
            }
        }
        // manchas internas fracas em posições fixas por semente
        final int m = Math.max(3, (int) Math.round(r * 1.6));
        for (int i = 0; i < m; i++) {
            final double a = TmCurvas.semente(611, i) * 2 * Math.PI;
            // The square root pushes distances toward the rim instead of bunching them at the
            // centre, and stays within 0.8 of the radius.
            final double d = Math.sqrt(TmCurvas.semente(612, i)) * r * 0.8;
            TmFx.CARTOES.add(new TmFx.Cartao(new double[] { cx + Math.cos(a) * d, y + 0.02, cz + Math.sin(a) * d }, null,
                    r * 0.45, r * 0.45, cor, kf + 0.5 * flash, 0, false));
        }
    }

    // linha/beam da origem até o alvo: dois TRILHOS + faixa central + preenchimento até o acerto
    private static void linha(final Vec3 o, final Vec3 alvo, final double y, final double larg, final double prog,
            final float[] borda, final float[] cor, final double kb, final double kf, final double flash) {
        final double dx = alvo.f_82479_ - o.f_82479_;
        final double dz = alvo.f_82481_ - o.f_82481_;
        final double L = Math.hypot(dx, dz);
        // Beams shorter than 0.5 draw nothing, which also keeps the division by L away from near
        // zero.
        if (L < 0.5) return;
        final double ux = dx / L, uz = dz / L, sx = -uz, sz = ux;
        // Half-width is floored at 0.2. A width of 1.5 gives 0.75.
        final double w = Math.max(0.4, larg) / 2;
        final double[] eixo = { ux, 0, uz };
        // One segment per 2.5 of length, with at least 2. L = 10 gives 4 segments of 2.5.
        final int n = Math.max(2, (int) Math.ceil(L / 2.5));
        final double seg = L / n;
        for (int i = 0; i < n; i++) {
            final double c = (i + 0.5) * seg;
            for (int lado = -1; lado <= 1; lado += 2)
                TmFx.CARTOES.add(new TmFx.Cartao(new double[] { o.f_82479_ + ux * c + sx * w * lado, y, o.f_82481_ + uz * c + sz * w * lado },
                        eixo, 0.045, seg * 0.55, borda, kb + flash, 1, false));
            TmFx.CARTOES.add(new TmFx.Cartao(new double[] { o.f_82479_ + ux * c, y, o.f_82481_ + uz * c }, eixo, w, seg * 0.6, cor,
                    kf + 0.6 * flash, 1, false)); // faixa central
        }
        // um bloco extra da COR, do começo até a frente que avança com prog
        final double f = L * prog;
        if (f > 0.1)
            TmFx.CARTOES.add(new TmFx.Cartao(new double[] { o.f_82479_ + ux * f / 2, y, o.f_82481_ + uz * f / 2 },
                    eixo, w * 0.8, f / 2, cor, 0.45 * kb, 1, false));
    }

    // cone da origem em direção ao alvo: duas TRILHAS de borda + arco externo + arco que avança + manchas leves
    private static void cone(final Vec3 o, final Vec3 alvo, final double y, final double larg, final double prog,
            final float[] borda, final float[] cor, final double kb, final double kf, final double flash) {
        final double dx = alvo.f_82479_ - o.f_82479_;
        final double dz = alvo.f_82481_ - o.f_82481_;
        // The cone is at least 3 long even when the target is closer.
        final double L = Math.max(3, Math.hypot(dx, dz));
        final double base = Math.atan2(dz, dx);
        // A width above 6 is read as the half-angle in degrees, otherwise 28 is used, then clamped
        // to 15–80. A width of 1.5 gives 28°, and 100 gives 80°.
        final double meia = Math.toRadians(Math.max(15, Math.min(80, larg > 6 ? larg : 28)));
        for (int lado = -1; lado <= 1; lado += 2) { // as duas trilhas da borda do cone
            final double a = base + meia * lado;
            final Vec3 fim = new Vec3(o.f_82479_ + Math.cos(a) * L, o.f_82480_, o.f_82481_ + Math.sin(a) * L);
            linhaFina(o, fim, y, borda, kb + flash);
        }
        final int n = 18;
        for (int i = 0; i < n; i++) {
            // The 18 samples are spread evenly across the whole opening, from base - meia to base
            // + meia.
            final double a = base - meia + (i + 0.5) / n * 2 * meia;
            final double seg = (2 * meia * L) / n;
            final double[] t = { -Math.sin(a), 0, Math.cos(a) };
            TmFx.CARTOES.add(new TmFx.Cartao(new double[] { o.f_82479_ + Math.cos(a) * L, y, o.f_82481_ + Math.sin(a) * L },
                    t, 0.045, seg * 0.6, borda, kb + flash, 1, false)); // arco externo da borda
            // arco da COR que anda do vértice até a borda conforme prog
            final double ri = L * prog;
            if (ri > 0.2)
                TmFx.CARTOES.add(new TmFx.Cartao(new double[] { o.f_82479_ + Math.cos(a) * ri, y, o.f_82481_ + Math.sin(a) * ri },
                        t, 0.03, seg * prog * 0.6, cor, 0.55 * kb, 1, false));
            // One spot every third sample: i = 1, 4, …, 16, six spots in all.
            if (i % 3 == 1) // mancha leve de preenchimento
                TmFx.CARTOES.add(new TmFx.Cartao(new double[] { o.f_82479_ + Math.cos(a) * L * 0.55, y + 0.02, o.f_82481_ + Math.sin(a) * L * 0.55 },
                        null, L * 0.3, L * 0.3, cor, kf + 0.4 * flash, 0, false));
        }
    }

    // trilha fina de o até fim — borda do cone
    private static void linhaFina(final Vec3 o, final Vec3 fim, final double y, final float[] cor, final double k) {
        final double dx = fim.f_82479_ - o.f_82479_;
        final double dz = fim.f_82481_ - o.f_82481_;
        final double L = Math.hypot(dx, dz);
        // Edges shorter than 0.1 are skipped, avoiding a division by a near-zero length.
        if (L < 0.1) return;
        final double[] eixo = { dx / L, 0, dz / L };
        final int n = Math.max(2, (int) Math.ceil(L / 2.5));
        for (int i = 0; i < n; i++) {
            final double c = (i + 0.5) * L / n;
            TmFx.CARTOES.add(new TmFx.Cartao(new double[] { o.f_82479_ + eixo[0] * c, y, o.f_82481_ + eixo[2] * c },
                    eixo, 0.045, L / n * 0.55, cor, k, 1, false));
        }
    }
}
