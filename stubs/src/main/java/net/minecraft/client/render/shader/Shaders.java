package net.minecraft.client.render.shader;

import net.minecraft.client.Minecraft;

/**
 * Stand-in for the game's own shader uniforms: the post shader's scene samplers.
 */
public final class Shaders {
	private Shaders() {}

	public static void setUniforms(Minecraft mc, Shader shader, float partialTicks) {
		shader.uniformInt("colortex", 0);
		shader.uniformInt("depthtex", 1);
	}
}
