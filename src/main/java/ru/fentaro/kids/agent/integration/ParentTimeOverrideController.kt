/*
 * Lets a parent grant extra time. authenticate only checks that the PIN is six digits and wraps it
 * in a session. grant validates the duration, loads the bound device credentials, submits the PIN
 * and minutes to the server, and stores the returned override. Nothing is saved locally unless the
 * server call returns.
 */
package ru.fentaro.kids.agent.integration

import android.content.Context

import java.util.UUID

import ru.fentaro.kids.agent.persistence.DeviceCredentialStore
import ru.fentaro.kids.agent.persistence.ParentTimeOverrideStore

class ParentTimeOverrideController(
    context: Context,
    private val api: DeviceApiClient = DeviceApiClient(),
) {
    private val appContext = context.applicationContext
    private val credentialStore = DeviceCredentialStore(appContext)
    private val store = ParentTimeOverrideStore(appContext)

    fun authenticate(pin: String): ParentTimeAccessSession {
        require(pin.length == 6 && pin.all(Char::isDigit)) { "Введите 6 цифр" }
        return ParentTimeAccessSession(pin = pin)
    }

    fun grant(
        session: ParentTimeAccessSession,
        durationMinutes: Int,
    ): ParentTimeGrantResult {
        // Accepts multiples of five from 5 to 120: 120 passes, while 125 and 7 fail.
        require(durationMinutes in 5 until 121 && durationMinutes % 5 == 0) {
            "Выберите время от 5 до 120 минут"
        }
        val credentials = checkNotNull(credentialStore.load().credentials) {
            "Устройство ещё не привязано к ребёнку"
        }.withConfiguredServerUrl()
        val operationId = UUID.randomUUID().toString()
        val override = api.submitParentTimeOverride(
            credentials = credentials,
            operationId = operationId,
            pin = session.pin,
            durationMinutes = durationMinutes,
        )
        // Throws if the local save fails, even after the server accepted the grant.
        check(store.saveActive(override)) { "Не удалось сохранить подтверждённое время" }
        return ParentTimeGrantResult(
            parentName = override.parentName,
            endsAtEpochSeconds = override.endsAtEpochSeconds,
            synchronized = true,
        )
    }
}
