/*
 * Sends params as a URL-encoded form POST over HttpURLConnection and returns the status, body and
 * headers in an InstantorResponse. Basic auth and extra headers are optional and are fixed at
 * construction. Failures are turned into a response rather than thrown. If the normal body cannot
 * be read, the error stream is used. If that also fails, the body is a stack trace. Any other
 * failure gives status 499. The timeouts can be set before each request.
 */
package com.jaldario.api.impl;

import com.jaldario.api.InstantorException;
import com.jaldario.api.InstantorParams;
import com.jaldario.api.InstantorRequest;
import com.jaldario.api.InstantorResponse;
import com.jaldario.api.elements.InstantorAdditionalParameters;
import com.jaldario.api.elements.InstantorParam;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

public class InstantorRequestPostImpl implements InstantorRequest
{
    protected final String url;
    protected final String auth;
    protected final Map<String,List<String>> headers;
    /**
     * Milliseconds; 60 seconds by default.
     */
    private int connectionTimeout = 60 * 1000;
    /**
     * Milliseconds; 300 seconds by default.
     */
    private int readTimeout       = 300 * 1000;
	public InstantorRequestPostImpl(String url,
	                                String username,
	                                String password,
	                                Map<String,List<String>> headers)
	{
	    this.url = url;
	    this.headers = headers;

        // Both parts are needed; if either is null, no Authorization header is sent.
        if(username == null || password == null)
        {
            auth = null;
        }
		else
		{
        	// For example, user "user" and password "pw" give "Basic dXNlcjpwdw==".
        	byte[] unencoded = (username + ":" + password).getBytes(Charset.forName("ISO-8859-1"));
			auth = "Basic " + DatatypeConverter.printBase64Binary(unencoded);
		}
	}

    public InstantorRequestPostImpl(String url,Map<String,List<String>> headers)
    {
        this(url,null,null,headers);
    }

    public InstantorRequestPostImpl(String url,
                                    String username,
                                    String password)
    {
        this(url,username,password,null);
    }

    public InstantorRequestPostImpl(String url)
    {
        this(url,null,null);
    }

    public static byte[] createPost(InstantorParams params, InstantorAdditionalParameters additionalParams)
	{
		try
		{
			// A LinkedHashMap keeps the getParams order. An additional parameter with a standard
			// name overwrites that value but keeps its original position.
			Map<String,String> map = new LinkedHashMap<String, String>();
			for(InstantorParam iP : params.getParams())
				map.put(iP.getParamName(), iP.toString());

			if(additionalParams!=null)
			    map.putAll(additionalParams.getAdditionalParameters());

			StringBuilder sb = new StringBuilder();
			// Keys and values are encoded as UTF-8, so a space becomes "+" and "&" becomes "%26".
			for(Map.Entry<String,String> e : map.entrySet())
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
			// Removes the trailing '&'. getParams always supplies seven entries, so the builder is
			// never empty here.
			sb.setLength(sb.length() - 1);

			return sb.toString().getBytes("UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	private static byte[] readFullyAndClose(InputStream is)
			throws IOException
	{
		// Returning null lets the caller tell that the connection had no error stream.
		if(is == null)
			return null;
		
		is = new BufferedInputStream(is);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try
		{
			int b;
			while((b = is.read()) != -1)
				baos.write(b);
		}
		finally
		{
			// The stream is closed even if a read fails.
			is.close();
		}
		
		return baos.toByteArray();
	}
	
	@Override
	public String request(InstantorParams params, InstantorAdditionalParameters additionalParams)
			throws InstantorException
	{
		InstantorResponse response = requestTracking(params, additionalParams);
		try {
			// The body is decoded as UTF-8 whatever Content-Type the server sent.
			return new String(response.body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private void addHeaders(HttpURLConnection conn)
	{
        if(headers==null) return;
		for(Map.Entry<String,List<String>> entry : headers.entrySet())
        {
            // A bad entry throws, but headers already added to this connection stay.
            if(entry.getKey()==null)
                throw new IllegalArgumentException("Header key cannot be null!");
			if(entry.getValue()==null)
				throw new IllegalArgumentException("Values for header ["+entry.getKey()+"] cannot be null!");
			for(String value : entry.getValue())
                conn.addRequestProperty(entry.getKey(), value);
        }
	}

    @Override
    public InstantorResponse requestTracking(InstantorParams params, InstantorAdditionalParameters additionalParams)
            throws InstantorException
    {
        try
        {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Set before the custom headers, so an "Authorization" entry in the headers map adds a
            // further value rather than replacing this one.
            if(auth!=null)
            	conn.setRequestProperty("Authorization", auth);
            addHeaders(conn);

            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(readTimeout);
            // Enabling output makes HttpURLConnection send a POST when the output stream is
            // requested.
            conn.setDoOutput(true);

            OutputStream out = conn.getOutputStream();
            try
            {
                out.write(createPost(params,additionalParams));
                out.flush();
            }
            finally
            {
                // A failure on close is ignored so that it does not replace the outcome of the
                // write.
                try
                {
                    out.close();
                }
                catch(IOException e)
                {
                } /* IGNORE */
            }

            // For a status of 400 or above, getInputStream throws and the server's body is in the
            // error stream.
            int code = conn.getResponseCode();
            byte[] body = null;

            try
            {
            	body = readFullyAndClose(conn.getInputStream());
            }
            catch(Exception e)
            {
            	try
            	{
					body = readFullyAndClose(conn.getErrorStream());
					// With no error stream, the original exception is rethrown so that the catch
					// below records its stack trace as the body.
					if(body == null) throw e;
            	}
            	catch(Exception e2)
            	{
            		StringWriter sw = new StringWriter();
                    e2.printStackTrace(new PrintWriter(sw));
            		body = sw.toString().getBytes(Charset.forName("UTF-8"));
            	}
            }

            Map<String, List<String>> headers = conn.getHeaderFields();
	        return new InstantorResponse(code,body,headers);
        }
        catch(Exception e)
        {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            byte[] body =  sw.toString().getBytes(Charset.forName("UTF-8"));
            // Status 499 is set locally to mark a client-side failure; no server header map is
            // available, so an empty one is used.
            return new InstantorResponse(499,body,new HashMap<String,List<String>>());
        }
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * The value is read on each requestTracking call, so it applies to later requests.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
