package com.torrofen.printservice.transports;

import com.torrofen.printservice.core.TransportType;

import java.util.Comparator;

/** Orders transports by name, then by connection string. */
public class TransportTypeComparator implements Comparator<TransportType> {

	@Override
	public int compare(TransportType left, TransportType right) {
		int c = String.valueOf(left.name).compareTo(String.valueOf(right.name));
		return c != 0 ? c : String.valueOf(left.connectionString).compareTo(String.valueOf(right.connectionString));
	}

}
