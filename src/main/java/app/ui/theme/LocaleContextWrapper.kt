package app.ui.theme

import android.content.Context
import android.content.res.Configuration
import com.braritec.asrkb.store.AsrSettings
import java.util.Locale

/** Gives contexts whose resources follow the language chosen in the app (AsrSettings.appLocale). */
object LocaleContextWrapper {

  /** The context itself while no language is chosen (the system's is used). */
  fun wrapContext(ctx: Context): Context {
    val tag = AsrSettings(ctx).appLocale
    // A blank tag, including whitespace only, follows the system language.
    if (tag.isBlank()) return ctx
    // A copy, so ctx's own configuration is left unchanged.
    val config = Configuration(ctx.resources.configuration)
    config.setLocale(Locale.forLanguageTag(tag))
    // A new context; ctx keeps its locale.
    return ctx.createConfigurationContext(config)
  }
}
