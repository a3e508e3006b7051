/*
 * Holds the player's client-side display, camera, flight and event preferences as fields whose
 * initializers give the defaults, and reads them back through getters. Most getters turn a null
 * field back into that same default, so a value nulled in the file still reads as its initial
 * setting. The String getters other than getHudStyle return the field as stored, null included.
 * The crowd fields and vistaLonge start out null; paired ...Escolhido methods report whether the
 * player set them, while the getters fill in a default.
 */
package com.dragonminez.common.config;

import java.util.LinkedHashMap;
import java.util.Map;

/** Client preferences of this player (general-user.json). Never sent by the server. */
public class GeneralUserConfig {
    /** HUD layout: PORTRAIT, CHAMPIONS, XENOVERSE or ALTERNATIVE (unknown names give PORTRAIT). */
    private String hudStyle = "PORTRAIT";
    /**
     * Champions HUD offset; each coordinate reads as 5 when null, and the Xenoverse layout keeps
     * its own separate position and scale below.
     */
    private Integer championsHudPosX = 5;
    private Integer championsHudPosY = 5;
    /**
     * Scale factor of the Champions HUD; a null reads as 1.0, meaning unscaled.
     */
    private Float championsHudScale = 1.0F;
    private Integer xenoverseHudPosX = 5;
    private Integer xenoverseHudPosY = 5;
    private Float xenoverseHudScale = 1.0F;
    /**
     * Energy bar offset, read as 0 when null.
     */
    private Integer energyBarPosX = 0;
    private Integer energyBarPosY = 0;
    private Boolean hideHudNumbers = false;
    private Boolean advancedDescription = true;
    /** Show the advanced description as percentages instead of values. */
    private Boolean advancedDescriptionPercentage = false;
    private Boolean championsCrosshair = true;
    private Boolean championsHotbar = true;
    private Boolean championsInventory = true;
    private Boolean championsAuraV2 = true;
    private Boolean championsAdminTestServer = false;
    private Boolean championsReducedMotion = false;
    private Boolean championsReducedParticles = false;
    /** Menu font: DMZ uses the vanilla font, anything else the mod's font. */
    private String menuFont = "CHAMPIONS";
    /**
     * Multiplier on menu size; a null reads as 1.0.
     */
    private Float menuScaleMultiplier = 1.0F;
    private Boolean targetPanelEnabled = true;
    private Boolean targetPanelAutoPosition = true;
    /**
     * Manual target panel offset and scale, read as 0, 0 and 1.0 when null.
     */
    private Integer targetPanelOffsetX = 0;
    private Integer targetPanelOffsetY = 0;
    private Float targetPanelScale = 1.0F;
    private Boolean techniqueHotbarRightSide = false;
    private Boolean compactSkillCooldowns = false;
    private Boolean showTechniqueCooldownPopups = true;
    private Boolean showUltimateReadyNotice = true;
    private Boolean abilityImpactFramesEnabled = true;
    /** Cinematic quality: LOW, MEDIUM or HIGH. */
    private String cinematicQuality = "HIGH";
    private Boolean cinematicScreenEffects = true;
    /** Camera shake strength; 0 turns shaking off. */
    private Double cinematicShakeIntensity = 1.0;
    private Boolean transformationCameraEnabled = true;
    /** Transformation scenes: a TransformacaoModo name (COMPLETA by default). */
    private String transformationCutscenes = "COMPLETA";
    private Boolean transformationHideHud = true;
    private Boolean flightTrailsEnabled = true;
    private Boolean cameraMovementDuringFlight = true;
    /** Ki ultimate drawing: OFF, PIXEL or anything else for the default style. */
    private String kiUltimateStyle = "DEFAULT";
    /** Ki screen overlays: ALL, OFF or anything else for the reduced set. */
    private String kiScreenOverlays = "REDUCED";
    /** Fury control: MANUAL or AUTOMATICA. */
    private String furiaModo = "MANUAL";
    /** Coin strip: CENTRO, PAINEL_EXTENSAO or PAINEL_SEPARADO. */
    private String faixaMoedas = "PAINEL_EXTENSAO";
    /**
     * The far planet switch, range and cap read as true, 8.0 and 24 when null.
     */
    private Boolean cosmosFarPlanets = true;
    /** Far planet range in thousands of blocks. */
    private Double cosmosFarPlanetsRange = 8.0;
    /**
     * Upper count of far planets; a null reads as 24.
     */
    private Integer cosmosFarPlanetsMax = 24;
    private Boolean cosmosRegiaoAviso = true;
    private Boolean eventoAmbiente = true;
    private Boolean eventoAmbienteReduzido = false;
    private Boolean eventoContador = true;
    private Boolean eventoMusica = true;
    /**
     * Event music volume; a null reads as 0.7.
     */
    private Double eventoMusicaVolume = 0.7;
    private Boolean eventoSustos = true;
    private Boolean vooHud = true;
    private Boolean vooDicas = true;
    /** How many times each flight hint was shown. */
    private Map<String, Integer> vooDicasVistas = new LinkedHashMap<>();
    /** Hiper flight mode: toque, auto or desligado. */
    private String vooHiperModo = "toque";
    private Boolean vooFloreios = true;
    private Boolean vooFloreiosOutros = true;
    private Boolean vooEfeitoTela = true;
    private Boolean vooImpulsoCamera = true;
    private Boolean vooTremor = true;
    /**
     * Flight camera intensity; a null reads as 1.0.
     */
    private Double vooCameraIntensidade = 1.0;
    /**
     * Crowd LOD choices: left out of the file (null) until the player picks one, so shows and arenas
     * can pick for him.
     */
    private Boolean multidaoLod = null;
    /**
     * Null means the player has not picked a value; getMultidaoCorposCompletos then yields 32 and
     * multidaoCorposEscolhido yields false.
     */
    private Integer multidaoCorposCompletos = null;
    /** Distant crowd: LEVE or OCULTO. */
    private String multidaoDistantes = null;
    /** Far view radius: one of the far view options; left out (null) for the default. */
    private Integer vistaLonge = null;

    /**
     * Converts the stored name on each call instead of caching the result, so a changed hudStyle
     * string takes effect on the next read.
     */
    public HudStyle getHudStyle() {
        return HudStyle.fromConfig(this.hudStyle);
    }

    /**
     * Rebuilds the map when the field is null, so callers can count hints without a null check.
     * The map returned is the field itself, so changes callers make to it stay in this object.
     */
    public Map<String, Integer> getVooDicasVistas() {
        // A null here would otherwise reach callers, because a null in the file overrides the
        // field initializer.
        if (this.vooDicasVistas == null) this.vooDicasVistas = new LinkedHashMap<>();
        return this.vooDicasVistas;
    }

    /**
     * A null choice reads as false, so a caller that must tell an unset value from an explicit
     * false has to ask multidaoLodEscolhido.
     */
    public Boolean getMultidaoLod() { return this.multidaoLod != null && this.multidaoLod; }

    public boolean multidaoLodEscolhido() { return this.multidaoLod != null; }

    /**
     * Falls back to 32 only while the player has not chosen a value; once any number is set, it is
     * returned as is.
     */
    public Integer getMultidaoCorposCompletos() { return this.multidaoCorposCompletos == null ? 32 : this.multidaoCorposCompletos; }

    public boolean multidaoCorposEscolhido() { return this.multidaoCorposCompletos != null; }

    /**
     * An unset choice reads as LEVE, one of the two names the field comment lists.
     */
    public String getMultidaoDistantes() { return this.multidaoDistantes == null ? "LEVE" : this.multidaoDistantes; }

    public boolean multidaoDistantesEscolhido() { return this.multidaoDistantes != null; }

    /**
     * Unlike the neighbouring getters, this one passes null through to mean no choice, so callers
     * must apply their own default.
     */
    public Integer getVistaLonge() { return this.vistaLonge; }

    /**
     * These position getters return the same fallback as the field initializer, so a file entry
     * set to null behaves like a missing one.
     */
    public Integer getChampionsHudPosX() { return this.championsHudPosX == null ? 5 : this.championsHudPosX; }

    public Integer getChampionsHudPosY() { return this.championsHudPosY == null ? 5 : this.championsHudPosY; }

    public Float getChampionsHudScale() { return this.championsHudScale == null ? 1.0F : this.championsHudScale; }

    public Integer getXenoverseHudPosX() { return this.xenoverseHudPosX == null ? 5 : this.xenoverseHudPosX; }

    public Integer getXenoverseHudPosY() { return this.xenoverseHudPosY == null ? 5 : this.xenoverseHudPosY; }

    public Float getXenoverseHudScale() { return this.xenoverseHudScale == null ? 1.0F : this.xenoverseHudScale; }

    public Integer getEnergyBarPosX() { return this.energyBarPosX == null ? 0 : this.energyBarPosX; }

    public Integer getEnergyBarPosY() { return this.energyBarPosY == null ? 0 : this.energyBarPosY; }

    public Boolean getHideHudNumbers() { return this.hideHudNumbers == null ? false : this.hideHudNumbers; }

    public Boolean getAdvancedDescription() { return this.advancedDescription == null ? true : this.advancedDescription; }

    public Boolean getAdvancedDescriptionPercentage() { return this.advancedDescriptionPercentage == null ? false : this.advancedDescriptionPercentage; }

    public Boolean getChampionsCrosshair() { return this.championsCrosshair == null ? true : this.championsCrosshair; }

    public Boolean getChampionsHotbar() { return this.championsHotbar == null ? true : this.championsHotbar; }

    public Boolean getChampionsInventory() { return this.championsInventory == null ? true : this.championsInventory; }

    public Boolean getChampionsAuraV2() { return this.championsAuraV2 == null ? true : this.championsAuraV2; }

    public Boolean getChampionsAdminTestServer() { return this.championsAdminTestServer == null ? false : this.championsAdminTestServer; }

    /**
     * Unboxes to a primitive; checking for null first keeps the unboxing from throwing
     * NullPointerException.
     */
    public boolean isChampionsReducedMotion() { return this.championsReducedMotion == null ? false : this.championsReducedMotion; }

    public boolean isChampionsReducedParticles() { return this.championsReducedParticles == null ? false : this.championsReducedParticles; }

    /**
     * Returned with no fallback, so a null in the file comes back as null and the caller's
     * comparisons have to accept it.
     */
    public String getMenuFont() { return this.menuFont; }

    public Float getMenuScaleMultiplier() { return this.menuScaleMultiplier == null ? 1.0F : this.menuScaleMultiplier; }

    public Boolean getTargetPanelEnabled() { return this.targetPanelEnabled == null ? true : this.targetPanelEnabled; }

    public Boolean getTargetPanelAutoPosition() { return this.targetPanelAutoPosition == null ? true : this.targetPanelAutoPosition; }

    public Integer getTargetPanelOffsetX() { return this.targetPanelOffsetX == null ? 0 : this.targetPanelOffsetX; }

    public Integer getTargetPanelOffsetY() { return this.targetPanelOffsetY == null ? 0 : this.targetPanelOffsetY; }

    public Float getTargetPanelScale() { return this.targetPanelScale == null ? 1.0F : this.targetPanelScale; }

    public Boolean getTechniqueHotbarRightSide() { return this.techniqueHotbarRightSide == null ? false : this.techniqueHotbarRightSide; }

    /**
     * Like the other is... getters, this one returns a primitive boolean, so the null test is what
     * prevents an unboxing exception.
     */
    public boolean isCompactSkillCooldowns() { return this.compactSkillCooldowns == null ? false : this.compactSkillCooldowns; }

    public boolean isShowTechniqueCooldownPopups() { return this.showTechniqueCooldownPopups == null ? true : this.showTechniqueCooldownPopups; }

    public boolean isShowUltimateReadyNotice() { return this.showUltimateReadyNotice == null ? true : this.showUltimateReadyNotice; }

    public boolean isAbilityImpactFramesEnabled() { return this.abilityImpactFramesEnabled == null ? true : this.abilityImpactFramesEnabled; }

    /**
     * Returned as stored, with no fallback to HIGH on null.
     */
    public String getCinematicQuality() { return this.cinematicQuality; }

    public Boolean getCinematicScreenEffects() { return this.cinematicScreenEffects == null ? true : this.cinematicScreenEffects; }

    /**
     * A null reads as 1.0, the full default shake, not 0, which would turn shaking off.
     */
    public Double getCinematicShakeIntensity() { return this.cinematicShakeIntensity == null ? 1.0 : this.cinematicShakeIntensity; }

    public Boolean getTransformationCameraEnabled() { return this.transformationCameraEnabled == null ? true : this.transformationCameraEnabled; }

    public String getTransformationCutscenes() { return this.transformationCutscenes; }

    public Boolean getTransformationHideHud() { return this.transformationHideHud == null ? true : this.transformationHideHud; }

    public Boolean getFlightTrailsEnabled() { return this.flightTrailsEnabled == null ? true : this.flightTrailsEnabled; }

    public Boolean getCameraMovementDuringFlight() { return this.cameraMovementDuringFlight == null ? true : this.cameraMovementDuringFlight; }

    /**
     * The style and mode strings returned from here on are raw fields, so an unknown or null value
     * reaches the caller unchanged.
     */
    public String getKiUltimateStyle() { return this.kiUltimateStyle; }

    public String getKiScreenOverlays() { return this.kiScreenOverlays; }

    public String getFuriaModo() { return this.furiaModo; }

    public String getFaixaMoedas() { return this.faixaMoedas; }

    public Boolean getCosmosFarPlanets() { return this.cosmosFarPlanets == null ? true : this.cosmosFarPlanets; }

    /**
     * A null reads as 8.0; by the field's unit this is 8000 blocks.
     */
    public Double getCosmosFarPlanetsRange() { return this.cosmosFarPlanetsRange == null ? 8.0 : this.cosmosFarPlanetsRange; }

    public Integer getCosmosFarPlanetsMax() { return this.cosmosFarPlanetsMax == null ? 24 : this.cosmosFarPlanetsMax; }

    public Boolean getCosmosRegiaoAviso() { return this.cosmosRegiaoAviso == null ? true : this.cosmosRegiaoAviso; }

    public Boolean getEventoAmbiente() { return this.eventoAmbiente == null ? true : this.eventoAmbiente; }

    public Boolean getEventoAmbienteReduzido() { return this.eventoAmbienteReduzido == null ? false : this.eventoAmbienteReduzido; }

    public Boolean getEventoContador() { return this.eventoContador == null ? true : this.eventoContador; }

    public Boolean getEventoMusica() { return this.eventoMusica == null ? true : this.eventoMusica; }

    /**
     * A null reads as 0.7, the same value as the initializer.
     */
    public Double getEventoMusicaVolume() { return this.eventoMusicaVolume == null ? 0.7 : this.eventoMusicaVolume; }

    public Boolean getEventoSustos() { return this.eventoSustos == null ? true : this.eventoSustos; }

    public Boolean getVooHud() { return this.vooHud == null ? true : this.vooHud; }

    public Boolean getVooDicas() { return this.vooDicas == null ? true : this.vooDicas; }

    /**
     * Returned as stored; the expected values are the lower-case words in the field comment.
     */
    public String getVooHiperModo() { return this.vooHiperModo; }

    public Boolean getVooFloreios() { return this.vooFloreios == null ? true : this.vooFloreios; }

    public Boolean getVooFloreiosOutros() { return this.vooFloreiosOutros == null ? true : this.vooFloreiosOutros; }

    public Boolean getVooEfeitoTela() { return this.vooEfeitoTela == null ? true : this.vooEfeitoTela; }

    public Boolean getVooImpulsoCamera() { return this.vooImpulsoCamera == null ? true : this.vooImpulsoCamera; }

    public Boolean getVooTremor() { return this.vooTremor == null ? true : this.vooTremor; }

    /**
     * A null reads as 1.0, the same value as the initializer.
     */
    public Double getVooCameraIntensidade() { return this.vooCameraIntensidade == null ? 1.0 : this.vooCameraIntensidade; }
}
