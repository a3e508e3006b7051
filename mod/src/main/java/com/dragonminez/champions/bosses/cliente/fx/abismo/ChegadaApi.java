package com.dragonminez.champions.bosses.cliente.fx.abismo;

import com.dragonminez.champions.fight.client.FightCamera;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Puntos de entrada publicos al estado de las escenas de llegada al Abismo.
 */
public final class ChegadaApi {

    private ChegadaApi() {
    }

    /** Fase publica de la escena. */
    public enum Fase {
        NENHUMA,
        TRAVESSIA,
        VEU,
        CHEGADA,
        RESPIRO,
        REVELACAO,
        DEVOLUCAO
    }

    /**
     * Fase local de {@link ChegadaCena}; si no hay ninguna pero hay una sesion de entrada activa,
     * se informa {@link Fase#TRAVESSIA}.
     */
    public static Fase fase() {
        Fase legada = ChegadaCena.fase();
        // With no arrival phase, an active entry session still counts as TRAVESSIA.
        if (legada == Fase.NENHUMA && EntradaCena.sessao() != null) {
            return Fase.TRAVESSIA;
        }
        return legada;
    }

    public static boolean salaPronta() {
        return ChegadaCena.salaPronta();
    }

    /** Registra una accion para cuando la sala este lista; ignora null. */
    public static void aoSalaPronta(Runnable acao) {
        if (acao != null) {
            ChegadaCena.aoSalaPronta(acao);
        }
    }

    public static double tRevelacao() {
        return ChegadaCena.tRevelacao();
    }

    /** Registra una accion para la revelacion; ignora null. */
    public static void aoRevelar(Runnable acao) {
        if (acao != null) {
            ChegadaCena.aoRevelar(acao);
        }
    }

    public static boolean bossOculto() {
        return ChegadaCena.bossOculto();
    }

    /** La entidad no debe dibujarse: la esconde la escena de llegada o el eco espectador. */
    public static boolean corpoNaViagem(int entityId) {
        return ChegadaCena.corpoEscondido(entityId) || EcoEspectador.escondeCorpo(entityId);
    }

    public static boolean corpoNaViagem(Entity entidade) {
        return entidade != null && corpoNaViagem(entidade.m_19879_());
    }

    /** Rellena {@code out} (al menos 10 valores) con los valores molang del viaje de la entidad. */
    public static boolean molangDoVoo(Entity entidade, double[] out) {
        // The array must hold at least 10 values before the call is delegated; otherwise the
        // result is false.
        return entidade != null && out != null && out.length >= 10
                && ChegadaCena.molangDaViagem(entidade.m_19879_(), out);
    }

    public static boolean noAbismo() {
        return AbismoCliente.naDimensao();
    }

    /**
     * Fuera del Abismo y sin vuelta activa no se suprime nada; dentro, se suprime mientras la
     * escena controla la camara, durante la derrota o durante la vuelta.
     */
    public static boolean semPoeiraDeAura() {
        // Outside the Abismo, suppression happens only while VoltaCena is active.
        if (!AbismoCliente.naDimensao() && !VoltaCena.ativa()) {
            return false;
        }
        return ChegadaCena.cameraDaCena() || EcoCena.naDerrota() || VoltaCena.ativa();
    }

    /** La camara pertenece a una escena (llegada o entrada en curso). */
    public static boolean cameraDaCena() {
        return ChegadaCena.cameraDaCena() || EntradaCena.sessao() != null;
    }

    /** Sacudida de camara fuera de escena, atenuada con la distancia a la fuente. */
    public static void acento(Vec3 fonte, float forca, float lifetimeSec) {
        // No kick while a scene owns the camera.
        if (cameraDaCena()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        // A null source counts as distance 0, so it gets full strength.
        double dist = fonte == null ? 0D : Math.sqrt(mc.f_91074_.m_20238_(fonte));
        // Full strength up to a distance of 40, falling linearly to the 0.25 floor at 220 (1 -
        // 180/240 = 0.25).
        float f = (float) Math.max(0.25D, Math.min(1D, 1D - (dist - 40D) / 240D));
        // The lifetime is seconds times 20, with a minimum of 4 (0.1 s gives 2, raised to 4).
        FightCamera.kick(0.9F * forca * f, 0.035F * forca * f, Math.max(4F, lifetimeSec * 20F));
    }
}
