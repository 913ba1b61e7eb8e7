package com.bravitix.desktop

import com.bravitix.client.ScriptEngine

/**
 * Helper class to bridge the timer control callback to the engine.
 *
 * This class receives a timer name and an action and forwards them to
 * the project's [ScriptEngine] instance.
 */
internal class ControlTimerByName(val engine: ScriptEngine): (String, String) -> Boolean {
    /**
     * Controls a timer by name.
     *
     * @param timerName The name of the timer.
     * @param action The action to perform.
     * @return The result of [ScriptEngine.controlTimerByName].
     */
    override fun invoke(timerName: String, action: String): Boolean {
        // Returns the engine's result unchanged; the action string is passed through without
        // checks.
        return engine.controlTimerByName(timerName, action)
    }
}
