/*
 * Captures the code-request flag, the code text and the error state, so a click can hand all three
 * to resetAdultCode on each invoke.
 */
package ru.fentaro.kids.agent

internal class AdultResetCodeAction(
    private val codeRequested: androidx.compose.runtime.MutableState<Boolean>,
    private val code: androidx.compose.runtime.MutableState<String>,
    private val error: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        resetAdultCode(codeRequested, code, error)
    }
}
