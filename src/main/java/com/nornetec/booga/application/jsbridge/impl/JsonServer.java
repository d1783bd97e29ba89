/*
 * Serves JSON over HTTP by handing each request URI to one of three handlers by path prefix. The
 * chosen handler receives only the part after its prefix and resolves it against its own patterns.
 * Every response a handler returns gets no-cache headers, and a URI outside all prefixes gets an
 * empty 404.
 */
package com.nornetec.booga.application.jsbridge.impl;

import com.nornetec.booga.application.activity.AbstractMainActivity;
import com.nornetec.booga.application.service.ResultService;
import com.nornetec.booga.productstate.ProductStateService;
import com.nornetec.chops.ChopsClient;
import com.nornetec.sereia.service.DeviceListService;
import com.google.common.collect.ImmutableMap;

import fi.iki.elonen.NanoHTTPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonServer extends NanoHTTPD
{


    private static final Logger logger = LoggerFactory.getLogger( JsonServer.class );


    /**
     * Keyed by URI prefix; ImmutableMap keeps insertion order, so serve checks the prefixes in the
     * order given in the constructor.
     */
    ImmutableMap<String, BaseRequestHandler> fandangoRequestHandlers;


    public JsonServer( final ResultService resultService, final DeviceListService deviceListService, final ProductStateService productStateService, final ChopsClient chopsClient, AbstractMainActivity mainActivity )
    {
        // Binds to localhost only, so just processes on the device can connect. The port is 8487
        // unless the setting jsonServer.port names another.
        super( "localhost", Integer.getInteger( "jsonServer.port", 8487 ) );

        fandangoRequestHandlers = ImmutableMap.of( "/v1/result-storage", new ResultStorageHandler( resultService, mainActivity ),
                                                   "/v1/product-state", new ProductStateHandler( productStateService, chopsClient ),
                                                   "/v1/devices", new DevicesHandler( deviceListService, mainActivity ) );
    }


    @Override
    public Response serve( final IHTTPSession session )
    {
        String path = session.getUri();

        for( String handlerPrefix : fandangoRequestHandlers.keySet() )
        {
            // This is a plain string prefix test. "/v1/devices/search" leaves "/search" and
            // "/v1/devices" leaves "". "/v1/devicesX" also matches, leaving "X", which finds no
            // pattern and gets 500.
            if( path.startsWith( handlerPrefix ) )
            {
                String handlerPath = path.substring( handlerPrefix.length() );
                logger.trace( "request on path '{}' matched prefix, handlerPath '{}'", path, handlerPath );

                BaseRequestHandler requestHandler = fandangoRequestHandlers.get( handlerPrefix );
                Response r = requestHandler.handleRequest( session, handlerPath );
                // These headers are also added to error responses from the handler, so no response
                // under a known prefix is cached.
                r.addHeader( "Cache-Control", "no-cache, no-store, must-revalidate"); // HTTP 1.1.
                r.addHeader( "Pragma" , "no-cache");
                return r;
            }
        }

        logger.warn( "no handler for '{}'", path );

        return new Response( Response.Status.NOT_FOUND, "text/plain", "" );
    }






}
