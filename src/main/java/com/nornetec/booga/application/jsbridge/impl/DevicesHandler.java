/*
 * Answers device queries under the devices prefix. The root and /search return a filtered device
 * list, and /mydevice returns this device. /comparison-device/<id> stores the id and opens that
 * device's details in the main activity, while bare /comparison-device returns the stored device.
 * The id is held in this handler instance, so a get depends on an earlier set.
 */
package com.nornetec.booga.application.jsbridge.impl;

import com.nornetec.arielle.model.testdbloaders.UnknownTestAndPresetType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.booga.application.activity.AbstractMainActivity;
import com.nornetec.sereia.service.DeviceListService;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;
import java.util.Map;

public class DevicesHandler extends BaseRequestHandler
{


    private final DeviceListService             deviceListService;
    private final AbstractMainActivity          mainActivity;
    private       Integer comparisonDeviceId;


    public DevicesHandler( final DeviceListService deviceListService, AbstractMainActivity mainActivity )
    {
        this.deviceListService = deviceListService;
        this.mainActivity = mainActivity;

        addMatcher( "^(?:\\/)(?:\\?.+)?$", "deviceList" ); // TODO not cool to assume what path the handler is handling
        addMatcher( "^(?:\\/search)(?:\\?.+)?$", "deviceList" );
        addMatcher( "^(?:\\/mydevice)(?:\\?.+)?$", "myDevice" );
        addMatcher( "^(?:\\/comparison-device)(?:\\?.+)?$", "comparisonDevice" );
        addMatcher( "^(?:\\/comparison-device\\/)(\\d+)(?:\\?.+)?$", "comparisonDevice" );
    }


    public NanoHTTPD.Response deviceList( final List<String> pathMatches, final Map<String, String> parameters )
    {
        logger.trace( "parameters: {}", parameters );

        // Missing parameters fall back to defaults: 50 devices, empty strings and no reverse sort.
        int amount = integer( parameters.get( "amount" ), 50 );
        String filter = string( parameters.get( "filter" ), "" ).trim();
        String sort = string( parameters.get( "sort" ), "" ).trim();
        String sortReverse = string( parameters.get( "sortReverse" ), "" ).trim();
        // The value is split on "|", so "android|ios" gives two entries; a missing value gives one
        // empty entry, not an empty array.
        String[] osFilter = string( parameters.get( "osFilter" ), "" ).trim().split( "\\|" );
        String osVersionFilter = string( parameters.get( "osVersionFilter" ), "" ).trim();
        // Only the exact value "1" turns on reverse sorting; "true" or "yes" leave it off.
        Boolean sortReverseBool = sortReverse.equals( "1" );

        // The type is always UNKNOWN here; no request parameter sets it.
        TestAndPresetType type = UnknownTestAndPresetType.UNKNOWN;

        return jsonResult( deviceListService.filterDeviceList( type, amount, filter, sort,
                                                               sortReverseBool, osFilter,
                                                               osVersionFilter ) );
    }


    public NanoHTTPD.Response myDevice( final List<String> pathMatches, final Map<String, String> parameters )
    {
        return jsonResult( deviceListService.getMyDevice() );
    }


    public NanoHTTPD.Response comparisonDevice( final List<String> pathMatches, final Map<String, String> parameters )
    {
        NanoHTTPD.Response response;
        // Only the /comparison-device/<digits> pattern has a capture group, so a non-empty list
        // means an id was given: "/comparison-device/42" gives ["42"].
        if( pathMatches.size() > 0 )
        {
            //set device
            comparisonDeviceId = Integer.valueOf( pathMatches.get( 0 ) );
            mainActivity.gotoDeviceDetails( comparisonDeviceId );
            response = okResponse();
        }
        else
        {
            //get device
            response = comparisonDeviceId != null
                    ? jsonResult( deviceListService.getDeviceById( comparisonDeviceId ) )
                    : badRequest();
        }

        return response;
    }
}
