package org.telbenor.rokucontrol;

public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131034145;
    public static int colorPrimaryDark = 2131034159;
    public static int icon_tint = 2131034181;
    public static int purple_200 = 2131034204;
    public static int purple_500 = 2131034205;
    public static int purple_700 = 2131034206;
    public static int teal_200 = 2131034219;
    public static int teal_700 = 2131034220;
    public static int white = 2131034223;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_app_chip = 2131165329;
    public static int bg_remote_btn = 2131165330;
    public static int ic_apps = 2131165362;
    public static int ic_arrow_down = 2131165363;
    public static int ic_arrow_left = 2131165364;
    public static int ic_arrow_right = 2131165365;
    public static int ic_arrow_up = 2131165366;
    public static int ic_back = 2131165367;
    public static int ic_fast_forward = 2131165368;
    public static int ic_home = 2131165369;
    public static int ic_launcher_background = 2131165370;
    public static int ic_launcher_foreground = 2131165371;
    public static int ic_pause = 2131165372;
    public static int ic_play = 2131165373;
    public static int ic_play_pause = 2131165374;
    public static int ic_power = 2131165375;
    public static int ic_rewind = 2131165376;
    public static int ic_select = 2131165377;
    public static int ic_volume_down = 2131165378;
    public static int ic_volume_mute = 2131165379;
    public static int ic_volume_up = 2131165380;
    public static int roku_control_background = 2131165394;
  }

  public static final class id {
    private id() {}

    public static int btnApps = 2131296355;
    public static int btnBack = 2131296356;
    public static int btnDown = 2131296357;
    public static int btnFastForward = 2131296358;
    public static int btnHome = 2131296359;
    public static int btnLeft = 2131296360;
    public static int btnMute = 2131296361;
    public static int btnPlayPause = 2131296362;
    public static int btnPower = 2131296363;
    public static int btnRewind = 2131296364;
    public static int btnRight = 2131296365;
    public static int btnSelect = 2131296366;
    public static int btnUp = 2131296367;
    public static int btnVolDown = 2131296368;
    public static int btnVolUp = 2131296369;
    public static int recyclerViewApps = 2131296501;
    public static int rootLayout = 2131296506;
    public static int statusDot = 2131296550;
    public static int textClock = 2131296571;
    public static int tvAppItem = 2131296584;
  }

  public static final class layout {
    private layout() {}

    public static int activity_app_launcher = 2131492892;
    public static int activity_main = 2131492893;
    public static int item_app = 2131492895;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
    public static int ic_launcher_round = 2131558401;
    public static int roku_control = 2131558402;
    public static int roku_control_foreground = 2131558403;
    public static int roku_control_round = 2131558404;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131623964;
  }

  public static final class style {
    private style() {}

    public static int Theme_rokuControl = 2131689739;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131820544;
    public static int data_extraction_rules = 2131820545;
  }
}
