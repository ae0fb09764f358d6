package com.dorvovik.carry;

public final class R {
  private R() { /* no instances */ }

  public static final class color {
    private color() { /* no instances */ }

    public static int bootsplash_background = 0x7f060022;
    public static int carry_notification = 0x7f060031;
  }

  public static final class drawable {
    private drawable() { /* no instances */ }

    public static int bootsplash_logo = 0x7f08007a;
    public static int carry_toast_ic_arrow_downward = 0x7f080083;
    public static int carry_toast_ic_arrow_upward = 0x7f080084;
    public static int carry_toast_ic_cancel = 0x7f080085;
    public static int carry_toast_ic_check_circle = 0x7f080086;
    public static int carry_toast_ic_favorite = 0x7f080087;
    public static int carry_toast_ic_info = 0x7f080088;
    public static int carry_toast_ic_mail = 0x7f080089;
    public static int carry_toast_ic_notifications = 0x7f08008a;
    public static int carry_toast_ic_touch_app = 0x7f08008b;
    public static int carry_toast_ic_warning = 0x7f08008c;
    public static int carry_toast_ic_wifi = 0x7f08008d;
    public static int ic_stat_carry = 0x7f0800c3;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080100;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080101;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080102;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f080103;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080104;
    public static int rn_edit_text_material = 0x7f080116;
    public static int src_assets_menuicons_adddivider = 0x7f080118;
    public static int src_assets_menuicons_addimage = 0x7f080119;
    public static int src_assets_menuicons_attachfile = 0x7f08011a;
    public static int src_assets_menuicons_pin = 0x7f08011b;
    public static int src_assets_menuicons_share = 0x7f08011c;
    public static int src_assets_menuicons_takephoto = 0x7f08011d;
    public static int src_assets_menuicons_tonote = 0x7f08011e;
    public static int src_assets_onboarding_carry = 0x7f08011f;
  }

  public static final class integer {
    private integer() { /* no instances */ }

    public static int react_native_dev_server_port = 0x7f0a0048;
  }

  public static final class mipmap {
    private mipmap() { /* no instances */ }

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class raw {
    private raw() { /* no instances */ }

    public static int keep = 0x7f100001;
    public static int task_complete = 0x7f100002;
    public static int task_uncomplete = 0x7f100003;
  }

  public static final class string {
    private string() { /* no instances */ }

    public static int app_name = 0x7f11001d;
    public static int gcm_defaultSenderId = 0x7f11007f;
    public static int google_api_key = 0x7f110083;
    public static int google_app_id = 0x7f110084;
    public static int google_crash_reporting_api_key = 0x7f110085;
    public static int google_storage_bucket = 0x7f110086;
    public static int project_id = 0x7f110102;
    public static int react_native_dev_server_ip = 0x7f110104;
  }

  public static final class style {
    private style() { /* no instances */ }

    public static int AppTheme = 0x7f12000d;
    public static int BootTheme = 0x7f120127;
  }
}
