/*
 * Counts LPR violations for an operator by opening a fresh PPDatabaseManager on each call,
 * querying with a null second argument, closing it, and returning the result size.
 */
package com.veldavik.opsmobile.omm.data.db

import android.content.Context
import com.veldavik.omm.core.data.db.IOldDbDataSource
import com.veldavik.opsmobile.core.db.PPDatabaseManager

class OldDbDataSource(private val appContext: Context) : IOldDbDataSource {
    override fun getLprViolationsCount(operatorId: String): Int {
        val db = PPDatabaseManager(appContext)
        val execute = db.getLPRViolation(operatorId, null)
        db.close()
        return execute.size
    }
}
