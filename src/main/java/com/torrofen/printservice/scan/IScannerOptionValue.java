/*
 * Marks printer option values that belong to scanner options.
 */
package com.torrofen.printservice.scan;

import com.torrofen.printservice.IPrinterOptionValue;

public interface IScannerOptionValue extends IPrinterOptionValue {

}
