/*
 * Serves the product state as JSON for the root path of its prefix, optionally followed by a
 * numeric "_" query parameter.
 */
package com.nornetec.booga.application.jsbridge.impl;

import com.nornetec.booga.productstate.ProductStateService;
import com.nornetec.chops.ChopsClient;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;
import java.util.Map;

public class ProductStateHandler extends BaseRequestHandler
{


    private final ChopsClient          chopsClient;
    private final ProductStateService  productStateService;


    public ProductStateHandler( final ProductStateService productStateService, final ChopsClient chopsClient )
    {
        this.productStateService = productStateService;
        this.chopsClient = chopsClient;

        // The captured "/" group is passed in but not used. The base class turns an empty
        // remainder or a bare query into "/" before matching.
        addMatcher( "^(\\/)(?:\\?_=\\d+)?$", "productState" );
    }


    public NanoHTTPD.Response productState( final List<String> pathMatches, final Map<String, String> parameters )
    {
        return jsonResult( productStateService.getProductStateAsJson() );
    }
}
