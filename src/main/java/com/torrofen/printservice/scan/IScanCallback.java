package com.torrofen.printservice.scan;

public interface IScanCallback {

}
