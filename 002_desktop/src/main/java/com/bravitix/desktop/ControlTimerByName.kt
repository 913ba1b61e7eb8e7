package com.bravitix.desktop

import com.bravitix.client.ScriptEngine

/**
 * Helper class to bridge the timer control callback to the engine.
 *
 * This class receives an action and a timer name and forwards them to
 * the project's [ScriptEngine] instance.
 */
internal class ControlTimerByName(val engine: ScriptEngine): (String, String) -> Boolean {
    /**
     * Controls a timer by name.
     *
     * @param action The action to perform.
     * @param timerName The name of the timer.
     * @return The result of [ScriptEngine.controlTimerByName].
     */
    override fun invoke(action: String, timerName: String): Boolean {
        // Returns the engine's result unchanged; the action string is passed through without
        // checks.
        return engine.controlTimerByName(action, timerName)
    }
}
