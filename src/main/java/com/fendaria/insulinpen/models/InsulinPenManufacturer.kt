/*
 * Lists the two pen makers a scan or connection is chosen by.
 */
package com.fendaria.insulinpen.models

enum class InsulinPenManufacturer {
    Lilly,
    Novo,
}
