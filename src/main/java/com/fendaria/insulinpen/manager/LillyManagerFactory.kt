/*
 * Builds a LillyPenManager from the stored Android context on each create call.
 */
package com.fendaria.insulinpen.manager

import android.content.Context

class LillyManagerFactory(private val context: Context) : ManagerFactoryImpl {

    override fun create(): PenManagerImpl {
        return LillyPenManager(context)
    }
}
