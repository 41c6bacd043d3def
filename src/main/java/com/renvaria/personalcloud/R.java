package com.renvaria.personalcloud;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand = 2131034145;

    public static int brand_dark = 2131034146;

    public static int ic_launcher_background = 2131034209;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_thumb = 2131165305;

    public static int ic_cloud = 2131165328;

    public static int ic_launcher_foreground = 2131165330;
  }

  public static final class id {
    private id() {}

    public static int btnBack = 2131230818;

    public static int btnBackup = 2131230819;

    public static int btnBackupPause = 2131230820;

    public static int btnBackupStop = 2131230821;

    public static int btnBrowse = 2131230822;

    public static int btnDocClose = 2131230823;

    public static int btnDownloadPause = 2131230824;

    public static int btnDownloadStop = 2131230825;

    public static int btnFailures = 2131230826;

    public static int btnLogin = 2131230827;

    public static int btnLogout = 2131230828;

    public static int btnMkdir = 2131230829;

    public static int btnNode = 2131230830;

    public static int btnPickFolder = 2131230831;

    public static int btnPlayerClose = 2131230832;

    public static int btnRefresh = 2131230833;

    public static int btnSave = 2131230834;

    public static int btnSettings = 2131230835;

    public static int btnUp = 2131230836;

    public static int btnUpload = 2131230837;

    public static int btnUploadPause = 2131230838;

    public static int btnUploadStop = 2131230839;

    public static int cbContacts = 2131230845;

    public static int cbFolder = 2131230846;

    public static int cbPhotos = 2131230847;

    public static int cbVideos = 2131230848;

    public static int docLoading = 2131230903;

    public static int downloadProgress = 2131230904;

    public static int etMaxVideo = 2131230928;

    public static int etNode = 2131230929;

    public static int etPassword = 2131230930;

    public static int etServer = 2131230931;

    public static int etUser = 2131230932;

    public static int ivThumb = 2131230982;

    public static int listFiles = 2131230993;

    public static int playerLoading = 2131231106;

    public static int progressBar = 2131231110;

    public static int rowBackupControls = 2131231123;

    public static int rowDownloadControls = 2131231124;

    public static int rowUploadControls = 2131231125;

    public static int swAuto = 2131231188;

    public static int swInsecure = 2131231189;

    public static int swVideos = 2131231190;

    public static int swWifi = 2131231191;

    public static int tvAboutCopyright = 2131231241;

    public static int tvAboutIcp = 2131231242;

    public static int tvAboutPackage = 2131231243;

    public static int tvAboutSign = 2131231244;

    public static int tvAboutVersion = 2131231245;

    public static int tvAccount = 2131231246;

    public static int tvBeian = 2131231247;

    public static int tvCheckUpdate = 2131231248;

    public static int tvCopyright = 2131231249;

    public static int tvDocError = 2131231250;

    public static int tvDocTitle = 2131231251;

    public static int tvError = 2131231252;

    public static int tvFolderPath = 2131231253;

    public static int tvIcon = 2131231254;

    public static int tvLastBackup = 2131231255;

    public static int tvLedger = 2131231256;

    public static int tvMeta = 2131231257;

    public static int tvName = 2131231258;

    public static int tvNode = 2131231259;

    public static int tvNodeHint = 2131231260;

    public static int tvNodeInfo = 2131231261;

    public static int tvPath = 2131231262;

    public static int tvPlayerHint = 2131231263;

    public static int tvPlayerTitle = 2131231264;

    public static int tvProgress = 2131231265;

    public static int tvStatus = 2131231266;

    public static int uploadProgress = 2131231271;

    public static int videoView = 2131231274;

    public static int webView = 2131231283;
  }

  public static final class layout {
    private layout() {}

    public static int activity_files = 2131427356;

    public static int activity_home = 2131427357;

    public static int activity_login = 2131427358;

    public static int activity_office_preview = 2131427359;

    public static int activity_player = 2131427360;

    public static int activity_settings = 2131427361;

    public static int item_file = 2131427380;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;

    public static int backup_now = 2131689502;

    public static int beian = 2131689503;

    public static int channel_backup = 2131689517;

    public static int channel_backup_desc = 2131689518;

    public static int check_update = 2131689522;

    public static int contacts = 2131689524;

    public static int copyright = 2131689525;

    public static int folder = 2131689531;

    public static int home_title = 2131689533;

    public static int login = 2131689536;

    public static int login_subtitle = 2131689537;

    public static int login_title = 2131689538;

    public static int logout = 2131689539;

    public static int password_hint = 2131689640;

    public static int photos = 2131689646;

    public static int pick_folder = 2131689647;

    public static int server_hint = 2131689652;

    public static int settings = 2131689653;

    public static int username_hint = 2131689657;

    public static int videos = 2131689658;
  }

  public static final class style {
    private style() {}

    public static int Theme_PersonalCloud = 2131755636;
  }
}
