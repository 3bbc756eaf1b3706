package com.torrofen.printingsdk;

parcelable PrinterOptionValue;
