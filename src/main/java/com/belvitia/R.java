package com.belvitia;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0800f4;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0800f5;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0800f6;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0800f7;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0800f8;
    public static int rn_edit_text_material = 0x7f08010a;

    private drawable() {
    }
  }

  public static final class color {
    public static int lsLaunchBackground = 0x7f060072;

    private color() {
    }
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0a0046;

    private integer() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_background = 0x7f0e0001;
    public static int ic_launcher_foreground = 0x7f0e0002;
    public static int ic_launcher_round = 0x7f0e0003;

    private mipmap() {
    }
  }

  public static final class raw {
    public static int keep = 0x7f100000;

    private raw() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f11001f;
    public static int react_native_dev_server_ip = 0x7f1100fa;

    private string() {
    }
  }

  public static final class style {
    public static int AppTheme = 0x7f12000d;

    public static int LSAppThemeBase = 0x7f12012c;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 0x7f140000;

    private xml() {
    }
  }
}
