/*
 * Static one-line helpers that forward to view and Material component methods. The getters read a
 * container transform's path motion, a snackbar layout's root window insets and a text input
 * layout's autofill id. The setters change an outline provider, touchscreen focus blocking, and
 * handwriting bounds and callback. The last two pass autofill structure requests through. No
 * helper keeps state, and each getter returns the wrapped call's result unchanged.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")
package kotlin.io.path

import android.transition.PathMotion
import android.view.ViewOutlineProvider
import android.view.ViewStructure
import android.view.WindowInsets
import android.view.autofill.AutofillId
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.search.SearchBar
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.transition.platform.MaterialContainerTransform

object PathTreeWalkExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun getTransformPathMotion(transform: MaterialContainerTransform): PathMotion? = transform.getPathMotion()

    @JvmStatic
    fun getSnackbarRootWindowInsets(layout: BaseTransientBottomBar.SnackbarBaseLayout): WindowInsets? =
        layout.getRootWindowInsets()

    @JvmStatic
    fun setAppBarOutlineProvider(layout: AppBarLayout, provider: ViewOutlineProvider?) {
        // A null provider is passed through without a check.
        layout.setOutlineProvider(provider)
    }

    @JvmStatic
    fun setToolbarTouchscreenBlocksFocus(toolbar: MaterialToolbar, blocksFocus: Boolean) {
        toolbar.setTouchscreenBlocksFocus(blocksFocus)
    }

    @JvmStatic
    fun setSearchBarHandwritingBoundsOffsets(
        searchBar: SearchBar,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ) {
        // The four offsets are forwarded in left, top, right, bottom order, matching the wrapped
        // call's parameters.
        searchBar.setHandwritingBoundsOffsets(left, top, right, bottom)
    }

    @JvmStatic
    fun setSearchBarHandwritingDelegatorCallback(searchBar: SearchBar, callback: Runnable?) {
        // A null callback is forwarded unchanged.
        searchBar.setHandwritingDelegatorCallback(callback)
    }

    @JvmStatic
    fun getTextInputAutofillId(layout: TextInputLayout): AutofillId? = layout.getAutofillId()

    @JvmStatic
    fun provideTextInputAutofillStructure(layout: TextInputLayout, structure: ViewStructure?, flags: Int) {
        // The structure may be null and is forwarded unchecked, together with the caller's flags.
        layout.onProvideAutofillStructure(structure, flags)
    }

    @JvmStatic
    fun provideTextInputAutofillVirtualStructure(layout: TextInputLayout, structure: ViewStructure?, flags: Int) {
        // Virtual-structure counterpart of the helper above, with the same pass-through arguments.
        layout.onProvideAutofillVirtualStructure(structure, flags)
    }
}
