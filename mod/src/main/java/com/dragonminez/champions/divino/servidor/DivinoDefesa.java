package com.dragonminez.champions.divino.servidor;

import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.GolpeEvitado;
import com.dragonminez.champions.divino.SessaoDivina;
import com.dragonminez.champions.divino.patamar2.servidor.ConfigII;
import com.dragonminez.champions.divino.patamar2.servidor.PrimitivasII;
import com.dragonminez.champions.linhagem.TipoDefesa;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Esquiva, parry e guarda: casa a defesa com o último golpe visto no {@link LivingHurtEvent}. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class DivinoDefesa {

    /** Janelas, em ms, entre o golpe visto e a defesa que o evitou. */
    static final long ESQUIVA_MS = 1_000L;
    static final long PARRY_MS = 100L;

    private DivinoDefesa() {}

    record Visto(UUID atacante, GolpeDivino golpe, boolean projetil, long em) {}

    private static final Map<UUID, Visto> VISTOS = new HashMap<>();

    /** Guarda o último golpe recebido por cada jogador com sessão. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void chegou(LivingHurtEvent event) {
        // Checked first so hurt events cost almost nothing while no session exists.
        if (DivinoServico.semSessoes()
                || !(event.getEntity() instanceof ServerPlayer vitima)) return;
        try {
            if (DivinoServico.ctx(vitima.m_20148_()) == null) return;
            // Damage from a deferred charge is not recorded as a new seen hit.
            if (DivinoDano.emCobrancaAdiada()) return;
            LivingEntity atacante = DivinoDano.atacante(null, event.getSource());
            // Damage with no living attacker, and self-damage, never replace the stored hit.
            if (atacante == null || atacante == vitima) return;
            boolean pvp = atacante instanceof Player;
            if (!ligada(pvp)) return;

            float bruto = event.getAmount();
            // Dano não finito ou não positivo conta como zero.
            BigDecimal dano = Float.isFinite(bruto) && bruto > 0F ? BigDecimal.valueOf(bruto) : BigDecimal.ZERO;
            GolpeDivino golpe = DivinoDano.golpe(atacante, vitima, event.getSource(), null, dano, pvp);
            boolean projetil = projetil(event.getSource().m_7640_());
            // Only one hit is kept per victim, so a later hit overwrites an earlier one.
            visto(vitima.m_20148_(), new Visto(atacante.m_20148_(), golpe, projetil, DivinoServico.agora()));
        } catch (RuntimeException e) { DivinoServico.falha("golpeVisto", e); }
    }

    private static boolean ligada(boolean pvp) {
        return PrimitivasII.ligada(ConfigII.servidor(), PrimitivasII.Id.GOLPE_EVITADO, pvp);
    }

    private static boolean projetil(Entity direto) {
        return direto instanceof Projectile
                || direto instanceof AbstractKiProjectile;
    }

    /** Sobrescreve o mais recente. */
    static void visto(UUID vitima, Visto v) { VISTOS.put(vitima, v); }

    static void limpar(UUID uuid) { if (uuid != null && !VISTOS.isEmpty()) VISTOS.remove(uuid); }
    static void limparTudo() { VISTOS.clear(); }

    static void evitou(Ctx ctx, TipoDefesa defesa, LivingEntity atacante) {
        // A null attacker is checked against the non-PvP switch.
        if (!ligada(atacante instanceof Player)) return;
        try {
            avisar(ctx, ctx.sessao, montar(ctx.jogador.m_20148_(), defesa,
                    atacante == null ? null : atacante.m_20148_(), ctx.agora));
        } catch (RuntimeException e) { DivinoServico.falha("golpeEvitado", e); }
    }

    /** Liga o tipo do estado ao da mecânica da sessão. */
    private static <S> void avisar(Ctx ctx, SessaoDivina<S> s, GolpeEvitado g) {
        s.cena.soltar();
        s.mecanica.aoGolpeEvitado(ctx, s.estado, g);
    }

    /** Usa o golpe visto só se o atacante bater e a defesa cair dentro da janela do seu tipo. */
    static GolpeEvitado montar(UUID vitima, TipoDefesa defesa, UUID atacante, long agora) {
        // Zanzoken nunca usa o golpe visto.
        Visto v = defesa == TipoDefesa.ZANZOKEN ? null : VISTOS.get(vitima);
        // Sem atacante conhecido, só o parry aproveita o golpe visto.
        if (v != null && (atacante == null ? defesa != TipoDefesa.PARRY : !atacante.equals(v.atacante)))
            v = null;
        // Drops the seen hit if the defense is stamped before it, or later than the window for its
        // type. A gap of 150 ms keeps it for a dodge (1000 ms) but drops it for a parry (100 ms).
        if (v != null && (agora < v.em || agora - v.em > (defesa == TipoDefesa.PARRY ? PARRY_MS : ESQUIVA_MS)))
            v = null;
        // With no usable seen hit, the event keeps the given attacker (possibly null), with no
        // hit, not a projectile, and 0 ms elapsed.
        if (v == null) return new GolpeEvitado(defesa, atacante, null, false, 0L);
        return new GolpeEvitado(defesa, v.atacante, v.golpe, v.projetil,
                agora - v.em);
    }

    /** Guarda pedida pelo dono; {@code relogio} é o instante do pedido no relógio do sistema. */
    public static void guarda(ServerPlayer dono, boolean perfeito, long relogio) {
        if (dono == null || DivinoServico.semSessoes()) return;
        Ctx ctx = DivinoServico.ctx(dono.m_20148_());
        if (ctx == null) return;
        // Stamps ctx.agora before the switch check, so it is refreshed even when the switch stops
        // the call.
        ctx.agora = DivinoServico.agora();
        if (!PrimitivasII.ligada(ConfigII.servidor(), PrimitivasII.Id.GUARDA_DO_DONO, ctx.emPvp())) return;
        try { guardou(ctx, ctx.sessao, perfeito, quando(ctx.agora, System.currentTimeMillis(), relogio)); }
        catch (RuntimeException e) { DivinoServico.falha("guardaDoDono", e); }
    }

    /** Mesmas saídas que {@link #avisar}. */
    private static <S> void guardou(Ctx ctx, SessaoDivina<S> s, boolean perfeito, long quando) {
        s.cena.soltar();
        s.mecanica.aoGuarda(ctx, s.estado, perfeito, quando);
    }

    /** Tira o tempo de fila do instante da chamada, limitado entre 0 e 5s. */
    static long quando(long agora, long agoraRelogio, long relogio) {
        // The queue delay is clamped to 0..5000 ms. With agora 10000 and a request 200 ms old on
        // the system clock, this returns 9800. A request stamped in the future returns agora, and
        // one 8 s old returns 5000.
        return agora - Math.max(0L, Math.min(5_000L, agoraRelogio - relogio));
    }

}
