/*
 * Serves MX framework XML requests for keyboard settings as a bound Android service, passing each
 * setting on to a separate keyboard client service reached through ICspEkbService. processXML
 * checks the calling package, then the request's DSD version, then the client binding, in that
 * order. It then either answers a parameter query by reading settings, or applies a
 * characteristic's name/value pairs, checking each one and reading back the result. The client
 * binding is shared between binder threads and the connection callbacks under LOCK_OBJECT. Set
 * requests first load the stored tab and navigation values, then lay the requested ones over them,
 * and the checks read that merged view.
 */
package com.symbol.mxmf.csp.ekbmgr;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.symbol.ekb.ICspEkbService;
import com.symbol.mxmf.IMxFrameworkService;
import com.symbol.tool.xmlparser.XmlDoc;
import com.symbol.tool.xmlparser.XmlHelper;
import com.symbol.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EkbMgrCsp extends Service
{
	/**
	 * Returned when a caught exception has no message of its own, and when a request holds neither
	 * a parameter query nor a characteristic.
	 */
	public final static String ERR_MSG_COULD_NOT_HANDLE = "the request could not be handled";
	/**
	 * Returned when bindService fails or onServiceConnected does not arrive within
	 * EKB_CONNECT_TIMEOUT_MS.
	 */
	public final static String ERR_CLIENT_IS_ABSENT = "Please install EKB Client";

	/**
	 * Request parameter names, matched case-sensitively by indexOf. Entry i must name
	 * SETTINGS_NAMES constant i, because processXML turns the index found here into
	 * SETTINGS_NAMES.values()[i]. Adding a name to only one of the two lists shifts every later
	 * setting onto the wrong constant.
	 */
	public static final String[] SETTINGS_PARM_NAMES = {
            "Version",
            "AutoCapitalization",
            "DoubleSpacePeriod",
            "VibrateOnKeypress",
            "SoundOnKeypress",
            "PopupOnKeypress",
            "VoiceInputKey",
            "BlockOffensiveWords",
            "AutoCorrection",
            "ShowCorrectionSuggestions",
            "PersonalizedSuggestions",
            "SuggestContactNames",
            "NextWordSuggestions",
            "KeypressVibrationDurationMode",
            "KeypressVibrationDuration",
            "KeypressSoundVolumeMode",
            "KeypressSoundVolume",
            "KeyLongPressDelayMode",
            "KeyLongPressDelay",
            "ShowScanTab",
            "Flick",
            "NumericLayoutMode",
            "ShowNumericTab",
            "ShowAlphaNumericTab",
            "ShowSymbolTab",
            "SelectPreferTab",
            "NavigationMode",
            "RemapNumericP1",
            "RemapNumericP2",
            "RemapNumericP3",
            "RemapNumericP4",
            "RemapAlphaP1"
	};

	private final static String TAG = "EkbMgrCsp";
    private static final String INVALID_PARAMS = "Invalid parameter value";
    private static final String UNSUPPORTED_PARAMS = "Unsupported parameter";


    /**
     * The constant names, such as AUTOCAPITALIZATION, are the keys passed to getEkbSetting and
     * setEkbSetting. Each is the upper-cased form of the SETTINGS_PARM_NAMES entry at the same
     * position.
     */
    public enum SETTINGS_NAMES
    {
        VERSION,
        AUTOCAPITALIZATION,
        DOUBLESPACEPERIOD,
        VIBRATEONKEYPRESS,
        SOUNDONKEYPRESS,
        POPUPONKEYPRESS,
        VOICEINPUTKEY,
        BLOCKOFFENSIVEWORDS,
        AUTOCORRECTION,
        SHOWCORRECTIONSUGGESTIONS,
        PERSONALIZEDSUGGESTIONS,
        SUGGESTCONTACTNAMES,
        NEXTWORDSUGGESTIONS,
        KEYPRESSVIBRATIONDURATIONMODE,
        KEYPRESSVIBRATIONDURATION,
        KEYPRESSSOUNDVOLUMEMODE,
        KEYPRESSSOUNDVOLUME,
        KEYLONGPRESSDELAYMODE,
        KEYLONGPRESSDELAY,
        SHOWSCANTAB,
        FLICK,
        NUMERICLAYOUTMODE,
        SHOWNUMERICTAB,
        SHOWALPHANUMERICTAB,
        SHOWSYMBOLTAB,
        SELECTPREFERTAB,
        NAVIGATIONMODE,
        REMAPNUMERICP1,
        REMAPNUMERICP2,
        REMAPNUMERICP3,
        REMAPNUMERICP4,
        REMAPALPHAP1
    };
    private static final String MX_FRAMEWORK_PKG = "com.symbol.mxmf";
    private static final String MX_CSP_TLC = "EnterpriseKeyboard";
    /**
     * Requests that declare a higher DSD version are refused, and every response except a
     * caller-permission error is stamped with this version.
     */
    private static final String DSD_VERSION = "7.1";
    /**
     * Longest time bindToEkb waits for onServiceConnected; a longer connect counts as an absent
     * client for that request.
     */
    private static final long EKB_CONNECT_TIMEOUT_MS = 10000;


    /**
     * Written by the connection callbacks and read by validateEkbClient, always under LOCK_OBJECT;
     * null until the client connects and again after it disconnects.
     */
    private ICspEkbService ekbService = null;
	private boolean isEkbServiceConected = false;

    /**
     * Static and overwritten by validateCaller and validateDsd; processXML reads it right after
     * the failing check returns.
     */
    private static String msError = null;
	private final static String EKB_ACTION = "com.symbol.ekb.ekbclientcsp";
    /**
     * Used both for mutual exclusion and for the wait/notify handoff between bindToEkb and
     * onServiceConnected.
     */
    private Object LOCK_OBJECT = new Object();

    /**
     * The current characteristic request's values and names, index-aligned, kept so that
     * updateTabConfigMap can lay them over the stored tab settings.
     */
    private String[] paramValues = null;
    private String[] paramNames = null;

    /**
     * Keys are the five names in mConfigureTabList. SelectPreferTab holds an index string "1" to
     * "4", or "", and the others hold raw values. Rebuilt for every set request.
     */
    HashMap<String, String> tabConfigureMap = new HashMap<>();

    private String mShowNumericTab = "ShowNumericTab";
    private String mShowAlphaNumericTab = "ShowAlphaNumericTab";
    private String mShowSymbolTab = "ShowSymbolTab";
    private String mShowScanTab = "ShowScanTab";
    private String mSelectPreferTab = "SelectPreferTab";

    /**
     * Order in which initTabConfigureMap reads the stored tab settings from the client.
     */
    private ArrayList<String> mConfigureTabList = new ArrayList<String>(Arrays.asList(mShowNumericTab,
            mShowAlphaNumericTab, mShowSymbolTab, mShowScanTab , mSelectPreferTab));

    private String mNavigationMode = "NavigationMode";
    /**
     * Stored navigation mode, replaced by the requested NavigationMode when the request has one;
     * isLegacyNavigationMode switches on it.
     */
    private String mNavigationValue;

    /**
     * Pairs by suffix: convertTabElementToIndex turns a stored SelectPreferTab value into the
     * matching _INDEX string, and convertTabIndexToName turns that index into a tab parameter
     * name.
     */
    private static final String ELEMENT_NUMBER = "9";
    private static final String ELEMENT_ALPHABET = "0";
    private static final String ELEMENT_SYMBOLS = "5";
    private static final String ELEMENT_SCANNER = "100";
    private static final String ELEMENT_NUMBER_INDEX = "1";
    private static final String ELEMENT_ALPHABET_INDEX = "2";
    private static final String ELEMENT_SYMBOLS_INDEX = "3";
    private static final String ELEMENT_SCANNER_INDEX = "4";
    /**
     * True only while the current set request names SelectPreferTab; it decides which branch
     * isValidFocusTab uses.
     */
    private boolean isPreferTabRequested = false;

    @Override
    public void onCreate() {
    	if(MXDebug.D) Log.d(TAG, "onCreate()");
    	super.onCreate();
    }

    @Override
	public IBinder onBind(Intent intent)
	{
		if(MXDebug.D) Log.d(TAG, "onBind(): intent = " + intent);
		// The same stub instance is returned for every bind, so all callers share its synchronized
		// processXML.
		return mMxKeyboardSettingsCspBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(MXDebug.D) Log.d(TAG, "onStartCommand: flags=" + flags + " startId=" + startId + " intent=" + intent);
		// The system does not recreate the service after killing it unless a new start or bind
		// arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
         super.onDestroy();
        if(MXDebug.D) Log.d(TAG, "onDestroy()");
        try {
            // Drops the client binding so the connection does not outlive the service.
            unBindToEkb();
        } catch (IllegalArgumentException e) {
            // The keyboard client was never bound.
        }
	}

    /**
     * Handles MX framework XML requests to query or set the keyboard settings.
     */
	private final IMxFrameworkService.Stub mMxKeyboardSettingsCspBinder = new IMxFrameworkService.Stub() 
	{
		public String processXmlRequest(String sRequest, Map mapExtra) 
		{
			if(MXDebug.D) Log.d(TAG, "Stub-processXmlRequest()");
			// Boolean.parseBoolean accepts "true" in any letter case, so "TRUE" sets MXDebug.D,
			// "yes" clears it, and a missing LogD leaves it unchanged.
			if (mapExtra != null)
			{
				String sLogD = (String) mapExtra.get("LogD");
				if (sLogD != null && Boolean.parseBoolean(sLogD))
				{
					MXDebug.D = true;
				}
				else if (sLogD != null && !Boolean.parseBoolean(sLogD))
				{
					MXDebug.D = false;
				}
			}
			if(MXDebug.D) Log.d(TAG, "processXmlRequest: received Mx framework request: sRequest=" + sRequest
					 + ", mapExtra=" + mapExtra);
			return processXML(sRequest);
		}

		// Synchronized on the one stub, so binder requests run one at a time and never interleave
		// their use of paramNames, tabConfigureMap and msError.
		public synchronized String processXML(String sRequest)
		{
			if(MXDebug.D) Log.d(TAG, "processXML: received Mx framework request: sRequest=" + sRequest
					+ " Thread id=" + Thread.currentThread().getId());
			// The permission error is returned as built, without the DSD version stamp the other
			// responses get.
			if(!validateCaller())
			{
				return msError;
			}
			XmlDoc xdRequest = new XmlDoc(sRequest);
			XmlDoc xdResponse;

            // validateDsd leaves a characteristic error in msError, which is parsed here so the
            // supported version can be added.
            if(!validateDsd(xdRequest)) {
                xdResponse =  new XmlDoc(msError);
                xdResponse = XmlHelper.addOrChangeDSDVersion(xdResponse, MX_CSP_TLC, DSD_VERSION);
                return xdResponse.toString();
            }

            // May block for up to EKB_CONNECT_TIMEOUT_MS while the client binds.
            if(!validateEkbClient()){
                return generateErrorResponse(xdRequest, ERR_CLIENT_IS_ABSENT);
            }
            //ExposedParameterQuery
            String[] saParmQueryNames = XmlHelper.getParmQueryTypes(xdRequest, MX_CSP_TLC);

            // A parameter query takes precedence, and any characteristic in the same request is
            // ignored. Example: querying "Version" and "Foo" gives the app's versionName for the
            // first, and a null value with "Unsupported parameter" for the second.
            if (saParmQueryNames != null && saParmQueryNames.length > 0 ) {
                String[] parmValue = new String[saParmQueryNames.length];
                String[] parmErrDesc = new String[saParmQueryNames.length];
                //ExposedQueryResponse
                try {
                    int index = 0;
                    for (String name : saParmQueryNames) {
                        // Exact match, so "flick" is unsupported while "Flick" maps to FLICK.
                        int indexName = Arrays.asList(SETTINGS_PARM_NAMES).indexOf(name);
                        if(-1 == indexName) {
                            parmErrDesc[index] = UNSUPPORTED_PARAMS;
                        }else{
                            parmErrDesc[index] = null;
                            parmValue[index] = getSettingValueAsString(SETTINGS_NAMES.values()[indexName]);
                        }
                        index++;
                    }
                    xdResponse = XmlHelper.genReturnXMLDoc(null, MX_CSP_TLC, null, saParmQueryNames, parmValue, parmErrDesc);
                    xdResponse = XmlHelper.addOrChangeDSDVersion(xdResponse, MX_CSP_TLC, DSD_VERSION);
                    return xdResponse.toString();
                } catch (Exception e) {
                    String message = ERR_MSG_COULD_NOT_HANDLE;
                    if(e.getMessage() != null){
                        message = e.getMessage();
                    }
                    return generateErrorResponse(xdRequest, message);
                }
            }

            //ExposedCharacteristicQuery
            String[] saParmNames = XmlHelper.getParmNamesByCharacteristic(xdRequest, MX_CSP_TLC);
            //ExposedCharacteristicResponse
            if (saParmNames != null) {
                // Each value pairs with the name at the same index.
                String[] saParmValues = XmlHelper.getParmValueByCharacteristic(xdRequest, MX_CSP_TLC);
                // Kept in fields because updateTabConfigMap reads them instead of taking
                // parameters.
                paramValues = saParmValues;
                paramNames = saParmNames;
                android.util.Log.d(TAG, "processXML user requested for paramNames : " + paramNames );
                android.util.Log.d(TAG, "processXML user requested for paramValues : " + paramValues );

                if (MXDebug.D) {
                    Log.d(TAG, "" + Arrays.toString(saParmNames));
                }

                try {
                    String[] parmValue = new String[saParmNames.length];
                    String[] parmErrDesc = new String[saParmNames.length];
                    int index = 0;

                    // Order matters: init loads the stored values and clears isPreferTabRequested,
                    // then update lays the requested values over them. Swapping the two calls
                    // would check tabs against stored values only.
                    initTabConfigureMap();
                    updateTabConfigMap();
                    for (String name : saParmNames) {
                        int indexName = Arrays.asList(SETTINGS_PARM_NAMES).indexOf(name);
                        // Unsupported and invalid entries echo the requested value back with their
                        // error and are not sent to the client.
                        if(-1 == indexName) {
                            parmErrDesc[index] = UNSUPPORTED_PARAMS;
                            parmValue[index] = saParmValues[index];
                        }
                        else if(isInValidParam(SETTINGS_NAMES.values()[indexName], saParmValues[index])) {
                            parmErrDesc[index] = INVALID_PARAMS;
                            parmValue[index] = saParmValues[index];
                        }
                        else
                        {
                            // A RemoteException from the set fails the whole request.
                            setSettingValueFromString(SETTINGS_NAMES.values()[indexName], saParmValues[index]);
                            parmErrDesc[index] = null;
                            // SelectPreferTab reports the index string kept in tabConfigureMap,
                            // which is the requested value, rather than reading back the client's
                            // stored form; initTabConfigureMap treats that stored form as an
                            // element value that needs converting.
                            if ( SETTINGS_NAMES.values()[indexName].toString().equalsIgnoreCase(mSelectPreferTab)
                                    && tabConfigureMap.containsKey(mSelectPreferTab)) {
                                parmValue[index] = tabConfigureMap.get(mSelectPreferTab);
                            } else {
                                parmValue[index] = getSettingValueAsString(SETTINGS_NAMES.values()[indexName]);
                            }
                        }
                        index++;
                    }
                    xdResponse = XmlHelper.genReturnXMLDoc(null, MX_CSP_TLC, null, saParmNames, parmValue, parmErrDesc);
                    xdResponse = XmlHelper.addOrChangeDSDVersion(xdResponse, MX_CSP_TLC, DSD_VERSION);
                    return xdResponse.toString();
                } catch (Exception e) {
                    String message = ERR_MSG_COULD_NOT_HANDLE;
                    if(e.getMessage() != null){
                        message = e.getMessage();
                    }
                    return generateErrorResponse(xdRequest, message);
                }
            }
            // Reached when the request holds neither a parameter query nor a characteristic for
            // this CSP.
            return generateErrorResponse(xdRequest, ERR_MSG_COULD_NOT_HANDLE);
		}
	};

	private boolean validateCaller()
	{
        if(MXDebug.D) Log.d(TAG, "validateCaller()");
		String[] saParm;
		String[] saValue;
		String[] saError;
		// the caller's package has to be "com.symbol.mxmf"
		int callingUid = Binder.getCallingUid();
		String sCallerName = getPackageManager().getNameForUid(callingUid);
		// Only the framework package itself may call this service. Package names are case-sensitive,
		// and a uid with no package gives null.
		if(MX_FRAMEWORK_PKG.equals(sCallerName)) {
			if(MXDebug.D) Log.d(TAG, "validateCaller() returns true");
			return true;
		} else {
			// Empty arrays, so the permission error response carries no parameter entries.
			saParm = new String[0];
			saValue = new String[0];
			saError =new String[0];
			// msError is static; processXML is synchronized, so it is read before another request sets it.
			msError = XmlHelper.genReturnXMLString(null, "Permission Error", TAG + sCallerName + " is Unauthorized!", saParm, saValue, saError);
			Log.e(TAG, "return sError=" + msError);
			if(MXDebug.D) Log.d(TAG, "validateCaller() returns false");
			return false;
		}
	}

    /**
     * Binds only when there is no live interface. It returns false when bindService fails, or when
     * the wait ends before onServiceConnected stores the interface.
     */
    private boolean validateEkbClient(){
        synchronized (LOCK_OBJECT) {
            if(!isEkbServiceConected || ekbService == null){
                bindToEkb();
                if(!isEkbServiceConected) {
                    return false;
                }
            }
            return true;
        }
    }

    private boolean validateDsd(XmlDoc xdRequest){
        if(MXDebug.D) Log.d(TAG, "validateDsd()");

        // Returns null when the request declares no version, and the check below then passes.
        String xmlDsdVersion = XmlHelper.getDSDVersion(xdRequest, MX_CSP_TLC);
        // The versions are compared as floats. "7.10" equals 7.1 and is accepted, while "7.2" is
        // rejected, as is a version that is not a number. A request with no DSD version passes.
        try {
            if((xmlDsdVersion != null) && Float.valueOf(xmlDsdVersion) > Float.valueOf(DSD_VERSION)) {
                msError = XmlHelper.createCharErrorString(xdRequest, MX_CSP_TLC,
                        "The DSD version is higher than current supported DSD");
                Log.e(TAG, "processXmlRequest: sError = " + msError);
                return false;
            }
        } catch (NumberFormatException e) {
            msError = XmlHelper.createCharErrorString(xdRequest, MX_CSP_TLC, "The DSD version is not a number");
            Log.e(TAG, "processXmlRequest: sError = " + msError);
            return false;
        }
        return true;
    }

    /**
     * Builds a characteristic error from the request, then stamps the supported DSD version on it
     * so error responses match successful ones.
     */
    private String generateErrorResponse(XmlDoc xdRequest, String errorMessage){
        String sError = XmlHelper.createCharErrorString(xdRequest, MX_CSP_TLC, errorMessage);
        Log.e(TAG, "processXML: sError = " + sError);
        XmlDoc xdError = new XmlDoc(sError);
        xdError = XmlHelper.addOrChangeDSDVersion(xdError, MX_CSP_TLC, DSD_VERSION);
        return xdError.toString();
    }

    // Called while holding LOCK_OBJECT; waits until onServiceConnected notifies, or for
    // EKB_CONNECT_TIMEOUT_MS, after which the client counts as absent until it connects.
    private void bindToEkb() {
        Intent intent = new Intent();
        // The client is addressed by explicit component and by action together.
        ComponentName component = new ComponentName("com.symbol.mxmf.csp.enterprisekeyboard",
                "com.symbol.ekb.EKbClientCsp");
        intent.setAction(EKB_ACTION);
        intent.setComponent(component);
        // BIND_AUTO_CREATE starts the client service if it is not running. A false return means
        // the component could not be bound, and no wait follows.
        boolean connected = bindService(intent, ekbServiceConnection, BIND_AUTO_CREATE);
        Log.d(TAG, "bindService called, connected="+connected);
        isEkbServiceConected = connected;
        if(isEkbServiceConected){
            // Waits only when no interface has arrived yet.
            if(ekbService == null) {
                try {
                    // wait releases LOCK_OBJECT, which is what lets onServiceConnected enter its
                    // synchronized block and notify. It must be called while holding that lock.
                    LOCK_OBJECT.wait(EKB_CONNECT_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Checked again after the wait, so a timeout, an interrupt or an early wakeup
                // without an interface all leave the client marked as not connected.
                isEkbServiceConected = ekbService != null;
            }
        }
    }

    private void unBindToEkb(){
        // Throws IllegalArgumentException when no binding exists, which onDestroy catches.
        unbindService(ekbServiceConnection);
    }

    /**
     * The system delivers these callbacks on the app's main thread, so they run separately from
     * the binder thread that is waiting in bindToEkb.
     */
    private ServiceConnection ekbServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            synchronized (LOCK_OBJECT) {
                ekbService = ICspEkbService.Stub.asInterface(service);
                isEkbServiceConected = true;
                // Wakes the binder thread waiting in bindToEkb, if there is one.
                LOCK_OBJECT.notify();
            }
            Log.d(TAG, "onServiceConnected,ekbService=" + ekbService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (LOCK_OBJECT) {
                // Clearing both fields makes the next request rebind through validateEkbClient.
                ekbService = null;
                Log.d(TAG, "onServiceDisconnected,ekbService=" + ekbService);
                isEkbServiceConected = false;
            }
        }
    };

    /**
     * Returns true to reject a value. Example: AUTOCAPITALIZATION "2" passes, while "3" or "abc"
     * fails. Settings not listed in the switch, such as KEYPRESSSOUNDVOLUME or VERSION, accept any
     * value.
     */
    private boolean isInValidParam(SETTINGS_NAMES paramName, String paramValue){
        boolean isInValid = false;
        switch(paramName){
            case KEYLONGPRESSDELAYMODE:
                try {
                    int value = Integer.parseInt(paramValue);
                    // Accepts only 0 and 1.
                    if(!(value < 0 || value > 1)) {
                        isInValid = false;
                    } else {
                        isInValid = true;
                    }
                } catch (NumberFormatException e) {
                    isInValid = true;
                }
                break;
            case FLICK:
            case NUMERICLAYOUTMODE:
            case NAVIGATIONMODE:
            case AUTOCAPITALIZATION:
            case BLOCKOFFENSIVEWORDS:
            case AUTOCORRECTION:
            case SHOWCORRECTIONSUGGESTIONS:
            case PERSONALIZEDSUGGESTIONS:
            case SUGGESTCONTACTNAMES:
            case NEXTWORDSUGGESTIONS:
            case KEYPRESSVIBRATIONDURATIONMODE:
            case KEYPRESSSOUNDVOLUMEMODE:
            case DOUBLESPACEPERIOD:
            case VIBRATEONKEYPRESS:
            case SOUNDONKEYPRESS:
            case POPUPONKEYPRESS:
            case VOICEINPUTKEY:
                try {
                    int value = Integer.parseInt(paramValue);
                    // Accepts 0, 1 and 2.
                    if(!(value < 0 || value > 2)) {
                        isInValid = false;
                    } else {
                        isInValid = true;
                    }
                } catch (NumberFormatException e) {
                    isInValid = true;
                }
                break;
            case SHOWNUMERICTAB:
            case SHOWALPHANUMERICTAB:
            case SHOWSYMBOLTAB:
            case SHOWSCANTAB:
            case SELECTPREFERTAB:
                android.util.Log.d(TAG, "isInValidParam for "+ paramName);
                try {
                    // The tab switches accept 0 to 2, and SelectPreferTab accepts 0 to 4.
                    int maxValue = 2;
                    if(paramName.name().equalsIgnoreCase(mSelectPreferTab)){
                        maxValue = 4;
                    }

                    int value = Integer.parseInt(paramValue);
                    if(!(value < 0 || value > maxValue)) {
                        // Even an in-range value fails unless the merged tab map still yields a
                        // focus tab that is shown.
                        if(isValidFocusTab()) {
                            isInValid = false;
                        } else {
                            isInValid = true;
                        }
                    } else {
                        isInValid = true;
                    }
                } catch (NumberFormatException e) {
                    isInValid = true;
                }
                break;
            // Under legacy navigation, each remap is refused while its paired tab is "1" in the
            // merged map. Example: NavigationMode "2" with ShowSymbolTab "1" rejects
            // RemapNumericP3.
            case REMAPNUMERICP3:
                if(isLegacyNavigationMode()){
                    if(tabConfigureMap.get(mShowSymbolTab).equals("1")){
                        isInValid = true;
                    }
                }
                break;
            case REMAPNUMERICP4:
                if(isLegacyNavigationMode()){
                    if(tabConfigureMap.get(mShowAlphaNumericTab).equals("1")){
                        isInValid = true;
                    }
                }
                break;
            case REMAPALPHAP1:
                if(isLegacyNavigationMode()){
                    if(tabConfigureMap.get(mShowNumericTab).equals("1")){
                        isInValid = true;
                    }
                }
                break;
        }
        return isInValid;
    }

    /**
     * VERSION comes from this app's own package info, and a NameNotFoundException propagates to
     * processXML. Other settings are read from the client by enum name; a RemoteException there is
     * logged and yields "".
     */
    private String getSettingValueAsString(SETTINGS_NAMES name) throws PackageManager.NameNotFoundException {
        String ret = "";
        switch(name){
            case VERSION:
                ret = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                break;
            default:
                try {
                    Log.d(TAG, "getSettingValueAsString..." + "name=" + name.toString());
                    ret = ekbService.getEkbSetting(name.toString());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
        }
        return ret;
    }

    /**
     * The RemoteException is logged and rethrown, so processXML fails the whole set request.
     */
    private void setSettingValueFromString(SETTINGS_NAMES name, String value) throws RemoteException {
        try {
            Log.d(TAG, "setSettingValueFromString..." + "name=" + name.toString() + " value=" + value);
            ekbService.setEkbSetting(name.toString(), value);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * With SelectPreferTab requested, the focus tab is the one its index names. Example: "3" with
     * ShowSymbolTab "1" is valid, and "0" maps to "" and is invalid. Otherwise the first tab with
     * value "1" among alphanumeric, numeric, symbol and scan is chosen, so the result is true when
     * any of them is "1". Any exception gives false.
     */
    private boolean isValidFocusTab( ) {
        android.util.Log.d(TAG, "isValidFocusTab" );
        String curFocusTab ="";
        boolean toRet = false;
        try {
                if(isPreferTabRequested) {
                    android.util.Log.d(TAG, "isValidFocusTab isPreferTabRequested is true");
                    if(tabConfigureMap.containsKey(mSelectPreferTab)){
                        curFocusTab = convertTabIndexToName(tabConfigureMap.get(mSelectPreferTab));
                    }
                } else {
                    android.util.Log.d(TAG, "isValidFocusTab isPreferTabRequested is false");
                    if(tabConfigureMap.containsKey(mShowAlphaNumericTab) && tabConfigureMap.get(mShowAlphaNumericTab).equals("1")) {
                        curFocusTab = mShowAlphaNumericTab;
                    }else if(tabConfigureMap.containsKey(mShowNumericTab) && tabConfigureMap.get(mShowNumericTab).equals("1") ){
                        curFocusTab = mShowNumericTab;
                    }else if(tabConfigureMap.containsKey(mShowSymbolTab) && tabConfigureMap.get(mShowSymbolTab).equals("1") ) {
                        curFocusTab = mShowSymbolTab;
                    }else if(tabConfigureMap.containsKey(mShowScanTab) && tabConfigureMap.get(mShowScanTab).equals("1") ) {
                        curFocusTab = mShowScanTab;
                    }else {
                        curFocusTab = "";
                    }
                }
            android.util.Log.d(TAG, "isValidFocusTab curFocusTab : "+ curFocusTab);
            if(curFocusTab.isEmpty() || !tabConfigureMap.containsKey(curFocusTab) || !tabConfigureMap.get(curFocusTab).equals("1")) {
                toRet = false;
            } else {
                toRet = true;
            }
        } catch (Exception e) {
            toRet = false;
        }
        return toRet;
    }

    /**
     * Loads the stored values of the five tab settings and of NavigationMode. An exception ends
     * the loading quietly, keeping the entries already put.
     */
    private void initTabConfigureMap(){
        android.util.Log.d(TAG, "initTabConfigureMap initilizing map...");
        tabConfigureMap.clear();
        isPreferTabRequested = false;

        try {
            for(int i=0; i<mConfigureTabList.size(); i++) {
                // Locale.ENGLISH keeps the upper-casing independent of the device locale; a
                // Turkish locale, for example, would turn the i in ShowAlphaNumericTab into a
                // dotted capital I.
                String storedValue = ekbService.getEkbSetting(mConfigureTabList.get(i).toUpperCase(Locale.ENGLISH));
                if(mConfigureTabList.get(i).equalsIgnoreCase(mSelectPreferTab)) {
                    tabConfigureMap.put(mConfigureTabList.get(i), convertTabElementToIndex(storedValue));
                }else{
                    tabConfigureMap.put(mConfigureTabList.get(i), storedValue);
                }
            }
            mNavigationValue = ekbService.getEkbSetting(mNavigationMode.toUpperCase(Locale.ENGLISH));
            android.util.Log.d(TAG, "initTabConfigureMap initilized map " + tabConfigureMap);
        } catch (Exception e) {
        }
    }

    /**
     * Only keys already loaded by initTabConfigureMap are overwritten, so names outside the five
     * tab settings never enter the map. NavigationMode and SelectPreferTab are recorded
     * separately.
     */
    private void updateTabConfigMap() {
        android.util.Log.d(TAG, "updateTabConfigMap updating map...");
        try {
            for(int i=0; i<paramNames.length; i++) {
                android.util.Log.d(TAG, "updateTabConfigMap param Name " +paramNames[i]);
                android.util.Log.d(TAG, "updateTabConfigMap param Value " +paramValues[i]);

                if(tabConfigureMap.containsKey(paramNames[i])) {
                    tabConfigureMap.put(paramNames[i], paramValues[i]);
                }

                if(mNavigationMode.equals(paramNames[i])){
                    mNavigationValue = paramValues[i];
                }

                if(mSelectPreferTab.equals(paramNames[i])){
                    isPreferTabRequested = true;
                }
            }
            android.util.Log.d(TAG, "updateTabConfigMap updated map " + tabConfigureMap);
        } catch (Exception e) {
        }
    }

    /**
     * Example: "100" becomes "4" and "9" becomes "1", while any value outside the four ELEMENT
     * constants becomes "".
     */
    private String convertTabElementToIndex(String key){
        switch (key) {
            case ELEMENT_NUMBER:
                key = ELEMENT_NUMBER_INDEX;
                break;
            case ELEMENT_ALPHABET:
                key = ELEMENT_ALPHABET_INDEX;
                break;
            case ELEMENT_SYMBOLS:
                key = ELEMENT_SYMBOLS_INDEX;
                break;
            case ELEMENT_SCANNER:
                key = ELEMENT_SCANNER_INDEX;
                break;
            default:
                key = "";
        }
        return key;
    }

    /**
     * Example: "3" becomes "ShowSymbolTab", and "0" or any other unknown index becomes "".
     */
    private String convertTabIndexToName(String key){
        switch (key) {
            case ELEMENT_NUMBER_INDEX:
                key = mShowNumericTab;
                break;
            case ELEMENT_ALPHABET_INDEX:
                key = mShowAlphaNumericTab;
                break;
            case ELEMENT_SYMBOLS_INDEX:
                key = mShowSymbolTab;
                break;
            case ELEMENT_SCANNER_INDEX:
                key = mShowScanTab;
                break;
            default:
                key = "";
        }
        return key;
    }

    private boolean isLegacyNavigationMode(){
        // For "0" the client's stored mode is compared with R.string.legacy. "1" is never legacy
        // and "2" always is. Any other value is itself compared, ignoring case, with that resource
        // text.
        switch(mNavigationValue){
            case "0":
                String storedMode = "";
                try{
                    storedMode = ekbService.getEkbSetting(mNavigationMode.toUpperCase(Locale.ENGLISH));
                }catch (Exception e1){}
                if(storedMode.equalsIgnoreCase(this.getApplicationContext().getResources().getString(R.string.legacy))){
                    return true;
                } else {
                    return false;
                }
            case "1":
                return  false;
            case "2":
                return true;
            default:
                if(mNavigationValue.equalsIgnoreCase(this.getApplicationContext().getResources().getString(R.string.legacy))){
                    return true;
                } else {
                    return false;
                }
        }
    }
}
