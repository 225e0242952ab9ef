/*
 * Mutable record of one participant's identity, role, media state, and which context-menu actions
 * apply to them. Every field is public and is read or written directly. The image_col fields hold
 * icon offsets that ParticipantAdapter adds to a base drawable id.
 */
package com.oblerex.conferencecloud.util;

public class ParticipantEntity {
    /**
     * Icon index numbers from 0 to 16. They are instance fields of an inner non-static class, so
     * reading them needs an ImageIndexConst, which in turn needs an enclosing ParticipantEntity.
     */
    public class ImageIndexConst{
        public final int icon_moderator = 0;
        public final int icon_comoderator = 1;
        public final int icon_participant = 2;
        public final int icon_audio_enable = 3;
        public final int icon_video_enable = 4;
        public final int icon_hand = 5;
        public final int icon_speaker = 6;
        public final int icon_attention_disable = 7;
        public final int icon_attention_enable = 8;
        public final int icon_presenter = 9;
        public final int icon_video_remote_disable = 10;
        public final int icon_audio_remote_disable = 11;
        public final int icon_video_local_disable = 12;
        public final int icon_auido_local_disable = 13;
        public final int icon_telephone = 14;
        public final int icon_boss = 15;
        public final int icon_blank = 16;
    }

    public int id;
    /**
     * Defaults to "test" until it is set.
     */
    public String name = "test";
    public int type;
    /**
     * Icon offsets for the adapter's five icon columns; image_col_6 is not shown by the adapter.
     */
    public int image_col_1;
    public int image_col_2;
    public int image_col_3;
    public int image_col_4;
    public int image_col_5;
    public int image_col_6;

    /**
     * Role and media state flags, all false by default.
     */
    public boolean is_presenter;
    public boolean is_request_presenter;
    public boolean is_local_audio_enabled;
    public boolean is_local_video_enabled;
    public boolean is_remote_audio_enabled;
    public boolean is_remote_video_enabled;
    public boolean is_speaker;
    public boolean is_locked;
    public boolean is_monitor;
    public boolean is_monitored;
    public boolean is_screener;
    public boolean is_screen_controller;
    public boolean is_request_screen_control;

    public boolean hand_up_speaking;
    public boolean audio_is_running;
    public boolean video_is_running;
    public boolean has_audio_device;
    public boolean has_video_device;

    //context menu
    public boolean is_show_invite_speaking_menu=false;
    public boolean is_show_kick_out_menu=false;
    public boolean is_show_enable_speaking_menu=false;
    public boolean is_show_revoke_speaking_menu=false;
    public boolean is_show_set_as_moderator_menu=false;
    public boolean is_show_set_as_comoderator_menu=false;
    public boolean is_show_take_moderator_menu=false;
    public boolean is_show_set_as_presenter_menu=false;
    public boolean is_show_take_presenter_menu=false;
    public boolean is_show_invite_presenter_menu=false;
    public boolean is_show_screen_control_menu=false;
    public boolean is_show_lock_speaker_menu=false;
    public boolean is_show_unlock_speaker_menu=false;
    public boolean is_show_set_as_monitor_menu=false;
    public boolean is_show_set_comoderator_to_participant_menu=false;
    public boolean is_show_set_as_participant_menu=false;
    public boolean is_show_set_as_recorder_menu=false;
    public boolean is_show_set_banner_menu=false;
    public boolean is_show_private_chat_menu=false;
}
