package com.torrofen.printingsdk;

parcelable DriverHandle;
