/*
 * Prepares the process-wide state when the app starts: it loads the native bridge library, copies
 * bundled data files and fonts from the APK assets into private storage, and then configures the
 * native singleton with device details, tablet layout defaults, the app context, version, server
 * choice, language and settings. The application object also holds state shared across activity
 * instances: the current ECG activity and whether the first login screen has been shown.
 * copyAssets runs before any native setup call, and the tablet check feeds the file repository
 * defaults.
 */
package com.prirolix.ecg;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.prirolix.ecg.activities.SpauldingECGActivity;
import com.prirolix.ecg.jniwrappers.SpauldingAndroidFileRepository;
import com.prirolix.ecg.jniwrappers.SpauldingLanguageUtils;
import com.prirolix.ecg.jniwrappers.SpauldingLogger;
import com.prirolix.ecg.jniwrappers.SpauldingSingleton;
import com.prirolix.ecg.utils.SpauldingUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SpauldingApplication extends Application {
    public final static float DIALOG_SCALE = 0.85f;
    public final static float LARGE_DIALOG_SCALE = 0.95f;

    static {
        // Loading the library in the static initializer means it is in place when the class is
        // first used, before onCreate makes any native call.
        System.loadLibrary("SpauldingJNIBridge");
    }

    /**
     * Matched with contains, not endsWith, so a name such as "x.ecg.bak" would also be copied.
     */
    static final String[] knownExtensions = {
            ".ecg",
            ".ttf",
    };
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        this.copyAssets();
        
        // Four fixed slots passed as one array to FinalizeInitialization.
        String[] systemInfo = new String[4];
        systemInfo[0] = "Device Manufacturer: " + Build.MANUFACTURER;
        systemInfo[1] = "Device Model: " + android.os.Build.MODEL;
        systemInfo[2] = "Android Version: " + Build.VERSION.SDK_INT;
        systemInfo[3] = "Supported ABIs: ";
        
        // On older releases these ABI lists are not read, so the last slot stays just "Supported
        // ABIs: ".
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			for (String androidABI : Build.SUPPORTED_32_BIT_ABIS) {
				systemInfo[3] = systemInfo[3] + androidABI + " ";
			}
			for (String androidABI : Build.SUPPORTED_64_BIT_ABIS) {
				systemInfo[3] = systemInfo[3] + androidABI + " ";
			}
        }

        // Setup calls sit between InitializeInitialization and FinalizeInitialization, and this
        // method keeps them in that order.
        SpauldingSingleton.InitializeInitialization();
        SpauldingSingleton.SetBreadcrumbCallback(this);
        SpauldingAndroidFileRepository.InitializeDefaults(isTabletDevice());
        SpauldingAndroidFileRepository.SetApplicationContext(this.getApplicationContext());
        SpauldingSingleton.FinalizeInitialization(systemInfo);

        PackageInfo pInfo;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            SpauldingSingleton.SetApplicationVersionString(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException nnne) {
            SpauldingLogger.logException(this, nnne);
        }
        
        SpauldingSingleton.SetDeviceMake(Build.MANUFACTURER);
        SpauldingSingleton.SetDeviceModel(Build.MODEL);
        
        SpauldingSingleton.WithProdServer();
        
        SpauldingLanguageUtils.InitLanguageEngine();
        // The platform locale uses an underscore, so "en_US" is passed on as "en-US".
        SpauldingLanguageUtils.SetCurrentLanguage(this.getResources().getConfiguration().locale.toString().replace('_', '-'));
		
		SpauldingSingleton.InitSettingsManager();
    }

    /**
     * Kept on the Application so it lasts as long as the process, across activity recreation, and
     * resets to false on a new process.
     */
    private boolean haveAlreadyDisplayedInitialLoginScreen = false;

    public void setHaveAlreadyDisplayedInitialLoginScreen(boolean val) {
        this.haveAlreadyDisplayedInitialLoginScreen = val;
    }

    public boolean getHaveAlreadyDisplayedInitialLoginScreen() {
        return this.haveAlreadyDisplayedInitialLoginScreen;
    }

    // Breadcrumb callback registered with the native library; currently does nothing.
    private void onBreadcrumbDropped(String breadcrumb) {
    }
    
    /**
     * Set by the activity itself; stays null until then and keeps whatever was last assigned.
     */
    private SpauldingECGActivity activity = null;
    
    public SpauldingECGActivity getActivity() {
        return this.activity;
    }
    
    public void setActivity(SpauldingECGActivity activity) {
        this.activity = activity;
    }
    
    // Copies bundled .ecg and .ttf assets into the app's files/assets directory if not already there.
    private void copyAssets() {
        AssetManager assetManager = this.getApplicationContext().getAssets();
        
        try {
            String[] files = assetManager.list("");
            String rootPath = this.getApplicationContext().getFilesDir().getAbsolutePath();
            File assetsDir = new File(rootPath + File.separator + "assets");
            // mkdir creates only this one level; the files directory above it is provided by the
            // platform.
            if (!assetsDir.exists()) {
                assetsDir.mkdir();
            }
            
            for (String file : files) {
                boolean found = false;
                for (String extension : SpauldingApplication.knownExtensions) {
                    if (file.contains(extension)) {
                        found = true;
                        break;
                    }
                }
                
                if (found) {
                    File outFile = new File(assetsDir.getAbsolutePath() + File.separator + file);
                    // Existing copies are left as they are, so an asset with the same name is
                    // copied only once per install's storage.
                    if (!outFile.exists()) {
                        Log.d("Copying file", outFile.getAbsolutePath());
                        InputStream inputStream = assetManager.open(file);
                        FileOutputStream outputStream = new FileOutputStream(outFile);
                        SpauldingUtils.copyBetweenStreams(inputStream, outputStream);
                    }
                }
            }
        } catch (IOException ioe) {
            SpauldingLogger.logException(this, ioe);
        }
    }
    
	/**
	 * Treats a device as a tablet when its screen size is large or xlarge
	 * and its density is one of the common tablet densities.
	 * 
	 * @return True if tablet
	 */
	public boolean isTabletDevice() {
		// Masking screenLayout isolates the size bits, so only the LARGE and XLARGE size classes
		// count.
		boolean isLargeScreen = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		boolean isXLargeScreen = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);		
		boolean resultBySize = (isLargeScreen || isXLargeScreen);
		if (resultBySize) {
			// Keep it, we have candidate
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			display.getMetrics(metrics);
			// Only these exact densities pass: a large screen at 320 dpi (XHIGH) returns true,
			// while one at 400 dpi matches none of them and returns false.
			if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM ||
				metrics.densityDpi == DisplayMetrics.DENSITY_HIGH ||
				metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH ||
				metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH ||
				metrics.densityDpi == DisplayMetrics.DENSITY_TV) {
					return true;
			}
		}		
		return false;		
	}
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        SpauldingLogger.logWarning(this, "Low memory warning received!");
    }
}
