/*
 * Binds one history record's file to its button: directories and plain files go to separate
 * activity binders.
 */
package com.braritec.asrkb.ui.history

import com.braritec.asrkb.store.AsrHistoryStore.AsrHistoryRecord
import com.google.android.material.button.MaterialButton
import java.io.File

internal class BindFileItem(
    private val file: File,
    private val activity: AsrHistoryActivity,
    private val record: AsrHistoryRecord,
    private val button: MaterialButton
) : suspend () -> Unit {

    override suspend fun invoke() {
        // A path that does not exist is not a directory, so it takes the plain-file branch.
        if (file.isDirectory) {
            activity.bindDirectory(record, file, button)
        } else {
            activity.bindFile(record, file, button)
        }
    }
}
