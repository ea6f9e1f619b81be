/*
 * Static helpers, each forwarding one call: reading a Layer's elevation and a dialog's
 * back-invoked dispatcher, and setting a Configuration's color mode.
 */
package androidx.activity

import android.content.res.Configuration
import android.window.OnBackInvokedDispatcher
import androidx.constraintlayout.helper.widget.Layer

object ComponentDialogExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun getLayerElevation(layer: Layer): Float = layer.getElevation()

    @JvmStatic
    fun getDialogBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher =
        dialog.onBackInvokedDispatcher

    @JvmStatic
    fun setConfigurationColorMode(configuration: Configuration, colorMode: Int) {
        // Changes the passed Configuration object itself; nothing is returned.
        configuration.colorMode = colorMode
    }
}
