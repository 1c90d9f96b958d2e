/*
 * Keeps the agent's settings in one private SharedPreferences file and offers a typed getter and
 * setter for each key. get() creates one shared instance on first use and binds it to the
 * application context, so callers may pass any Context. Each setter writes with apply(), so the
 * new value is visible to later getters at once while the disk write runs in the background.
 * Getters fall back to a default when a key is absent, and the string setters store an empty
 * string in place of null.
 */
package com.alrivia.remoteagent.profile;

import android.content.Context;
import android.content.SharedPreferences;

public final class AgentProfile {
    public static final String PREFS = "agent_profile";

    /**
     * These key strings name the stored entries, so renaming one makes its saved value unreachable
     * and the getter returns its default.
     */
    public static final String KEY_AUTOSTART = "autostart";
    public static final String KEY_AUTOANSWER = "autoanswer";
    public static final String KEY_RINGING = "ringing";
    public static final String KEY_MSG_PERCENT = "msgpercent";
    public static final String KEY_PRESET_NOTES = "notes";

    // SIP account
    public static final String KEY_SIP_DOMAIN  = "sipdomain";
    public static final String KEY_SIP_USER    = "sipauthoruser";
    public static final String KEY_SIP_PASSWORD= "sippsd";
    public static final String KEY_SIP_PROXY   = "sipproxy";
    public static final String KEY_SIP_PROXY_TYPE = "sippxtype";
    public static final String KEY_SIP_PORT    = "sipport";
    public static final String KEY_AUDIO_CODECS = "acodecs";
    public static final String KEY_STUN_SERVER  = "stunserver";  // SIP STUN server

    /** User online status, persisted. */
    public static final String KEY_USER_STATUS  = "userstatus";

    public static final String KEY_GREETING_LIST    = "greetinglist_json";
    public static final String KEY_DISPOSITION_LIST = "disposition_json";

    /** 0 = proxy is domain, 1 = proxy is outbound proxy */
    public static final int PROXY_TYPE_DOMAIN = 0;
    public static final int PROXY_TYPE_PROXY  = 1;

    /**
     * All getters and setters read and write this one file, named by PREFS.
     */
    private final SharedPreferences prefs;
    /**
     * Written only inside the synchronized get(), so concurrent first calls cannot create two
     * instances.
     */
    private static AgentProfile instance;

    private AgentProfile(Context ctx) {
        // The application context lets this long-lived object avoid holding a reference to the
        // caller's Activity or Service.
        prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Only the first call uses ctx; every later call returns the existing instance and ignores its
     * argument.
     */
    public static synchronized AgentProfile get(Context ctx) {
        if (instance == null) instance = new AgentProfile(ctx);
        return instance;
    }

    /** Exposes the raw SharedPreferences. */
    public SharedPreferences raw() { return prefs; }

    // ── flags ─────────────────────────────────────────────────────────────────

    public boolean isAutoStart()           { return prefs.getBoolean(KEY_AUTOSTART, false); }
    /**
     * apply() queues the write asynchronously rather than blocking the caller as commit() would.
     */
    public void setAutoStart(boolean v)    { prefs.edit().putBoolean(KEY_AUTOSTART, v).apply(); }

    public boolean isAutoAnswer()          { return prefs.getBoolean(KEY_AUTOANSWER, false); }
    public void setAutoAnswer(boolean v)   { prefs.edit().putBoolean(KEY_AUTOANSWER, v).apply(); }

    /**
     * Ringing and the message-percent flag default to true when never set, while auto-start and
     * auto-answer default to false.
     */
    public boolean isRingtoneEnabled()       { return prefs.getBoolean(KEY_RINGING, true); }
    public void setRingtoneEnabled(boolean v){ prefs.edit().putBoolean(KEY_RINGING, v).apply(); }

    public boolean isShowMsgPercent()         { return prefs.getBoolean(KEY_MSG_PERCENT, true); }
    public void setShowMsgPercent(boolean v)  { prefs.edit().putBoolean(KEY_MSG_PERCENT, v).apply(); }

    public String getPresetNotes()       { return prefs.getString(KEY_PRESET_NOTES, ""); }
    public void setPresetNotes(String v) { prefs.edit().putString(KEY_PRESET_NOTES, v == null ? "" : v).apply(); }

    // ── SIP account ───────────────────────────────────────────────────────────

    public String getSipDomain()         { return prefs.getString(KEY_SIP_DOMAIN, ""); }
    /**
     * Domain, user, proxy and STUN server are trimmed before storing; password, notes, codecs and
     * the JSON lists are stored exactly as given, so spaces around a password are kept.
     */
    public void setSipDomain(String v)   { prefs.edit().putString(KEY_SIP_DOMAIN, v == null ? "" : v.trim()).apply(); }

    public String getSipUser()           { return prefs.getString(KEY_SIP_USER, ""); }
    public void setSipUser(String v)     { prefs.edit().putString(KEY_SIP_USER, v == null ? "" : v.trim()).apply(); }

    public String getSipPassword()       { return prefs.getString(KEY_SIP_PASSWORD, ""); }
    public void setSipPassword(String v) { prefs.edit().putString(KEY_SIP_PASSWORD, v == null ? "" : v).apply(); }

    public String getSipProxy()          { return prefs.getString(KEY_SIP_PROXY, ""); }
    public void setSipProxy(String v)    { prefs.edit().putString(KEY_SIP_PROXY, v == null ? "" : v.trim()).apply(); }

    public int getProxyType()            { return prefs.getInt(KEY_SIP_PROXY_TYPE, PROXY_TYPE_DOMAIN); }
    /**
     * Any int is stored as given, with no check against PROXY_TYPE_DOMAIN or PROXY_TYPE_PROXY.
     */
    public void setProxyType(int type)   { prefs.edit().putInt(KEY_SIP_PROXY_TYPE, type).apply(); }

    /**
     * Returns 5062 until a port has been saved.
     */
    public int getSipPort()              { return prefs.getInt(KEY_SIP_PORT, 5062); }
    public void setSipPort(int port)     { prefs.edit().putInt(KEY_SIP_PORT, port).apply(); }

    /**
     * The default is a semicolon-separated list with a trailing semicolon; setAudioCodecs(null)
     * stores "", and this getter then returns "" rather than the default.
     */
    public String getAudioCodecs()         { return prefs.getString(KEY_AUDIO_CODECS, "G711 uLaw/8000/1;G711 aLaw/8000/1;"); }
    public void setAudioCodecs(String v)   { prefs.edit().putString(KEY_AUDIO_CODECS, v == null ? "" : v).apply(); }

    public String getStunServer()          { return prefs.getString(KEY_STUN_SERVER, ""); }
    public void setStunServer(String v)    { prefs.edit().putString(KEY_STUN_SERVER, v == null ? "" : v.trim()).apply(); }

    /** Persisted user status, 0 by default; 2 = Busy. */
    public int getUserStatus()             { return prefs.getInt(KEY_USER_STATUS, 0); }
    public void setUserStatus(int status)  { prefs.edit().putInt(KEY_USER_STATUS, status).apply(); }

    /**
     * The JSON is kept as raw text and never parsed here; an unset list reads as "".
     */
    public String getGreetingListJson()        { return prefs.getString(KEY_GREETING_LIST, ""); }
    public void setGreetingListJson(String v)  { prefs.edit().putString(KEY_GREETING_LIST, v == null ? "" : v).apply(); }

    public String getDispositionJson()         { return prefs.getString(KEY_DISPOSITION_LIST, ""); }
    public void setDispositionJson(String v)   { prefs.edit().putString(KEY_DISPOSITION_LIST, v == null ? "" : v).apply(); }

    /** True if the minimum required SIP credentials are all set. */
    public boolean isAccountConfigured() {
        // A user or domain of only spaces, once trimmed by its setter, counts as missing; proxy,
        // password and port are not checked.
        return !getSipUser().isEmpty() && !getSipDomain().isEmpty();
    }
}
