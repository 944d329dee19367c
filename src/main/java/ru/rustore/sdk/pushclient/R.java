package ru.rustore.sdk.pushclient;

public final class R {
  private R() {
  }
  public static final class color {
    private color() {
    }

    public static int push_client_alert_dialog_button = 2131100425;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int vkpns_default_notification_icon = 2131230993;
  }

  public static final class string {
    private string() {
    }

    public static int push_client_common_cancel = 2131820835;

    public static int push_client_common_close = 2131820836;

    public static int push_client_common_not_now = 2131820837;

    public static int push_client_common_ok = 2131820838;

    public static int push_client_default_open_error = 2131820839;

    public static int ru_store_push_client_background_work_unavailable_button = 2131820844;

    public static int ru_store_push_client_background_work_unavailable_text = 2131820845;

    public static int ru_store_push_client_background_work_unavailable_title = 2131820846;

    public static int ru_store_push_client_not_installed_button = 2131820847;

    public static int ru_store_push_client_not_installed_text = 2131820848;

    public static int ru_store_push_client_not_installed_title = 2131820849;

    public static int ru_store_push_client_outdated_button = 2131820850;

    public static int ru_store_push_client_outdated_text = 2131820851;

    public static int ru_store_push_client_outdated_title = 2131820852;

    public static int ru_store_push_client_unknown_feature_text = 2131820853;

    public static int ru_store_push_client_unknown_feature_title = 2131820854;

    public static int ru_store_push_client_user_unauthorized_button = 2131820855;

    public static int ru_store_push_client_user_unauthorized_text = 2131820856;

    public static int ru_store_push_client_user_unauthorized_title = 2131820857;

    public static int vkpns_default_notification_channel_name = 2131820888;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_PushClient_Transparent = 2131886746;
  }
}
