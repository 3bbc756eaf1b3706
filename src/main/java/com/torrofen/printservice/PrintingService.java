/*
 * Exposes the IPrintingSdk interface as a bound Android service: every Binder call either forwards
 * to a lazily created PrintersManager or to the current printer, converting between the SDK parcel
 * types and the internal printer model in both directions. Discovery runs on several channels
 * (quick WiFi, WiFi, Bluetooth, SMB, USB, cloud), and each channel's printerFound callback
 * replaces a per-channel cache of internal printers before sending converted copies to the client.
 * findPrinter later searches those caches by id to turn an SDK Printer back into the internal
 * object needed by getDriversList, findDrivers and setup. The caches are created in onBind, so the
 * client must bind before calling those methods and must discover a printer before setting it up.
 * Printing builds one page object per requested page and relays every print progress callback back
 * to the client's listener.
 */
package com.torrofen.printservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.torrofen.printingsdk.DriverHandle;
import com.torrofen.printingsdk.DriversSearchEntry;
import com.torrofen.printingsdk.IDiscoverCloudListener;
import com.torrofen.printingsdk.IDiscoverListener;
import com.torrofen.printingsdk.IDiscoverSmbListener;
import com.torrofen.printingsdk.IFindDriversListener;
import com.torrofen.printingsdk.IGetDriversListener;
import com.torrofen.printingsdk.IPrintListener;
import com.torrofen.printingsdk.IPrintPage;
import com.torrofen.printingsdk.IPrintingSdk;
import com.torrofen.printingsdk.ISetLicenseCallback;
import com.torrofen.printingsdk.ISetupPrinterListener;
import com.torrofen.printingsdk.Printer;
import com.torrofen.printingsdk.PrinterContext;
import com.torrofen.printingsdk.PrinterOption;
import com.torrofen.printingsdk.SmbFile;
import com.torrofen.printingsdk.TransportType;
import com.torrofen.printservice.core.Page;
import com.torrofen.printservice.data.PrinterOptionValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class PrintingService extends Service {
	
	/**
	 * Created on first onStartCommand or onBind and then kept; every binder method dereferences
	 * it, so it must exist before any call arrives.
	 */
	private PrintersManager printersManager;
	
	/**
	 * Each of these six lists holds the most recent batch passed to printerFound by one discovery
	 * channel; a new batch replaces the old list rather than adding to it. Each time onBind runs
	 * they are reset to empty lists, and findPrinter searches them in the order they are declared
	 * here.
	 */
	private List<IPrinter> listQuickDiscoverWiFiPrinters;
	private List<IPrinter> listDiscoverWiFiPrinters;
	private List<IPrinter> listDiscoverBluetoothPrinters;
	private List<IPrinter> listSmbPrinters;
	private List<IPrinter> listUsbPrinters;
	private List<IPrinter> listCloudPrinters;
	
	/**
	 * Last directory listing reported by SMB browsing, kept so that IDiscoverSmb.move can map an
	 * SDK SmbFile back to the internal ISmbFile it came from; it stays null until the first
	 * smbFilesFound call.
	 */
	private List<ISmbFile> smbFiles;
	
	/**
	 * Binder object returned from onBind. Each method wraps the client's remote listener in an
	 * internal callback; the wrappers catch RemoteException from a client that has gone away, so a
	 * dead client never throws back into PrintersManager's own callback code.
	 */
	private final IPrintingSdk.Stub printingSdkBinder = new IPrintingSdk.Stub() {
		@Override
		public void print(int pagesNum, int copies, final IPrintPage printPage,
				final IPrintListener printListener) throws RemoteException {
			// The page count, copies, page source and listener are handed unchanged to the
			// service's own print method, which does the work.
			PrintingService.this.print(pagesNum, copies, printPage, printListener);			
		}

		@Override
		public void initRecentPrinters(final ISetupPrinterListener setupPrinterListener) throws RemoteException {
			// The setup listener is adapted to the internal callback type; progress values go
			// through unchanged and only the final Result needs converting.
			printersManager.initRecentPrinters(new ISetupPrinterCallback() {
				public void start() {
					try {
						setupPrinterListener.start();
					} catch (RemoteException e) {
						PrintersManager.reportThrowable(e);
						e.printStackTrace();
					}
				}

				public void libraryPackInstallationProcess(int process) {
					try {
						setupPrinterListener.libraryPackInstallationProcess(process);
					} catch (RemoteException e) {
						PrintersManager.reportThrowable(e);
						e.printStackTrace();
					}
				}

				public void finish(Result result) {
					// Result types are mapped by constant name with valueOf, so the internal and
					// SDK enums use identical names.
					com.torrofen.printingsdk.Result printsdkResult = com.torrofen.printingsdk.Result.valueOf(result.name());
					// ResultType is resolved by name in the same way, but valueOf only yields the
					// constant, so the message text is copied over explicitly and then attached to
					// the converted Result.
					com.torrofen.printingsdk.ResultType printsdkResultType = com.torrofen.printingsdk.ResultType.valueOf(result.getType().name());
					printsdkResultType.setMessage(result.getType().getMessage());
					printsdkResult.setType(printsdkResultType);
					try {
						setupPrinterListener.finish(printsdkResult);
					} catch (RemoteException e) {
						PrintersManager.reportThrowable(e);
						e.printStackTrace();
					}					
				}				
			});			
		}

		@Override
		public List<Printer> getRecentPrintersList() throws RemoteException {
			// Builds one SDK Printer per recent printer, in the order the manager returns them; an
			// empty recent list gives an empty result list.
			List<Printer> result = new ArrayList<Printer>();
			List<IPrinter> recentPrintersList = printersManager.getRecentPrintersList();
			for (IPrinter iPrinter : recentPrintersList) {
				List<PrinterOption> optionsList = new ArrayList<PrinterOption>();
				List<IPrinterOption> iprinterOptionsList = iPrinter.getOptions();
				for (IPrinterOption iPrinterOption : iprinterOptionsList) {
					// The cast requires every option to be the data.PrinterOption implementation,
					// since only that class exposes the current value and the full value list; any
					// other IPrinterOption implementation would throw ClassCastException here.
					PrinterOptionValue val = ((com.torrofen.printservice.data.PrinterOption)iPrinterOption).getValue();
					com.torrofen.printingsdk.PrinterOptionValue value = new com.torrofen.printingsdk.PrinterOptionValue(val.getId(), val.getName());
					List<IPrinterOptionValue> valsList = ((com.torrofen.printservice.data.PrinterOption)iPrinterOption).getValuesList();
					List<com.torrofen.printingsdk.PrinterOptionValue> valuesList = new ArrayList<com.torrofen.printingsdk.PrinterOptionValue>();
					for (IPrinterOptionValue iPrinterOptionValue : valsList) {
						valuesList.add(new com.torrofen.printingsdk.PrinterOptionValue(iPrinterOptionValue.getId(), iPrinterOptionValue.getName()));
					}
					// Each SDK option carries its current value plus all allowed values, each
					// reduced to an id and a name pair.
					optionsList.add(new PrinterOption(iPrinterOption.getId(), iPrinterOption.getName(), value, valuesList));					
				}
				// The internal id is a Set, while the SDK type takes a List, so the ids are copied
				// in whatever order the set iterates.
				Set<String> idSet = ((com.torrofen.printservice.core.Printer)iPrinter).getId();
				List<String> id = new ArrayList<String>();
				for (String string : idSet) {
					id.add(string);				
				}
				List<TransportType> transportTypesList = new ArrayList<TransportType>();
				List<ITransportType> itransportTypesList = iPrinter.getTransportTypeList();
				for (ITransportType iTransportType : itransportTypesList) {
					transportTypesList.add(new TransportType(iTransportType.getId(), iTransportType.getName()));
				}
				// If reading the printer context throws, the exception is printed and the printer
				// is still returned with a null context.
				PrinterContext context = null;
				try {
					context = new PrinterContext(iPrinter.getContext().getImageArea(), iPrinter.getContext().getPaperWidth(),
							iPrinter.getContext().getPaperHeight(), iPrinter.getContext().getHResolution(), iPrinter.getContext().getVResolution());
				} catch (Exception e) {
					e.printStackTrace();
				}
				Printer printer = new Printer(							
						id,
						iPrinter.getType(),
						iPrinter.getName(),
						iPrinter.getOwner(),
						iPrinter.getDescription(),
						optionsList, 
						transportTypesList,						
						context);
				result.add(printer);
			}				
			return result;
		}		
		
		@Override
		public void getDriversList(final Printer printer, final TransportType transportType, final IGetDriversListener getDriversListener)
				throws RemoteException {
			// Resolves the SDK printer against the discovery caches; only printers reported by
			// printerFound since the last bind can be found.
			IPrinter iPrinter = findPrinter(printer);
			if (iPrinter == null) {
				// A printer that no discovery reported has no transports to list drivers for.
				getDriversListener.start();
				getDriversListener.finish(new ArrayList<com.torrofen.printingsdk.DriverHandleEntry>());
				return;
			}
			// Transports are matched by name, not by id. The break stops after the first name
			// match, and if no transport name matches, the listener receives no callback at all.
			List<ITransportType> transportTypes = iPrinter.getTransportTypeList();
			for (ITransportType iTransportType : transportTypes) {
				if (iTransportType.getName().equals(transportType.getName())) {
					printersManager.getDriversList(iTransportType, new IGetDriversCallback() {
						
						@Override
						public void start() {
							try {
								getDriversListener.start();
							} catch (RemoteException e) {
								PrintersManager.reportThrowable(e);
								e.printStackTrace();
							}
						}
						
						// Converts one internal entry and, recursively, all of its children depth
						// first, keeping their order. An entry is a folder when type_rid equals
						// TYPE_FOLDER; for example, a folder holding two drivers becomes a folder
						// entry whose data list holds two converted driver entries. A null
						// driverHandle stays null.
						private com.torrofen.printingsdk.DriverHandleEntry getDriverHandle(DriverHandleEntry driverHandleEntry) {
							DriverHandle driverHandle = null;
							if (driverHandleEntry.driverHandle != null) {
								driverHandle = new DriverHandle(driverHandleEntry.driverHandle.getPrinterId(), 
										driverHandleEntry.driverHandle.getPrinterName(), 
										driverHandleEntry.driverHandle.isGeneric());
							}
							com.torrofen.printingsdk.DriverHandleEntry dhe =
									new com.torrofen.printingsdk.DriverHandleEntry(driverHandleEntry.name, driverHandleEntry.type_rid == com.torrofen.printingsdk.DriverHandleEntry.TYPE_FOLDER, driverHandle);
							// Both return paths yield the same entry; this check only skips
							// recursion when there is no child list.
							if (driverHandleEntry.data != null) {
								for (DriverHandleEntry data : driverHandleEntry.data) {
									dhe.data.add(getDriverHandle(data));
								}
								return dhe;
							}
							return dhe;
						}
						
						@Override
						public void finish(List<DriverHandleEntry> driverHandlesList) {
							// Only the top-level entries are collected here, and each one brings
							// its converted subtree along with it.
							List<com.torrofen.printingsdk.DriverHandleEntry> drvHandlesList = new ArrayList<com.torrofen.printingsdk.DriverHandleEntry>();
							for (DriverHandleEntry driverHandleEntry : driverHandlesList) {
								com.torrofen.printingsdk.DriverHandleEntry dhe = getDriverHandle(driverHandleEntry);
								drvHandlesList.add(dhe);
							}
							try {
								getDriversListener.finish(drvHandlesList);
							} catch (RemoteException e) {
								PrintersManager.reportThrowable(e);
								e.printStackTrace();
							}								
						}
					});				
					break;
				}
			}			
		}

		@Override
		public boolean setCurrentPrinterOption(PrinterOption option, com.torrofen.printingsdk.PrinterOptionValue optionValue)
				throws RemoteException {
			// Returns false straight away when no printer is set up, since there is nothing to
			// change.
			IPrinter currentPrinter = printersManager.getCurrentPrinter();
			if (currentPrinter == null) {
				return false;
			}
			List<IPrinterOption> listOptions = currentPrinter.getOptions();
			for (IPrinterOption iPrinterOption : listOptions) {
				// Options and values are both matched by id. setOptionValue decides the returned
				// boolean, and false results when nothing matches.
				if (iPrinterOption.getId().equals(option.getId())) {
					List<IPrinterOptionValue> optionValuesList = currentPrinter.getOptionValuesList(iPrinterOption);
					for (IPrinterOptionValue iPrinterOptionValue : optionValuesList) {
						if (iPrinterOptionValue.getId().equals(optionValue.getId())) {
							try {
								// If setOptionValue throws, the error is reported and the loops
								// keep going, so a later option or value with the same ids is
								// still tried before the method falls back to false.
								return currentPrinter.setOptionValue(iPrinterOption, iPrinterOptionValue);
								
							} catch (Exception e) {
								PrintersManager.reportThrowable(e);								
								e.printStackTrace();
							}
						}
					}
				}
			}
			return false;
		}

		@Override
		public Printer getCurrentPrinter() throws RemoteException {
			// Uses the same conversion as getRecentPrintersList, including the filled-in
			// PrinterContext; it returns null rather than throwing when no printer is current.
			IPrinter iPrinter = printersManager.getCurrentPrinter();
			if (iPrinter != null) {
				List<PrinterOption> optionsList = new ArrayList<PrinterOption>();
				List<IPrinterOption> iprinterOptionsList = iPrinter.getOptions();
				for (IPrinterOption iPrinterOption : iprinterOptionsList) {
					PrinterOptionValue val = ((com.torrofen.printservice.data.PrinterOption)iPrinterOption).getValue();
					com.torrofen.printingsdk.PrinterOptionValue value = 
							new com.torrofen.printingsdk.PrinterOptionValue(val.getId(), val.getName());
					List<IPrinterOptionValue> valsList = ((com.torrofen.printservice.data.PrinterOption)iPrinterOption).getValuesList();
					List<com.torrofen.printingsdk.PrinterOptionValue> valuesList = new ArrayList<com.torrofen.printingsdk.PrinterOptionValue>();
					for (IPrinterOptionValue iPrinterOptionValue : valsList) {
						valuesList.add(new com.torrofen.printingsdk.PrinterOptionValue(iPrinterOptionValue.getId(), iPrinterOptionValue.getName()));
					}
					optionsList.add(new PrinterOption(iPrinterOption.getId(), iPrinterOption.getName(), value, valuesList));					
				}
				List<TransportType> transportTypesList = new ArrayList<TransportType>();			
				List<ITransportType> itransportTypesList = iPrinter.getTransportTypeList();
				for (ITransportType iTransportType : itransportTypesList) {
					transportTypesList.add(new TransportType(iTransportType.getId(), iTransportType.getName()));
				}
				Set<String> idSet = ((com.torrofen.printservice.core.Printer)iPrinter).getId();
				List<String> id = new ArrayList<String>();
				for (String string : idSet) {
					id.add(string);				
				}
				PrinterContext context = null;
				try {
					context = new PrinterContext(iPrinter.getContext().getImageArea(), iPrinter.getContext().getPaperWidth(),
							iPrinter.getContext().getPaperHeight(), iPrinter.getContext().getHResolution(), iPrinter.getContext().getVResolution());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return new Printer(							
						id,
						iPrinter.getType(),
						iPrinter.getName(),
						iPrinter.getOwner(),
						iPrinter.getDescription(),
						optionsList, 
						transportTypesList,						
						context);
			} else {
				return null;
			}			
		}		

		@Override
		public void findDrivers(final Printer printer, final IFindDriversListener findDriversListener) throws RemoteException {
			// The findPrinter result is passed on as is, so a printer missing from the caches
			// reaches the manager as null.
			IPrinter iPrinter = findPrinter(printer);
			printersManager.findDrivers(iPrinter, new IFindDriversCallback() {				
				@Override
				public void start() {
					try {
						findDriversListener.start();
					} catch (RemoteException e) {
						PrintersManager.reportThrowable(e);
						e.printStackTrace();
					}					
				}

				@Override
				public void finish(LinkedHashMap<ITransportType, List<IDriverHandle>> map) {
					// Produces one DriversSearchEntry per transport, in the LinkedHashMap's
					// insertion order, with that transport's driver handles kept in list order.
					List<DriversSearchEntry> driverHandleEntries = new ArrayList<DriversSearchEntry>();
					for (ITransportType transportType : map.keySet()) {
						TransportType tt = new TransportType(transportType.getId(), transportType.getName());
						ArrayList<DriverHandle> driverHandles = new ArrayList<DriverHandle>();
						List<IDriverHandle> list = map.get(transportType);
						for (IDriverHandle iDriverHandle : list) {								
							driverHandles.add(new DriverHandle(iDriverHandle.getPrinterId(), iDriverHandle.getPrinterName(), iDriverHandle.isGeneric()));
						}
						driverHandleEntries.add(new DriversSearchEntry(tt, driverHandles));
					}
					try {
						findDriversListener.finish(driverHandleEntries);
					} catch (RemoteException e) {
						PrintersManager.reportThrowable(e);
						e.printStackTrace();
					}					
				}				
			});			
		}
		
		@Override
		public boolean startQuickDiscoverWiFi(final IDiscoverListener discoverListener) throws RemoteException {
			// The boolean returned to the client is whatever the manager returns when it starts
			// quick WiFi discovery.
			return printersManager.startQuickDiscoverWiFi(
					new IDiscoverCallback() {					
						@Override
						public void start() {
							try {
								discoverListener.start();
							} catch (RemoteException e) {
								e.printStackTrace();
							}							
						}
						
						@Override
						public void printerFound(List<IPrinter> listPrinters) {
							// The internal list is cached before conversion, so findPrinter can
							// resolve these printers even if delivering them to the client fails.
							PrintingService.this.listQuickDiscoverWiFiPrinters = listPrinters;
							List<Printer> printersList = new ArrayList<Printer>();
							for (IPrinter iPrinter : listPrinters) {
								List<PrinterOption> optionsList = new ArrayList<PrinterOption>();
								List<IPrinterOption> iprinterOptionsList = iPrinter.getOptions();
								for (IPrinterOption iPrinterOption : iprinterOptionsList) {
									PrinterOptionValue val = ((com.torrofen.printservice.data.PrinterOption)iPrinterOption).getValue();
									com.torrofen.printingsdk.PrinterOptionValue value = 
											new com.torrofen.printingsdk.PrinterOptionValue(val.getId(), val.getName());
									List<IPrinterOptionValue> valsList = ((com.torrofen.printservice.data.PrinterOption)iPrinterOption).getValuesList();
									List<com.torrofen.printingsdk.PrinterOptionValue> valuesList = new ArrayList<com.torrofen.printingsdk.PrinterOptionValue>();
									for (IPrinterOptionValue iPrinterOptionValue : valsList) {
										valuesList.add(new com.torrofen.printingsdk.PrinterOptionValue(iPrinterOptionValue.getId(), iPrinterOptionValue.getName()));
									}
									optionsList.add(new PrinterOption(iPrinterOption.getId(), iPrinterOption.getName(), value, valuesList));					
								}
								Set<String> idSet = ((com.torrofen.printservice.core.Printer)iPrinter).getId();
								List<String> id = new ArrayList<String>();
								for (String string : idSet) {
									id.add(string);				
								}
								List<TransportType> transportTypesList = new ArrayList<TransportType>();
								List<ITransportType> itransportTypesList = iPrinter.getTransportTypeList();
								for (ITransportType iTransportType : itransportTypesList) {
									transportTypesList.add(new TransportType(iTransportType.getId(), iTransportType.getName()));
								}
								// Discovery results are sent without a PrinterContext; only
								// getRecentPrintersList and getCurrentPrinter fill one in.
								PrinterContext context = null;
								printersList.add(new Printer(							
										id,
										iPrinter.getType(),
										iPrinter.getName(),
										iPrinter.getOwner(),
										iPrinter.getDescription(),
										optionsList, 
										transportTypesList,						
										context));
							}
							try {
								discoverListener.printerFound(printersList);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void finish(Result result) {
							com.torrofen.printingsdk.Result printsdkResult = com.torrofen.printingsdk.Result.valueOf(result.name());
							com.torrofen.printingsdk.ResultType printsdkResultType = com.torrofen.printingsdk.ResultType.valueOf(result.getType().name());
							printsdkResultType.setMessage(result.getType().getMessage());
							printsdkResult.setType(printsdkResultType);
							try {
								discoverListener.finish(printsdkResult);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					});
		}	
		
		@Override		
		public boolean startDiscoverWiFi(final IDiscoverListener discoverListener) throws RemoteException {
			// Same flow as quick WiFi discovery, except that the results are cached in the full
			// WiFi list.
			return printersManager.startDiscoverWiFi(
					new IDiscoverCallback() {					
						@Override
						public void start() {
							try {
								discoverListener.start();
							} catch (RemoteException e) {
								e.printStackTrace();
							}							
						}
						
						@Override
						public void printerFound(List<IPrinter> listPrinters) {
							// This replaces the previous full WiFi batch, so only printers in the
							// latest callback stay resolvable through findPrinter.
							PrintingService.this.listDiscoverWiFiPrinters = listPrinters;
							List<Printer> printersList = new ArrayList<Printer>();
							for (IPrinter iPrinter : listPrinters) {
								List<PrinterOption> optionsList = new ArrayList<PrinterOption>();
								List<IPrinterOption> iprinterOptionsList = iPrinter.getOptions();
								for (IPrinterOption iPrinterOption : iprinterOptionsList) {
									PrinterOptionValue val = ((com.torrofen.printservice.data.PrinterOption)iPrinterOption).getValue();
									com.torrofen.printingsdk.PrinterOptionValue value = 
											new com.torrofen.printingsdk.PrinterOptionValue(val.getId(), val.getName());
									List<IPrinterOptionValue> valsList = ((com.torrofen.printservice.data.PrinterOption)iPrinterOption).getValuesList();
									List<com.torrofen.printingsdk.PrinterOptionValue> valuesList = new ArrayList<com.torrofen.printingsdk.PrinterOptionValue>();
									for (IPrinterOptionValue iPrinterOptionValue : valsList) {
										valuesList.add(new com.torrofen.printingsdk.PrinterOptionValue(iPrinterOptionValue.getId(), iPrinterOptionValue.getName()));
									}
									optionsList.add(new PrinterOption(iPrinterOption.getId(), iPrinterOption.getName(), value, valuesList));					
								}
								Set<String> idSet = ((com.torrofen.printservice.core.Printer)iPrinter).getId();
								List<String> id = new ArrayList<String>();
								for (String string : idSet) {
									id.add(string);				
								}
								List<TransportType> transportTypesList = new ArrayList<TransportType>();
								List<ITransportType> itransportTypesList = iPrinter.getTransportTypeList();
								for (ITransportType iTransportType : itransportTypesList) {
									transportTypesList.add(new TransportType(iTransportType.getId(), iTransportType.getName()));
								}
								PrinterContext context = null;
								printersList.add(new Printer(							
										id,
										iPrinter.getType(),
										iPrinter.getName(),
										iPrinter.getOwner(),
										iPrinter.getDescription(),
										optionsList, 
										transportTypesList,						
										context));
							}
							try {
								discoverListener.printerFound(printersList);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void finish(Result result) {
							com.torrofen.printingsdk.Result printsdkResult = com.torrofen.printingsdk.Result.valueOf(result.name());
							com.torrofen.printingsdk.ResultType printsdkResultType = com.torrofen.printingsdk.ResultType.valueOf(result.getType().name());
							printsdkResultType.setMessage(result.getType().getMessage());
							printsdkResult.setType(printsdkResultType);
							try {
								discoverListener.finish(printsdkResult);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					});	
		}
		
		@Override
		public void startDiscoverUSB(final IDiscoverListener discoverListener) throws RemoteException {
			// USB discovery returns nothing to the client; results still arrive through the
			// listener's printerFound and finish calls.
			printersManager.startDiscoverUSB(
					new IDiscoverCallback() {					
						@Override
						public void start() {
							try {
								discoverListener.start();
							} catch (RemoteException e) {
								e.printStackTrace();
							}							
						}
						
						@Override
						public void printerFound(List<IPrinter> listPrinters) {
							// The cached USB list is what findPrinter searches fifth, after the
							// WiFi, Bluetooth and SMB lists.
							PrintingService.this.listUsbPrinters = listPrinters;
							List<Printer> printersList = new ArrayList<Printer>();
							for (IPrinter iPrinter : listPrinters) {
								List<PrinterOption> optionsList = new ArrayList<PrinterOption>();
								List<IPrinterOption> iprinterOptionsList = iPrinter.getOptions();
								for (IPrinterOption iPrinterOption : iprinterOptionsList) {
									PrinterOptionValue val = ((com.torrofen.printservice.data.PrinterOption)iPrinterOption).getValue();
									com.torrofen.printingsdk.PrinterOptionValue value = 
											new com.torrofen.printingsdk.PrinterOptionValue(val.getId(), val.getName());
									List<IPrinterOptionValue> valsList = ((com.torrofen.printservice.data.PrinterOption)iPrinterOption).getValuesList();
									List<com.torrofen.printingsdk.PrinterOptionValue> valuesList = new ArrayList<com.torrofen.printingsdk.PrinterOptionValue>();
									for (IPrinterOptionValue iPrinterOptionValue : valsList) {
										valuesList.add(new com.torrofen.printingsdk.PrinterOptionValue(iPrinterOptionValue.getId(), iPrinterOptionValue.getName()));
									}
									optionsList.add(new PrinterOption(iPrinterOption.getId(), iPrinterOption.getName(), value, valuesList));					
								}
								Set<String> idSet = ((com.torrofen.printservice.core.Printer)iPrinter).getId();
								List<String> id = new ArrayList<String>();
								for (String string : idSet) {
									id.add(string);				
								}
								List<TransportType> transportTypesList = new ArrayList<TransportType>();
								List<ITransportType> itransportTypesList = iPrinter.getTransportTypeList();
								for (ITransportType iTransportType : itransportTypesList) {
									transportTypesList.add(new TransportType(iTransportType.getId(), iTransportType.getName()));
								}
								PrinterContext context = null;
								printersList.add(new Printer(							
										id,
										iPrinter.getType(),
										iPrinter.getName(),
										iPrinter.getOwner(),
										iPrinter.getDescription(),
										optionsList, 
										transportTypesList,						
										context));
							}
							try {
								discoverListener.printerFound(printersList);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void finish(Result result) {
							com.torrofen.printingsdk.Result printsdkResult = com.torrofen.printingsdk.Result.valueOf(result.name());
							com.torrofen.printingsdk.ResultType printsdkResultType = com.torrofen.printingsdk.ResultType.valueOf(result.getType().name());
							printsdkResultType.setMessage(result.getType().getMessage());
							printsdkResult.setType(printsdkResultType);
							try {
								discoverListener.finish(printsdkResult);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					});	
		}
		
		@Override
		public com.torrofen.printingsdk.IDiscoverSmb startDiscoverSmb(final IDiscoverSmbListener discoverSmbListener) throws RemoteException {
			// The manager returns an internal browsing handle, which the returned SDK stub wraps
			// so the client can navigate shares and log in.
			final IDiscoverSmb discoverSmb = printersManager.startDiscoverSmb(
					new IDiscoverSmbCallback() {					
						@Override
						public void start() {
							try {
								discoverSmbListener.start();
							} catch (RemoteException e) {
								e.printStackTrace();
							}							
						}
						
						@Override
						public void printerFound(List<IPrinter> listPrinters) {
							// The SMB printer list is cached for findPrinter in the same way as on
							// the other channels.
							PrintingService.this.listSmbPrinters = listPrinters;
							List<Printer> printersList = new ArrayList<Printer>();
							for (IPrinter iPrinter : listPrinters) {
								List<PrinterOption> optionsList = new ArrayList<PrinterOption>();
								List<IPrinterOption> iprinterOptionsList = iPrinter.getOptions();
								for (IPrinterOption iPrinterOption : iprinterOptionsList) {
									PrinterOptionValue val = ((com.torrofen.printservice.data.PrinterOption)iPrinterOption).getValue();
									com.torrofen.printingsdk.PrinterOptionValue value = 
											new com.torrofen.printingsdk.PrinterOptionValue(val.getId(), val.getName());
									List<IPrinterOptionValue> valsList = ((com.torrofen.printservice.data.PrinterOption)iPrinterOption).getValuesList();
									List<com.torrofen.printingsdk.PrinterOptionValue> valuesList = new ArrayList<com.torrofen.printingsdk.PrinterOptionValue>();
									for (IPrinterOptionValue iPrinterOptionValue : valsList) {
										valuesList.add(new com.torrofen.printingsdk.PrinterOptionValue(iPrinterOptionValue.getId(), iPrinterOptionValue.getName()));
									}
									optionsList.add(new PrinterOption(iPrinterOption.getId(), iPrinterOption.getName(), value, valuesList));					
								}
								Set<String> idSet = ((com.torrofen.printservice.core.Printer)iPrinter).getId();
								List<String> id = new ArrayList<String>();
								for (String string : idSet) {
									id.add(string);				
								}
								List<TransportType> transportTypesList = new ArrayList<TransportType>();
								List<ITransportType> itransportTypesList = iPrinter.getTransportTypeList();
								for (ITransportType iTransportType : itransportTypesList) {
									transportTypesList.add(new TransportType(iTransportType.getId(), iTransportType.getName()));
								}
								PrinterContext context = null;
								printersList.add(new Printer(							
										id,
										iPrinter.getType(),
										iPrinter.getName(),
										iPrinter.getOwner(),
										iPrinter.getDescription(),
										optionsList, 
										transportTypesList,						
										context));
							}
							try {
								discoverSmbListener.printerFound(printersList);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void finish(Result result) {
							com.torrofen.printingsdk.Result printsdkResult = com.torrofen.printingsdk.Result.valueOf(result.name());
							com.torrofen.printingsdk.ResultType printsdkResultType = com.torrofen.printingsdk.ResultType.valueOf(result.getType().name());
							printsdkResultType.setMessage(result.getType().getMessage());
							printsdkResult.setType(printsdkResultType);
							try {
								discoverSmbListener.finish(printsdkResult);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void smbFilesFound(List<ISmbFile> smbFiles) {
							List<SmbFile> smbFilesList = new ArrayList<SmbFile>();
							// The internal file objects are kept so a later move call can find the
							// object that matches the SDK copy the client sends back.
							PrintingService.this.smbFiles = smbFiles;
							for (ISmbFile iSmbFile : smbFiles) {
								// Each file is reduced to its type, name, path and server, which
								// are exactly the four fields move compares later.
								SmbFile smbFile = new SmbFile(iSmbFile.getType(), iSmbFile.getName(), iSmbFile.getPath(), iSmbFile.getServer());
								smbFilesList.add(smbFile);
							}
							try {
								discoverSmbListener.smbFilesFound(smbFilesList);
							} catch (RemoteException e) {
								PrintersManager.reportThrowable(e);
								e.printStackTrace();
							}
						}
						
						@Override
						public void showAuthorization() {
							try {
								discoverSmbListener.showAuthorization();
							} catch (RemoteException e) {
								PrintersManager.reportThrowable(e);
								e.printStackTrace();
							}							
						}
					});
			// The returned stub only forwards calls to the internal handle captured above, so all
			// navigation state lives in that handle.
			return new com.torrofen.printingsdk.IDiscoverSmb.Stub() {
				
				@Override
				public void move(SmbFile smbFile) throws RemoteException {
					// smbFiles here is the service field set by smbFilesFound, so only entries
					// from the most recent listing can be matched; every entry equal in name,
					// path, server and type is forwarded, and no match means nothing is moved.
					for (ISmbFile iSmbFile : smbFiles) {
						if (smbFile.getName().equals(iSmbFile.getName()) && smbFile.getPath().equals(iSmbFile.getPath()) &&
								smbFile.getServer().equals(iSmbFile.getServer()) && smbFile.getType() == iSmbFile.getType()) {
							discoverSmb.move(iSmbFile);
						}						
					}					
				}
				
				@Override
				public void login(String login, String password) throws RemoteException {
					discoverSmb.login(login, password);					
				}
				
				@Override
				public List<String> getPathFilesName() throws RemoteException {
					return discoverSmb.getPathFilesName();
				}

				@Override
				public void moveUp() throws RemoteException {
					discoverSmb.moveUp();					
				}
			};
		}
		
		@Override
		public void startDiscoverCloud(String account, final IDiscoverCloudListener discoverCloudListener) throws RemoteException {
			// The account is passed through, with null as the second argument; the callback also
			// serves token requests through getAccessToken.
			printersManager.startDiscoverCloud(account, null, new IDiscoverCloudCallback() {				
				@Override
				public void start() {
					try {
						discoverCloudListener.start();
					} catch (RemoteException e) {
						e.printStackTrace();
					}				
				}
				@Override
				public void printerFound(List<IPrinter> listPrinters) {
					// The cloud list is the last one findPrinter searches.
					PrintingService.this.listCloudPrinters = listPrinters;
					List<Printer> printersList = new ArrayList<Printer>();
					for (IPrinter iPrinter : listPrinters) {
						List<PrinterOption> optionsList = new ArrayList<PrinterOption>();
						List<IPrinterOption> iprinterOptionsList = iPrinter.getOptions();
						for (IPrinterOption iPrinterOption : iprinterOptionsList) {
							PrinterOptionValue val = ((com.torrofen.printservice.data.PrinterOption)iPrinterOption).getValue();
							com.torrofen.printingsdk.PrinterOptionValue value = new com.torrofen.printingsdk.PrinterOptionValue(val.getId(), val.getName());
							List<IPrinterOptionValue> valsList = ((com.torrofen.printservice.data.PrinterOption)iPrinterOption).getValuesList();
							List<com.torrofen.printingsdk.PrinterOptionValue> valuesList = new ArrayList<com.torrofen.printingsdk.PrinterOptionValue>();
							for (IPrinterOptionValue iPrinterOptionValue : valsList) {
								valuesList.add(new com.torrofen.printingsdk.PrinterOptionValue(iPrinterOptionValue.getId(), iPrinterOptionValue.getName()));
							}
							optionsList.add(new PrinterOption(iPrinterOption.getId(), iPrinterOption.getName(), value, valuesList));					
						}
						Set<String> idSet = ((com.torrofen.printservice.core.Printer)iPrinter).getId();
						List<String> id = new ArrayList<String>();
						for (String string : idSet) {
							id.add(string);				
						}
						List<TransportType> transportTypesList = new ArrayList<TransportType>();
						List<ITransportType> itransportTypesList = iPrinter.getTransportTypeList();
						for (ITransportType iTransportType : itransportTypesList) {
							transportTypesList.add(new TransportType(iTransportType.getId(), iTransportType.getName()));
						}
						PrinterContext context = null;
						printersList.add(new Printer(							
								id,
								iPrinter.getType(),
								iPrinter.getName(),
								iPrinter.getOwner(),
								iPrinter.getDescription(),
								optionsList, 
								transportTypesList,						
								context));
					}
					try {
						discoverCloudListener.printerFound(printersList);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void finish(Result result) {
					com.torrofen.printingsdk.Result printsdkResult = com.torrofen.printingsdk.Result.valueOf(result.name());
					com.torrofen.printingsdk.ResultType printsdkResultType = com.torrofen.printingsdk.ResultType.valueOf(result.getType().name());
					printsdkResultType.setMessage(result.getType().getMessage());
					printsdkResult.setType(printsdkResultType);
					try {
						discoverCloudListener.finish(printsdkResult);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void showAuthorization(Intent intent) {
					try {
						discoverCloudListener.showAuthorization(intent);
					} catch (Exception e) {
						PrintersManager.reportThrowable(e);
						e.printStackTrace();
					}					
				}

				@Override
				public String getAccessToken(String refreshToken) {
					// Token refresh is answered locally through OAuth2 rather than by calling back
					// to the client.
					return OAuth2.getAccessToken(refreshToken);					
				}
			});			
		}
		
		@Override
		public boolean startDiscoverBluetooth(final IDiscoverListener discoverListener) throws RemoteException {
			// Same flow as WiFi discovery, but here failed deliveries to the client are also
			// passed to reportThrowable.
			return printersManager.startDiscoverBluetooth(
					new IDiscoverCallback() {
						@Override
						public void start() {
							try {
								discoverListener.start();
							} catch (RemoteException e) {
								PrintersManager.reportThrowable(e);
								e.printStackTrace();
							}							
						}
						
						@Override
						public void printerFound(List<IPrinter> listPrinters) {
							// The Bluetooth list is searched third by findPrinter, after both WiFi
							// lists.
							PrintingService.this.listDiscoverBluetoothPrinters = listPrinters;
							List<Printer> printersList = new ArrayList<Printer>();
							for (IPrinter iPrinter : listPrinters) {
								List<PrinterOption> optionsList = new ArrayList<PrinterOption>();
								List<IPrinterOption> iprinterOptionsList = iPrinter.getOptions();
								for (IPrinterOption iPrinterOption : iprinterOptionsList) {
									PrinterOptionValue val = ((com.torrofen.printservice.data.PrinterOption)iPrinterOption).getValue();
									com.torrofen.printingsdk.PrinterOptionValue value = 
											new com.torrofen.printingsdk.PrinterOptionValue(val.getId(), val.getName());
									List<IPrinterOptionValue> valsList = ((com.torrofen.printservice.data.PrinterOption)iPrinterOption).getValuesList();
									List<com.torrofen.printingsdk.PrinterOptionValue> valuesList = new ArrayList<com.torrofen.printingsdk.PrinterOptionValue>();
									for (IPrinterOptionValue iPrinterOptionValue : valsList) {
										valuesList.add(new com.torrofen.printingsdk.PrinterOptionValue(iPrinterOptionValue.getId(), iPrinterOptionValue.getName()));
									}
									optionsList.add(new PrinterOption(iPrinterOption.getId(), iPrinterOption.getName(), value, valuesList));					
								}
								Set<String> idSet = ((com.torrofen.printservice.core.Printer)iPrinter).getId();
								List<String> id = new ArrayList<String>();
								for (String string : idSet) {
									id.add(string);				
								}
								List<TransportType> transportTypesList = new ArrayList<TransportType>();
								List<ITransportType> itransportTypesList = iPrinter.getTransportTypeList();
								for (ITransportType iTransportType : itransportTypesList) {
									transportTypesList.add(new TransportType(iTransportType.getId(), iTransportType.getName()));
								}
								PrinterContext context = null;
								printersList.add(new Printer(							
										id,
										iPrinter.getType(),
										iPrinter.getName(),
										iPrinter.getOwner(),
										iPrinter.getDescription(),
										optionsList, 
										transportTypesList,						
										context));
							}
							try {
								discoverListener.printerFound(printersList);
							} catch (RemoteException e) {
								PrintersManager.reportThrowable(e);
								e.printStackTrace();
							}
						}
						
						@Override
						public void finish(Result result) {
							com.torrofen.printingsdk.Result printsdkResult = com.torrofen.printingsdk.Result.valueOf(result.name());
							com.torrofen.printingsdk.ResultType printsdkResultType = com.torrofen.printingsdk.ResultType.valueOf(result.getType().name());
							printsdkResultType.setMessage(result.getType().getMessage());
							printsdkResult.setType(printsdkResultType);
							try {
								discoverListener.finish(printsdkResult);
							} catch (RemoteException e) {
								PrintersManager.reportThrowable(e);
								e.printStackTrace();
							}
						}
					});
		}

		@Override
		public void stopDiscoverWiFi() throws RemoteException {
			// Only WiFi and Bluetooth have stop methods on this interface.
			printersManager.stopDiscoverWiFi();
		}
		
		@Override
		public void stopDiscoverBluetooth() throws RemoteException {
			printersManager.stopDiscoverBluetooth();
		}

		@Override
		public void setup(Printer sdkPrinter, DriverHandle sdkDriverHandle, TransportType sdkTransportType, boolean forceInstall, final ISetupPrinterListener setupPrinterListener)
				throws RemoteException {			
			// Drivers are searched again for this printer rather than reused from an earlier
			// findDrivers call, so setup always works from a fresh driver map.
			final IPrinter printer = findPrinter(sdkPrinter);
			printersManager.findDrivers(printer, new IFindDriversCallback() {				
				// The search's start is not forwarded; the client's listener sees start only once
				// the actual setup begins.
				@Override
				public void start() {					
				}
				
				@Override
				public void finish(LinkedHashMap<ITransportType, List<IDriverHandle>> map) {
					IDriverHandle driverHandle = null;
					Set<ITransportType> keySet = map.keySet();
					for (ITransportType transportType : keySet) {
						// Unlike getDriversList, the transport here is matched by id. For example,
						// with map {wifi: [A, B], usb: [C]}, transport id usb and driver id C, the
						// call becomes setup(printer, C, usb).
						if (transportType.getId().equals(sdkTransportType.getId())) {
							List<IDriverHandle> driverHandlesList = map.get(transportType);
							for (IDriverHandle drvHandle : driverHandlesList) {
								// A driver handle matches when its printer id equals the SDK
								// handle's id; if none matches, driverHandle stays null and is
								// still passed to setup.
								if (drvHandle.getPrinterId().equals(sdkDriverHandle.getId())) {
									driverHandle = drvHandle;
									break;
								}
							}
							// setup runs once for every transport whose id matches, and when no
							// transport matches, the client's listener receives no callback.
							printersManager.setup(printer, driverHandle, transportType, forceInstall, new ISetupPrinterCallback() {							
								@Override
								public void start() {
									try {
										setupPrinterListener.start();
									} catch (RemoteException e) {
										PrintersManager.reportThrowable(e);
										e.printStackTrace();
									}									
								}
								
								@Override
								public void libraryPackInstallationProcess(int percents) {
									try {
										setupPrinterListener.libraryPackInstallationProcess(percents);
									} catch (RemoteException e) {
										PrintersManager.reportThrowable(e);
										e.printStackTrace();
									}									
								}
								
								@Override
								public void finish(Result result) {
									com.torrofen.printingsdk.Result printsdkResult = com.torrofen.printingsdk.Result.valueOf(result.name());
									com.torrofen.printingsdk.ResultType printsdkResultType = com.torrofen.printingsdk.ResultType.valueOf(result.getType().name());
									printsdkResultType.setMessage(result.getType().getMessage());
									printsdkResult.setType(printsdkResultType);
									try {
										setupPrinterListener.finish(printsdkResult);
									} catch (RemoteException e) {
										PrintersManager.reportThrowable(e);
										e.printStackTrace();
									}
								}
							});
						}
					}
				}
			});			
		}

		@Override
		public void setupRecent(Printer sdkPrinter, boolean forceInstall,
				final ISetupPrinterListener setupPrinterListener) throws RemoteException {
			// Only recent printers are searched, not the discovery caches, so a printer can be set
			// up again without rediscovering it.
			List<IPrinter> recentPrintersList = printersManager.getRecentPrintersList();
			for (IPrinter iPrinter : recentPrintersList) {
				boolean equals = false;
				// Each id overwrites the flag, so the result reflects only the last id the set
				// yields; for example, ids {a, b} against SDK ids [a] ends false, and an empty id
				// set never matches.
				for (String printerId : ((com.torrofen.printservice.core.Printer)iPrinter).getId()) {
					List<String> ids = sdkPrinter.getId();
					if (ids.contains(printerId)) {
						equals = true;
					} else {
						equals = false;
					}
				}
				if (equals) {
					// There is no break, so setup starts for every recent printer that matches; if
					// none matches, the listener gets no callback.
					printersManager.setup(iPrinter, forceInstall, new ISetupPrinterCallback() {					
						@Override
						public void start() {
							try {
								setupPrinterListener.start();
							} catch (RemoteException e) {
								PrintersManager.reportThrowable(e);
								e.printStackTrace();
							}							
						}
						
						@Override
						public void libraryPackInstallationProcess(int percent) {
							try {
								setupPrinterListener.libraryPackInstallationProcess(percent);
							} catch (RemoteException e) {
								PrintersManager.reportThrowable(e);
								e.printStackTrace();
							}							
						}
						
						@Override
						public void finish(Result result) {
							com.torrofen.printingsdk.Result printsdkResult = com.torrofen.printingsdk.Result.valueOf(result.name());
							com.torrofen.printingsdk.ResultType printsdkResultType = com.torrofen.printingsdk.ResultType.valueOf(result.getType().name());
							printsdkResultType.setMessage(result.getType().getMessage());
							printsdkResult.setType(printsdkResultType);
							try {
								setupPrinterListener.finish(printsdkResult);
							} catch (RemoteException e) {
								PrintersManager.reportThrowable(e);
								e.printStackTrace();
							}
						}
					});
				}
			}			
		}

		@Override
		public void setLicense(final String license, final ISetLicenseCallback licenseCallBack) throws RemoteException {			
			// The SDK callback goes straight to the manager without wrapping, unlike the listeners
			// in every other method.
			printersManager.setLicense(license, licenseCallBack);
		}		
	};
	
	/**
	 * Returns the internal printer matching the SDK printer's ids, or null. The lists are searched
	 * in order: quick WiFi, WiFi, Bluetooth, SMB, USB, cloud. Within a list the last matching
	 * printer wins because the loop does not break, and a later list is only searched when every
	 * earlier one gave nothing. The lists are created in onBind, so a bind must have happened
	 * first.
	 */
	private IPrinter findPrinter(Printer sdkPrinter) {
		IPrinter printer = null;
		
		for (IPrinter iPrinter : listQuickDiscoverWiFiPrinters) {
			boolean equals = false;
			// The flag is decided by the last id in the internal set, with the same per-id
			// overwrite as in setupRecent.
			for (String printerId : ((com.torrofen.printservice.core.Printer)iPrinter).getId()) {
				List<String> ids = sdkPrinter.getId();
				if (ids.contains(printerId)) {
					equals = true;
				} else {
					equals = false;
				}
			}
			if (equals) {
				printer = iPrinter;
			}
		}
		
		// Each later list is tried only while nothing has been found, which gives the earlier
		// discovery channels priority when ids overlap.
		if (printer == null) {
			for (IPrinter iPrinter : listDiscoverWiFiPrinters) {
				boolean equals = false;
				for (String printerId : ((com.torrofen.printservice.core.Printer)iPrinter).getId()) {
					List<String> ids = sdkPrinter.getId();
					if (ids.contains(printerId)) {
						equals = true;
					} else {
						equals = false;
					}
				}
				if (equals) {
					printer = iPrinter;
				}				
			}
		}
		
		if (printer == null) {
			for (IPrinter iPrinter : listDiscoverBluetoothPrinters) {
				boolean equals = false;
				for (String printerId : ((com.torrofen.printservice.core.Printer)iPrinter).getId()) {
					List<String> ids = sdkPrinter.getId();
					if (ids.contains(printerId)) {
						equals = true;
					} else {
						equals = false;
					}
				}
				if (equals) {
					printer = iPrinter;
				}				
			}
		}
		
		if (printer == null) {
			for (IPrinter iPrinter : listSmbPrinters) {
				boolean equals = false;
				for (String printerId : ((com.torrofen.printservice.core.Printer)iPrinter).getId()) {
					List<String> ids = sdkPrinter.getId();
					if (ids.contains(printerId)) {
						equals = true;
					} else {
						equals = false;
					}
				}
				if (equals) {
					printer = iPrinter;
				}				
			}
		}
		
		if (printer == null) {
			for (IPrinter iPrinter : listUsbPrinters) {
				boolean equals = false;
				for (String printerId : ((com.torrofen.printservice.core.Printer)iPrinter).getId()) {
					List<String> ids = sdkPrinter.getId();
					if (ids.contains(printerId)) {
						equals = true;
					} else {
						equals = false;
					}
				}
				if (equals) {
					printer = iPrinter;
				}				
			}
		}
		
		if (printer == null) {
			for (IPrinter iPrinter : listCloudPrinters) {
				boolean equals = false;
				for (String printerId : ((com.torrofen.printservice.core.Printer)iPrinter).getId()) {
					List<String> ids = sdkPrinter.getId();
					if (ids.contains(printerId)) {
						equals = true;
					} else {
						equals = false;
					}
				}
				if (equals) {
					printer = iPrinter;
				}				
			}
		}
		
		return printer;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		if (printersManager == null) {
			// The null second argument is the same one onBind passes, so the manager is configured
			// the same way whichever entry point creates it.
			printersManager = new PrintersManager(this, null);
		}
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// The manager survives rebinds, but every call to onBind resets all six discovery caches
		// to empty lists.
		if (printersManager == null) {
			printersManager = new PrintersManager(this, null);
		}
		// These fresh lists are what let findPrinter iterate without null checks; printers
		// discovered before this bind can no longer be resolved.
		listQuickDiscoverWiFiPrinters = new ArrayList<IPrinter>();
		listDiscoverWiFiPrinters = new ArrayList<IPrinter>();
		listDiscoverBluetoothPrinters = new ArrayList<IPrinter>();
		listSmbPrinters = new ArrayList<IPrinter>();
		listUsbPrinters = new ArrayList<IPrinter>();
		listCloudPrinters = new ArrayList<IPrinter>();
		return printingSdkBinder;
	}

	public void print(int pagesNum, int copies, final IPrintPage printPage, final IPrintListener printListener) {		
		// Creates pagesNum pages numbered from zero, all sharing the same IPrintPage source; for
		// example, pagesNum 3 gives pages 0, 1 and 2, while zero or a negative count gives an
		// empty vector.
		Vector<IPage> pages = new Vector<IPage>();
		for (int i = 0; i < pagesNum; i++) {
			Page page = new Page();
			page.num = i;
			page.printPage = printPage;
			pages.add(page);
		}
		IPrinter currentPrinter = printersManager.getCurrentPrinter();
		// The current printer is looked up only after the pages are built, so the pages are
		// discarded when no printer is set up.
		if (currentPrinter == null) {
			// No printer is set up: the job fails at once.
			com.torrofen.printingsdk.Result printsdkResult = com.torrofen.printingsdk.Result.PRINTING_ERROR;
			com.torrofen.printingsdk.ResultType printsdkResultType = com.torrofen.printingsdk.ResultType.ERROR_INTERNAL;
			printsdkResultType.setMessage("no current printer");
			printsdkResult.setType(printsdkResultType);
			try {
				// The failure reports the requested page count with zero pages printed.
				printListener.finish(printsdkResult, pagesNum, 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return;
		}
		// The first argument is an empty string; the printer itself drives the callbacks below,
		// and each one relays to the client.
		currentPrinter.print("", pages, copies, new IPrintCallback() {
			
			@Override
			public void start() {
				try {
					printListener.start();
				} catch (RemoteException e) {
					e.printStackTrace();
				}				
			}
			
			@Override
			public void startingPrintJob() {
				try {
					printListener.startingPrintJob();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void sendingPage(final int pageNum, final int progress) {
				try {
					printListener.sendingPage(pageNum, progress);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void preparePage(final int pageNum) {
				try {
					printListener.preparePage(pageNum);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public boolean needCancel() {
				boolean needCancel = false;
				try {
					needCancel = printListener.needCancel();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return needCancel;
			}

			@Override
			public void finishingPrintJob() {
				try {
					printListener.finishingPrintJob();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void finish(Result result, int pagesCount, int pagesPrinted) {
				try {
					// Only RemoteException is caught here.
					com.torrofen.printingsdk.Result printsdkResult = com.torrofen.printingsdk.Result.valueOf(result.name());
					com.torrofen.printingsdk.ResultType printsdkResultType = com.torrofen.printingsdk.ResultType.valueOf(result.getType().name());
					printsdkResultType.setMessage(result.getType().getMessage());
					printsdkResult.setType(printsdkResultType);
					
					printListener.finish(printsdkResult, pagesCount, pagesPrinted);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

}
