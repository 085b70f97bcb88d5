/*
 * Puts input focus on a field, then raises the software keyboard when a controller is available.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

/** Focus the field first, then show the keyboard. */
internal fun focusAndShowKeyboard(
    focus: FocusRequester,
    keyboard: SoftwareKeyboardController?,
) {
    focus.requestFocus()
    keyboard?.show()
}
