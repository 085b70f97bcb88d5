package ru.fentaro.kids.agent;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int auth_mail_mark = 2131165264;

    public static int auth_vk_mark = 2131165265;

    public static int auth_yandex_mark = 2131165266;

    public static int avatar_child_boy_black_glasses = 2131165267;

    public static int avatar_child_boy_brown_spiky = 2131165268;

    public static int avatar_child_boy_dark_coils = 2131165269;

    public static int avatar_child_boy_red_curly = 2131165270;

    public static int avatar_child_girl_blonde_headband = 2131165271;

    public static int avatar_child_girl_bob_flower = 2131165272;

    public static int avatar_child_girl_brown_braid = 2131165273;

    public static int avatar_child_girl_dark_puffs = 2131165274;

    public static int ic_launcher = 2131165311;

    public static int ic_notification = 2131165312;

    public static int splash_mark = 2131165328;

    public static int star_1 = 2131165329;

    public static int star_10 = 2131165330;

    public static int star_100 = 2131165331;

    public static int star_15 = 2131165332;

    public static int star_2 = 2131165333;

    public static int star_20 = 2131165334;

    public static int star_200 = 2131165335;

    public static int star_25 = 2131165336;

    public static int star_3 = 2131165337;

    public static int star_30 = 2131165338;

    public static int star_300 = 2131165339;

    public static int star_4 = 2131165340;

    public static int star_5 = 2131165341;

    public static int star_50 = 2131165342;

    public static int star_500 = 2131165343;

    public static int star_6 = 2131165344;

    public static int star_7 = 2131165345;

    public static int star_8 = 2131165346;

    public static int star_9 = 2131165347;

    public static int star_blank = 2131165348;

    public static int star_currency = 2131165349;

    private drawable() {
    }
  }

  public static final class font {
    public static int balsamiq_sans_bold = 2131230720;

    public static int balsamiq_sans_regular = 2131230721;

    private font() {
    }
  }

  public static final class raw {
    public static int balsamiq_sans_ofl = 2131558400;

    private raw() {
    }
  }

  public static final class string {
    public static int accessibility_service_description = 2131623963;

    public static int accessibility_service_label = 2131623964;

    public static int accessibility_service_summary = 2131623965;

    public static int active_session_notification_channel_description = 2131623966;

    public static int active_session_notification_channel_name = 2131623967;

    public static int active_session_notification_text = 2131623968;

    public static int active_session_notification_title = 2131623969;

    public static int app_name = 2131623971;

    public static int gcm_defaultSenderId = 2131624012;

    public static int google_api_key = 2131624013;

    public static int google_app_id = 2131624014;

    public static int google_crash_reporting_api_key = 2131624015;

    public static int google_storage_bucket = 2131624016;

    public static int limit_notification_channel_description = 2131624028;

    public static int limit_notification_channel_name = 2131624029;

    public static int limit_notification_text = 2131624030;

    public static int limit_notification_title = 2131624031;

    public static int project_id = 2131624093;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_FentaRoKids = 2131689776;

    public static int Theme_FentaRoKids_Starting = 2131689777;

    private style() {
    }
  }

  public static final class xml {
    public static int accessibility_service_config = 2131820544;

    public static int backup_rules = 2131820545;

    public static int data_extraction_rules = 2131820546;

    private xml() {
    }
  }
}
