package m.client.android.library.core.networks.http;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import m.client.android.library.core.utils.PLog;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class RequestParams {
	/**
	 * Used both for the query string and for the form entity.
	 */
	private String  					ENCODING	= "UTF-8";
	/**
	 * ConcurrentHashMap rejects null keys and values, so put with either throws
	 * NullPointerException. Parameter order on output is not insertion order.
	 */
	private ConcurrentHashMap<String, String> urlParams;

    public RequestParams() {
        init();
    }
    
    public RequestParams(String encodingType) {
    	init();
    	ENCODING = encodingType;
    }
    
    public RequestParams(String paramString, String encodingType) {
        init();
        ENCODING = encodingType;
        parseParamString(paramString);
    }

    /**
     * Adds a key/value string pair to the request.
     *
     * @param key the key name for the new param.
     * @param value the value string for the new param.
     */
    public void put(String key, String value) {
    	urlParams.put(key, value);
    }

    /**
     * Returns the value associated with the given key in this mapping,
     * or null if the mapping contains no mapping for the key.
     * @param key key whose associated value is to be returned.
     */
    public Object get(String key) {
        return urlParams.get(key);
    }
    
    /**
     * Returns the enumeration of keys.
     */
    public Enumeration<String> getKeys() {
        return urlParams.keys();
    }

    /**
     * Removes the mapping for this key from this map if present.
     * @param key
     */
    public void remove(String key) {
    	urlParams.remove(key);
    }
    
    // "name=value&name=value" 형식의 문자열을 파싱하여 파라미터로 추가
    public void parseParamString (String szParam ) {
    	
		String retToken = null;
		StringTokenizer st = null;
		try {
			
			st = new StringTokenizer( szParam, "&" );
			while( st.hasMoreTokens() ) {
				
				retToken = st.nextToken();
				
				// '='가 없는 토큰은 무시
				if( retToken.indexOf( '=' ) > -1 ) {
					// Splits at the first '=': "a=b=c" gives key "a" and value "b=c", and "a="
					// gives an empty value. Values are stored as given, not URL-decoded. A
					// repeated key keeps the last value, and "&&" produces no empty token.
					urlParams.put( retToken.substring( 0, retToken.indexOf( '=' ) ), retToken.substring( retToken.indexOf('=') + 1 ) );
				}
			}
		} catch(Exception e) {
			// A null szParam lands here and adds nothing.
			PLog.printTrace(e);
		}
		retToken 	= null;
		st 			= null;
	}

    /**
     * Returns all request parameters as a URL-encoded string
     */
    public String getParamString() {
    	
    	// Percent-encodes with ENCODING, so {q: "a b"} becomes "q=a+b".
    	return URLEncodedUtils.format(this.getParamsList(), ENCODING);
    }
    
    public HttpEntity getEntity() {
    	
    	HttpEntity entity = null;
    	try {
    		// An unsupported ENCODING makes this method return null.
    		entity = new UrlEncodedFormEntity(this.getParamsList(), ENCODING);
		} catch (UnsupportedEncodingException e) {
			PLog.printTrace(e);
		}
    	
    	return entity;
    }

    public int getParamsCount() {
    	return urlParams.size();
    }
    
    private void init() {
    	urlParams = new ConcurrentHashMap<String, String>();
    }
    
    private List<BasicNameValuePair> getParamsList() {
        List<BasicNameValuePair> lparams = new LinkedList<BasicNameValuePair>();

        for (Map.Entry<String, String> entry : urlParams.entrySet()) {
            lparams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        return lparams;
    }
}
