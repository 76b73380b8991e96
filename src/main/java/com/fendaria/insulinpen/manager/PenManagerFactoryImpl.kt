/*
 * Contract for building every pen manager, keyed by its manufacturer.
 */
package com.fendaria.insulinpen.manager

import com.fendaria.insulinpen.models.InsulinPenManufacturer

interface PenManagerFactoryImpl {
    fun createAll(): Map<InsulinPenManufacturer, PenManagerImpl>
}
