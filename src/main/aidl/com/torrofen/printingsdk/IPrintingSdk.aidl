package com.torrofen.printingsdk;

import com.torrofen.printingsdk.DriverHandle;
import com.torrofen.printingsdk.IDiscoverCloudListener;
import com.torrofen.printingsdk.IDiscoverListener;
import com.torrofen.printingsdk.IDiscoverSmb;
import com.torrofen.printingsdk.IDiscoverSmbListener;
import com.torrofen.printingsdk.IFindDriversListener;
import com.torrofen.printingsdk.IGetDriversListener;
import com.torrofen.printingsdk.IPrintListener;
import com.torrofen.printingsdk.IPrintPage;
import com.torrofen.printingsdk.ISetLicenseCallback;
import com.torrofen.printingsdk.ISetupPrinterListener;
import com.torrofen.printingsdk.Printer;
import com.torrofen.printingsdk.PrinterOption;
import com.torrofen.printingsdk.PrinterOptionValue;
import com.torrofen.printingsdk.TransportType;

interface IPrintingSdk {
	void setLicense(String license, ISetLicenseCallback callback);
	void initRecentPrinters(ISetupPrinterListener listener);
	List<Printer> getRecentPrintersList();
	Printer getCurrentPrinter();
	boolean setCurrentPrinterOption(in PrinterOption option, in PrinterOptionValue value);
	boolean startQuickDiscoverWiFi(IDiscoverListener listener);
	boolean startDiscoverWiFi(IDiscoverListener listener);
	void stopDiscoverWiFi();
	boolean startDiscoverBluetooth(IDiscoverListener listener);
	void stopDiscoverBluetooth();
	void startDiscoverUSB(IDiscoverListener listener);
	IDiscoverSmb startDiscoverSmb(IDiscoverSmbListener listener);
	void startDiscoverCloud(String account, IDiscoverCloudListener listener);
	void findDrivers(in Printer printer, IFindDriversListener listener);
	void getDriversList(in Printer printer, in TransportType transportType, IGetDriversListener listener);
	void setup(in Printer printer, in DriverHandle driverHandle, in TransportType transportType, boolean forceInstall, ISetupPrinterListener listener);
	void setupRecent(in Printer printer, boolean forceInstall, ISetupPrinterListener listener);
	void print(int pagesNum, int copies, IPrintPage printPage, IPrintListener listener);
}
