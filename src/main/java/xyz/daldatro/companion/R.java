package xyz.daldatro.companion;

public final class R {
  private R() {}

  public static final class color {
    public static int daldatro_background = 2131034212;
    public static int daldatro_border = 2131034213;
    public static int daldatro_brand = 2131034214;
    public static int daldatro_focus = 2131034215;
    public static int daldatro_muted = 2131034216;
    public static int daldatro_panel = 2131034217;
    public static int daldatro_text = 2131034218;

    private color() {}
  }

  public static final class drawable {
    public static int ic_daldatro = 2131165298;
    public static int native_dialog_surface = 2131165299;

    private drawable() {}
  }

  public static final class string {
    public static int accessibility_description = 2131492891;
    public static int app_name = 2131492893;

    private string() {}
  }

  public static final class style {
    public static int ThemeOverlay_Daldatro_Dialog = 2131558676;
    public static int Theme_Daldatro = 2131558666;
    public static int Widget_Daldatro_DialogButton = 2131558752;

    private style() {}
  }

  public static final class xml {
    public static int accessibility_service = 2131689472;
    public static int data_extraction_rules = 2131689473;
    public static int update_file_paths = 2131689474;

    private xml() {}
  }
}
