/*
 * Holds a map of named values that can be parsed from and written back to query-string text such
 * as a=1&b=2. put, get and remove trim names, values are kept as given. The encoding overloads
 * URL-encode on store and URL-decode on read, so a value stored with an encoding should be read
 * with the same one. The map can also be exported as JSON, cleared, blanked or cloned. Most
 * failures are logged and swallowed rather than thrown.
 */
package m.client.android.library.core.common;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import m.client.android.library.core.utils.PLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parameters implements Serializable, Cloneable {
    private String TAG = "Parameters";

    /**
     * clone gives each copy its own map; values are typed Object, but the text and list methods
     * cast them to String.
     */
    private HashMap<String, Object> parameters = new HashMap<String, Object>();

    public Parameters() {
        // do nothing
    }

    public Parameters(String rawdata) {
        parse(rawdata);
    }

    /**
     * Splits on '&' (StringTokenizer skips empty pieces, so a=1&&b=2 yields two tokens), then each
     * token at its first '=', so k=x=y stores key k with value x=y. Existing entries stay and a
     * repeated key keeps its last value. A token without '=' makes substring(0, -1) throw; the
     * catch logs it and later tokens are lost, so a=1&b&c=3 stores only a.
     */
    protected void parse(String szParam) {
        if (szParam != null && !szParam.equals("")) {
            try {
                StringTokenizer st = new StringTokenizer(szParam, "&");
                while (st.hasMoreTokens()) {
                    String retToken = st.nextToken();
                    String name = retToken.substring(0, retToken.indexOf('='));
                    String value = retToken.substring(retToken.indexOf('=') + 1);

                    parameters.put(name.trim(), value);
                }
            } catch (Exception e) {
                PLog.printTrace(e);
                PLog.i(TAG, e.toString());
            }
        }
    }

    public int size() {
        return parameters.size();
    }

    public boolean isEmpty() {
        return parameters.isEmpty();
    }

    /**
     * A null name throws NullPointerException from trim; a missing name returns null.
     */
    public Object getParam(String name) {
        return parameters.get(name.trim());
    }

    /**
     * @param encoding EUC-KR, UTF-8, ...
     */
    public Object getParam(String name, String encoding) {
        // A missing name or a non-String value makes decode or the cast throw into the catch, so
        // ret comes back unchanged.
        String ret = "";
        try {
            ret = URLDecoder.decode((String) parameters.get(name.trim()), encoding);
        } catch (Exception e) {
            PLog.printTrace(e);
        }
        return ret;
    }

    public String getParamString() {
        // HashMap order is unspecified, so pairs may not come out in parsed order; the last '&' is
        // cut, so an empty map gives an empty result. A non-String value ends the loop in the
        // catch with the pairs before it.
        StringBuffer sb = new StringBuffer();
        try {
            for (Iterator<String> iter = parameters.keySet().iterator(); iter.hasNext(); ) {
                String key = iter.next();

                String value = (String) parameters.get(key);
                sb.append(key);
                sb.append("=");
                sb.append(value);
                sb.append("&");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1); // remove '&' at last
            }
        } catch (Exception e) {
            PLog.printTrace(e);
        }

        return sb.toString();
    }

    /**
     * @param encoding EUC-KR, UTF-8, ...
     */
    public String getParamString(String encoding) {
        StringBuffer sb = new StringBuffer();
        try {
            for (Iterator<String> iter = parameters.keySet().iterator(); iter.hasNext(); ) {
                String key = iter.next();

                String value = (String) parameters.get(key);
                sb.append(key);
                sb.append("=");
                // Decoding undoes putParam with the same encoding: stored a+b comes out as a b.
                sb.append(URLDecoder.decode(value, encoding));
                sb.append("&");
            }

            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1); // remove '&' at last
            }
        } catch (Exception e) {
            PLog.printTrace(e);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getParamString();
    }

    public String toString(String encoding) {
        return getParamString(encoding);
    }

    public void putParam(String name, Object value) {
        parameters.put(name.trim(), value);
    }

    /**
     * @param encoding EUC-KR, UTF-8, ...
     */
    public void putParam(String name, Object value, String encoding) {
        try {
            // Stores the encoded form, e.g. a b in UTF-8 becomes a+b. A non-String value or
            // unknown encoding stores nothing, so any earlier value for the name remains.
            parameters.put(name.trim(), URLEncoder.encode((String) value, encoding));
        } catch (Exception e) {
            PLog.printTrace(e);
        }
    }

    public void putParams(String szParams) {
        // Merges rather than replaces, since parse adds to the current map.
        parse(szParams);
    }

    public String listAllParameters() {
        Set<Map.Entry<String, Object>> entrySet = parameters.entrySet();
        JSONObject jsonResult = new JSONObject();
        JSONObject jsonMap = new JSONObject();
        JSONArray arrKeys = new JSONArray();

        try {
            // status starts as FAIL and becomes SUCCESS only after every value casts to String;
            // otherwise the result holds only status FAIL, without keys or values.
            jsonResult.put("status", "FAIL");
            String key;
            String value;
            for (Iterator<Map.Entry<String, Object>> itr = entrySet.iterator(); itr.hasNext(); ) {
                Map.Entry<String, Object> entry = itr.next();
                key = entry.getKey();
                value = (String) entry.getValue();

                jsonMap.put(key, value);
                arrKeys.put(key);
            }
            jsonResult.put("status", "SUCCESS");
            jsonResult.put("keys", arrKeys);
            jsonResult.put("values", jsonMap);
        } catch (Exception e) {

        }
        return jsonResult.toString();
    }

    public String clearParameters() {
        JSONObject jsonKeys = new JSONObject();
        parameters.clear();
        try {
            jsonKeys.put("status", "SUCCESS");
        } catch (JSONException e) {
        }
        return jsonKeys.toString();
    }

    public String resetAllParameters() {
        Set<String> keySet = parameters.keySet();
        boolean bSuccess = true;
        JSONObject jsonKeys = new JSONObject();

        try {
            String key;
            for (Iterator<String> itr = keySet.iterator(); itr.hasNext(); ) {
                key = itr.next();

                // Replacing the value of a key already present is not a structural change to a
                // HashMap, so writing during the keySet iteration does not throw
                // ConcurrentModificationException; every key stays, holding empty text.
                putParam(key, "");
            }

        } catch (Exception e) {
            bSuccess = false;
        }

        try {
            if (bSuccess) {
                jsonKeys.put("status", "SUCCESS");
            } else {
                jsonKeys.put("status", "ERROR");
            }
        } catch (JSONException e) {
        }
        return jsonKeys.toString();
    }

    public String toJSONString() {
        return toJSON().toString();
    }

    public JSONObject toJSON() {
        Set<String> keys = parameters.keySet();
        Iterator<String> iterator = keys.iterator();
        JSONObject json = new JSONObject();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                // Values go in uncast, unlike the text methods, so non-String values keep their
                // type; a key whose put throws JSONException is printed and skipped.
                json.put(key, parameters.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    public void remove(String name) {
        parameters.remove(name.trim());
    }

    public void removeAll() {
        parameters.clear();
    }

    public Set getParamKeys() {
        // A live view of the map's keys: removing through it removes entries.
        return parameters.keySet();
    }

    public boolean containsKey(String key) {
        // Does not trim, unlike getParam: with a stored, containsKey(" a") is false while
        // getParam(" a") finds it.
        return parameters.containsKey(key);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The map is copied, so put or remove on the clone leaves the original alone, but
        // HashMap.clone is shallow and value objects stay shared.
        Parameters objParams = (Parameters) super.clone();
        objParams.parameters = (HashMap<String, Object>) this.parameters.clone();
        return objParams;
    }

}
