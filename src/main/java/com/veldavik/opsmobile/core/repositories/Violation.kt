/*
 * Holds one violation ticket record as an immutable value of IDs and strings, with no logic of its
 * own.
 */
package com.veldavik.opsmobile.core.repositories

import java.io.Serializable

/**
 * As a data class, equals, hashCode and copy cover every constructor field; Serializable allows
 * Java object serialization, which works because every field is an Int or a String. No field is
 * nullable, so callers must pass every value.
 */
data class Violation(
    val ticketId: Int,
    val operatorId: String,
    val operatorUserId: String,
    val violationId: Int,
    val zoneId: Int,
    val space: String,
    val lpn: String,
    val makeId: Int,
    val modelId: Int,
    val notes: String,
    val internalNotes: String,
    val colorId: Int,
    val isViolation: String,
    val stateId: Int,
    val date: String,
    val isVoid: String,
    val voidMessage: String,
    val vin: String,
    val location: String,
    val plateTypeId: Int,
    val userDef1: String,
    val userDef2: String,
    val userDef3: String,
    val userDef4: String,
    val userDef5: String,
    val userDef6: String,
    val userDef7: String,
    val userDef8: String,
    val userDef9: String,
    val userDef10: String,
    val chalkingMarkId: Int,
    val firstChalkingMarkId: Int,
    val lprViolationId: Int,
    val dynamicAdjustmentAmount: Int,
    val dynamicAdjustmentNote: String,
    val voidTypeId: Int,
    val SessionKey: String
) : Serializable
