package ru.galtaria.app;

public final class R {
  private R() {
  }
  public static final class color {
    private color() {
    }

    public static int ic_launcher_background = 2131099759;

    public static int splash_background = 2131100432;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int bg_start_neon = 2131230842;

    public static int btn_neon_ghost = 2131230847;

    public static int btn_neon_primary = 2131230848;

    public static int card_menu = 2131230853;

    public static int fab_background = 2131230878;

    public static int ic_launcher_background = 2131230894;

    public static int ic_launcher_foreground = 2131230895;

    public static int ic_notification = 2131230903;

    public static int ic_refresh = 2131230904;

    public static int ic_share = 2131230906;

    public static int ic_shortcut_continue = 2131230907;

    public static int ic_shortcut_games = 2131230908;

    public static int ic_shortcut_profile = 2131230909;

    public static int splash_logo = 2131230985;
  }

  public static final class id {
    private id() {
    }

    public static int btnAbout = 2131296354;

    public static int btnClearCache = 2131296355;

    public static int btnContinue = 2131296356;

    public static int btnDeposit = 2131296357;

    public static int btnGames = 2131296358;

    public static int btnLibrary = 2131296359;

    public static int btnLogin = 2131296360;

    public static int btnLogout = 2131296361;

    public static int btnProfile = 2131296362;

    public static int btnSettings = 2131296363;

    public static int btnSettingsBack = 2131296364;

    public static int errorOverlay = 2131296436;

    public static int progressBar = 2131296619;

    public static int retryButton = 2131296628;

    public static int settingsScreen = 2131296663;

    public static int splashIcon = 2131296678;

    public static int splashOverlay = 2131296679;

    public static int splashSpinner = 2131296680;

    public static int startScreen = 2131296692;

    public static int swipeRefresh = 2131296701;

    public static int switchAutoLock = 2131296702;

    public static int switchBiometric = 2131296703;

    public static int webView = 2131296767;
  }

  public static final class layout {
    private layout() {
    }

    public static int activity_main = 2131492892;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;
  }

  public static final class string {
    private string() {
    }

    public static int about = 2131820571;

    public static int about_biometric_unavailable = 2131820572;

    public static int app_name = 2131820574;

    public static int biometric_negative = 2131820576;

    public static int biometric_subtitle = 2131820577;

    public static int biometric_title = 2131820578;

    public static int cache_cleared = 2131820585;

    public static int clear_cache = 2131820596;

    public static int clear_cache_title = 2131820597;

    public static int copy_link = 2131820621;

    public static int gcm_defaultSenderId = 2131820645;

    public static int google_api_key = 2131820649;

    public static int google_app_id = 2131820650;

    public static int google_crash_reporting_api_key = 2131820651;

    public static int google_storage_bucket = 2131820652;

    public static int image_save_failed = 2131820655;

    public static int image_saved = 2131820656;

    public static int link_copied = 2131820660;

    public static int logout = 2131820661;

    public static int logout_confirm_message = 2131820662;

    public static int menu_deposit = 2131820758;

    public static int menu_library = 2131820759;

    public static int menu_login = 2131820760;

    public static int menu_settings = 2131820761;

    public static int no_internet = 2131820825;

    public static int project_id = 2131820834;

    public static int refresh = 2131820842;

    public static int retry = 2131820843;

    public static int save_image = 2131820858;

    public static int settings_auto_lock = 2131820864;

    public static int settings_biometric = 2131820865;

    public static int settings_title = 2131820866;

    public static int share = 2131820867;

    public static int shortcut_continue = 2131820868;

    public static int shortcut_games = 2131820869;

    public static int shortcut_profile = 2131820870;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_GaltaRia = 2131886745;
  }

  public static final class xml {
    private xml() {
    }

    public static int shortcuts = 2132017153;
  }
}
