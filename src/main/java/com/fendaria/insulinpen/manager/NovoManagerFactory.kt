/*
 * Builds a new NovoPenManager from the stored Android context on each create call.
 */
package com.fendaria.insulinpen.manager

import android.content.Context

class NovoManagerFactory(private val context: Context) : ManagerFactoryImpl {

    override fun create(): PenManagerImpl {
        return NovoPenManager(context)
    }
}
