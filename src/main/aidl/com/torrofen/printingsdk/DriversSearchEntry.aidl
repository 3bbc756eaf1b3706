package com.torrofen.printingsdk;

parcelable DriversSearchEntry;
