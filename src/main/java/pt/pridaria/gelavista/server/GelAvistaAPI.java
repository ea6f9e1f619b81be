/*
 * Runs server requests on a background executor and turns each JSON reply into a GGAsyncTaskResult
 * for the listener given at construction. backgroundTask picks the work from the first argument.
 * ACTION_SYNC downloads specs and then avists, replacing the local tables in LocalDB.
 * ACTION_POSTJSON posts caller-supplied data to a caller-supplied path. ACTION_REPORT_AVIST posts
 * report data with the attached bitmaps. Every request goes to SERVER_URL and carries a token
 * Authorization header when the session holds a token. The bitmap list from setFiles2Upload is
 * state shared across calls, so it must be set before execution for files to be sent.
 */
package pt.pridaria.gelavista.server;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.server.GGAsyncExecutor;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.cytafen.core.ggutils.server.GGHTTPClient;
import pt.pridaria.gelavista.sqlite.LocalDB;
import pt.pridaria.gelavista.utils.GASession;

public class GelAvistaAPI extends GGAsyncExecutor {

    public static final String ACTION_SYNC = "1";    //sync catalogo
    public static final String ACTION_POSTJSON = "99";
    public static final String ACTION_REPORT_AVIST = "2";
    /**
     * Read once when the class loads, so the system property must be set before first use;
     * changing it later has no effect.
     */
    private static final String SERVER_URL = System.getProperty("gelavista.server", "https://gelavista-app.ipma.pt");
    private static final String API_DOWNLOADSPECS = "/api/specs";
    private static final String API_DOWNLOADAVISTS = "/api/avists";
    private static final String API_ADDAVIST = "/api/addavist";
    public static final String RETURN_JSONOBJECT = "JSOBJECT";
    public static final String RETURN_JSONARRAY = "JSARRAY";
    /**
     * When non-null, postdata switches from the plain JSON post to the data-and-files post;
     * send_avist_data passes it whether null or not.
     */
    private ArrayList<Bitmap> _files2upload;
    private final Context _ctx;
    public void setFiles2Upload(ArrayList<Bitmap> files) {_files2upload = files;}
    public GelAvistaAPI(final GGAsyncTaskListener_v2 listener, Context ctx) {
        super(listener);
        _ctx = ctx;
    }

    /**
     * Plain concatenation with no separator added, so the path needs its own leading slash, e.g.
     * "/a.jpg" becomes SERVER_URL + "/a.jpg".
     */
    public static String getPicURL(String path) {
        return SERVER_URL+path;
    }

    /**
     * ArrayList with headers for POST method
     *
     * @return ArrayList with headers for POST method
     */
    private ArrayList<Pair<String, String>> postHeaders() {
        ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>() {{
            add(new Pair<String, String>("Content-Type", "application/json"));
            add(new Pair<String, String>("Accept", "application/json"));
        }};
        // The token is read from the session on every request, so a token change between requests
        // is picked up; with no token the request goes out without Authorization.
        final String token = GASession.getSession(_ctx).getToken();
        if (token != null)
            headers.add(new Pair<>("Authorization", "Token " + token));
        return headers;
    }

    /**
     * Expects a reply shaped like {"error":{"code":…,"extra":…}}; if either field is missing or of
     * the wrong type, the exception is logged and code 0 is returned instead.
     */
    private GGAsyncTaskResult buildErrorObj(JSONObject resObj) {
        try {
            JSONObject error = resObj.getJSONObject("error");
            return GGAsyncTaskResult.newErrorResponse(error.getInt("code"),error.getString("extra"));
        } catch (JSONException e) {
            GGLogger.log_exception(getClass(),e);
            return GGAsyncTaskResult.newErrorResponse(0,"Unown error");
        }
    }

    /**
     * Returns a success for status 1 and a server error via buildErrorObj for any other status. A
     * null response becomes a connection error. returntype decides how "result" is read:
     * RETURN_JSONARRAY gives a JSONArray, RETURN_JSONOBJECT gives a JSONObject, and any other
     * value gives a String.
     */
    private GGAsyncTaskResult postdata(final String url, final String data, String returntype) {
        Pair<Integer, String> res;
        if (_files2upload != null) {
            // The file post sends only the Authorization header, without the JSON Content-Type and
            // Accept pairs; headers stays null when there is no token.
            ArrayList<Pair<String, String>> headers = null;
            final String token = GASession.getSession(_ctx).getToken();
            if (token != null)
                headers = new ArrayList<Pair<String, String>>() {{
                    add(new Pair<String, String>("Authorization", "Token " + token));
                }};
            res = GGHTTPClient.post_data_and_files(SERVER_URL+url, data, _files2upload, headers);
        } else
            res = GGHTTPClient.post(SERVER_URL + url, data, postHeaders());
        if (res != null) {
            try {
                JSONObject resObj = new JSONObject(res.second);
                if (resObj.getInt("status") == 1) {
                    // A JSON null "result" gives a success with a null payload whatever returntype
                    // was asked for.
                    if (resObj.isNull("result"))
                        return GGAsyncTaskResult.newSuccessResponse(null);
                    else {
                        if (returntype.equals(RETURN_JSONARRAY))
                            return GGAsyncTaskResult.newSuccessResponse(resObj.getJSONArray("result"));
                        else if (returntype.equals(RETURN_JSONOBJECT))
                            return GGAsyncTaskResult.newSuccessResponse(resObj.getJSONObject("result"));
                        else
                            return GGAsyncTaskResult.newSuccessResponse(resObj.getString("result"));
                    }
                } else
                    return buildErrorObj(resObj);
            } catch (JSONException e) {
                GGLogger.log_exception(getClass(),e);
                // An unparsable body, or a "result" whose type does not match returntype, ends
                // here as error code 1 with no message, apart from server errors and connection
                // errors.
                return GGAsyncTaskResult.newErrorResponse(1,null);
            }
        } else
            return GGAsyncTaskResult.newConnErrorResponse();
    }

    /**
     * On status 1 this clears t_specs, inserts one row per downloaded spec, then chains into
     * get_avists. The result of an ACTION_SYNC is therefore the avists outcome whenever the specs
     * step succeeds.
     */
    private GGAsyncTaskResult get_specs() {
        Pair<Integer, String> res = GGHTTPClient.post(SERVER_URL+API_DOWNLOADSPECS, "", postHeaders());
        if (res != null) {
            try {
                JSONObject jres = new JSONObject(res.second);
                if (jres.getInt("status") == 1) {
                    JSONArray specs = jres.getJSONArray("result");
                    LocalDB localDB = new LocalDB(_ctx);
                    localDB.deleteTableData(LocalDB.TABLE_SPECS);
                    for (int i = 0; i < specs.length(); i++) {
                        ContentValues cv = new ContentValues();
                        JSONObject spec = specs.getJSONObject(i);
                        cv.put(LocalDB.COLUMN_SPEC_SERVERID.getName(), spec.getLong("id"));
                        cv.put(LocalDB.COLUMN_SPEC_NAME.getName(), spec.getString("name"));
                        cv.put(LocalDB.COLUMN_SPEC_DESCR.getName(), spec.getString("desc"));
                        // JSON booleans are stored as 1 or 0 because the columns are INTEGER NOT
                        // NULL and the LocalDB queries filter on "=1".
                        cv.put(LocalDB.COLUMN_SPEC_AVALABLE_FOR_AVIST.getName(), spec.getBoolean("avist") ? 1 : 0);
                        cv.put(LocalDB.COLUMN_SPEC_AVALABLE_FOR_INFO.getName(), spec.getBoolean("info") ? 1 : 0);
                        cv.put(LocalDB.COLUMN_SPEC_PICS.getName(), spec.getString("pics"));
                        cv.put(LocalDB.COLUMN_SPEC_POSITION.getName(), spec.getString("pos"));
                        cv.put(LocalDB.COLUMN_SPEC_ITALICNAME.getName(), spec.getBoolean("ital") ? 1 : 0);
                        cv.put(LocalDB.COLUMN_SPEC_SHOWICON.getName(), spec.getBoolean("sico") ? 1 : 0);
                        // "ico" is optional; when it is JSON null the column is left out of the
                        // insert and stays SQL NULL.
                        if (!spec.isNull("ico"))
                            cv.put(LocalDB.COLUMN_SPEC_ICON.getName(), spec.getString("ico"));
                        localDB.getDB().insert(LocalDB.TABLE_SPECS, null, cv);
                    }
                    localDB.close();
                    return get_avists();
                } else
                    return GGAsyncTaskResult.newErrorResponse(1, "Could not read data form server");
            } catch (JSONException e) {
                GGLogger.log_exception(getClass(),e);
            }
        }
        // Reached both when the response is null and after a logged JSONException, so both are
        // reported as a connection error.
        return GGAsyncTaskResult.newConnErrorResponse();
    }

    /**
     * Clears the avists and join tables together, then inserts each avist keyed by its server id
     * "i". It adds one join row per spec id in its "sp" array. The join rows store server ids,
     * which is what the LocalDB queries compare against.
     */
    private GGAsyncTaskResult get_avists() {
        Pair<Integer, String> res = GGHTTPClient.post(SERVER_URL+API_DOWNLOADAVISTS, "", postHeaders());
        if (res != null) {
            try {
                JSONObject jres = new JSONObject(res.second);
                if (jres.getInt("status") == 1) {
                    JSONArray avists = jres.getJSONArray("result");
                    LocalDB localDB = new LocalDB(_ctx);
                    localDB.deleteTableData(LocalDB.TABLE_AVISTS);
                    localDB.deleteTableData(LocalDB.TABLE_AVISTSSPECS);
                    for (int i = 0; i < avists.length(); i++) {
                        ContentValues cv = new ContentValues();
                        JSONObject avist = avists.getJSONObject(i);
                        // Kept in a local so the same server id is written to the avist row and to
                        // every join row below.
                        long idavist = avist.getLong("i");
                        cv.put(LocalDB.COLUMN_AVIST_SERVERID.getName(), idavist);
                        cv.put(LocalDB.COLUMN_AVIST_DATETIME.getName(), avist.getLong("d"));
                        cv.put(LocalDB.COLUMN_AVIST_ONSEA.getName(), avist.getBoolean("zs") ? 1 : 0);
                        cv.put(LocalDB.COLUMN_AVIST_ONBEACH.getName(), avist.getBoolean("zb") ? 1 : 0);
                        cv.put(LocalDB.COLUMN_AVIST_LAT.getName(), avist.getDouble("lat"));
                        cv.put(LocalDB.COLUMN_AVIST_LON.getName(), avist.getDouble("lon"));
                        cv.put(LocalDB.COLUMN_AVIST_NAVISTS.getName(), avist.getInt("na"));
                        cv.put(LocalDB.COLUMN_AVIST_ATTACHS.getName(), avist.getString("att"));
                        cv.put(LocalDB.COLUMN_AVIST_OBS.getName(), avist.getString("obs"));

                        localDB.getDB().insert(LocalDB.TABLE_AVISTS, null, cv);
                        JSONArray sps = avist.getJSONArray("sp");
                        for (int a = 0; a < sps.length(); a++) {
                            ContentValues cvsp = new ContentValues();
                            cvsp.put(LocalDB.COLUMN_AVISTSPEC_AVISTID.getName(), idavist);
                            cvsp.put(LocalDB.COLUMN_AVISTSPEC_SPECID.getName(), sps.getLong(a));
                            localDB.getDB().insert(LocalDB.TABLE_AVISTSSPECS, null, cvsp);
                        }
                    }
                    localDB.close();
                    return GGAsyncTaskResult.newSuccessResponse(null);
                } else
                    return GGAsyncTaskResult.newErrorResponse(1, "Could not read data form server");
            } catch (JSONException e) {
                GGLogger.log_exception(getClass(),e);
            }
        }
        return GGAsyncTaskResult.newConnErrorResponse();
    }

    /**
     * Only status 1 counts as success. A null response, any other status, or a JSON parse failure
     * all return a connection error, and no server error details are read.
     */
    private GGAsyncTaskResult send_avist_data(String data) {
        try {
            Pair<Integer, String> res;
            final String token = GASession.getSession(_ctx).getToken();
            ArrayList<Pair<String,String>> headers=null;
            if (token!=null)
                headers=new ArrayList<Pair<String,String>>() {{add(new Pair<>("Authorization","Token "+token));}};
            res = GGHTTPClient.post_data_and_files(SERVER_URL + API_ADDAVIST, data, _files2upload,headers);
            if (res != null) {
                JSONObject jres = new JSONObject(res.second);
                if (jres.getInt("status") == 1) {
                    return GGAsyncTaskResult.newSuccessResponse(null);
                }
            }
        } catch (JSONException e) {
            GGLogger.log_exception(getClass(),e);
        }
        return GGAsyncTaskResult.newConnErrorResponse();
    }

    @Override
    protected GGAsyncTaskResult backgroundTask(String... strings) {
        // strings[0] must be a non-null action code. ACTION_POSTJSON needs the path in [1], the
        // body in [2] and an optional return type in [3], which defaults to RETURN_JSONOBJECT.
        // ACTION_REPORT_AVIST needs the data in [1]. Any other code yields a connection error.
        if (strings[0].equals(ACTION_SYNC))
            return get_specs();
        else if (strings[0].equals(ACTION_POSTJSON))
            return postdata(strings[1], strings[2],(strings.length>3?strings[3]:RETURN_JSONOBJECT));
        else if (strings[0].equals(ACTION_REPORT_AVIST))
            return send_avist_data(strings[1]);
        return GGAsyncTaskResult.newConnErrorResponse();
    }
}
