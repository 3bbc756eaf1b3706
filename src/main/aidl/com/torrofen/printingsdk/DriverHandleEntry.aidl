package com.torrofen.printingsdk;

parcelable DriverHandleEntry;
