/*
 * Holds a single process-wide object that creates, caches and hands out the device bridges:
 * beeper, device info, LED, EMV, pinpad, printer, scanner, GPS, serial port and battery. One of
 * init, initInternal, initForNoSP or forceinit must run first, because each getter throws
 * ServiceException until the initialized flag is set. The init paths log the version values read
 * from PosAccessoryManager, fill in AppConfig with SDK and app details, then build any bridge that
 * is still null. Getters return the cached bridge, or build one lazily from the stored appContext
 * if that field is still null.
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import app.model.PosCapabilities;

import power.Battery;
import errors.ServiceException;
import callback.InitCallback;
import support.StringResolver;
import logging.Logger;
import app.util.AppConfig;
import app.emv.EmvParamManager;
import bridge.BaseBridge;

import com.basewin.print.DataCollecter;
import com.basewin.verify.DataVerify;
import com.pos.sdk.accessory.PosAccessoryManager;

public class ServiceManager extends BaseBridge
{
  /**
   * Created on the first getInstence call and kept for the life of the process; every caller
   * shares the same bridges and the same initialized flag.
   */
  private static ServiceManager instance = null;
  /**
   * Filled from one of the accessory-manager version reads in the init paths. It stays empty if an
   * earlier read in the same try block throws.
   */
  public String sdkVersion = "";
  /**
   * Each bridge field is null until an init path or its getter builds it. Getters never replace a
   * non-null value; only forceinit does.
   */
  private BeeperBinder beeper = null;
  private DeviceInfoBridge deviceInfo = null;
  private LedController led = null;
  private EmvJsInterface pboc = null;
  private Pinpad pinpad = null;
  private PosPrinterBridge printer = null;
  private ScanJsBridge scanner = null;
  private GpsLocator gps = null;
  private SerialPortJsBridge serialPort = null;
  /**
   * Built only by initInternal when Build.MODEL matches, or lazily by getBattery. forceinit and
   * initForNoSP leave it as it is.
   */
  private Battery battery = null;
  /**
   * Set true by every init path, near its end. Every getter checks it, and none of them builds a
   * bridge while it is false.
   */
  private boolean initialized = false;
  private int mode = 0;
  
  // The service version check is disabled; every version is accepted.
  private boolean isVersionNormal()
  {
      return true;
  }
  
  /**
   * Lazily creates the single instance on the first call; later calls return the same object.
   */
  @JavascriptInterface
  public static ServiceManager getInstence()
  {
    if (instance == null) {
      instance = new ServiceManager();
    }
    return instance;
  }
  
  /**
   * Rebuilds every bridge except the battery, replacing existing objects even when they are
   * non-null, and sets the initialized flag, so the getters serve them.
   */
  @JavascriptInterface
  public void forceinit(Context context, InitCallback callback)
  {
    // These bridges use the appContext set by an earlier init, or else the context passed in here.
    // The GPS locator below always uses the context passed in here.
    if (this.appContext == null) {
      // An appContext that is already set is kept, so bridges rebuilt here stay bound to the
      // context from the earlier init.
      this.appContext = context;
    }
    // Unlike the init paths, these assignments do not check for null, so a caller that still holds
    // an old bridge object keeps it while the getters now return the new one.
    this.beeper = new BeeperBinder(this.appContext);
    this.deviceInfo = new DeviceInfoBridge(this.appContext);
    this.led = new LedController(this.appContext);
    
    this.pinpad = new Pinpad(this.appContext);
    this.printer = new PosPrinterBridge(this.appContext);
    this.pboc = new EmvJsInterface(this.appContext);
    this.scanner = new ScanJsBridge(this.appContext);
    try
    {
      // If this constructor throws, the assignment never happens, so gps keeps whatever it held
      // before, which may be null.
      this.gps = new GpsLocator(context);
    }
    catch (Exception e)
    {
      // The GPS failure is only logged, so the rest of forceinit still runs and the flag is still
      // set.
      e.printStackTrace();
      
      Logger.info(getClass(), Logger.TAG, e.getMessage());
    }
    this.serialPort = new SerialPortJsBridge(this.appContext);
    
    // forceinit does not call probeCapabilities, read versions, set up AppConfig or copy EMV
    // parameter files; it only rebuilds bridges and sets the flag.
    this.initialized = true;
    // The flag is set before the callback runs, so the getters already work inside onInitialized.
    // A null callback would throw here, after all bridges have been replaced.
    callback.onInitialized();
  }
  
  /**
   * Private, so getInstence is the only way to get an instance.
   */
  private ServiceManager() {}
  
  /**
   * Every getter below follows the same order: the version gate, then the initialized gate, then
   * for pinpad and EMV the PCI gate, then the cached or newly built bridge.
   */
  @JavascriptInterface
  public BeeperBinder getBeeper()
  {
    if (!isVersionNormal())
    {
      Logger.error(ServiceManager.class, Logger.TAG, "getBeeper 版本异常");
      Logger.error(ServiceManager.class, Logger.TAG, "getBeeper version is abnormal");
      
      throw new ServiceException("service version is abnormal，Please confirm the system version!");
    }
    // The message names init(), but forceinit and initForNoSP also set this flag and satisfy the
    // check.
    if (!this.initialized)
    {
      Logger.error(ServiceManager.class, Logger.TAG, "ServiceManager未初始化!");
      Logger.error(ServiceManager.class, Logger.TAG, "ServiceManager is not initialized!");
      
      throw new ServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
    }
    // After any init path this field is normally non-null, so the lazy branch below only runs when
    // an earlier construction left the field null.
    if (this.beeper != null) {
      return this.beeper;
    }
    this.beeper = new BeeperBinder(this.appContext);
    return this.beeper;
  }
  
  @JavascriptInterface
  public DeviceInfoBridge getDeviceinfo()
  {
    if (!isVersionNormal())
    {
      Logger.info(ServiceManager.class, Logger.TAG, "getDeviceinfo 版本异常");
      Logger.info(ServiceManager.class, Logger.TAG, "getDeviceinfo version is abnormal");
      
      throw new ServiceException("service version is abnormal，Please confirm the system version!");
    }
    if (!this.initialized)
    {
      Logger.error(ServiceManager.class, Logger.TAG, "ServiceManager未初始化!");
      Logger.error(ServiceManager.class, Logger.TAG, "ServiceManager is not initialized!");
      
      throw new ServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
    }
    if (this.deviceInfo != null) {
      return this.deviceInfo;
    }
    this.deviceInfo = new DeviceInfoBridge(this.appContext);
    return this.deviceInfo;
  }
  
  /**
   * This is the only getter that declares throws Exception, because a GpsLocator construction that
   * fails here is passed on to the caller rather than caught.
   */
  @JavascriptInterface
  public GpsLocator getGPS()
    throws Exception
  {
    if (!isVersionNormal())
    {
      Logger.info(ServiceManager.class, Logger.TAG, "getGPS 版本异常");
      Logger.info(ServiceManager.class, Logger.TAG, "getGPS version is abnormal");
      
      throw new ServiceException("service version is abnormal，please confirm the system version!");
    }
    if (!this.initialized)
    {
      Logger.error(ServiceManager.class, Logger.TAG, "ServiceManager未初始化!");
      Logger.error(ServiceManager.class, Logger.TAG, "ServiceManager is not initialized!");
      
      throw new ServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
    }
    // gps can still be null after init, because every init path catches a failing GpsLocator
    // constructor. In that case this call tries to build it again, using appContext rather than a
    // passed-in context.
    if (this.gps != null) {
      return this.gps;
    }
    this.gps = new GpsLocator(this.appContext);
    return this.gps;
  }
  
  @JavascriptInterface
  public LedController getLed()
  {
    if (!isVersionNormal())
    {
      Logger.info(ServiceManager.class, Logger.TAG, "getLed 版本异常");
      Logger.info(ServiceManager.class, Logger.TAG, "getLed version is abnormal");
      
      throw new ServiceException("service version is abnormal，Please confirm the system version!");
    }
    if (!this.initialized)
    {
      Logger.error(ServiceManager.class, Logger.TAG, "ServiceManager未初始化!");
      Logger.error(ServiceManager.class, Logger.TAG, "ServiceManager is not initialized!");
      
      throw new ServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
    }
    if (this.led != null) {
      return this.led;
    }
    this.led = new LedController(this.appContext);
    return this.led;
  }
  
  @JavascriptInterface
  public EmvJsInterface getPboc()
  {
    if (!isVersionNormal())
    {
      Logger.info(ServiceManager.class, Logger.TAG, "getPboc 版本异常");
      Logger.info(ServiceManager.class, Logger.TAG, "getPboc version is abnormal");
      
      throw new ServiceException("service version is abnormal，please confirm the system version!");
    }
    if (!this.initialized)
    {
      Logger.error(ServiceManager.class, Logger.TAG, "ServiceManager未初始化!");
      Logger.error(ServiceManager.class, Logger.TAG, "ServiceManager is not initialized!");
      
      throw new ServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
    }
    // This check comes after the cached-field check would have failed, so a device flagged noPci
    // is refused even when an EMV bridge was already built during init.
    if (PosCapabilities.getInstance().noPci) {
      throw new ServiceException("this is no pci device,can not use this function!");
    }
    if (this.pboc != null) {
      return this.pboc;
    }
    this.pboc = new EmvJsInterface(this.appContext);
    return this.pboc;
  }
  
  @JavascriptInterface
  public Pinpad getPinpad()
  {
    if (!isVersionNormal())
    {
      Logger.info(ServiceManager.class, Logger.TAG, "getPinpad 版本异常");
      Logger.info(ServiceManager.class, Logger.TAG, "getPinpad version is abnormal");
      
      throw new ServiceException("service version is abnormal，please confirm the system version!");
    }
    if (!this.initialized)
    {
      Logger.error(ServiceManager.class, Logger.TAG, "ServiceManager未初始化!");
      Logger.error(ServiceManager.class, Logger.TAG, "ServiceManager is not initialized!");
      
      throw new ServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
    }
    // Same PCI gate as getPboc. Under initForNoSP, probeCapabilities is never called, so noPci
    // holds whatever PosCapabilities already has.
    if (PosCapabilities.getInstance().noPci) {
      throw new ServiceException("this is no pci device,can not use this function!");
    }
    if (this.pinpad != null) {
      return this.pinpad;
    }
    this.pinpad = new Pinpad(this.appContext);
    return this.pinpad;
  }
  
  @JavascriptInterface
  public PosPrinterBridge getPrinter()
  {
    if (!isVersionNormal())
    {
      Logger.info(ServiceManager.class, Logger.TAG, "getPrinter 版本异常");
      Logger.info(ServiceManager.class, Logger.TAG, "getPrinter version is abnormal");
      
      throw new ServiceException("service version is abnormal，please confirm the system version!");
    }
    if (!this.initialized)
    {
      Logger.error(ServiceManager.class, Logger.TAG, "ServiceManager未初始化!");
      Logger.error(ServiceManager.class, Logger.TAG, "ServiceManager is not initialized!");
      
      throw new ServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
    }
    // initForNoSP never builds the printer, so after that path the first call here builds it
    // lazily.
    if (this.printer != null) {
      return this.printer;
    }
    this.printer = new PosPrinterBridge(this.appContext);
    return this.printer;
  }
  
  @JavascriptInterface
  public ScanJsBridge getScan()
  {
    if (!isVersionNormal())
    {
      Logger.info(ServiceManager.class, Logger.TAG, "getScan 版本异常");
      Logger.info(ServiceManager.class, Logger.TAG, "getScan version is abnormal");
      
      throw new ServiceException("service version is abnormal，please confirm the system version!");
    }
    if (!this.initialized)
    {
      Logger.error(ServiceManager.class, Logger.TAG, "ServiceManager未初始化!");
      Logger.error(ServiceManager.class, Logger.TAG, "ServiceManager is not initialized!");
      
      throw new ServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
    }
    if (this.scanner != null) {
      return this.scanner;
    }
    this.scanner = new ScanJsBridge(this.appContext);
    return this.scanner;
  }
  
  @JavascriptInterface
  public SerialPortJsBridge getSerialPort()
  {
    if (!isVersionNormal())
    {
      Logger.info(ServiceManager.class, Logger.TAG, "getSerialPort 版本异常");
      Logger.info(ServiceManager.class, Logger.TAG, "getSerialPort version is abnormal");
      
      throw new ServiceException("service version is abnormal，please confirm the system version!");
    }
    if (!this.initialized)
    {
      Logger.error(ServiceManager.class, Logger.TAG, "ServiceManager未初始化!");
      Logger.error(ServiceManager.class, Logger.TAG, "ServiceManager is not initialized!");
      
      throw new ServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
    }
    if (this.serialPort != null) {
      return this.serialPort;
    }
    this.serialPort = new SerialPortJsBridge(this.appContext);
    return this.serialPort;
  }
  
  public Battery getBattery()
  {
    Logger.debug(getClass(), "getBattery");
    if (!isVersionNormal())
    {
      Logger.info(ServiceManager.class, Logger.TAG, "getBattery 版本异常");
      Logger.info(ServiceManager.class, Logger.TAG, "getBattery version is abnormal");
      
      throw new ServiceException("service version is abnormal，please confirm the system version!");
    }
    if (!this.initialized)
    {
      Logger.error(ServiceManager.class, Logger.TAG, "ServiceManager未初始化!");
      Logger.error(ServiceManager.class, Logger.TAG, "ServiceManager is not initialized!");
      
      throw new ServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
    }
    // On devices whose model did not match in initInternal, this is where the battery is first
    // built.
    if (this.battery != null) {
      return this.battery;
    }
    this.battery = new Battery(this.appContext);
    return this.battery;
  }
  
  /**
   * Same as initInternal with collectData set to true, so DataCollecter.c() runs.
   */
  @JavascriptInterface
  public void init(Context context)
  {
    initInternal(context, true);
  }
  
  /**
   * A reduced init: no probeCapabilities, no pinpad, printer or EMV bridge, no battery and no
   * copying of EMV parameter files. DataCollecter.c() runs every time.
   */
  @JavascriptInterface
  public void initForNoSP(Context context)
  {
    // appContext is replaced every time, but bridges that already exist are kept. After a second
    // init with a different context, those bridges still hold the first one.
    this.appContext = context;
    StringResolver.getInstance().init(this.appContext);
    
    // This path opens the log phase with beginInitNoSp, but it closes with the same endInit used
    // by initInternal.
    Logger.beginInitNoSp();
    // The first exception in this block skips all remaining version lines, including sdkVersion and
    // firmwareVersion; it is logged.
    try
    {
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_SP版本：" + PosAccessoryManager.getDefault().getVersion(1));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_SP version：" + PosAccessoryManager.getDefault().getVersion(1));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_AP版本：" + PosAccessoryManager.getDefault().getVersion(3));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_AP version：" + PosAccessoryManager.getDefault().getVersion(3));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_DSN版本：" + PosAccessoryManager.getDefault().getVersion(7));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_DSN version：" + PosAccessoryManager.getDefault().getVersion(7));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_DSN2版本：" + PosAccessoryManager.getDefault().getVersion(8));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_DSN2 version：" + PosAccessoryManager.getDefault().getVersion(8));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_HW版本：" + PosAccessoryManager.getDefault().getVersion(4));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_HW version：" + PosAccessoryManager.getDefault().getVersion(4));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_KERNEL版本：" + PosAccessoryManager.getDefault().getVersion(9));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_KERNEL version：" + PosAccessoryManager.getDefault().getVersion(9));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_MP版本：" + PosAccessoryManager.getDefault().getVersion(2));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_MP version：" + PosAccessoryManager.getDefault().getVersion(2));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_PSN版本：" + PosAccessoryManager.getDefault().getVersion(6));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_PSN version：" + PosAccessoryManager.getDefault().getVersion(6));
      // The same version source is read again below for firmwareVersion.
      this.sdkVersion = PosAccessoryManager.getDefault().getVersion(5);
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_SDK版本：" + this.sdkVersion);
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_SDK version：" + this.sdkVersion);
      
      // String concatenation of two version reads with no separator between them.
      AppConfig.getInstance().firmwareVersion = (PosAccessoryManager.getDefault().getVersion(3) + PosAccessoryManager.getDefault().getVersion(5));
      Logger.info(getClass(), Logger.TAG, "SDK版本：2.0.37.20230106");
      Logger.info(getClass(), Logger.TAG, "SDK version：2.0.37.20230106");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Logger.info(getClass(), Logger.TAG, e.getMessage());
    }
    // Set outside the try block, so AppConfig gets this SDK string even when every device version
    // read above failed.
    AppConfig.getInstance().sdkVersion = "2.0.37.20230106";
    try
    {
      // Only NameNotFoundException is caught. If it is thrown, the app fields in AppConfig keep
      // their earlier values and init goes on.
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
      AppConfig.getInstance().appVersion = info.versionName;
      AppConfig.getInstance().appName = info.applicationInfo.loadLabel(context.getPackageManager()).toString();
      AppConfig.getInstance().appPackage = info.packageName;
      
      Logger.info(getClass(), Logger.TAG, "App版本：" + AppConfig.getInstance().appVersion);
      Logger.info(getClass(), Logger.TAG, "App version：" + AppConfig.getInstance().appVersion);
      Logger.info(getClass(), Logger.TAG, "App名称：" + AppConfig.getInstance().appName);
      Logger.info(getClass(), Logger.TAG, "App name：" + AppConfig.getInstance().appName);
      Logger.info(getClass(), Logger.TAG, "App包名：" + AppConfig.getInstance().appPackage);
      Logger.info(getClass(), Logger.TAG, "App package name：" + AppConfig.getInstance().appPackage);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
    }
    // These two calls run after the version and package data are stored in AppConfig and before
    // AppConfig.init.
    DataVerify.a().b();
    DataCollecter.c();
    AppConfig.getInstance().init(context);
    // Null checks keep any bridge from an earlier init. Only missing bridges are built, using the
    // appContext set above.
    if (this.beeper == null) {
      this.beeper = new BeeperBinder(this.appContext);
    }
    if (this.deviceInfo == null) {
      this.deviceInfo = new DeviceInfoBridge(this.appContext);
    }
    if (this.led == null) {
      this.led = new LedController(this.appContext);
    }
    if (this.scanner == null) {
      this.scanner = new ScanJsBridge(this.appContext);
    }
    // A failing GpsLocator constructor is logged and gps stays null; getGPS will try again later.
    if (this.gps == null) {
      try
      {
        this.gps = new GpsLocator(this.appContext);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        Logger.info(getClass(), Logger.TAG, e.getMessage());
      }
    }
    if (this.serialPort == null) {
      this.serialPort = new SerialPortJsBridge(this.appContext);
    }
    // Set without building the pinpad, printer or EMV bridge; their getters build them on first
    // use.
    this.initialized = true;
    
    Logger.endInit();
  }
  
  /**
   * Full init used by init. collectData only decides whether DataCollecter.c() runs; all other
   * steps are the same for both values.
   */
  public void initInternal(Context context, boolean collectData)
  {
    // Set before anything else, because StringResolver and every bridge built below take their
    // context from this field.
    this.appContext = context;
    StringResolver.getInstance().init(this.appContext);
    
    Logger.beginInit();
    // The first read that throws skips the rest of the block, so sdkVersion and firmwareVersion
    // may keep older values; the exception is logged and init goes on.
    try
    {
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_SP版本：" + PosAccessoryManager.getDefault().getVersion(1));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_SP version：" + PosAccessoryManager.getDefault().getVersion(1));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_AP版本：" + PosAccessoryManager.getDefault().getVersion(3));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_AP version：" + PosAccessoryManager.getDefault().getVersion(3));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_DSN版本：" + PosAccessoryManager.getDefault().getVersion(7));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_DSN version：" + PosAccessoryManager.getDefault().getVersion(7));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_DSN2版本：" + PosAccessoryManager.getDefault().getVersion(8));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_DSN2 version：" + PosAccessoryManager.getDefault().getVersion(8));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_HW版本：" + PosAccessoryManager.getDefault().getVersion(4));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_HW version：" + PosAccessoryManager.getDefault().getVersion(4));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_KERNEL版本：" + PosAccessoryManager.getDefault().getVersion(9));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_KERNEL version：" + PosAccessoryManager.getDefault().getVersion(9));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_MP版本：" + PosAccessoryManager.getDefault().getVersion(2));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_MP version：" + PosAccessoryManager.getDefault().getVersion(2));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_PSN版本：" + PosAccessoryManager.getDefault().getVersion(6));
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_PSN version：" + PosAccessoryManager.getDefault().getVersion(6));
      this.sdkVersion = PosAccessoryManager.getDefault().getVersion(5);
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_SDK版本：" + this.sdkVersion);
      Logger.info(getClass(), Logger.TAG, "VERSION_TYPE_SDK version：" + this.sdkVersion);
      
      AppConfig.getInstance().firmwareVersion = (PosAccessoryManager.getDefault().getVersion(3) + PosAccessoryManager.getDefault().getVersion(5));
      Logger.info(getClass(), Logger.TAG, "SDK版本：2.0.37.20230106");
      Logger.info(getClass(), Logger.TAG, "SDK version：2.0.37.20230106");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Logger.info(getClass(), Logger.TAG, e.getMessage());
    }
    // Always set, whether or not the device version reads above succeeded.
    AppConfig.getInstance().sdkVersion = "2.0.37.20230106";
    try
    {
      // Reads the calling app's own package details; a failure here leaves appVersion, appName and
      // appPackage unchanged.
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
      AppConfig.getInstance().appVersion = info.versionName;
      AppConfig.getInstance().appName = info.applicationInfo.loadLabel(context.getPackageManager()).toString();
      AppConfig.getInstance().appPackage = info.packageName;
      
      Logger.info(getClass(), Logger.TAG, "App版本：" + AppConfig.getInstance().appVersion);
      Logger.info(getClass(), Logger.TAG, "App version：" + AppConfig.getInstance().appVersion);
      Logger.info(getClass(), Logger.TAG, "App名称：" + AppConfig.getInstance().appName);
      Logger.info(getClass(), Logger.TAG, "App name：" + AppConfig.getInstance().appName);
      Logger.info(getClass(), Logger.TAG, "App包名：" + AppConfig.getInstance().appPackage);
      Logger.info(getClass(), Logger.TAG, "App package name：" + AppConfig.getInstance().appPackage);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
    }
    // Runs before the bridges are built, so the noPci flag read by getPinpad and getPboc is known
    // by the time callers can reach those getters.
    PosCapabilities.getInstance().probeCapabilities(context);
    DataVerify.a().b();
    if (collectData) {
        DataCollecter.c();
    }
    AppConfig.getInstance().init(context);
    
    // Existing bridges are kept; for example, after a forceinit, none of these branches runs and
    // no bridge is replaced.
    if (this.beeper == null) {
      this.beeper = new BeeperBinder(this.appContext);
    }
    if (this.deviceInfo == null) {
      this.deviceInfo = new DeviceInfoBridge(this.appContext);
    }
    if (this.led == null) {
      this.led = new LedController(this.appContext);
    }
    if (this.pinpad == null) {
      this.pinpad = new Pinpad(this.appContext);
    }
    if (this.printer == null) {
      this.printer = new PosPrinterBridge(this.appContext);
    }
    if (this.pboc == null) {
      this.pboc = new EmvJsInterface(this.appContext);
    }
    if (this.scanner == null) {
      this.scanner = new ScanJsBridge(this.appContext);
    }
    // Same caught-failure pattern as initForNoSP: gps stays null and getGPS retries.
    if (this.gps == null) {
      try
      {
        this.gps = new GpsLocator(this.appContext);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        Logger.info(getClass(), Logger.TAG, e.getMessage());
      }
    }
    if (this.serialPort == null) {
      this.serialPort = new SerialPortJsBridge(this.appContext);
    }
    // The battery is built during init only when the model string contains the literal below, and
    // only if it does not exist yet. On other models getBattery builds it on first request.
    String model = Build.MODEL;
    Logger.debug(getClass(), "Build.MODEL:" + model);
    if ((model.contains("P8000")) && 
      (this.battery == null))
    {
      this.battery = new Battery(this.appContext);
    }
    // Set before copyParamFiles, so if that call throws, the getters already work even though init
    // did not finish and endInit was never reached.
    this.initialized = true;
    // Runs only in this path; initForNoSP and forceinit never copy the EMV parameter files.
    EmvParamManager.copyParamFiles();
    
    Logger.endInit();
  }
}
