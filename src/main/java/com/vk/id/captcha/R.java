package com.vk.id.captcha;

public final class R {
  private R() {
  }

  public static final class anim {
    public static int fade_in = 2130771992;

    public static int fade_out = 2130771993;

    private anim() {
    }
  }

  public static final class color {
    public static int vk_background_accent = 2131034219;

    public static int vk_background_modal = 2131034220;

    public static int vk_background_tint = 2131034221;

    public static int vk_text_contrast = 2131034222;

    public static int vk_text_primary = 2131034223;

    public static int vk_text_subhead = 2131034224;

    private color() {
    }
  }

  public static final class drawable {
    public static int antenna = 2131165263;

    public static int logo_vkid = 2131165313;

    public static int vk_button_bg = 2131165353;

    public static int vk_captcha_dialog_bg = 2131165354;

    public static int vk_captcha_dialog_bg_inset = 2131165355;

    public static int vk_captcha_progress_bar = 2131165356;

    private drawable() {
    }
  }

  public static final class id {
    public static int antenna = 2131296322;

    public static int error_description = 2131296359;

    public static int error_title = 2131296360;

    public static int progress_bar = 2131296414;

    public static int retry_btn = 2131296420;

    public static int vkid_logo = 2131296502;

    public static int webview = 2131296503;

    private id() {
    }
  }

  public static final class layout {
    public static int vk_captcha_no_internet_fragment = 2131492925;

    public static int vkcaptcha_activity = 2131492926;

    private layout() {
    }
  }

  public static final class string {
    public static int vk_loading_error = 2131624111;

    public static int vk_loading_error_description = 2131624112;

    public static int vk_retry = 2131624113;

    private string() {
    }
  }

  public static final class style {
    public static int VKCaptchaTheme = 2131689787;

    private style() {
    }
  }
}
