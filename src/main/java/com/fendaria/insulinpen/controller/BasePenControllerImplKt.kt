@file:JvmName("BasePenControllerImplKt")

package com.fendaria.insulinpen.controller

/**
 * Identity comes from info.UUID, so it changes whenever info is reassigned.
 */
fun BasePenControllerImpl.uniqueIdentifier(): String = info.UUID
