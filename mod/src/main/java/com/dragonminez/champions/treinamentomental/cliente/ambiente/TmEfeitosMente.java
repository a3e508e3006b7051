package com.dragonminez.champions.treinamentomental.cliente.ambiente;

import com.dragonminez.champions.client.ChampionsBlend;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.phys.Vec3;

/**
 * Efeitos de dimensão da mente: nuvens, chuva e neve vanilla desligadas; a cor de neblina vem de
 * {@code ceu.horizonte} em ambiente.json.
 *
 * <p>Só o {@code renderSky} ganha corpo: desenha o fundo do {@link TmVazio} quando o pack não está
 * ativo. {@code SkyType.NONE} desliga o céu vanilla.
 */
public final class TmEfeitosMente extends DimensionSpecialEffects {
    public TmEfeitosMente() {
        // A NaN cloud height and SkyType.NONE keep the vanilla clouds and sky off. Ground, bright
        // lightmap and constant ambient light are all disabled.
        super(Float.NaN, false, SkyType.NONE, false, false);
    }

    @Override
    public Vec3 m_5927_(Vec3 cor, float brilho) {
        var A = TmDadosVisuais.ambiente();
        float[] h = TmJson.cor(A, "ceu.horizonte", 0.02f, 0.016f, 0.05f);
        return new Vec3(h[0], h[1], h[2]);
    }

    @Override
    public boolean m_5781_(int x, int z) {
        // Returns false for every column.
        return false;
    }

    @Override
    public float[] m_7518_(float hora, float parcial) {
        // null means no sunrise or sunset color band.
        return null;
    }

    @Override
    public boolean renderSky(net.minecraft.client.multiplayer.ClientLevel level, int ticks,
            float parcial, com.mojang.blaze3d.vertex.PoseStack ps,
            net.minecraft.client.Camera camera, org.joml.Matrix4f proj, boolean nevoa,
            Runnable nevoaSetup) {
        // Any failure, including a LinkageError, is only reported through avisar, and true is
        // still returned, so the vanilla sky never draws.
        try {
            Vec3 cam = camera.m_90583_();
            TmEstadoVazio.montar(parcial, cam, TmVisualEventos.quadro());
            // com o pack ativo nada é desenhado aqui, mas devolver true evita o céu vanilla
            if (!TmVisualEventos.packAtivo()) {
                // The pose matrix is copied, so desenharFundo cannot change the stack's matrix.
                TmVazio.desenharFundo(new org.joml.Matrix4f(ps.m_85850_().m_252922_()),
                        proj, cam, TmReacoes.agora(parcial), false);
                // restaura o estado de blend vanilla após o fundo
                ChampionsBlend.restoreVanillaCache();
            }
        } catch (RuntimeException | LinkageError falha) {
            TmVisualEventos.avisar("céu", falha);
        }
        return true; // nosso
    }

    @Override
    public boolean renderClouds(net.minecraft.client.multiplayer.ClientLevel level, int ticks,
            float parcial, com.mojang.blaze3d.vertex.PoseStack ps, double x, double y, double z,
            org.joml.Matrix4f proj) {
        // true marks the clouds as handled, so vanilla draws none.
        return true;
    }

    @Override
    public boolean renderSnowAndRain(net.minecraft.client.multiplayer.ClientLevel level, int ticks,
            float parcial, net.minecraft.client.renderer.LightTexture luz, double x, double y,
            double z) {
        // true skips the vanilla rain and snow drawing.
        return true;
    }

    @Override
    public boolean tickRain(net.minecraft.client.multiplayer.ClientLevel level, int ticks,
            Camera camera) {
        return true; // sem chuva/neve do vanilla
    }
}
