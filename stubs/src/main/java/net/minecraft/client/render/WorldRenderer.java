package net.minecraft.client.render;

import static org.lwjgl.opengl.GL11.GL_QUAD_STRIP;
import static org.lwjgl.opengl.GL11.glBegin;
import static org.lwjgl.opengl.GL11.glColor3f;
import static org.lwjgl.opengl.GL11.glEnd;
import static org.lwjgl.opengl.GL11.glVertex3f;

/**
 * Stand-in for the game's world renderer: a placeholder scene filling the screen, its colour
 * running dark to bright across it and its distance near to far down it, seen through a
 * perspective projection whose near plane is NEAR and far plane farPlaneDistance (the same on
 * both axes).
 */
public class WorldRenderer {
	public static final float NEAR = 0.05f;
	private static final int ROWS = 64;
	public float farPlaneDistance = 256.0f;

	public void render() {
		float far = farPlaneDistance;
		glBegin(GL_QUAD_STRIP);
		for (int row = 0; row <= ROWS; row++) {
			float distance = 1.0f + row * far / 2.0f / ROWS;
			float depth = (far + NEAR) / (far - NEAR) - 2.0f * far * NEAR / ((far - NEAR) * distance);
			float y = 1.0f - 2.0f * row / ROWS;
			glColor3f(0.0f, 0.0f, 0.0f);
			glVertex3f(-1.0f, y, depth);
			glColor3f(1.0f, 1.0f, 1.0f);
			glVertex3f(1.0f, y, depth);
		}
		glEnd();
	}
}
