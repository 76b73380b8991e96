/*
 * Common pen controller contract: synchronize() starts a dose read whose results arrive on
 * insulinDosesChannel.
 */
package com.fendaria.insulinpen.controller

import com.fendaria.insulinpen.models.InsulinPenDose
import com.fendaria.insulinpen.models.InsulinPenInfo
import kotlinx.coroutines.channels.Channel

interface BasePenControllerImpl {
    var info: InsulinPenInfo
    var insulinDosesChannel: Channel<List<InsulinPenDose>>
    fun synchronize()
}

/**
 * Returns info.UUID, which holds the MAC address for Lilly controllers and the hrid for Novo
 * controllers.
 */
fun BasePenControllerImpl.uniqueIdentifier(): String = info.UUID
