/*
 * Connects a native conference library to Android UI code. The native side reports events to
 * OnUserEvent as an event type plus a JSON string. Most events are reposted onto the thread of
 * m_user_event_handl, where the JSON is parsed and a Message with a numeric what code is sent to
 * whichever Handler AttachHandler last stored. Participants from the native user list are kept
 * twice, as an ordered list and as an id-keyed SparseArray, and name and role lookups read the
 * SparseArray. Events that arrive before the room is entered are cached and replayed when
 * AttachHandler runs with m_WaitingBindHandle set. Video frames gathered through AddVideoData are
 * read back by slot index after GetVideoCount clears the map.
 */
package com.oblerex.conferencecloud.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.oblerex.conferencecloud.audio.AudioCommon;
import com.oblerex.conferencecloud.util.ParticipantEntity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import static com.oblerex.conferencecloud.service.UserEventConst.*;

public class ConferenceMediator {
    static {
        // The native library must load while the class initializes, before any native method below
        // can run; if it cannot be found, System.loadLibrary throws UnsatisfiedLinkError and the
        // class cannot be used.
        System.loadLibrary("conferencecloud");
    }

    /**
     * Holds the "coference_mode" field from the last login info event and is 0 until one arrives.
     * A later conference-mode-changed event is only forwarded to the handler and does not change
     * this value.
     */
    public int GetConfMode() {
        return m_conference_mode;
    }

    public boolean IsAutoAcceptInviting() {
        return m_is_auto_accept_invitation;
    }

    public void SetAutoAcceptInvitation(boolean is_auto_accept) {
        m_is_auto_accept_invitation = is_auto_accept;
    }

    /**
     * Starts at 640 and is overwritten by the login info event and by each room video size event.
     */
    public int GetConfVideoWidth() {
        return m_video_max_width;
    }

    /**
     * Starts at 480 and is updated together with the width by the same two events.
     */
    public int GetConfVideoHeight() {
        return m_video_max_height;
    }

    /**
     * A non-empty company quality string wins and is parsed as an int, so "3" gives 3; a
     * non-numeric string makes Integer.parseInt throw NumberFormatException. When it is empty, the
     * m_video_quality field is returned instead. The room quality string is not consulted here.
     */
    public int GetVideoQuality() {
        return (!getCompanyVideoQuality().isEmpty()) ?
                Integer.parseInt(getCompanyVideoQuality()) : m_video_quality;
    }

    /**
     * Synchronized with AttachHandler so that caching and replay cannot interleave. Caching below
     * is done in addition to dispatch, not in place of it: an event is still handled by the switch
     * even after it is stored. Because m_cached_events is a SparseArray keyed by event type, it
     * keeps only the latest value per type. For example, two chat messages that arrive before
     * entry leave only the second one to be replayed.
     */
    public synchronized void OnUserEvent(int event_type, final String value) {
        // Once the room has been entered, old_handler holds the handler that was attached at that
        // moment. While that same handler is still attached, every event except channel-connect is
        // stored. The first event that arrives after a different handler is attached clears
        // old_handler and is not stored, and later events then fall through to the else branch.
        if (old_handler != null && event_type != event_channel_connn) {
            if (old_handler == m_handler)
                m_cached_events.append(event_type, value);
            else
                old_handler = null;
        } else {
            // cache events until the conference room has been entered
            if(!m_enter_conference_room && event_type != event_channel_connn
                    && event_type !=event_enter_conference
                    && event_type != event_enter_conference_failed) {
                m_cached_events.append(event_type, value);
            }
        }

        // Every case except login info posts a Runnable, so the parsing and the sendMessage call
        // run on the looper of m_user_event_handl. m_handler is read when the Runnable runs, not
        // when the event arrives, so a handler attached in between receives the message.
        switch (event_type) {
            // Channel-connect skips all caching and forwards the raw JSON string unparsed in a
            // Bundle under "value".
            case event_channel_connn:
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        bundle.putString("value", value);
                        Message msg = m_handler.obtainMessage();
                        msg.setData(bundle);
                        msg.what = 1001;
                        m_handler.sendMessage(msg);
                    }
                });

                break;
            case event_enter_conference:
                // Set at once on the calling thread, not inside the Runnable, so events that
                // arrive right after this one are already cached against the current handler.
                old_handler = m_handler;
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both flags are set on the handler thread. m_WaitingBindHandle makes the
                        // next AttachHandler send the view id and participant list and replay the
                        // cached events.
                        m_enter_conference_room = true;
                        m_WaitingBindHandle = true;
                        Message msg = m_handler.obtainMessage();
                        msg.what = 63;
                        m_handler.sendMessage(msg);
                    }
                });
                break;
            case event_exit_conference:
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        m_audio_media.Stop();
                        Bundle bundle = new Bundle();
                        bundle.putString("value", value);
                        Message msg = m_handler.obtainMessage();
                        msg.setData(bundle);
                        msg.what = 1003;
                        m_handler.sendMessage(msg);
                        StopAudio();
                    }
                });
                break;
            // Only ParseException is caught; a missing "user_id" key makes toString() throw
            // NullPointerException inside the Runnable. The same applies to every parsed key in
            // the cases below.
            case event_user_enter:
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONParser parser = new JSONParser();
                            JSONObject jsObj = (JSONObject) parser.parse(value);
                            Message msg = m_handler.obtainMessage();
                            msg.arg1 = Integer.parseInt(jsObj.get("user_id").toString());
                            msg.what = 1004;
                            m_handler.sendMessage(msg);
                        } catch (ParseException e) {
                            Log.e("event_user_enter", "parse error");
                        }
                    }
                });
                break;
            // Removes only the first participant with a matching id from m_participant_list, and
            // sends the list only when one was removed. m_user_entyties is not touched, so
            // GetUserNameById still finds the user until the next full list refresh.
            case event_user_exit:
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONParser parser = new JSONParser();
                            JSONObject jsObj = (JSONObject) parser.parse(value);
                            int user_id = Integer.parseInt(jsObj.get("user_id").toString());

                            boolean is_changed = false;
                            for (int i = 0; i < m_participant_list.size(); i++) {
                                if (m_participant_list.get(i).id == user_id) {
                                    m_participant_list.remove(i);
                                    is_changed = true;
                                    break;
                                }
                            }

                            if (is_changed) {
                                Message msg = m_handler.obtainMessage();
                                msg.what = 1006;
                                // The live list object itself is attached, not a copy, so the
                                // receiver sees later removals and refreshes made on this thread.
                                msg.obj = m_participant_list;

                                m_handler.sendMessage(msg);
                            }
                        } catch (ParseException e) {
                            Log.e("event_user_enter", "parse error");
                        }
                    }
                });
                break;
            case event_user_list_changed:
                // Ignores the event's value and pulls the full list from native GetUserList. An
                // empty string skips the refresh entirely and sends no message.
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        String str_json = GetUserList();

                        if (!str_json.isEmpty()) {
                            JSONParser parser = new JSONParser();
                            try {
                                // The id map is cleared before parsing and the list only after a
                                // successful parse. A ParseException therefore leaves the map
                                // empty while m_participant_list keeps its previous contents, and
                                // IsModerator and IsPresenter return false until the next refresh.
                                synchronized (m_user_entyties) {
                                    m_user_entyties.clear();
                                }
                                JSONArray array = (JSONArray) parser.parse(str_json);
                                int arr_size = array.size();

                                m_participant_list.clear();
                                // Each array entry must contain every key read below.
                                // Boolean.parseBoolean treats anything other than a
                                // case-insensitive "true" as false, so a value of "1" becomes
                                // false.
                                for (int index = 0; index < arr_size; index++) {
                                    ParticipantEntity pt = new ParticipantEntity();
                                    JSONObject user = (JSONObject) array.get(index);
                                    pt.id = Integer.valueOf(user.get("user_id").toString());
                                    pt.name = user.get("user_name").toString();
                                    pt.type = Integer.valueOf(user.get("user_type").toString());
                                    pt.has_audio_device = Boolean.parseBoolean(user.get("has_audio").toString());
                                    pt.has_video_device = Boolean.parseBoolean(user.get("has_video").toString());
                                    pt.audio_is_running = Boolean.parseBoolean(user.get("audio_running").toString());
                                    pt.video_is_running = Boolean.parseBoolean(user.get("video_running").toString());
                                    pt.is_speaker = Boolean.parseBoolean(user.get("is_speaker").toString());
                                    pt.is_presenter = Boolean.parseBoolean(user.get("is_presenter").toString());
                                    pt.is_screener = Boolean.parseBoolean(user.get("is_screener").toString());
                                    pt.is_screen_controller = Boolean.parseBoolean(user.get("is_screen_controller").toString());
                                    pt.hand_up_speaking = Boolean.parseBoolean(user.get("hand_up_speaking").toString());
                                    // The JSON keys "hand_up_presenter" and
                                    // "hand_up_screen_control" fill the is_request_presenter and
                                    // is_request_screen_control fields.
                                    pt.is_request_presenter = Boolean.parseBoolean(user.get("hand_up_presenter").toString());
                                    pt.is_request_screen_control = Boolean.parseBoolean(user.get("hand_up_screen_control").toString());
                                    pt.is_local_audio_enabled = Boolean.parseBoolean(user.get("local_audio").toString());
                                    pt.is_local_video_enabled = Boolean.parseBoolean(user.get("local_video").toString());
                                    pt.is_remote_audio_enabled = Boolean.parseBoolean(user.get("remote_audio").toString());
                                    pt.is_remote_video_enabled = Boolean.parseBoolean(user.get("remote_video").toString());
                                    pt.is_monitor = Boolean.parseBoolean(user.get("is_monitor").toString());
                                    pt.is_locked = Boolean.parseBoolean(user.get("is_locked").toString());
                                    pt.is_monitored = Boolean.parseBoolean(user.get("is_monitored").toString());
                                    pt.image_col_1 = Integer.parseInt(user.get("image_col_1").toString());
                                    pt.image_col_2 = Integer.parseInt(user.get("image_col_2").toString());
                                    pt.image_col_3 = Integer.parseInt(user.get("image_col_3").toString());
                                    pt.image_col_4 = Integer.parseInt(user.get("image_col_4").toString());
                                    pt.image_col_5 = Integer.parseInt(user.get("image_col_5").toString());
                                    pt.image_col_6 = Integer.parseInt(user.get("image_col_6").toString());

                                    m_participant_list.add(pt);
                                    // The id map is written under its own monitor because
                                    // AddVideoData reads it under the same lock.
                                    synchronized (m_user_entyties) {
                                        m_user_entyties.put(pt.id, pt);
                                    }
                                }

                                Message msg = m_handler.obtainMessage();
                                msg.what = 1006;
                                msg.obj = m_participant_list;

                                m_handler.sendMessage(msg);
                            } catch (ParseException e) {
                                Log.e("event_user_list_changed", "parse error");
                            }
                        }
                    }
                });
                break;
            // Only forwards the new mode in arg1; m_conference_mode keeps the value from login
            // info.
            case event_conference_mode_changed:
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONParser parser = new JSONParser();
                            JSONObject jsObj = (JSONObject) parser.parse(value);
                            int conf_mode = Integer.parseInt(jsObj.get("conf_mode").toString());

                            Message msg = m_handler.obtainMessage();
                            msg.arg1 = conf_mode;
                            msg.what = 1012;

                            m_handler.sendMessage(msg);
                        } catch (ParseException e) {
                            Log.e("event_conference_mode_changed", "parse error");
                        }
                    }
                });
                break;
            // arg1 carries the user id and arg2 the integer "status", both taken as-is from the
            // JSON.
            case event_moderator_role_changed:
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Message msg = m_handler.obtainMessage();
                            JSONParser parser = new JSONParser();
                            JSONObject jsObj = (JSONObject) parser.parse(value);
                            msg.arg1 = Integer.parseInt(jsObj.get("user_id").toString());
                            msg.arg2 = Integer.parseInt(jsObj.get("status").toString());
                            msg.what = 1013;
                            m_handler.sendMessage(msg);
                        } catch (ParseException e) {
                            Log.e("event_user_enter", "parse error");
                        }
                    }
                });
                break;
            case event_presenter_role_changed:
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        bundle.putString("value", value);
                        Message msg = m_handler.obtainMessage();
                        msg.setData(bundle);
                        msg.what = 1015;
                        m_handler.sendMessage(msg);
                    }
                });
                break;
            case event_speaker_role_changed:
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        bundle.putString("value", value);
                        Message msg = m_handler.obtainMessage();
                        msg.setData(bundle);
                        msg.what = 1016;
                        m_handler.sendMessage(msg);
                    }
                });
                break;
            case event_be_invited_presenter:
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = m_handler.obtainMessage();
                        msg.what = 1021;
                        m_handler.sendMessage(msg);
                    }
                });
                break;
            case event_be_invited_speaker:
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = m_handler.obtainMessage();
                        msg.what = 1022;
                        m_handler.sendMessage(msg);
                    }
                });
                break;
            // The message is sent only when the event concerns this client's own id from login
            // info, and arg2 encodes the "enable" flag as 1 or 0. Before login info arrives,
            // m_myId is 0, so only events for user 0 would pass this check.
            case event_local_audio_status_changed:
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONParser parser = new JSONParser();
                            JSONObject jsObj = (JSONObject) parser.parse(value);

                            int user_id = Integer.parseInt(jsObj.get("user_id").toString());
                            if (user_id == GetMyId()) {
                                int channel = Integer.parseInt(jsObj.get("channel").toString());
                                boolean is_enabled = Boolean.parseBoolean(jsObj.get("enable").toString());
                                Message msg = m_handler.obtainMessage();

                                msg.arg1 = user_id;
                                msg.arg2 = is_enabled ? 1 : 0;
                                msg.what = 1023;

                                m_handler.sendMessage(msg);
                            }
                        } catch (ParseException e) {
                            Log.e("event_local_audio_status_changed", "parse error");
                        }
                    }
                });
                break;
            case event_local_video_status_changed:
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONParser parser = new JSONParser();
                            JSONObject jsObj = (JSONObject) parser.parse(value);

                            int user_id = Integer.parseInt(jsObj.get("user_id").toString());
                            if (user_id == GetMyId()) {
                                int channel = Integer.parseInt(jsObj.get("channel").toString());
                                boolean is_enabled = Boolean.parseBoolean(jsObj.get("enable").toString());
                                Message msg = m_handler.obtainMessage();

                                msg.arg1 = user_id;
                                msg.arg2 = is_enabled ? 1 : 0;
                                msg.what = 1024;

                                m_handler.sendMessage(msg);
                            }
                        } catch (ParseException e) {
                            Log.e("event_remote_user_video_status_changed", "parse error");
                        }
                    }
                });
                break;
            // Applies the same own-id filter and the same arg1/arg2 encoding as the local status
            // cases, with its own what code.
            case event_remote_user_audio_status_changed:
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONParser parser = new JSONParser();
                            JSONObject jsObj = (JSONObject) parser.parse(value);

                            int user_id = Integer.parseInt(jsObj.get("user_id").toString());
                            if (user_id == GetMyId()) {
                                int channel = Integer.parseInt(jsObj.get("channel").toString());
                                boolean is_enabled = Boolean.parseBoolean(jsObj.get("enable").toString());
                                Message msg = m_handler.obtainMessage();

                                msg.arg1 = user_id;
                                msg.arg2 = is_enabled ? 1 : 0;
                                msg.what = 1027;

                                m_handler.sendMessage(msg);
                            }
                        } catch (ParseException e) {
                            Log.e("event_remote_user_video_status_changed", "parse error");
                        }
                    }
                });
                break;
            // Same own-id filter and encoding as the case above.
            case event_remote_user_video_status_changed:
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONParser parser = new JSONParser();
                            JSONObject jsObj = (JSONObject) parser.parse(value);

                            int user_id = Integer.parseInt(jsObj.get("user_id").toString());
                            if (user_id == GetMyId()) {
                                int channel = Integer.parseInt(jsObj.get("channel").toString());
                                boolean is_enabled = Boolean.parseBoolean(jsObj.get("enable").toString());
                                Message msg = m_handler.obtainMessage();

                                msg.arg1 = user_id;
                                msg.arg2 = is_enabled ? 1 : 0;
                                msg.what = 1028;

                                m_handler.sendMessage(msg);
                            }
                        } catch (ParseException e) {
                            Log.e("event_remote_user_video_status_changed", "parse error");
                        }
                    }
                });
                break;
            case event_user_chat_message:
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        bundle.putString("value", value);
                        Message msg = m_handler.obtainMessage();
                        msg.setData(bundle);
                        msg.what = 1032;
                        m_handler.sendMessage(msg);
                    }
                });
                break;
            // m_active_speaker_id is copied from arg1 after the send, so it changes on the handler
            // thread, not when the event arrives.
            case event_active_speaker:
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            JSONParser parser = new JSONParser();
                            JSONObject jsObj = (JSONObject) parser.parse(value);

                            Message msg = m_handler.obtainMessage();
                            msg.arg1 = Integer.parseInt(jsObj.get("user_id").toString());
                            msg.what = 1033;
                            m_handler.sendMessage(msg);
                            m_active_speaker_id = msg.arg1;
                        } catch (ParseException e) {
                            Log.e("event_user_enter", "parse error");
                        }
                    }
                });
                break;
            case event_custom_command_notification:
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        bundle.putString("value", value);
                        Message msg = m_handler.obtainMessage();
                        msg.setData(bundle);
                        msg.what = 1037;
                        m_handler.sendMessage(msg);
                    }
                });
                break;
            case event_follow_presenter_layout:
                // The flag is set synchronously before the post, so an AttachHandler call that
                // comes before this Runnable runs already replays the cache and sends the login
                // view id.
                m_WaitingBindHandle = true;
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        bundle.putString("value", value);
                        Message msg = m_handler.obtainMessage();
                        msg.setData(bundle);
                        msg.what = 1056;
                        m_handler.sendMessage(msg);
                    }
                });
                break;
            // Handled inline instead of posted, so m_myId and the video limits are set before
            // OnUserEvent returns, and every later posted Runnable sees them in GetMyId. The key
            // is read as "coference_mode" and must match the native JSON spelling exactly. The raw
            // string is kept for AttachHandler.
            case event_login_info: {
                m_login_json_str = value;
                try {
                    JSONParser parser = new JSONParser();
                    JSONObject jsObj = (JSONObject) parser.parse(m_login_json_str);
                    m_myId = Integer.parseInt(jsObj.get("user_id").toString());
                    m_conference_mode = Integer.parseInt(jsObj.get("coference_mode").toString());

                    m_video_max_width = Integer.parseInt(jsObj.get("video_max_width").toString());
                    m_video_max_height = Integer.parseInt(jsObj.get("video_max_height").toString());
                } catch (ParseException e) {
                    Log.e("event_login_info", "parse error");
                }
            }
            break;
            // Updates the stored video limits on the handler thread and then forwards the new size
            // as arg1 width and arg2 height.
            case event_room_video_size_changed: {
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONParser parser = new JSONParser();
                            JSONObject jsObj = (JSONObject) parser.parse(value);
                            int width = Integer.parseInt(jsObj.get("video_width").toString());
                            int height = Integer.parseInt(jsObj.get("video_height").toString());

                            m_video_max_width = width;
                            m_video_max_height = height;

                            Message msg = m_handler.obtainMessage();
                            msg.arg1 = width;
                            msg.arg2 = height;
                            msg.what = 1065;
                            m_handler.sendMessage(msg);

                        } catch (ParseException e) {
                            Log.e("event_room_video_size_changed", "parse error");
                        }
                    }
                });
            }
            break;
            // Forwards only the integer "status" in arg1; the same holds for the presenter button
            // case below.
            case event_update_bandwidth_measure: {
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONParser parser = new JSONParser();

                            JSONObject jsObj = (JSONObject) parser.parse(value);
                            int status = Integer.parseInt(jsObj.get("status").toString());
                            Message msg = m_handler.obtainMessage();
                            msg.arg1 = status;
                            msg.what = 1085;
                            m_handler.sendMessage(msg);

                        } catch (ParseException e) {
                            Log.e("event_update_bandwidth_measure", "parse error");
                        }
                    }
                });
                break;
            }
            case event_update_presenter_button_status: {
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONParser parser = new JSONParser();

                            JSONObject jsObj = (JSONObject) parser.parse(value);
                            int status = Integer.parseInt(jsObj.get("status").toString());
                            Message msg = m_handler.obtainMessage();
                            msg.arg1 = status;
                            msg.what = 1086;
                            m_handler.sendMessage(msg);

                        } catch (ParseException e) {
                            Log.e("event_update_presenter_button_status", "parse error");
                        }
                    }
                });
                break;
            }
            // Sent only for the own id, with arg1 set to 1 when "is_handing_up" parses as true and
            // 0 otherwise.
            case event_user_hand_up_changed: {
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONParser parser = new JSONParser();
                            JSONObject jsObj = (JSONObject) parser.parse(value);
                            int user_id = Integer.parseInt(jsObj.get("user_id").toString());
                            if(user_id == GetMyId()){
                                Message msg = m_handler.obtainMessage();
                                msg.arg1 = Boolean.parseBoolean(jsObj.get("is_handing_up").toString()) ? 1:0;
                                msg.what = 1068;
                                m_handler.sendMessage(msg);
                            }

                        } catch (ParseException e) {
                            Log.e("event_user_enter", "parse error");
                        }
                    }
                });
                break;

            }
            // Never cached, so a failure is reported only to the handler attached when the
            // Runnable runs, with the "error_code" value in arg1.
            case event_enter_conference_failed: {
                m_user_event_handl.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONParser parser = new JSONParser();
                            JSONObject jsObj = (JSONObject) parser.parse(value);
                            int error_code = Integer.parseInt(jsObj.get("error_code").toString());

                            Message msg = m_handler.obtainMessage();
                        msg.what = 64;
                        msg.arg1 = error_code;
                        m_handler.sendMessage(msg);

                        } catch (ParseException e) {
                            Log.e("event_room_video_size_changed", "parse error");
                        }
                    }
                });

            }
            break;
        }
    }


    /**
     * Hands the frame to the decoder manager; len is not passed on, so the decoder works from the
     * array itself and the dimensions.
     */
    public void DecodeVideo(byte[] data, int len, int width, int height, boolean is_key_frame,int color_space, int user_id, int video_index , int decoderType) {
        mDecoderMgr.Decode(data, width, height, is_key_frame, color_space, user_id, video_index, decoderType);
    }

    /**
     * The active-speaker flag is kept only for frames with a positive user id, and frames without
     * a user always store false.
     */
    public void AddVideoData(int index, int user_id, byte[] data, int len, int width, int height, int color_space, boolean is_active_speaker) {
        VideoData vd = new VideoData();
        if (user_id > 0)
            vd.Set(index, user_id, data, len, width, height, color_space, is_active_speaker);
        else {
            vd.Set(index, user_id, data, len, width, height, color_space, false);
        }

        // videos without a user are keyed by their index offset by 5000
        int real_user_id = user_id > 0 ? user_id : (index + 5000);
        synchronized (m_user_entyties) {
            // The name is found by the same key, so a frame with a synthetic key gets a name only
            // if a participant happens to have that id.
            ParticipantEntity pt = m_user_entyties.get(real_user_id, null);
            if (pt != null) {
                vd.SetUserName(pt.name);
            }
        }

        synchronized (m_video_data_map) {
            m_video_data_map.put(real_user_id, vd);
        }
    }

    /**
     * Both native sample rates are fixed at 16000 before audio starts, so the native side is
     * configured before the audio layer begins moving data.
     */
    public void StartAudio(Context context) {
        SetInputSampleRate(16000);
        SetOutputSampleRate(16000);
        m_audio_media.StartEx(context);
    }

    public void SwitchToInCallMode(boolean value) {
        m_audio_media.SetAudioInCallMode(value);
    }

    /**
     * Always returns 4, whatever the number of frames, so callers must expect GetVideoData to
     * return null for empty slots.
     */
    public int GetVideoCount() {
        if (m_last_get_video_time > 0) {
            long gap = SystemClock.uptimeMillis() - m_last_get_video_time;
            m_last_get_video_time = SystemClock.uptimeMillis();
        } else
            m_last_get_video_time = SystemClock.uptimeMillis();

        // The map is emptied before native LoadVideoData runs, so GetVideoData only sees frames
        // added after this point.
        synchronized (m_video_data_map) {
            m_video_data_map.clear();
        }

        LoadVideoData();

        return VIDEO_COUNT;
    }

    /**
     * Does a linear scan over the map values for the first entry with the given slot index; if two
     * entries share an index, HashMap iteration order decides which one is returned. Any user id
     * above 5000 is set to 0 on the stored object itself, so the change persists in the map.
     * Returns null when no entry matches.
     */
    public VideoData GetVideoData(int index) {
        synchronized (m_video_data_map) {
            for (Integer key : m_video_data_map.keySet()) {
                VideoData vd = m_video_data_map.get(key);
                if (vd.GetIndex() == index) {
                    if (vd.GetUserId() > 5000) {
                        vd.SetUserId(0);
                    }

                    return vd;
                }
            }
        }

        return null;
    }

    /**
     * Always replaces the target handler, but the replay below runs only once per arming of
     * m_WaitingBindHandle, which is cleared first. Synchronized like OnUserEvent, and the lock is
     * reentrant, so the replay can call OnUserEvent while holding it.
     */
    public synchronized void AttachHandler(Handler h) {
        m_handler = h;

        if (m_WaitingBindHandle) {
            m_WaitingBindHandle = false;

            // A room starter keeps -1 and gets no view message. For everyone else, the login
            // "view_id" is sent as a JSON string in the same Bundle form as the
            // follow-presenter-layout message, e.g. {"view_id":3}.
            int myviewid = -1;
            try {
                JSONParser parser = new JSONParser();
                JSONObject jsObj = (JSONObject) parser.parse(m_login_json_str);
                Boolean is_room_starter = Boolean.parseBoolean(jsObj.get("is_room_starter").toString());
                if (!is_room_starter)
                    myviewid = Integer.parseInt(jsObj.get("view_id").toString());

                if (myviewid >= 0) {
                    JSONObject obj = new JSONObject();
                    obj.put("view_id", myviewid);
                    Bundle bundle = new Bundle();
                    bundle.putString("value", JSONValue.toJSONString(obj));
                    Message msg = m_handler.obtainMessage();
                    msg.setData(bundle);
                    msg.what = 1056;
                    m_handler.sendMessage(msg);
                }
            } catch (ParseException e) {
                Log.e("event_user_enter", "parse error");
            }

            // Resends the current participant snapshot so that a newly attached handler does not
            // wait for the next list change.
            if (m_participant_list.size() > 0) {
                Message msg = m_handler.obtainMessage();
                msg.what = 1006;
                msg.obj = m_participant_list;
                m_handler.sendMessage(msg);
            }

            if (m_cached_events.size() > 0) {
                // SparseArray iterates in ascending key order, so cached events are replayed
                // sorted by event type, not in arrival order. Each one goes back through
                // OnUserEvent and is posted again.
                for (int index = 0; index < m_cached_events.size(); index++) {
                    int event_type = m_cached_events.keyAt(index);
                    String value = m_cached_events.get(event_type);
                    OnUserEvent(event_type, value);
                }

                // The cache is cleared only after the whole replay has run.
                m_cached_events.clear();
            }
        }
    }

    public int GetMyId() {
        return m_myId;
    }

    /**
     * True only when the own entry exists and its "user_type" is 1. Returns false before the first
     * user list is parsed or while the map is empty. The map is read without taking its lock.
     */
    public boolean IsModerator() {
        ParticipantEntity pt = m_user_entyties.get(GetMyId(), null);
        if (pt != null)
            if (pt.type == 1)
                return true;

        return false;
    }

    /**
     * Returns false in the same cases as IsModerator; otherwise it reflects the own entry's
     * "is_presenter".
     */
    public boolean IsPresenter() {
        ParticipantEntity pt = m_user_entyties.get(GetMyId(), null);
        if (pt != null)
            if (pt.is_presenter)
                return true;

        return false;
    }

    public void StopAudio() {
        if (m_audio_media != null)
            m_audio_media.Stop();
    }

    public void StopDecode() {
        mDecoderMgr.Release();
    }

    /**
     * Returns an empty string for ids that are not in the last parsed list, including synthetic
     * video keys.
     */
    public String GetUserNameById(int user_id) {
        ParticipantEntity pt = m_user_entyties.get(user_id, null);
        if (pt != null)
            return pt.name;

        return "";
    }

    /**
     * Returns the JSON array that the user-list-changed event parses; an empty string skips the
     * refresh.
     */
    public native String GetUserList();

    public native int GetAudioData(byte[] buffer, int size);

    public native void ForwardLocalRawVideo(byte[] data, int len, int width, int height, int color_space);

    public native boolean ExitConference(boolean proactive_exit);

    public native void SendAudio(byte[] data, int len);

    public native void SendVideo(byte[] data, int len, int width, int height, int color_space);

    public native void SendEncodedVideo(byte[] data, int len, int width, int height, int colorSpace, boolean is_key_frame);

    public native void EnableAEC(boolean is_enable);

    public native boolean StartConference(String json_str);

    public native void SetVideoParam(int width, int height, int quality);

    /**
     * Called by GetVideoCount right after the video map is cleared.
     */
    public native void LoadVideoData();

    public native void FilterUserVideo(int user_id, boolean is_filtered);

    public native void SetHardwareAcceleration(boolean is_hardware_acc, int width, int height);

    public native void CommitHardwareDecodeResult(byte[] data, int len, int width, int height, int color_space, int user_id, int video_index);

    public native boolean SendCommand(int cmd_type, String param);

    public native String GetMenuOption(int menu_type);

    public native boolean InitializeConference();

    /**
     * StartAudio sets this and the output rate to 16000 before starting audio.
     */
    public native void SetInputSampleRate(int rate);

    public native void SetOutputSampleRate(int rate);

    public native void EnableAGC(boolean enable);

    /**
     * Supplies the JSON object that GetAudioProfile parses.
     */
    private native String GetAudioConfParam();

    public native void SetAudioConfParam(float agc_gain_db, float agc_default_gain, int clear_history, float aec_ratio);

    public native boolean RotateVideoFrame(byte[] data, int len, int width, int height, int color_space, int angle);

    private Handler m_handler = null;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds this object, and that thread must have one. All posted event Runnables run there.
     */
    private Handler m_user_event_handl = new Handler();

    /**
     * Keyed by user id, or by slot index plus 5000 for frames without a user. Guarded by its own
     * monitor.
     */
    private HashMap<Integer, VideoData> m_video_data_map = new HashMap<Integer, VideoData>();
    /**
     * Maps participant id to entity for lookups, with an initial capacity of 100; it is rebuilt on
     * each user list event.
     */
    private SparseArray<ParticipantEntity> m_user_entyties = new SparseArray<ParticipantEntity>(100);

    /**
     * Kept in the order of the native array and passed by reference in the list messages.
     */
    private ArrayList<ParticipantEntity> m_participant_list = new ArrayList<ParticipantEntity>();

    /**
     * Holds the handler that was attached when the room was entered, and drives the caching rule
     * at the top of OnUserEvent.
     */
    private Handler old_handler = null;
    /**
     * Holds at most one pending value per event type, replayed and cleared by AttachHandler.
     */
    private SparseArray<String> m_cached_events = new SparseArray<String>();
    private final int VIDEO_COUNT = 4;
    boolean m_enter_conference_room = false;
    boolean m_WaitingBindHandle = false;
    /**
     * Holds the raw login info JSON; AttachHandler parses it again to find "is_room_starter" and
     * "view_id".
     */
    private String m_login_json_str;

    int m_myId = 0;
    int m_active_speaker_id = 0;
    int m_conference_mode = 0;
    int m_video_max_width = 640;
    int m_video_max_height = 480;
    int m_video_quality = 0;
    boolean m_is_auto_accept_invitation = false;
    AudioCommon m_audio_media = new AudioCommon(this);
    private String mCompanyVideoQuality = "";
    private String mRoomVideoQuality = "";
    private boolean m_isExit = false;
    private long m_last_get_video_time = 0;
    private ThreadDecoderMgr mDecoderMgr = new ThreadDecoderMgr(this);
    private PreviewVideoFrame mVideoFrameData = new PreviewVideoFrame();

    /**
     * Keys "agc_gain", "agc_default", "delay" and "aec_ratio" must all be present. Returns null
     * when the native string fails to parse.
     */
    public AudioProfile GetAudioProfile() {
        String js_str = GetAudioConfParam();
        JSONParser parser = new JSONParser();

        try {
            JSONObject jsObj = (JSONObject) parser.parse(js_str);

            AudioProfile profile = new AudioProfile();
            profile.agc_gain = Float.parseFloat(jsObj.get("agc_gain").toString());
            profile.agc_default = Float.parseFloat(jsObj.get("agc_default").toString());
            profile.delay = Integer.parseInt(jsObj.get("delay").toString());
            profile.aec_ratio = Float.parseFloat(jsObj.get("aec_ratio").toString());

            return profile;

        } catch (ParseException e) {
            Log.e("GetAudioProfile", "parse error");
        }

        return null;
    }

    /**
     * A non-static inner class, so creating one outside this class needs a mediator instance.
     */
    public class AudioProfile {
        public float agc_gain = 0;
        public float agc_default = 0;
        public int delay = 0;
        public float aec_ratio;
    }

    public String getCompanyVideoQuality() {
        return mCompanyVideoQuality;
    }

    public void setCompanyVideoQuality(String sCompanyVideoQuality) {
        mCompanyVideoQuality = sCompanyVideoQuality;
    }
    public String getRoomVideoQuality() {
        return mRoomVideoQuality;
    }

    public void setRoomVideoQuality(String quality) {
        mRoomVideoQuality = quality;
    }

    /**
     * Stops audio first, then releases the decoder manager, and only then sets the exit flag.
     */
    public void Stop() {
        StopAudio();
        StopDecode();
        m_isExit = true;
    }

   /**
    * Copies the frame into the single preallocated buffer; color_space is ignored. A len larger
    * than the buffer or the source array makes System.arraycopy throw.
    */
   public void UpdatePreviewVideoFrame(byte[] data, int len, int w, int h, int color_space) {
       mVideoFrameData.Set(data, len, w, h);
   }

   /**
    * Returns the one shared frame object exactly as last copied in, so its buffer changes when the
    * next preview frame arrives. No transformation happens here.
    */
   public PreviewVideoFrame getPreviewVideoFramAfterRotation() {
       return mVideoFrameData;
   }

    /**
     * Owns one fixed buffer allocated once per instance and reused for every frame, so only the
     * first getDataLen() bytes of getData() belong to the current frame.
     */
    public class PreviewVideoFrame {
        public static final int DATA_BUFFER_SIZE = 24883200;
        private int mWidth = 0;
        private int mHeight = 0;
        private int mDataLen = 0;
        private byte[] mDataBuff = new byte[DATA_BUFFER_SIZE];

        public void Set(byte[] data, int len, int width, int height) {
            System.arraycopy(data, 0, mDataBuff, 0, len);
            mWidth = width;
            mHeight = height;
            mDataLen = len;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public byte[] getData() {
            return mDataBuff;
        }

        public int getDataLen() {
            return mDataLen;
        }

        /**
         * Zeroes only the length and keeps the buffer and the dimensions.
         */
        void reset() {
            mDataLen = 0;
        }
    }
}
