package net.minecraft.client.render.shader;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.option.enums.RenderScale;
import net.minecraft.client.render.WorldRenderer;

import org.lwjgl.BufferUtils;

import static org.lwjgl.opengl.GL30.*;

/**
 * Stand-in for the game's shader renderer: the world is rendered into scene targets at the
 * render scale, then drawn to the screen through the post shader.
 */
public class ShadersRenderer {
	public Minecraft mc;
	public int fbWidth;
	public int fbHeight;
	protected final Shader postShader;
	/**
	 * The inverse of the world's projection.
	 */
	private final FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);
	private int sceneWidth;
	private int sceneHeight;
	private int framebuffer;
	private int colourTexture;
	private int depthTexture;

	public ShadersRenderer(Minecraft mc) {
		this.mc = mc;
		postShader = new Shader().compile(new ShaderProvider("/shaders/"), "post");
	}

	/**
	 * Creates the scene targets at the scaled window size, unless the window size is unchanged.
	 */
	public void setupFramebuffer() {
		RenderScale renderScale = mc.gameSettings.renderScale.value;
		int scaledWidth = Math.max(1, (int) (renderScale.scale * mc.gameWindow.getWidthPixels()));
		int scaledHeight = Math.max(1, (int) (renderScale.scale * mc.gameWindow.getHeightPixels()));
		if (fbWidth == mc.gameWindow.getWidthPixels() && fbHeight == mc.gameWindow.getHeightPixels())
			return;
		fbWidth = mc.gameWindow.getWidthPixels();
		fbHeight = mc.gameWindow.getHeightPixels();
		int depthFilter = renderScale.useLinearFiltering ? GL_LINEAR : GL_NEAREST;
		sceneWidth = scaledWidth;
		sceneHeight = scaledHeight;
		glDeleteTextures(new int[] {colourTexture, depthTexture});
		glDeleteFramebuffers(framebuffer);
		depthTexture = createTexture(GL_DEPTH_COMPONENT24, GL_DEPTH_COMPONENT, GL_FLOAT, depthFilter, depthFilter);
		// The filters used when the scaled image is drawn up to full size.
		colourTexture = createTexture(GL_RGBA8, GL_RGBA, GL_UNSIGNED_BYTE, GL_LINEAR, GL_LINEAR);
		framebuffer = glGenFramebuffers();
		glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
		glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, colourTexture, 0);
		glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, depthTexture, 0);
		glBindFramebuffer(GL_FRAMEBUFFER, 0);
	}

	private int createTexture(int internalFormat, int format, int type, int minFilter, int magFilter) {
		int texture = glGenTextures();
		glBindTexture(GL_TEXTURE_2D, texture);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, minFilter);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, magFilter);
		glTexImage2D(GL_TEXTURE_2D, 0, internalFormat, sceneWidth, sceneHeight, 0, format, type, (ByteBuffer) null);
		return texture;
	}

	/**
	 * Binds the scene targets for the world to render into.
	 */
	public void beginRenderWorld() {
		float near = WorldRenderer.NEAR;
		float far = mc.worldRenderer.farPlaneDistance;
		matrixBuffer.clear().put(new float[] {
			1, 0, 0, 0,
			0, 1, 0, 0,
			0, 0, 0, (near - far) / (2 * far * near),
			0, 0, -1, (far + near) / (2 * far * near)
		}).flip();
		glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
		glViewport(0, 0, sceneWidth, sceneHeight);
		glEnable(GL_DEPTH_TEST);
		glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
	}

	/**
	 * Draws the scene to the screen through the post shader.
	 */
	public void endRenderWorld(float partialTicks) {
		glBindFramebuffer(GL_FRAMEBUFFER, 0);
		glDisable(GL_DEPTH_TEST);
		glViewport(0, 0, fbWidth, fbHeight);
		glActiveTexture(GL_TEXTURE1);
		glBindTexture(GL_TEXTURE_2D, depthTexture);
		glActiveTexture(GL_TEXTURE0);
		glBindTexture(GL_TEXTURE_2D, colourTexture);
		postShader.use();
		Shaders.setUniforms(mc, postShader, partialTicks);
		glBegin(GL_QUADS);
		glVertex2f(-1, -1);
		glVertex2f(1, -1);
		glVertex2f(1, 1);
		glVertex2f(-1, 1);
		glEnd();
		glUseProgram(0);
	}
}
