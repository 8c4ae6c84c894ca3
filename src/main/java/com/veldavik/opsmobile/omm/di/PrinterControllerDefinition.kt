/*
 * Returns the PrinterController the application object already holds, rather than constructing a
 * new one.
 */
package com.veldavik.opsmobile.omm.di

import com.veldavik.opsmobile.core.TicketingApp
import com.veldavik.opsmobile.printer.PrinterController
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PrinterControllerDefinition : Function2<Scope, DefinitionParameters, PrinterController> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PrinterController =
        (scope.androidApplication() as TicketingApp).printerController
}
