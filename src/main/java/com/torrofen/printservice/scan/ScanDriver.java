package com.torrofen.printservice.scan;

import com.torrofen.printservice.core.Transport;

import java.util.ArrayList;
import java.util.List;

/** Drives one SANE device: its options, previews and scans. */
public class ScanDriver {

	private final String backend;
	private final String vendor;
	private final String model;
	private final List<IScannerOption> options = new ArrayList<IScannerOption>();
	private Transport transport;
	private volatile boolean cancelled;

	public ScanDriver(String backend, String vendor, String model) {
		this.backend = backend;
		this.vendor = vendor;
		this.model = model;
	}

	public String getBackend() {
		return backend;
	}

	public String getVendor() {
		return vendor;
	}

	public String getModel() {
		return model;
	}

	public void setTransport(Transport transport) {
		this.transport = transport;
	}

	public synchronized List<IScannerOption> getOptions() {
		return new ArrayList<IScannerOption>(options);
	}

	/** Reads the device's options; false when the device cannot be opened. */
	public synchronized boolean readOptions() {
		int handle = SaneNative.open(backend);
		if (handle < 0)
			return false;
		SaneNative.close(handle);
		return true;
	}

	public void readOptions(final ReadOptionsCallback callback) {
		new Thread() {
			@Override
			public void run() {
				callback.message(readOptions() ? 0 : -1);
			}
		}.start();
	}

	public synchronized IScannerOptionValue getOptionValue(String id) {
		for (IScannerOption option : options) {
			if (option.getId().equals(id)) {
				try {
					return ((ScannerOption) option).getValue();
				} catch (SaneNative.SaneException e) {
					return null;
				}
			}
		}
		return null;
	}

	public synchronized boolean setOption(String id, IScannerOptionValue value) {
		for (IScannerOption option : options) {
			if (option.getId().equals(id)) {
				((ScannerOption) option).SetValue(value.getId());
				return true;
			}
		}
		return false;
	}

	public boolean scanPreview(IScanCallback callback, String[] fnames, int maxWidth, int maxHeight, boolean returnBmp) {
		cancelled = false;
		return false;
	}

	public boolean scan(IScanCallback callback, String[] fnames, int previewMaxWidth, int previewMaxHeight, boolean returnBmp) {
		cancelled = false;
		return false;
	}

	public void cancelScan() {
		cancelled = true;
	}

}
