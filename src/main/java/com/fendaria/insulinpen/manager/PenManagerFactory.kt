/*
 * Builds one pen manager from each known factory and keys it by the manufacturer that manager
 * reports.
 */
package com.fendaria.insulinpen.manager

import android.content.Context

import com.fendaria.insulinpen.models.InsulinPenManufacturer

class PenManagerFactory(private val context: Context) : PenManagerFactoryImpl {
    override fun createAll(): Map<InsulinPenManufacturer, PenManagerImpl> {

        val factories = mutableListOf<ManagerFactoryImpl>()
        factories.add(LillyManagerFactory(context))
        factories.add(NovoManagerFactory(context))

        var managers = mutableMapOf<InsulinPenManufacturer, PenManagerImpl>()
        // If two managers report the same manufacturer, the later factory's manager replaces the
        // earlier one in the map.
        factories.forEach { factory ->
            val manager = factory.create()
            managers[manager.manufacturer] = manager
        }
        return managers
    }
}
