package com.torrofen.printingsdk;

parcelable Result;
