package com.torrarex.wearables;

public final class R {
  private R() {}

  public static final class color {
    public static int emerald_400 = 2131034159;

    public static int emerald_500 = 2131034160;

    public static int error_red = 2131034163;

    public static int ic_launcher_background = 2131034168;

    public static int success_green = 2131034197;

    public static int warning_amber = 2131034206;

    public static int zinc_100 = 2131034207;

    public static int zinc_400 = 2131034208;

    public static int zinc_500 = 2131034209;

    public static int zinc_600 = 2131034210;

    public static int zinc_700 = 2131034211;

    public static int zinc_800 = 2131034212;

    public static int zinc_900 = 2131034213;

    public static int zinc_950 = 2131034214;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131165277;

    private drawable() {}
  }

  public static final class id {
    public static int wizard_container = 2131230899;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    public static int ic_launcher_round = 2131492865;

    private mipmap() {}
  }

  public static final class string {
    public static int app_full_name = 2131558428;

    public static int app_name = 2131558429;

    public static int apple_note = 2131558430;

    public static int button_back = 2131558431;

    public static int button_retry = 2131558432;

    public static int connect_button = 2131558440;

    public static int connect_code_hint = 2131558441;

    public static int connect_code_label = 2131558442;

    public static int connect_help_title = 2131558443;

    public static int connect_host_hint = 2131558444;

    public static int connect_host_label = 2131558445;

    public static int connect_redeeming = 2131558446;

    public static int connect_subtitle = 2131558447;

    public static int connect_title = 2131558448;

    public static int diag_already_synced_body = 2131558449;

    public static int diag_already_synced_title = 2131558450;

    public static int diag_already_synced_unknown_time = 2131558451;

    public static int diag_crash_body = 2131558452;

    public static int diag_crash_title = 2131558453;

    public static int diag_dropped_body = 2131558454;

    public static int diag_dropped_title = 2131558455;

    public static int diag_hc_missing_title = 2131558456;

    public static int diag_no_data_body = 2131558457;

    public static int diag_no_data_title = 2131558458;

    public static int diag_partial_body = 2131558459;

    public static int diag_partial_title = 2131558460;

    public static int diag_quarantine_body = 2131558461;

    public static int diag_quarantine_title = 2131558462;

    public static int diag_quota_body = 2131558463;

    public static int diag_quota_title = 2131558464;

    public static int diag_retry = 2131558465;

    public static int diag_revoked_body = 2131558466;

    public static int diag_revoked_title = 2131558467;

    public static int diag_server_body = 2131558468;

    public static int diag_server_long_body = 2131558469;

    public static int diag_server_title = 2131558470;

    public static int diag_session_expired_body = 2131558471;

    public static int diag_session_expired_title = 2131558472;

    public static int diag_stalled_body = 2131558473;

    public static int diag_stalled_body_long = 2131558474;

    public static int diag_stalled_title = 2131558475;

    public static int error_invalid_format = 2131558476;

    public static int error_invalid_or_expired = 2131558477;

    public static int error_unknown = 2131558478;

    public static int error_unreachable = 2131558479;

    public static int help_step1 = 2131558480;

    public static int help_step2 = 2131558481;

    public static int help_step3 = 2131558482;

    public static int help_step4 = 2131558483;

    public static int help_step5 = 2131558484;

    public static int notif_action_regrant = 2131558485;

    public static int notif_broken_title = 2131558486;

    public static int notif_channel_broken_desc = 2131558487;

    public static int notif_channel_broken_name = 2131558488;

    public static int notif_channel_degraded_desc = 2131558489;

    public static int notif_channel_degraded_name = 2131558490;

    public static int notif_degraded_title = 2131558491;

    public static int notif_elevated_body = 2131558492;

    public static int notif_elevated_title = 2131558493;

    public static int perms_body = 2131558494;

    public static int perms_button = 2131558495;

    public static int perms_continue_partial = 2131558496;

    public static int perms_denied_all = 2131558497;

    public static int perms_denied_partial = 2131558498;

    public static int perms_denied_retry = 2131558499;

    public static int perms_google_title = 2131558500;

    public static int perms_no_health_connect = 2131558501;

    public static int perms_samsung_devmode = 2131558502;

    public static int perms_samsung_title = 2131558503;

    public static int perms_title = 2131558504;

    public static int privacy_note = 2131558505;

    public static int provider_body = 2131558506;

    public static int provider_google_desc = 2131558507;

    public static int provider_google_name = 2131558508;

    public static int provider_not_available = 2131558509;

    public static int provider_samsung_available_hidden_hint = 2131558510;

    public static int provider_samsung_caveat = 2131558511;

    public static int provider_samsung_desc = 2131558512;

    public static int provider_samsung_link = 2131558513;

    public static int provider_samsung_name = 2131558514;

    public static int provider_title = 2131558515;

    public static int samsung_devoff_body = 2131558516;

    public static int samsung_devoff_didnt_work = 2131558517;

    public static int samsung_devoff_link = 2131558518;

    public static int samsung_devoff_switch = 2131558519;

    public static int samsung_devoff_title = 2131558520;

    public static int settings_account_section = 2131558522;

    public static int settings_apple_note = 2131558523;

    public static int settings_back = 2131558524;

    public static int settings_disconnect = 2131558525;

    public static int settings_disconnect_confirm_body = 2131558526;

    public static int settings_disconnect_confirm_no = 2131558527;

    public static int settings_disconnect_confirm_title = 2131558528;

    public static int settings_disconnect_confirm_yes = 2131558529;

    public static int settings_experimental_section = 2131558530;

    public static int settings_provider_current = 2131558531;

    public static int settings_provider_google = 2131558532;

    public static int settings_provider_hint = 2131558533;

    public static int settings_provider_samsung = 2131558534;

    public static int settings_provider_section = 2131558535;

    public static int settings_samsung_direct_unavailable = 2131558536;

    public static int settings_samsung_toggle_hint = 2131558537;

    public static int settings_samsung_toggle_title = 2131558538;

    public static int settings_switching = 2131558539;

    public static int settings_sync_now = 2131558540;

    public static int settings_sync_section = 2131558541;

    public static int settings_title = 2131558542;

    public static int settings_version = 2131558543;

    public static int status_apple_note = 2131558544;

    public static int status_grant_missing = 2131558546;

    public static int status_grant_missing_hint = 2131558547;

    public static int status_last_sync = 2131558548;

    public static int status_new_records = 2131558549;

    public static int status_next_auto = 2131558550;

    public static int status_settings = 2131558551;

    public static int status_summary = 2131558552;

    public static int status_sync_now = 2131558553;

    public static int status_title_attention = 2131558554;

    public static int status_title_ok = 2131558555;

    public static int syncing_body = 2131558556;

    public static int syncing_done_initial = 2131558557;

    public static int syncing_last_commit = 2131558558;

    public static int syncing_records = 2131558559;

    public static int syncing_title = 2131558560;

    public static int type_active_energy = 2131558561;

    public static int type_blood_glucose = 2131558562;

    public static int type_blood_pressure = 2131558563;

    public static int type_body_mass = 2131558564;

    public static int type_distance = 2131558565;

    public static int type_heart_rate = 2131558566;

    public static int type_hrv = 2131558567;

    public static int type_phase_denied = 2131558568;

    public static int type_phase_done = 2131558569;

    public static int type_phase_pending = 2131558570;

    public static int type_phase_syncing = 2131558571;

    public static int type_resting_heart_rate = 2131558572;

    public static int type_sleep = 2131558573;

    public static int type_spo2 = 2131558574;

    public static int type_steps = 2131558575;

    public static int type_workouts = 2131558576;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131623941;

    private style() {}
  }
}
