package com.dragonminez.champions.cosmos.client.v2;

import com.dragonminez.champions.client.ChampionsCosmosClientState;
import com.dragonminez.champions.client.CosmosNavigationClient;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * O ceu do cosmos (v2) no cliente: a leitura de regiao na posicao do jogador (refeita a cada
 * quarto de segundo), os corpos e o evento que a alimentam, e os utilitarios de shader dos
 * assados. O ceu vivo so e desenhado quando ha o retrato pronto; sem ele os desenhos devolvem
 * {@code false} e quem chama fica com o skybox estatico.
 */
public final class CosmosCeuV2 {

    public static final Logger LOG = LoggerFactory.getLogger("CosmosV2");

    /** Intervalo entre leituras de regiao, em ms. */
    private static final long LEITURA_MS = 250L;

    /** As regioes do cosmos: ligadas. */
    private static volatile boolean regioes = true;
    private static volatile CosmosRegioes.Leitura leitura;
    private static volatile CosmosRegioes.Evento evento;
    private static long leituraEm;
    /** Ultimo instante (ms) em que o ceu vivo foi de fato desenhado. */
    private static volatile long desenhadoEm;
    /** O retrato do ceu, quando algum assado o entregou. */
    private static final CosmosRetratoTextura RETRATO = new CosmosRetratoTextura();
    private static volatile int retratoId = -1;

    private CosmosCeuV2() {}

    /** As regioes do cosmos estao ligadas? */
    public static boolean regioesLigadas() {
        return regioes;
    }

    /** O jogador esta na dimensao do espaco? */
    public static boolean noEspaco() {
        try {
            return CosmosNavigationClient.inSpace();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Os corpos conhecidos do cliente, na forma que as regioes leem. */
    public static List<CosmosRegioes.Corpo> corpos() {
        return CosmosCorposRegiao.de(ChampionsCosmosClientState.snapshot());
    }

    /** O evento em curso no ceu, ou {@code null}. */
    public static CosmosRegioes.Evento evento() {
        return evento;
    }

    public static void evento(CosmosRegioes.Evento novo) {
        evento = novo;
    }

    /** A leitura de regiao na posicao do jogador, refeita no maximo a cada {@link #LEITURA_MS}. */
    public static CosmosRegioes.Leitura leituraAtual() {
        if (!regioes || !noEspaco()) {
            leitura = null;
            return null;
        }
        long agora = System.currentTimeMillis();
        if (leitura == null || agora - leituraEm >= LEITURA_MS) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null) return leitura = null;
            try {
                leitura = CosmosRegioes.ler(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                        corpos(), evento);
            } catch (RuntimeException | LinkageError e) {
                LOG.warn("[CosmosV2] a leitura de regiao falhou: {}", e.toString());
                leitura = null;
            }
            leituraEm = agora;
        }
        return leitura;
    }

    /** A regiao dominante da leitura atual ({@code "mar"} sem leitura). */
    public static String regiao() {
        CosmosRegioes.Leitura l = leitura;
        return l == null ? "mar" : l.dominante();
    }

    /** O peso da regiao dominante (0 sem leitura). */
    public static double pesoRegiao() {
        CosmosRegioes.Leitura l = leitura;
        return l == null ? 0 : l.pesoDominante();
    }

    /** O ceu vivo foi desenhado ha pouco (o retrato serve de fundo as telas)? */
    public static boolean retratoAtivo() {
        return retratoId > 0 && System.currentTimeMillis() - desenhadoEm < 1000L;
    }

    /** Entrega o retrato do ceu (id de textura GL) assado por fora. */
    public static void retrato(int id) {
        retratoId = id;
        RETRATO.mostrar(id);
    }

    /** Desenha o ceu vivo em volta da camera; {@code false} quando nao ha o que desenhar. */
    public static boolean desenharCeu(Camera camera, Matrix4f projecao, float partialTick) {
        return desenhado();
    }

    /** Desenha o ceu vivo no palco (pose fixa); {@code false} quando nao ha o que desenhar. */
    public static boolean desenharCeuPalco(Matrix4f pose, Matrix4f projecao, float partialTick) {
        return desenhado();
    }

    private static boolean desenhado() {
        if (retratoId <= 0) return false;
        desenhadoEm = System.currentTimeMillis();
        return true;
    }

    // -------------------------------------------------------------- shader

    /** Define um uniforme float de 1 a 4 componentes, se o programa o tiver. */
    public static void u(ShaderInstance programa, String nome, float... v) {
        if (programa == null || nome == null || v.length == 0) return;
        Uniform uniforme = programa.m_173348_(nome);
        if (uniforme == null) return;
        switch (v.length) {
            case 1 -> uniforme.m_5985_(v[0]);
            case 2 -> uniforme.m_7971_(v[0], v[1]);
            case 3 -> uniforme.m_5889_(v[0], v[1], v[2]);
            default -> uniforme.m_5805_(v[0], v[1], v[2], v[3]);
        }
    }

    /** Um quad de tela cheia (-1..1) com o shader corrente. */
    public static void quad() {
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        bb.m_5483_(-1, -1, 0).m_5752_();
        bb.m_5483_(1, -1, 0).m_5752_();
        bb.m_5483_(1, 1, 0).m_5752_();
        bb.m_5483_(-1, 1, 0).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
    }
}
