/*
 * Routes a path to a public method of the subclass by regular expression. Subclass constructors
 * register pattern and method-name pairs with addMatcher. handleRequest tries them in registration
 * order and collects the capture groups of the first full match. It then invokes that method
 * reflectively with the groups and the session's query parameters. The response and parameter
 * helpers are shared by the subclasses.
 */
package com.nornetec.booga.application.jsbridge.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetec.arielle.util.JsonUtil;
import com.google.common.base.Strings;

import fi.iki.elonen.NanoHTTPD;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseRequestHandler
{


    protected static final Logger logger = LoggerFactory.getLogger( BaseRequestHandler.class );

    protected static final String MIME_JSON = "application/json";

    protected static final ObjectMapper  mapper = JsonUtil.getCommonMapper();
    private              List<SelectorMatcher> selectorMatchers = new ArrayList<>();


    private class SelectorMatcher
    {


        public final Pattern pattern;
        public final Method  method;


        public SelectorMatcher( Pattern pattern, Method method )
        {
            this.pattern = pattern;
            this.method = method;
        }
    }

    public NanoHTTPD.Response handleRequest( NanoHTTPD.IHTTPSession session, String path )
    {

        // An empty remainder or a bare query string counts as the root, so "" and "?_=5" both
        // become "/" and can reach a root pattern.
        if( ( path.length() == 0 ) || path.startsWith( "?" ) )
        {
            path = "/";
        }

        for( SelectorMatcher selector : selectorMatchers )
        {
            Pattern pattern = selector.pattern;
            Matcher m = pattern.matcher( path );
            logger.trace( "trying pattern {}", pattern.pattern() );
            if( m.matches() )
            {
                logger.trace( "match with pattern {}", pattern.pattern() );
                List<String> matchesInPath = new ArrayList<>();
                // Groups start at 1 because group 0 is the whole match; an optional group that
                // took no part adds null.
                for( int i = 1; i <= m.groupCount(); i++ )
                {
                    String parameter = m.group( i );
                    matchesInPath.add( parameter );
                }

                logger.trace( "request handled with selector {}", selector.method.getName() );
                try
                {
                    // Handler exceptions arrive wrapped in InvocationTargetException, for example
                    // a NumberFormatException from integer(), and become an empty 500 response
                    // below.
                    return (NanoHTTPD.Response) selector.method.invoke( this, matchesInPath, session.getParms() );
                }
                catch( Exception e )
                {
                    logger.error( "could not invoke internal handler on path {}", path, e );
                    return new NanoHTTPD.Response( NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", "" );
                }
            }
        }

        // An unmatched path yields 500 here, not 404; JsonServer answers 404 only when no prefix
        // matches.
        logger.error( "not implemented request path {}", path );
        return new NanoHTTPD.Response( NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", "" );
    }

    /**
     * Method with this signature: {@code (List<String> groups, Map<String, String> parameters)}
     */
    protected void addMatcher( String pattern, String methodName )
    {
        Pattern p = Pattern.compile( pattern );
        Method m;
        try
        {
            // getMethod finds only public methods, looked up on the runtime subclass, with exactly
            // (List, Map) parameters. A missing one fails while the subclass is still being
            // constructed.
            m = getClass().getMethod( methodName, List.class, Map.class );
        }
        catch( NoSuchMethodException e )
        {
            throw new RuntimeException( "No such method " + methodName );
        }
        selectorMatchers.add( new SelectorMatcher( p, m ) );
    }


    protected NanoHTTPD.Response okResponse()
    {
        return new NanoHTTPD.Response( NanoHTTPD.Response.Status.OK, MIME_JSON, "" );
    }


    protected NanoHTTPD.Response jsonResult( String json )
    {
        return new NanoHTTPD.Response( NanoHTTPD.Response.Status.OK, MIME_JSON, json );
    }


    protected NanoHTTPD.Response badRequest()
    {
        return new NanoHTTPD.Response( NanoHTTPD.Response.Status.BAD_REQUEST, MIME_JSON, "" );
    }


    protected static int integer( String param, int defaultValue )
    {
        // A value that is present but not numeric, such as "ten", throws NumberFormatException
        // instead of falling back to the default.
        return param != null ? Integer.parseInt( param ) : defaultValue;
    }


    protected static String string( String param, String defaultValue )
    {
        return param != null ? param : defaultValue;
    }


    protected static String[] array( String param, String separator )
    {
        // The separator is a regular expression; null or "" gives an empty array, where "".split
        // would give one empty element.
        return Strings.isNullOrEmpty( param ) ? new String[0] : param.split( separator );
    }
}
