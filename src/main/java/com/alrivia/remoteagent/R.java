package com.alrivia.remoteagent;

/**
 * 资源标识常量定义。
 */
public final class R
{
    private R()
    {
    }

    public static final class string
    {
        public static int app_name                 = 2131623964;
        public static int online                   = 2131624098;
        public static int offline                  = 2131624097;
        public static int available                = 2131623966;
        public static int busy                     = 2131623973;
        public static int connecting               = 2131623985;
        public static int no_call                  = 2131624094;
        public static int notif_channel_calls      = 2131624095;
        public static int notif_channel_status     = 2131624096;
        private string()
        {
        }
    }

    public static final class drawable
    {
        public static int ic_launcher              = 2131165328;
        public static int ic_stat_call             = 2131165337;
        private drawable()
        {
        }
    }

    public static final class color
    {
        public static int black                    = 2131034145;
        public static int white                    = 2131034904;
        // 品牌色
        public static int brand_primary            = 2131034146;
        public static int brand_secondary          = 2131034147;
        public static int brand_tertiary           = 2131034148;
        // 深色主题
        public static int dark_background          = 2131034163;
        public static int dark_surface             = 2131034165;
        public static int dark_text_primary        = 2131034166;
        public static int dark_text_secondary      = 2131034167;
        public static int dark_inactive            = 2131034164;
        // 浅色主题
        public static int light_background         = 2131034216;
        public static int light_surface            = 2131034218;
        public static int light_text_primary       = 2131034219;
        public static int light_text_secondary     = 2131034220;
        public static int light_inactive           = 2131034217;
        // 质量
        public static int quality_excellent        = 2131034886;
        public static int quality_good             = 2131034888;
        public static int quality_fair             = 2131034887;
        public static int quality_bad              = 2131034885;
        public static int quality_poor             = 2131034889;
        private color()
        {
        }
    }

    public static final class style
    {
        public static int Theme_AlriviaRemoteAgent   = 2131690023;
        private style()
        {
        }
    }

    public static final class layout
    {
        public static int activity_main            = 2131427360;
        public static int activity_sip             = 2131427361;
        public static int activity_general         = 2131427358;
        public static int activity_theme           = 2131427362;
        public static int activity_advanced        = 2131427356;
        public static int activity_call            = 2131427357;
        public static int activity_greeting_files  = 2131427359;
        private layout()
        {
        }
    }

    public static final class id
    {
        public static int txtSipAccount            = 2131231231;
        public static int btnSip                   = 2131230833;
        public static int btnAvailable             = 2131230815;
        public static int btnBusy                  = 2131230816;
        public static int btnTheme                 = 2131230835;
        public static int btnAbout                 = 2131230810;
        public static int btnExit                  = 2131230822;
        public static int btnGeneral               = 2131230823;
        public static int btnOpenCall              = 2131230826;
        public static int lvAvailable              = 2131230986;
        public static int lvEnabled                = 2131230987;
        public static int etUser                   = 2131230926;
        public static int etPassword               = 2131230919;
        public static int etDomain                 = 2131230911;
        public static int etProxy                  = 2131230922;
        public static int etSipPort                = 2131230923;
        public static int etStun                   = 2131230925;
        public static int swAutoAnswer             = 2131231169;
        public static int swRingtone               = 2131231172;
        public static int swMsgPercent             = 2131231170;
        public static int radioGroupTheme          = 2131231099;
        public static int rbSystem                 = 2131231103;
        public static int actDisposition           = 2131230768;
        public static int actGreeting              = 2131230769;
        public static int btnAddCodec              = 2131230811;
        public static int btnAddGreeting           = 2131230812;
        public static int btnAdvanced              = 2131230813;
        public static int btnAnswer                = 2131230814;
        public static int btnCallback              = 2131230817;
        public static int btnCodecDown             = 2131230818;
        public static int btnCodecUp               = 2131230819;
        public static int btnDnc                   = 2131230820;
        public static int btnEnd                   = 2131230821;
        public static int btnGreetings             = 2131230824;
        public static int btnMute                  = 2131230825;
        public static int btnPlayGreeting          = 2131230827;
        public static int btnPresetNotes           = 2131230828;
        public static int btnRemoveCodec           = 2131230829;
        public static int btnRemoveGreeting        = 2131230830;
        public static int btnRenameGreeting        = 2131230831;
        public static int btnSave                  = 2131230832;
        public static int btnSpeaker               = 2131230834;
        public static int btnToggleContact         = 2131230836;
        public static int codecInfo                = 2131230854;
        public static int etAddress                = 2131230907;
        public static int etCity                   = 2131230908;
        public static int etCompany                = 2131230909;
        public static int etCountry                = 2131230910;
        public static int etEmail                  = 2131230912;
        public static int etFax                    = 2131230913;
        public static int etFirst                  = 2131230914;
        public static int etJob                    = 2131230915;
        public static int etLast                   = 2131230916;
        public static int etNotes                  = 2131230917;
        public static int etOther                  = 2131230918;
        public static int etPhone                  = 2131230920;
        public static int etPresetNotes            = 2131230921;
        public static int etState                  = 2131230924;
        public static int etWebsite                = 2131230927;
        public static int etZip                    = 2131230928;
        public static int layoutContactFields      = 2131230977;
        public static int lvGreetings              = 2131230988;
        public static int qualityIndicator         = 2131231097;
        public static int rbDark                   = 2131231101;
        public static int rbLight                  = 2131231102;
        public static int scrollCall               = 2131231119;
        public static int toggleUserStatus         = 2131231208;
        public static int toolbar                  = 2131231209;
        public static int txtAccountStatus         = 2131231224;
        public static int txtAudioInfo             = 2131231225;
        public static int txtCallStatus            = 2131231226;
        public static int txtContactToggle         = 2131231227;
        public static int txtDuration              = 2131231228;
        public static int txtGreetingProgress      = 2131231229;
        public static int txtQualityDesc           = 2131231230;
        public static int txtStatusDot             = 2131231232;
        public static int txtUserStatus            = 2131231233;
        private id()
        {
        }
    }
}
