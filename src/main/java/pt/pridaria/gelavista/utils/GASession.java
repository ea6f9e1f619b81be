/*
 * Holds a login session of token, user name and e-mail, both as an immutable value object and as
 * entries in the private "prefs_sess" preferences. setSession writes all three fields, or wipes
 * them when the token is null, clearSession removes them, and getSession reads them back.
 * getSession never returns null; with nothing stored, each getter returns null, so callers test
 * getToken() to know whether a session exists.
 */
package pt.pridaria.gelavista.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class GASession
{
    private static final String PREFS_SESS          = "prefs_sess";
    private static final String PREFS_SESS_TOKEN    = "token";
    private static final String PREFS_SESS_NAME     = "uname";
    private static final String PREFS_SESS_EMAIL    = "uemail";

    private String token;
    private String uname;
    private String uemail;

    public GASession(String token, String uname, String uemail)
    {
        this.token = token;
        this.uname = uname;
        this.uemail = uemail;
    }

    public String getToken()
    {
        return token;
    }

    public String getUname()
    {
        return uname;
    }

    public String getUemail()
    {
        return uemail;
    }

    /**
     * A null token counts as a logout: the stored fields are removed through clearSession instead
     * of being overwritten. Name and e-mail are written even when null, and putString with null
     * removes that key.
     */
    public static void setSession(Context ctx, String sessToken, String uname, String uemail)
    {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS_SESS, Context.MODE_PRIVATE).edit();

        if(sessToken != null)
        {
            editor.putString(PREFS_SESS_TOKEN, sessToken);
            editor.putString(PREFS_SESS_NAME, uname);
            editor.putString(PREFS_SESS_EMAIL, uemail);
        }
        else
        {
            clearSession(ctx);
        }

        editor.apply();
    }

    public static void clearSession(Context ctx)
    {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS_SESS, Context.MODE_PRIVATE).edit();

        editor.remove(PREFS_SESS_TOKEN);
        editor.remove(PREFS_SESS_NAME);
        editor.remove(PREFS_SESS_EMAIL);

        editor.apply();
    }

    public static GASession getSession(Context ctx)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_SESS, Context.MODE_PRIVATE);

        // Fields missing from storage come back as null rather than as empty strings.
        return new GASession(prefs.getString(PREFS_SESS_TOKEN, null),
                             prefs.getString(PREFS_SESS_NAME, null),
                             prefs.getString(PREFS_SESS_EMAIL, null));
    }


}
