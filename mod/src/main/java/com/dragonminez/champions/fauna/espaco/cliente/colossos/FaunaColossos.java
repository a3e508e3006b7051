package com.dragonminez.champions.fauna.espaco.cliente.colossos;

import com.dragonminez.champions.fauna.espaco.EspecieDef;
import com.dragonminez.champions.fauna.espaco.Especies;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoCliente;
import com.dragonminez.champions.fauna.espaco.Porte;
import com.dragonminez.champions.fauna.espaco.rede.FaunaListaS2C;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Os colossos no céu do espaço: uma instância por corpo de porte colosso da lista do servidor,
 * cada uma com a sua malha na GPU ({@link ColossoGpu}) e a sua pose animada ({@link PoseColosso});
 * a semeadora ganha os acentos de {@link FaunaColossosFx}. Cliente puro.
 */
public final class FaunaColossos {
    private FaunaColossos() {
    }

    /** Um colosso da lista. */
    static final class Inst {
        final int id;
        final String especie;
        double x, y, z;
        float yaw;
        float escala = 1f;
        PoseColosso pose;

        Inst(int id, String especie) {
            this.id = id;
            this.especie = especie;
        }
    }

    private static final Map<Integer, Inst> INSTS = new LinkedHashMap<>();

    /** A lista mudou: refaz as instâncias a partir da lista atual do espelho. */
    static void aoLista() {
        Set<Integer> vistos = new HashSet<>();
        for (FaunaListaS2C.Item it : FaunaEspacoCliente.lista()) {
            EspecieDef d = Especies.porIndice(it.especie());
            if (d == null || d.porte() != Porte.COLOSSO) continue;
            vistos.add(it.id());
            Inst in = INSTS.get(it.id());
            if (in == null || !in.especie.equals(d.id())) {
                in = new Inst(it.id(), d.id());
                INSTS.put(it.id(), in);
            }
            in.x = it.x();
            in.y = it.y();
            in.z = it.z();
            in.yaw = it.yaw();
            in.escala = it.escala() > 0 ? it.escala() : 1f;
        }
        INSTS.keySet().retainAll(vistos);
    }

    /** Solta as instâncias, a GPU e os acentos. */
    static void limpar() {
        INSTS.clear();
        ColossoGpu.soltarTodos();
        FaunaColossosFx.soltar();
    }

    /** Passo do céu: carrega as malhas, posa cada colosso e empilha os acentos. */
    public static void ceu(PoseStack stack, Matrix4f proj, Camera camera, float partialTick) {
        if (INSTS.isEmpty() || !FaunaEspacoCliente.ativo()) return;
        Vec3 cam = camera.m_90583_();
        Matrix4f view = new Matrix4f(stack.m_85850_().m_252922_());
        double t = FaunaEspacoCliente.agoraMs() / 1000.0;
        int alturaJanela = Math.max(1, Minecraft.m_91087_().m_91268_().m_85442_());
        for (Inst in : INSTS.values()) {
            ColossoGpu g = ColossoGpu.de(in.especie);
            g.atualizar();
            if (!g.pronta() || g.dados == null) continue;
            if (in.pose == null || in.pose.malha() != g.dados) in.pose = new PoseColosso(g.dados);
            double tb = Double.NaN;
            in.pose.posar(t, tb);
            Matrix4f obj = new Matrix4f()
                    .translate((float) (in.x - cam.f_82479_), (float) (in.y - cam.f_82480_), (float) (in.z - cam.f_82481_))
                    .rotateY((float) Math.toRadians(180.0 - in.yaw))
                    .scale(in.escala);
            if ("semeadora".equals(in.especie)) {
                FaunaColossosFx.semeadora(in, obj, view, proj, t, tb, true, false, 1f, 1f,
                        new float[]{1f, 1f, 1f}, alturaJanela);
            }
        }
    }
}
