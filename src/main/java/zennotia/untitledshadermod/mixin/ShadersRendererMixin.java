/*
 * Extends ShadersRenderer in two places. It feeds the post shader the mod's uniforms just before
 * the game sets its own. It also changes framebuffer setup so that a scaled-down render is sized
 * to a whole-number multiple of the scaled size, and two GL_LINEAR constants become GL_NEAREST.
 * fixRes computes the sizes and stores them in two shared locals, which the two redirects and
 * applyUpscaledSize read later in the same setupFramebuffer call.
 */
package zennotia.untitledshadermod.mixin;

import zennotia.untitledshadermod.UShaderMod;

import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalIntRef;

import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.shader.Shader;
import net.minecraft.client.render.shader.ShadersRenderer;
import net.minecraft.client.render.window.GameWindow;

import org.lwjgl.opengl.ARBMultitexture;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ShadersRenderer.class, remap = false)
public abstract class ShadersRendererMixin {
	@Shadow @Final
	protected Shader postShader;
	@Shadow
	public Minecraft mc;
	/**
	 * fbWidth and fbHeight are overwritten by applyUpscaledSize with the sizes fixRes computed.
	 */
	@Shadow
	public int fbWidth;
	@Shadow
	public int fbHeight;

	/**
	 * Runs right before Shaders.setUniforms in endRenderWorld. The Bayer texture goes on unit 3
	 * and the sampler is pointed there, and the active unit then returns to 0 so that later binds
	 * still hit unit 0.
	 */
	@Inject(method = "endRenderWorld",
		at=@At(value = "INVOKE", target = "Lnet/minecraft/client/render/shader/Shaders;setUniforms(Lnet/minecraft/client/Minecraft;Lnet/minecraft/client/render/shader/Shader;F)V"))
	public void setUniforms(float partialTicks, CallbackInfo ci) {
		GL11.glEnable(GL11.GL_TEXTURE_1D);
		ARBMultitexture.glActiveTextureARB(ARBMultitexture.GL_TEXTURE3_ARB); // Switch to texture unit 3

		GL11.glBindTexture(GL11.GL_TEXTURE_1D, UShaderMod.texMatrix);
		postShader.uniformInt("texMatrix", 3);

		ARBMultitexture.glActiveTextureARB(ARBMultitexture.GL_TEXTURE0_ARB);

		postShader.uniformBool("tonemap", UShaderMod.toneMapping.value);
		postShader.uniformBool("dither", UShaderMod.dithering.value);

		// stepCache holds the red, green and blue steps in the order setupToneMap writes them.
		GL20.glUniform3fv(postShader.getUniform("step"), UShaderMod.stepCache);

		FloatBuffer projInverse = ((ShadersRendererAccessor) (mc.renderer)).getMatrixBuffer(); // Yes this is floats
		// Resets the buffer to read 16 floats from its start, one 4x4 matrix, whatever position it
		// was left at.
		projInverse.position(0).limit(16);

		GL20.glUniformMatrix4fv(postShader.getUniform("projectionInverse"), false, projInverse);
		GL20.glUniform2f(postShader.getUniform("screen"), mc.gameWindow.getWidthPixels(), mc.gameWindow.getHeightPixels());
		GL20.glUniform1f(postShader.getUniform("farPlane"), ((WorldRendererAccessor)(mc.worldRenderer)).getFarPlaneDistance());

		// Packs start, end and falloff mode into one vec3 for each effect.
		GL20.glUniform3f(postShader.getUniform("falloffTone"), UShaderMod.toneMapFalloffStart.value, UShaderMod.toneMapFalloffEnd.value, UShaderMod.toneMapFalloff.value);
		GL20.glUniform3f(postShader.getUniform("falloffDither"), UShaderMod.ditherFalloffStart.value, UShaderMod.ditherFalloffEnd.value, UShaderMod.ditherFalloff.value);
		GL20.glUniform1i(postShader.getUniform("falloffType"), UShaderMod.falloffType.value);

		GL20.glUniform2f(postShader.getUniform("bayerTexMidOffset"), UShaderMod.bayerTexMiddle, UShaderMod.bayerTexOffset);
		GL20.glUniform1i(postShader.getUniform("bayerSize"), UShaderMod.bayerSizeCache);
		GL20.glUniform1f(postShader.getUniform("bayerMax"), UShaderMod.bayerMaxCache);
        GL20.glUniform1f(postShader.getUniform("bayerBrightness"), UShaderMod.bayerBrightnessCache);

		// In automatic mode (0 or below) the size comes from the render scale: scale 0.5 gives
		// round(2) = 2, and scale 2 gives round(0.5) = 1, never below 1. Otherwise it is
		// 2^(value-1), so 3 gives 4.
		GL20.glUniform1i(postShader.getUniform("pixelSize"), UShaderMod.pixelSize.value <= 0 ? Math.max(1, Math.round(1.0f / (float) this.mc.gameSettings.renderScale.value.scale)) : (int) Math.pow(2, UShaderMod.pixelSize.value-1));

		postShader.uniformBool("adaptiveBrightness", UShaderMod.adaptiveBrightness.value);

		GL11.glDisable(GL11.GL_TEXTURE_1D);
	}

	/**
	 * Runs at the second window-width call in setupFramebuffer and overwrites the scaled size
	 * locals with ceil(scale * window size), at least 1. At scale 0.5 on a 1921x1080 window this
	 * gives 961x540 with pixelSize 2, so the framebuffer is 1922x1080. Above scale 1 the window
	 * size is used as is.
	 */
	@Inject(method = "setupFramebuffer",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/window/GameWindow;getWidthPixels()I", ordinal = 1)
	)
	public void fixRes(
		CallbackInfo ci,
		@Local(ordinal = 0) LocalIntRef scaledWidth,
		@Local(ordinal = 1) LocalIntRef scaledHeight,
		@Share("fbWidthCurrent") LocalIntRef fbWCurrent,
		@Share("fbHeightCurrent") LocalIntRef fbHCurrent
	) {
		double renderScale = this.mc.gameSettings.renderScale.value.scale;
		int wScale = (int) Math.ceil(renderScale * this.mc.gameWindow.getWidthPixels());
		int hScale = (int) Math.ceil(renderScale * this.mc.gameWindow.getHeightPixels());

		// Avoid broken framebuffer
		scaledWidth.set(Math.max(1, wScale));
		scaledHeight.set(Math.max(1, hScale));

		// Uses the same rounding as the automatic pixelSize uniform in setUniforms, so both agree
		// on the factor.
		int pixelSize = Math.max(1, Math.round(1.0f / (float)renderScale));

		// Upscale
		fbWCurrent.set(renderScale > 1 ? this.mc.gameWindow.getWidthPixels() : wScale * pixelSize);
		fbHCurrent.set(renderScale > 1 ? this.mc.gameWindow.getHeightPixels() : hScale * pixelSize);
	}

	/**
	 * Returns the shared width from fixRes in place of the window width at that call;
	 * fixHeightCompare does the same for the height.
	 */
	@Redirect(method = "setupFramebuffer",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/window/GameWindow;getWidthPixels()I", ordinal = 1)
	)
	public int fixWidthCompare(GameWindow instance, @Share("fbWidthCurrent") LocalIntRef fbWCurrent) {
		return fbWCurrent.get();
	}

	@Redirect(method = "setupFramebuffer",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/window/GameWindow;getHeightPixels()I", ordinal = 1)
	)
	public int fixHeightCompare(GameWindow instance, @Share("fbHeightCurrent") LocalIntRef fbHCurrent) {
		return fbHCurrent.get();
	}

	/**
	 * Copies the shared sizes into fbWidth and fbHeight at the point where setupFramebuffer reads
	 * RenderScale.useLinearFiltering.
	 */
	@Inject(method = "setupFramebuffer",
		at = @At(value = "FIELD", target = "Lnet/minecraft/client/option/enums/RenderScale;useLinearFiltering:Z")
	)
	public void applyUpscaledSize(
		CallbackInfo ci,
		@Local(ordinal = 0) LocalIntRef scaledWidth,
		@Local(ordinal = 1) LocalIntRef scaledHeight,
		@Share("fbWidthCurrent") LocalIntRef fbWCurrent,
		@Share("fbHeightCurrent") LocalIntRef fbHCurrent
	) {
		this.fbWidth = fbWCurrent.get();
		this.fbHeight = fbHCurrent.get();
	}

	/**
	 * Turns the second and third GL_LINEAR literals in setupFramebuffer into GL_NEAREST, one
	 * method for each.
	 */
	@ModifyConstant(method = "setupFramebuffer", constant = @Constant(intValue = GL11.GL_LINEAR, ordinal = 1))
	private int nearestMinFilter(int constant) {
		return GL11.GL_NEAREST;
	}

	@ModifyConstant(method = "setupFramebuffer", constant = @Constant(intValue = GL11.GL_LINEAR, ordinal = 2))
	private int nearestMagFilter(int constant) {
		return GL11.GL_NEAREST;
	}
}
