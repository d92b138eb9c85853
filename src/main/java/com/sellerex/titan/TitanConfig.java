/*
 * Fixes build settings at compile time: three boolean flags choose the build family, APP_STORE
 * picks one store ID, and CHINESE_BUILD and USING_GOOGLE_PLAY are derived from those choices.
 * Every field is a static final primitive set from literals or from other such fields, so each is
 * a constant expression. The remaining fields are store IDs. The values 2 through 71 each appear
 * exactly once and 1 is unused, so an equality test against one ID can never match two stores.
 */
package com.sellerex.titan;

public final class TitanConfig
{
    /**
     * True when any family flag is set, and here it is true through TENCENT_BUILD. The flags are
     * declared later, and the TitanConfig. prefix is what lets this initializer name them, since a
     * forward reference by simple name does not compile. Every operand is a constant, so the
     * declaration order cannot make it read a flag as its default false.
     */
    public static final boolean CHINESE_BUILD            =    TitanConfig.TENCENT_BUILD      ||    TitanConfig.KUNLUN_BUILD       ||    TitanConfig.YOOZOO_BUILD;
    public static final boolean TENCENT_BUILD            =    true;      
    public static final boolean KUNLUN_BUILD             =    false;       
    public static final boolean YOOZOO_BUILD             =    false;       

    /**
     * Selects the store for this build, APP_STORE_TENCENT, which is 34. As a constant, its value
     * is copied into each class that reads it when that class is compiled, so a new choice reaches
     * only classes rebuilt afterwards.
     */
    public static final int APP_STORE                    =    TitanConfig.APP_STORE_TENCENT;   
    
    /**
     * With APP_STORE at 34, neither the test against 2 nor the test against 35 holds, so this is
     * false. APP_STORE is declared above and can be named plainly, but the two IDs come later and
     * need the class prefix.
     */
    public static final boolean USING_GOOGLE_PLAY        =    APP_STORE == TitanConfig.APP_STORE_GOOGLE_PLAY
                                                        || APP_STORE == TitanConfig.APP_STORE_GOOGLE_PLAY_INSTANT_APP;
    
    // These are IDs, don't change these
    public static final int APP_STORE_GOOGLE_PLAY        = 2;    

    public static final int APP_STORE_GOOGLE_PLAY_INSTANT_APP = 35;


    public static final int APP_STORE_TENCENT            = 34;

    // KUNLUN
    public static final int APP_STORE_KUNLUN_360                = 3;
    /**
     * KUNLUN IDs are not sorted by value, since UC is 4 and comes after this 5. They also skip 27
     * to 29, which sit with the last group. A new ID needs a value unused anywhere in the class,
     * such as 72.
     */
    public static final int APP_STORE_KUNLUN_BAIDU_DUOKU        = 5;
    public static final int APP_STORE_KUNLUN_UC                 = 4;
    public static final int APP_STORE_KUNLUN_XIAOMI             = 6;
    public static final int APP_STORE_KUNLUN_OPPO               = 7;
    public static final int APP_STORE_KUNLUN_HUAWEI             = 8;
    public static final int APP_STORE_KUNLUN_DOWNJOY            = 9;
    public static final int APP_STORE_KUNLUN_WANDOUJIA          = 10;                               
    public static final int APP_STORE_KUNLUN_LENOVO             = 11;                               
    public static final int APP_STORE_KUNLUN_91                 = 12;                               
    public static final int APP_STORE_KUNLUN_TENCENT_YINGYONGBAO= 13; 
    public static final int APP_STORE_KUNLUN_LANDING_PAGE       = 14;
    public static final int APP_STORE_KUNLUN_ANZHI              = 15;
    public static final int APP_STORE_KUNLUN_VIVO               = 16;
    public static final int APP_STORE_KUNLUN_AZSC               = 17;
    public static final int APP_STORE_KUNLUN_BAIDU_TIEBA        = 18;
    public static final int APP_STORE_KUNLUN_BAIDU              = 19;
    public static final int APP_STORE_KUNLUN_4399               = 20;
    public static final int APP_STORE_KUNLUN_APP_CHINA          = 21;
    public static final int APP_STORE_KUNLUN_YOUKU              = 22;
    public static final int APP_STORE_KUNLUN_CHINA_MOBILE       = 23;
    public static final int APP_STORE_KUNLUN_CHINA_TELECOM      = 24;
    public static final int APP_STORE_KUNLUN_CHINA_UNICOM       = 25;
    public static final int APP_STORE_KUNLUN_KINGSOFT           = 26;
    public static final int APP_STORE_KUNLUN_MHA                = 30;
    public static final int APP_STORE_KUNLUN_GIONEE             = 31;                               
    public static final int APP_STORE_KUNLUN_COOLPAD            = 32;
    public static final int APP_STORE_KUNLUN_MEIZU              = 33;
    public static final int APP_STORE_KUNLUN_EWAN               = 36;
    public static final int APP_STORE_KUNLUN_BILIBILI           = 38;
    public static final int APP_STORE_KUNLUN_GUOPAN             = 39;
    public static final int APP_STORE_KUNLUN_JINLI              = 40;

    // YOOZOO
    public static final int APP_STORE_YOOZOO                        = 37;
    /**
     * YOOZOO IDs continue from 41 to 71 without gaps, while APP_STORE_YOOZOO itself is 37.
     */
    public static final int APP_STORE_YOOZOO_YOUZU                  = 41;
    public static final int APP_STORE_YOOZOO_TAPTAP                 = 42;
    public static final int APP_STORE_YOOZOO_HAOYOU                 = 43;
    public static final int APP_STORE_YOOZOO_HUAWEI                 = 44;
    public static final int APP_STORE_YOOZOO_OPPO                   = 45;
    public static final int APP_STORE_YOOZOO_VIVO                   = 46;
    public static final int APP_STORE_YOOZOO_MEIZU                  = 47;
    public static final int APP_STORE_YOOZOO_LENOVO                 = 48;
    public static final int APP_STORE_YOOZOO_GIONEE                 = 49; //金立
    public static final int APP_STORE_YOOZOO_COOLPAD                = 50; //酷派
    public static final int APP_STORE_YOOZOO_BILIBILI               = 51;
    public static final int APP_STORE_YOOZOO_XIAOMI                 = 52;
    public static final int APP_STORE_YOOZOO_4399                   = 53;
    public static final int APP_STORE_YOOZOO_UC                     = 54;
    public static final int APP_STORE_YOOZOO_360                    = 55;
    public static final int APP_STORE_YOOZOO_GUOPAN                 = 56;
    public static final int APP_STORE_YOOZOO_TT                     = 57;
    public static final int APP_STORE_YOOZOO_NUBIA                  = 58; //努比亚
    public static final int APP_STORE_YOOZOO_BAIDU                  = 59;
    public static final int APP_STORE_YOOZOO_GUOPAN_LIULIU          = 60;
    public static final int APP_STORE_YOOZOO_HISENSE                = 61; //海信
    public static final int APP_STORE_YOOZOO_HTC                    = 62; //HTC
    public static final int APP_STORE_YOOZOO_MEITU                  = 63; //美图秀秀
    public static final int APP_STORE_YOOZOO_MGTV                   = 64; //芒果TV
    public static final int APP_STORE_YOOZOO_RENRENGAME             = 65;
    public static final int APP_STORE_YOOZOO_SAMSUNG                = 66;
    public static final int APP_STORE_YOOZOO_SMARTISAN_UNION        = 67;
    public static final int APP_STORE_YOOZOO_SOGOU_COM              = 68;
    public static final int APP_STORE_YOOZOO_GAMERSKY_COM           = 69;
    public static final int APP_STORE_YOOZOO_TZSY                   = 70;
    public static final int APP_STORE_YOOZOO_YUEWEN                 = 71;

    //AMAZON
    public static final int APP_STORE_AMAZON                = 28;
    /**
     * These three IDs, 27 to 29, have no family flag of their own. Choosing one for APP_STORE
     * leaves CHINESE_BUILD as the flags set it and makes USING_GOOGLE_PLAY false.
     */
    public static final int APP_STORE_SAMSUNG               = 27;
    public static final int APP_STORE_CAFE_BAZAAR           = 29;
}
