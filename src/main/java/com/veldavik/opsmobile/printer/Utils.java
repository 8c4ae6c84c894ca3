/*
 * Declares a no-argument callback interface, CheckPrinterListener, with no implementation here.
 */
package com.veldavik.opsmobile.printer;

public class Utils
{
	public interface CheckPrinterListener 
    {
        public void callback();
    }
}
