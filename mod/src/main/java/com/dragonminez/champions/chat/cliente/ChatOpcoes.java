package com.dragonminez.champions.chat.cliente;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Preferências locais do chat novo, em config/dragonminez/chat-opcoes.json. */
public final class ChatOpcoes {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Chat");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static ChatOpcoes atual;

    /** Opacidade do fundo da tela, 0..1. */
    public float opacidade = 0.85f;
    /** Mostra a hora de cada mensagem. */
    public boolean hora = false;
    /** Sem as animações de entrada e de destaque. */
    public boolean animacoesReduzidas = false;
    /** As respostas rápidas, na ordem dos botões. */
    public List<String> respostas = new ArrayList<>(List.of("gg", "obrigado!", "bora?", "já volto"));
    /** Nicks silenciados, em minúsculas. */
    public Set<String> silenciados = new LinkedHashSet<>();

    /** As opções; lidas do arquivo na primeira vez, padrão se faltar ou não prestar. */
    public static synchronized ChatOpcoes get() {
        if (atual == null) atual = ler();
        return atual;
    }

    /** Grava as opções atuais; uma falha só vai ao log. */
    public static synchronized void salvar() {
        ChatOpcoes o = get();
        try {
            Path f = arquivo();
            Files.createDirectories(f.getParent());
            Files.writeString(f, GSON.toJson(o), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            LOG.warn("[Chat] não consegui gravar as opções: {}", e.toString());
        }
    }

    private static ChatOpcoes ler() {
        try {
            Path f = arquivo();
            if (Files.exists(f)) {
                ChatOpcoes o = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), ChatOpcoes.class);
                if (o != null) return o.sanear();
            }
        } catch (IOException | RuntimeException e) {
            LOG.warn("[Chat] opções ilegíveis, uso o padrão: {}", e.toString());
        }
        return new ChatOpcoes();
    }

    private ChatOpcoes sanear() {
        if (!Float.isFinite(opacidade)) opacidade = 0.85f;
        opacidade = Math.max(0f, Math.min(1f, opacidade));
        if (respostas == null) respostas = new ArrayList<>();
        respostas.removeIf(r -> r == null || r.isBlank());
        if (silenciados == null) silenciados = new LinkedHashSet<>();
        silenciados.removeIf(s -> s == null || s.isBlank());
        return this;
    }

    private static Path arquivo() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("chat-opcoes.json");
    }
}
