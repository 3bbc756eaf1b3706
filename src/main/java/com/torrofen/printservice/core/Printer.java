/*
 * Models one discovered or saved device that can print, scan or both. It saves itself to a DOM
 * element and rebuilds from one, keeps ordered print and scan transport lists, and passes option
 * handling and jobs to a Driver and a ScanDriver. Duplicate discoveries of one device are detected
 * by equals and merged by updateTransports, which joins ids and transports. Print jobs go to one
 * static Spooler that every instance shares. Call setDriver before setTransport or print, and
 * setScanDriver before the scan methods, most of which use scan_driver without a null check.
 */
package com.torrofen.printservice.core;

import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrintCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.IPrinterContext;
import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.IPrinterOptionValue;
import com.torrofen.printservice.ISetupPrinterCallback;
import com.torrofen.printservice.ITransportType;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.data.PrinterOption;
import com.torrofen.printservice.data.PrinterOptionValue;
import com.torrofen.printservice.data.User;
import com.torrofen.printservice.scan.IScanCallback;
import com.torrofen.printservice.scan.IScannerOption;
import com.torrofen.printservice.scan.IScannerOptionValue;
import com.torrofen.printservice.scan.ReadOptionsCallback;
import com.torrofen.printservice.scan.SaneNative;
import com.torrofen.printservice.scan.ScanDriver;
import com.torrofen.printservice.scan.ScannerOption;
import com.torrofen.printservice.transports.TransportTypeBJNP;
import com.torrofen.printservice.transports.TransportTypeComparator;
import com.torrofen.printservice.transports.TransportTypeIPP;
import com.torrofen.printservice.transports.TransportTypeLPD;
import com.torrofen.printservice.transports.TransportTypeRAW;
import com.torrofen.printservice.transports.TransportTypeWRPT;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Printer implements IPrinter {

    /**
     * Idle keep-alive handed to the Spooler together with TimeUnit.SECONDS, so 600 seconds.
     */
    private static final int keepAliveTime = 10 * 60;
    /**
     * Unbounded queue shared through the static spooler, so jobs from every Printer wait in this
     * single queue.
     */
    private static final LinkedBlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Static, so all printers submit to this one instance; the two 1 arguments and the queue above
     * are its pool settings.
     */
    private static final Spooler spooler = new Spooler(
            1,
            1,
            keepAliveTime,
            TimeUnit.SECONDS,
            blockingQueue);

    /**
     * Process-wide paths that are only stored and returned here; no instance method reads them.
     */
    private static String scanFilePath;
    private static String scanPreviewFilePath;

    public static String getScanFilePath() {
        return scanFilePath;
    }

    public static void setScanFilePath(String scanFilePath) {
        Printer.scanFilePath = scanFilePath;
    }

    public static String getScanPreviewFilePath() {
        return scanPreviewFilePath;
    }

    public static void setScanPreviewFilePath(String scanPreviewFilePath) {
        Printer.scanPreviewFilePath = scanPreviewFilePath;
    }

    /**
     * Stays null until setScanDriver or updateTransports assigns it; scanning calls other than
     * getScanOptions, readScanOptions(callback) and isScanDriverNull dereference it directly.
     */
    private ScanDriver scan_driver = null;
    /**
     * A null driver means the printer is not set up (see isSetup); setTransport and
     * setScanTransport do nothing while it is null.
     */
    private Driver driver;
    /**
     * Compared against 1, 4, 6, 7 and 8 in equals and persistence; refreshType may overwrite it
     * with 10.
     */
    public int type;
    public String title;
    public String model;
    public String description;
    public User owner;
    public boolean online;
    public String drv_name;
    public String drv_readable_name;
    /**
     * Rebuilt from attribute pairs by the readFromXml overloads and copied in by updateTransports;
     * the constructors leave it null.
     */
    public Hashtable<String, String> capabilities;
    public String currentTransportTypeName;
    public String currentScanTransportTypeName;

    /**
     * Copy-on-write lists, so the setup threads and equals can iterate while updateTransports
     * inserts. updateTransports places entries by binary search with TransportTypeComparator,
     * which gives comparator order only if the list was already in that order; addTransportType
     * appends at the end.
     */
    private CopyOnWriteArrayList<TransportType> listTransportTypes;
    private CopyOnWriteArrayList<TransportType> listScanTransportTypes;

    /**
     * Maps printer option id to value id. Restored from the saved options element and reapplied to
     * a new driver by setDriver; setOptionValue keeps it current.
     */
    private Map<String, String> options;
    /**
     * Same mapping for scanner options. volatile only makes a reassigned reference visible across
     * threads; the HashMap itself is updated without locking, including from driver callbacks.
     */
    private volatile Map<String, String> scan_options;
    public CopyOnWriteArraySet<String> id;

    /**
     * Bare instance with empty collections; owner stays null until a readFromXml overload or
     * updateTransports supplies one, and setDriver and getOwner dereference it.
     */
    public Printer(int type) {
        this.type = type;
        listTransportTypes = new CopyOnWriteArrayList<TransportType>();
        listScanTransportTypes = new CopyOnWriteArrayList<TransportType>();
        options = new HashMap<String, String>();
        scan_options = new HashMap<String, String>();
        id = new CopyOnWriteArraySet<String>();
    }
    
    /**
     * Rebuilds a printer from the element layout that writeXmlElement produces.
     */
    public Printer(Element in) {
        listTransportTypes = new CopyOnWriteArrayList<TransportType>();
        listScanTransportTypes = new CopyOnWriteArrayList<TransportType>();
        id = new CopyOnWriteArraySet<String>();
        // getElementsByTagName matches descendants at any depth. Every child node of each id
        // element is added, so an id element whose text is split into several nodes adds several
        // entries.
        NodeList node_id = in.getElementsByTagName("id");

        for (int i = 0; i < node_id.getLength(); i++) {
            if (node_id.item(i).getNodeType() == Element.ELEMENT_NODE) {
                if (node_id.item(i).getNodeName().equals("id")) {
                    NodeList id_node = node_id.item(i).getChildNodes();
                    for (int i2 = 0; i2 < id_node.getLength(); i2++) {
                        id.add(id_node.item(i2).getNodeValue());
                    }
                }
            }
        }

        options = new HashMap<String,String>();
        
        // A missing or non-numeric type makes Integer.valueOf throw NumberFormatException, and
        // construction fails.
        type = Integer.valueOf(com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(in, "type"));
        title = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(in, "title");
        model = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(in, "model");
        description = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(in, "description");
        currentTransportTypeName = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(in, "current_transport_type_name");
  
        // Owner fields are stored as flat sibling elements with dotted names, matching what
        // writeXmlElement writes.
        owner = new User();
        owner.address = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(in, "owner.address");
        owner.city    = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(in, "owner.city");
        owner.country = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(in, "owner.country");
        owner.email   = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(in, "owner.email");
        owner.id      = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(in, "owner.id");
        owner.login   = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(in, "owner.login");
        owner.name    = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(in, "owner.name");
        owner.nick    = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(in, "owner.nick");
        owner.password = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(in, "owner.password");
        owner.phone   = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(in, "owner.phone");
        owner.state   = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(in, "owner.state");
        owner.zip     = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(in, "owner.zip");
        
        drv_name = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(in, "drv_name");
        drv_readable_name = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(in, "drv_readable_name");

        // Each child element of options maps its tag name (the option id) to its first child's
        // value (the value id). An empty child element has no first child, so getFirstChild()
        // returns null and the put throws NullPointerException.
        NodeList node = in.getElementsByTagName("options");
        for (int i = 0; i < node.getLength(); i++) {
            if (node.item(i).getNodeType() == Element.ELEMENT_NODE) {
                if (node.item(i).getNodeName().equals("options")) {
                    NodeList options_node = node.item(i).getChildNodes();
                    for (int i2 = 0; i2 < options_node.getLength(); i2++) {
                        if (options_node.item(i2).getNodeType() == Element.ELEMENT_NODE) {
                            options.put(options_node.item(i2).getNodeName(), options_node.item(i2).getFirstChild().getNodeValue());
                        }
                    }
                }
            }
        }
        // Scanner options are restored the same way. They take effect only when
        // updateScanSavedOptions runs after a scan driver has read its options.
        scan_options = new HashMap<String, String>();
        node = in.getElementsByTagName("scan_options");
        Utils.scanDebugLog("Printer", "creating scan_options");
        if (node != null) {
            Utils.scanDebugLog("Printer", "node != null");
            for (int i = 0; i < node.getLength(); i++) {
                if (node.item(i).getNodeType() == Element.ELEMENT_NODE) {
                    if (node.item(i).getNodeName().equals("scan_options")) {
                        NodeList options_node = node.item(i).getChildNodes();
                        for (int i2 = 0; i2 < options_node.getLength(); i2++) {
                            if (options_node.item(i2).getNodeType() == Element.ELEMENT_NODE) {
                                scan_options.put(options_node.item(i2).getNodeName(), options_node.item(i2).getFirstChild().getNodeValue());
                            }
                        }
                    }
                }
            }
        } else {
            Utils.scanDebugLog("Printer", "node == null");
        }

        // Only types 6 and 7 persist a transport, and only one. The name picks the class; a name
        // outside the five listed leaves t_type null, and null is added to the list.
        if ((type == 6) || (type == 7)) {
            TransportType t_type = null;
            String id = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(in,"transport_type.id");
            String name = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(in,"transport_type.name");
            String connectionString = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(in,"transport_type.connectionString");

            if ("RAW".equals(name)) {
                t_type = new TransportTypeRAW(id, connectionString);
            } else if ("LPD".equals(name)) {
                t_type = new TransportTypeLPD(id,connectionString);
            } else if ("IPP".equals(name)) {
                t_type = new TransportTypeIPP(id,connectionString,"PH4Android");
            } else if ("BJNP".equals(name)) {
                t_type = new TransportTypeBJNP(id,connectionString);
            } else if ("WRPT".equals(name)) {
                t_type = new TransportTypeWRPT(id,connectionString);
            }
            listTransportTypes.add(t_type);
        }
    }
    
    public void setScanDriver(ScanDriver drv) {
        scan_driver = drv;
    }

    /**
     * Returns null without a scan driver; writeXmlElement iterates the result only after checking
     * scan_driver.
     */
    public List<IScannerOption> getScanOptions() {
        return (scan_driver != null) ? scan_driver.getOptions() : null;
    }

    /**
     * Works in one of two modes. With nothing saved, it records the driver's current value id for
     * every option. Otherwise it pushes each saved value onto the driver option with the same id,
     * e.g. a saved key "mode" is passed to SetValue on the option whose id is "mode". Saved keys
     * with no matching option are skipped, and a failure on one option is reported while the rest
     * continue.
     */
    private void updateScanSavedOptions() { // getOptionsList + set Saved Values
        List<IScannerOption> options_list = scan_driver.getOptions();
        Utils.scanDebugLog("Printer", "read scan options callback");
        if (scan_options.isEmpty()) {
            Utils.scanDebugLog("Printer", "scan options isEmpty");
            if (options_list != null) {
                for (IScannerOption option : options_list) {
                    try {
                        // If reading an option's value throws SaneException, that option is left
                        // out of the map and the loop continues.
                        scan_options.put(option.getId(), ((ScannerOption) option).getValue().getId());
                    } catch (SaneNative.SaneException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            if (options_list != null) {
                Utils.scanDebugLog("Printer", "scan options not Empty");
                // Nested scan: every saved key is compared against every driver option, and each
                // match is applied.
                Iterator<String> i = scan_options.keySet().iterator();
                while (i.hasNext()) {
                    String key = i.next();
                    for (IScannerOption option : options_list) {
                        if (option.getId().equals(key)) {
                            try {
                                String value = scan_options.get(key);
                                ((ScannerOption) option).SetValue(value);
                            } catch (Exception ex) {
                                Utils.scanDebugLog("Printer", "value not setted");
                                PrintersManager.reportThrowable(ex);
                            }
                        }
                    }
                }
            } else {
                Utils.scanDebugLog("Printer", "scan options are null");
            }
        }
    }

    /**
     * Wraps the caller's callback so saved values are applied to the driver's options before the
     * caller is told. Returns false, and never calls the callback, when no scan driver is set.
     */
    public boolean readScanOptions(final ReadOptionsCallback callback) {
        boolean ret = false;
        if (scan_driver != null) {
            Utils.scanDebugLog("Printer", "msgreadScanOptions driver not null");
            ReadOptionsCallback myCallback = new ReadOptionsCallback() {
                @Override
                public void message(int msg) {
                    updateScanSavedOptions();
                    if (callback != null) {
                        callback.message(msg);
                    }
                }
            } ;
            scan_driver.readOptions(myCallback);
            ret = true;
        } else {
            Utils.scanDebugLog("Printer", "msgreadScanOptions driver null");
            ret = false;
        }
        return ret;
    }

    /**
     * Unlike the callback overload, this neither checks scan_driver for null nor applies saved
     * scan options.
     */
    public boolean readScanOptions() {
        return scan_driver.readOptions();
    }

    public IScannerOptionValue getScanOptionValue(String id) {
        return scan_driver.getOptionValue(id);
    }

    /**
     * The returned flag is the driver's result from the first setOption call. The saved map and
     * the persisted printer change only when the driver accepts the value.
     */
    public boolean setScanOption(String id, IScannerOptionValue value) throws Exception {
        boolean ret = scan_driver.setOption(id, value);
        if (ret && scan_driver.setOption(id, value)) {
            scan_options.remove(id);
            scan_options.put(id, value.getId());
            Utils.saveCurrentPrinter(this);
        }
        return ret;
    }

    /**
     * Forwards directly, so it throws NullPointerException if no scan driver has been set.
     */
    public boolean scanPreview(IScanCallback callback, String[] fnames, int max_width, int max_height,
            boolean return_bmp) {
        return scan_driver.scanPreview(callback, fnames, max_width, max_height, return_bmp);
    }

    public boolean scan(IScanCallback callback, String[] filenames, int previewMaxWidth, int previewMaxHeight,
            boolean returnBmp) {
        return scan_driver.scan(callback, filenames, previewMaxWidth, previewMaxHeight, returnBmp);
    }
    
    public boolean isScan() {
        if (SaneNative.libStatus() == 0) { // SANE is available
            for (String pid : id) {
                if (pid.startsWith("sane://")) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public boolean isScanDriverNull() {
        return scan_driver == null;
    }
    
    /**
     * Forwards to the scan driver; with none set this throws NullPointerException.
     */
    public void cancelScan() {
        scan_driver.cancelScan();
    }

    /**
     * Appends one printer element under dat, in the layout the Element constructor reads back.
     */
    public void writeXmlElement(Element dat) {
        Element e = com.torrofen.printservice.data.XmlUtil.appendElement(dat, "printer");
        
        Iterator<String> i = id.iterator();
        while (i.hasNext()) {
            String t = i.next();
            com.torrofen.printservice.data.XmlUtil.appendElement(e, "id", t);
        }
        
        com.torrofen.printservice.data.XmlUtil.appendElement(e, "type", Integer.toString(type));
        com.torrofen.printservice.data.XmlUtil.appendElement(e, "title", title);
        com.torrofen.printservice.data.XmlUtil.appendElement(e, "model", model);
        com.torrofen.printservice.data.XmlUtil.appendElement(e, "description", description);
        com.torrofen.printservice.data.XmlUtil.appendElement(e, "current_transport_type_name", currentTransportTypeName);

        com.torrofen.printservice.data.XmlUtil.appendElement(e, "owner.address", owner.address);
        com.torrofen.printservice.data.XmlUtil.appendElement(e, "owner.city", owner.city);
        com.torrofen.printservice.data.XmlUtil.appendElement(e, "owner.country", owner.country);
        com.torrofen.printservice.data.XmlUtil.appendElement(e, "owner.email", owner.email);
        com.torrofen.printservice.data.XmlUtil.appendElement(e, "owner.id", owner.id);
        com.torrofen.printservice.data.XmlUtil.appendElement(e, "owner.login", owner.login);
        com.torrofen.printservice.data.XmlUtil.appendElement(e, "owner.name", owner.name);
        com.torrofen.printservice.data.XmlUtil.appendElement(e, "owner.nick", owner.nick);
        com.torrofen.printservice.data.XmlUtil.appendElement(e, "owner.password", owner.password);
        com.torrofen.printservice.data.XmlUtil.appendElement(e, "owner.phone", owner.phone);
        com.torrofen.printservice.data.XmlUtil.appendElement(e, "owner.state", owner.state);
        com.torrofen.printservice.data.XmlUtil.appendElement(e, "owner.zip", owner.zip);

        com.torrofen.printservice.data.XmlUtil.appendElement(e, "drv_name", drv_name);
        com.torrofen.printservice.data.XmlUtil.appendElement(e, "drv_readable_name", drv_readable_name);
        
        // Option values are taken from the driver's live options, not from the options map. With
        // no driver, no options element is written and any restored options that were never
        // applied are absent from the output.
        if (driver != null) {
            List<IPrinterOption> options_list = driver.getOptions();
            Element cae = com.torrofen.printservice.data.XmlUtil.appendElement(e, "options");
            for (IPrinterOption option : options_list) {
                com.torrofen.printservice.data.XmlUtil.appendElement(cae, option.getId(), ((PrinterOption) option).getValue().getId());
            }
        }
        // Scanner options are written only when SANE is usable and a scan driver exists; an option
        // whose value throws SaneException is skipped.
        if (isScan() && (scan_driver != null)) {
            List<IScannerOption> options_list = getScanOptions();
            Element cae = com.torrofen.printservice.data.XmlUtil.appendElement(e, "scan_options");
            for (IScannerOption option : options_list) {
                try {
                    com.torrofen.printservice.data.XmlUtil.appendElement(cae, option.getId(), ((ScannerOption) option).getValue().getId());
                } catch (SaneNative.SaneException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // Only the first transport is written for types 6 and 7; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        if ((type == 6) || (type == 7)) {
            TransportType transport_type = listTransportTypes.get(0);
            com.torrofen.printservice.data.XmlUtil.appendElement(e, "transport_type.id", transport_type.id);
            com.torrofen.printservice.data.XmlUtil.appendElement(e, "transport_type.name", transport_type.name);
            com.torrofen.printservice.data.XmlUtil.appendElement(e, "transport_type.connectionString", transport_type.connectionString);
        }
    }

    /**
     * Reads a different layout from the saved one (public-id, location, owner,
     * details/capabilities). An owner element inside dat takes precedence over the owner passed
     * in. online is true only for the exact, case-sensitive text "True".
     */
    public void readFromXml(User owner, Element dat) {
        id.add(com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(dat, "public-id"));
        online = "True".equals(dat.getAttribute("online"));
        description = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(dat, "location");
        title = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(dat, "title");
        model = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(dat, "model");
        Element oe = com.torrofen.printservice.data.XmlUtil.getFirstElement(dat, "owner");
        if (null != oe) {
            this.owner = new User();
            this.owner.readFromXml(oe);
        } else {
            this.owner = owner;
        }
        Element details = com.torrofen.printservice.data.XmlUtil.getFirstElement(dat, "details");
        capabilities = new Hashtable<String, String>();
        // Each attribute of the capabilities element becomes one entry, e.g. an attribute
        // color="1" gives the key "color" with value "1". The table is replaced on every call, so
        // nothing from earlier calls remains.
        Element ce = com.torrofen.printservice.data.XmlUtil.getFirstElement(details, "capabilities");
        if (null != ce) {
            NamedNodeMap nn = ce.getAttributes();
            for (int i = 0; i < nn.getLength(); ++i) {
                Node n = nn.item(i);
                capabilities.put(n.getNodeName(), n.getNodeValue());
            }
        }
    }

    /**
     * Appends without the sorted placement that updateTransports uses.
     */
    public void addTransportType(TransportType transportType) {
        listTransportTypes.add(transportType);
    }

    public void addScanTransportType(TransportType transportType) {
        listScanTransportTypes.add(transportType);
    }

    public boolean isSetup() {
        return (driver != null);
    }

    @Override
    public String getDriverName() {
        return drv_readable_name;
    }

    @Override
    public String getCurrentTransportTypeName() {
        return currentTransportTypeName;
    }

    public void setCurrentTransportTypeName(String name) {
        currentTransportTypeName = name;
    }

    /**
     * Binds the driver, passes the owner's login and password to it, and takes the driver's id and
     * name. It then syncs options: with nothing saved, it records each option's current value id;
     * otherwise it sets each saved value onto the driver option with the same id. A null driver
     * returns false and changes nothing, and a null owner throws.
     */
    public boolean setDriver(Driver driver) {
        if (null != driver) {
            this.driver = driver;
            driver.setLoginPass(owner.login, owner.password);
            drv_name = driver.getId();
            drv_readable_name = driver.getName();
            List<IPrinterOption> options_list = driver.getOptions();
            if (options.isEmpty()) {
                for (IPrinterOption option : options_list) {
                    options.put(option.getId(), ((PrinterOption) option).getValue().getId());
                }
            } else {
                Iterator<String> i = options.keySet().iterator();
                while (i.hasNext()) {
                    String key = i.next();
                    for (IPrinterOption option : options_list) {
                        if (option.getId().equals(key)) {
                            List<IPrinterOptionValue> values_list = ((PrinterOption) option).getValuesList();
                            for (IPrinterOptionValue value : values_list) {
                                // Matching is by exact value id. If a saved value is no longer
                                // offered, the option keeps the driver's default and the map keeps
                                // the stale id.
                                if (value.getId().equals(options.get(key))) {
                                    try {
                                        ((PrinterOption) option).setValue(value);
                                    } catch (Exception e) {
                                        PrintersManager.reportThrowable(e);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Runs setup on a new thread and reports through the callback. With no driver it returns
     * without starting a thread or calling the callback.
     */
    @Override
    public void setTransport(final int position, final ISetupPrinterCallback callback) {
        if(driver != null) {
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        callback.start();
                        // An out-of-range position throws IndexOutOfBoundsException here, and the
                        // catch reports it as a setup error.
                        Transport transport = listTransportTypes.get(position).getInstance();
                        // Opening and then closing the stream checks that the connection can be
                        // made before the driver receives the transport. A failure skips the
                        // remaining steps, so the driver and currentTransportTypeName keep their
                        // previous values.
                        transport.getOutputStream(true);
                        transport.close();
                        driver.setTransport(transport);
                        currentTransportTypeName = listTransportTypes.get(position).getName();
                        Utils.saveCurrentPrinter(Printer.this);
                        callback.finish(Result.OK);
                    } catch (Exception e) {
                        e.printStackTrace();
                        PrintersManager.reportThrowable(e);
                        // Any exception becomes SETUP_ERROR typed ERROR_TRANSPORT, carrying the
                        // exception's message.
                        Result result = Result.SETUP_ERROR;
                        ResultType type = ResultType.ERROR_TRANSPORT;
                        type.setMessage(e.getMessage());
                        result.setType(type);
                        callback.finish(result);
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Same flow as setTransport, applied to the scan list and the scan driver. The guard checks
     * the print driver, so if scan_driver is null the NullPointerException is caught and reported
     * as a transport setup error.
     */
    public void setScanTransport(final int position, final ISetupPrinterCallback callback) {
        if (driver != null) {
            Thread thread = new Thread(new Runnable() {
                
                @Override
                public void run() {
                    try {
                        callback.start();
                        Transport transport = listScanTransportTypes.get(position).getInstance();
                        transport.getOutputStream(true);
                        transport.close();
                        scan_driver.setTransport(transport);
                        currentScanTransportTypeName = listScanTransportTypes.get(position).getName();
                        Utils.saveCurrentPrinter(Printer.this);
                        callback.finish(Result.OK);
                    } catch (Exception e) {
                        e.printStackTrace();
                        PrintersManager.reportThrowable(e);
                        Result result = Result.SETUP_ERROR;
                        ResultType type = ResultType.ERROR_TRANSPORT;
                        type.setMessage(e.getMessage());
                        result.setType(type);
                        callback.finish(result);
                    }
                }
            });
            thread.start();
        }
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getOwner() {
        // Throws NullPointerException while owner is unset.
        return owner.name;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns a fresh ArrayList, so callers cannot change this printer's transports through it.
     */
    @Override
    public List<ITransportType> getTransportTypeList() {
        List<ITransportType> list = new ArrayList<ITransportType>();
        list.addAll(listTransportTypes);
        return list;
    }
    
    /**
     * Returns the live set, so callers' additions and removals change this printer's identity as
     * seen by equals.
     */
    public Set<String> getId() {
        return id;
    }

    /**
     * res[0] is true when any left and right transport share the same extracted address. res[1]
     * records whether an IPv6 transport was visited before such a match, and a match clears it.
     * Example: left [X] and right [an IPv6 entry, then Y], where X and Y share an address.
     * Visiting the IPv6 entry sets res[1]; the match on Y gives {true, false}. Empty lists give
     * {false, false}.
     */
    boolean[] checkIPequals(CopyOnWriteArrayList<TransportType> tll, CopyOnWriteArrayList<TransportType> trl) {
        boolean[] res = {false, false};
        primary_cycle: for (TransportType left_tt : tll) {
                String left_ip = extractIpAddress(left_tt.connectionString);
                res[1] |= left_tt.isIPv6();
            for (TransportType right_tt : trl) {
                String right_ip = extractIpAddress(right_tt.connectionString);
                res[1] |= right_tt.isIPv6();
                if (left_ip.equals(right_ip)) {
                    res[0] = true;
                    res[1] = false;
                    break primary_cycle;
                }
            }
        }
        return res;
    }

    /**
     * Rules depend on the kind of the first id that reaches a decision; most branches return, and
     * the loop moves on to the next id only when the inner comparison ends without a verdict. This
     * is not a symmetric relation: the left side's ids choose the rule.
     */
    @Override
    public boolean equals(Object o) {

        if (o == null) {
            return false;
        }

        if (!(o instanceof Printer)) {
            return false;
        }

        Iterator<String> i = id.iterator();
        Iterator<String> j;
        int pos;
        while (i.hasNext()) {
            String pid = i.next(); // Iterator for LeftPrinterInfo
            // A cloud-print id matches only on model and title, both compared ignoring case.
            if (pid.contains("@cloudprint.google")) {
                if ((model.equalsIgnoreCase(((Printer) o).model))
                        && (title.equalsIgnoreCase(((Printer) o).title))) {
                    return true;
                }
                return false;
            }
            // Two type-8 printers compare this id with the other's first id; CopyOnWriteArraySet
            // iterates in insertion order, so that is the earliest id it received. When only this
            // side is type 8, the general rules below apply.
            if (this.getType() == 8 ) {
                if (((Printer) o).getType() == 8) {
                    return pid.equals(((Printer) o).getId().toArray()[0]);
                }
            }
            if ((pid.startsWith("smb://"))) {
                if ((model.equalsIgnoreCase(((Printer) o).model))
                        && (owner.name.equalsIgnoreCase(((Printer) o).owner.name))) {
                    return true;
                }
                return false;
            }

            // The id is cut at the first service marker found, searched in the order listed here,
            // e.g. "office_laser._ipp._tcp.local." becomes "office_laser". An id with none of the
            // markers is never equal to anything.
            pos = pid.indexOf("._pdl"); if (pos < 0) pos = pid.indexOf("._ipp");
            if (pos < 0) pos = pid.indexOf("._printer"); if (pos < 0) pos = pid.indexOf("._canon-bjnp1");
            if (pos < 0) pos = pid.indexOf("._wprt"); if (pos < 0) pos = pid.indexOf("_printhand._tcp.local.");
            if (pos < 0) pos = pid.indexOf(".scanner");
            if (pos < 0) return false;
            pid = pid.substring(0, pos);
            
            Printer p = (Printer) o;
            boolean parentChild = false;
            // parentChild is set when either side has no print transports or either side is type 4
            // or 1; the looser host-and-name containment test below is then used.
            if (!(
                  (this.listTransportTypes.size() != 0) && 
                  (p.getTransportTypeList().size() != 0) && 
                  (this.type != 4) && (p.getType() != 4) &&
                  (this.type != 1) && (p.getType() != 1)
                  )
              ) {
                parentChild = true;
            }
            
            // Tries print/print, print/scan, scan/print and scan/scan pairings, stopping at the
            // first one that finds a shared address or reports IPv6.
            boolean res1[] = checkIPequals(this.listTransportTypes, p.listTransportTypes);
            if (!res1[0] && !res1[1]) {
                res1 = checkIPequals(this.listTransportTypes, p.listScanTransportTypes);
            }
            if (!res1[0] && !res1[1]) {
                res1 = checkIPequals(this.listScanTransportTypes, p.listTransportTypes);
            }
            if (!res1[0] && !res1[1]) {
                res1 = checkIPequals(this.listScanTransportTypes, p.listScanTransportTypes);
            }
            boolean equalIPs = res1[0];
            boolean IPv6exists = res1[1];
            // A scan-only left side, or a scanner on the right, sharing an address with the other
            // side is equal without any name comparison.
            if (((this.isScan() && this.listTransportTypes.isEmpty()) || (((Printer) o).isScan())) && equalIPs) {
                return true;
            }

            j = p.id.iterator(); // Iterator for RightPrinterInfo
            while (j.hasNext()) {
                String oPid = j.next();
                pos = oPid.indexOf("._pdl"); if (pos < 0) pos = oPid.indexOf("._ipp");
                if (pos < 0) pos = oPid.indexOf("._printer"); if (pos < 0) pos = oPid.indexOf("._canon-bjnp1");
                if (pos < 0) pos = oPid.indexOf("._wprt"); if (pos < 0) pos = oPid.indexOf("_printhand._tcp.local.");
                if (pos < 0) pos = oPid.indexOf(".scanner");
                // If any right-side id lacks a service marker, the comparison ends as not equal.
                if (pos < 0) return false;
                oPid = oPid.substring(0, pos);
                // Splits at the first underscore into host and name, both lowercased, e.g.
                // "Office_Laser" gives "office" and "laser". With no underscore (or one at index
                // 0), the whole cut id is used for both and keeps its case.
                String host_l = pid;
                String name_l = pid;
                String host_r = oPid;
                String name_r = oPid;
                int underscore_l = pid.indexOf("_");
                int underscore_r = oPid.indexOf("_");
                if (underscore_l > 0) {
                    host_l = pid.substring(0, underscore_l).toLowerCase();
                    name_l = pid.substring(underscore_l+1).toLowerCase();
                }
                if (underscore_r > 0) {
                    host_r = oPid.substring(0, underscore_r).toLowerCase();
                    name_r = oPid.substring(underscore_r+1).toLowerCase();
                }
                // The loose rule needs containment in either direction for both parts, e.g. host
                // "office" matches "office-2". A miss moves on to the next right-side id.
                if (parentChild || IPv6exists) {
                    if (((host_l.contains(host_r)) || (host_r.contains(host_l))) &&
                        ((name_l.contains(name_r)) || (name_r.contains(name_l)))) {
                        return true;
                    }
                } else {
                    // Compare Names or IP addresses
                    if (equalIPs) {
                        // With a shared address, overlapping names or a SANE id on either side is
                        // enough; without one, the printers differ.
                        if (name_l.contains(name_r) || name_r.contains(name_l) ||
                           (pid.startsWith("sane://")) ||
                           (oPid.startsWith("sane://"))) {
                            return true;
                        }
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Returns the first print transport's address, then the first scan transport's address, or
     * null when both lists are empty.
     */
    public String getIP() {
        List<ITransportType> list = getTransportTypeList();
        String ip = null;
        for (ITransportType tt: list) {
            ip = extractIpAddress(tt.getConnectionString());
            break;
        }
        if (ip == null) {
            for (TransportType tt: listScanTransportTypes) {
                ip = extractIpAddress(tt.getConnectionString());
                break;
            }
        }
        return ip;
    }

    private String extractIpAddress(String connectionString) {
        int s, e, offset;
        String ip;
        if (connectionString.startsWith("sane://")) {
            ip = SaneNative.extractIPfromSaneString(connectionString);
        } else {
            offset = 4; // "://["
            s = connectionString.indexOf("://[");
            if (s < 0) {
                s = connectionString.indexOf("://");
                offset = 3; // "://"
            }
            e = connectionString.indexOf("]", s + offset);
            if (e < 0) {
                e = connectionString.indexOf(":", s + offset);
            }
            if (e < 0) {
                e = connectionString.indexOf("/", s + offset);
            }
            if (e < 0) {
                e = connectionString.length();
            }
            ip = connectionString.substring(s + offset, e);
        }
        return ip;
    }

    /**
     * Sets type 10 once both print and scan transports exist; it never changes type back.
     */
    public void refreshType() {
        if (listScanTransportTypes.size() > 0 && listTransportTypes.size() > 0) {
            this.type = 10;
        }
    }

    /**
     * Merges another discovery of the same device into this one and returns whether any transport
     * was added. The cast throws ClassCastException for IPrinter implementations that are not
     * Printer.
     */
    public boolean updateTransports(IPrinter printer) {
        boolean transportAdded = false;
        final Printer pr = (Printer) printer;

        // A scan-only entry takes its identity fields from the incoming printer, so a later print
        // discovery supplies the title, model and owner.
        if (this.isScan() && this.listTransportTypes.isEmpty()) {
            this.owner = pr.owner;
            this.title = pr.title;
            this.model = pr.model;
            this.capabilities = pr.capabilities;
        }

        // A scanning source contributes only scan transports and its scan driver; otherwise only
        // print transports are merged. contains uses equals, so transports already present are
        // skipped.
        if (pr.isScan()) {
            for (TransportType transportType : pr.listScanTransportTypes) {
                if (!listScanTransportTypes.contains(transportType)) {
                    setScanDriver(pr.scan_driver);
                    transportAdded = true;
                    // binarySearch returns -(insertion point) - 1 when the item is absent, so
                    // -(pos + 1) recovers the index: pos -3 inserts at 2. If the comparator finds
                    // an equal item that contains did not, the new one is inserted at that item's
                    // position.
                    final int pos = Collections.binarySearch(listScanTransportTypes, transportType, new TransportTypeComparator());
                    if (pos < 0) {
                        listScanTransportTypes.add(-(pos + 1), transportType);
                    } else {
                        listScanTransportTypes.add(pos, transportType);
                    }
                }
            }
        } else {
            for (ITransportType transportType : printer.getTransportTypeList()) {
                if (!listTransportTypes.contains((TransportType) transportType)) {
                    transportAdded = true;
                    final int pos = Collections.binarySearch(listTransportTypes, (TransportType) transportType, new TransportTypeComparator());
                    if (pos < 0) {
                        listTransportTypes.add(-(pos + 1), (TransportType) transportType);
                    } else {
                        listTransportTypes.add(pos, (TransportType) transportType);
                    }
                }
            }
        }

        // Ids from the incoming printer are unioned in, so later equals checks see every name the
        // device was found under.
        Iterator<String> i = pr.id.iterator();
        while (i.hasNext()) {
            String tt = i.next();
            id.add(tt);
        }
        if (pr.isScan()) {
            // Reapplies saved scan values through the scan driver; this throws if no scan driver
            // was ever assigned.
            updateScanSavedOptions(); // Refresh Scan Options if another connection string was set
        }
        if (transportAdded) {
            refreshType();
        }
        return transportAdded;
    }

    /**
     * Labels the job print_remote, print_local (for a .local. or smb id) or print_cloud, then
     * hands the driver, pages, copies and callback to the shared single spooler.
     */
    @Override
    public void print(String name, Vector<IPage> pages, int copies, IPrintCallback callback) {
        String evnt = "print_remote";
        Hashtable<String, String> evnt_dat = new Hashtable<String, String>();

        if (isPrinterLocal()) {
            evnt = "print_local";
        }

        Iterator<String> i = id.iterator();
        while (i.hasNext()) {
            String pid = i.next(); // Iterator for LeftPrinterInfo
            // Checked after the local test, so a cloud id overrides the local label.
            if (pid.endsWith("cloudprint.google.")) {
                evnt = "print_cloud";
            }
        }

        if (evnt.startsWith("print_local")) {
            int pos;
            for (int q = 0; q < listTransportTypes.size(); q++) {
                pos = listTransportTypes.get(q).connectionString.indexOf("://");
                if ( pos > 0) {
                    evnt_dat.put(listTransportTypes.get(q).name, listTransportTypes.get(q).connectionString.substring(0, pos));
                }
            }
        }
    
        spooler.execute(driver, pages, copies, callback);
    }

    private boolean isPrinterLocal() {
        Iterator<String> i = id.iterator();
        while (i.hasNext()) {
            String pid = i.next(); // Iterator for LeftPrinterInfo
            if ((pid.endsWith(".local.")) || (pid.startsWith("smb://"))) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public IPrinterContext getContext() throws Exception {
        // Exceptions from the driver, including the NullPointerException when no driver is set,
        // reach the caller unchanged.
        try {
            return driver.getContext();
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void paperAutoSelect(int width, int height, ContextType contextType) {
        if (driver != null) {
            driver.paperAutoSelect(width, height, contextType);
        }
    }

    /**
     * Returns the driver's context options, or a new empty list when there is no driver.
     */
    @Override
    public List<IPrinterOption> getOptions() {
        return (driver != null) ? driver.getContextOptions() : new ArrayList<IPrinterOption>();
    }

    /**
     * Printer options are tried first. A scanner option fails the PrinterOption cast, and its
     * possible values are then returned as IPrinterOptionValue. Returns null if both attempts
     * fail.
     */
    @Override
    public List<IPrinterOptionValue> getOptionValuesList(IPrinterOption option) {

        List<IPrinterOptionValue> ret = null;

        try {
            ret = ((PrinterOption) option).getValuesList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (ret == null) {
            try {
                List<IPrinterOptionValue> ret2 = new ArrayList<IPrinterOptionValue>();
                // Each scanner value is copied into a new list because a List of
                // IScannerOptionValue cannot be returned as a List of IPrinterOptionValue, even
                // though each element is usable as one.
                List<IScannerOptionValue> inList = ((ScannerOption) option).getPossibleValues();
                for (IScannerOptionValue val : inList) {
                    ret2.add(val);
                }
                ret = ret2;
            } catch (Exception e) {
                e.printStackTrace();
            }            
        }
        
        return ret;

    }

    /**
     * The value id is stored in options even when setValue returns false. With a driver present,
     * the driver also records and auto-adjusts the options, and the printer is saved. Exceptions
     * are reported and rethrown.
     */
    @Override
    public boolean setOptionValue(IPrinterOption option, IPrinterOptionValue value) throws Exception {
        try {
            boolean result = ((PrinterOption) option).setValue(value);
            options.put(option.getId(), ((PrinterOptionValue) value).getId());
            if (driver != null) {
                driver.savePrevOptions(option, value);
                driver.autoPhotoOptionsSelect(option, value);
                Utils.saveCurrentPrinter(Printer.this);
            }
            return result;
        } catch (Exception e) {
            PrintersManager.reportThrowable(e);
            throw e;    
        }
    }

    @Override
    public IPrinterOptionValue getOptionValue(IPrinterOption option) {
        IPrinterOptionValue ret;
        // Dispatches on the exact runtime class; anything that is not exactly ScannerOption goes
        // through the PrinterOption cast. A SaneException gives null.
        if (option.getClass().equals(ScannerOption.class)) {
            try {
                ret = ((ScannerOption) option).getValue();
            } catch (SaneNative.SaneException e) {
                e.printStackTrace();
                ret = null;
            }
        } else {
            ret = ((PrinterOption) option).getValue();
        }
        return ret;
    }

    /**
     * Returns null when reading the value from the native layer fails.
     */
    public IScannerOptionValue getScanOptionValue(IScannerOption option) {
        IScannerOptionValue ret;
        try {
            ret = ((ScannerOption) option).getValue();
        } catch (SaneNative.SaneException e) {
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    /**
     * Same reading as the other overload, except that the stored and returned id joins public-id
     * and id with "@", e.g. "p1" and "acc" give "p1@acc". The current owner is kept when dat has
     * no owner element.
     */
    public String readFromXml(Element dat, String id) {
        String pid = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(dat, "public-id") + "@" + id;
        this.id.add(pid);
        online = "True".equals(dat.getAttribute("online"));
        description = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(dat, "location");
        title = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(dat, "title");
        model = com.torrofen.printservice.data.XmlUtil.getFirstNodeValue(dat, "model");
        Element oe = com.torrofen.printservice.data.XmlUtil.getFirstElement(dat, "owner");
        if (null != oe) {
            this.owner = new User();
            this.owner.readFromXml(oe);
        }
        Element details = com.torrofen.printservice.data.XmlUtil.getFirstElement(dat, "details");
        capabilities = new Hashtable<String, String>();
        Element ce = com.torrofen.printservice.data.XmlUtil.getFirstElement(details, "capabilities");
        if (null != ce) {
            NamedNodeMap nn = ce.getAttributes();
            for (int i = 0; i < nn.getLength(); ++i) {
                Node n = nn.item(i);
                capabilities.put(n.getNodeName(), n.getNodeValue());
            }
        }

        return pid;
    }

    public String getScanVendor() {
        return scan_driver.getVendor();
    }

    public String getScanModel() {
        return scan_driver.getModel();
    }

    /**
     * Strips everything from the last colon, e.g. "a:b:c" gives "a:b"; a string whose only colon
     * is at index 0, or with none, is returned whole.
     */
    public String getScanBackend() {
        String ret = scan_driver.getBackend();
        int trunc_pos = ret.lastIndexOf(':');
        if (trunc_pos > 0) {
            ret = ret.substring(0, trunc_pos);
        }
        return ret;
    }
}
