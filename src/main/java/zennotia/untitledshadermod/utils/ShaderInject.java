/*
 * Keeps a static registry of source-rewriting functions keyed by shader name and applies the
 * matching one when `mutateSource` is asked for a shader's source. A name with no registered
 * function gets its source back unchanged. For names starting with "vertex/" or "fragment/", the
 * rewritten source is test-compiled on a throwaway GL shader object. A failed compile is logged
 * and the original source returned. That path issues OpenGL calls, so it needs a current GL
 * context.
 */
package zennotia.untitledshadermod.utils;

import zennotia.untitledshadermod.UShaderMod;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;

import static org.lwjgl.opengl.GL11.GL_TRUE;
import static org.lwjgl.opengl.GL20.GL_COMPILE_STATUS;
import static org.lwjgl.opengl.GL20.GL_FRAGMENT_SHADER;
import static org.lwjgl.opengl.GL20.GL_VERTEX_SHADER;
import static org.lwjgl.opengl.GL20.glCompileShader;
import static org.lwjgl.opengl.GL20.glCreateShader;
import static org.lwjgl.opengl.GL20.glDeleteShader;
import static org.lwjgl.opengl.GL20.glGetShaderInfoLog;
import static org.lwjgl.opengl.GL20.glGetShaderi;
import static org.lwjgl.opengl.GL20.glShaderSource;

public final class ShaderInject {
    private static final Map<String, BiFunction<String, String, String>> shaderToMutatorMap = new HashMap<>();

    private ShaderInject() {}
    public static void register(@NotNull String shaderName, BiFunction<String, String, String> mutator) {
        // Registering again under the same name replaces the earlier mutator.
        shaderToMutatorMap.put(shaderName, mutator);
    }

    @NotNull
    public static String mutateSource(@NotNull String name, @NotNull String source) {
        final var mutatorFunction = shaderToMutatorMap.get(name);

        if (mutatorFunction == null) return source;

        // The mutator is given the name as well as the source, so one function can be registered
        // under several names.
        final var mutatedString = mutatorFunction.apply(name, source);

        // -1 marks an unknown stage, and the test compile is skipped for it; a name like "core/x"
        // returns its mutated source unchecked.
        int shaderType = -1;
        if (name.startsWith("vertex/")) {
            shaderType = GL_VERTEX_SHADER;
        } else if (name.startsWith("fragment/")) {
            shaderType = GL_FRAGMENT_SHADER;
        }

        // Test-compile the mutated source and fall back to the original on failure
        if (shaderType != -1) {
            final var shader = glCreateShader(shaderType);
            glShaderSource(shader, mutatedString);
            glCompileShader(shader);

            final var compileStatus = glGetShaderi(shader, GL_COMPILE_STATUS);
            if (compileStatus != GL_TRUE) {
                var info = glGetShaderInfoLog(shader);
                UShaderMod.LOGGER.error("Failed to compile mutated shader '{}', source is unaffected:\n{}", name, info);
                // The probe shader only checks compilation, so it is deleted on both the failure
                // and success paths.
                glDeleteShader(shader);
                return source;
            }
            glDeleteShader(shader);
        }

        return mutatedString;
    }
}
