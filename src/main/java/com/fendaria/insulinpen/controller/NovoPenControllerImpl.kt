/*
 * Novo controller contract: adds the underlying RegisteredDialoqDevice to the base controller.
 */
package com.fendaria.insulinpen.controller

import com.novonordisk.digitalhealth.dialoqsdk.RegisteredDialoqDevice

interface NovoPenControllerImpl : BasePenControllerImpl {
    val novoDevice: RegisteredDialoqDevice
}
