/*
 * Holds audio recording settings as public fields, converts the string-coded format and source to
 * enums and back, and serializes to and from JSON. toJSON writes each field under its own field
 * name. fromJSON parses with Gson, which by default matches JSON keys to those same field names,
 * so a string from toJSON that is read back by fromJSON restores the same values. The setters for
 * recording minutes and start/stop key check their range and return 0 when the value is stored or
 * -1 when it is refused.
 */
package com.rensalix.n5library.note5;

import com.google.gson.Gson;
import com.rensalix.util.JsonBuilder;

public class AudioSettingValues {

    public enum format {
        three_gp,
        mp4;
    }

    public enum source {
        mic,
        camcorder;
    }

    public boolean bEnableAudio = false;
    public boolean bStartStopKeyEnabled = true;
    public int startStopKey = 0;
    public int maxRecordingMinutes = 5;
    /**
     * Coded as a string: "0" is three_gp and "1" is mp4, and voiceSource uses "0" for mic and "1"
     * for camcorder.
     */
    public String recordingFormat = "0";
    public String voiceSource = "0";
    public boolean bRecordIndicatorEnabled = true;

    public void fromJSON(String json) {
        Gson gson = new Gson();

        // Parsing into a separate instance and then copying field by field leaves this object's
        // fields untouched if parsing throws.
        AudioSettingValues values = gson.fromJson(json, com.rensalix.n5library.note5.AudioSettingValues.class);

        bEnableAudio = values.getEnableAudio();
        bStartStopKeyEnabled = values.getRecordKeyEnabled();
        startStopKey = values.getStartStopKey();
        maxRecordingMinutes = values
                .getMaxRecordingMinutes();
        recordingFormat = values.recordingFormat;
        voiceSource = values.voiceSource;
        bRecordIndicatorEnabled = values.getRecordIndicatorEnabled();
    }
    public source getAudioSource()
    {
        source type = source.mic;

        // Any string other than "0" or "1" keeps the mic default.
        switch(voiceSource) {
            case "0": type = source.mic; break;
            case "1": type = source.camcorder; break;
        }

        return type;
    }

    public boolean getEnableAudio()
    {
        return bEnableAudio;
    }

    public int getMaxRecordingMinutes()
    {
        return maxRecordingMinutes;
    }

    public boolean getRecordIndicatorEnabled()
    {
        return bRecordIndicatorEnabled;
    }

    public boolean getRecordKeyEnabled()
    {
        return bStartStopKeyEnabled;
    }

    public format getRecordingFormat() {
        // Unknown codes fall back to mp4, while the field's initial "0" maps to three_gp.
        format fmt = format.mp4;

        switch(recordingFormat) {
            case "0": fmt = format.three_gp; break;
            case "1": fmt = format.mp4; break;
        }

        return fmt;
    }

    public int getStartStopKey()
    {
        return startStopKey;
    }

    public void setAudioSource(source src) {
        switch(src) {
            case mic: voiceSource = "0"; break;
            case camcorder: voiceSource = "1"; break;
        }
    }

    public void setEnableAudio(boolean enable)
    {
        bEnableAudio = enable;
    }

    public int setMaxRecordingMinutes(int minutes)
    {
        int status = -1;
        // Accepts 1 to 20; for example 20 is stored and returns 0, while 0 or 21 leaves the value
        // unchanged and returns -1.
        if(minutes > 0 && minutes < 21)
        {
            maxRecordingMinutes = minutes;
            status = 0;
        }

        return status;
    }

    public void setRecordIndicatorEnabled(boolean enable)
    {
        bRecordIndicatorEnabled = enable;
    }

    public void setRecordKeyEnabled(boolean enable)
    {
        bStartStopKeyEnabled = enable;
    }

    public void setRecordingFormat(format fmt) {
        switch(fmt) {
            case three_gp: recordingFormat = "0"; break;
            case mp4: recordingFormat = "1"; break;
        }
    }

    public int setStartStopKey(int key)
    {
        int status = -1;
        // Accepts 1 to 4, so the initial 0 cannot be set again through this method, only through
        // fromJSON or a new instance.
        if(key > 0 && key < 5)
        {
            startStopKey = key;
            status = 0;
        }
        return status;
    }

    public String toJSON() {
        JsonBuilder b = new JsonBuilder();

        b.reset();
        b.putBoolean("bEnableAudio", bEnableAudio);
        b.putBoolean("bStartStopKeyEnabled", bStartStopKeyEnabled);
        b.putInt("startStopKey", startStopKey);
        b.putInt("maxRecordingMinutes", maxRecordingMinutes);
        b.putString("recordingFormat", recordingFormat);
        b.putString("voiceSource", voiceSource);
        b.putBoolean("bRecordIndicatorEnabled", bRecordIndicatorEnabled);

        return b.build();
    }

}
