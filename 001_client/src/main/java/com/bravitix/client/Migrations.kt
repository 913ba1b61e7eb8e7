package com.bravitix.client

/**
 * One-shot data migrations. Each migration stamps a sentinel pref so the work runs at
 * most once.
 *
 * Currently:
 *  - [migrateWaitPrefix] rewrites bare `wait N` in script bodies to `#wait N`.
 */
object Migrations {

    /**
     * Renaming this key would make the migration run again.
     */
    private const val SENTINEL_WAIT_PREFIX = "migration_wait_prefix_v1"

    /** Run all pending migrations. Returns the total number of body fields rewritten. */
    fun runAll(): Int {
        var total = 0
        total += migrateWaitPrefix()
        return total
    }

    // -----------------------------------------------------------------------
    // migration 1 — bare `wait N` → `#wait N`
    // -----------------------------------------------------------------------

    private fun migrateWaitPrefix(): Int {
        // Returns 0 without scanning once the sentinel is set.
        val prefs = Prefs.get()
        if (prefs.getBoolean(SENTINEL_WAIT_PREFIX, false)) return 0

        var rewriteCount = 0
        val store = ScriptStoreRewriter(prefs)

        // Only prefs keys starting with `tools_` are rewritten.
        for (key in prefs.all().toMap().keys) {
            if (!key.startsWith("tools_")) continue
            rewriteCount += store.rewriteWaitsIn(key)
        }

        // The sentinel is set even when nothing was rewritten, so the scan never repeats.
        prefs.putBoolean(SENTINEL_WAIT_PREFIX, true)
        if (rewriteCount > 0) {
            Log.get().log("Migrations", "wait-prefix: rewrote $rewriteCount script body/bodies " +
                "(bare 'wait N' → '#wait N')")
        }
        return rewriteCount
    }
}
