/*
 * Identifies a single pen dose by its string ID alone.
 */
package com.fendaria.insulinpen.models

data class InsulinPenDose (
    val doseID: String,
)
