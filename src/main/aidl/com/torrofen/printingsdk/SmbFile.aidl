package com.torrofen.printingsdk;

parcelable SmbFile;
