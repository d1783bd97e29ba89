package com.nornetec.booga.application.jsbridge;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.nornetec.booga.application.jsbridge.impl.WebViewHandler;
import com.nornetec.booga.productstate.ProductState;
import com.nornetec.booga.workload.ProgressModel;

/**
 * Contract of the Javascript bridge class.
 * 
 * Explicit JavaScript methods must be annotated with
 * {@link JavascriptInterface} annotation.
 * 
 */
public interface JavaScriptBridge
{

    void initializeFromBackbone( WebView view );


    /**
     * Start the given test graphic benchmark preset.
     * 
     * @param benchmarkTestFamily     name of a BenchmarkTestFamily
     *                                constant.
     * @param preset                  short name of a Preset.
     */
    void start( String benchmarkTestFamily, String preset );


    /**
     * Start the given test graphic benchmark preset.
     * 
     * @param benchmarkTestFamily     name of a BenchmarkTestFamily
     *                                constant.
     * @param preset                  short name of a Preset.
     * @param apiSelection            name of an ApiSelection.
     */
    void start( String benchmarkTestFamily, String preset, String apiSelection );


    /**
     * Takes no result id. The deprecated overload below still accepts an id for callers that pass
     * one.
     */
    void cancel();


    /**
     * @deprecated Use {@link #cancel()} instead.
     */
    @Deprecated
    void cancel( String dlcName );


    void gotoBenchmarks();


    void install( String dlcName );


    void uninstall( String dlcName );


    void update( String dlcName );


    void gotoDeviceList();


    void gotoMyDevice();


    void hideWelcomeScreen();


    void webViewReady( String data );


    /**
     * Call external link.
     */
    void callLink( String link );


    void sendEmail( String address );


    /**
     * Returns device list.
     */
    String getDeviceList( String testAndPresetType, int amount, String searchFilter, String sort, int reverse, String osFilter );


    /**
     * Returns device list.
     */
    String getDeviceList( String testAndPresetType, int amount, String searchFilter, String sort, int reverse, String osFilter, String osVersionFilter );


    /**
     * Returns my device
     */
    String getMyDevice();


    /**
     * Returns device chosen by user
     */
    String getSelectedDevice();

    String getBatteryInfo();


    /**
     * Notify JS runtime of a page load starting from native side
     *
     * @param url url of the page
     */
    void onPageLoadStart( String url );


    /**
     * Returns the product state as a String. getProductStatePojo gives the same state as a
     * ProductState object.
     */
    String getProductState();


    void updateProductState();


    ProductState getProductStatePojo();


    /**
     * List available operating system versions.
     */
    String getOsVersionList( String operatingSystem );


    String getOsVersionDefault( String operatingSystem );


    WebViewHandler getWebViewHandler();


    void setWebViewHandler( WebViewHandler webViewHandler );



    ProgressModel getProgressModel();


    /**
     * Takes the WebView on each call, like updateFandango, rather than using one stored in the
     * bridge.
     */
    void activateHistoryKey( WebView webView, String key );


    void setRecommended();


    boolean isRecommended();


    void pause( String dlcName );


    void updateFandango( WebView webView );


    void setResultChartData( String data );


    void setResultDetails( String data );


    /**
     * @param deviceId ID of the device to display details for.
     */
    void gotoDeviceDetails( long deviceId );


    @JavascriptInterface
    void shareResult( String description );


    void showResultDetailsDialog( long resultUid );


    void retry( String dlcName );
}
