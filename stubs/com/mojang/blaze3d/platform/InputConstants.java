// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; valores de GLFW.
package com.mojang.blaze3d.platform;

public class InputConstants {

    public static final int PRESS = 1;
    public static final int KEY_G = 71;
    public static final int KEY_H = 72;
    public static final int KEY_M = 77;
    public static final int KEY_R = 82;
    public static final int KEY_T = 84;
    public static final int KEY_V = 86;
    public static final int KEY_X = 88;
    public static final int KEY_RETURN = 257;
    public static final int KEY_NUMPADENTER = 335;
}
