package com.ralvovex.valigate;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int camera_permission = 2131165313;

    public static int location_requirement = 2131165361;

    public static int logo_topbar = 2131165362;
  }

  public static final class font {
    private font() {}

    public static int raleway = 2131230720;
  }

  public static final class id {
    private id() {}

    public static int capture_top_space = 2131296355;

    public static int container_fragments = 2131296378;

    public static int container_fragments_capture = 2131296379;

    public static int container_fragments_content = 2131296380;

    public static int container_fragments_modal = 2131296381;
  }

  public static final class layout {
    private layout() {}

    public static int fragment_valigate = 2131492911;
  }

  public static final class raw {
    private raw() {}

    public static int aboutlibraries = 2131755008;
  }

  public static final class string {
    private string() {}

    public static int app_update_required_action_update = 2131820573;

    public static int app_update_required_message = 2131820574;

    public static int configuration_loading_action_hide_details = 2131820613;

    public static int configuration_loading_action_retry = 2131820614;

    public static int configuration_loading_action_show_details = 2131820615;

    public static int device_unsupported_message = 2131820619;

    public static int device_unsupported_title = 2131820620;

    public static int error_reason_message_client = 2131820624;

    public static int error_reason_message_connection = 2131820625;

    public static int error_reason_message_server = 2131820626;

    public static int guidance_message_detected_reflection = 2131820633;

    public static int guidance_message_no_feature = 2131820634;

    public static int guidance_message_no_qr_code = 2131820635;

    public static int guidance_message_not_parallel = 2131820636;

    public static int guidance_message_too_close = 2131820637;

    public static int guidance_message_too_far = 2131820638;

    public static int info_help_title = 2131820651;

    public static int info_imprint_title = 2131820652;

    public static int info_legal_action_imprint = 2131820653;

    public static int info_legal_action_privacy_policy = 2131820654;

    public static int info_legal_title = 2131820655;

    public static int info_legal_url_imprint = 2131820656;

    public static int info_legal_url_privacy_policy = 2131820657;

    public static int info_privacy_title = 2131820658;

    public static int info_top_bar_title = 2131820659;

    public static int info_version_title = 2131820660;

    public static int net_language = 2131820829;

    public static int no_internet_title = 2131820830;

    public static int offline_scan_result_fake_description = 2131820832;

    public static int offline_scan_result_fake_text = 2131820833;

    public static int offline_scan_result_unsure_description = 2131820834;

    public static int offline_scan_result_unsure_text = 2131820835;

    public static int offline_scan_result_valid_description = 2131820836;

    public static int offline_scan_result_valid_text = 2131820837;

    public static int requirement_permission_camera_action = 2131820866;

    public static int requirement_permission_camera_explanation = 2131820867;

    public static int requirement_permission_camera_title = 2131820868;

    public static int requirement_permission_location_action = 2131820869;

    public static int requirement_permission_location_explanation = 2131820870;

    public static int requirement_permission_location_title = 2131820871;

    public static int requirement_setting_location_action = 2131820872;

    public static int requirement_setting_location_explanation = 2131820873;

    public static int requirement_setting_location_title = 2131820874;

    public static int scan_menu_label_about = 2131820875;

    public static int scan_menu_label_help = 2131820876;

    public static int scan_menu_label_report = 2131820877;

    public static int scan_popup_customer_reaction_action_dismiss = 2131820878;

    public static int scan_popup_customer_reaction_action_report = 2131820879;

    public static int scan_popup_customer_reaction_message = 2131820880;

    public static int scan_popup_customer_reaction_title = 2131820881;

    public static int scan_popup_not_valigate_label_action_dismiss = 2131820882;

    public static int scan_popup_not_valigate_label_action_report = 2131820883;

    public static int scan_popup_not_valigate_label_message = 2131820884;

    public static int scan_popup_not_valigate_label_title = 2131820885;

    public static int scan_popup_phone_not_configured_action_dismiss = 2131820886;

    public static int scan_popup_phone_not_configured_message = 2131820887;

    public static int scan_popup_phone_not_configured_title = 2131820888;

    public static int scan_popup_processing_failed_action_report = 2131820889;

    public static int scan_popup_processing_failed_action_retry = 2131820890;

    public static int scan_popup_processing_failed_message = 2131820891;

    public static int scan_popup_processing_failed_title = 2131820892;

    public static int scan_popup_timeout_action_dismiss = 2131820893;

    public static int scan_popup_timeout_action_help = 2131820894;

    public static int scan_popup_timeout_action_report = 2131820895;

    public static int scan_popup_timeout_message = 2131820896;

    public static int scan_popup_timeout_title = 2131820897;

    public static int scan_popup_verification_action_cancel = 2131820898;

    public static int scan_popup_verification_error_details_label = 2131820899;

    public static int scan_popup_verification_error_title = 2131820900;

    public static int scan_popup_verification_title = 2131820901;

    public static int scan_result_report_sending_action_report_cancel = 2131820913;

    public static int scan_result_report_sending_title = 2131820914;

    public static int top_bar_close_action = 2131820932;

    public static int top_bar_help_action = 2131820933;

    public static int top_bar_overflow_content_description = 2131820936;

    public static int top_bar_title = 2131820934;

    public static int unknown_scan_result_message = 2131820935;
  }
}
