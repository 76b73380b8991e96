/*
 * Lilly controller contract: adds the underlying InsulinTransmitter to the base controller.
 */
package com.fendaria.insulinpen.controller

import com.lilly.ddcs.lillydevice.insulin.InsulinTransmitter

interface LillyPenControllerImpl : BasePenControllerImpl {
    val tempoDevice: InsulinTransmitter
}
