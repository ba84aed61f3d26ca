package io.garleren.sdk;

public final class R {
    public R() {
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131362099;

        public style() {
        }
    }

    public static final class string {
        public static final int app_name = 2131230786;
        public static final int common_google_play_services_enable_button = 2131230739;
        public static final int common_google_play_services_enable_text = 2131230740;
        public static final int common_google_play_services_enable_title = 2131230741;
        public static final int common_google_play_services_install_button = 2131230742;
        public static final int common_google_play_services_install_title = 2131230744;
        public static final int common_google_play_services_notification_ticker = 2131230746;
        public static final int common_google_play_services_unknown_issue = 2131230747;
        public static final int common_google_play_services_unsupported_text = 2131230748;
        public static final int common_google_play_services_update_button = 2131230749;
        public static final int common_google_play_services_update_text = 2131230750;
        public static final int common_google_play_services_update_title = 2131230751;
        public static final int common_google_play_services_updating_text = 2131230752;
        public static final int common_google_play_services_wear_update_text = 2131230753;
        public static final int common_open_on_phone = 2131230754;
        public static final int common_signin_button_text = 2131230755;
        public static final int common_signin_button_text_long = 2131230756;

        public string() {
        }
    }

    public static final class styleable {
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] AdsAttrs = new int[]{2130772001, 2130772002, 2130772003};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] LoadingImageView = new int[]{2130772207, 2130772208, 2130772209};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] SignInButton = new int[]{2130772256, 2130772257, 2130772258};

        public styleable() {
        }
    }

    public static final class attr {
        public static final int adSize = 2130772001;
        public static final int adSizes = 2130772002;
        public static final int adUnitId = 2130772003;
        public static final int buttonSize = 2130772256;
        public static final int circleCrop = 2130772209;
        public static final int colorScheme = 2130772257;
        public static final int imageAspectRatio = 2130772208;
        public static final int imageAspectRatioAdjust = 2130772207;
        public static final int scopeUris = 2130772258;

        public attr() {
        }
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131558505;
        public static final int common_google_signin_btn_text_dark_default = 2131558424;
        public static final int common_google_signin_btn_text_dark_disabled = 2131558425;
        public static final int common_google_signin_btn_text_dark_focused = 2131558426;
        public static final int common_google_signin_btn_text_dark_pressed = 2131558427;
        public static final int common_google_signin_btn_text_light = 2131558506;
        public static final int common_google_signin_btn_text_light_default = 2131558428;
        public static final int common_google_signin_btn_text_light_disabled = 2131558429;
        public static final int common_google_signin_btn_text_light_focused = 2131558430;
        public static final int common_google_signin_btn_text_light_pressed = 2131558431;

        public color() {
        }
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837590;
        public static final int common_google_signin_btn_icon_dark = 2130837591;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837592;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837593;
        public static final int common_google_signin_btn_icon_light = 2130837596;
        public static final int common_google_signin_btn_icon_light_focused = 2130837597;
        public static final int common_google_signin_btn_icon_light_normal = 2130837598;
        public static final int common_google_signin_btn_text_dark = 2130837600;
        public static final int common_google_signin_btn_text_dark_focused = 2130837601;
        public static final int common_google_signin_btn_text_dark_normal = 2130837602;
        public static final int common_google_signin_btn_text_light = 2130837605;
        public static final int common_google_signin_btn_text_light_focused = 2130837606;
        public static final int common_google_signin_btn_text_light_normal = 2130837607;
        public static final int ic_launcher = 2130837617;

        public drawable() {
        }
    }

    public static final class integer {
        public static final int google_play_services_version = 2131492871;

        public integer() {
        }
    }

    public static final class id {
        public static final int adjust_height = 2131689548;
        public static final int adjust_width = 2131689549;
        public static final int auto = 2131689523;
        public static final int dark = 2131689564;
        public static final int icon_only = 2131689561;
        public static final int light = 2131689565;
        public static final int none = 2131689505;
        public static final int standard = 2131689562;
        public static final int wide = 2131689563;

        public id() {
        }
    }
}
