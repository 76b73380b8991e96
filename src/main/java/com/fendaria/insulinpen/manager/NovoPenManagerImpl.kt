/*
 * Marker type NovoPenManager implements; it adds nothing to PenManagerImpl.
 */
package com.fendaria.insulinpen.manager

interface NovoPenManagerImpl : PenManagerImpl
