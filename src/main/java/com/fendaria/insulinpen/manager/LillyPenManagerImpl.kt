/*
 * Marker interface that adds no members to PenManagerImpl.
 */
package com.fendaria.insulinpen.manager

interface LillyPenManagerImpl : PenManagerImpl {
}
