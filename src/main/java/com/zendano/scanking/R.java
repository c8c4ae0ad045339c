package com.zendano.scanking;

public final class R {
    private R() {}
    public static final class anim {
        private anim() {}

        public static final int left_in = 0x7f01001d;
        public static final int left_out = 0x7f01001e;
        public static final int rfid_item_down = 0x7f010023;
        public static final int rfid_item_up = 0x7f010024;
        public static final int right_in = 0x7f010025;
        public static final int right_out = 0x7f010026;
    }
    public static final class array {
        private array() {}

        public static final int pref_entries_face_detector_classification_mode = 0x7f030000;
        public static final int pref_entries_face_detector_contour_mode = 0x7f030001;
        public static final int pref_entries_face_detector_landmark_mode = 0x7f030002;
        public static final int pref_entries_face_detector_performance_mode = 0x7f030003;

        public static final int pref_entries_values_pose_detector_performance_mode = 0x7f030004;

        public static final int pref_entry_values_face_detector_classification_mode = 0x7f030005;
        public static final int pref_entry_values_face_detector_contour_mode = 0x7f030006;
        public static final int pref_entry_values_face_detector_landmark_mode = 0x7f030007;
        public static final int pref_entry_values_face_detector_performance_mode = 0x7f030008;
        public static final int pref_entry_values_pose_detector_performance_mode = 0x7f030009;

        public static final int showGuidelinesArray = 0x7f03000a;
    }
    public static final class attr {
        private attr() {}

        public static final int aspectRatioX = 0x7f040038;
        public static final int aspectRatioY = 0x7f040039;
        public static final int backColor = 0x7f040042;
        public static final int backWidth = 0x7f040043;
        public static final int fixAspectRatio = 0x7f04012b;
        public static final int guidelines = 0x7f040152;
        public static final int progColor = 0x7f04023c;
        public static final int progFirstColor = 0x7f04023d;
        public static final int progStartColor = 0x7f04023e;
        public static final int progWidth = 0x7f04023f;
        public static final int progress = 0x7f040240;
    }
    public static final class color {
        private color() {}

        public static final int background_tab_pressed = 0x7f060021;
        public static final int black = 0x7f060022;
        public static final int black_bg = 0x7f060023;
        public static final int black_translucent = 0x7f060024;
        public static final int blue = 0x7f060025;
        public static final int blue_grey_400 = 0x7f060026;
        public static final int border = 0x7f060027;

        public static final int colorAccent = 0x7f060036;
        public static final int colorPrimary = 0x7f060037;
        public static final int colorPrimaryDark = 0x7f060038;

        public static final int corner = 0x7f060044;
        public static final int gray = 0x7f06005a;
        public static final int guideline = 0x7f06005b;
        public static final int light_green_700 = 0x7f06005e;
        public static final int light_grey_400 = 0x7f06005f;
        public static final int purple_200 = 0x7f060091;
        public static final int purple_500 = 0x7f060092;
        public static final int purple_700 = 0x7f060093;
        public static final int red = 0x7f060094;
        public static final int surrounding_area = 0x7f06009b;
        public static final int teal_200 = 0x7f0600a2;
        public static final int teal_700 = 0x7f0600a3;
        public static final int white = 0x7f0600a8;
        public static final int white_translucent = 0x7f0600a9;
    }
    public static final class dimen {
        private dimen() {}

        public static final int activity_horizontal_margin = 0x7f07004e;
        public static final int activity_vertical_margin = 0x7f07004f;
        public static final int border_thickness = 0x7f070050;
        public static final int content_padding = 0x7f07005b;
        public static final int content_padding_half = 0x7f07005c;
        public static final int corner_length = 0x7f07005d;
        public static final int corner_thickness = 0x7f07005e;
        public static final int guideline_thickness = 0x7f070090;
        public static final int padding_standard = 0x7f0700da;
        public static final int snap_radius = 0x7f0700e2;
        public static final int target_radius = 0x7f0700e3;
    }
    public static final class drawable {
        private drawable() {}

        public static final int all = 0x7f08005d;
        public static final int banner_blank_doc_160px = 0x7f080060;
        public static final int baocun = 0x7f080061;
        public static final int bianji = 0x7f080062;
        public static final int blue_button = 0x7f080063;
        public static final int butterfly = 0x7f08006c;
        public static final int button_selector = 0x7f08006d;

        public static final int copy = 0x7f080081;
        public static final int copytext = 0x7f080082;
        public static final int dagou = 0x7f080083;
        public static final int doodle_ic_text_delete = 0x7f08008e;
        public static final int ic_baseline_arrow_back_24 = 0x7f08008f;
        public static final int ic_baseline_keyboard_arrow_right_24 = 0x7f080090;
        public static final int ic_capture_capure = 0x7f080098;
        public static final int ic_dashboard_black_24dp = 0x7f080099;
        public static final int ic_doc_rename = 0x7f08009a;
        public static final int ic_file_checked_20px = 0x7f08009b;
        public static final int ic_home_black_24dp = 0x7f08009c;
        public static final int ic_idscan_44px = 0x7f08009d;
        public static final int ic_index_tools_aiscan_44px = 0x7f08009e;
        public static final int ic_index_tools_excel_44px = 0x7f08009f;
        public static final int ic_index_tools_idcard_44px = 0x7f0800a0;
        public static final int ic_index_tools_img_44px = 0x7f0800a1;
        public static final int ic_index_tools_import_44px = 0x7f0800a2;
        public static final int ic_index_tools_more_44px = 0x7f0800a3;
        public static final int ic_index_tools_ocr_44px = 0x7f0800a4;
        public static final int ic_index_tools_oldphoto_44px = 0x7f0800a5;
        public static final int ic_index_tools_pdf_44px = 0x7f0800a6;
        public static final int ic_index_tools_photo_44px = 0x7f0800a7;
        public static final int ic_index_tools_scan_44px = 0x7f0800a8;
        public static final int ic_index_tools_signature_44px = 0x7f0800a9;
        public static final int ic_index_tools_test_paper = 0x7f0800aa;
        public static final int ic_index_tools_test_paper_kingkong = 0x7f0800ab;
        public static final int ic_index_tools_watermark_44px = 0x7f0800ac;
        public static final int ic_index_tools_word_44px = 0x7f0800ad;
        public static final int ic_launcher_background = 0x7f0800ae;
        public static final int ic_launcher_foreground = 0x7f0800af;
        public static final int ic_nonvip = 0x7f0800b3;
        public static final int ic_notifications_black_24dp = 0x7f0800b4;
        public static final int ic_pop_bug_arrow_red_24px = 0x7f0800b5;
        public static final int ic_premier_account = 0x7f0800b6;
        public static final int ic_prompt_line_24px = 0x7f0800b7;
        public static final int ic_recommend_line_24px = 0x7f0800b8;
        public static final int ic_scan_bag_24px = 0x7f0800b9;

        public static final int ic_search_back = 0x7f0800ba;
        public static final int ic_search_clear = 0x7f0800bb;
        public static final int ic_set_line_24px = 0x7f0800bc;
        public static final int ic_settings_white_24dp = 0x7f0800bd;
        public static final int ic_share_pdf_link_out = 0x7f0800be;
        public static final int ic_share_photo_link_out = 0x7f0800bf;
        public static final int ic_switch_camera_white_48dp = 0x7f0800c0;
        public static final int ic_switch_camera_white_48dp_inset = 0x7f0800c1;
        public static final int ic_system_message_44px = 0x7f0800c2;
        public static final int ic_tab_doc_highlight_24px = 0x7f0800c3;
        public static final int ic_tab_doc_normal_24px = 0x7f0800c4;
        public static final int ic_tab_home_highlight_24px = 0x7f0800c5;
        public static final int ic_tab_home_normal_24px = 0x7f0800c6;
        public static final int ic_tab_me_highlight_24px = 0x7f0800c7;
        public static final int ic_tab_me_normal_24px = 0x7f0800c8;
        public static final int ic_team_information_44px = 0x7f0800c9;
        public static final int ic_tools_pdfautograph_44px = 0x7f0800ca;
        public static final int ic_tools_qrcode_44px = 0x7f0800cb;
        public static final int ic_tools_scan_ai_44px = 0x7f0800cc;
        public static final int ic_tools_scan_wrongtopic_44px = 0x7f0800cd;
        public static final int ic_tools_tiaoxing = 0x7f0800ce;
        public static final int ic_tools_toimage_44px = 0x7f0800cf;
        public static final int ic_tools_tolongimage_44px = 0x7f0800d0;
        public static final int ic_tools_toppt_44px = 0x7f0800d1;
        public static final int ic_toword_44px = 0x7f0800d2;
        public static final int ic_translate_44px = 0x7f0800d3;
        public static final int ic_word_req1 = 0x7f0800d4;
        public static final int img_popup_projection = 0x7f0800d5;
        public static final int list_item_background = 0x7f0800d6;
        public static final int loading = 0x7f0800d7;
        public static final int logo_mlkit = 0x7f0800d8;

        public static final int paizhao = 0x7f0800e9;
        public static final int pdftoword = 0x7f0800ea;
        public static final int pdf_icon_off = 0x7f0800eb;

        public static final int qiantou = 0x7f0800ec;
        public static final int quxiao = 0x7f0800ed;
        public static final int saomiao = 0x7f0800ee;
        public static final int saveteext = 0x7f0800ef;
        public static final int share = 0x7f0800f0;
        public static final int sync_doc_syncing = 0x7f0800f1;
        public static final int settings_icon_off = 0x7f0800f2;

        public static final int tranlate = 0x7f0800f4;
        public static final int tupian = 0x7f0800f5;
        public static final int update = 0x7f0800f6;
        public static final int vip_21_translation = 0x7f0800f7;
        public static final int wrod = 0x7f0800f8;
        public static final int xuanzhuan = 0x7f0800f9;
    }
    public static final class id {
        private id() {}

        public static final int CropImageView = 0x7f090002;
        public static final int agree_btn = 0x7f090043;
        public static final int all_img = 0x7f090047;
        public static final int aspectRatioX = 0x7f09004f;
        public static final int aspectRatioXHeader = 0x7f090050;
        public static final int aspectRatioXSeek = 0x7f090051;
        public static final int aspectRatioY = 0x7f090052;
        public static final int aspectRatioYHeader = 0x7f090053;
        public static final int aspectRatioYSeek = 0x7f090054;
        public static final int back = 0x7f09005a;
        public static final int back_text = 0x7f09005b;
        public static final int bottom_layout = 0x7f090062;
        public static final int camara_img = 0x7f090066;
        public static final int camara_layout = 0x7f090067;
        public static final int cancel_img = 0x7f090068;
        public static final int cancel_save = 0x7f090069;
        public static final int cancle_pay_button = 0x7f09006a;

        public static final int class_layout = 0x7f090073;
        public static final int class_spinner = 0x7f090074;
        public static final int clear = 0x7f090075;

        public static final int company = 0x7f090079;
        public static final int container = 0x7f09007d;

        public static final int control = 0x7f090080;
        public static final int control2 = 0x7f090081;

        public static final int copy_img = 0x7f090083;
        public static final int copyright = 0x7f090084;

        public static final int croppedImageView = 0x7f090086;

        public static final int dele_img = 0x7f09008e;
        public static final int delete_check = 0x7f09008f;
        public static final int delete_img = 0x7f090090;
        public static final int detector = 0x7f090098;

        public static final int disagree_btn = 0x7f09009f;

        public static final int eidt_img = 0x7f0900ab;

        public static final int facing_switch = 0x7f0900b2;
        public static final int fanyi = 0x7f0900b3;
        public static final int feature_selector = 0x7f0900b4;
        public static final int file_list = 0x7f0900b5;
        public static final int fixedAspectRatio = 0x7f0900c1;
        public static final int fixedAspectRatioLayout = 0x7f0900c2;
        public static final int fixedAspectRatioToggle = 0x7f0900c3;

        public static final int fl_layout = 0x7f0900c4;

        public static final int forget_btn = 0x7f0900c7;

        public static final int get_password_btn = 0x7f0900ca;
        public static final int get_password_layout = 0x7f0900cb;
        public static final int get_password_layout2 = 0x7f0900cc;
        public static final int get_password_layout3 = 0x7f0900cd;
        public static final int get_password_login_btn = 0x7f0900ce;
        public static final int getpassword_text = 0x7f0900cf;

        public static final int gps = 0x7f0900d3;
        public static final int graphic_overlay = 0x7f0900d6;

        public static final int imageView = 0x7f0900e7;

        public static final int isok_img = 0x7f0900ec;

        public static final int iv_ing = 0x7f0900ef;
        public static final int java_entry_point = 0x7f0900f0;
        public static final int kotlin_entry_point = 0x7f0900f3;
        public static final int language_spinner = 0x7f0900f5;
        public static final int language_spinner2 = 0x7f0900f6;
        public static final int lately = 0x7f0900f8;
        public static final int left = 0x7f0900fa;
        public static final int ll_body = 0x7f090101;
        public static final int loading_layout = 0x7f090102;
        public static final int loading_note = 0x7f090103;
        public static final int login_btn = 0x7f090105;
        public static final int login_layout = 0x7f090106;
        public static final int logout_text = 0x7f090107;
        public static final int maile_kefu = 0x7f090109;

        public static final int mobile_navigation = 0x7f09010e;
        public static final int money = 0x7f09010f;
        public static final int my_text = 0x7f090114;
        public static final int name_edit = 0x7f090115;
        public static final int name_layout = 0x7f090116;
        public static final int name_text = 0x7f090117;
        public static final int nav_host_fragment = 0x7f090119;
        public static final int nav_view = 0x7f09011b;
        public static final int navigation_dashboard = 0x7f09011c;
        public static final int navigation_home = 0x7f09011e;
        public static final int navigation_notifications = 0x7f09011f;
        public static final int no_wendan = 0x7f090121;
        public static final int no_wendan_layout = 0x7f090122;
        public static final int note = 0x7f090125;
        public static final int ocrResult = 0x7f090129;
        public static final int off = 0x7f09012a;
        public static final int ok_save = 0x7f09012b;
        public static final int on = 0x7f09012c;
        public static final int onTouch = 0x7f09012d;

        public static final int path_layout = 0x7f090137;
        public static final int path_text = 0x7f090138;
        public static final int path_titl = 0x7f090139;
        public static final int pay_result_text = 0x7f09013a;
        public static final int pdf = 0x7f09013b;
        public static final int pdfView = 0x7f09013c;

        public static final int preview = 0x7f090146;
        public static final int preview_view = 0x7f090147;
        public static final int progress_bar = 0x7f090148;

        public static final int qq_kefu = 0x7f09014b;
        public static final int qrcode = 0x7f09014c;

        public static final int record_button = 0x7f09014f;

        public static final int result_list = 0x7f090153;
        public static final int reuslt_text = 0x7f090154;

        public static final int root = 0x7f090159;

        public static final int saomiao = 0x7f09015b;
        public static final int save_img = 0x7f09015c;

        public static final int save_note = 0x7f09015e;

        public static final int scan = 0x7f090161;
        public static final int scan_layout = 0x7f090162;

        public static final int scrollview = 0x7f090169;

        public static final int select_image_button = 0x7f090177;
        public static final int select_images_from_local = 0x7f090178;

        public static final int settings_button = 0x7f09017a;
        public static final int settings_container = 0x7f09017b;
        public static final int share_img = 0x7f09017c;
        public static final int shizi = 0x7f09017d;
        public static final int showGuidelines = 0x7f090180;
        public static final int showGuidelinesLayout = 0x7f090181;
        public static final int showGuidelinesSpin = 0x7f090182;
        public static final int shuiyin = 0x7f090185;

        public static final int size_selector = 0x7f090187;

        public static final int spinner = 0x7f09018f;

        public static final int subject_note = 0x7f0901a0;

        public static final int take_photo_using_camera = 0x7f0901b2;
        public static final int tanslateResult = 0x7f0901b3;
        public static final int test_activity_list_view = 0x7f0901b4;

        public static final int textView = 0x7f0901ba;
        public static final int text_loading = 0x7f0901bc;
        public static final int the_head = 0x7f0901c0;
        public static final int title = 0x7f0901c2;

        public static final int to_pay_button = 0x7f0901c5;

        public static final int top_layout = 0x7f0901c9;
        public static final int top_layout1 = 0x7f0901ca;
        public static final int top_layout2 = 0x7f0901cb;

        public static final int translate_img = 0x7f0901d4;
        public static final int tupian = 0x7f0901d6;

        public static final int update_btn = 0x7f0901db;
        public static final int update_password_text = 0x7f0901dc;
        public static final int user_info_layout = 0x7f0901de;
        public static final int user_name = 0x7f0901df;
        public static final int user_name_get_password = 0x7f0901e0;
        public static final int user_password = 0x7f0901e1;
        public static final int user_password_new = 0x7f0901e2;
        public static final int user_password_old = 0x7f0901e3;
        public static final int usr_img = 0x7f0901e4;
        public static final int usrinfo_layout = 0x7f0901e5;
        public static final int usrinfo_other = 0x7f0901e6;
        public static final int usrinfo_top = 0x7f0901e7;
        public static final int usrinfo_vip = 0x7f0901e8;
        public static final int version = 0x7f0901e9;
        public static final int version_text = 0x7f0901ea;

        public static final int vip_btn = 0x7f0901f0;
        public static final int vip_img = 0x7f0901f1;
        public static final int vip_text = 0x7f0901f2;
        public static final int weixin_kefu = 0x7f0901f5;
        public static final int weixin_pay = 0x7f0901f6;
        public static final int wenden_img = 0x7f0901f7;
        public static final int wenjian = 0x7f0901f8;

        public static final int word_image = 0x7f0901fb;

        public static final int xuanzhuan = 0x7f0901ff;
        public static final int yanzhengma = 0x7f090200;
        public static final int yanzhengma_btn = 0x7f090201;
        public static final int yinsi_text = 0x7f090202;
        public static final int yinsi_text2 = 0x7f090203;
        public static final int zhengjian = 0x7f090204;
    }
    public static final class layout {
        private layout() {}

        public static final int activity_about_me = 0x7f0c001c;
        public static final int activity_about_me_bf = 0x7f0c001d;
        public static final int activity_check_order = 0x7f0c001e;
        public static final int activity_chooser = 0x7f0c001f;
        public static final int activity_crop = 0x7f0c0020;
        public static final int activity_crop2 = 0x7f0c0021;

        public static final int activity_crop_pdf = 0x7f0c0022;
        public static final int activity_crop_susuan = 0x7f0c0023;
        public static final int activity_crop_translate = 0x7f0c0024;
        public static final int activity_main = 0x7f0c0025;
        public static final int activity_ocr_result = 0x7f0c0026;
        public static final int activity_ocr_result_susuan = 0x7f0c0027;
        public static final int activity_ocr_result_translate = 0x7f0c0028;
        public static final int activity_result_pdf = 0x7f0c0029;
        public static final int activity_settings = 0x7f0c002a;
        public static final int activity_splash = 0x7f0c002b;
        public static final int activity_still_image = 0x7f0c002c;
        public static final int activity_txt_result = 0x7f0c002d;
        public static final int activity_updatepassword = 0x7f0c002e;
        public static final int activity_user = 0x7f0c002f;
        public static final int activity_vision_camerax_live_preview = 0x7f0c0030;
        public static final int activity_vision_cameraxsource_demo = 0x7f0c0031;
        public static final int activity_vision_entry_choice = 0x7f0c0032;
        public static final int activity_vision_live_preview = 0x7f0c0033;
        public static final int activity_word_pdf = 0x7f0c0034;

        public static final int dialog_loading = 0x7f0c0044;

        public static final int fragment_file = 0x7f0c0046;
        public static final int fragment_home = 0x7f0c0047;
        public static final int fragment_user = 0x7f0c0048;
        public static final int header = 0x7f0c0049;

        public static final int item_file = 0x7f0c004d;
        public static final int item_result = 0x7f0c004e;
        public static final int item_wendan = 0x7f0c004f;

        public static final int pay_result = 0x7f0c0058;

        public static final int settings_style = 0x7f0c006c;
        public static final int spinner_style = 0x7f0c006d;
        public static final int toggle_style = 0x7f0c006f;
    }
    public static final class menu {
        private menu() {}

        public static final int bottom_nav_menu = 0x7f0d0000;

        public static final int camera_button_menu = 0x7f0d0001;
    }
    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 0x7f0e0000;
    }
    public static final class navigation {
        private navigation() {}

        public static final int mobile_navigation = 0x7f0f0000;
    }
    public static final class raw {
        private raw() {}

        public static final int license = 0x7f100000;

        public static final int moye = 0x7f100001;
    }
    public static final class string {
        private string() {}

        public static final int app_name = 0x7f11001c;

        public static final int aspectRatioXHeader = 0x7f11001e;
        public static final int aspectRatioYHeader = 0x7f11001f;
        public static final int auto = 0x7f110020;
        public static final int black_and_white = 0x7f110021;

        public static final int crop = 0x7f110041;
        public static final int crop_tost = 0x7f110042;
        public static final int croppedImageDesc = 0x7f110043;
        public static final int custom_object_detection = 0x7f110044;

        public static final int delete_all_images = 0x7f110047;
        public static final int deletus = 0x7f110048;
        public static final int desc_camera_source_activity = 0x7f110049;
        public static final int desc_camerax_live_preview_activity = 0x7f11004a;
        public static final int desc_cameraxsource_demo_activity = 0x7f11004b;
        public static final int desc_still_image_activity = 0x7f11004c;
        public static final int document = 0x7f11004d;
        public static final int download_error = 0x7f11004e;

        public static final int error = 0x7f110050;

        public static final int fixedAspectRatio = 0x7f110054;

        public static final int hint = 0x7f110056;
        public static final int java_entry_title = 0x7f110059;
        public static final int kotlin_entry_title = 0x7f11005a;
        public static final int low_storage_error = 0x7f11005b;
        public static final int menu_item_settings = 0x7f11005c;

        public static final int no = 0x7f110061;
        public static final int no_camera_permission = 0x7f110062;
        public static final int no_pdf_documents = 0x7f110063;
        public static final int normal = 0x7f110064;

        public static final int ok = 0x7f110068;

        public static final int permission_camera_rationale = 0x7f11006f;
        public static final int pref_category_automl = 0x7f110070;
        public static final int pref_category_face_detection = 0x7f110071;
        public static final int pref_category_info = 0x7f110072;
        public static final int pref_category_key_camera = 0x7f110073;
        public static final int pref_category_object_detection = 0x7f110074;
        public static final int pref_category_pose_detection = 0x7f110075;
        public static final int pref_category_segmentation = 0x7f110076;
        public static final int pref_category_text_recognition = 0x7f110077;
        public static final int pref_category_title_camera = 0x7f110078;
        public static final int pref_dialog_message_face_detector_min_face_size = 0x7f110079;
        public static final int pref_entries_face_detector_classification_mode_all_classifications = 0x7f11007a;
        public static final int pref_entries_face_detector_classification_mode_no_classifications = 0x7f11007b;
        public static final int pref_entries_face_detector_contour_mode_all_contours = 0x7f11007c;
        public static final int pref_entries_face_detector_contour_mode_no_contours = 0x7f11007d;
        public static final int pref_entries_face_detector_landmark_mode_all_landmarks = 0x7f11007e;
        public static final int pref_entries_face_detector_landmark_mode_no_landmarks = 0x7f11007f;
        public static final int pref_entries_face_detector_performance_mode_accurate = 0x7f110080;
        public static final int pref_entries_face_detector_performance_mode_fast = 0x7f110081;
        public static final int pref_entries_pose_detector_performance_mode_accurate = 0x7f110082;
        public static final int pref_entries_pose_detector_performance_mode_fast = 0x7f110083;
        public static final int pref_entry_values_face_detector_classification_mode_all_classifications = 0x7f110084;
        public static final int pref_entry_values_face_detector_classification_mode_no_classifications = 0x7f110085;
        public static final int pref_entry_values_face_detector_contour_mode_all_contours = 0x7f110086;
        public static final int pref_entry_values_face_detector_contour_mode_no_contours = 0x7f110087;
        public static final int pref_entry_values_face_detector_landmark_mode_all_landmarks = 0x7f110088;
        public static final int pref_entry_values_face_detector_landmark_mode_no_landmarks = 0x7f110089;
        public static final int pref_entry_values_face_detector_performance_mode_accurate = 0x7f11008a;
        public static final int pref_entry_values_face_detector_performance_mode_fast = 0x7f11008b;
        public static final int pref_entry_values_pose_detector_performance_mode_accurate = 0x7f11008c;
        public static final int pref_entry_values_pose_detector_performance_mode_fast = 0x7f11008d;
        public static final int pref_key_camera_live_viewport = 0x7f11008e;
        public static final int pref_key_camerax_front_camera_target_resolution = 0x7f11008f;
        public static final int pref_key_camerax_rear_camera_target_resolution = 0x7f110090;
        public static final int pref_key_front_camera_picture_size = 0x7f110091;
        public static final int pref_key_front_camera_preview_size = 0x7f110092;
        public static final int pref_key_group_recognized_text_in_blocks = 0x7f110093;
        public static final int pref_key_info_hide = 0x7f110094;
        public static final int pref_key_live_preview_face_detection_classification_mode = 0x7f110095;
        public static final int pref_key_live_preview_face_detection_contour_mode = 0x7f110096;
        public static final int pref_key_live_preview_face_detection_face_tracking = 0x7f110097;
        public static final int pref_key_live_preview_face_detection_landmark_mode = 0x7f110098;
        public static final int pref_key_live_preview_face_detection_min_face_size = 0x7f110099;
        public static final int pref_key_live_preview_face_detection_performance_mode = 0x7f11009a;
        public static final int pref_key_live_preview_object_detector_enable_classification = 0x7f11009b;
        public static final int pref_key_live_preview_object_detector_enable_multiple_objects = 0x7f11009c;
        public static final int pref_key_live_preview_pose_detection_performance_mode = 0x7f11009d;
        public static final int pref_key_live_preview_pose_detector_show_in_frame_likelihood = 0x7f11009e;
        public static final int pref_key_pose_detector_rescale_z = 0x7f11009f;
        public static final int pref_key_pose_detector_run_classification = 0x7f1100a0;
        public static final int pref_key_pose_detector_visualize_z = 0x7f1100a1;
        public static final int pref_key_rear_camera_picture_size = 0x7f1100a2;
        public static final int pref_key_rear_camera_preview_size = 0x7f1100a3;
        public static final int pref_key_segmentation_raw_size_mask = 0x7f1100a4;
        public static final int pref_key_show_language_tag = 0x7f1100a5;
        public static final int pref_key_still_image_object_detector_enable_classification = 0x7f1100a6;
        public static final int pref_key_still_image_object_detector_enable_multiple_objects = 0x7f1100a7;
        public static final int pref_key_still_image_pose_detection_performance_mode = 0x7f1100a8;
        public static final int pref_key_still_image_pose_detector_show_in_frame_likelihood = 0x7f1100a9;
        public static final int pref_screen = 0x7f1100aa;
        public static final int pref_screen_title_camerax_live_preview = 0x7f1100ab;
        public static final int pref_screen_title_cameraxsource_demo = 0x7f1100ac;
        public static final int pref_screen_title_live_preview = 0x7f1100ad;
        public static final int pref_screen_title_still_image = 0x7f1100ae;
        public static final int pref_summary_camera_live_viewport = 0x7f1100af;
        public static final int pref_summary_pose_detector_run_classification = 0x7f1100b0;
        public static final int pref_title_camera_live_viewport = 0x7f1100b1;
        public static final int pref_title_camerax_front_camera_target_resolution = 0x7f1100b2;
        public static final int pref_title_camerax_rear_camera_target_resolution = 0x7f1100b3;
        public static final int pref_title_face_detector_classification_mode = 0x7f1100b4;
        public static final int pref_title_face_detector_contour_mode = 0x7f1100b5;
        public static final int pref_title_face_detector_face_tracking = 0x7f1100b6;
        public static final int pref_title_face_detector_landmark_mode = 0x7f1100b7;
        public static final int pref_title_face_detector_min_face_size = 0x7f1100b8;
        public static final int pref_title_face_detector_performance_mode = 0x7f1100b9;
        public static final int pref_title_front_camera_preview_size = 0x7f1100ba;
        public static final int pref_title_group_recognized_text_in_blocks = 0x7f1100bb;
        public static final int pref_title_info_hide = 0x7f1100bc;
        public static final int pref_title_object_detector_enable_classification = 0x7f1100bd;
        public static final int pref_title_object_detector_enable_multiple_objects = 0x7f1100be;
        public static final int pref_title_pose_detector_performance_mode = 0x7f1100bf;
        public static final int pref_title_pose_detector_rescale_z = 0x7f1100c0;
        public static final int pref_title_pose_detector_run_classification = 0x7f1100c1;
        public static final int pref_title_pose_detector_show_in_frame_likelihood = 0x7f1100c2;
        public static final int pref_title_pose_detector_visualize_z = 0x7f1100c3;
        public static final int pref_title_rear_camera_preview_size = 0x7f1100c4;
        public static final int pref_title_segmentation_raw_size_mask = 0x7f1100c5;
        public static final int pref_title_show_language_tag = 0x7f1100c6;
        public static final int pref_toast_invalid_min_face_size = 0x7f1100c7;

        public static final int save_pdf = 0x7f1100cb;
        public static final int save_to = 0x7f1100cc;
        public static final int save_to_storage = 0x7f1100cd;
        public static final int saved = 0x7f1100ce;
        public static final int scan = 0x7f1100cf;

        public static final int select_image = 0x7f1100d1;

        public static final int share = 0x7f1100d3;
        public static final int showGuidelines = 0x7f1100d4;
        public static final int start = 0x7f1100d5;
        public static final int start_over = 0x7f1100d6;

        public static final int stop = 0x7f1100d8;

        public static final int title = 0x7f1100dd;
        public static final int title_dashboard = 0x7f1100de;
        public static final int title_home = 0x7f1100df;
        public static final int title_notifications = 0x7f1100e0;
        public static final int title_pdf = 0x7f1100e1;
        public static final int to_delete_pdf = 0x7f1100e2;
        public static final int today = 0x7f1100e3;
        public static final int toggle_turn_off = 0x7f1100e4;
        public static final int toggle_turn_on = 0x7f1100e5;
        public static final int warning = 0x7f1100e9;

        public static final int yes = 0x7f1100ea;
        public static final int yesterday = 0x7f1100eb;
    }
    public static final class style {
        private style() {}

        public static final int AppTheme = 0x7f120006;

        public static final int Theme_Scanner = 0x7f120189;
    }
    public static final class styleable {
        private styleable() {}

        public static final int[] CircularProgressView = {
            0x7f040042, 0x7f040043, 0x7f04023c, 0x7f04023d,
            0x7f04023e, 0x7f04023f, 0x7f040240
        };
        public static final int CircularProgressView_backColor = 0;
        public static final int CircularProgressView_backWidth = 1;
        public static final int CircularProgressView_progColor = 2;
        public static final int CircularProgressView_progFirstColor = 3;
        public static final int CircularProgressView_progStartColor = 4;
        public static final int CircularProgressView_progWidth = 5;
        public static final int CircularProgressView_progress = 6;
        public static final int[] CropImageView = {
            0x7f040038, 0x7f040039, 0x7f04012b, 0x7f040152
        };
        public static final int CropImageView_aspectRatioX = 0;
        public static final int CropImageView_aspectRatioY = 1;
        public static final int CropImageView_fixAspectRatio = 2;
        public static final int CropImageView_guidelines = 3;
    }
    public static final class xml {
        private xml() {}

        public static final int backup_rules = 0x7f140000;

        public static final int data_extraction_rules = 0x7f140001;

        public static final int file_paths = 0x7f140002;

        public static final int network_security_config = 0x7f140003;

        public static final int preference_live_preview_quickstart = 0x7f140004;
        public static final int preference_still_image = 0x7f140005;

        public static final int provider_paths = 0x7f140006;
    }
}
