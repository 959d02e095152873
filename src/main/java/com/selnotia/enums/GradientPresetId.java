package com.selnotia.enums;

/**
 * The preset gradients of the fill dialog.
 */
public enum GradientPresetId {
    EarlySunset, LateSunset, Nightfall, Daybreak, Horizon, Desert, Ocean, CalmWater, Fire, Fog, Moss,
    Peacock, Wheat, Parchment, Mahogany, Rainbow, RainbowII, Gold, GoldII, Brass, Chrome, ChromeII,
    Silver, Sapphire
}
