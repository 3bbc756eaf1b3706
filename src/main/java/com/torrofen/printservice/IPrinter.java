package com.torrofen.printservice;

import java.util.List;
import java.util.Vector;

public interface IPrinter {

	public int getType();

	public String getName();

	public String getOwner();

	public String getDescription();

	public void setDescription(String description);

	public String getDriverName();

	public String getCurrentTransportTypeName();

	public List<ITransportType> getTransportTypeList();

	public void setTransport(int position, ISetupPrinterCallback callback);

	public IPrinterContext getContext() throws Exception;

	public void paperAutoSelect(int width, int height, ContextType contextType);

	public List<IPrinterOption> getOptions();

	public List<IPrinterOptionValue> getOptionValuesList(IPrinterOption option);

	public IPrinterOptionValue getOptionValue(IPrinterOption option);

	public boolean setOptionValue(IPrinterOption option, IPrinterOptionValue value) throws Exception;

	public void print(String name, Vector<IPage> pages, int copies, IPrintCallback callback);

}
