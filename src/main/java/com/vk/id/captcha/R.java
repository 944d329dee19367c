package com.vk.id.captcha;

public final class R {
  private R() {
  }
  public static final class anim {
    private anim() {
    }

    public static int fade_in = 2130771996;

    public static int fade_out = 2130771997;
  }

  public static final class color {
    private color() {
    }

    public static int vk_background_accent = 2131100443;

    public static int vk_background_modal = 2131100444;

    public static int vk_background_tint = 2131100445;

    public static int vk_text_contrast = 2131100446;

    public static int vk_text_primary = 2131100447;

    public static int vk_text_subhead = 2131100448;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int antenna = 2131230839;

    public static int logo_vkid = 2131230911;

    public static int vk_button_bg = 2131230989;

    public static int vk_captcha_dialog_bg = 2131230990;

    public static int vk_captcha_dialog_bg_inset = 2131230991;

    public static int vk_captcha_progress_bar = 2131230992;
  }

  public static final class id {
    private id() {
    }

    public static int antenna = 2131296334;

    public static int error_description = 2131296437;

    public static int error_title = 2131296438;

    public static int progress_bar = 2131296620;

    public static int retry_btn = 2131296629;

    public static int vkid_logo = 2131296766;

    public static int webview = 2131296768;
  }

  public static final class layout {
    private layout() {
    }

    public static int vk_captcha_no_internet_fragment = 2131492993;

    public static int vkcaptcha_activity = 2131492994;
  }

  public static final class string {
    private string() {
    }

    public static int vk_loading_error = 2131820885;

    public static int vk_loading_error_description = 2131820886;

    public static int vk_retry = 2131820887;
  }

  public static final class style {
    private style() {
    }

    public static int VKCaptchaTheme = 2131886861;
  }
}
