/*
 * Runs inside Shader.compile just before its first glCreateShader call and swaps the vertex and
 * fragment source locals for whatever ShaderInject.mutateSource returns. The keys are "vertex/" or
 * "fragment/" plus the shader name, so UShaderMod's "fragment/post" registration affects only the
 * fragment stage of the shader named post.
 */
package zennotia.untitledshadermod.mixin;

import zennotia.untitledshadermod.utils.ShaderInject;

import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import net.minecraft.client.render.shader.Shader;
import net.minecraft.client.render.shader.ShaderProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Shader.class, remap = false)
public abstract class ShaderMixin {
    @Inject(method = "compile", at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL20;glCreateShader(I)I", ordinal = 0))
    public void mutateShaderSource(
        ShaderProvider folder,
        String name,
        CallbackInfoReturnable<Shader> cir,
        @Local(name = "fragmentSource") LocalRef<String> fSource,
        @Local(name = "vertexSource") LocalRef<String> vSource
    ) {
        vSource.set(ShaderInject.mutateSource("vertex/" + name, vSource.get()));
        fSource.set(ShaderInject.mutateSource("fragment/" + name, fSource.get()));
    }
}
