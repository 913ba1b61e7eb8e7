package com.bravitix.client

import java.io.File

/** The result shape of a script-package import (used by [CmudImporter]). */
object MudletImporter {

    /**
     * Every imported item has one of these four kinds.
     */
    enum class Type { ALIAS, TRIGGER, TIMER, SCRIPT }

    /** One imported item, with what didn't carry over in [warnings]. */
    data class ImportedEntity(
        val type: Type,
        val name: String,
        val file: File,
        val warnings: List<String> = emptyList(),
    )

    data class ImportResult(
        val sourcePath: String,
        val entities: List<ImportedEntity>,
        val errors: List<String>,
    ) {
        /**
         * Counts every imported entity, flagged ones included; errors are not counted here.
         */
        val totalEntities: Int get() = entities.size
        /** Entities that imported with warnings. */
        val flaggedEntities: List<ImportedEntity> get() = entities.filter { it.warnings.isNotEmpty() }
    }
}
