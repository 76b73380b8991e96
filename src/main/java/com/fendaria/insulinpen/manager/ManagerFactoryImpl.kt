/*
 * Contract for objects whose create call returns a PenManagerImpl.
 */
package com.fendaria.insulinpen.manager

interface ManagerFactoryImpl {
    fun create(): PenManagerImpl
}
