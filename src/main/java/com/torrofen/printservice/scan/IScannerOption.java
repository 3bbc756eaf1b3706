/*
 * Marks printer options that belong to a scanner device.
 */
package com.torrofen.printservice.scan;

import com.torrofen.printservice.IPrinterOption;

public interface IScannerOption extends IPrinterOption {

}
