package com.torrofen.printingsdk;

parcelable PrinterContext;
