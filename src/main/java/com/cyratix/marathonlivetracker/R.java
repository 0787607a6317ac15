package com.cyratix.marathonlivetracker;

/** Application-specific resources */
public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary = 0x7f060032;
    public static int iconBackground = 0x7f06006e;
    public static int splashscreen_background = 0x7f0603b8;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f0800aa;
    public static int node_modules_exporouter_assets_arrow_down = 0x7f0800f2;
    public static int node_modules_exporouter_assets_arrow_right = 0x7f0800f3;
    public static int node_modules_exporouter_assets_checkmark = 0x7f0800f4;
    public static int node_modules_exporouter_assets_error = 0x7f0800f5;
    public static int node_modules_exporouter_assets_file = 0x7f0800f6;
    public static int node_modules_exporouter_assets_forward = 0x7f0800f7;
    public static int node_modules_exporouter_assets_pkg = 0x7f0800f8;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon =
        0x7f0800f9;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask =
        0x7f0800fa;
    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon =
        0x7f0800fb;
    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon =
        0x7f0800fc;
    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon =
        0x7f0800fd;
    public static int node_modules_exporouter_assets_sitemap = 0x7f0800fe;
    public static int node_modules_exporouter_assets_unmatched = 0x7f0800ff;
    public static int rn_edit_text_material = 0x7f080111;
    public static int splashscreen_logo = 0x7f080113;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0a0047;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_background = 0x7f0e0001;
    public static int ic_launcher_foreground = 0x7f0e0002;
    public static int ic_launcher_monochrome = 0x7f0e0003;
    public static int ic_launcher_round = 0x7f0e0004;

    private mipmap() {}
  }

  public static final class raw {
    public static int keep = 0x7f100000;
    public static int node_modules_expogooglefonts_barlowcondensed_100thin_barlowcondensed_100thin =
        0x7f100001;
    public static int node_modules_expogooglefonts_barlowcondensed_100thin_italic_barlowcondensed_100thin_italic =
        0x7f100002;
    public static int node_modules_expogooglefonts_barlowcondensed_200extralight_barlowcondensed_200extralight =
        0x7f100003;
    public static int node_modules_expogooglefonts_barlowcondensed_200extralight_italic_barlowcondensed_200extralight_italic =
        0x7f100004;
    public static int node_modules_expogooglefonts_barlowcondensed_300light_barlowcondensed_300light =
        0x7f100005;
    public static int node_modules_expogooglefonts_barlowcondensed_300light_italic_barlowcondensed_300light_italic =
        0x7f100006;
    public static int node_modules_expogooglefonts_barlowcondensed_400regular_barlowcondensed_400regular =
        0x7f100007;
    public static int node_modules_expogooglefonts_barlowcondensed_400regular_italic_barlowcondensed_400regular_italic =
        0x7f100008;
    public static int node_modules_expogooglefonts_barlowcondensed_500medium_barlowcondensed_500medium =
        0x7f100009;
    public static int node_modules_expogooglefonts_barlowcondensed_500medium_italic_barlowcondensed_500medium_italic =
        0x7f10000a;
    public static int node_modules_expogooglefonts_barlowcondensed_600semibold_barlowcondensed_600semibold =
        0x7f10000b;
    public static int node_modules_expogooglefonts_barlowcondensed_600semibold_italic_barlowcondensed_600semibold_italic =
        0x7f10000c;
    public static int node_modules_expogooglefonts_barlowcondensed_700bold_barlowcondensed_700bold =
        0x7f10000d;
    public static int node_modules_expogooglefonts_barlowcondensed_700bold_italic_barlowcondensed_700bold_italic =
        0x7f10000e;
    public static int node_modules_expogooglefonts_barlowcondensed_800extrabold_barlowcondensed_800extrabold =
        0x7f10000f;
    public static int node_modules_expogooglefonts_barlowcondensed_800extrabold_italic_barlowcondensed_800extrabold_italic =
        0x7f100010;
    public static int node_modules_expogooglefonts_barlowcondensed_900black_barlowcondensed_900black =
        0x7f100011;
    public static int node_modules_expogooglefonts_barlowcondensed_900black_italic_barlowcondensed_900black_italic =
        0x7f100012;
    public static int node_modules_expogooglefonts_ibmplexsans_100thin_ibmplexsans_100thin =
        0x7f100013;
    public static int node_modules_expogooglefonts_ibmplexsans_100thin_italic_ibmplexsans_100thin_italic =
        0x7f100014;
    public static int node_modules_expogooglefonts_ibmplexsans_200extralight_ibmplexsans_200extralight =
        0x7f100015;
    public static int node_modules_expogooglefonts_ibmplexsans_200extralight_italic_ibmplexsans_200extralight_italic =
        0x7f100016;
    public static int node_modules_expogooglefonts_ibmplexsans_300light_ibmplexsans_300light =
        0x7f100017;
    public static int node_modules_expogooglefonts_ibmplexsans_300light_italic_ibmplexsans_300light_italic =
        0x7f100018;
    public static int node_modules_expogooglefonts_ibmplexsans_400regular_ibmplexsans_400regular =
        0x7f100019;
    public static int node_modules_expogooglefonts_ibmplexsans_400regular_italic_ibmplexsans_400regular_italic =
        0x7f10001a;
    public static int node_modules_expogooglefonts_ibmplexsans_500medium_ibmplexsans_500medium =
        0x7f10001b;
    public static int node_modules_expogooglefonts_ibmplexsans_500medium_italic_ibmplexsans_500medium_italic =
        0x7f10001c;
    public static int node_modules_expogooglefonts_ibmplexsans_600semibold_ibmplexsans_600semibold =
        0x7f10001d;
    public static int node_modules_expogooglefonts_ibmplexsans_600semibold_italic_ibmplexsans_600semibold_italic =
        0x7f10001e;
    public static int node_modules_expogooglefonts_ibmplexsans_700bold_ibmplexsans_700bold =
        0x7f10001f;
    public static int node_modules_expogooglefonts_ibmplexsans_700bold_italic_ibmplexsans_700bold_italic =
        0x7f100020;
    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular =
        0x7f100021;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f11001f;
    public static int expo_system_ui_user_interface_style = 0x7f110072;
    public static int react_native_dev_server_ip = 0x7f110149;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f12000d;
    public static int Theme_App_SplashScreen = 0x7f12025e;

    private style() {}
  }
}
