package com.quadatix.scanner;

public final class R {

    public static final class array {
        public static int start_screen_options = 0x7f030000;

        private array() {}
    }

    public static final class color {
        public static int button_web_search = 0x7f060029;
        public static int group_core = 0x7f060069;
        public static int group_history = 0x7f06006a;
        public static int group_options = 0x7f06006b;
        public static int ic_launcher_background = 0x7f06006e;

        private color() {}
    }

    public static final class drawable {
        public static int btn_default = 0x7f08007d;
        public static int btn_selected = 0x7f080082;
        public static int btn_unselected = 0x7f080083;
        public static int ic_add_box = 0x7f08009e;
        public static int ic_content_copy = 0x7f0800a8;
        public static int ic_flash_off = 0x7f0800ab;
        public static int ic_flash_on = 0x7f0800ac;
        public static int ic_history = 0x7f0800ad;
        public static int ic_menu = 0x7f0800b2;
        public static int ic_no_image = 0x7f0800b8;
        public static int ic_save = 0x7f0800b9;
        public static int ic_scan = 0x7f0800ba;
        public static int ic_search = 0x7f0800bb;
        public static int ic_settings = 0x7f0800bd;
        public static int ic_share = 0x7f0800be;
        public static int ic_trash_bin = 0x7f0800bf;
        public static int item_border = 0x7f0800c0;

        private drawable() {}
    }

    public static final class id {
        public static int barcode_builder_button = 0x7f09005f;
        public static int barcode_format = 0x7f090060;
        public static int barcode_format_grid = 0x7f090061;
        public static int barcode_image = 0x7f090062;
        public static int barcode_image_view = 0x7f090063;
        public static int barcode_location = 0x7f090064;
        public static int barcode_timestamp = 0x7f090065;
        public static int barcode_value = 0x7f090066;
        public static int barcode_value_input = 0x7f090067;
        public static int button_container = 0x7f090075;
        public static int button_copy = 0x7f090076;
        public static int button_delete_all_history = 0x7f090077;
        public static int button_grid = 0x7f090078;
        public static int button_menu = 0x7f090079;
        public static int button_open_settings = 0x7f09007a;
        public static int button_recreate_barcode = 0x7f09007b;
        public static int button_save = 0x7f09007c;
        public static int button_scan_another = 0x7f09007d;
        public static int button_share = 0x7f09007e;
        public static int button_web_search = 0x7f09007f;
        public static int checkbox_aztec = 0x7f09008d;
        public static int checkbox_codabar = 0x7f09008e;
        public static int checkbox_code_128 = 0x7f09008f;
        public static int checkbox_code_39 = 0x7f090090;
        public static int checkbox_code_93 = 0x7f090091;
        public static int checkbox_data_matrix = 0x7f090092;
        public static int checkbox_ean_13 = 0x7f090093;
        public static int checkbox_ean_8 = 0x7f090094;
        public static int checkbox_include_images = 0x7f090095;
        public static int checkbox_include_stats = 0x7f090096;
        public static int checkbox_itf = 0x7f090097;
        public static int checkbox_pdf417 = 0x7f090098;
        public static int checkbox_qr_code = 0x7f090099;
        public static int checkbox_save_location = 0x7f09009a;
        public static int checkbox_save_picture = 0x7f09009b;
        public static int checkbox_save_time = 0x7f09009c;
        public static int checkbox_sort_newest = 0x7f09009d;
        public static int checkbox_upc_a = 0x7f09009e;
        public static int checkbox_upc_e = 0x7f09009f;
        public static int checksum_text_view = 0x7f0900a1;
        public static int export_button = 0x7f0900ec;
        public static int export_count_slider = 0x7f0900ed;
        public static int export_count_value = 0x7f0900ee;
        public static int export_size_slider = 0x7f0900ef;
        public static int export_size_value = 0x7f0900f0;
        public static int flash_button = 0x7f0900ff;
        public static int full_screen_image = 0x7f090105;
        public static int history_button = 0x7f090114;
        public static int history_title = 0x7f090115;
        public static int image_view_delete = 0x7f090122;
        public static int image_view_scanned = 0x7f090123;
        public static int jpeg_quality_seekbar = 0x7f09012d;
        public static int jpeg_quality_text = 0x7f09012e;
        public static int jpeg_quality_value = 0x7f09012f;
        public static int linearLayout_open_website_options = 0x7f09013b;
        public static int menu_button = 0x7f090159;
        public static int options_button = 0x7f0901a9;
        public static int plain_location = 0x7f0901bb;
        public static int previewView = 0x7f0901bf;
        public static int radioGroup_format = 0x7f0901c4;
        public static int radioGroup_open_website_options = 0x7f0901c5;
        public static int radioGroup_options_after_item_scanned = 0x7f0901c6;
        public static int radio_always = 0x7f0901c7;
        public static int radio_csv = 0x7f0901c8;
        public static int radio_go_history = 0x7f0901c9;
        public static int radio_html = 0x7f0901ca;
        public static int radio_only_product = 0x7f0901cb;
        public static int radio_only_website = 0x7f0901cc;
        public static int radio_open_website = 0x7f0901cd;
        public static int radio_pdf = 0x7f0901ce;
        public static int radio_recreate_barcode = 0x7f0901cf;
        public static int radio_show_barcode = 0x7f0901d0;
        public static int radio_show_barcode_and_copy = 0x7f0901d1;
        public static int radio_text = 0x7f0901d2;
        public static int recyclerView_history = 0x7f0901d5;
        public static int resolution_slider = 0x7f0901d7;
        public static int resolution_value = 0x7f0901d8;
        public static int scan_button = 0x7f0901e5;
        public static int seekbar_anti_blur_buffer = 0x7f0901f6;
        public static int select_all_format_button = 0x7f0901f7;
        public static int share_button = 0x7f0901fb;
        public static int start_screen_spinner = 0x7f09021c;
        public static int stats_table = 0x7f09021f;
        public static int text_item_count = 0x7f09023f;
        public static int text_view_country = 0x7f090240;
        public static int text_view_format = 0x7f090241;
        public static int text_view_location = 0x7f090242;
        public static int text_view_timestamp = 0x7f090243;
        public static int text_view_value = 0x7f090244;
        public static int text_website_link = 0x7f090245;
        public static int textview_anti_blur_value = 0x7f09024c;

        private id() {}
    }

    public static final class layout {
        public static int activity_barcode = 0x7f0c001c;
        public static int activity_barcode_builder = 0x7f0c001d;
        public static int activity_export = 0x7f0c001e;
        public static int activity_full_screen_image = 0x7f0c001f;
        public static int activity_history = 0x7f0c0020;
        public static int activity_main = 0x7f0c0021;
        public static int activity_scan = 0x7f0c0022;
        public static int activity_settings = 0x7f0c0023;
        public static int barcode_item = 0x7f0c0024;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001c;
        public static int barcode_not_found = 0x7f11001f;
        public static int barcode_recreate_error = 0x7f110020;
        public static int export_button_save = 0x7f11004c;
        public static int export_button_share = 0x7f11004d;
        public static int export_col_format = 0x7f11004e;
        public static int export_col_image = 0x7f11004f;
        public static int export_col_location = 0x7f110050;
        public static int export_col_timestamp = 0x7f110051;
        public static int export_col_value = 0x7f110052;
        public static int export_format_csv = 0x7f110053;
        public static int export_format_html = 0x7f110054;
        public static int export_format_pdf = 0x7f110055;
        public static int export_format_text = 0x7f110056;
        public static int export_format_title = 0x7f110057;
        public static int export_history_empty = 0x7f110058;
        public static int export_images_skipped = 0x7f110059;
        public static int export_include_images = 0x7f11005a;
        public static int export_include_stats = 0x7f11005b;
        public static int export_item_count = 0x7f11005c;
        public static int export_report_html_title = 0x7f11005d;
        public static int export_report_title = 0x7f11005e;
        public static int export_save_error = 0x7f11005f;
        public static int export_saved_toast = 0x7f110060;
        public static int export_section_stats = 0x7f110061;
        public static int export_share_chooser_title = 0x7f110062;
        public static int export_sort_newest = 0x7f110063;
        public static int export_stats_col_format = 0x7f110064;
        public static int export_stats_col_scans = 0x7f110065;
        public static int export_stats_col_unique = 0x7f110066;
        public static int export_subject = 0x7f110067;
        public static int history_title_count = 0x7f11006c;
        public static int main_menu_export_history = 0x7f11008b;
        public static int no_app_to_open = 0x7f1100f1;
        public static int only_available_for_sdk_29_and_up = 0x7f1100f2;
        public static int options_export_count_desc = 0x7f1100f3;
        public static int options_export_count_title = 0x7f1100f4;
        public static int options_export_count_value = 0x7f1100f5;
        public static int options_export_size_desc = 0x7f1100f6;
        public static int options_export_size_title = 0x7f1100f7;
        public static int options_export_size_value = 0x7f1100f8;
        public static int options_title_export_settings = 0x7f1100f9;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_Scanner = 0x7f12007f;
        public static int ShapeAppearance_Scanner_Button_Square = 0x7f1201c1;
        public static int Theme_Scanner = 0x7f120352;
        public static int Widget_Scanner_Button = 0x7f1205eb;
        public static int commonText = 0x7f1205ed;
        public static int desc = 0x7f1205ee;
        public static int option = 0x7f1205ef;
        public static int title = 0x7f1205f0;
        public static int zeBar = 0x7f1205f1;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int file_paths = 0x7f140002;

        private xml() {}
    }

    private R() {}
}
