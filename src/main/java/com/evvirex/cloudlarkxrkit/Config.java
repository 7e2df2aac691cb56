/*
 * Holds streaming settings with defaults, keeps them in the private SharedPreferences file
 * g_config, and can overwrite the encoding fields from preset groups. readFromCache and
 * saveToCache must use identical key strings, including the spellings userArq, coderate,
 * useFovRending and use10bitEncode. Renaming a key on one side silently falls back to the default
 * on the next read. QuickConfigWithDefaulSetup maps a level to a preset and calls QuickConfig,
 * which leaves ipd, roomHeight, vibrator, the server address and ARQ untouched.
 */
package com.evvirex.cloudlarkxrkit;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置类
 */
public final class Config {
    /**
     * Defaults to 0.064 (64 × 0.001) and is stored under the key ipd.
     */
    public float ipd = LK_CONFIG_DEFAULT_IPD;

    /**
     * Defaults to 0, since the constant is 0 × 0.01.
     */
    public float roomHeight = LK_CONFIG_DEFAULT_ROOM_HEIGHT;

    public boolean vibrator = DEFAULT_VIBRATOR;


    // 传输类型 larkStreamType_XXX  0~3
    public int streamType = LK_CONFIG_DEFAULT_STREAM_TYPE;

    /**
     * Off by default and in the Normal and Extreme presets; the Fast preset turns it on.
     */
    public boolean useH265 = LK_CONFIG_DEFAULT_USE_H265;

    // 10 bit 编码
    public boolean use10BitEncoder = LK_CONFIG_DEFAULT_USE_10BIT_ENCODER;

    // 快捷处理级别
    // QuickConfigLevel_XXX  0~4
    public int quickConfigLevel = DEFAULT_QUICK_CONFIG_LEVEL;

    // 码率
    public int biteRate = LK_CONFIG_DEFAULT_BITRATE;

    // 分辨率
    public float resulutionScale = DEFAULT_RESOLUTION_SCALE;

    // 是否允许重传
    public boolean enableResent = LK_CONFIG_DEFAULT_ENABLE_RESENT;

    // 上报 FEC 解码失败
    public boolean reportFecFailed = LK_CONFIG_DEFAULT_REPORT_FEC_FAILED;

    // 是否使用注视点渲染
    public boolean useFovRendering = DEFAULT_USE_FOVEATED_RENDERING;

    // 是否使用 ARQ
    public boolean useArq = DEFAULT_USE_ARQ;

    // 指定的服务器 IP
    public String serverIp = DEFAULT_SERVER_IP;

    // 指定的服务器端口
    public int serverPort = DEFAULT_SERVER_PORT;


    /**
     * These defaults serve twice: as field initializers and as the fallback readFromCache uses
     * when a key is missing.
     */
    public static final float   LK_CONFIG_DEFAULT_IPD                  = 64 *0.001F;
    public static final boolean LK_CONFIG_DEFAULT_USE_H265             = false;
    public static final boolean LK_CONFIG_DEFAULT_ENABLE_RESENT        = false;
    public static final boolean LK_CONFIG_DEFAULT_REPORT_FEC_FAILED    = false;
    public static final boolean LK_CONFIG_DEFAULT_USE_10BIT_ENCODER    = true;
    /**
     * 40 × 1000 = 40000, the same figure the Normal preset uses.
     */
    public static final int     LK_CONFIG_DEFAULT_BITRATE              = 40 * 1000;
    public static final float   LK_CONFIG_DEFAULT_ROOM_HEIGHT          = 0   * 0.01F;
    /**
     * KCP, value 3, which matches the Normal preset and the default quick level.
     */
    public static final int     LK_CONFIG_DEFAULT_STREAM_TYPE          = Config.larkStreamType_KCP;


    public final static float DEFAULT_RESOLUTION_SCALE                = 1.f;
    public final static boolean DEFAULT_USE_ARQ                       = true;
    public final static boolean DEFAULT_VIBRATOR                      = true;
    public final static boolean DEFAULT_USE_FOVEATED_RENDERING        = true;
    /**
     * Normal (3). Its preset equals the field defaults, so a fresh Config already matches it.
     */
    public final static int DEFAULT_QUICK_CONFIG_LEVEL                = Config.QuickConfigLevel_Normal;
    public final static String DEFAULT_SERVER_IP                      = "";
    public final static int DEFAULT_SERVER_PORT                       = 8181;


    /**
     * Manual and Auto have no preset group; QuickConfigWithDefaulSetup only records them in
     * quickConfigLevel.
     */
    public final static int QuickConfigLevel_Manual                    = 0;
    public final static int QuickConfigLevel_Auto                      = 1;
    public final static int QuickConfigLevel_Fast                      = 2;
    public final static int QuickConfigLevel_Normal                    = 3;
    public final static int QuickConfigLevel_Extreme                   = 4;

    /**
     * Values for streamType, range 0 to 3; the presets use UDP and KCP.
     */
    public  final static int larkStreamType_UDP                        = 0;
    public  final static int larkStreamType_TCP                        = 1;
    public  final static int larkStreamType_THROTTLED_UDP              = 2;
    public  final static int larkStreamType_KCP                        = 3;

    /**
     * Empty because every field already takes its default from its initializer.
     */
    public Config(){

    }

    /**
     * Each getter falls back to its default when its key is absent. A key holding a different type
     * makes the getter throw ClassCastException. The catch then returns the fields read so far
     * plus defaults for the rest, so a partly loaded Config is possible.
     */
    public static Config readFromCache(Context context){
        Config config = new Config();
        try {
            // The file name and private mode must match saveToCache, or reads see only defaults.
            SharedPreferences preferences = context.getSharedPreferences("g_config", Context.MODE_PRIVATE);
            config.ipd = preferences.getFloat("ipd", LK_CONFIG_DEFAULT_IPD);
            config.roomHeight = preferences.getFloat("roomHeight", LK_CONFIG_DEFAULT_ROOM_HEIGHT);
            config.biteRate = preferences.getInt("coderate", LK_CONFIG_DEFAULT_BITRATE);
            config.vibrator = preferences.getBoolean("vibrator", DEFAULT_VIBRATOR);
            config.serverIp = preferences.getString("serverIP", DEFAULT_SERVER_IP);
            config.serverPort = preferences.getInt("serverPort", DEFAULT_SERVER_PORT);
            // The key is spelled userArq in both methods; changing one spelling orphans saved
            // values.
            config.useArq = preferences.getBoolean("userArq", DEFAULT_USE_ARQ);
            config.quickConfigLevel = preferences.getInt("quickConfigLevel", DEFAULT_QUICK_CONFIG_LEVEL);
            config.resulutionScale = preferences.getFloat("resolutionScale", DEFAULT_RESOLUTION_SCALE);
            config.biteRate = preferences.getInt("coderate", LK_CONFIG_DEFAULT_BITRATE);
            // Key useFovRending, spelled the same in saveToCache.
            config.useFovRendering = preferences.getBoolean("useFovRending", DEFAULT_USE_FOVEATED_RENDERING);
            config.streamType = preferences.getInt("streamType", LK_CONFIG_DEFAULT_STREAM_TYPE);
            config.useH265 = preferences.getBoolean("useH265", LK_CONFIG_DEFAULT_USE_H265);
            config.use10BitEncoder = preferences.getBoolean("use10bitEncode", LK_CONFIG_DEFAULT_USE_10BIT_ENCODER);
            config.reportFecFailed = preferences.getBoolean("reportFecFailed", LK_CONFIG_DEFAULT_REPORT_FEC_FAILED);
            config.enableResent = preferences.getBoolean("enableResent",LK_CONFIG_DEFAULT_ENABLE_RESENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Unlike readFromCache, exceptions here propagate. apply updates the in-memory preferences at
     * once and writes to disk in the background, so an immediate readFromCache sees the new
     * values.
     */
    public static void saveToCache(Context context,Config config){
        SharedPreferences.Editor editor = context.getSharedPreferences("g_config", Context.MODE_PRIVATE).edit();
        editor.putFloat("ipd", config.ipd);
        editor.putFloat("roomHeight", config.roomHeight);
        editor.putBoolean("vibrator", config.vibrator);
        editor.putString("serverIP", config.serverIp);
        editor.putInt("serverPort", config.serverPort);
        editor.putBoolean("userArq", config.useArq);
        editor.putInt("quickConfigLevel", config.quickConfigLevel);
        editor.putFloat("resolutionScale", config.resulutionScale);
        editor.putInt("coderate", config.biteRate);
        editor.putBoolean("useFovRending", config.useFovRendering);
        editor.putInt("streamType", config.streamType);
        editor.putBoolean("useH265", config.useH265);
        editor.putBoolean("use10bitEncode", config.use10BitEncoder);
        editor.putBoolean("reportFecFailed", config.reportFecFailed);
        editor.putBoolean("enableResent", config.enableResent);
        editor.apply();
    }

    @Override
    public String toString() {
        // enableResent appears under the label resent.
        return "Config{" +
                "ipd=" + ipd +
                ", roomHeight=" + roomHeight +
                ", vibrator=" + vibrator +
                ", serverIp='" + serverIp + '\'' +
                ", serverPort=" + serverPort +
                ", useArq=" + useArq +
                ", quickConfigLevel=" + quickConfigLevel +
                ", resulutionScale=" + resulutionScale +
                ", biteRate=" + biteRate +
                ", useFovRendering=" + useFovRendering +
                ", streamType=" + streamType +
                ", useH265=" + useH265 +
                ", use10BitEncoder=" + use10BitEncoder +
                ", reportFecFailed=" + reportFecFailed +
                ", resent=" + enableResent +
                '}';
    }

    /**
     * Preset of the encoding fields a quick level overwrites; QuickConfig copies each one into the
     * Config.
     */
    public static class QuickConfigGroup {
        public int level;
        public float scale;
        public int bitRate;
        public int streamType;
        public boolean useH265;
        public boolean use10BitEncoder;
        public boolean reportFecFailed;

        public QuickConfigGroup(int level,
                                float scale,
                                int bitRate,
                                int streamType,
                                boolean userFovRending,
                                boolean useH265,
                                boolean use10BitEncoder,
                                boolean reportFecFailed) {
            this.level = level;
            this.scale = scale;
            this.bitRate = bitRate;
            this.streamType = streamType;
            this.useH265 = useH265;
            this.use10BitEncoder = use10BitEncoder;
            this.reportFecFailed = reportFecFailed;
        }
    }

    /**
     * These presets are static but not final, so reassigning one or editing its fields changes
     * what every later QuickConfig call applies. Fast: scale 0.9, bitrate 20000, UDP, H265 on,
     * 10-bit off, FEC failures reported.
     */
    public static QuickConfigGroup DEFALUT_QUICK_CONFIG_GROUP_FAST = new QuickConfigGroup(
            QuickConfigLevel_Fast,
            0.9F,
            20 * 1000,
            larkStreamType_UDP,
            true,
            true,
            false,
            true);

    /**
     * Normal matches the class defaults: scale 1, bitrate 40000, KCP, H265 off, 10-bit on, no FEC
     * reports.
     */
    public static QuickConfigGroup DEFALUT_QUICK_CONFIG_GROUP_NORMAL = new QuickConfigGroup(
            QuickConfigLevel_Normal,
            1.0F,
            40 * 1000,
            larkStreamType_KCP,
            true,
            false,
            true,
            false);

    /**
     * Extreme equals Normal except for bitrate, which is 60 × 1000 = 60000.
     */
    public static QuickConfigGroup DEFALUT_QUICK_CONFIG_GROUP_EXTREME = new QuickConfigGroup(
            QuickConfigLevel_Extreme,
            1.0F,
            60*1000,
            larkStreamType_KCP,
            true,
            false,
            true,
            false);

    /**
     * 快速设置配置
     * @param group 用于快速设置的配置组
     */
    public void QuickConfig(QuickConfigGroup group) {
        // Primitive fields are copied, so later edits to the group do not reach this Config; group
        // must be non-null.
        this.quickConfigLevel = group.level;
        this.resulutionScale = group.scale;
        this.biteRate = group.bitRate;
        this.streamType = group.streamType;
        // Foveated rendering is switched on for every group, whatever the group holds.
        this.useFovRendering = true;
        this.useH265 = group.useH265;
        this.use10BitEncoder = group.use10BitEncoder;
        this.reportFecFailed = group.reportFecFailed;
    }

    /**
     * 使用默认配置组设置快速配置项参数
     * @param quickConfigLevel 当配置的级别非  QuickConfigLevel_Manual QuickConfigLevel_Auto 的时候，需要走快速配置
     */
    public void QuickConfigWithDefaulSetup(int quickConfigLevel){
        // Level 2 applies Fast, giving scale 0.9, bitrate 20000 and UDP. Levels 0 and 1, or an
        // unknown value such as 7, only set quickConfigLevel and leave every other field as it
        // was.
        switch(quickConfigLevel){
            case QuickConfigLevel_Fast:     this.QuickConfig(DEFALUT_QUICK_CONFIG_GROUP_FAST);      break;
            case QuickConfigLevel_Normal:   this.QuickConfig(DEFALUT_QUICK_CONFIG_GROUP_NORMAL);    break;
            case QuickConfigLevel_Extreme:  this.QuickConfig(DEFALUT_QUICK_CONFIG_GROUP_EXTREME);    break;
            default:                        this.quickConfigLevel = quickConfigLevel;                break;
        }
    }
}
