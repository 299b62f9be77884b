package ci.kora.app;

/** Resource IDs for ci.kora.app. */
public final class R {
	private R() {}

	public static final class color {
		public static int colorAccent = 0x7f060036;
		public static int colorPrimary = 0x7f060037;
		public static int colorPrimaryDark = 0x7f060038;
		public static int iconBackground = 0x7f060080;
		public static int splashscreen_background = 0x7f0603cb;

		private color() {}
	}

	public static final class drawable {
		public static int __node_modules_exporouter_assets_arrow_down = 0x7f080028;
		public static int __node_modules_exporouter_assets_arrow_right = 0x7f080029;
		public static int __node_modules_exporouter_assets_checkmark = 0x7f08002a;
		public static int __node_modules_exporouter_assets_error = 0x7f08002b;
		public static int __node_modules_exporouter_assets_file = 0x7f08002c;
		public static int __node_modules_exporouter_assets_forward = 0x7f08002d;
		public static int __node_modules_exporouter_assets_pkg = 0x7f08002e;
		public static int __node_modules_exporouter_assets_reactnavigation_elements_backicon = 0x7f08002f;
		public static int __node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 0x7f080030;
		public static int __node_modules_exporouter_assets_reactnavigation_elements_clearicon = 0x7f080031;
		public static int __node_modules_exporouter_assets_reactnavigation_elements_closeicon = 0x7f080032;
		public static int __node_modules_exporouter_assets_reactnavigation_elements_searchicon = 0x7f080033;
		public static int __node_modules_exporouter_assets_sitemap = 0x7f080034;
		public static int __node_modules_exporouter_assets_unmatched = 0x7f080035;
		public static int ic_launcher_background = 0x7f08010b;
		public static int rn_edit_text_material = 0x7f0801b2;
		public static int splashscreen_logo = 0x7f0801ba;

		private drawable() {}
	}

	public static final class integer {
		public static int react_native_dev_server_port = 0x7f0b0049;

		private integer() {}
	}

	public static final class mipmap {
		public static int ic_launcher = 0x7f100000;
		public static int ic_launcher_foreground = 0x7f100001;
		public static int ic_launcher_round = 0x7f100002;

		private mipmap() {}
	}

	public static final class raw {
		public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f120000;
		public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f120001;
		public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f120002;
		public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f120003;
		public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f120004;
		public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f120005;
		public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f120006;
		public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f120007;
		public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f120008;
		public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f120009;
		public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f12000a;
		public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f12000b;
		public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f12000c;
		public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f12000d;
		public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f12000e;
		public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f12000f;
		public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f120010;
		public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f120011;
		public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f120012;
		public static int __node_modules_expogooglefonts_ibmplexmono_100thin_ibmplexmono_100thin = 0x7f120013;
		public static int __node_modules_expogooglefonts_ibmplexmono_100thin_italic_ibmplexmono_100thin_italic = 0x7f120014;
		public static int __node_modules_expogooglefonts_ibmplexmono_200extralight_ibmplexmono_200extralight = 0x7f120015;
		public static int __node_modules_expogooglefonts_ibmplexmono_200extralight_italic_ibmplexmono_200extralight_italic = 0x7f120016;
		public static int __node_modules_expogooglefonts_ibmplexmono_300light_ibmplexmono_300light = 0x7f120017;
		public static int __node_modules_expogooglefonts_ibmplexmono_300light_italic_ibmplexmono_300light_italic = 0x7f120018;
		public static int __node_modules_expogooglefonts_ibmplexmono_400regular_ibmplexmono_400regular = 0x7f120019;
		public static int __node_modules_expogooglefonts_ibmplexmono_400regular_italic_ibmplexmono_400regular_italic = 0x7f12001a;
		public static int __node_modules_expogooglefonts_ibmplexmono_500medium_ibmplexmono_500medium = 0x7f12001b;
		public static int __node_modules_expogooglefonts_ibmplexmono_500medium_italic_ibmplexmono_500medium_italic = 0x7f12001c;
		public static int __node_modules_expogooglefonts_ibmplexmono_600semibold_ibmplexmono_600semibold = 0x7f12001d;
		public static int __node_modules_expogooglefonts_ibmplexmono_600semibold_italic_ibmplexmono_600semibold_italic = 0x7f12001e;
		public static int __node_modules_expogooglefonts_ibmplexmono_700bold_ibmplexmono_700bold = 0x7f12001f;
		public static int __node_modules_expogooglefonts_ibmplexmono_700bold_italic_ibmplexmono_700bold_italic = 0x7f120020;
		public static int __node_modules_expogooglefonts_ibmplexsans_100thin_ibmplexsans_100thin = 0x7f120021;
		public static int __node_modules_expogooglefonts_ibmplexsans_100thin_italic_ibmplexsans_100thin_italic = 0x7f120022;
		public static int __node_modules_expogooglefonts_ibmplexsans_200extralight_ibmplexsans_200extralight = 0x7f120023;
		public static int __node_modules_expogooglefonts_ibmplexsans_200extralight_italic_ibmplexsans_200extralight_italic = 0x7f120024;
		public static int __node_modules_expogooglefonts_ibmplexsans_300light_ibmplexsans_300light = 0x7f120025;
		public static int __node_modules_expogooglefonts_ibmplexsans_300light_italic_ibmplexsans_300light_italic = 0x7f120026;
		public static int __node_modules_expogooglefonts_ibmplexsans_400regular_ibmplexsans_400regular = 0x7f120027;
		public static int __node_modules_expogooglefonts_ibmplexsans_400regular_italic_ibmplexsans_400regular_italic = 0x7f120028;
		public static int __node_modules_expogooglefonts_ibmplexsans_500medium_ibmplexsans_500medium = 0x7f120029;
		public static int __node_modules_expogooglefonts_ibmplexsans_500medium_italic_ibmplexsans_500medium_italic = 0x7f12002a;
		public static int __node_modules_expogooglefonts_ibmplexsans_600semibold_ibmplexsans_600semibold = 0x7f12002b;
		public static int __node_modules_expogooglefonts_ibmplexsans_600semibold_italic_ibmplexsans_600semibold_italic = 0x7f12002c;
		public static int __node_modules_expogooglefonts_ibmplexsans_700bold_ibmplexsans_700bold = 0x7f12002d;
		public static int __node_modules_expogooglefonts_ibmplexsans_700bold_italic_ibmplexsans_700bold_italic = 0x7f12002e;
		public static int __node_modules_expogooglefonts_manrope_200extralight_manrope_200extralight = 0x7f12002f;
		public static int __node_modules_expogooglefonts_manrope_300light_manrope_300light = 0x7f120030;
		public static int __node_modules_expogooglefonts_manrope_400regular_manrope_400regular = 0x7f120031;
		public static int __node_modules_expogooglefonts_manrope_500medium_manrope_500medium = 0x7f120032;
		public static int __node_modules_expogooglefonts_manrope_600semibold_manrope_600semibold = 0x7f120033;
		public static int __node_modules_expogooglefonts_manrope_700bold_manrope_700bold = 0x7f120034;
		public static int __node_modules_expogooglefonts_manrope_800extrabold_manrope_800extrabold = 0x7f120035;
		public static int __node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f120036;
		public static int keep = 0x7f120038;

		private raw() {}
	}

	public static final class string {
		public static int app_name = 0x7f13001f;
		public static int react_native_dev_server_ip = 0x7f1301a6;

		private string() {}
	}

	public static final class style {
		public static int AppTheme = 0x7f14000d;
		public static int Theme_App_SplashScreen = 0x7f140284;

		private style() {}
	}
}
