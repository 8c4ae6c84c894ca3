/*
 * Declares a lookup of the LPR violations count for an operator id.
 */
package com.veldavik.omm.core.data.db

interface IOldDbDataSource {
    fun getLprViolationsCount(operatorId: String) : Int
}
