/*
 * Defines event codes as public static final int constants, numbered 1 to 87 in declaration order,
 * each value used once with no gaps. The class holds no state or behaviour, so code that raises or
 * handles an event can compare against these names instead of raw numbers. As compile-time
 * constants, Java copies their values into every class that reads them and allows them as switch
 * case labels. Changing a number therefore needs every user recompiled, and two constants sharing
 * a value would make their case labels clash.
 */
package com.oblerex.conferencecloud.service;

/**
 * Only static members are declared; the default constructor still exists, but an instance adds
 * nothing because every field is reached through the class name.
 */
public class UserEventConst
{
	/**
	 * No constant here is 0 or negative, so an int slot holding 0 can never be mistaken for one of
	 * these codes.
	 */
	public final static int event_channel_connn=1;
	public final static int event_enter_conference=2;
	public final static int event_exit_conference=3;
	public final static int event_user_enter=4;
	public final static int event_user_exit=5;
	public final static int event_user_list_changed=6;
	public final static int event_user_status_changed=7;
	public final static int event_user_custom_status_changed=8;
	public final static int event_attention=9;
	public final static int event_synchronize_view=10;
	public final static int event_get_view=11;
	public final static int event_conference_mode_changed=12;
	public final static int event_moderator_role_changed=13;
	public final static int event_participant_role_changed=14;
	public final static int event_presenter_role_changed=15;
	public final static int event_speaker_role_changed=16;
	public final static int event_monitor_role_changed=17;
	public final static int event_been_monitored_status_changed=18;
	public final static int event_user_has_record_power=19;
	public final static int event_user_record_status_changed=20;
	public final static int event_be_invited_presenter=21;
	public final static int event_be_invited_speaker=22;
	public final static int event_local_audio_status_changed=23;
	public final static int event_local_video_status_changed=24;
	public final static int event_conference_audio_status_changed=25;
	public final static int event_conference_video_status_changed=26;
	public final static int event_remote_user_audio_status_changed=27;	
	public final static int event_remote_user_video_status_changed=28;
	public final static int event_update_user_audio_volume=29;
	public final static int event_update_user_kbps=30;
	public final static int event_local_audio_test_result=31;
	/**
	 * Only the int code is defined here; any text, sender or other payload that goes with an event
	 * travels separately.
	 */
	public final static int event_user_chat_message=32;
	public final static int event_active_speaker=33;
	public final static int event_launch_screen_share=34;
	public final static int event_begin_screen_share=35;
	public final static int event_screen_share_stopped=36;
	public final static int event_custom_command_notification=37;
	public final static int event_launch_file_transfer=38;
	public final static int event_update_file_transfer_progress=39;
	public final static int event_cacel_file_transfer=40;
	public final static int event_refresh_polling=41;
	public final static int event_ask_user_start_screen_share=42;
	public final static int event_check_in_msg=43;
	public final static int event_update_speaker_or_microphone_vol=44;
	public final static int event_audio_dev_mute_changed=45;
	public final static int event_launch_second_video=46;
	public final static int event_begin_second_video=47;
	public final static int event_update_second_video_playback_progress=48;
	public final static int event_second_video_stopped=49;
	public final static int event_update_second_audio_meter=50;
	public final static int event_enable_second_video=51;
	public final static int event_enable_second_audio=52;
	public final static int event_pause_second_video=53;
	public final static int event_second_video_volume_changed=54;
	/**
	 * Related names are not always in one value range: the second-video codes run together from 46
	 * to 54, but the app-share codes are split between 63 and 71 to 75, so a range check on these
	 * numbers would not select one feature.
	 */
	public final static int event_show_video=55;
	public final static int event_follow_presenter_layout=56;
	public final static int event_presenter_table_item_changed=57;
	public final static int event_rotation_video=58;
	public final static int event_lock_user_position=59;
	public final static int event_login_info=60;
	public final static int event_screen_share_remote_contrl_mouse=61;
	public final static int event_screen_share_remote_control_keyboard=62;
	public final static int event_open_app_share_status=63;
	public final static int event_hardware_graphics_acces=64;
	public final static int event_room_video_size_changed=65;
	public final static int event_update_saving_record_status=66;
	public final static int event_local_video_size_changed=67;
	public final static int event_user_hand_up_changed=68;
	public final static int event_screen_share_control_user_changed=69;
	public final static int event_monitor_view_changed=70;
	public final static int event_enable_starting_app_share=71;
	public final static int event_open_app_share_viewer=72;
	public final static int event_close_app_share_viewer=73;
	public final static int event_show_app_share_viewer=74;
	public final static int event_close_app_share_response=75;
	public final static int event_user_banner_name_changed=76;
	public final static int event_enable_banner=77;
	public final static int event_resotre_user_raw_name=78;
	public final static int event_main_stream_breaked=79;
	public final static int event_launch_full_screen=80;
	public final static int event_restor_share_encode_size=81;
	public final static int event_live_monitor_info=82;
	public final static int event_multicast_conn_info=83;
	public final static int event_co_modeartor_role_changed=84;
	public final static int event_update_bandwidth_measure=85;
	public final static int event_update_presenter_button_status=86;
	/**
	 * Each value is written out by hand, so a new code appended after this one should take 88, and
	 * inserting one mid-list renumbers nothing.
	 */
	public final static int event_enter_conference_failed=87;
}
