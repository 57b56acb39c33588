/*
 * Links a vertex and a fragment shader into one program, throwing with their info logs when
 * linking fails; uniforms are set by looked-up location.
 */
package net.minecraft.client.render.shader;

import static org.lwjgl.opengl.GL20.*;

/**
 * Stand-in for the game's shader program.
 */
public class Shader {
	private int program;

	/**
	 * Reads name.vert and name.frag from the folder, then compiles and links them.
	 */
	public Shader compile(ShaderProvider folder, String name) {
		String vertexSource = folder.getSource(name + ".vert");
		String fragmentSource = folder.getSource(name + ".frag");
		int vertexShader = glCreateShader(GL_VERTEX_SHADER);
		glShaderSource(vertexShader, vertexSource);
		glCompileShader(vertexShader);
		int fragmentShader = glCreateShader(GL_FRAGMENT_SHADER);
		glShaderSource(fragmentShader, fragmentSource);
		glCompileShader(fragmentShader);
		program = glCreateProgram();
		glAttachShader(program, vertexShader);
		glAttachShader(program, fragmentShader);
		glLinkProgram(program);
		if (glGetProgrami(program, GL_LINK_STATUS) != GL_TRUE)
			throw new IllegalStateException("Shader " + name + " does not link:\n" + glGetShaderInfoLog(vertexShader) + glGetShaderInfoLog(fragmentShader) + glGetProgramInfoLog(program));
		return this;
	}

	public void use() {
		glUseProgram(program);
	}

	public int getUniform(String name) {
		return glGetUniformLocation(program, name);
	}

	public void uniformInt(String name, int value) {
		glUniform1i(getUniform(name), value);
	}

	public void uniformBool(String name, boolean value) {
		glUniform1i(getUniform(name), value ? 1 : 0);
	}
}
