package com.ralvovex.valigate.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131034222;
  }

  public static final class drawable {
    private drawable() {}

    public static int camera_permission = 2131165313;

    public static int ic_launcher_background = 2131165350;

    public static int ic_launcher_foreground = 2131165351;

    public static int location_requirement = 2131165361;
  }

  public static final class font {
    private font() {}

    public static int raleway = 2131230720;
  }

  public static final class id {
    private id() {}

    public static int content = 2131296382;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131492892;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;

    public static int ic_launcher_round = 2131623938;
  }

  public static final class raw {
    private raw() {}

    public static int aboutlibraries = 2131755008;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820572;

    public static int error_reason_message_client = 2131820624;

    public static int error_reason_message_connection = 2131820625;

    public static int error_reason_message_server = 2131820626;

    public static int guidance_message_not_parallel = 2131820636;

    public static int guidance_message_too_far = 2131820638;

    public static int help_animation_confirm_action = 2131820639;

    public static int help_animation_find_code_message = 2131820640;

    public static int help_animation_find_code_message_unbranded = 2131820641;

    public static int help_animation_follow_tips_message = 2131820642;

    public static int help_animation_next_action = 2131820643;

    public static int help_animation_original_message = 2131820644;

    public static int help_animation_play_again_action = 2131820645;

    public static int help_animation_skip_action = 2131820646;

    public static int info_legal_url_imprint = 2131820656;

    public static int info_legal_url_privacy_policy = 2131820657;

    public static int login_email_address_hint = 2131820662;

    public static int login_error_message = 2131820663;

    public static int login_password_hint = 2131820664;

    public static int login_password_reset_action = 2131820665;

    public static int login_password_reset_hint = 2131820666;

    public static int login_register_action = 2131820667;

    public static int login_register_hint = 2131820668;

    public static int login_submit_action = 2131820669;

    public static int login_topbar_title = 2131820670;

    public static int net_language = 2131820829;

    public static int register_confirm_password_hint = 2131820845;

    public static int register_date_of_birth_hint = 2131820846;

    public static int register_date_of_birth_prompt_hint = 2131820847;

    public static int register_email_address_hint = 2131820848;

    public static int register_first_name_hint = 2131820849;

    public static int register_last_name_hint = 2131820850;

    public static int register_password_hint = 2131820851;

    public static int register_passwords_mismatch_error = 2131820852;

    public static int register_phone_number_hint = 2131820853;

    public static int register_sex_female_value = 2131820854;

    public static int register_sex_hint = 2131820855;

    public static int register_sex_male_value = 2131820856;

    public static int register_sex_other_value = 2131820857;

    public static int register_sex_prompt_hint = 2131820858;

    public static int register_submit_action = 2131820859;

    public static int register_topbar_title = 2131820860;

    public static int report_result_action_close = 2131820861;

    public static int report_result_error_message = 2131820862;

    public static int report_result_error_title = 2131820863;

    public static int report_result_success_message = 2131820864;

    public static int report_result_success_title = 2131820865;

    public static int scan_popup_customer_reaction_message = 2131820880;

    public static int scan_popup_customer_reaction_title = 2131820881;

    public static int scan_result_product_information_title = 2131820902;

    public static int scan_result_promo_action_retry = 2131820903;

    public static int scan_result_promo_title = 2131820904;

    public static int scan_result_report_action_add_photo = 2131820905;

    public static int scan_result_report_action_replace_photo = 2131820906;

    public static int scan_result_report_action_send = 2131820907;

    public static int scan_result_report_contact_hint = 2131820908;

    public static int scan_result_report_explanation = 2131820909;

    public static int scan_result_report_location_hint = 2131820910;

    public static int scan_result_report_photo_attached = 2131820911;

    public static int scan_result_report_problem_hint = 2131820912;

    public static int scan_result_report_sending_action_report_cancel = 2131820913;

    public static int scan_result_report_sending_title = 2131820914;

    public static int scan_result_report_title = 2131820915;

    public static int top_bar_title = 2131820934;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131886091;
  }

  public static final class xml {
    private xml() {}

    public static int extraction_rules = 2132017152;
  }
}
