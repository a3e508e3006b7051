package com.dragonminez.champions.sagarof.figurantes.cliente;

import com.dragonminez.champions.sagarof.figurantes.FiguranteEntity;
import com.dragonminez.champions.sagarof.figurantes.RofFigurantes;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renderer generico de figurante. Desenha com luz fixa e escurece a textura
 * inteira por uma tinta calculada da luz real da entidade
 * ({@link FiguranteLuz#tinta(int)}); so a familia FADA usa render translucido.
 */
public final class FiguranteDesenho extends GeoEntityRenderer<FiguranteEntity> {

    /** Fada: render translucido em vez de cutout. */
    private final boolean vidro;

    /**
     * Shade do frame, capturado em {@code m_7392_} e aplicado por
     * {@link #getRenderColor}.
     */
    private float tinta = 1f;

    public FiguranteDesenho(EntityRendererProvider.Context ctx, RofFigurantes.Ficha ficha) {
        super(ctx, new FiguranteModelo(ficha.id()));
        this.vidro = ficha.familia() == RofFigurantes.Familia.FADA;
        // Raio da sombra por familia; o casulo nao tem sombra.
        float folga = ficha.familia() == RofFigurantes.Familia.PELUCIA ? 0.36f
                : ficha.familia() == RofFigurantes.Familia.CASULO ? 0.0f
                : 0.22f;
        this.f_114477_ = folga;
    }

    @Override
    public void m_7392_(FiguranteEntity entidade, float yaw, float partial,
                        PoseStack poses, MultiBufferSource buffer, int luz) {
        // A luz real vira tinta; o modelo em si e desenhado com luz fixa.
        this.tinta = FiguranteLuz.tinta(luz);
        // This passes the same value as FiguranteLuz.LUZ, so shading comes only from the tint.
        // tinta must be set before this call because getRenderColor reads it during the call.
        super.m_7392_(entidade, yaw, partial, poses, buffer, 0xF00000);
    }

    @Override
    public Color getRenderColor(FiguranteEntity animavel, float partial, int luz) {
        // The light argument is ignored. Every channel is scaled by the same tint, and alpha stays
        // opaque.
        return Color.ofRGBA(tinta, tinta, tinta, 1f);
    }

    @Override
    public RenderType getRenderType(FiguranteEntity animavel, ResourceLocation textura,
                                    MultiBufferSource buffer, float partial) {
        // Only FADA gets the translucent type through vidro. Every other family uses the other
        // render type.
        return vidro ? RenderType.m_110473_(textura)
                : RenderType.m_110458_(textura);
    }

    @Override
    protected void applyRotations(FiguranteEntity entidade, PoseStack poses, float idade,
                                  float yaw, float partial) {
        // So gira pelo yaw da entidade, como o vanilla (180 - yaw).
        poses.m_252781_(Axis.f_252436_.m_252977_(180f - entidade.m_5675_(partial)));
    }
}
