/*
 * Hooks GameSettings so that the mod's options refresh its caches when they change and show custom
 * text in place of a plain value. rebuildCaches runs at the head of optionChanged and calls the
 * matching rebuild in UShaderMod. optionString replaces the result of getDisplayString for six
 * options and leaves every other option untouched.
 */
package zennotia.untitledshadermod.mixin;

import zennotia.untitledshadermod.UShaderMod;

import net.minecraft.client.option.GameSettings;
import net.minecraft.client.option.Option;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GameSettings.class, remap = false)
public abstract class GameSettingsMixin {
	@Inject(method = "optionChanged", at = @At("HEAD"))
	public void rebuildCaches(final Option<?> option, final CallbackInfo ci) {
		if(option == UShaderMod.redBits || option == UShaderMod.greenBits || option == UShaderMod.blueBits ) {
			UShaderMod.setupToneMap();
		} else if(option == UShaderMod.bayerMatrix) {
			UShaderMod.setupBayer();
		} else if(option == UShaderMod.bayerBrightness) {
            UShaderMod.bayerBrightnessCache = UShaderMod.bayerBrightness.value / 100.0f;
        }
	}

	@Inject(method = "getDisplayString",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/core/lang/I18n;getInstance()Lnet/minecraft/core/lang/I18n;"),
			cancellable = true
	)
	public void optionString(final Option<?> option, final CallbackInfoReturnable<String> cir) {
		// Reads bayerSizeCache, which rebuildCaches keeps current, so a side of 8 shows as "8x8".
		if (option == UShaderMod.bayerMatrix) {
			int size = UShaderMod.bayerSizeCache;
			cir.setReturnValue(size + "x" + size);
		} else if(option == UShaderMod.ditherFalloff || option == UShaderMod.toneMapFalloff) {
			// The option value indexes FALLOFF_STRING; a value outside it shows the error text.
			cir.setReturnValue(UShaderMod.translateFrom(UShaderMod.FALLOFF_STRING, (int) option.value));
		} else if(option == UShaderMod.falloffType) {
			cir.setReturnValue(UShaderMod.translateFrom(UShaderMod.FALLOFF_TYPE_STRING, (int) option.value));
		} else if (option == UShaderMod.pixelSize){
			int value = (int) option.value;
			// A value of 0 or below shows the translated "automatic"; any other value shows
			// 2^(value-1), so 3 shows "4".
			cir.setReturnValue(value <= 0 ? UShaderMod.translateKey("automatic") : String.valueOf((int)Math.pow(2, value - 1)));
        } else if (option == UShaderMod.bayerBrightness) {
            cir.setReturnValue((int)option.value + "%");
        }
	}
}
