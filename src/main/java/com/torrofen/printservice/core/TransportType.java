package com.torrofen.printservice.core;

import com.torrofen.printservice.ITransportType;

public abstract class TransportType implements ITransportType {

	public String id;
	public String name;
	public String connectionString;

	protected TransportType(String id, String name, String connectionString) {
		this.id = id;
		this.name = name;
		this.connectionString = connectionString;
	}

	/** Creates a new, not yet opened, connection to this transport's printer. */
	public abstract Transport getInstance();

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getConnectionString() {
		return connectionString;
	}

	public boolean isIPv6() {
		return connectionString != null && connectionString.contains("://[");
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TransportType) || o.getClass() != getClass()) {
			return false;
		}
		TransportType t = (TransportType) o;
		return String.valueOf(name).equals(t.name) && String.valueOf(connectionString).equals(t.connectionString);
	}

	@Override
	public int hashCode() {
		return String.valueOf(name).hashCode() * 31 + String.valueOf(connectionString).hashCode();
	}

}
